/*
 * Shows saved sales transactions grouped by day and uploads the ones still pending. The instance
 * built with no arguments turns each dated backup folder into a child page in getpager. Each child
 * loads its folder's items into list in updateData(Context) and merges status updates from the
 * SYNC response. It then builds totals, filters and tag views from that list, narrowed by the shop
 * and user selections. Files queued by upload or syncPrev wait in cache until syncData posts them
 * through API.PESAN; startUploadThread runs syncData on one thread at a time and tries again five
 * seconds after a failed pass.
 */
package com.valdevel.ipos.model;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bi.Request;
import com.bi.Util;
import com.bi.model.G;
import com.bi.model.Model;
import com.bi.model.Models;
import com.bi.model.WrapperModel;
import com.bi.util.ListMap;
import com.bi.util.SummaryMapD;
import com.valdevel.ipos.API;
import com.valdevel.ipos.App;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import io.paperdb.Paper;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class PaymentOffline extends Model {

    /**
     * Replaced as a whole by the loader in updateData(Context): it is cleared and refilled from
     * the folder scan. Every summary, filter and tag view reads from it, either directly or
     * through getOrderList.
     */
    public transient List<PaymentItem> list = Ut.synchronizedList();
    public transient int layout = R.layout.pager_home;
    public transient File directory;
    /**
     * Optional shop-name filter set from the shop spinner; null or empty means every shop passes
     * getOrderList. The fields shop, user, cache and error are the only ones not marked transient,
     * so they are the ones that serializers honoring transient will keep.
     */
    public String shop;
    /**
     * Optional user filter set from the user spinner; null or empty means every user passes
     * getOrderList.
     */
    public String user;
    /**
     * Files waiting to be posted. A file leaves this set when its upload succeeds, when it cannot
     * be opened as a PaymentItem, or when it has no orders left after null entries are removed.
     */
    public HashSet<File> cache = new HashSet<>();
    /**
     * Files whose raw content is logged on the next syncData pass and then dropped, whether or not
     * they could be read.
     */
    public HashSet<File> error = new HashSet<>();

    /**
     * Assigned only in the per-folder branch of getpager, and passed to PaymentList.getSummary by
     * update_data.
     */
    public transient CashSync c;
    public transient String title;
    /**
     * Holds the folder-loading task while one is scheduled. Its being non-null stops
     * updateData(Context) from scheduling a second scan.
     */
    public transient Runnable r;
    /**
     * Re-entry guard for update_data, so that a nested call returns at once instead of rebuilding
     * the summary again.
     */
    public transient boolean updating;


    /**
     * Root instance: the pager_home2 layout makes getpager build one dated child page per backup
     * folder.
     */
    public PaymentOffline() {

        title = Ut.s(R.string.rekap_mesin);
        this.layout = R.layout.pager_home2;
    }

    /**
     * Child instance for one dated backup folder, shown with the outbox layout; title is the
     * formatted date of the folder.
     */
    public PaymentOffline(String title, File directory) {
        this.directory = directory;
        this.title = title;
        this.layout = R.layout.outbox;
    }

    @Override
    public CharSequence getTitle() {
        return title;
    }

    /**
     * Child pages built by the root getpager, newest first, indexed the same way as the pager
     * positions.
     */
    public transient ArrayList<PaymentOffline> result = new ArrayList<>();

    public Object getpager(final View v) {
        // Root branch: returns the list of day pages. Every other instance takes the later branch
        // and returns its sales list together with its CashSync page.
        if (layout == R.layout.pager_home2) {
            result.clear();
            if(v instanceof ViewPager) {
                ViewPager pager = (ViewPager) v;
                pager.setOffscreenPageLimit(1);
                pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(final int position) {
                        // Pages load lazily: a day's files are read only when its page is
                        // selected, apart from the first page, which is loaded directly below.
                        result.get(position).updateData(v.getContext());
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }

            final File backupDir = Profile.getCurrent().getBackupDir();

            // Today's folder is created in advance, so the current day gets a page even before any
            // sale has been saved into it.
            try {
                File file = new File(backupDir, Ut.DATE2.format(new Date()));
                if (!file.exists()) {
                    file.mkdir();
                }
            } catch (Exception e) {
            }
            ArrayList<String> list = new ArrayList<String>(Arrays.asList(backupDir.list()));
            // Folder names are parsed with DATE2 and compared in YYMMDD form. A name that fails to
            // parse falls back to comparing the file modification times, so the sort never throws
            // on a foreign entry.
            Collections.sort(list, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    try {
                        return Ut.YYMMDD.format(Ut.DATE2.parse(s1))
                                .compareTo(Ut.YYMMDD.format(Ut.DATE2.parse(s2)));
                    } catch (Exception e) {
                        return Long.valueOf(new File(backupDir, s1).lastModified()).compareTo(new File(backupDir, s2).lastModified());
                    }
                }
            });

            // The folders arrive oldest first, and each one is inserted at index 0, which reverses
            // the order. For example, folders for the 1st, 2nd and 3rd end up as pages 3rd, 2nd,
            // 1st. Names that DATE2 cannot parse are logged and get no page.
            for (String s : list) {
                try {
                    String key = Ut.DATE.format(Ut.DATE2.parse(s));
                    if (new File(backupDir, s).exists()) {
                        result.add(0, new PaymentOffline(key, new File(backupDir, s)));
                    }
                } catch (ParseException e) {
                    Log.w("ERR:", Log.getStackTraceString(e));
                }
            }
            // The newest day, index 0, is loaded at once because onPageSelected does not fire for
            // the page shown first.
            result.get(0).updateData(v.getContext());

            return result;
        }

        // CashSync state is stored per folder, keyed by the folder name, and a new CashSync is
        // used when nothing has been stored yet.
        c = Paper.book("CashSync").read(this.directory.getName(), new CashSync());
        c.title = Ut.s(R.string.non_sale);
        c.layout = R.layout.cashflow_list2;

        return new Models<>(
                new WrapperModel(this, R.layout.payment_list, Ut.s(R.string.penjualan)),
                c);
    }

    public void from(View view) {
        setDate((TextView) view, new Date(), null);
    }

    public void to(View view) {
        setDate((TextView) view, new Date(), null);
    }

    @Override
    public int getLayout() {
        return this.layout;
    }

    /**
     * Only items with a positive status count. The same rule applies to subTotal, sumDiscount,
     * sumCharges and sumRefund.
     */
    public double sum(List<PaymentItem> list) {
        double sum = 0;
        for (PaymentItem o : list) {
            if (o.status > 0) {
                sum += o.gettotal();
            }
        }
        return sum;
    }

    public double subTotal(List<PaymentItem> list) {
        double sum = 0;
        for (PaymentItem o : list) {
            if (o.status > 0) {
                sum += o.getSubSum();
            }
        }
        return sum;
    }

    public static double sumDiscount(List<PaymentItem> list) {
        double sum = 0;
        for (PaymentItem o : list) {
            if (o.status > 0) {
                // Each discount is computed against the item's own subtotal, so items with
                // different subtotals contribute different amounts at the same rate.
                sum += o.getDiscount(o.getSubSum());
            }
        }
        return sum;
    }

    /**
     * Groups discounts and charges by label across the counted items. Discounts whose id is not
     * "0" accumulate into sum, which then serves as the base for the type-1 charges. The type-1
     * results are added to that base before the type-2 charges are valued.
     */
    public static Map<String, Double> sumCharges(List<PaymentItem> list) {

        SummaryMapD result = new SummaryMapD<>();

        for (PaymentItem o : list) {
            if (o.status > 0) {
                double subSum = o.getSubSum();
                double addition = 0;
                double sum = 0;

                for (Discount ch : o.getDiscount()) {
                    if (!"0".equals(ch.id)) {
                        // When the discount names a menu_id, its base is that menu's amount from
                        // PaymentItem.SUM over the orders; otherwise the base is the whole
                        // subtotal.
                        sum += ch.getValue(!isEmpty(ch.menu_id) ? PaymentItem.SUM(o.orders, ch.menu_id) : (subSum));
                    } else {
                        // A discount with id "0" is not added to sum. It is reported under the
                        // second label of extra_arrays instead.
                        double value = ch.getValue(!isEmpty(ch.menu_id) ? PaymentItem.SUM(o.orders, ch.menu_id) : (subSum));
                        result.add(Ut.a(R.array.extra_arrays).get(1), value);
                    }
                }

                for (Discount ch : o.getCharges(1)) {
                    // Example: discounts of 10 and 5 give a base of 15 for every type-1 charge of
                    // this item.
                    double value = ch.getValue(sum);
                    addition += value;
                    result.add("" + ch.getTitle(), value);
                }

                // Continuing the example, if the type-1 charges come to 1.5, every type-2 charge
                // is valued on 16.5.
                sum += addition;

                for (Discount ch : o.getCharges(2)) {
                    double value = ch.getValue(sum);
                    if (!"0".equals(ch.id)) {
                        result.add("" + ch.getTitle(), value);
                    } else
                        result.add(Ut.a(R.array.extra_arrays).get(0), value);
                }
            }

        }

        return result;
    }

    /**
     * Collects the canceled entries of counted items under their titles. Each one is valued
     * through getValue(addition), and addition keeps its initial 0.
     */
    public static Map<String, Double> sumRefund(List<PaymentItem> list) {

        SummaryMapD result = new SummaryMapD<>();
        double addition = 0;
        for (PaymentItem o : list) {
            if (o.status > 0) {
                for (Discount ch : o.getCanceled()) {
                    double value = ch.getValue(addition);
                    result.add("" + ch.getTitle(), value);
                }
            }

        }

        return result;
    }


    public void clickprint(final View v) {

        // The dialog result decides the outcome: 2 or a negative value returns without printing.
        // Any other value prints the recap of the filtered orders, and rz == 1 is passed as the
        // last argument of printRekap.
        Ut.showConfirmationDialog(v.getContext(), Ut.s(R.string.crpp), new Util.ReturnInterface<Integer>() {
            @Override
            public void get(final Integer rz) {
                if (rz == 2 || rz < 0) {
                    return;
                }
                Ut.loadTask(v.getContext(), new Runnable() {

                    @Override
                    public void run() {
                        IPOS.getCurrentPrinter().printRekap(v, null, PaymentOffline.this.getOrderList("1"), null, rz == 1);
                    }

                }, 2);
            }
        },
                Ut.s(R.string.penuh1), Ut.s(R.string.batal2), Ut.s(R.string.rekap));

    }


    /**
     * Sizes a ViewPager to the list on the page being selected, so that shorter lists do not leave
     * a tall empty pager.
     */
    public void per_menu(final View v) {
        if (!(v instanceof ViewPager)) {
            return;
        }
        ViewPager pager = (ViewPager) v;
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                int min = Ut.dpTOPx(v.getContext(), 300);
                int item = Ut.dpTOPx(v.getContext(), 42);
                ViewGroup vg = (ViewGroup) v;
                ViewGroup vg2 = (ViewGroup) vg.getChildAt(position).findViewById(R.id.list);
                // Each row counts as 42dp with a 300dp floor. For example, 10 rows give 420dp,
                // while 5 rows give 210dp, which is raised to 300dp.
                int max = Math.max(min, item * vg2.getChildCount());
                Ut.setParam(v, "height", max);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Rebuilds the summary view from the orders that pass the current shop and user filters,
     * together with c.
     */
    public void update_data() {
        if (updating) {
            return;
        }
        // The finally block clears the flag even when getSummary throws, so later refreshes are
        // not blocked for good.
        updating = true;
        try {
            updateView(R.id.summary, PaymentList.getSummary(this, getOrderList("2"), c));
        } finally {
            updating = false;
        }
    }

    /**
     * Builds the payment-method rows for the given items and returns the whole cash total,
     * truncated to int for each item. Each non-cash payment is capped at its item's total, and
     * whatever they leave uncovered is counted as cash.
     */
    private int addDetailSum(List<PaymentItem> list, ArrayList<Model> result) {

        int rupiah = 0;
        G g = new G(R.layout.field_2,
                new int[]{
                        R.id.f_name,
                        R.id.f_content,
                        R.id.separator});

        ListMap temp = new ListMap<>();
        Map<String, ListMap> detail = new HashMap<>();

        for (PaymentItem o : list) {
            double sum = o.gettotal();
            double total = 0;
            for (PaymentType p : o.getDetail()) {
                if (p == null) {
                    continue;
                }

                // Payments named as cash are skipped here, because cash is derived from the
                // remainder further down.
                if ((Ut.s(R.string.cash)).equalsIgnoreCase(p.name)) {
                    continue;
                }
                // Each payment is capped separately. A 120 card payment on a 100 total counts as
                // 100. Two payments of 70 and 60 on a 100 total count as 130, so the cash
                // remainder below is negative and is left out.
                double temp_sum = Math.min(sum, p.getPayment().doubleValue());
                total += temp_sum;

                temp.add(p.name, temp_sum);
                ListMap temp2 = null;


                // Payments with a type are also grouped by name and then by type, so those methods
                // are shown as one header with a line for each type.
                if (!isEmpty(p.type)) {
                    temp2 = detail.get(p.name);
                    if (temp2 == null) {
                        temp2 = new ListMap<>();
                    }
                    temp2.add(p.type, temp_sum);
                    detail.put(p.name, temp2);
                }

            }
            // whatever the non-cash payments do not cover counts as cash
            double cash = sum - total;
            // Example: a total of 100 with a 70 card payment adds 30 to cash and 30 to rupiah.
            if (cash > 0) {

                temp.add(Ut.s(R.string.cash), cash);
                // The cast drops fractions for each item, so 10.6 and 10.6 add up to 20 here,
                // while the cash row shows 21.2.
                rupiah += (int) cash;
            }

        }

        List<String> keys = new ArrayList<String>(temp.keySet());
        // Method names are sorted, which gives the rows a stable order; the key order of the map
        // is never relied on.
        Collections.sort(keys);
        for (String key : keys) {
            ListMap temp2 = detail.get(key);

            if (temp2 == null) {

                List<Double> object = (List<Double>) temp.get(key);
                if (object == null) {
                    object = new ArrayList<>();
                }

                double amount = Ut.sum(object);

                result.add(g.i(key, Ut.asCurrency(amount, ""), ": " + App.getC()));
            } else {
                // A method that has typed detail gets a header row with empty amount fields. Its
                // amounts appear only on the indented rows for each type below it, which are also
                // sorted.
                result.add(g.i(key, "", ""));

                List<String> keys2 = new ArrayList<String>(temp2.keySet());
                Collections.sort(keys2);
                for (String key2 : keys2) {
                    List<Double> object2 = (List<Double>) temp2.get(key2);
                    if (object2 == null) {
                        object2 = new ArrayList<>();
                    }
                    double sum2 = Ut.sum(object2);

                    result.add(g.i("\t" + key2, Ut.asCurrency(sum2, ""), ": " + App.getC()));
                }
            }


        }

        return rupiah;
    }

    /**
     * Wraps update_data in a task handed to Ut.loadTask. Any exception thrown by the refresh is
     * swallowed.
     */
    public void updateData(View v) {
        Ut.loadTask(v.getContext(), new Runnable() {
            @Override
            public void run() {
                try {
                    update_data();
                } catch (Exception e) {

                }
            }
        }, 2);

    }

    /**
     * Fills the spinner with the distinct non-empty shop names, placing the all-shops entry at
     * index 0. Since the names come from a HashSet, their order after index 0 is not fixed.
     */
    public void shop(View v) {

        HashSet<String> shops = new HashSet<>();
        for (PaymentItem it : list) {
            if (!isEmpty(it.getshop_name(v))) {
                shops.add(it.getshop_name(v));
            }
        }
        final ArrayList<String> shop_list = new ArrayList<>(shops);
        shop_list.add(0, Ut.s(R.string.semua_toko));
        setField(v, 0, shop_list);
        if (v instanceof Spinner) {
            Spinner spinner = (Spinner) v;
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long row) {

                    // Index 0 clears the filter; any other position filters on the chosen name
                    // before the view is refreshed.
                    shop = position > 0 ? shop_list.get(position) : null;
                    updateData(v);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Clears any earlier user filter before the choices are rebuilt, so the filter matches the
     * all-users entry that the spinner starts on.
     */
    public void user(View v) {
        user = null;
        HashSet<String> users = new HashSet<>();
        for (PaymentItem it : list) {
            users.add(it.getUser());
        }
        final ArrayList<String> user_list = new ArrayList<>(users);
        user_list.add(0, Ut.s(R.string.semua));

        setField(v, 0, user_list);

        if (v instanceof Spinner) {
            Spinner spinner = (Spinner) v;
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long row) {

                    user = position > 0 ? user_list.get(position) : null;
                    updateData(v);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    public List<PaymentItem> getOrderList() {
        return getOrderList("");
    }

    /**
     * Returns the items that pass both filters, keeping the order of list. An empty shop or user
     * lets every item through on that criterion.
     */
    public List<PaymentItem> getOrderList(String order) {
        List<PaymentItem> result = new ArrayList<>();
        for (PaymentItem item : list) {
            if ((!isEmpty(this.shop) && !(this.shop).equals(item.getshop_name(null)))
                    || (!isEmpty(this.user) && !this.user.equals(item.getUser()))) {
                continue;
            }
            // Each returned item is pointed back at this instance before it is handed out.
            item.setParent(this);
            result.add(item);
        }
        return result;
    }


    /**
     * Applies only to PaymentItem children, and fills the delete field only when the profile has
     * the delete_payment right. Every other child returns false without going through the
     * superclass.
     */
    @Override
    protected boolean overrideChild(View v, int index, Model child, int i, List<? extends Model> models) {
        if (!(child instanceof PaymentItem)) {
            return false;
        }

        if (Profile.has("delete_payment")) {
            setField(v, R.id.delete, "");
        }

        return super.overrideChild(v, index, child, i, models);
    }


    @SuppressWarnings({"unchecked"})
    @Override
    public Model updateData(final Context context) {

        // A folder is scanned only while list is empty and no scan is pending, so items that are
        // already loaded are not read again.
        if (this.list.isEmpty() && this.r == null) {

            this.r = new Runnable() {
                @Override
                public void run() {

                    final HashMap<String, PaymentItem> map = new HashMap<>();
                    List<PaymentItem> temp = new ArrayList<>();
                    List<Object> ids = new ArrayList<>();
                    List<Object> stats = new ArrayList<>();

                    List<String> sids = Profile.getCurrent().getShopIds();
                    // Every file in the folder is parsed, and null entries are removed from its
                    // orders before it is checked.
                    for (String f : directory.list()) {
                        PaymentItem item = Ut.open(new File(directory, f), PaymentItem.class);
                        if (item != null && item.orders != null) {
                            Ut.delNull(item.orders);
                        }
                        // An item is kept only if it has orders and belongs to one of the
                        // profile's shops. Any other file is logged together with its raw content
                        // and left out.
                        if (item != null && !isEmpty(item.orders) && sids.contains(item.shop_id)) {
                            temp.add(item);
                            // The sync keys join order_time, user_id and shop_id with dots, as in
                            // T.U.S. The status list appends the local status, as in T.U.S.2, so
                            // the response can report items whose status differs.
                            ids.add(item.order_time + "." + item.user_id + "." + item.shop_id);
                            stats.add(item.order_time + "." + item.user_id + "." + item.shop_id + "." + item.status);
                            map.put(item.getId(), item);
                        } else {
                            Profile p = Profile.getCurrent();
                            String content = Ut.open(new File(directory, f), String.class);
                            App.log("ERR_TRANSACTION:PARSE",
                                    Ut.map(new String[]{"user", "data"}).value(new String[]{p.username + "/" + p.c_name + "@" + p.email, content + ""}), 1);
                        }
                    }

                    Log.w("ERR:D:", directory.getName() + ":" + temp);
                    // Items are sorted in reverse of PaymentItem's natural order before list is
                    // replaced.
                    Collections.sort(temp, Collections.reverseOrder());
                    list.clear();
                    list.addAll(temp);

                    updateView();

                    // When nothing qualifies, this returns before r is reset. r then stays set, so
                    // later calls to updateData(Context) do not scan this folder again.
                    if (isEmpty(list)) {
                        return;
                    }

                    // Sends every key and status in a single asynchronous request; the reply is
                    // matched back through map by getId.
                    API.SYNC.set("data", Ut.parser().toJson(Ut.map(new String[]{"id", "status"}).value(new List[]{ids, stats})))
                            .requestAsync(null, new Util.ReturnInterface<API.PAYMENT>() {
                                @Override
                                public void get(API.PAYMENT payments) {
                                    if (isEmpty(payments)) {
                                        return;
                                    }
                                    for (PaymentItem p : payments) {
                                        PaymentItem it = map.get(p.getId());
                                        Log.w("sync", p + ":" + it);

                                        // A matched item takes the server's detail and status. Its
                                        // charges, discount and canceled lists are cleared, and
                                        // then it is saved and redrawn.
                                        if (it != null) {
                                            it.t_detail = p.t_detail;
                                            it.tDetail = p.tDetail;
                                            it.status = p.status;
                                            it.charges.clear();
                                            it.discount.clear();
                                            it.canceled.clear();
                                            Log.w("sync", it.save() + "");
                                            it.updateView();
                                        }
                                    }
                                }
                            });

                    // r is cleared as soon as the request has been sent, without waiting for its
                    // reply.
                    r = null;

                }
            };
            Ut.loadTask(context, r, 2);
        }

        return super.updateData(context);
    }

    /**
     * Posts each cached file and returns true only when cache is empty at the end. A null status
     * from the request returns false at once, leaving the rest of cache for the next pass.
     */
    public boolean syncData() {
        Log.w("Response:", "START");
        try {
            List<File> temp = new ArrayList<>(cache);
            for (File f : temp) {
                PaymentItem item = Ut.open(f, PaymentItem.class);

                if (item == null) {
                    cache.remove(f);
                    continue;
                }
                // without a signed-in profile the item's own profile is needed
                if (item.p == null && !Profile.getCurrent().isSignin()) {
                    continue;
                }
                // A signed-in current profile takes precedence; the profile stored in the item is
                // used only when nobody is signed in.
                Profile p = Profile.getCurrent();
                if (!p.isSignin()) {
                    p = item.p;
                }

                Ut.delNull(item.orders);

                // An item left with no orders after removing nulls is never posted. It moves from
                // cache to error so that its content gets logged.
                if (isEmpty(item.orders)) {
                    cache.remove(f);
                    error.add(f);
                    continue;
                }

                Request.Status status = (Request.Status) API.PESAN.setProfile(p).set(item.getMap()).request();

                if (status == null) {
                    return false;
                }

                // On success the server id is stored in the item and the file leaves cache, so it
                // is not posted again.
                if (status.isSuccess()) {
                    item.id = status.id;
                    item.save();
                    cache.remove(f);
                } else {

                    // On failure the file stays in cache and is retried on the next pass. An item
                    // with no recorded error gets two message entries, and the file returned by
                    // save goes into error. An item that already holds one error gets one more
                    // entry and is skipped; one with two or more is skipped unchanged.
                    if (item.e.size() <= 1) {
                        item.e.add(status.getMsg());
                        item.save();
                    }

                    if (item.e.size() > 1) {
                        continue;
                    }

                    item.e.add(status.getMsg());
                    f = item.save();
                    error.add(f);
                }
            }

            // Each error file is logged once with the current profile and then removed, and an
            // unreadable or empty file is simply dropped.
            Profile p = Profile.getCurrent();
            temp = new ArrayList<>(error);
            for (File f : temp) {
                String content = Ut.open(f, String.class);
                if (isEmpty(content)) {
                    error.remove(f);
                    continue;
                }
                App.log("ERR_TRANSACTION",
                        Ut.map(new String[]{"user", "data"}).value(new String[]{p.username + "/" + p.c_name + "@" + p.email, content + ""}));
                error.remove(f);
            }

        } catch (Exception e) {
            Log.w("UPLOAD:2", Log.getStackTraceString(e));
            return false;
        } finally {
            // Runs on every exit, including the early false returns, so changes to cache and error
            // are always handed to Ut.setInstance.
            Ut.setInstance(this);
        }
        return this.cache.isEmpty();
    }

    public transient Thread uploading;

    /**
     * True while an upload thread exists. The thread reference is cleared near the end of a normal
     * pass.
     */
    public boolean getloading(View v) {
        return uploading != null;
    }

    /**
     * The synchronized check keeps more than one upload thread from running for this instance at
     * the same time.
     */
    public synchronized void startUploadThread() {
        if (uploading != null && uploading.isAlive()) {
            return;
        }
        uploading = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Log.e("UPLOAD:P:", "START");
                    App.main.updateView(R.id.status);
                    PaymentOffline.this.updateView(R.id.loading);

                    // After a failed pass a one-shot timer calls this method again in 5000 ms and
                    // cancels itself once it fires. A pass that empties cache schedules nothing
                    // more.
                    if (!syncData()) {
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                startUploadThread();
                            }
                        }, 5000);
                    }
                    // uploading is cleared before the retry fires, so the retry's isAlive check
                    // lets a new thread start.
                    uploading = null;
                    PaymentOffline.this.updateView(R.id.loading);
                    App.main.updateView(R.id.status);
                    Log.e("UPLOAD:P:", "FINISH");
                } catch (Exception e) {
                    Log.e("UPLOAD:P:", Log.getStackTraceString(e));
                }

            }
        });
        uploading.start();
    }

    /**
     * Only queues the file and calls Ut.setInstance. Posting happens in a later syncData pass
     * started through startUploadThread.
     */
    public void upload(File f) {
        cache.add(f);
        Ut.setInstance(this);
    }

    /**
     * On every text change, the filtered orders are matched against the text and the order_list
     * view is redrawn with the hits; other views are left alone.
     */
    @Override
    public void filters(View v) {

        if (!(v instanceof EditText)) {
            return;
        }
        ((EditText) v).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                List<PaymentItem> temp = new ArrayList<>();
                for (PaymentItem pi : getOrderList()) {
                    if (pi.match(s + "")) {
                        temp.add(pi);
                    }
                }
                updateView(R.id.order_list, temp);
            }
        });

    }

    /**
     * Queues for upload every file in a backup folder that has orders but no server id, and then
     * starts the upload thread of the shared instance.
     */
    public static void syncPrev() {
        try {

            File base = Profile.getCurrent().getBackupDir();
            List<File> list = new ArrayList<File>();
            // only the first non-empty backup folder is scanned
            for (String s : base.list()) {
                File dir = new File(base, s);
                // The folders come in the order File.list gives them, which has no guaranteed
                // order, and empty folders are skipped.
                if (isEmpty(dir.list())) {
                    continue;
                }

                for (String s2 : dir.list()) {
                    try {
                        File f = new File(dir, s2);

                        PaymentItem o = Ut.open(f, PaymentItem.class);

                        // An empty id means the server never confirmed the item, so it still has
                        // to be posted.
                        if (o != null && !isEmpty(o.orders) && isEmpty(o.id)) {
                            list.add(f);
                        }

                    } catch (Exception e) {

                    }

                }
                break;
            }

            // The files go into the cache of the instance returned by Ut.get, which is the same
            // instance startUploadThread is then called on.
            PaymentOffline pp = Ut.get(PaymentOffline.class);
            pp.cache.addAll(list);
            Ut.setInstance(pp);
            pp.startUploadThread();


        } catch (Exception e) {
            Log.w("ERR:", Log.getStackTraceString(e));
            // Even when the scan fails, the upload thread is started so that files already in
            // cache still get posted.
            Ut.get(PaymentOffline.class).startUploadThread();
        }
    }

    /**
     * Opens a list of the loaded items whose tags contain key. The prefix "c/" is removed from the
     * title, so "c/Drinks" is shown as "Drinks (title)".
     */
    public void showByTag(View v, String key) {
        List<PaymentItem> templ = new ArrayList<>();
        for (PaymentItem o : list) {
            if (o.getTags().contains(key)) {
                templ.add(o);
            }
        }
        key = key.startsWith("c/") ? key.substring(2) : key;
        new PaymentListGeneric(key + " (" + title + ")")
                .set(templ).showAsActivity(v.getContext());
    }

    /**
     * Logs the raw content of every file still waiting in cache and skips any that reads as empty.
     * cache itself is left unchanged.
     */
    public void logUnsaved() {

        if (isEmpty(cache)) {

            return;
        }
        Profile p = Profile.getCurrent();
        List<File> temp = new ArrayList<>(cache);

        for (File f : temp) {
            String content = Ut.open(f, String.class);
            if (isEmpty(content)) {
                continue;
            }
            App.log("ERR_TRANSACTION:END",
                    Ut.map(new String[]{"user", "data"}).value(new String[]{p.username + "/" + p.c_name + "@" + p.email, content + ""}), 1);
        }
    }
}
