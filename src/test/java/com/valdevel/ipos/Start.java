package com.valdevel.ipos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start: Robolectric does the host's part. It creates App and the launcher activity as
 * Android would, follows the activities and services that the app starts, and plays a steps file
 * (-Dsteps=FILE), one line a step:
 *   click ID [TIMES] | type ID TEXT | row ID N | page ID N | menu ID | scan CODE | back | wait [SECONDS]
 * and, for what a user does outside the app:
 *   usb VENDOR PRODUCT (plug in a USB printer) | home (pick this app as the home screen, always)
 *   | photo FILE (the gallery or camera app that the app opened hands back this picture)
 * ID is a view's id name, ID#N the Nth (from 0) of the views on screen with it; lines starting
 * with # are comments. -Dserver=HOST:PORT is stored as
 * the app's base_url before launch; -Dlog=true prints the app's log. Tests drive the app through
 * an instance of it: launch(), play(step), screen(). After each step it prints the texts on screen and saves a
 * picture of it under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Start.Device.class, shadows = Start.Back.class)
public class Start {
    static { // a spinner selects as on a device: on layout, handing its listener the selected row
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    /**
     * The app on a device that, like every device, has a home launcher of its own. Each new App
     * is a new process: what the last one kept in memory is gone (tests share one class loader).
     */
    public static class Device extends App {
        @Override
        public void onCreate() {
            newProcess();
            com.nostra13.universalimageloader.core.ImageLoader images = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            if (images.isInited()) images.destroy(); // this App sets it up again, with its own caches
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = "android.launcher";
            launcher.activityInfo.name = "android.launcher.Home";
            shadowOf(getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
            super.onCreate();
            // The shared API requests hold no profile from an earlier process (a staff PIN login
            // leaves its profile on API.LOGIN).
            try {
                for (java.lang.reflect.Field f : API.class.getFields())
                    if (f.get(null) instanceof com.bi.Request) ((com.bi.Request<?>) f.get(null)).profile = null;
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        /** Forgets what the app kept in memory, as a new process does; what it stored stays. */
        static void newProcess() {
            forget(com.bi.Util.class, "instances");
            forget(io.paperdb.Paper.class, "mBookMap");
            try { // a new process has no local broadcast receivers of the last one
                java.lang.reflect.Field f = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

        private static void forget(Class<?> c, String map) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(map);
                f.setAccessible(true);
                ((java.util.Map<?, ?>) f.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** As on Android, back that nothing else takes ends in the activity's own finish() (Robolectric's only marks it finished). */
    @Implements(Activity.class)
    public static class Back extends ShadowActivity {
        @Implementation
        @Override
        protected void onBackPressed() {
            realActivity.finish();
        }
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Started services that haven't stopped: as on Android, a later start reaches the same instance. */
    private final java.util.Map<Class<?>, Running> services = new java.util.HashMap<>();
    private int toasts;
    /** The last intent that went to a gallery or camera app, and the activity that sent it. */
    private Intent asked;
    private Activity asker;

    private static class Running {
        final org.robolectric.android.controller.ServiceController<? extends Service> service;
        int lastId;

        Running(org.robolectric.android.controller.ServiceController<? extends Service> service) { this.service = service; }

        /** Android stops a service on stopSelf(), or on stopSelf(id) with the last start id it gave. */
        boolean stopped() {
            org.robolectric.shadows.ShadowService s = shadowOf(service.get());
            return s.isStoppedBySelf() && (s.getStopSelfId() == 0 || s.getStopSelfId() == lastId);
        }
    }

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("log")) ShadowLog.stream = System.out;
        String server = System.getProperty("server");
        if (server != null) Ut.setInstance(server, "base_url");
        String steps = System.getProperty("steps");
        List<String> lines = steps == null ? new ArrayList<>() : Files.readAllLines(new File(steps).toPath());
        File out = new File(System.getProperty("start.out", "target/start"));
        out.mkdirs();
        int n = 0;
        System.out.print("== 0: start\n" + launch());
        picture(new File(out, "00.png"));
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.print("== " + ++n + ": " + line + "\n" + play(line));
            if (!stack.isEmpty()) picture(new File(out, String.format("%02d.png", n)));
        }
    }

    /** Creates the launcher activity as Android does; returns the screen's texts. */
    public String launch() {
        launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        settle(1);
        return screen();
    }

    /** Plays one step; returns the texts on screen after it. */
    public String play(String line) {
        step(line.trim().split("\\s+", 3));
        settle(1);
        return screen();
    }

    private void step(String[] a) {
        switch (a[0]) {
            case "click": {
                View v = find(a[1]);
                for (int i = a.length > 2 ? Integer.parseInt(a[2]) : 1; i > 0; i--) v.performClick();
                break;
            }
            case "type": ((EditText) find(a[1])).setText(a.length > 2 ? a[2] : ""); break;
            case "row": {
                AdapterView<?> list = (AdapterView<?>) find(a[1]);
                int pos = Integer.parseInt(a[2]);
                if (pos >= list.getCount()) throw new IllegalArgumentException("no row " + pos + " in " + a[1]);
                if (list instanceof AbsSpinner) {
                    list.setSelection(pos);
                    break;
                }
                if (list.getChildAt(pos - list.getFirstVisiblePosition()) == null) { // scroll it into view first
                    list.setSelection(pos);
                    settle(0.5);
                }
                View row = list.getChildAt(pos - list.getFirstVisiblePosition());
                if (row != null && row.hasOnClickListeners()) row.performClick();
                else list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                break;
            }
            case "page": ((ViewPager) find(a[1])).setCurrentItem(Integer.parseInt(a[2]), false); break;
            case "menu": { // an item's id may be an id or, for items that the app adds, a drawable
                int id = top().getResources().getIdentifier(a[1], "id", top().getPackageName());
                if (id == 0) id = top().getResources().getIdentifier(a[1], "drawable", top().getPackageName());
                if (id == 0) throw new IllegalArgumentException("no menu item " + a[1]);
                shadowOf(top()).clickMenuItem(id);
                break;
            }
            case "scan":
                for (char c : a[1].toCharArray()) {
                    KeyEvent[] keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[]{c});
                    top().onKeyUp(keys[1].getKeyCode(), keys[1]);
                }
                break;
            case "back": {
                Dialog d = dialog();
                if (d != null) d.onBackPressed(); else top().onBackPressed();
                break;
            }
            case "usb": usb(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
            case "home": home(); break;
            case "photo": photo(new File(a[1])); break;
            case "wait": settle(a.length > 1 ? Double.parseDouble(a[1]) : 3); break;
            default: throw new IllegalArgumentException("unknown step: " + String.join(" ", a));
        }
    }

    /** Plugs a USB printer (a bulk OUT endpoint) into the device at the next bus address, its permission granted. */
    private static void usb(int vendor, int product) {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        UsbInterface printer = new UsbInterface(0, 0, "", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "", 0, 50);
        config.setInterfaces(new Parcelable[]{printer});
        String name = String.format("/dev/bus/usb/001/%03d", usb.getDeviceList().size() + 2);
        shadowOf(usb).addOrUpdateUsbDevice(new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "", "", "1.0",
                new UsbConfiguration[]{config}, "", false, false, false, false, false).build(new IUsbSerialReader.Default()), true);
    }

    /** In the system's home chooser, picks this app's home activity, always: it becomes the default home and starts. */
    private static void home() {
        Context c = RuntimeEnvironment.getApplication();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo r : c.getPackageManager().queryIntentActivities(home, 0)) {
            if (!r.activityInfo.packageName.equals(c.getPackageName())) continue;
            ComponentName mine = new ComponentName(c.getPackageName(), r.activityInfo.name);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_HOME);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            c.getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, null, mine);
            c.startActivity(home.setComponent(mine).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        throw new IllegalStateException("the home chooser doesn't offer this app");
    }

    /** The gallery (ACTION_PICK) or camera (ACTION_IMAGE_CAPTURE, a thumbnail) app that the app opened hands back the picture. */
    private void photo(File file) {
        if (asked == null) throw new IllegalStateException("no gallery or camera app is open");
        if (!file.isFile()) throw new IllegalArgumentException("no picture " + file);
        Intent result = MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())
                ? new Intent().putExtra("data", BitmapFactory.decodeFile(file.getPath()))
                : new Intent().setData(Uri.fromFile(file));
        shadowOf(asker).receiveResult(asked, Activity.RESULT_OK, result);
        asked = null;
    }

    /** Lets the app run until the screen shows the text, for at most the given seconds. */
    public String await(String text, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        String screen;
        do {
            settle(0.2);
            screen = screen();
        } while (!screen.contains(text) && System.currentTimeMillis() < end);
        return screen;
    }

    /** Runs the main looper and lets background work go on for the given seconds, of the app's clock and of real time both. */
    public void settle(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        int frames = 0;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!stack.isEmpty()) frame(top().getWindow().getDecorView());
            follow();
            try { Thread.sleep(50); } catch (InterruptedException e) { return; }
        } while (++frames < seconds * 20 || System.currentTimeMillis() < end); // a slow machine's frames still take their time (a side menu's slide)
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a frame's drawing does beside painting: lets the views' scrolls and slides (a side menu opening) go on. */
    private static void frame(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        v.computeScroll();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) frame(((ViewGroup) v).getChildAt(i));
    }

    /** Starts what the app asked Android to start; ends activities that finished. */
    @SuppressWarnings("unchecked")
    private void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().contains("ProcessPhoenix")) {
                next = ((List<Intent>) (List<?>) next.getParcelableArrayListExtra("phoenix_restart_intents")).get(0);
                Device.newProcess();
            }
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
                launch(next);
            else {
                System.out.println("-- to another app: " + next);
                if (Intent.ACTION_PICK.equals(next.getAction()) || MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction())) {
                    asked = next;
                    asker = top();
                }
            }
        }
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                if (service.getComponent() == null) continue;
                Class<? extends Service> c = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Running r = services.computeIfAbsent(c, k -> new Running(Robolectric.buildService(c).create()));
                r.service.withIntent(service).startCommand(0, ++r.lastId);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        services.values().removeIf(r -> r.stopped() && r.service.destroy() != null);
        endFinished();
    }

    /** As on Android: a finished top activity pauses, the one below it comes back, then each finished one stops and is destroyed. */
    private void endFinished() {
        List<ActivityController<? extends Activity>> done = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack)
            if (c.get().isFinishing() || c.get().isDestroyed()) done.add(c);
        if (done.isEmpty()) return;
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        stack.removeAll(done);
        if (done.contains(top) && !top.get().isDestroyed()) {
            top.pause();
            if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            top.stop();
        }
        for (ActivityController<? extends Activity> c : done)
            if (!c.get().isDestroyed()) c.destroy();
    }

    private void launch(Intent intent) {
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> old : stack) old.destroy();
                stack.clear();
            }
            stack.add(Robolectric.buildActivity(c, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public Activity top() {
        if (stack.isEmpty()) throw new IllegalStateException("the app has closed");
        return stack.get(stack.size() - 1).get();
    }

    /** The top dialog that shows; a destroyed activity's dialogs are gone with it. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (shown.get(i).isShowing() && !(c instanceof Activity && (((Activity) c).isFinishing() || ((Activity) c).isDestroyed())))
                return shown.get(i);
        }
        return null;
    }

    /**
     * The view with that id name (ID#N: the Nth) among those that show: in the top dialog first,
     * then in an open side menu, then in the top activity; in each, by the app's id, else Android's.
     */
    public View find(String name) {
        String[] at = name.split("#");
        int n = at.length > 1 ? Integer.parseInt(at[1]) : 0;
        List<View> roots = new ArrayList<>();
        Dialog d = dialog();
        if (d != null) roots.add(d.getWindow().getDecorView());
        drawers(top().getWindow().getDecorView(), roots);
        roots.add(top().getWindow().getDecorView());
        for (View root : roots)
            for (String pkg : new String[]{top().getPackageName(), "android"}) {
                int id = top().getResources().getIdentifier(at[0], "id", pkg);
                List<View> shown = new ArrayList<>();
                if (id != 0) shown(root, id, shown);
                if (shown.size() > n) return shown.get(n);
            }
        throw new IllegalArgumentException("no view " + name + " on screen");
    }

    /** The views with that id that show: visible, and on a pager's current page. */
    private static void shown(View v, int id, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.getId() == id) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = ((ViewGroup) v).getChildAt(i);
                if (!(v instanceof ViewPager) || v.getWidth() == 0 || c.getRight() > v.getScrollX() && c.getLeft() < v.getScrollX() + v.getWidth())
                    shown(c, id, found);
            }
    }

    /** The side menus (drawers of a DrawerLayout) that show. */
    private static void drawers(View v, List<View> found) {
        if (v instanceof DrawerLayout)
            for (int i = 0; i < ((DrawerLayout) v).getChildCount(); i++) {
                View c = ((DrawerLayout) v).getChildAt(i);
                int gravity = Gravity.getAbsoluteGravity(((DrawerLayout.LayoutParams) c.getLayoutParams()).gravity, v.getLayoutDirection());
                if ((gravity & (Gravity.LEFT | Gravity.RIGHT)) != 0 && ((DrawerLayout) v).isDrawerVisible(c)) found.add(c);
            }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) drawers(((ViewGroup) v).getChildAt(i), found);
    }

    /** The texts on screen, "id name: text" a line: the top activity, its top dialog, a new toast. */
    public String screen() {
        if (stack.isEmpty()) return "(the app has closed)\n";
        StringBuilder b = new StringBuilder("(" + top().getClass().getSimpleName() + ")\n");
        texts(top().getWindow().getDecorView(), b);
        Dialog d = dialog();
        if (d != null) {
            b.append("-- dialog\n");
            texts(d.getWindow().getDecorView(), b);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            b.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            toasts = ShadowToast.shownToastCount();
        }
        return b.toString();
    }

    private void texts(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String name = v.getId() > 0 ? name(v) : "-";
            if (t.length() > 0 || t.getError() != null)
                b.append(name).append(": ").append(t.getText()).append(t.getError() != null ? "  [error: " + t.getError() + "]" : "").append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    private String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "-";
        }
    }

    private void picture(File file) throws Exception {
        Dialog d = dialog();
        View root = top().getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            if (dv.getWidth() == 0) {
                dv.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(h * 9 / 10, View.MeasureSpec.AT_MOST));
                dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
            }
            canvas.drawARGB(96, 0, 0, 0);
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        try (FileOutputStream o = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }
}
