/*
 * Models a user account of a point-of-sale app, both the signed-in user and the staff users listed
 * in it. It holds credentials, shop settings and feature lists, and it runs registration, sign-in,
 * PIN login, sign-out, password change and user removal through API requests. Form submits reach
 * send, which either registers or hashes the typed password and requests login. On success the
 * result is stored as the current instance and the app restarts. Static helpers such as
 * getCurrent, has, role and getConf all read the stored instance, and the setUp overloads put its
 * identity into request headers.
 */
package com.valdevel.ipos.model;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.bi.MainApplication;
import com.bi.Request;
import com.bi.Util;
import com.bi.model.Model;
import com.bi.util.ListConnector;
import com.valdevel.ipos.API;
import com.valdevel.ipos.App;
import com.valdevel.ipos.Entry;
import com.valdevel.ipos.R;
import com.valdevel.ipos.UCls;
import com.valdevel.ipos.Ut;

import io.paperdb.Paper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpRequestBase;

public class Profile extends Model {

    /**
     * Plan feature keys. Of these lists only PREMIUM is read here, as the starting value of
     * feature.
     */
    public static final List<String> FREE = Arrays.asList("can_order", "edit_menu", "can_pay");
    public static final List<String> BASIC = Arrays.asList("can_order", "edit_menu", "sales_report", "add_category", "can_pay");
    public static final List<String> STANDARD = Arrays.asList("can_order", "edit_menu", "sales_report", "can_print",
            "multi_payment", "delete_payment", "add_category", "edit_discount", "can_pay");
    public static final List<String> PREMIUM = Arrays.asList("can_order", "edit_menu", "sales_report", "can_print",
            "multi_payment", "delete_payment", "add_category", "edit_discount",
            "order_queue", "kitchen", "edit_cash", "edit_stock", "can_scan", "can_pay");

    /**
     * Indexed by role_id - 1, so role 1 maps to index 0 and role 7 (viewer) to index 6. For
     * example role_id 4, which getrole_name calls Kitchen, gets kitchen, notif_order and
     * edit_stock. A role_id outside 1..7 makes get throw IndexOutOfBoundsException: hasFeature
     * turns that into false, but role does not catch it.
     */
    public static final List<List<String>> ROLE =
            Arrays.asList(
                    Arrays.asList("can_order", "edit_menu", "sales_report", "can_print",
                            "multi_payment", "delete_payment", "add_category", "edit_discount",
                            "order_queue", "kitchen", "edit_cash","edit_stock","can_scan","can_pay","delete_order"),
                    Arrays.asList("can_order", "edit_menu", "sales_report", "can_print",
                            "multi_payment", "delete_payment", "add_category", "edit_discount",
                            "order_queue", "kitchen", "edit_cash","edit_stock","can_scan","can_pay","delete_order"),
                    Arrays.asList("edit_menu", "edit_stock",
                            "edit_cash", "add_category", "sales_report", "edit_discount", "delete_payment"),
                    Arrays.asList("kitchen", "notif_order","edit_stock"),
                    Arrays.asList("can_order","can_scan","multi_payment","order_queue"),
                    Arrays.asList("can_order","order_queue","sales_report","can_scan","can_pay","multi_payment","order_queue","can_print","edit_cash","delete_payment"),
                    Arrays.asList("sales_report") // viewer
                    );

    private static final long serialVersionUID = 987490571195930950L;

    public String shop_name;
    public String password;
    public String avatar;
    public String id;
    public String email;
    public boolean use_comma;
    public String username;
    public String name;
    public int role_id;
    public String token;
    public String s_id;
    public String c_name;
    public String sub_id;
    public Integer tokenId;
    public List<String> shop_id;
    public boolean is_closed;
    /**
     * Resolved from a string resource each time a Profile is constructed.
     */
    public String tax_name = Ut.s(R.string.ppn);
    public int tax_type = 0;
    public boolean multi_outlet;
    public String currency = "Rp. ";
    public String currency_locale;
    /**
     * A new profile starts with every PREMIUM key. hasFeature still requires the role list in ROLE
     * to contain the key as well.
     */
    public HashSet<String> feature = new HashSet<>(PREMIUM);
    public String image_url = "https://s3-ap-northeast-1.amazonaws.com/examplepos-data/uploads/";
    public LinkedHashMap<String, String> order_types;
    /**
     * Four order-type switches, with the first three on by default.
     */
    public boolean[] order_enabled = new boolean[]{true, true, true, false};
    public String offline_pass;
    public String old_pass;
    public int is_display_enabled;
    public String profile_id;
    public int is_inventory_enabled;
    /**
     * Transient, so it is not persisted with the profile. It holds the register dialog so that a
     * successful registration in send can dismiss it.
     */
    transient private Dialog dialogOpen;
    /**
     * Can be null, for example on a profile built before any config was set. Read it through
     * getConfig, which creates it on first use.
     */
    public Config config;
    public boolean hasLogin;

    public Profile(){
        shop_id = new ArrayList<>();
    }

    /**
     * Per-email backup folder under external storage. A null email yields a folder literally named
     * "null".
     */
    public File getBackupDir(){
        return new File(Environment.getExternalStorageDirectory(), "ExamplePos/" + email);
    }

    public static class Config{
        public boolean use_printer = false;
        public boolean use_app_barcode = false;
        public boolean use_pin = false;
        /**
         * Transient, so it is never saved and is recomputed from Ut.type whenever a Config is
         * created.
         */
        public transient boolean membership = !Ut.type("smart");
        public String pin = "";
        public boolean split_pay = true;
        public boolean pay_first = false;
        /**
         * A nullable Boolean, unlike the other flags, so an unset value can be told apart from
         * false.
         */
        public Boolean isTablet = null;
        public boolean is_instant = false;
        public boolean sync_order = false;
        public int layout;
    }

    /**
     * Scans the current profile's SETTING timeline for the shop whose id matches. A match with an
     * empty footer gives "", a match with a footer gives the centred footer plus a newline, and no
     * match gives a bare "\n".
     */
    public String getFooter(String id, double width, int charSize){
        for (UCls shop : ListConnector.getTimeline(API.SETTING, "SETTING:" + getCurrent().id)) {
            if (shop.id.equals(id)) {
                return isEmpty(shop.footer) ? "" : (Ut.center(shop.footer, charSize) + "\n");
            }
        }
        return "\n";
    }

    /**
     * The closed flag is set before Util.setInstance so that the saved copy carries it, and only
     * then is the activity restarted.
     */
    public void closeregister(View view){
        is_closed = true;
        Util.setInstance(this);
        App.restart(getActivity(view));
    }

    public Config getConfig(){
        if(config == null)
            config = new Config();
        return config;
    }

    public int getTokenId(){
        // Created lazily as a random 0..999 and cached in the field. It stays stable only while
        // the same profile object, or a saved copy of it, is used.
        return tokenId == null ? (tokenId = (int)( Math.random() * 1000)) : tokenId;
    }

    /**
     * When the list is empty or null it is rebuilt from Order.shop_data: each non-empty menu list
     * adds the shop_id of its first menu. A populated list is returned as is and never refreshed.
     */
    public List<String> getShopIds(){
        if(isEmpty(shop_id)){
            if(shop_id == null)
                shop_id = new ArrayList<>();
            for(List<Menu> menu : Ut.get(Order.class).shop_data.values())
                if(!menu.isEmpty())
                    shop_id.add(menu.get(0).shop_id);
        }
        return shop_id;
    }

    public String getavatar() {
        // Prefixes the current profile's image_url, not this object's. A null avatar returns null.
        return avatar != null ? (getCurrent().image_url + avatar) : avatar;
    }

    @Override
    public CharSequence getTitle(){
        return Ut.notNull(username, "Profile");
    }

    public String getusername() {
        return username;
    }

    public void clickchange_email(final View view){
        // Saves a non-empty entry under the "email" key. An empty entry only shows an error toast
        // and keeps the old value.
        Ut.showEditDialog(view.getContext(), Ut.s(R.string.mes), Ut.getInstance(String.class, "email"), new Util.ReturnInterface<String>() {
            @Override
            public void get(String value) {
                if(!isEmpty(value))
                    Ut.setInstance(value, "email");
                else
                    Ut.toast(Ut.s(R.string.emes));
            }
        });
    }

    public String getrole_name() {
        // Any role_id not matched here, including 6 and out-of-range values, is labelled Cashier.
        return role_id == 1 ? "Subscriber" : role_id == 2 ? "Owner" : role_id == 3 ? "Manager" : role_id == 4 ?
                "Kitchen" : role_id == 5 ? "Waitress" : role_id == 7 ? "Viewer" : "Cashier";
    }

    public void finish(View v){
        Util.touchAlpha(v);
    }

    public void clickloginButton(View v){
        // A non-empty username means someone is signed in, so the same button opens the sign-in
        // screen or signs out.
        if(isEmpty(username))
            showAsActivity(v.getContext(), R.layout.signin, "Sign-In");
        else
            signout(v.getContext());
    }

    public void login(View v){
        form(v);
    }

    public void register(View v){
        form(v);
    }

    /**
     * The Runnable is run at once on the calling thread. It asks for confirmation, then sends
     * LOGOUT and wipes local data only when the request reports success.
     */
    public static void logout(final Context context){
        new Runnable(){
            public void run(){
                Util.showConfirmationDialog(getActivity(), Ut.s(R.string.logout), Ut.s(R.string.lanjut), Ut.s(R.string.batal2), new Util.ReturnInterface<Boolean>() {
                    @Override
                    public void get(Boolean value) {
                        if(value){
                            API.LOGOUT.requestAsync(getActivity(), new Util.ReturnInterface<Request.Status>() {
                                @Override
                                public void get(Request.Status status) {
                                    if(Request.Status.success(status, true))
                                        signout(getActivity());
                                }
                            }, 2);
                        }
                    }
                });
            }
        }.run();
    }

    public static void signout(final Context context){
        // Unsaved offline payments are logged first, because destroying the default Paper book
        // deletes everything stored there. The hard restart then starts the app with no profile.
        Ut.get(PaymentOffline.class).logUnsaved();
        Paper.book().destroy();
        MainApplication.restartHard();
    }

    public boolean isSignin(){
        // Signed in means a stored (hashed) password exists, whatever the username holds.
        return !isEmpty(password);
    }

    public void clickregister(final View view) {
        dialogOpen = Ut.createDialog(view.getContext(), this, R.layout.register_form, "");
    }

    public String getloginButton() {
        return !isEmpty(username) ? "Sign-out" : "Sign-in";
    }

    /**
     * With a username present, submitting this form closes it instead of sending it.
     */
    public void signin_form(View v){
        if(isEmpty(username))
            form(v);
        else
            clickfinish(v);
    }

    public void signup_form(View v){
        form(v);
    }

    public void forget_password(View v){
        // Casts the view directly, so it must be a TextView. It only adds underlining to the
        // existing paint flags.
        TextView t = (TextView)v;
        t.setPaintFlags(t.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    protected void send(final View vi, View view, final HashMap<String, Object> data) {
        if(vi.getId() == R.id.signup_form){
            Log.w("REG:",""+data.keySet());
            // Registration stops with a toast when the confirmation differs or the email fails the
            // platform email pattern. A missing email becomes the string "null" and fails the
            // pattern.
            if(!data.get("password").equals(data.get("password_confirm"))){
                Ut.toast(Ut.s(R.string.err_conf_pass));
                return;
            }

            if(!Patterns.EMAIL_ADDRESS.matcher(""+data.get("email")).matches()){
                Ut.toast(Ut.s(R.string.err_email));
                return;
            }

            // The token sent to REGISTER is the SHA1 of "TOKEN:" + email + password, the same
            // layout used to hash login passwords.
            data.put("token", Ut.SHA1("TOKEN:" + data.get("email") + data.get("password")));
            API.REGISTER.set(data).requestAsync(vi.getContext(), new Util.ReturnInterface<Request.Status>() {
                @Override
                public void get(Request.Status status) {
                    if(Request.Status.success(status, true)){
                        Ut.toast(Ut.s(R.string.reg_success));
                        if(dialogOpen != null)
                            dialogOpen.dismiss();
                        // After a successful registration the email becomes both username and
                        // email and is stored under the "email" key, so the sign-in form can pick
                        // it up.
                        username = ""+data.get("email");
                        email = username;
                        Ut.setInstance(email, "email");
                        updateView();
                    }
                }
            }, 2);
        } else if(vi.getId() == R.id.form) {
            // add applies the form fields to this object. The lines below read username and
            // password after that step.
            add(data);
            Log.w("RES:I:",""+data.keySet());
            email = username;
            // old_pass must be hashed from the raw password before password is overwritten. For
            // example, username "a" and password "p" give old_pass = SHA1("p") and password =
            // SHA1("TOKEN:ap").
            old_pass = Ut.SHA1(password);
            password = Ut.SHA1("TOKEN:" + username + password);

            // A username such as "token@abc" puts "abc" into token; substring(6) skips the six
            // characters of "token@". setUp then also sends X-API-TOKEN.
            if((""+data.get("username")).startsWith("token@")){
                token = (""+data.get("username")).substring(6);
            }
            // The profile with the hashed credentials is saved before the LOGIN request is sent.
            Util.setInstance(this);
            Log.w("RES:H:0", "" + Arrays.asList(email, username));
            API.LOGIN.requestAsync(vi.getContext(), new Util.ReturnInterface<Profile>() {
                @Override
                public void get(Profile result) {
                    // On success the server profile is merged in and saved twice, under the
                    // "SUBSCRIBER" key and as the default instance, before the restart. On failure
                    // username and password are cleared and saved, which leaves the profile signed
                    // out.
                    if(result != null){
                        merge(result);
                        email = username;
                        Util.setInstance(Profile.this, "SUBSCRIBER");
                        Util.setInstance(Profile.this);
                        App.restart(getActivity(vi));
                    } else {
                        username = null;
                        password = null;
                        Util.setInstance(Profile.this);
                    }
                }
            });
        }
    }

    /**
     * Installs a tap counter on the view. A series starts at its first tap and is dropped once
     * more than 1000 ms have passed since that tap. For example, taps at 0, 200, 400, 600 and 800
     * ms reach clicks = 5 and open the server chooser, while a tap at 1100 ms starts a new series.
     * The chosen host is stored under "base_url".
     */
    public void hidden_menu(View view){
        view.setOnClickListener(new View.OnClickListener() {
            int clicks = 0;
            long timestamp;
            @Override
            public void onClick(final View v) {
                if(timestamp == 0 || System.currentTimeMillis() - timestamp > 1000){
                    clicks = 0;
                    timestamp = System.currentTimeMillis();
                }
                clicks++;

                if(clicks > 4) {
                    clicks = 0;
                    Ut.chooseDialog(v.getContext(), Ut.s(R.string.choose_server), new Util.ReturnInterface<String>() {
                        @Override
                        public void get(String value) {
                            Ut.setInstance(value, "base_url");
                        }
                    }, Ut.getInstance(String.class, "base_url"), "my.examplepos.example", "demo.examplepos.example", "dev.examplepos.example", "sgdev.examplepos.example");
                }
            }
        });
    }

    public boolean isHiddenMenu(HashMap<String, Object> data){
        // Uses equals on the literal, so a null or non-string form value gives false.
        return "1111".equals( data.get("username") ) && "1111".equals( data.get("password") );
    }

    /**
     * Replaces the view's click handler. Picking one of the device's Google accounts sets it as
     * username, saves the profile, refreshes and shows the main model, and closes this screen.
     */
    public void gmail(View v2){
        final View v = v2;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                Util.chooseDialog1(v.getContext(), "Choose Account", new Util.ReturnInterface<String>() {
                    @Override
                    public void get(String value) {
                        username = value;
                        Util.setInstance(Profile.this);
                        App.main.updateData(v.getContext());
                        App.main.showAsActivity(v.getContext());
                        clickfinish(v);
                    }
                }, Util.getGoogleId(v.getContext()).toArray(new String[]{}));
            }
        });
        v.setBackgroundDrawable(Util.setSelector2(R.drawable.white_button, MainApplication.THEME_COLOR));
    }

    public static Profile getCurrent(){
        // The stored Profile instance; every static helper here goes through it.
        return Ut.get(Profile.class);
    }

    /**
     * Both branches put the same keys except X-API-TOKEN. Values that are null or empty are
     * skipped, so a header is added only when it has content. The order of headers follows HashMap
     * iteration and is not fixed.
     */
    public void setUp(okhttp3.Request.Builder request) {
        Map<String, Object> data = new HashMap<>();
        if (isEmpty(token)) {
            data.put("X-API-EMAIL", email);
            data.put("X-API-IMEI", Ut.getImei());
            data.put("X-API-DATA", Ut.parser().toJson(deviceData()));
            data.put("X-API-USER", username);
            data.put("X-API-ID", id);
            data.put("X-API-PASS", password);
            data.put("X-API-OLDPASS", old_pass);
        } else {
            data.put("X-API-TOKEN", token);
            data.put("X-API-EMAIL", email);
            data.put("X-API-IMEI", Ut.getImei());
            data.put("X-API-DATA", Ut.parser().toJson(deviceData()));
            data.put("X-API-USER", username);
            data.put("X-API-ID", id);
            data.put("X-API-PASS", password);
            data.put("X-API-OLDPASS", old_pass);
        }

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (!isEmpty((CharSequence) entry.getValue())) {
                request.addHeader(entry.getKey(), (String) entry.getValue());
            }
        }
        Log.w("RES:H:2", "" + data.keySet());
    }

    /**
     * Unlike the okhttp overload, this one adds every header even when its value is null or empty.
     * It also adds a timezone header.
     */
    public void setUp(HttpRequestBase request) {
        if (isEmpty(token)) {
            request.addHeader("X-API-EMAIL", email);
            request.addHeader("X-API-IMEI", Ut.getImei());
            request.addHeader("X-API-DATA", Ut.parser().toJson(deviceData()));
            request.addHeader("X-API-USER", username);
            request.addHeader("X-API-ID", id);
            request.addHeader("X-API-PASS", password);
            request.addHeader("X-API-OLDPASS", old_pass);
        } else {
            request.addHeader("X-API-TOKEN", token);
            request.addHeader("X-API-EMAIL", email);
            request.addHeader("X-API-IMEI", Ut.getImei());
            request.addHeader("X-API-DATA", Ut.parser().toJson(deviceData()));
            request.addHeader("X-API-USER", username);
            request.addHeader("X-API-ID", id);
            request.addHeader("X-API-PASS", password);
            request.addHeader("X-API-OLDPASS", old_pass);
        }
        // The offset is turned into whole minutes and formatted as ±HH:MM. For example UTC+7 gives
        // 420 minutes and "+07:00", and UTC-3:30 gives -210 minutes and "-03:30"; the sign is
        // taken before abs.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis())/(1000*60);
        int timeZone = Math.abs(offset)/60;
        int tzMinutes = Math.abs(offset)%60;
        request.addHeader("X-API-TIMEZONE", (offset >= 0 ? "+" : "-") + (timeZone < 10 ? "0" : "") + timeZone + ":" + (tzMinutes < 10 ? "0" : "") + tzMinutes);
        Log.w("RES:H:1", "" + Arrays.asList(email, username));
        Log.w("RES:H:2", "" + request.getAllHeaders().length);
    }

    public void setUserData(Map<String, Object> data){

    }

    /**
     * Sent as JSON in X-API-DATA. The app version falls back to "0" if the package lookup throws.
     */
    public Map<String, Object> deviceData(){
        String version = "0";
        try {
            PackageInfo pInfo = App.baseContext.getPackageManager().
                    getPackageInfo(App.baseContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
        }
        return Ut.map("version", "SDK", "DEVICE", "MODEL", "PRODUCT").value(version, Build.VERSION.SDK, Build.DEVICE,
                Build.MODEL, Build.PRODUCT);
    }

    /**
     * Both the plan feature set and the role's list must contain the key. For example role 5
     * (index 4) lacks sales_report even though PREMIUM has it, so the result is false. An invalid
     * role_id also returns false.
     */
    public boolean hasFeature(String value){
        try {
            return feature.contains(value) && ROLE.get(role_id - 1).contains(value);
        } catch (Exception e) {
            return false;
        }
    }

    public void clickitem(View view) {
        // This instance is the tapped staff user. The keypad fires when the typed PIN reaches the
        // keypad length, or when state is true.
        final Keypad pin = new Keypad(Ut.s(R.string.enter_pin_user, name), R.layout.user_pin).setSecure(true);
        Dialog dialog = Ut.createDialog(view.getContext(), pin, R.layout.user_pin, "");
        Ut.setRef(R.layout.user_pin, dialog);
        pin.setListener(new Util.Duet<String, Boolean>() {
            public void get(String value, Boolean state) {
                if (value.length() == pin.length || state) {
                    Dialog dialog = (Dialog) Ut.getRef(R.layout.user_pin);
                    if (dialog != null)
                        dialog.dismiss();
                    // Order sync is paused before logging in. Only a successful offline or online
                    // login turns it back on.
                    Ut.get(OrderSync.class).setActive(false);
                    // The email is taken from the current profile, while the hashes use this
                    // user's username in the same layout as send.
                    email = getCurrent().email;
                    old_pass = Ut.SHA1(value);
                    password = Ut.SHA1("TOKEN:" + username + value);
                    // A stored offline_pass means the PIN is checked locally, with no request.
                    if(offline_pass != null){
                        offlineLogin();
                    }else{
                        onlineLogin();
                    }
                }
            }
        });
    }

    /**
     * Compares the freshly hashed PIN with offline_pass. On a match this user becomes the stored
     * instance and inherits the current profile_id. On a wrong PIN only a toast is shown, and
     * order sync stays paused.
     */
    public void offlineLogin(){
        Log.w("OLOGIN", "" + username);
        if(password.equals(offline_pass)){
            hasLogin  = true;
            profile_id = getCurrent().profile_id;
            Ut.setInstance(Profile.this);
            Ut.get(OrderSync.class).setActive(true);
            App.restart(getActivity());
        } else {
            Ut.toast(Ut.s(R.string.wrong_pin));
        }
    }

    /**
     * A non-null result replaces the session. The current menus are captured before Order is
     * deleted, the cached sync, stock, customer, offline payment and order instances are dropped,
     * and then a copy of the result with the local credentials becomes the profile. The captured
     * menus are loaded back into the new Order before sync resumes. A null result or an exception
     * leaves sync paused and is only logged.
     */
    public void onlineLogin(){
        API.LOGIN.setProfile(Profile.this).requestAsync(getActivity(), new Util.ReturnInterface<Profile>() {
            @Override
            public void get(Profile result) {
                try {
                    Log.w("LOGIN:", "" + result);
                    if (result != null) {
                        int currRole = getCurrent().role_id;
                        List<Menu> menus = Ut.get(Order.class).obj;
                        Util.deleteInstance(OrderSync.class);
                        Util.deleteInstance(DiscountSync.class);
                        Util.deleteInstance(CashSync.class);
                        Util.deleteInstance(StokLog.class);
                        Util.deleteInstance(CostumerList.class);
                        Util.deleteInstance(PaymentOffline.class);
                        Util.deleteInstance(Order.class);
                        Profile pr = (Profile) result.copy();
                        pr.email = email;
                        pr.username = username;
                        pr.password = password;
                        pr.hasLogin  = true;
                        Ut.setInstance(pr);
                        Ut.get(Order.class).updateData(menus);
                        Ut.get(OrderSync.class).setActive(true);
                        App.restart(getActivity());
                    }
                } catch (Exception e) {
                    Log.w("LOGIN:", Log.getStackTraceString(e));
                }
            }
        }, 2);
    }

    public static Config getConf(){
        return getCurrent().getConfig();
    }

    public static boolean has(String value){
        return getCurrent().hasFeature(value);
    }

    public static boolean role(String value){
        // Checks the role alone, ignoring the plan features. It throws for a role_id outside 1..7.
        return ROLE.get(getCurrent().role_id - 1).contains(value);
    }

    @Override
    public int getTheme(int theme) {
        return R.style.Theme_AppCompat_Light_NoActionBar;
    }

    public Object getrole_id(View v){
        // Builds the role choices offered when editing a user. A manager (role 3) gets the list
        // without Owner, and any other current role also gets "2" Owner.
        Entry p = new Entry("6", "Cashier").i("7", "Viewer").i("5","Waitress").i("4", "Kitchen").i("3", "Manager");

        if("fnb".contains("ret"))
            p = new Entry("6", "Cashier").i("7", "Viewer").i("3", "Manager");

        if(getCurrent().role_id == 3)
           return p.e;
        return p.i("2", "Owner").e;
    }

    public void clickopen_galery(View view) {
        try {
            // Sizes the picked image to the nearest avatar view. Failures, such as no avatar view
            // being found, are only logged.
            View v = Ut.findNearest(view.getParent(), R.id.avatar);
            openGallery(v, v.getWidth(), v.getHeight());
            Log.w("RES:TAGS:", "" + v);
        } catch (Exception e){
            Log.w("RES:TAGS:", "" + Log.getStackTraceString(e));
        }
    }

    public void clickopen_camera(View view) {
        // Same lookup as the gallery action, but without a try block, so a missing avatar view
        // throws.
        View v = Ut.findNearest(view.getParent(), R.id.avatar);
        takePicture(v, v.getWidth(), v.getHeight());
    }

    public boolean getdelete(View v) {
        // Deletion needs three conditions. The current user's role must be below 4, and their role
        // number must not exceed this user's, since lower numbers rank higher. This user's shop
        // must also be one of the current shop ids. For example a manager (3) cannot delete an
        // owner (2), because 3 <= 2 is false.
        return getCurrent().role_id < 4 && getCurrent().role_id <= role_id &&
                getCurrent().getShopIds().contains(s_id);
    }

    @Override
    public int getLayout(){
        return R.layout.profile;
    }

    public void clickdelete(final View v) {
        // Sends REMOVE_USER for this user and shop after confirmation. On success the GETUSER
        // update time is reset so that refreshing the user_shop view reloads the list.
        Util.showConfirmationDialog(v.getContext(), Ut.s(R.string.del_user) + name, Ut.s(R.string.lanjut), Ut.s(R.string.batal2), new Util.ReturnInterface<Boolean>() {
            @Override
            public void get(Boolean value) {
                if(value) {
                    API.REMOVE_USER.set("user_id", id).set("shop_id", s_id).requestAsync(v.getContext(), new Util.ReturnInterface<Request.Status>() {
                        @Override
                        public void get(Request.Status status) {
                            if (Request.Status.success(status, true)) {
                                App.resetLastUpdate(API.GETUSER);
                                App.main.updateView(R.id.user_shop);
                                Ut.toast(Ut.s(R.string.del_user_success));
                            }
                        }
                    }, 2);
                }
            }
        });
    }

    public boolean checkPin(String pass2){
        // Hashes the candidate the same way the login path does. An empty candidate is rejected
        // before hashing.
        return !isEmpty(pass2) && password.equals(Ut.SHA1("TOKEN:" + username + pass2));
    }

    public void changePass(final Context c, final String pass) {
        // The hash is built locally and sent. The local password is updated and saved only after
        // the server confirms, so a failed request keeps the old PIN valid.
        final String pass2 = Ut.SHA1(("TOKEN:" + username + pass));
        API.EDIT_USER.set("password", pass2).requestAsync(c, new Util.ReturnInterface<Request.Status>() {
            @Override
            public void get(Request.Status status) {
                if (Request.Status.success(status, true)) {
                    App.resetLastUpdate(API.GETUSER);
                    Profile.this.password = pass2;
                    Ut.setInstance(Profile.this);
                    Ut.toast(c, Ut.s(R.string.success_pin));
                }
            }
        }, 2);
    }

    /**
     * An empty id merges every shop setting into a fresh UCls. Otherwise it returns the last shop
     * whose id matches, or an empty UCls when none does.
     */
    public static UCls getSetting(String id){
        UCls result = new UCls();
        for(UCls shop : ListConnector.getTimeline(API.SETTING, "SETTING:" + Profile.getCurrent().id)){
            if(isEmpty(id))
                result.merge(shop);
            else if(shop.id.equals(id))
                result = shop;
        }
        return result;
    }

    /**
     * Same rules as getSetting, matching on the shop name instead of the id.
     */
    public static UCls getSettingByName(String name){
        UCls result = new UCls();
        for(UCls shop : ListConnector.getTimeline(API.SETTING, "SETTING:" + Profile.getCurrent().id)){
            if(isEmpty(name))
                result.merge(shop);
            else if(shop.name.equals(name))
                result = shop;
        }
        return result;
    }

    public void clickreset_pass(final View v){
        // An empty entry sends nothing. Otherwise RESET_PASS is requested for the typed email, and
        // a toast is shown on success.
        Ut.showEditDialog(v.getContext(), Ut.s(R.string.me), 32, new Util.ReturnInterface<String>() {
            @Override
            public void get(String value) {
                if(!isEmpty(value)){
                    API.RESET_PASS.set("email", value).requestAsync(v.getContext(), new Util.ReturnInterface<Request.Status>() {
                        @Override
                        public void get(Request.Status status) {
                            if(Request.Status.success(status, true))
                                Ut.toast(Ut.s(R.string.es));
                        }
                    }, 2);
                }
            }
        });
    }
}
