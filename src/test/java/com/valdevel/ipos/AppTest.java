package com.valdevel.ipos;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.ApiServer;

/** Jobs run as a user runs them: the app from its launcher, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Start.Device.class, shadows = Start.Back.class)
public abstract class AppTest {
    protected final Start app = new Start();
    protected HttpServer server;
    private java.util.Set<Thread> before;

    @Before
    public void startProcess() {
        before = Thread.getAllStackTraces().keySet();
    }

    @Before
    public void serve() throws Exception {
        server = ApiServer.serve(0, "stubs/stubserver/data.json");
        Ut.setInstance("127.0.0.1:" + server.getAddress().getPort(), "base_url");
    }

    /** Serves a copy of the data file in which each pair of texts is replaced, the first by the second. */
    protected void serveWith(String... pairs) throws Exception {
        String json = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/stubserver/data.json")), "UTF-8");
        for (int i = 0; i < pairs.length; i += 2) json = json.replace(pairs[i], pairs[i + 1]);
        java.io.File data = java.io.File.createTempFile("data", ".json");
        data.deleteOnExit();
        java.nio.file.Files.write(data.toPath(), json.getBytes("UTF-8"));
        if (server != null) server.stop(0);
        server = ApiServer.serve(0, data.getPath());
        Ut.setInstance("127.0.0.1:" + server.getAddress().getPort(), "base_url");
    }

    @After
    public void stop() throws InterruptedException {
        server.stop(0);
        endProcess();
    }

    /**
     * The app's process ends with the test, as on a device: the threads and timers that it started
     * stop, so that none of them writes into the next test's app (tests share one class loader).
     */
    @SuppressWarnings("deprecation")
    private void endProcess() throws InterruptedException {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (before.contains(t.getKey()) || t.getKey() == Thread.currentThread()) continue;
            boolean app = t.getKey().getClass().getName().equals("java.util.TimerThread");
            for (StackTraceElement e : t.getValue())
                app |= e.getClassName().matches("(com\\.valdevel|com\\.bi|com\\.dorvinix|com\\.example)\\..*");
            if (!app) continue;
            t.getKey().stop();
            t.getKey().join(2000);
        }
    }

    /** Signs the owner in from the launcher; returns the screen that follows. */
    protected String signIn() {
        app.launch();
        app.play("type username owner@example.test");
        app.play("type password owner123");
        app.play("click send");
        return app.await("username: kasir", 20);
    }

    /** Signs in, picks the staff user in row N of the welcome list and keys in the PIN. */
    protected String signIn(int user, String pin) {
        signIn();
        app.play("row user_list " + user);
        pin(pin);
        return app.await("mtoggle", 20);
    }

    /** Keys a PIN into the keypad on screen and presses enter. */
    protected String pin(String pin) {
        for (char c : pin.toCharArray()) app.play("row calculator " + (c == '0' ? 10 : c - '1'));
        return app.play("row calculator 11");
    }

    /** Taps row N of the list in the top dialog (a chooser); returns the screen that follows. */
    protected String pickRow(int row) {
        return app.play("row select_dialog_listview " + row);
    }

    /** Plays a step and lets the app run until a toast shows, for at most the given seconds. */
    protected String toast(String step, double seconds) {
        String screen = app.play(step);
        return screen.contains("-- toast:") ? screen : app.await("-- toast:", seconds);
    }

    /** A picture file, all in one colour, for the gallery or camera app to hand back (the photo step). */
    protected static String png(int color) {
        try {
            java.io.File photo = java.io.File.createTempFile("photo", ".png");
            photo.deleteOnExit();
            android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            try (java.io.FileOutputStream o = new java.io.FileOutputStream(photo)) {
                b.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o);
            }
            return photo.getPath();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses OK (the positive button) of the top dialog; returns the screen that follows. */
    protected String pressOk() {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle(1);
        return app.screen();
    }

    /** Opens the side menu and taps the entry with that title; returns the screen that follows. */
    protected String open(String title) {
        app.play("click mtoggle");
        android.widget.ListView list = app.find("menu_frame").findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++)
            if (title.equals(String.valueOf(list.getItemAtPosition(i)))) return app.play("row list " + i);
        throw new AssertionError("no " + title + " in the side menu");
    }

    /** Leaves ticked in the top dialog just the print jobs given (a new printer comes with all of them ticked). */
    protected void printFor(String... jobs) {
        printFor(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), java.util.Arrays.asList(jobs));
    }

    private void printFor(android.view.View v, java.util.List<String> jobs) {
        if (v instanceof android.widget.CompoundButton && Ut.a(R.array.print_type).contains(String.valueOf(((android.widget.TextView) v).getText()))
                && ((android.widget.CompoundButton) v).isChecked() != jobs.contains(String.valueOf(((android.widget.TextView) v).getText()))) v.performClick();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) printFor(((android.view.ViewGroup) v).getChildAt(i), jobs);
    }

    /** A printer on this machine: a socket that keeps every byte that any connection sends in the given stream. */
    protected java.net.ServerSocket listen(java.io.ByteArrayOutputStream received) throws java.io.IOException {
        java.net.ServerSocket peer = new java.net.ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    java.net.Socket s = peer.accept();
                    new Thread(() -> {
                        try (java.io.InputStream in = s.getInputStream()) {
                            byte[] b = new byte[4096];
                            for (int n; (n = in.read(b)) > 0; )
                                synchronized (received) { received.write(b, 0, n); }
                        } catch (Exception e) {
                        }
                    }).start();
                }
            } catch (Exception e) {
            }
        }).start();
        return peer;
    }
}
