/*
 * Drives the app through its maintenance features. It mails a log zip through a chooser or, when
 * no activity can take it, through a background mailer that writes each mail as a file in a stub
 * output folder. It checks the kiosk lock, which enables a launcher component until the admin PIN
 * disables it again, and a refresh from the server after back-office posts go straight to the test
 * server. It also checks the config toggles kept in Paper and two services. Each test starts with
 * signIn or launch, and later steps wait on app.settle or app.await for background work to finish.
 */
package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.bi.Util;
import com.bi.util.SimpleService;
import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.Profile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import io.paperdb.Paper;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Send logs, kiosk lock and restart, refresh from the server, the POS config toggles. */
public class MaintenanceTest extends AppTest {

    /**
     * Only the lock test reads these; the enabled state of the FakeActivity component is what the
     * lock turns on and the admin PIN turns off.
     */
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    private final ComponentName kiosk = new ComponentName(RuntimeEnvironment.getApplication(), FakeActivity.class);

    @Test
    public void sendLogMailsAZipOfTheLocalDataThroughTheMailApp() throws Exception {
        signIn(0, "1111");
        // The log item is clicked through the activity's shadow, and the started chooser is polled
        // below.
        shadowOf(app.top()).clickMenuItem(R.id.log);
        Intent chooser = null;
        // Polls up to 100 times, 100 ms apart, so about ten seconds, before assertNotNull fails on
        // a null chooser.
        for (int i = 0; i < 100 && chooser == null; i++, Thread.sleep(100))
            chooser = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertNotNull(chooser);
        // The chooser carries the real SEND intent in EXTRA_INTENT, whose extras hold the
        // recipient, subject, body and the zip stream.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("admin@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Log App owner@example.test", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Both pending counters are zero because this test queues neither a payment nor an order.
        assertEquals("Payment Pending:0\nOrder Pending:0", mail.getStringExtra(Intent.EXTRA_TEXT));
        List<String> entries = new ArrayList<>();
        // The stream extra is a file Uri, so its path opens the zip directly; entry names start
        // with a /backup/ folder.
        try (ZipFile zip = new ZipFile(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())) {
            zip.stream().forEach(e -> entries.add(e.getName()));
        }
        assertTrue(entries.toString(), entries.contains("/backup/logcat"));
        // The app's files directory is expected as a nested zip named after that directory.
        assertTrue(entries.toString(), entries.contains("/backup/" + RuntimeEnvironment.getApplication().getFilesDir().getName() + ".zip"));
    }

    @Test
    public void withoutAMailAppTheLogGoesOutThroughTheBackgroundMailer() throws Exception {
        signIn(0, "1111");
        // The background mailer leaves one file per mail in the mail folder under the stubs.out
        // property, defaulting to target/stubs-out; names present before the click are kept so the
        // new one can be found.
        File dir = new File(System.getProperty("stubs.out", "target/stubs-out"), "mail");
        List<String> before = mails(dir);
        // checkActivities(true) makes Robolectric refuse to start an activity that no component
        // resolves, so the mail chooser cannot open and the app has to use the background mailer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        app.play("menu log");
        List<String> after = mails(dir);
        // Polls up to 50 times at 0.2 s, about ten seconds, until the folder gains a file.
        for (int i = 0; i < 50 && after.size() == before.size(); i++) {
            app.settle(0.2);
            after = mails(dir);
        }
        // Removing the older names leaves only mails written after this click; exactly one is
        // expected.
        after.removeAll(before);
        assertEquals(1, after.size());
        String mail = new String(Files.readAllBytes(new File(dir, after.get(0)).toPath()), StandardCharsets.UTF_8);
        assertTrue(mail, mail.contains("To: admin@company.example\n"));
        assertTrue(mail, mail.contains("Subject: Log App owner@example.test\n"));
        assertTrue(mail, mail.contains("backup.zip\n"));
        // The mail ends with the same pending counters that the chooser path sends as EXTRA_TEXT.
        assertTrue(mail, mail.endsWith("\nPayment Pending:0\nOrder Pending:0"));
    }

    /**
     * Returns a mutable list so callers can removeAll; a missing folder, where list() gives null,
     * counts as no mails.
     */
    private static List<String> mails(File dir) {
        String[] names = dir.list();
        return names == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(names));
    }

    @Test
    public void lockMakesTheAppTheHomeLauncherUntilTheAdminPinUnlocksIt() {
        signIn(0, "1111");
        // Finishing the signed-in screen leaves the close-app text on screen, which back then
        // dismisses before the lock steps.
        app.top().finish();
        assertTrue(app.screen(), app.screen().contains(Ut.s(R.string.close_app)));
        app.play("back");

        app.play("menu lock");
        // After lock the kiosk component is enabled, which lets the home press below be answered
        // by the app.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(kiosk));
        // The user picks the app as the home launcher in the chooser, which starts it.
        app.play("home");
        // The home press must land on FakeActivity within ten seconds.
        assertTrue(app.await("mtoggle", 10).startsWith("(FakeActivity)"));

        Activity locked = app.top();
        // While locked, back must keep the same top activity, not finish it and open no dialog.
        app.play("back");
        assertSame(locked, app.top());
        assertFalse(locked.isFinishing());
        assertFalse(app.screen().contains("-- dialog"));

        // Restart brings the kiosk screen back as a new activity instance.
        app.play("menu restart");
        assertTrue(app.await("mtoggle", 10).startsWith("(FakeActivity)"));
        assertNotSame(locked, app.top());

        app.play("menu lock");
        // Lock pressed while locked asks for the shop's admin PIN; a wrong PIN only shows a toast
        // and leaves the component enabled.
        assertTrue(app.screen(), app.screen().contains("title: Admin PIN for Kedai Pusat"));
        String wrong = pin("9999");
        assertTrue(wrong, wrong.contains("-- toast: " + Ut.s(R.string.wrong_pin)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(kiosk));

        app.play("menu lock");
        // The right PIN disables the component, the app stops being the default launcher, and the
        // splash screen follows.
        pin("1234");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(kiosk));
        assertFalse(Ut.isMyLauncherDefault());
        assertTrue(app.await("mtoggle", 10).startsWith("(SplashScreen)"));
    }

    @Test
    public void updateBringsTheMenusSettingsAndStockTheServerNowHolds() throws Exception {
        signIn(0, "1111");
        // The back office changes the shop from another device.
        backOffice("edit_menu", "name", "Soto Ayam", "category", "Makanan", "price", "22000", "unit", "porsi",
                "barcode", "8990000000036", "stok", "20", "shop_id", "2");
        // Item 31's stock drops to 3, below the 5-portion minimum that the low-stock notification
        // checked at the end reports.
        backOffice("edit_menu", "id", "31", "stok", "3");
        // Shop 2's setting gets PIN 5678, read back below through Profile.getSettingByName for the
        // selected order.
        backOffice("setting", "data", "{\"id\":\"2\",\"pin\":\"5678\"}");

        // Update refetches everything; the new item must then be found by its barcode and priced
        // 22.000.
        app.play("menu update");
        app.await("Kedai Pusat", 20);
        app.play("scan 8990000000036");
        String screen = app.await("Soto Ayam", 5);
        assertTrue(screen, screen.contains("text1: Soto Ayam"));
        assertTrue(screen, screen.contains("sum: 22.000"));
        assertEquals("5678", Profile.getSettingByName(Order.getSelected()).pin);
        List<String> notes = new ArrayList<>();
        // Collects the text of every posted notification, turning a missing text into "null"
        // through String.valueOf.
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications())
            notes.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertTrue(notes.toString(), notes.contains("Nasi Goreng: 3.0 porsi left in stock (minimum 5.0 porsi)"));
    }

    /** Posts a form to the server as the owner's account does. */
    private void backOffice(String path, String... fields) throws Exception {
        // Fields must come as name/value pairs; each pair becomes one multipart form part.
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < fields.length; i += 2) form.addFormDataPart(fields[i], fields[i + 1]);
        // The owner's account is sent in an API user header, with a pass header built by
        // Util.SHA1.
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url("http://127.0.0.1:" + server.getAddress().getPort() + "/index.php?/53/api/json/" + path)
                .header("X-API-USER", "owner@example.test")
                .header("X-API-PASS", Util.SHA1("TOKEN:owner@example.testowner123"))
                .post(form.build()).build();
        // The reply body must contain retcode 0; otherwise the test fails with the body as its
        // message.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String body = response.body().string();
            assertTrue(body, body.contains("\"retcode\":0"));
        }
    }

    @Test
    public void configTogglesAreKeptAndActedOn() {
        signIn(0, "1111");
        app.play("menu update");
        // After update the cart shows a member field; toggling membership once hides it.
        assertTrue(app.await("Es Teh", 20).contains("member: Member"));
        assertFalse(app.play("menu membership").contains("member: Member"));

        // Each press flips one flag, so split_pay false and the other two true means split started
        // on and pay first and instant started off.
        app.play("menu split");
        app.play("menu pay_first");
        app.play("menu is_instant");
        String kept = Paper.book().read(Profile.class.getName());
        assertTrue(kept, kept.contains("\"split_pay\":false") && kept.contains("\"pay_first\":true") && kept.contains("\"is_instant\":true"));
        // The menu, made again, shows what is kept.
        app.top().invalidateOptionsMenu();
        app.settle(0.2);
        android.view.Menu menu = shadowOf(app.top()).getOptionsMenu();
        assertFalse(menu.findItem(R.id.split).isChecked());
        assertTrue(menu.findItem(R.id.pay_first).isChecked() && menu.findItem(R.id.is_instant).isChecked());

        // Instant: the charge is paid in cash at once, without the payment screen.
        app.play("scan 8990000000032");
        app.await("Mie Ayam", 5);
        // Pay first off again: nothing is sent to the kitchen before the payment.
        app.play("menu pay_first");
        // Turning pay first off is written to Paper at once.
        assertTrue(Paper.book().<String>read(Profile.class.getName()).contains("\"pay_first\":false"));
        // Buy then gives the toast with the ps string and leaves the app on the splash screen.
        String screen = app.play("click buy");
        assertTrue(screen, screen.contains("-- toast: " + Ut.s(R.string.ps)));
        assertTrue(screen, screen.startsWith("(SplashScreen)"));
    }

    @Test
    public void logServiceRunsInTheForegroundWhenAndroidStartsItAndLeavesItWhenTapped() throws Exception {
        // Starting LogService by intent must post notification 95, titled Start Log and flagged as
        // ongoing.
        app.launch();
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), LogService.class));
        app.settle(0.2);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getNotification(95);
        assertNotNull(n);
        assertEquals("Start Log", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Sending the notification's content intent must leave no notification.
        n.contentIntent.send();
        app.settle(0.2);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void simpleServiceRunsQueuedWorkInAServiceContext() {
        app.launch();
        final List<Service> ran = new ArrayList<>();
        // The callback must run once with a SimpleService as its Service, and pendingDuets must be
        // empty afterwards, so each queued callback is removed once it has run.
        SimpleService.run(app.top(), new Util.Duet<Service, Intent>() {
            @Override
            public void get(Service service, Intent intent) {
                ran.add(service);
            }
        });
        app.settle(0.2);
        assertEquals(1, ran.size());
        assertTrue(ran.get(0) instanceof SimpleService);
        assertEquals(0, SimpleService.pendingDuets.size());
    }
}
