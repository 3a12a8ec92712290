/*
 * Sets up the application process and hosts static helpers shared across screens. onCreate
 * initializes Paper storage, loads two string resources, chooses the launch intent, registers the
 * current profile with Ut and builds the main IPOS object, then calls connected(). The helpers
 * re-check local payment backups against the server, limit refreshes to once per five minutes per
 * object through last_updated, email a log bundle, and pass exceptions and events on to logging.
 */
package com.valdevel.ipos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;

import com.bi.MainApplication;
import com.bi.Util;
import com.bi.util.ListMap;
import com.valdevel.ipos.model.IPOS;
import com.valdevel.ipos.model.OrderSync;
import com.valdevel.ipos.model.PaymentItem;
import com.valdevel.ipos.model.PaymentOffline;
import com.valdevel.ipos.model.Profile;
import com.creativityapps.gmailbackgroundlibrary.BackgroundMail;
import com.flurry.android.FlurryAgent;

import io.paperdb.Paper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class App extends MainApplication {
    /**
     * "fnb".contains("ret") is false, so SPNAME is "Submenu " and PNAME is "Menu ", each with a
     * trailing space.
     */
    public static final String SPNAME = "fnb".contains("ret") ? "Subitem " : "Submenu ";
    public static final String PNAME = "fnb".contains("ret") ? "Item " : "Menu ";
    public static final String FOOTER = "";
    public static String loren_ipsum, lite_ipsum;
    public static IPOS main;

    public static Typeface RobotoLight;

    /**
     * Keyed by each object's hashCode(), with the last refresh time in milliseconds as the value;
     * objects with equal hash codes share one entry.
     */
    public static SparseArray<Long> last_updated = new SparseArray<>();

    @Override
    public void onCreate() {
        super.onCreate();
        Paper.init(this);
        loren_ipsum = getResources().getString(R.string.loren_ipsum);
        lite_ipsum = getResources().getString(R.string.lite_ipsum);
        // When Ut reports this app as the default launcher, mStartActivity targets FakeActivity;
        // otherwise it uses the package's own launch intent.
        if (Ut.isMyLauncherDefault())
            mStartActivity = new Intent(baseContext, FakeActivity.class);
        else
            mStartActivity = baseContext.getPackageManager()
                    .getLaunchIntentForPackage(baseContext.getPackageName());

        Ut.setInstance(Profile.getCurrent());
        main = new IPOS();

        connected();


        new FlurryAgent.Builder().withCaptureUncaughtExceptions(true).build(this, "YOUR_FLURRY_API_KEY");

    }

    public static String getC() {
        return "";
    }

    /**
     * Reads every file one directory level below the profile's backup dir and groups the parsed
     * payments by shop id and order date. For each group it asks VERIFY which order_time values
     * the server already has, uploads again through PaymentOffline each payment whose order_time
     * is not listed, and then toasts the count. Files that Ut.open cannot turn into a PaymentItem
     * are skipped.
     */
    public static void verify(final Activity a) {
        Ut.showLoading(a, Ut.s(R.string.verif), new Util.ReturnInterface<Util.ReturnInterface<Double>>() {
            @Override
            public void get(Util.ReturnInterface<Double> i) {
                API.PAYMENT res = new API.PAYMENT();
                File dir = Profile.getCurrent().getBackupDir();
                ListMap<Pair<String, String>, PaymentItem> map = new ListMap<>();
                for (String s : dir.list()) {
                    File f = new File(dir, s);
                    Log.w("START:PUT:", ":" + s);
                    for (String s2 : f.list()) {
                        PaymentItem p = Ut.open(new File(f, s2), PaymentItem.class);
                        if (p != null) {
                            // The date key is the text before the first space of order_time, so "D
                            // T" groups under "D". android.util.Pair compares both fields, which
                            // lets it serve as a map key.
                            map.add(new Pair<>(p.shop_id, p.order_time.split(" ")[0]), p);
                        }
                    }
                }
                int cc = 0;
                for (Map.Entry<Pair<String, String>, List<PaymentItem>> e : map.entrySet()) {
                    API.STRINGS dd = API.VERIFY
                            .set("date", e.getKey().second)
                            .set("shop_id", e.getKey().first)
                            .request();
                    // The server's list goes into a HashSet for fast lookups, and a payment counts
                    // as present only on an exact match of its full order_time.
                    Set<String> stringSet = new HashSet<>(dd);
                    ArrayList<PaymentItem> ll = new ArrayList<>();
                    for (PaymentItem pp : e.getValue()) {
                        if (!stringSet.contains(pp.order_time))
                            ll.add(pp);
                    }
                    for (PaymentItem pp : ll) {
                        res.add(pp);
                        Ut.get(PaymentOffline.class).upload(pp.f);
                    }
                    cc++;
                    // Progress is the share of groups done, and the double cast keeps it
                    // fractional: 1 of 4 groups gives 0.25 rather than integer 0.
                    i.get(cc / (double) map.size());
                }
                Log.w("END:PUT:", Ut.parser().toJson(res));
                Ut.toast(Ut.s(R.string.verif_success, res.size()));

            }
        });
    }

    /**
     * Returns true, and stamps the current time, when more than five minutes (300000 ms) have
     * passed since the object's last stamp; otherwise it returns false and leaves the stamp alone.
     * An unseen object defaults to 0, so its first call is true. Stamped at time t, a call at
     * t+299999 ms returns false and one at t+300001 ms returns true.
     */
    public static boolean checkLastUpdate(Object o) {
        long u = System.currentTimeMillis() - Ut.notNull(last_updated.get(o.hashCode()), 0L);

        boolean res = u > 1000 * 60 * 5;

        if (res) last_updated.put(o.hashCode(), System.currentTimeMillis());
        return res;
    }

    /**
     * Storing 0 makes the next checkLastUpdate for this object return true.
     */
    public static void resetLastUpdate(Object o) {
        last_updated.put(o.hashCode(), 0L);
    }

    @Override
    public void connected() {
        new Thread() {
            @Override
            public void run() {
            }
        }.start();
    }


    public static void transaction(PaymentItem p) {
    }

    /**
     * On a background thread, builds a summary of pending payments and orders, writes the log to
     * backup/logcat under the download folder, zips the files dir together with the backup dir,
     * and emails the result. If Ut.sendEmail returns false, the dialog is cancelled and the same
     * summary and zip are sent through BackgroundMail on the main thread. Any exception cancels
     * the dialog and shows an error toast.
     */
    public static void sendLog(final View v) {
        final ProgressDialog p = Ut.loadUntilPause(v.getContext(), Ut.s(R.string.msg_sending_email));
        new Thread() {
            @Override
            public void run() {
                final File f;
                final String s;
                try {
                    s = "Payment Pending:" +
                            Ut.get(PaymentOffline.class).list.size() +
                            "\nOrder Pending:" +
                            Ut.get(OrderSync.class).getpending().size();
                    File fd = new File(Ut.downloadFolder, "backup");
                    Ut.saveString(Ut.getLog(0), new File(fd, "logcat"));
                    f = Ut.zip("backup", baseContext.getFilesDir(), Profile.getCurrent().getBackupDir());
                    if (!Ut.sendEmail(v.getContext(), "admin@company.example", "Log App " + Profile.getCurrent().email, s, f)) {
                        Ut.mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                p.cancel();
                                BackgroundMail.newBuilder(v.getContext())
                                        .withUsername("sender@company.example")
                                        .withPassword("YOUR_MAIL_PASSWORD")
                                        .withMailto("admin@company.example")
                                        .withType("text/plain")
                                        .withSubject("Log App " + Profile.getCurrent().email)
                                        .withBody(s)
                                        .withAttachments(new String[]{f.getAbsolutePath()})
                                        .send();

                            }
                        });
                    }
                } catch (Exception e) {
                    p.cancel();
                    Log.e("EMAIL:", Log.getStackTraceString(e));
                    Ut.toast(Ut.s(R.string.msg_error_sending_email));
                }
            }
        }.start();
    }


    /**
     * A serialization error returns the stack trace text instead of throwing.
     */
    public static String savejson(Object o) {
        try {
            return Ut.parser().toJson(o);
        } catch (Exception e) {
            return Log.getStackTraceString(e);
        }
    }


    /**
     * The exception's class string is used as the error id, and any failure while reporting is
     * swallowed so the caller never sees it.
     */
    public static void logException(Exception e) {
        try {
            FlurryAgent.onError("" + e.getClass(), e.getMessage(), e);
        } catch (Exception ex) {

        }

    }

    public static void register(Profile p) {
    }

    public static void start() {
    }

    public static void addEvent(String event) {
        addEvent(event, null);
    }

    /**
     * A null params map goes through log(event), which substitutes an empty map. Both paths end in
     * log(f, p, 1), and any Throwable is swallowed.
     */
    public static void addEvent(String event, HashMap<String, String> params) {
        try {
            if (params == null)
                log(event);
            else
                log(event, params, 1);
        } catch (Throwable e) {
        }
    }

    public static void log(String f) {
        log(f, new HashMap<String, String>(), 1);
    }

    public static void log(String f, HashMap<String, String> p) {
        log(f, p, 1);
    }

    public static void log(String f, HashMap<String, String> p, int q) {
    }
}
