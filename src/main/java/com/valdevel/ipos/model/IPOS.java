/*
 * Builds and drives the main point-of-sale home screen as a side-menu model. `updateData` fills
 * the inherited `menu` with pages and buttons chosen by the current profile's features, then sets
 * `beranda` and `currentModel` to the first page. Options-menu handlers flip profile config flags,
 * change PINs through two chained keypad dialogs, refresh the login profile and switch the
 * launcher entry point. The shop spinner, the user list and `clickadd` share `user_shops` and the
 * selected index `pos`. `status` keeps a cloud icon in step with `syncSize` through "CONNECTION"
 * broadcasts.
 */
package com.valdevel.ipos.model;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bi.MainApplication;
import com.bi.Request;
import com.bi.Util;
import com.bi.model.ButtonModel;
import com.bi.model.Model;
import com.bi.model.Models;
import com.bi.model.SideMenuModel;
import com.bi.model.WrapperModel;
import com.bi.util.ListConnector;
import com.bi.util.LocaleHelper;
import com.bi.util.SimpleReceiver;
import com.valdevel.ipos.API;
import com.valdevel.ipos.App;
import com.valdevel.ipos.FakeActivity;
import com.valdevel.ipos.R;
import com.valdevel.ipos.SplashScreen;
import com.valdevel.ipos.UCls;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.printer.MultiPrinter;
import com.valdevel.ipos.model.printer.PrinterInterface;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Home model; roles 1 and below get the welcome layout instead of the side menu, both here in
 * `updateData` and in `showAsActivity`.
 */
public class IPOS extends SideMenuModel {
    /**
     * Fields marked transient below are left out when this model is serialized.
     */
    private static final long serialVersionUID = -5816177821485851604L;

    /**
     * Add-user dialog created by `clickadd`; it is dismissed once the add request reports success.
     */
    public transient Dialog d;
    /**
     * Shop groups, each holding the users of one shop, loaded from API.GETUSER by `getShop` and
     * filtered by role.
     */
    public transient ListConnector<Models<Profile>> user_shops = new ListConnector<>();
    /**
     * Index into `user_shops` of the selected shop; written by the `getuser_shop` callback and
     * read by `getuser_list` and the add-user request.
     */
    private transient int pos = 0;

    /**
     * Rebuilds the whole menu on each call, starts the sync threads and makes the first page the
     * home page.
     */
    @Override
    public Model updateData(final Context context) {
        // Users with role 1 or lower get no side menu
        if (Profile.getCurrent().role_id <= 1) {
            // No menu is built here, so `menu` and `beranda` keep whatever they held before.
            return this;
        }
        // The offline payment upload thread starts before any menu work, for every role above 1.
        Ut.get(PaymentOffline.class).startUploadThread();
        final ArrayList<String> logo = new ArrayList<>();
        // Shop settings are read per user, keyed by the current profile id.
        ArrayList<UCls> shops = ListConnector.getTimeline(API.SETTING, "SETTING:" + Profile.getCurrent().id);
        for (UCls shop : shops) {
            if (!isEmpty(shop.logo)) {
                Log.w("PRINT:LOGO:LOAD:1:", shop.logo + ":" + !ImageLoader.getInstance().getDiskCache().get(shop.logo).exists());
                // Only logos missing from the image loader's disk cache are queued, so cached
                // logos are not fetched again.
                if (!ImageLoader.getInstance().getDiskCache().get(shop.logo).exists()) {
                    logo.add(shop.logo);
                }
            }
        }
        if (!logo.isEmpty()) {
            // `loadImageSync` blocks until each image is fetched; those calls run only inside the
            // runnable given to `Ut.loadTask`, and only when at least one logo is missing.
            Ut.loadTask(context, new Runnable() {
                @Override
                public void run() {
                    for (String img : logo) {
                        ImageLoader.getInstance().loadImageSync(img);
                    }
                }
            }, 2);
        }

        if ("fnb".contains("cfc")) {
            ListConnector.getTimeline(API.INVENTORY, "INVENTORY" + Profile.getCurrent().id);
            ListConnector.getTimeline(API.VENDOR, "VENDOR" + Profile.getCurrent().id);
            ListConnector.getTimeline(API.SHOPS, "SETTING" + Profile.getCurrent().id);
        }

        Ut.get(PaymentSync.class).clearOld();
        Ut.get(CashSync.class).clearOld();

        // A fresh map drops entries from an earlier call. LinkedHashMap keeps insertion order, and
        // the home-page choice below relies on that order.
        menu = new LinkedHashMap<>();

        Ut.get(DiscountSync.class).startUpdateThread();
        Order order = Ut.get(Order.class);
        OrderSync sync = Ut.get(OrderSync.class);
        final Model tableList = Ut.get(TableList.class);
        // The order sync is marked active before its update thread starts.
        sync.setActive(true).startUpdateThread();

        // Kitchen page with two tabs, both wrapping the same OrderSync shown through different
        // layouts.
        final Models kitchen = new Models<>(Ut.s(R.string.antr_dp),
                R.layout.pager_home,
                new WrapperModel[]{
                        new WrapperModel(sync, R.layout.kitchen_list_old, Ut.s(R.string.psn_br)),
                        new WrapperModel(sync, R.layout.kitchen_list2, Ut.s(R.string.psn_lm)),
                });

        int role_id = Profile.getCurrent().role_id;

        // Role ids are used as one-based here, so role 2 reads list index 1; this point is only
        // reached with a role above 1.
        Log.w("FEATURE:1:", "" + Profile.ROLE.get(role_id - 1));
        Log.w("FEATURE:2:", "" + Profile.getCurrent().feature);
        // The order page is the first entry whenever `can_order` is present.
        if (Profile.has("can_order")) {
            menu.put(new ButtonModel(Ut.s("fnb".contains("ret") ? R.string.dft_pr : R.string.dft_mn), R.drawable.ic_daftar_menu, menuClick), order);
            if (!"fnb".contains("ret")) {
                menu.put(new ButtonModel(Ut.s(R.string.table_management), R.drawable.ic_list2, menuClick), Ut.get(TableList.class));
            }
        }
        if (Profile.has("kitchen") && !"fnb".contains("ret")) {
            menu.put(new ButtonModel(Ut.s(R.string.antr_dp), R.drawable.ic_dapur, menuClick), kitchen);
        }
        // If nothing was added yet, the recap becomes a page that can serve as home. Otherwise it
        // is a button that opens its own activity, stored with a null page.
        if (Profile.has("sales_report")) {
            // Null-valued entries are only added when the map already holds a page, and membership
            // needs `can_order`, which adds the order page first. So the first value is never
            // null.
            if (menu.isEmpty()) {
                menu.put(new ButtonModel(Ut.s(R.string.rkp_trs), R.drawable.ic_list, menuClick), new PaymentList());
            } else
                menu.put(new ButtonModel(Ut.s(R.string.rkp_trs), R.drawable.ic_list, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new PaymentList().showAsActivity(v.getContext());
                    }
                }), null);
        }
        // Same rule as the recap: a page when the menu is empty, otherwise a button that builds a
        // fresh EditMenu for the selected shop on every click.
        if (Profile.has("edit_menu")) {
            if (menu.isEmpty()) {
                Order appOrder = Ut.get(Order.class);
                menu.put(new ButtonModel(Ut.s(R.string.tambah_ubah) + " " + ("fnb".contains("ret") ? Ut.s(R.string.produk) : Ut.s(R.string.menu)), R.drawable.ic_edit, menuClick),
                        new EditMenu(Order.getSelected(), appOrder.shop_data.get(Order.getSelected())));
            } else {
                menu.put(new ButtonModel(Ut.s(R.string.tambah_ubah) + " " + ("fnb".contains("ret") ? Ut.s(R.string.produk) : Ut.s(R.string.menu)), R.drawable.ic_edit, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Order appOrder = Ut.get(Order.class);
                        // The selected shop name and its data are read at click time, not when the
                        // menu is built, so a later shop change is picked up.
                        new EditMenu(Order.getSelected(), appOrder.shop_data.get(Order.getSelected()))
                                .showAsActivity(v.getContext());
                    }
                }), null);
            }
        }
        if (Profile.has("edit_cash")) {
            menu.put(new ButtonModel(Ut.s(R.string.kas_masuk_keluar), R.drawable.cash_in, menuClick),
                    Ut.get(CashSync.class));
        }
        if (Profile.has("edit_stock") && !"fnb".contains("cfc")) {
            // The stock page appears only when inventory is not enabled (not equal to 1) and
            // `Ut.type("en")` is false.
            if (Profile.getCurrent().is_inventory_enabled != 1 && !Ut.type("en")) {
                // Two tabs: the order wrapped in the stock-update layout, and the stock log.
                menu.put(new ButtonModel(Ut.s(R.string.stok), R.drawable.ic_stock, menuClick)
                        , new Models<>(Ut.s(R.string.stok), R.layout.pager_home, new Model[]{
                        new WrapperModel((Order) order, R.layout.update_stock_2, Ut.s(R.string.ubah_stock)),
                        Ut.get(StokLog.class)
                }));
            }
        }
        if (Profile.has("edit_stock") && "fnb".contains("cfc")) {
            menu.put(new ButtonModel(Ut.s(R.string.penerimaan_pengiriman), R.drawable.ic_stock, menuClick)
                    , Ut.get(CFCStokLog.class));
        }

        if (Profile.has("can_order")) {
            // Opens the member dialog directly, with a null page.
            menu.put(new ButtonModel(Ut.s(R.string.membership), R.drawable.about_us, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewMember(view);
                }
            }), null);
        }

        // On an empty menu `beranda` is not reassigned, so it keeps its earlier value.
        if (!isEmpty(menu.values())) {
            beranda = (Model) menu.values().iterator().next();
        }

        // Every rebuild returns the screen to the home page.
        currentModel = beranda;

        Log.v("TMENU:X:", "" + menu);

        return this;
    }

    public void clicklogout(View v) {
        Profile.logout(v.getContext());
    }

    public Object getprofile(View v) {
        return Profile.getCurrent();
    }

    /**
     * For an Order page, the title field gets an empty value and the logo and extra-menu fields
     * get true; every other page gets the reverse and shows its title.
     */
    @Override
    public void updateActionMenu(View v) {
        Model model = currentModel;
        // Only one level of WrapperModel is unwrapped; a wrapper inside a wrapper falls to the
        // else branch.
        if (model instanceof WrapperModel) {
            model = ((WrapperModel) model).model;
        }

        if (model instanceof Order) {
            // The order page loads its data with -1 before the header fields are set.
            model.getData(v, -1);
            setField(v, R.id.m_title, "");
            setField(v, R.id.logo, true);
            setField(v, R.id.extra_menu, true);
            setField(v, R.id.zlogo, "");
        } else {
            setField(v, R.id.m_title, model.getTitle());
            setField(v, R.id.logo, "");
            setField(v, R.id.extra_menu, "");
            setField(v, R.id.zlogo, true);
        }
    }

    /**
     * Menu items are only inflated and configured for the sliding home layout; `super` is called
     * for every id.
     */
    @Override
    public void onCreateOptionsMenu(final android.view.Menu menu, MenuInflater inflate, final Context context, int id) {
        if (id == R.layout.sliding_home) {
            inflate.inflate(R.menu.menu, menu);
            Ut.setInstance(Profile.getCurrent());

            // Printer visibility uses `Profile.has`, while split, admin PIN and member visibility
            // use `Profile.role`.
            if (!Profile.has("can_print"))
                menu.findItem(R.id.printer_setting).setVisible(false);

            if (!Profile.role("can_pay"))
                menu.findItem(R.id.split).setVisible(false);

            if (!Profile.role("edit_menu")) {
                menu.findItem(R.id.admin_pin).setVisible(false);
                menu.findItem(R.id.member).setVisible(false);
            }

            if (Ut.type("ret") && Ut.isTablet(context)) {
                menu.findItem(R.id.layout).setVisible(true);
            }

            // Only a false "PRINT" broadcast acts: it turns `use_printer` off and unchecks the
            // item. True values are ignored.
            new SimpleReceiver<Boolean>(getActivity(context), "PRINT") {
                @Override
                public void onReceive(Boolean enabled) {
                    if (!enabled) {
                        Profile.getConf().use_printer = enabled;
                        menu.findItem(R.id.printer_setting).setChecked(Profile.getConf().use_printer);
                        Ut.setInstance(Profile.getCurrent());
                    }
                }
            };

            // Check marks mirror the stored config each time the menu is created.
            menu.findItem(R.id.printer_setting).setChecked(Profile.getConf().use_printer);
            menu.findItem(R.id.split).setChecked(Profile.getConf().split_pay);
            menu.findItem(R.id.membership).setChecked(Profile.getConf().membership);
            menu.findItem(R.id.pay_first).setChecked(Profile.getConf().pay_first);
            menu.findItem(R.id.is_instant).setChecked(Profile.getConf().is_instant);
            menu.findItem(R.id.lock).setChecked(Ut.isMyLauncherDefault());
            menu.findItem(R.id.is_tablet).setChecked(Ut.isTablet(context));

            // The tablet item gets its check state but is always hidden.
            menu.findItem(R.id.is_tablet).setVisible(false);

            if ("fnb".contains("ret")) {
                menu.findItem(R.id.split).setVisible(false);
                menu.findItem(R.id.pay_first).setVisible(false);
                menu.findItem(R.id.membership).setVisible(false);
                menu.findItem(R.id.is_instant).setVisible(false);
            }
        }
        super.onCreateOptionsMenu(menu, inflate, context, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item, final View v) {
        if (item.getItemId() == R.drawable.bug) {
            return true;
        }

        if (item.getItemId() == R.id.layout) {
            Profile instance = Profile.getCurrent();
            // Cycles between 0 and 1: layout 0 becomes 1, and 1 becomes (1+1)%2 = 0. The app then
            // restarts.
            instance.getConfig().layout = (instance.getConfig().layout + 1) % 2;
            Ut.setInstance(instance);
            App.restart(getActivity());
            return true;
        }

        if (item.getItemId() == R.id.sendrekap) {
            new PaymentOffline().showAsActivity(v.getContext());
            return true;
        }

        if (item.getItemId() == R.id.is_instant) {
            Profile instance = Profile.getCurrent();
            instance.getConfig().is_instant = !instance.getConfig().is_instant;
            item.setChecked(instance.getConfig().is_instant);
            Ut.setInstance(instance);
            return true;
        }

        if (item.getItemId() == R.id.is_tablet) {
            Profile instance = Profile.getCurrent();
            instance.getConfig().isTablet = !instance.getConfig().isTablet;
            item.setChecked(instance.getConfig().isTablet);
            Ut.setInstance(instance);
            // The tablet flag change takes effect through a restart.
            App.restart(getActivity(v));
            return true;
        }

        if (item.getItemId() == R.id.member) {
            viewMember(v);
            return true;
        }

        if (item.getItemId() == R.id.restart) {
            App.restartHard();
            return true;
        }

        if (item.getItemId() == R.id.printer_setting) {
            Ut.get(MultiPrinter.class).showAsActivity(v.getContext(), R.layout.listview_add, Ut.s(R.string.printer_setting));
            return true;
        }

        // Enables FakeActivity when the app is not the default launcher and disables it when it
        // is, then restarts into the matching entry activity.
        if (item.getItemId() == R.id.lock) {

            // Toggles the launcher activity and restarts into the matching entry point
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Context mContext = IPOS.getActivity();
                    PackageManager p = mContext.getPackageManager();
                    ComponentName componentName = new ComponentName(mContext, FakeActivity.class);
                    // The target state is the opposite of the current launcher status, read at run
                    // time.
                    boolean enabled = !Ut.isMyLauncherDefault();
                    p.setComponentEnabledSetting(componentName, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    if (enabled) {
                        App.mStartActivity = new Intent(MainApplication.baseContext, FakeActivity.class);
                        Ut.OpenChooser(IPOS.getActivity());
                    } else {
                        App.mStartActivity = new Intent(MainApplication.baseContext, SplashScreen.class);
                        // On API 16 and up, the task's activities are finished and the stored
                        // start intent is launched. Older versions restart the process through
                        // ProcessPhoenix with the same intent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            IPOS.getActivity().finishAffinity();
                            IPOS.getActivity().startActivity(App.getmStartActivity());

                        } else
                            ProcessPhoenix.triggerRebirth(MainApplication.baseContext, App.getmStartActivity());
                    }
                }
            };

            // Leaving launcher mode needs the admin PIN first; entering it runs at once.
            if (Ut.isMyLauncherDefault()) {
                Ut.checkPinAdmin(v, runnable);
            } else {
                runnable.run();
            }

            return true;
        }

        if (item.getItemId() == R.id.split) {
            Profile instance = Profile.getCurrent();
            instance.getConfig().split_pay = !instance.getConfig().split_pay;
            item.setChecked(instance.getConfig().split_pay);
            Ut.setInstance(instance);
            // Split pay and membership also redraw the current page, since the toggle changes what
            // it shows.
            currentModel.updateView();
            return true;
        }

        if (item.getItemId() == R.id.membership) {
            Profile instance = Profile.getCurrent();
            instance.getConfig().membership = !instance.getConfig().membership;
            item.setChecked(instance.getConfig().membership);
            Ut.setInstance(instance);
            currentModel.updateView();
            return true;
        }

        if (item.getItemId() == R.id.pay_first) {
            Profile instance = Profile.getCurrent();
            instance.getConfig().pay_first = !instance.getConfig().pay_first;
            item.setChecked(instance.getConfig().pay_first);
            Ut.setInstance(instance);
            return true;
        }

        if (item.getItemId() == R.id.log) {
            // The progress dialog is dismissed 300 ms after `App.sendLog` is called, through a
            // post on the view.
            final ProgressDialog dialog = Ut.loadUntilPause(v.getContext(), Ut.s(R.string.load_data));
            App.sendLog(v);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            }, 300);
            return true;
        }

        if (item.getItemId() == R.id.verify) {
            App.verify(this.getActivity(v));
            return true;
        }

        if (item.getItemId() == R.id.admin_pin) {
            // The admin PIN belongs to the settings of the shop currently selected in Order.
            final UCls shop = Profile.getSettingByName(Order.getSelected());
            // After the current admin PIN is checked, the new-PIN dialogs open on the view from
            // `IPOS.getView()`.
            Ut.checkPinAdmin(v, shop, new Runnable() {
                @Override
                public void run() {
                    updatePinAdmin(IPOS.getView(), shop, null);
                }
            }, null, false);
            return true;
        }

        if (item.getItemId() == R.id.update) {
            // The profile refresh and the restart run in order inside the one runnable.
            Ut.loadTask(v.getContext(), new Runnable() {
                @Override
                public void run() {
                    updateSync(IPOS.getView());
                    App.restart(getActivity());
                }
            }, 2);
            return true;
        }

        if (item.getItemId() == R.id.pin) {
            Ut.checkPin(v, new Runnable() {
                @Override
                public void run() {
                    updatePin(IPOS.getView(), null);
                }
            });
            return true;
        }

        if (item.getItemId() == R.id.logout) {
            final Profile p = Profile.getCurrent();
            // Logout goes through `closeregister` on the current profile, not `clicklogout`.
            p.closeregister(v);
            return true;
        }
        // Unhandled items return false so other handlers can process them.
        return false;
    }

    /**
     * Errors anywhere in building the dialog are logged, and no member list appears. The dialog
     * takes 90% of each screen dimension, for example 972 px on a 1080 px-wide screen.
     */
    public void viewMember(final View v) {
        try {
            Log.w("RES:M:1:", "TEST");
            // The customer list is reloaded each time the dialog opens.
            final CostumerList list = Ut.get(CostumerList.class).reloadItem();
            Ut.createDialog(v.getContext(), list, R.layout.member_listview, "").getWindow()
                    .setLayout((int) (Util.screenWidth(v.getContext()) * 0.9), (int) (Util.screenHeight(v.getContext()) * 0.9));
            // A null customer is ignored. Otherwise a two-choice dialog opens: "edit member" opens
            // the edit dialog with the list as parent; any other choice opens that customer's
            // transaction recap filtered by the customer id.
            list.setOnClick(new Util.ReturnInterface<Costumer>() {
                @Override
                public void get(final Costumer obj) {
                    if (obj != null) {
                        Ut.chooseDialog1(getActivity(), "", new Util.ReturnInterface<String>() {
                                    @Override
                                    public void get(String value) {
                                        if (Ut.s(R.string.edit_member).equals(value)) {
                                            obj.setParent(list);
                                            // The edit dialog is kept on the list's own `d` field.
                                            list.d = Ut.createDialog(getActivity(), obj, R.layout.edit_costumer, "");
                                        } else {
                                            new PaymentListGeneric("" + obj.name).set(API.CUST_REKAP.set("id", obj.id))
                                                    .showAsActivity(getActivity());
                                        }
                                    }
                                },
                                new String[]{Ut.s(R.string.edit_member), Ut.s(R.string.rkp_trs)});
                    }
                }
            });
        } catch (Exception e) {
            Log.w("ERR:", Log.getStackTraceString(e));
        }
    }

    /**
     * Fetches the login profile again and merges it into the current one; any failure is logged
     * and leaves the profile as it was.
     */
    public void updateSync(final View v) {
        try {
            Profile param;
            // Error printing is turned off only for this request, and the finally block turns it
            // back on even when the request throws.
            try {
                param = (Profile) API.LOGIN.printError(false).request();
            } finally {
                API.LOGIN.printError(true);
            }

            Profile p = Profile.getCurrent();
            if (param != null) {
                // An empty server image keeps the local one. Email and token always come from the
                // local profile and override the server's values.
                if (isEmpty(param.image_url)) {
                    param.image_url = p.image_url;
                }

                param.email = p.email;
                param.token = p.token;

                // The merged local profile, not the fetched one, is passed to `Ut.setInstance`.
                p.merge(param);
                Ut.setInstance(p);
            }
        } catch (Exception e) {
            Log.w("ERR:", Log.getStackTraceString(e));
        }
    }

    /**
     * Asks for a new PIN, then for the same PIN again, and only a match calls `changePass`.
     */
    public void updatePin(final View v, final Runnable runnable) {
        Log.w("PIN:2:", "START");
        final Keypad p = new Keypad(Ut.s(R.string.input_new_pin), R.layout.user_pin);
        p.setSecure(true);
        // Both keypad dialogs are stored under the same key, so the first must be dismissed before
        // the second replaces its reference.
        Ut.setRef(R.layout.user_pin, Ut.createDialog(v.getContext(), p, R.layout.user_pin, ""));

        p.setListener(new Util.Duet<String, Boolean>() {
            @Override
            public void get(final String val, Boolean enter) {
                // Keys without enter do nothing here. For example, "123" with enter shows the
                // minimum-length toast, while "1234" with enter moves on to verification.
                if (enter && val.length() >= 4) {
                    Dialog dialog = (Dialog) Ut.getRef(R.layout.user_pin);
                    if (dialog != null)
                        dialog.dismiss();

                    final Keypad k = new Keypad(Ut.s(R.string.verif_new_pin), R.layout.user_pin);
                    k.setSecure(true);
                    Ut.setRef(R.layout.user_pin, Ut.createDialog(getActivity(), k, R.layout.user_pin, ""));
                    k.setListener(new Util.Duet<String, Boolean>() {
                        @Override
                        public void get(String val1, Boolean enter1) {
                            if (enter1) {
                                // A mismatch only shows a toast; the verify dialog stays open for
                                // another try.
                                if (val.equals(val1)) {
                                    Dialog dialog1 = (Dialog) Ut.getRef(R.layout.user_pin);
                                    if (dialog1 != null)
                                        dialog1.dismiss();

                                    Profile user = Profile.getCurrent();

                                    user.changePass(getActivity(), val1);
                                } else {
                                    Ut.toast(getActivity(), Ut.s(R.string.wrong_verif));
                                }
                            }
                        }
                    });

                } else {
                    if (enter) {
                        Ut.toast(Ut.s(R.string.min_char));
                    }
                }
            }
        });
    }

    /**
     * Same two-step entry as `updatePin`, but a match saves the PIN into the given shop's
     * settings.
     */
    public void updatePinAdmin(final View v, final UCls shop, final Runnable runnable) {
        final Keypad p = new Keypad(Ut.s(R.string.input_new_pin), R.layout.user_pin);
        p.setSecure(true);
        Ut.setRef(R.layout.user_pin, Ut.createDialog(v.getContext(), p, R.layout.user_pin, ""));

        p.setListener(new Util.Duet<String, Boolean>() {
            @Override
            public void get(final String val, Boolean enter) {
                // At least four characters are needed before the verification keypad opens.
                if (enter && val.length() >= 4) {
                    Dialog dialog = (Dialog) Ut.getRef(R.layout.user_pin);
                    if (dialog != null)
                        dialog.dismiss();


                    final Keypad k = new Keypad(Ut.s(R.string.verif_new_pin), R.layout.user_pin);
                    k.setSecure(true);
                    Ut.setRef(R.layout.user_pin, Ut.createDialog(getActivity(), k, R.layout.user_pin, ""));
                    k.setListener(new Util.Duet<String, Boolean>() {
                        @Override
                        public void get(String val1, Boolean enter1) {
                            if (enter1) {
                                if (val.equals(val1)) {
                                    Dialog dialog1 = (Dialog) Ut.getRef(R.layout.user_pin);
                                    if (dialog1 != null)
                                        dialog1.dismiss();

                                    changeAdminPIN(getActivity(), shop, val1);
                                } else {
                                    Ut.toast(getActivity(), Ut.s(R.string.wrong_verif));
                                }
                            }
                        }
                    });
                } else {
                    if (enter)
                        Ut.toast(Ut.s(R.string.min_char));
                }
            }
        });
    }

    /**
     * The new PIN is written into `shop` before the request. Only the id and pin fields are sent.
     */
    public void changeAdminPIN(final Context context, final UCls shop, String val) {
        shop.pin = val;
        API.SETSETTING.set("data", shop.asMap("id", "pin"))
                .requestAsync(context, new Util.ReturnInterface<Request.Status>() {
                    @Override
                    public void get(Request.Status status) {
                        // On success the shop settings timeline is requested again for this user,
                        // with true as the third argument, and a toast confirms the change.
                        if (Request.Status.success(status, true)) {
                            Profile p = Profile.getCurrent();
                            ListConnector.getTimeline(API.SETTING, "SETTING:" + p.id, true);
                            Ut.toast(context, Ut.s(R.string.success_pin));
                        }
                    }
                }, 2);
    }

    public static PrinterInterface getCurrentPrinter() {
        // The MultiPrinter instance is handed out through the printer interface.
        return Ut.get(MultiPrinter.class);
    }

    @Override
    public void onResume(View v) {
        super.onResume(v);
        final Context context = v.getContext();

        // Broadcasting "CONNECTION" makes each receiver registered by `status` refresh its sync
        // icon.
        SimpleReceiver.broadcast(context, "CONNECTION", true);
        Ut.cekAutoTime(context);
    }

    @Override
    public void onStart(View v) {
        super.onStart(v);

        // The minimum-version check runs only on views that contain R.id.body, and only when
        // `App.checkLastUpdate` allows a new request for it.
        if (v.findViewById(R.id.body) != null && App.checkLastUpdate(API.MIN_VER)) {
            API.MIN_VER
                    .requestAsync(null, new Util.ReturnInterface<Request.Status>() {
                        @Override
                        public void get(Request.Status status) {
                            if (Request.Status.success(status)) {
                                // A reported version above 55 is stored under "MINVER", and a
                                // confirm dialog is posted through `Ut.mainThread`; confirming
                                // opens the app link.
                                if (status.version > 55) {
                                    Ut.setInstance(status.version, "MINVER");
                                    Ut.mainThread.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Ut.confirmDialog(getActivity(),
                                                    Ut.s(R.string.inactive_app),
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Ut.openLink(getActivity(), Ut.s(R.string.app_url));
                                                        }
                                                    });
                                        }
                                    });
                                }
                            }
                        }
                    });
        }
    }

    /**
     * An ImageView gets a "CONNECTION" receiver that shows the pending sync count.
     */
    public void status(View v) {
        // The view is held weakly so the receiver does not keep it alive; once it is gone, the
        // receiver unregisters on its next broadcast.
        final WeakReference vi = new WeakReference(v);

        if (v instanceof TextView) {

        } else if (v instanceof ImageView) {
            new SimpleReceiver<Boolean>(v.getContext(), "CONNECTION") {
                @Override
                public void onReceive(Boolean enabled) {
                    View view = (View) vi.get();
                    if (view == null) {
                        unregister();
                        return;
                    }

                    if (view instanceof ImageView) {
                        try {
                            // With pending items the syncing icon shows and the parent's cache
                            // field shows the count; at zero the synced icon shows and the field
                            // is emptied.
                            int sync = syncSize();
                            ((ImageView) view).setImageResource(sync > 0 ? R.drawable.ic_cloud_syncing : R.drawable.ic_cloud_synced);
                            PaymentOffline pr = Ut.get(PaymentOffline.class);
                            setField((View) view.getParent(), R.id.cache, sync > 0 ? "" + sync : "");
                        } catch (Exception e) {
                        }
                    }
                }
            };
        }
    }

    /**
     * Counts pending plus updated cash records and cached offline payments; for example 2 + 1 + 3
     * gives 6.
     */
    public static int syncSize() {
        OrderSync sync = Ut.get(OrderSync.class);
        CashSync cashSync = Ut.get(CashSync.class);
        PaymentOffline pr = Ut.get(PaymentOffline.class);
        return cashSync.pending.size() + cashSync.updated.size() + pr.cache.size();
    }

    @Override
    public int getTheme(int id) {
        // The welcome layout uses a theme without an action bar; every other id goes to the
        // parent.
        if (id == R.layout.welcome)
            return R.style.Theme_AppCompat_Light_NoActionBar;
        return super.getTheme(id);
    }

    public Object gettutorial(View v) {
        return Ut.dummy_m(R.layout.tutorial, R.id.photo, new Integer[]{R.drawable.logo_2});
    }

    /**
     * Users of the shop at `pos`; any exception yields null.
     */
    public Object getuser_list(View v) {
        try {
            return user_shops.get(pos).getTimeline();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * When a shop is chosen, stores its index, refreshes the user list and makes that shop's title
     * the selected shop in Order.
     */
    public Object getuser_shop(View v) {
        return getShop(v, new Util.Duet<Integer, Models<Profile>>() {
            @Override
            public void get(Integer integer, Models<Profile> value) {
                pos = integer;
                updateView(R.id.user_list);
                Order order = Ut.get(Order.class);
                order.setSelected(user_shops.get(pos).title);
            }
        });
    }

    /**
     * Wires the shop spinner to `user_shops`, restores the earlier shop selection and starts
     * loading users for the current email.
     */
    public Object getShop(View v, final Util.Duet<Integer, Models<Profile>> callback) {
        // The view stored here is checked by `selectListener` before each delayed callback.
        Ut.setRef(R.id.shop, v);
        final Util.Duet<Integer, Models<Profile>> selectListener = new Util.Duet<Integer, Models<Profile>>() {
            public Integer integer;
            public Models<Profile> value;

            // The callback runs 100 ms later, and is skipped when no view is stored or
            // `Ut.block(view, 100)` returns true.
            @Override
            public void get(Integer integer, Models<Profile> value) {
                this.integer = integer;
                this.value = value;

                View view = (View) Ut.getRef(R.id.shop);
                if (view != null && !Ut.block(view, 100)) {
                    Ut.mainThread.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.get(integer, value);
                        }
                    }, 100);
                }
            }
        };

        // For a Spinner, the saved shop is reselected after 300 ms. The loop does not break, so if
        // several titles match, the last one wins.
        if (v instanceof Spinner) {
            String selected = Order.getSelected();
            if (selected != null) {
                Log.w("SELECT:", selected);
                int idx = -1;
                for (int i = 0; i < user_shops.size(); i++) {
                    if (user_shops.get(i).title.equals(selected)) {
                        idx = i;
                    }
                }

                if (idx >= 0) {
                    final int ix = idx;
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((Spinner) v).setSelection(ix);
                        }
                    }, 300);
                }
            }

            ((Spinner) v).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Positions past the loaded list are ignored.
                    if (position < user_shops.size())
                        selectListener.get(position, user_shops.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        user_shops.setAdapter(new Util.ReturnInterface() {
            @Override
            public void get(Object value) {
                // A null result is ignored; otherwise the spinner is refreshed with the new data.
                if (value == null) return;

                Model.flickerFix();
                updateView(R.id.user_shop, value);

                if (!user_shops.isEmpty()) {
                    updateView(R.id.user_list);
                    String selected = Order.getSelected();
                    int pos = 0;
                    if (selected != null) {
                        // The first shop whose title matches the saved selection is passed to
                        // `selectListener`.
                        for (; pos < user_shops.size(); pos++) {
                            if (user_shops.get(pos).title.equals(selected)) {
                                selectListener.get(pos, user_shops.get(pos));
                                break;
                            }
                        }
                    }

                    // With no match, `pos` ends equal to the size. For example, with three shops
                    // and no match, `pos` is 3 and index 0 is used.
                    final int finalPos = pos < user_shops.size() ? pos : 0;
                    updateView(R.id.user_shop, new Util.ReturnInterface<View>() {
                        @Override
                        public void get(View value) {
                            if (value instanceof Spinner) {
                                ((Spinner) value).setSelection(finalPos);
                            }
                        }
                    });
                }
            }
        });
        user_shops.setFilter(new ListConnector.Filter<Models<Profile>>() {
            @Override
            public boolean filter(Models<Profile> item, String query) {
                Profile user = Profile.getCurrent();
                // Role 1 sees every shop; other roles see only shops whose user list contains the
                // current profile.
                if (user.role_id == 1) return true;

                return item.getTimeline().contains(user);
            }
        });
        return user_shops.setTimeline(API.GETUSER, "GETUSER:" + Profile.getCurrent().email);
    }

    public void clickchange_profile(View v) {
        showAsActivity(v.getContext(), R.layout.welcome, "");
    }

    /**
     * Roles above 1 open the normal side-menu screen; others get the welcome layout, in line with
     * `updateData`.
     */
    @Override
    public void showAsActivity(Context context) {
        if (Profile.getCurrent().role_id > 1) {
            super.showAsActivity(context);
        } else {
            showAsActivity(context, R.layout.welcome, "");
        }
    }

    /**
     * The set merges views that share an activity, so each activity is finished once.
     */
    public void finishAll() {
        HashSet<Activity> activities = new HashSet<>();
        for (View v : getViews()) {
            Activity activity = getActivity(v);
            activities.add(activity);
        }

        for (Activity activity : activities) {
            activity.finish();
        }
    }

    public boolean getadd(View v) {
        // Adding users is allowed for role ids 3 and below.
        return Profile.getCurrent().role_id <= 3;
    }

    public void clickadd(View v) {
        // Nothing opens while no shops are loaded, since the request needs the shop at `pos`.
        if (isEmpty(user_shops)) return;

        Profile profile = new Profile() {
            public Object gets_id(View view) {
                return user_shops;
            }

            @Override
            protected void send(final View v, final View sender, HashMap<String, Object> hashMap) {
                // The new user is attached to the shop selected at send time.
                hashMap.put("s_id", user_shops.get(pos).getId());
                API.ADD_USER.set(hashMap).requestAsync(v.getContext(), new Util.ReturnInterface<Request.Status>() {
                    @Override
                    public void get(Request.Status value) {
                        if (Request.Status.success(value, true)) {
                            // After a successful add, the GETUSER last-update mark is reset, the
                            // shop view is asked to update, a toast is shown and the add dialog is
                            // closed.
                            App.resetLastUpdate(API.GETUSER);
                            IPOS.this.updateView(R.id.user_shop);
                            Ut.toast(Ut.s(R.string.new_user));
                            if (d != null) {
                                d.dismiss();
                            }
                        }
                    }
                }, 2);
            }
        };

        d = Ut.createDialog(v.getContext(), profile, R.layout.user_add, "");
    }

    @Override
    public boolean onFinish(Context context, int id) {
        // Back on the home layout first returns to the home page and consumes the event; it
        // returns false only when already there or on another layout.
        if (id == R.layout.sliding_home) {
            if (currentModel != beranda) {
                changeModel(beranda);
                return true;
            }
        }
        return false;
    }

    public Object lang(View v) {
        if (v instanceof Spinner) {
            ((Spinner) v).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // "English" maps to "en", and any other choice to "id".
                    String val = "English".equals("" + adapterView.getAdapter().getItem(i)) ? "en" : "id";
                    // The activity is recreated only when the language actually changes, so a
                    // selection event that repeats the stored language does nothing.
                    if (!val.equals(Ut.getString("lang"))) {
                        Ut.setString("lang", val);
                        LocaleHelper.setLocale(getActivity(view), val);
                        getActivity(view).recreate();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        // The stored language comes first; for example, with "en" the list is English then Bahasa,
        // so index 0 matches the current setting.
        return Arrays.asList("en".equals(Ut.getString("lang")) ? new String[]{"English", "Bahasa"} : new String[]{"Bahasa", "English"});
    }

    /**
     * Searches every loaded shop's users for a matching id and returns the first match; an empty
     * id or no match gives null.
     */
    public Profile findUser(String chat_uid) {
        if (isEmpty(chat_uid)) return null;

        for (Models<Profile> user_shop : user_shops) {
            for (Profile profile : user_shop.getTimeline()) {
                if (chat_uid.equals(profile.id)) {
                    return profile;
                }
            }
        }

        return null;
    }

    public void clickchat(View v) {
    }

    @Override
    public int getHeader(View v) {
        // The header of every view is R.id.header.
        return R.id.header;
    }
}
