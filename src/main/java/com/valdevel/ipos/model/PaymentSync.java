/*
 * Keeps the payment records for point-of-sale orders. pending holds orders waiting for upload and
 * finished holds completed ones, and getorder_list merges both into the shared order_list that the
 * summary, income, per-menu and print bindings read. put splits a new order into one record per
 * shop, saves each one and hands its file to PaymentOffline, then starts uploading.
 * startUploadThread starts a background startUpload only when no earlier upload thread is alive,
 * and that run drains pending from the head and stops at the first item that fails. Totals come
 * from PaymentItem figures for items with a positive status, with charges applied in two levels
 * and cash figures taken from CashSync.
 */
package com.valdevel.ipos.model;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bi.Request;
import com.bi.Util;
import com.bi.model.G;
import com.bi.model.Model;
import com.bi.model.Models;
import com.bi.model.SimpleModel;
import com.bi.util.ListConnector;
import com.bi.util.ListMap;
import com.bi.util.SimpleReceiver;
import com.bi.util.SummaryMap;
import com.valdevel.ipos.API;
import com.valdevel.ipos.App;
import com.valdevel.ipos.R;
import com.valdevel.ipos.UCls;
import com.valdevel.ipos.Ut;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "FieldCanBeLocal", "WeakerAccess", "RedundantIfStatement", "ConstantConditions", "Convert2Lambda", "Anonymous2MethodRef"})
public class PaymentSync extends Model {

    public static long lastSum;
    public static long lastTransaction;
    private static final long serialVersionUID = -1740897078731572289L;
    public boolean can_order;
    // Orders waiting for upload. startUpload always works on index 0, so a failing head item
    // blocks everything behind it until it succeeds. Unlike finished, this list is part of the
    // serialized form.
    public List<PaymentItem> pending = Ut.synchronizedList();
    // Completed orders, marked transient so they are left out of the serialized instance. clearOld
    // prunes entries that are not from today, and deleting a row removes its entry.
    public transient List<PaymentItem> finished = Ut.synchronizedList();
    // Queued order actions and notes, kept in the serialized form. Each entry is a map with
    // order_id and type keys, plus a note key for notes.
    public ArrayList<Map<String, String>> action = new ArrayList<>();
    public String timestamp = "";
    // Thread running startUpload. It is set to null when a run returns, and startUploadThread
    // checks that it is null or dead before starting another.
    public transient Thread uploading;
    public transient Runnable updating;
    public transient UCls current_shop;
    public transient ListConnector<SimpleModel> order_recap = new ListConnector<>();
    // Shared result list that getorder_list and getList clear and refill in place, so a list
    // returned earlier changes under its holder on the next call. subTotal, sumDiscount,
    // sumCharges, getper_menu, getincome and clickprint all read it as it was last filled.
    public transient ListConnector<PaymentItem> order_list = new ListConnector<>();
    public transient File PENDING = new File(Ut.downloadFolder, "PENDING");
    public transient int notif;
    public transient PaymentItem m;

    // Splits one order into one copy per shop. Menus are grouped under the key shop_id|shop_name,
    // and each copy's shop_id and shop_name come from splitting that key back on the bar. Each
    // copy gets its own orders list and empty discount and canceled lists before those are
    // refilled below.
    public static List<PaymentItem> splitOrderByShop(PaymentItem item) {
        ListMap<String, Menu> shopOrders = new ListMap<>();
        for (Menu menu : item.orders) {
            shopOrders.add(menu.shop_id + "|" + menu.shop_name, menu);
        }
        Log.w("BUY:Z:", "" + shopOrders);
        List<PaymentItem> list = new ArrayList<>();
        for (Map.Entry<String, List<Menu>> entry : shopOrders.entrySet()) {
            PaymentItem pi = (PaymentItem) item.copy();
            pi.orders = entry.getValue();
            pi.discount = new ArrayList<>();
            pi.canceled = new ArrayList<>();
            String[] data = entry.getKey().split("\\|");
            pi.shop_id = data[0];
            pi.shop_name = data[1];
            // Each part gets the original ccount in proportion to its share of the menus, rounded.
            // For example, 3 of 4 menus with ccount 5 gives round(3.75) = 4, so the parts' counts
            // need not add up to the original.
            pi.ccount = Math.round(1.0f * pi.orders.size() / item.orders.size() * item.ccount);
            list.add(pi);
        }
        new ListMap<>();
        // Cancellations and discounts go to every part whose shop_id equals theirs. An entry
        // matching no part is dropped.
        for (Discount d : item.canceled) {
            for (PaymentItem pi : list) {
                if (pi.shop_id.equals(d.shop_id)) {
                    pi.canceled.add(d);
                }
            }
        }
        for (Discount d : item.discount) {
            for (PaymentItem pi : list) {
                if (pi.shop_id.equals(d.shop_id)) {
                    pi.discount.add(d);
                }
            }
        }
        return list;
    }

    // Sums getSubSum over order_list as last filled, skipping items with status 0 or below, which
    // is the status a delete sets. This method does not refill the list itself.
    public int subTotal(View v) {
        int subtotal = 0;
        for (PaymentItem item : order_list) {
            if (item.status > 0) {
                subtotal += item.getSubSum();
            }
        }
        return subtotal;
    }

    // Uses the same filter as subTotal, with each item's discount computed from its own getSubSum.
    public int sumDiscount(View v) {
        int totalDiscount = 0;
        for (PaymentItem item : order_list) {
            if (item.status > 0) {
                totalDiscount += item.getDiscount(item.getSubSum());
            }
        }
        return totalDiscount;
    }

    // Returns charge totals keyed by charge title, for items with a positive status. Each item
    // starts from getSumDiscount, and each charge value is truncated to int and added per charge
    // id in chargesMap. descMap keeps the latest title for each id, so when two ids share a title
    // only the one written last survives in the result.
    public Map<String, Integer> sumCharges(View v) {
        Map descMap = new HashMap<>();
        SummaryMap chargesMap = new SummaryMap<>();
        for (PaymentItem item : order_list) {
            if (item.status <= 0) continue;
            double subtotal = item.getSumDiscount();
            int totalDiscount = 0;
            List<Discount> discounts = item.getCharges(1);
            for (Discount d : discounts) {
                int value = (int) d.getValue(subtotal);
                totalDiscount += value;
                chargesMap.add(d.id, value);
                descMap.put(d.id, d.title);
            }
            // second-level charges are computed on top of the first-level ones
            subtotal = subtotal + totalDiscount;
            // Level-one totals change only the base for level two. With 10000 of level-one charges
            // on 100000, each level-two charge is computed on 110000, and level-two values are not
            // added to any base.
            discounts = item.getCharges(2);
            for (Discount d : discounts) {
                int value = (int) d.getValue(subtotal);
                chargesMap.add(d.id, value);
                descMap.put(d.id, d.title);
            }
        }
        Map result = new HashMap<>();
        // Re-keys the totals from charge id to charge title.
        for (Map.Entry e : (Set<Map.Entry>) chargesMap.entrySet()) {
            result.put(descMap.get(e.getKey()), e.getValue());
        }
        return result;
    }

    // Builds the summary rows in this order: subtotal, negated discount, one row per charge, sales
    // total, cash in, cash out, profit or loss, and order count.
    public Object getsummary(View view) {
        G g = new G(R.layout.field_2, new int[]{R.id.f_name, R.id.f_content, R.id.separator});
        ArrayList gl = new ArrayList();
        // Copies the selected shop into CashSync so that it holds the same shop selection when the
        // cash rows below are read.
        if (current_shop != null) {
            Ut.get(CashSync.class).current_shop = current_shop;
        }

        // subTotal, sumDiscount and sumCharges read order_list as it stands. sum(view) on the
        // sales row rebuilds the list through getorder_list, which also keeps today's items with
        // status 0 or below.
        gl.add(g.i(Ut.s(R.string.subtotal), Ut.asCurrency(subTotal(view), ""), ": " + App.getC()));
        gl.add(g.i(Ut.s(R.string.total_diskon), Ut.asCurrency(-sumDiscount(view), ""), ": " + App.getC()));
        Map<String, Integer> charges = sumCharges(view);
        for (Map.Entry e : charges.entrySet()) {
            gl.add(g.i(Ut.s(R.string.total) + " " + (String) e.getKey(), Ut.asCurrency((Number) e.getValue(), ""), ": " + App.getC()));
        }
        gl.add(g.i(Ut.s(R.string.total_penjualan), Ut.asCurrency(sum(view), ""), ": " + App.getC()));
        gl.add(g.i(Ut.s(R.string.kas_masuk_np), Ut.asCurrency(Ut.get(CashSync.class).getCashIn(), ""), ": " + App.getC()));
        gl.add(g.i(Ut.s(R.string.kas_keluar), Ut.asCurrency(Ut.get(CashSync.class).getCashOut(), ""), ": " + App.getC()));
        // This row is filled when its TextView is bound, as the sales total plus
        // CashSync.getTotal, shown in red below zero. For example, 50000 in sales with a cash
        // total of -80000 shows -30000 in red.
        gl.add(g.i(Ut.s(R.string.laba_rugi), new Util.ReturnInterface<TextView>() {
            @Override
            public void get(TextView tv) {
                int sum = sum(tv) + Ut.get(CashSync.class).getTotal();
                tv.setTextColor(sum < 0 ? Color.RED : Color.BLACK);
                tv.setText(Ut.asCurrency(sum, ""));
            }
        }, ": " + App.getC()));

        // getorder_list refills order_list here too.
        gl.add(g.i(Ut.s(R.string.jt), "" + getorder_list().size(), ":    "));

        return gl;
    }

    // Refills the shared order_list from finished and then pending. It keeps items with a positive
    // status plus any item from today whatever its status, so orders deleted today still show.
    // When current_shop is set, only items whose shop name equals its name are kept. The result is
    // sorted in reverse of PaymentItem's natural order.
    public ArrayList<PaymentItem> getorder_list() {
        order_list.clear();
        for (PaymentItem pi : finished) {
            if (pi.status > 0 || pi.isToday()) {
                if (current_shop != null) {
                    if (current_shop.name.equals(pi.getshop_name(null)))
                        order_list.add(pi);
                } else {
                    order_list.add(pi);
                }
            }
        }
        for (PaymentItem pi : pending) {
            if (pi.status > 0 || pi.isToday()) {
                if (current_shop != null) {
                    if (current_shop.name.equals(pi.getshop_name(null)))
                        order_list.add(pi);
                } else {
                    order_list.add(pi);
                }
            }
        }
        Collections.sort(order_list, Collections.<PaymentItem>reverseOrder());
        return order_list;
    }

    // Works like getorder_list but keeps only positive-status items. It ignores current_shop and
    // the today rule, and leaves the finished-then-pending order unsorted.
    public ArrayList<PaymentItem> getList() {
        order_list.clear();
        for (PaymentItem pi : finished) {
            if (pi.status <= 0) continue;
            order_list.add(pi);
        }
        for (PaymentItem pi : pending) {
            if (pi.status <= 0) continue;
            order_list.add(pi);
        }
        return order_list;
    }

    @Override
    public void onResume(View v) {
        // Each resume of the view retries uploads.
        startUpdateThread();
    }

    @Override
    public CharSequence getTitle() {
        return Ut.s(R.string.pnjl_hi);
    }

    @Override
    public void onStart(View v) {
    }

    // Returns at once if an equal order is already in pending. Otherwise each per-shop part gets a
    // generated number and the current profile, is saved to a file, and that file is handed to
    // PaymentOffline for upload. The parts themselves are not added to pending here.
    public void put(PaymentItem item) {
        if (pending.contains(item))
            return;
        for (PaymentItem pi : splitOrderByShop(item)) {
            Log.w("BUY:Y:", Ut.parser().toJson(pi));
            pi.generatePNO(true);
            pi.setProfile();
            File f = pi.save();
            Ut.get(PaymentOffline.class).upload(f);
        }
        // Refreshes the view, passes the instance to setInstance and starts uploads, the same
        // closing sequence that addAction and addNote use.
        updateView();
        Util.setInstance(this);
        startUpdateThread();
    }

    public void addAction(String id, String act) {
        // The action map holds only order_id and type. The instance is then passed to setInstance
        // with the grown queue, and the upload thread is started.
        action.add(Util.asMap(Util.p("order_id", id), Util.p("type", act)));
        Util.setInstance(this);
        startUpdateThread();
    }

    public void addNote(String id, String note) {
        // Same as addAction, with type note and the note text under the note key.
        action.add(Util.asMap(Util.p("order_id", id), Util.p("type", "note"), Util.p("note", note)));
        Util.setInstance(this);
        startUpdateThread();
    }


    public void startUpdateThread() {
        startUpdateThread(null);
    }

    private void startUpdateThread(final Context context) {
        startUploadThread();
    }

    // Always starts PaymentOffline's own upload thread first, then starts this class's thread only
    // if none is alive. The runnable clears uploading after startUpload returns, whether the queue
    // drained or a failure stopped it. If startUpload throws, the field keeps the finished thread,
    // and since isAlive reports it as done, the next call still starts a new one.
    private void startUploadThread() {
        Ut.get(PaymentOffline.class).startUploadThread();
        Log.e("UPLOAD:", uploading + ":" + pending + ":" + (uploading != null ? uploading.isAlive() : "false"));
        if (uploading == null || !uploading.isAlive()) {
            uploading = Util.loadTask(getActivity(), new Runnable() {
                public void run() {
                    try {
                        startUpload();
                        uploading = null;
                    } catch (Exception e) {
                        Log.e("UPLOAD:", Log.getStackTraceString(e));
                    }
                }
            });
        }
    }

    public boolean startUpload() {
        // Runs until pending is empty; an item is removed only when uploadItem returns true, so a
        // failing item stays at the head and the method returns false, leaving it to be tried
        // again when the upload thread is next started. m holds the item in progress and is
        // cleared after it is removed.
        while (!pending.isEmpty()) {
            m = pending.get(0);
            Log.e("UPLOADING:", "" + m);
            if (m.uploadItem()) {
                pending.remove(m);
                updateView();
                Util.setInstance(this);
                m = null;
            } else {
                return false;
            }
        }
        API.PAYMENT allPayment = null;
        if (!isEmpty((Collection) allPayment)) {
            timestamp = ((PaymentItem) allPayment.get(0)).order_time;
            finished.clear();
            finished.addAll(0, (Collection) allPayment);
            Collections.sort(finished);
            updateView();
            Ut.setInstance(this);
        }
        // Reached only after pending is empty. A failed upload returns false above without
        // broadcasting.
        SimpleReceiver.broadcast(App.baseContext, "CONNECTION", true);
        return true;
    }

    public void gerbong(View v) {
        ((Spinner) v).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String filter = "" + parent.getSelectedItem();
                filter = "SEMUA".equals(filter) ? "" : filter;
                // The SEMUA entry is turned into an empty filter string before the filter is
                // applied.
                order_list.filter(filter);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }


    // On PaymentItem rows, binds a delete button when the profile has delete_payment; any other
    // row returns false without calling super. The delete flow runs checkPinAdminStrict with the
    // item's shop id, then a confirmation dialog, then the deletion.
    @Override
    protected boolean overrideChild(final View v, int pos, final Model object, int count, List<? extends Model> list) {
        if (!(object instanceof PaymentItem)) {
            return false;
        }
        if (Profile.has("delete_payment")) {
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    Ut.setDialogText("Ok", null, Ut.s(R.string.batal2));
                    Ut.confirmDialog(v.getContext(), Ut.s(R.string.aay), new Runnable() {
                        public void run() {
                            Util.ReturnInterface<Request.Status> run = new Util.ReturnInterface<Request.Status>() {
                                @Override
                                public void get(Request.Status status) {
                                    // On success the item is saved with status 0 and removed from
                                    // both pending and finished. It therefore stops uploading and
                                    // leaves every list built from those two.
                                    if (Request.Status.success(status, true)) {
                                        ((PaymentItem) object).status = 0;
                                        ((PaymentItem) object).save();
                                        pending.remove(object);
                                        finished.remove(object);
                                        Ut.toast(v.getContext(), Ut.s(R.string.item_deleted));
                                        updateView();
                                        Ut.setInstance(PaymentSync.this);
                                    }
                                }
                            };
                            // Items with a server id are deleted remotely first. Items without one
                            // skip the request and pass a new Status straight to the same
                            // callback, so the success check alone decides.
                            if (!isEmpty(((PaymentItem) object).id)) {
                                API.HAPUS.set("id", ((PaymentItem) object).id).requestAsync(v.getContext(), run, 2);
                            } else {
                                run.get(new Request.Status());
                            }
                        }
                    });
                }
            };
            setField(v, R.id.delete, new View.OnClickListener() {
                public void onClick(View view) {
                    Ut.checkPinAdminStrict(v, ((PaymentItem) object).getshop_id(), r);
                }
            });
        }
        return super.overrideChild(v, pos, object, count, list);
    }

    public PaymentSync updateData() {
        return this;
    }

    @Override
    public int getHeader(View v) {
        return R.id.header;
    }

    @Override
    public int getLayout() {
        return R.layout.outbox;
    }

    public void order(View v) {
        v.setVisibility(can_order ? View.VISIBLE : View.GONE);
    }

    public boolean getchange_stock(View v) {
        // True only for the current profile with role_id 4.
        return Profile.getCurrent().role_id == 4;
    }

    // Rebuilds order_list and formats the sum of gettotal; sum does the same without the
    // formatting.
    public String total_order(View v) {
        int total = 0;
        for (PaymentItem pi : getorder_list()) {
            total += pi.gettotal();
        }
        return Util.asCurrency("" + total);
    }

    // Totals every item getorder_list keeps, so unlike subTotal it does not skip today's items
    // with status 0 or below.
    public int sum(View v) {
        int total = 0;
        for (PaymentItem pi : getorder_list()) {
            total += pi.gettotal();
        }
        return total;
    }

    // Returns four lines: the formatted order total, the CashSync total, sales minus that cash
    // total (200000 and 50000 give 150000), and the size of finished rather than the listed count.
    // The emptiness check reads order_list before total_order refills it, and an exception gives
    // null.
    public String getincome(View v) {
        if (order_list.isEmpty()) {
            return "";
        }
        try {
            return new StringBuilder()
                    .append(total_order(v))
                    .append("\n").append(Ut.asCurrency(Ut.get(CashSync.class).getTotal()))
                    .append("\n").append(Ut.asCurrency(sum(v)-Ut.get(CashSync.class).getTotal()))
                    .append("\n").append("" + finished.size())
                    .toString();
        } catch (Exception ex) {
            Log.w("RES:", Log.getStackTraceString(ex));
        }
        return null;
    }

    // Makes the view open PaymentList on click, and returns whether the profile has sales_report.
    public boolean getdetail(View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PaymentList().showAsActivity(v.getContext());
            }
        });
        return Profile.has("sales_report");
    }

    // Aggregates the lines of every order in order_list by title, putting isMenu lines on a menu
    // page and all other lines on a topping page. Each row carries the title, the summed qty, the
    // summed getPrice as currency, and the raw qty used for sorting. Each item is given this
    // instance as its parent before its lines are read. Any exception is logged and null is
    // returned.
    public Object getper_menu(final View v) {
        try {
            ListMap<String, Menu> menuMap = new ListMap<>();
            ListMap<String, Menu> toppingMap = new ListMap<>();
            for (PaymentItem pi : order_list) {
                pi.setParent(this);
                for (Menu menu : pi.getOrder()) {
                    if (menu.isMenu()) {
                        menuMap.add("" + menu.gettitle(null), menu);
                    } else {
                        toppingMap.add("" + menu.gettitle(null), menu);
                    }
                }
            }
            ListConnector<G> menuList = new ListConnector<>();
            ListConnector<G> toppingList = new ListConnector<>();
            G g = new G(R.layout.outbox_menu, new int[]{R.id.f_name, R.id.qty, R.id.total});
            for (Map.Entry<String, List<Menu>> entry : menuMap.entrySet()) {
                int qty = 0;
                double total = 0;
                for (Menu menu : entry.getValue()) {
                    qty += menu.qty;
                    total += menu.getPrice();
                }
                menuList.add(g.i(entry.getKey(), "" + qty, Ut.asCurrency(total), qty));
            }
            for (Map.Entry<String, List<Menu>> entry : toppingMap.entrySet()) {
                int qty = 0;
                double total = 0;
                for (Menu menu : entry.getValue()) {
                    qty += menu.qty;
                    total += menu.getPrice();
                }
                toppingList.add(g.i(entry.getKey(), "" + qty, Ut.asCurrency(total), qty));
            }
            // sorts by quantity, highest first
            Comparator<G> sortQty = new Comparator<G>() {
                @Override
                public int compare(G lhs, G rhs) {
                    Double left = ((Number) lhs.items[3]).doubleValue();
                    Double right = ((Number) rhs.items[3]).doubleValue();
                    // The difference is cast to int, so quantities of 7 and 3 return 4 and put 7
                    // first.
                    return (int) (right - left);
                }
            };
            Collections.sort(menuList, sortQty);
            Collections.sort(toppingList, sortQty);
            if (v instanceof ViewPager) {
                ((ViewPager) v).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Pager height follows the selected page as its row count times 42dp, but
                        // never below 300dp. For example, 10 rows give 420dp, while 5 rows give
                        // 210dp, which is raised to 300dp.
                        int minimum = Ut.dpTOPx(v.getContext(), 300);
                        int padding = Ut.dpTOPx(v.getContext(), 42);
                        ViewGroup actual = (ViewGroup) ((ViewGroup) v).getChildAt(position);
                        int count = ((ViewGroup) actual.findViewById(R.id.list)).getChildCount();
                        int height = Math.max(minimum, count * padding);
                        Ut.setParam(v, "height", height);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
            return Arrays.asList(
                    new Models<>(Ut.s(R.string.mt), R.layout.listview, menuList),
                    new Models<>(Ut.s(R.string.vt), R.layout.listview, toppingList)
            );
        } catch (Exception e) {
            Log.w("TMENU:", Log.getStackTraceString(e));
            return null;
        }
    }

    public void clickprint(final View v) {
        // A result of 2 or a negative result does nothing. Any other result prints the recap of
        // the current order_list and CashSync in a background task, with the last flag true only
        // when the result is 1.
        Ut.showConfirmationDialog(v.getContext(), Ut.s(R.string.crpp), new Util.ReturnInterface<Integer>() {
            @Override
            public void get(Integer obj) {
                if (obj == 2 || obj < 0) return;
                final CashSync cs = Ut.get(CashSync.class);
                Ut.loadTask(v.getContext(), new Runnable() {
                    @Override
                    public void run() {
                        IPOS.getCurrentPrinter().printRekap(v, null, order_list, Ut.get(CashSync.class), obj == 1);
                    }
                }, 2);
            }
        }, Ut.s(R.string.penuh1), Ut.s(R.string.batal2), Ut.s(R.string.rekap));
    }

    // Removes finished items that are not from today. They are collected during the loop and
    // removed in one removeAll afterwards, rather than during the for-each over finished.
    public PaymentSync clearOld() {
        List<PaymentItem> olds = new ArrayList<>();
        for (PaymentItem item : finished) {
            if (!item.isToday())
                olds.add(item);
        }
        finished.removeAll(olds);
        return this;
    }

    // Counts after a fresh getorder_list, so the count follows current_shop and the today rule.
    public int getSize() {
        return getorder_list().size();
    }

    public Object getshop(View view) {
        return null;
    }
}
