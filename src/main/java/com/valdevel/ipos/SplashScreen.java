/*
 * Decides at start which screen this activity shows, and collects keyboard-style input into codes.
 * onCreate shows a sign-in fragment when the current Profile is not signed in. Otherwise it sets
 * up the number format and picks the main layout or a welcome layout. It then copies the
 * fragment's arguments into the intent before super.onCreate, requests permissions and registers a
 * signed-in profile with App. init builds a launch intent carrying a model as JSON plus its class
 * name, which onCreate tries to read back. finish routes closing through a prompt, and onKeyUp
 * groups letters and digits typed within 300 ms into one BARCODE broadcast.
 */
package com.valdevel.ipos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.bi.SingleModeActivity;
import com.bi.Util;
import com.bi.fragment.ModelFragment;
import com.bi.model.Model;
import com.bi.util.SimpleReceiver;
import com.valdevel.ipos.model.Profile;
import com.karan.churi.PermissionManager.PermissionManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class SplashScreen extends SingleModeActivity {
    public String barcode;

    /**
     * Extra keys shared by init, which writes them, and onCreate, which reads them.
     */
    private static final String MODEL = "MODEL", CLASS = "CLASS";
    private PermissionManager permission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // A failure here is only logged, so startup continues.
            Ut.disableStatusBar(this, !Ut.isMyLauncherDefault());
        } catch (Exception ex) {
            Log.w("ERR:1", Log.getStackTraceString(ex));
        }
        App.start();

        try {
            // Reads the extras that init writes. When the activity is launched without them,
            // getExtras or Class.forName throws and the exception is ignored.
            Bundle bundle = getIntent().getExtras();
            String json = bundle.getString(MODEL);
            Class<?> cls = Class.forName(bundle.getString(CLASS));
            Model model = (Model) Util.parser().fromJson(json, cls);
        } catch (Exception ex) { }

        if (!Profile.getCurrent().isSignin()) {
            frag = ModelFragment.init(this, Profile.getCurrent(), R.layout.signin, "Sign-In");
        } else {
            Profile current = Profile.getCurrent();
            if(!Util.isEmpty(current.currency_locale)) {
                try {
                    // Locale.forLanguageTag expects BCP 47 hyphens, so "en_US" becomes "en-US".
                    // The profile keeps the converted form.
                    current.currency_locale = current.currency_locale.replace("_", "-");
                    Currency currency = Currency.getInstance(Locale.forLanguageTag(current.currency_locale));
                    // Currency settings are derived only when the profile has no currency yet. For
                    // example, en-US gives USD with 2 default fraction digits, so use_comma
                    // becomes true.
                    if (Model.isEmpty(current.currency)) {
                        current.currency = currency.getCurrencyCode();
                        Profile.getCurrent().use_comma = currency.getDefaultFractionDigits() > 0;
                        Util.df = NumberFormat.getCurrencyInstance(Locale.forLanguageTag(current.currency_locale));
                        Ut.setInstance(current);
                    }
                    Log.w("CUR:", "" + currency);
                } catch (Exception e) {
                    Log.w("CUR:", Log.getStackTraceString(e));
                }
            }
            // This runs after the block above, so df always ends as one of these two patterns. In
            // an English default locale, 1234.6 formats as "1,234.60" when use_comma is true and
            // "1,235" otherwise.
            Util.df = Profile.getCurrent().use_comma ? new DecimalFormat("#,###.00") : new DecimalFormat("#,###");
            // Profiles with role_id above 1 and is_closed false get App.main's layout; all others,
            // including role 1, get the welcome layout.
            frag = ModelFragment.init(this, App.main, (current.role_id > 1 && !current.is_closed ? App.main.getLayout() : R.layout.welcome), "");
        }
        // The fragment's arguments, minus the "fragment" entry, are merged into the intent extras,
        // and all of this happens before super.onCreate runs.
        Bundle args = frag.getArguments();
        if(args != null) {
            args.remove("fragment");
            getIntent().putExtras(args);
        }
        super.onCreate(savedInstanceState);
        // Nothing is done when a permission is denied and can no longer be requested.
        permission = new PermissionManager() {
            @Override
            public void ifCancelledAndCannotRequest(Activity activity) { }
        };
        permission.checkAndRequestPermissions(this);

        App.main.updateData(this);
        Profile current = Profile.getCurrent();
        // onCreate runs again whenever the activity is recreated, so a signed-in profile is
        // registered on each creation.
        if (current.isSignin()) {
            App.register(current);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.baseContext.connected();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            // Results are forwarded only once onCreate has created the manager, and any error
            // while handling them is swallowed.
            if (permission != null)
                permission.checkResult(requestCode, permissions, grantResults);
        } catch (Exception ex) { }
    }

    public static Intent init(Context context, Model model) {
        Bundle bundle = new Bundle();
        bundle.putString(MODEL, Util.parser().toJson(model));
        bundle.putString(CLASS, model.getClass().getName() + "");
        // The intent targets the package's launch activity. The model travels as JSON plus its
        // class name, so the receiving side can choose the type to parse into.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtras(bundle);
        return intent;
    }

    public void finish() {
        // When Ut.isMyLauncherDefault() is true, finish returns without closing anything.
        if (Ut.isMyLauncherDefault()) return;

        if (frag instanceof ModelFragment) {
            ModelFragment fragment = (ModelFragment) frag;
            // If the fragment handles the back press, the activity stays open.
            if (fragment.onBackPressed()) return;
        }

        try {
            // The real finish runs only from the runnable passed here. If this call throws, the
            // activity finishes at once instead.
            Ut.confirmDialog(this, Ut.s(R.string.close_app), new Runnable() {
                @Override
                public void run() {
                    SplashScreen.super.finish();
                }
            });
        } catch (Exception ex) { SplashScreen.super.finish(); }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            int unicodeChar = event.getUnicodeChar();
            char character = (char) unicodeChar;

            // Keys whose unicode char is not a letter or digit, such as Enter or 0 for
            // non-printing keys, get the default handling.
            if(!Character.isLetterOrDigit(character)) {
                return super.onKeyUp(keyCode, event);
            }

            // The first character opens a 300 ms window. Characters arriving inside it are
            // appended, and when it closes the whole string is broadcast as BARCODE and reset. For
            // example, '4', '2', '1' within 300 ms give one broadcast "421", and a key after the
            // window starts a new code.
            if(barcode == null) {
                barcode = character + "";

                Ut.mainThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.w("BARCODE:", barcode);
                        SimpleReceiver.broadcast(SplashScreen.this, "BARCODE", barcode);
                        barcode = null;
                    }
                }, 300);
            } else {
                barcode += character;
            }
        } catch (Exception ex) {
            Log.w("BARCODE:", Log.getStackTraceString(ex));
            return super.onKeyUp(keyCode, event);
        }
        // Collected keys return true so the default key handling does not also act on them.
        return true;
    }
}
