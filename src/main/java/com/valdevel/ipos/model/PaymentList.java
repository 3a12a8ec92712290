/*
 * Loads one date range of sales payments and cash flows, then builds a summary screen from them:
 * subtotal, discounts and charges, totals per payment method, the cashier's cash balance,
 * best-selling items and per-person performance. send fetches both API results on a background
 * task, replaces order_list and c, and calls update_data. update_data filters the list by the shop
 * and user picked in the spinners (through getOrderList) and passes the result to the static
 * getSummary, which calls the other static helpers. Most totalling helpers skip items whose status
 * is zero or below, but addDetailSum and listPerformance count every item they are given.
 */
package com.valdevel.ipos.model;

import android.graphics.Color;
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

import com.bi.Util;
import com.bi.model.G;
import com.bi.model.Model;
import com.bi.model.Models;
import com.bi.model.WrapperModel;
import com.bi.util.ListConnector;
import com.bi.util.ListMap;
import com.bi.util.SummaryMap;
import com.bi.util.SummaryMapD;
import com.valdevel.ipos.API;
import com.valdevel.ipos.App;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.javatuples.Pair;
import org.javatuples.Triplet;

/**
 * Model for the payment recap screen; its instance methods are bound to views by name, and its
 * static methods can build the same summary for any list.
 */
public class PaymentList extends Model {

    /**
     * Full, unfiltered result of the last successful fetch; the shop, user and search filters read
     * from it and never remove entries from it.
     */
    public List<PaymentItem> order_list = Ut.synchronizedList();
    /**
     * Cash in/out data for the same range; replaced on every successful fetch, and update_data
     * applies the shop and user filters to it through set.
     */
    public CashSync c;
    public PaymentList()
    {
        c = new CashSync();
    }

    /**
     * Starts from a given item list instead of fetching; cash data comes from getlist() of the
     * CashSync that Ut.get returns.
     */
    public PaymentList(ArrayList<PaymentItem> arrayList) {
        order_list.clear();
        order_list.addAll(arrayList);
        c = new CashSync(Ut.get(CashSync.class).getlist());
    }

    @Override
    public CharSequence getTitle() {
        return Ut.s(R.string.rkp_trs);
    }

    @Override
    public void onCreate(final View v) {
        // Fetches automatically only when no items were passed in, using today's date for both
        // ends of the range, formatted with Ut.YYMMDD.
        if(isEmpty(order_list))
            send(v,v, Ut.map("from","to").value(Ut.YYMMDD.format(new Date()), Ut.YYMMDD.format(new Date())));
    }
    /**
     * Both date fields start at the current date.
     */
    public void from(final View v)
    {
        setDate((TextView) v,new Date(),null);
    }

    public void to(final View v)
    {
        setDate((TextView) v,new Date(),null);
    }
    @Override
    protected void send(View v, final View list, final HashMap<String, Object> data) {
        // Keeps the raw range strings for showByTag's title; string concatenation turns a missing
        // key into the text "null".
        _from = ""+data.get("from");
        _to = ""+ data.get("to");
        Ut.loadTask(getActivity(), new Runnable() {
            public void run() {
                // Both requests run inside the task; if either one returns null, the list and cash
                // data keep their old values and nothing is redrawn.
                final API.PAYMENT payment = API.REKAP.set(data).request();
                final API.CASHFLOWS cashflows = API.REKAP2.set(data).request();
                if(payment != null && cashflows != null)
                {
                    order_list.clear();
                    order_list.addAll(payment);
                    c = new CashSync(cashflows);

                    // Rebuilds the pager from the new data, then recomputes the summary through
                    // update_data.
                    updateView(R.id.pager, new Models(new WrapperModel(PaymentList.this, R.layout.payment_list, Ut.s(R.string.penjualan)),c));
                    update_data();
                }
            }
        }, 2);
    }

    @Override
    protected boolean overrideChild(View view, int id, Model model, int position, List<? extends Model> list) {
        // Rows that are not payments return false without reaching the default handling; payment
        // rows set the delete field to an empty string only when the profile has delete_payment.
        if(model instanceof PaymentItem)
        {

            if(Profile.has("delete_payment"))
            {
                setField(view, R.id.delete,"");
            }
        }
        else
        {
            return false;
        }
        return super.overrideChild(view, id, model, position, list);
    }

    /**
     * Range strings from the last send, read by showByTag.
     */
    public String _from;
    public String _to;
    /**
     * Shop and user filters; null or empty means no filter, and the spinners set null for their
     * first entry.
     */
    public String shop;
    public String user;
    /**
     * Stops update_data from running again while it is already running; transient, so Java
     * serialization skips it.
     */
    public transient boolean updating = false;

    public Object getpager(View view) {
        return new Models(new WrapperModel(this, R.layout.payment_list, Ut.s(R.string.penjualan)),c);
    }

    /**
     * Grand total of gettotal() over items with status above zero.
     */
    public static double sum(List<PaymentItem> children)
    {
        double total = 0d;
        for(PaymentItem child: children)
        {
            if(child.status >0)
                total += child.gettotal();
        }
        return total;
    }

    /**
     * Sum of getSubSum() over items with status above zero, before discounts and charges.
     */
    public static double subTotal(List<PaymentItem> children)
    {
        double total = 0d;
        for(PaymentItem child: children)
        {
            if(child.status >0)
                total += child.getSubSum();
        }
        return total;
    }

    /**
     * Each item's discount is computed from its own subtotal; items with status zero or below are
     * skipped.
     */
    public static double sumDiscount(List<PaymentItem> children)
    {
        double total = 0d;
        for(PaymentItem child: children)
        {
            if(child.status >0)
                total += child.getDiscount(child.getSubSum());
        }
        return total;
    }

    /**
     * Totals discounts and charges per id in the order the code applies them to each item.
     * Discounts come off a running subtotal, charges of type 1 are computed on the discounted
     * subtotal, and charges of type 2 on the discounted subtotal plus type 1 charges. Example, if
     * getValue returns ten percent of its base: subtotal 100, a 10% discount gives -10 and 90, a
     * 10% type 1 charge gives 9, and a 5% type 2 charge on 99 gives 4.95. Discount and charge ids
     * must be numeric strings, or Integer.valueOf throws NumberFormatException.
     */
    public static Map<String,Double> sumCharges(List<PaymentItem> children)
    {
        SummaryMapD<Integer, Double> sumMap = new SummaryMapD<>();
        SummaryMapD<Integer, Double> sumMapD = new SummaryMapD<>();
        HashMap<String, String> labels = new HashMap<>();
        HashMap<String,Double> result = new LinkedHashMap<>();
        for(PaymentItem child: children)
        {
            if(child.status >0)
            {
                double subTotal = child.getSubSum();
                double subTotalX = subTotal;
                for (Discount discount : child.getDiscount()) {
                    // A discount tied to a menu id is computed on that menu's sum from the item's
                    // orders, not on the running subtotal, but it still reduces the running
                    // subtotal.
                    double value = discount.getValue(isEmpty(discount.menu_id)?subTotalX: PaymentItem.SUM(child.orders,discount.menu_id));
                    // Discounts are stored as negative amounts, so they show as deductions in the
                    // summary.
                    double min_value = -value;
                    subTotalX += min_value;
                    // Discount labels get a "D:" prefix so they never share a key with charge
                    // labels that have the same id; id "0" takes its label from entry 1 of
                    // extra_arrays, and id "0" charges take entry 0.
                    labels.put("D:"+discount.id,!"0".equals(discount.id) ? discount.getTitle()+"" : (String) Ut.a(R.array.extra_arrays).get(1));
                    sumMapD.add(Integer.valueOf(discount.id),min_value);
                }
                double subTotalY = 0d;
                for (Discount discount : child.getCharges(1)) {
                    double value = discount.getValue(subTotalX);
                    subTotalY += value;
                    labels.put(discount.id,!"0".equals(discount.id) ? discount.getTitle()+"" : (String) Ut.a(R.array.extra_arrays).get(0));
                    if("0".equals(discount.id))
                    {
                        Log.w("EXTRA:1:", value +":"+subTotalX+":"+ child.getorder_id());
                    }
                    sumMap.add(Integer.valueOf(discount.id), value);
                }
                double subTotalZ = subTotalX + subTotalY;
                for (Discount discount : child.getCharges(2)) {
                    double value = discount.getValue(subTotalZ);
                    if("0".equals(discount.id))
                    {
                        Log.w("EXTRA:2:", value +":"+subTotalZ+":"+ child.getorder_id());
                    }
                    labels.put(discount.id,!"0".equals(discount.id) ? discount.getTitle()+"" : (String) Ut.a(R.array.extra_arrays).get(0));
                    sumMap.add(Integer.valueOf(discount.id), value);
                }
            }
        }
        Log.w("EXTRA:3:",sumMap+"");
        {
            // The result is a LinkedHashMap, so rows come out as discounts by ascending id, then
            // charges by ascending id, then included tax.
            List<Integer> keyset = new ArrayList(sumMapD.keySet());
            java.util.Collections.sort(keyset);
            for(Integer key : keyset)
            {
                result.put(labels.get("D:"+key), sumMapD.get(key));
            }
        }
        {
            List<Integer> keyset = new ArrayList<>(sumMap.keySet());
            java.util.Collections.sort(keyset);
            for(Integer key : keyset)
            {
                result.put(labels.get(key+""), sumMap.get(key));
            }
        }
        // Tax already inside prices is added as an "(Inc.)" row only when it is positive, using
        // the current profile's tax name.
        double item_tax = itemTax(result,children);
        if(item_tax > 0)
            result.put(Profile.getCurrent().tax_name  + " (Inc.)", item_tax);

        return result;
    }

    /**
     * Splits canceled entries into plain cancels and returns, where a return is any entry whose
     * title starts with "R". It returns the cancel rows, the return rows, and the number of return
     * entries, not their quantity. Rows read "qty x title", and return rows get an "R " prefix.
     */
    public static Triplet<List<Pair<String, Double>>,List<Pair<String, Double>>,Integer> sumRefund(List<PaymentItem> children)
    {
        SummaryMapD<String,Double> sumMapR = new SummaryMapD<>();
        SummaryMapD<String,Double> sumMap = new SummaryMapD<>();
        SummaryMap<String,Integer> sumQtyR = new SummaryMap<>();
        SummaryMap<String,Integer> sumQty = new SummaryMap<>();
        List<Pair<String, Double>> result1 = new ArrayList<>();
        List<Pair<String, Double>> result2 = new ArrayList<>();
        int counter = 0;
        HashMap<String, String> labels = new HashMap<>();
        for(PaymentItem child: children)
        {
            if(child.status >0)
            {
                for (Discount discount : child.getCanceled()) {
                    double value = discount.getValue(0);
                    String title = discount.getTitle()+"";
                    boolean is_return = title.startsWith("R");
                    try {
                        // Keeps the text after the first "x", so "2 x Coffee" becomes "Coffee"; a
                        // title with no "x", or a null title, throws and is caught, so the full
                        // getTitle() text is kept.
                        title = discount.title.split("x", 2)[1].trim();
                    }catch (Throwable th)
                    {

                    }
                    labels.put(discount.id, title);
                    if (is_return) {
                        counter ++;
                        sumMapR.add(discount.id, value);
                        sumQtyR.add(discount.id, discount.qty);
                    }else
                    {
                        sumMap.add(discount.id, value);
                        sumQty.add(discount.id, discount.qty);
                    }
                }
            }
        }
        for(Map.Entry<String,Double> entry : sumMap.entrySet())
        {
            String title = labels.get(entry.getKey());
            result1.add(Pair.with(sumQty.get(entry.getKey())+" x "+title, entry.getValue()));
        }
        for(Map.Entry<String,Double> entry : sumMapR.entrySet())
        {
            String title = labels.get(entry.getKey());
            result2.add(Pair.with("R "+sumQtyR.get(entry.getKey())+" x "+title, entry.getValue()));
        }
        return Triplet.with(result1,result2,counter);
    }

    /**
     * Asks for a print choice first; a result of 2 or below zero returns without printing, and any
     * other result prints the filtered list and cash data, passing true only for result 1.
     */
    public void clickprint(final View v) {
        Ut.showConfirmationDialog(v.getContext(), Ut.s(R.string.crpp), new Util.ReturnInterface<Integer>() {
            @Override
            public void get(final Integer obj) {
                if(obj == 2 || obj < 0)
                {
                    return;
                }
                Ut.loadTask(v.getContext(), new Runnable() {
                    @Override
                    public void run() {
                        IPOS.getCurrentPrinter().printRekap(v, null,getOrderList(),c, obj == 1);
                    }
                },2);
            }
        }, Ut.s(R.string.penuh1), Ut.s(R.string.batal2), Ut.s(R.string.rekap));

    }

    /**
     * Sizes the pager to fit the list on the visible page: rows times (31sp + 13dp) plus 40px, but
     * never below 300dp. Example: 10 rows at 100px each give 1040px. The first sizing runs 100 ms
     * later for page 0 and uses 30sp instead of 31sp. Any failure, such as a page or list that is
     * not there yet, is caught and leaves the height unchanged.
     */
    public void per_menu(final View v)
    {
        if(v instanceof ViewPager)
        {
            ((ViewPager) v).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    try
                    {
                        int min_height = Ut.dpTOPx(v.getContext(),300);
                        int picker = Ut.spToPx(v.getContext(),31)+Ut.dpTOPx(v.getContext(),13);
                        View list = ((ViewGroup)v).getChildAt(position).findViewById(R.id.list);
                        int h = ((ViewGroup)list).getChildCount() * picker;
                        Ut.setParam(v, "height", Math.max(min_height, 40 + h));
                    }
                    catch (Exception ex)
                    {
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        int min_height = Ut.dpTOPx(v.getContext(),300);
                        int picker = Ut.spToPx(v.getContext(),30)+Ut.dpTOPx(v.getContext(),13);
                        View list = ((ViewGroup)v).getChildAt(0).findViewById(R.id.list);
                        int h = ((ViewGroup)list).getChildCount() * picker;
                        Ut.setParam(v, "height", Math.max(min_height, 40 + h));
                    }
                    catch (Exception ex)
                    {
                    }
                }
            },100);
        }
    }

    /**
     * Recomputes the summary for the current shop and user filter; the finally block clears the
     * flag even when building the summary throws.
     */
    public void update_data() {
        if(updating)
            return;
        updating = true;
        try {
        List<PaymentItem> list = getOrderList();

        c.set(shop, user);
        updateView(R.id.summary, getSummary(this,list,c));
        } finally {
            updating = false;
        }
    }

    @Override
    public int getActionLayout(int id) {
        return R.layout.action_bar_rekap;
    }

    /**
     * Uses the app currency from App.getC().
     */
    public static List<Model> getSummary(Model parent,List<PaymentItem> list1, CashSync cashSync)
    {
        return getSummary(parent, list1,cashSync, App.getC());
    }

    /**
     * Returns the summary rows in display order. When parent is not null, it also groups every
     * order line by menu_id, into main menus and options, and updates the best-seller lists and
     * the order list view. Items in list1 are cast to PaymentItem and get parent set as their
     * parent. Each best-seller row holds title, quantity, formatted total, and the raw quantity at
     * index 3 for sorting.
     */
    public static List<Model> getSummary(Model parent,List<PaymentItem> list1, CashSync cashSync, String currency)
    {
        G menu_layout = new G(R.layout.outbox_menu, R.id.f_name,R.id.qty, R.id.total);
        G payment_layout2 = new G(R.layout.outbox_menu2, R.id.f_name, R.id.total, R.id.qty);
        if(parent != null) {
            ListMap<String,Menu> menu = new ListMap<>();
            ListMap<String,Menu> options = new ListMap<>();
            for(Model child: list1)
            {
                PaymentItem item = (PaymentItem) child;
                child.setParent(parent);
                for (Menu child2 : item.getOrder())
                {
                    if(child2.isMenu())
                    {
                        menu.add(child2.menu_id(), child2);
                    }else
                    {
                        options.add(child2.menu_id(), child2);
                    }
                }
            }
            ListConnector<G> statistics = new ListConnector<>();
            ListConnector<G> statistics2 = new ListConnector<>();

            for(Map.Entry<String,List<Menu>> entry : menu.entrySet())
            {
                int qty = 0;
                double total = 0d;
                for(Menu child : entry.getValue())
                {
                    qty += child.qty;
                    total += child.getPrice();
                }
                // Only the first line's title is used for the group, so lines with the same
                // menu_id but different titles show under the first title.
                if(!isEmpty(entry.getValue()))
                    statistics.add(menu_layout.i(entry.getValue().get(0).gettitle(null),qty+"", Ut.asCurrency(total), qty));
            }
            for(Map.Entry<String,List<Menu>> entry : options.entrySet())
            {
                int qty = 0;
                double total = 0d;
                for(Menu child : entry.getValue())
                {
                    qty += child.qty;
                    total += child.getPrice();
                }
                if(!isEmpty(entry.getValue()))
                    statistics2.add(menu_layout.i(entry.getValue().get(0).gettitle(null),qty+"", Ut.asCurrency(total), qty));
            }
            // highest quantity first
            java.util.Comparator<G> comparator = new java.util.Comparator<G>() {
                @Override
                public int compare(G lhs, G rhs) {
                    return (int)(((Number) rhs.items[3]).doubleValue()-((Number) lhs.items[3]).doubleValue());
                }
            };
            java.util.Collections.sort(statistics,comparator);
            java.util.Collections.sort(statistics2,comparator);
            List<Model> result = Arrays.asList(
                    (Model)new Models(Ut.s(R.string.terlaris,App.PNAME),R.layout.linear_list, statistics),
                    new Models(Ut.s(R.string.terlaris, App.SPNAME),R.layout.linear_list, statistics2)
            );

            parent.updateView(R.id.per_menu, "fnb".contains("ret")? Arrays.asList(new Models(Ut.s(R.string.terlaris,App.PNAME),R.layout.linear_list, statistics)):result);
            parent.updateView(R.id.per_menu);
            parent.updateView(R.id.order_list, list1);
        }

        G header_layout = new G(R.layout.header, R.id.text1);
        G field_layout = new G(R.layout.field_2, R.id.f_name, R.id.f_content,R.id.separator);

        ArrayList<Model> summary = new ArrayList<>();
        summary.add(header_layout.i(Ut.s(R.string.tsummary)));
        // Subtotal row, followed by one row per discount, charge or included tax from sumCharges,
        // each labelled with the total string plus its key.
        summary.add(field_layout.i(Ut.s(R.string.subtotal), Ut.asCurrency(subTotal(list1),""), ": "+currency));

        Map<String,Double> extra_infos = sumCharges(list1);
        for(Map.Entry<String,Double> entry : extra_infos.entrySet())
        {
            summary.add(field_layout.i(Ut.s(R.string.total)+" "+entry.getKey(), Ut.asCurrency(entry.getValue(),""), ": "+currency));
        }

        summary.add(payment_layout2.i(Ut.s(R.string.total_penjualan), Ut.asCurrency(sum(list1),""), ": "+currency));


        // Counts every item in the list, including those that the status check leaves out of the
        // money totals.
        summary.add(field_layout.i(Ut.s(R.string.jumlah_penjualan), list1.size(), " : "));

        summary.add(header_layout.i(Ut.s(R.string.pembayaran)));

        // Adds one row per payment method and returns the cash received, which feeds the cashier
        // section below.
        double   cash = addDetailSum(list1, summary);

        if(cashSync != null)
        {
            summary.add(header_layout.i(Ut.s(R.string.ringkasan_kasir)));
            double ci = cashSync.getCashIn();
            double co = cashSync.getCashOut();
            Log.w("RECEIPT:0:",   ci+":"+co+":"+ cashSync.user+":"+cashSync.current_shop);
            summary.add(field_layout.i(Ut.s(R.string.kas_masuk), Ut.asCurrency(ci,""), ": "+currency));
            summary.add(field_layout.i(Ut.s(R.string.kas_keluar), Ut.asCurrency(co,""), ": "+currency));
            summary.add(field_layout.i(Ut.s(R.string.penjualan), Ut.asCurrency(cash,""), ": "+currency));
            // Closing cash is cash sales plus cash in minus cash out, for example 500 + 100 - 50 =
            // 550. It is shown in red when below zero; toString gives the same amount as text.
            summary.add(payment_layout2.i(Ut.s(R.string.total_kas), new Util.ReturnInterface<TextView>() {
                @Override
                public void get(TextView obj) {
                    double sum = cash + ci - co;
                    obj.setTextColor(sum<0? Color.RED : Color.BLACK);
                    obj.setText(Ut.asCurrency(sum,""));
                }

                @Override
                public String toString() {
                    return Ut.asCurrency(cash + ci - co,"");
                }
            }, ": "+currency));
        }
        listPerformance(summary,list1, field_layout, header_layout);
        return summary;
    }

    /**
     * Adds a performance section when any order line has people assigned. getAssignedTo() is read
     * in parallel with orders, up to the shorter of the two lists; null entries are skipped. A
     * line with two people counts for both. Each row shows how many lines a person has, not the
     * sum of their quantities, and clicking the row opens performanceDetail.
     */
    public static void listPerformance(ArrayList<Model> summary, List<PaymentItem> list1, final G field_layout, G header_layout) {
        ListMap<String,Menu> performances = new ListMap<>();
        for(PaymentItem child: list1)
        {
            List<List<String>> x = child.getAssignedTo();
            for(int i = 0 ;i < Math.min(x.size(), child.orders.size()); i++)
            {
                List<String> p = x.get(i);
                if(p==null)
                    continue;
                Menu menu = child.orders.get(i);
                for(String y:p)
                    performances.add(y, menu);
            }
        }
        if(performances.size()>0) {
            summary.add(header_layout.i(Ut.s(R.string.performance)));
            for (final Map.Entry<String, List<Menu>> entry : performances.entrySet()) {
                    summary.add(field_layout.i(entry.getKey(),
                            entry.getValue().size()
                            , new Util.ReturnInterface<View>() {
                                @Override
                                public void get(final View obj) {
                                    Model.setView(obj, 0, " : ", null);
                                    // The click listener goes on the row's parent view, so the
                                    // whole row responds to taps.
                                    View o = (View) obj.getParent();
                                    Ut.setBack(o);
                                    final String dw = "PERFORMANCE:";
                                    Log.w(dw, "START");
                                    o.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Log.w(dw, ""+v);
                                            performanceDetail(v,entry);
                                        }
                                    });
                                }
                            }));
            }
        }
    }

    /**
     * Groups one person's order lines by menu_id, the same way getSummary does for best sellers,
     * sorts them by quantity, and shows them in a dialog titled with the person's name.
     */
    public static void performanceDetail(final View v, final Map.Entry<String, List<Menu>> entry) {
        ListMap<String,Menu> menu = new ListMap<>();
        G menu_layout = new G(R.layout.outbox_menu, R.id.f_name,R.id.qty, R.id.total);
        for(Menu child2 : entry.getValue())
        {
            menu.add(child2.menu_id(), child2);
        }


        ListConnector<G> statistics = new ListConnector<>();
        for(Map.Entry<String,List<Menu>> entry2 : menu.entrySet())
        {
            int qty = 0;
            double total = 0d;
            for(Menu child : entry2.getValue())
            {
                qty += child.qty;
                total += child.getPrice();
            }
            if(!isEmpty(entry2.getValue()))
                statistics.add(menu_layout.i(entry2.getValue().get(0).gettitle(null),qty+"", Ut.asCurrency(total), qty));

        }
        java.util.Comparator<G> comparator = new java.util.Comparator<G>() {
            @Override
            public int compare(G lhs, G rhs) {
                return (int)(((Number) rhs.items[3]).doubleValue()-((Number) lhs.items[3]).doubleValue());
            }
        };
        java.util.Collections.sort(statistics,comparator);
        new Models<Models>("",R.layout.pager_dialog, new Models(entry.getKey(),R.layout.listview, statistics)).show(v.getContext());
        Log.w("PERFORMANCE:","END");
    }

    /**
     * Adds menu.tax() for every order line of items with status above zero whose tax detail has
     * tax_type 1; items with no detail are skipped. The map argument is not read.
     */
    public static double itemTax(HashMap<String, Double> paymentMap, List<PaymentItem> list1) {

        double result = 0d;
        for (PaymentItem item : list1) {
            PaymentItem.PaymentDetail detail = item.getTDetail();
            if(item.status>0 && detail != null && detail.tax_type == 1) {
                for (Menu menu : item.getOrder())
                    result += menu.tax();
            }
        }
        return result;
    }

    /**
     * Appends one row per payment method, sorted by name. When a method has sub-types, it adds an
     * indented "- " row for each one, also sorted. The last row is a total. Cash is what is left
     * of each item's total after the other methods, so total 100 with 60 by card gives 40 cash.
     * The return value is the cash left over, plus any raw payment of id "0" types.
     */
    public static double addDetailSum(List<PaymentItem> children, ArrayList<Model> summary) {
        G field_layout = new G(R.layout.field_2,  R.id.f_name, R.id.f_content,R.id.separator);
        G payment_layout2 = new G(R.layout.outbox_menu2, R.id.f_name, R.id.total, R.id.qty);
        ListMap<String,Double> paymentMap = new ListMap<>();
        HashMap<String,ListMap<String,Double>> paymentDMap = new HashMap<>();
        double cash= 0d;
        for(PaymentItem item : children)
        {
            double total = item.gettotal();
            List<PaymentType> paymentTypes = item.getDetail();
            double total_paid = 0d;
            boolean is_refund = item.isNewRefund();
            for(PaymentType type: paymentTypes) {
                if(type == null)
                    continue;
                // Id "4" payments are grouped under the name Voucher, and the original name
                // becomes the sub-type for the breakdown rows.
                if("4".equals(type.id))
                {
                    type = (PaymentType) type.copy();
                    type.type = type.name;
                    type.name = "Voucher";
                }
                // Types named like the localized cash string, ignoring case, are not counted here;
                // cash is derived afterwards from what remains.
                if (!Ut.s(R.string.cash).equalsIgnoreCase(type.name)) {
                    if("0".equals(type.id))
                    {
                        // Takes the raw payment field of id "0" types, before the cap below and
                        // without getPayment().
                        cash+= type.payment;
                    }
                    double payment = type.getPayment();
                    // Except for refunds, a single payment is capped at the item total; a card
                    // payment of 120 on a total of 100 counts as 100.
                    if(!is_refund)
                        payment = Math.min(total, payment);
                    total_paid += payment;
                    paymentMap.add(type.name, payment);
                    if(!isEmpty(type.type))
                    {
                        ListMap<String, Double> dMAP = paymentDMap.get(type.name);
                        if(dMAP == null)
                            dMAP = new ListMap<>();
                        dMAP.add(type.type,payment);
                        paymentDMap.put(type.name,dMAP);
                    }
                }
            }
            // Only a positive remainder is booked as cash, so overpayment never produces a
            // negative cash row.
            double kembalian = total - total_paid;
            if(kembalian>0)
            {
                paymentMap.add(Ut.s(R.string.cash), kembalian);
                cash+= kembalian;
            }
        }
        double totals = 0;
        List<String> key = new ArrayList<>(paymentMap.keySet());
        java.util.Collections.sort(key);
        for(String key2:key)
        {
            ListMap<String, Double> dMAP = paymentDMap.get(key2);
            // Methods without sub-types get a single row and skip the breakdown.
            if(dMAP == null)
            {
                List<Double> values = paymentMap.get(key2);
                if(values==null)
                    values = new ArrayList<>();
                double value_sum = Ut.sum(values);
                totals+=value_sum;
                summary.add(field_layout.i(key2, Ut.asCurrency(value_sum,""), ": "+App.getC()));
                continue;
            }
            List<Double> values = paymentMap.get(key2);
            if(values==null)
                values = new ArrayList<>();
            double value_sum = Ut.sum(values);
            totals+=value_sum;
            summary.add(field_layout.i(key2, Ut.asCurrency(value_sum,""), ": "+App.getC()));
            List<String> key_d = new ArrayList<>(dMAP.keySet());
            java.util.Collections.sort(key_d);
            for(String keyD: key_d)
            {
                List<Double> values_d = dMAP.get(keyD);
                if(values_d==null)
                    values_d = new ArrayList<>();
                double value_sum_d = Ut.sum(values_d);
                summary.add(field_layout.i("- "+keyD, Ut.asCurrency(value_sum_d,""), ": "+App.getC()));
            }

        }

        // Total of all method rows, including the derived cash.
        summary.add(payment_layout2.i(Ut.s(R.string.total), Ut.asCurrency(totals,""), ": "+App.getC()));
        return cash;
    }

    /**
     * Recomputes the summary on a background task after a filter change.
     */
    public void updateData(final View v)
    {
        Ut.loadTask(v.getContext(), new Runnable() {
            @Override
            public void run() {
                update_data();
            }
        },2);
    }

    /**
     * Fills the shop spinner with distinct non-empty shop names, in no fixed order because they
     * come from a HashSet, preceded by an "all shops" entry at index 0 that clears the filter.
     */
    public void shop(final View v)
    {
        final Set<String> set = new HashSet<>();
        for(PaymentItem child : order_list)
        {
            if(!isEmpty(child.getshop_name(v)))
                set.add(child.getshop_name(v));
        }
        final ArrayList<String> r = new ArrayList<>(set);
        r.add(0,Ut.s(R.string.semua_toko));
        setField(v, 0,r);

        if(v instanceof Spinner)
        {
            ((Spinner) v).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    shop = position>0?r.get(position):null;
                    updateData(view);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Same as shop, but user names are not checked for empty values, so a null or empty user can
     * appear as an entry.
     */
    public void user(final View v)
    {
        final Set<String> set = new HashSet<>();
        for(PaymentItem child : order_list)
        {
            set.add(child.getUser());
        }
        final ArrayList<String> r = new ArrayList<>(set);
        r.add(0,Ut.s(R.string.semua));
        setField(v, 0,r);

        if(v instanceof Spinner)
        {
            ((Spinner) v).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    user = position>0?r.get(position):null;
                    updateData(view);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }


    /**
     * Applies the shop and user filters to order_list; an item whose check throws is left out.
     */
    public List<PaymentItem> getOrderList()
    {
        List<PaymentItem> list = new ArrayList<>();
        for(PaymentItem child : order_list)
        {
            try {
                if (!isEmpty(shop)) {
                    if (!shop.equals(child.getshop_name(null)))
                        continue;
                }
                if (!isEmpty(user)) {
                    if (!user.equals(child.getUser()))
                        continue;
                }
                list.add(child);
            }catch (Exception ex)
            {

            }
        }
        return list;
    }

    /**
     * Shows how many payments wait in the offline cache, or nothing when the cache is empty.
     */
    public String getmsg(View v)
    {
        PaymentOffline offline = Ut.get(PaymentOffline.class);
        return isEmpty(offline.cache)?"":offline.cache.size() + " "+Ut.s(R.string.tbt);
    }

    /**
     * Live search over the shop and user filtered list that updates only the order list; the
     * summary totals stay as they are.
     */
    @Override
    public void filters(View v) {

        if(v instanceof EditText)
        {
            ((EditText) v).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    List<PaymentItem> items2 = new ArrayList<>();
                    String term = s+"";
                    for(PaymentItem item : getOrderList())
                    {
                        if(item.match(term))
                            items2.add(item);
                    }
                    updateView(R.id.order_list, items2);
                }


            });
        }
    }

    /**
     * Opens the items carrying the tag in their own screen, searching the full list and ignoring
     * the shop and user filters. The title drops a "c/" prefix and adds the range, so "c/VIP"
     * becomes "VIP(from-to)" with both dates changed from DATE3 to DATE format. If a date fails to
     * parse, the title is just the tag without its prefix.
     */
    public void showByTag(View v, final String tag) {
        List<PaymentItem> items = new ArrayList<>();
        for(PaymentItem item: order_list)
        {
            if(item.getTags().contains(tag))
            {
                items.add((PaymentItem) item.copy());
            }
        }
        String t = tag;
        try{
            if(t.startsWith("c/"))
                t = t.substring(2);
            t =  t+"("+Ut.DATE.format(Ut.DATE3.parse(_from))+"-"+Ut.DATE.format(Ut.DATE3.parse(_to))+")";
        }catch (Exception ex)
        {
        }
        new PaymentListGeneric(t).set(items).showAsActivity(v.getContext());
    }

    @Override
    public int getLayout() {
        return R.layout.outbox2;
    }

}
