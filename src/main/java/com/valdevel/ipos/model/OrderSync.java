/*
 * Holds the shop's synced orders in one shared set and builds the order screen from it: active and
 * history lists, per-customer groups for payment, and a selection used for paying, moving tables
 * and printing. Any change marks items as updated and starts a background upload. That upload
 * sends the updated items with the last server timestamp and then replaces the set with the
 * server's reply. While not paused, each pass schedules the next one 500 ms later. Paying copies
 * the selected items into an Order, and when that order completes the items are marked paid and
 * stored again.
 */
package com.valdevel.ipos.model;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.bi.Util;
import com.bi.listener.ActCallback;
import com.bi.model.Checklist;
import com.bi.model.Model;
import com.bi.util.ListConnector;
import com.bi.util.ListMap;
import com.valdevel.ipos.API;
import com.valdevel.ipos.App;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class OrderSync extends Model {
    private static final long serialVersionUID = -1740897078731572289L;
    public boolean can_order;
    /**
     * Shared by the UI and the upload thread; code that iterates it locks on the set itself, as a
     * synchronized set needs when iterated.
     */
    public Set<OrderItem> finished = Collections.synchronizedSet(new HashSet<OrderItem>());
    /**
     * A null value means no category filter, so check accepts every category.
     */
    public HashSet<String> catagories;
    public transient Runnable updating;
    public transient int notif;
    public transient Thread uploading;
    /**
     * ts holds the server's timestamp from the last successful sync and is sent with the next
     * request; it starts as null.
     */
    public String timestamp = null, ts=null;
    /**
     * While true, startUploadThread returns at once and no new upload pass begins.
     */
    public transient boolean pause = false;

    public transient ListConnector<OrderItem> order_list = new ListConnector();
    public transient ListConnector<OrderItem> history_list = new ListConnector();
    public transient ListConnector<OrderGroup> group_list = new ListConnector();
    public transient ListConnector<OrderItem> selected = new ListConnector();
    /**
     * Opens a category checklist, with the current filter (or nothing) preselected. On confirm it
     * stores the choice, persists this instance and redraws both lists.
     */
    public void clickedit_categories(View v) {
        HashSet<String> last = this.catagories == null ? new HashSet<String>() : this.catagories;
        Checklist<String> form = new Checklist<>(Ut.s(R.string.pilih_kategori), Ut.get(Order.class).getCategories());

        form.setSelected(last).select(v, new Util.ReturnInterface<Checklist<String>>() {
            @Override
            public void get(Checklist<String> params) {
                catagories = new HashSet<String>(params.getSelected());
                Ut.setInstance(OrderSync.this);
                updateView(R.id.list);
                updateView(R.id.history_list);
            }
        });
    }

    /**
     * Returns true when no filter is set or the category is in it.
     */
    public boolean check(String s) {
        Log.w("CHECK:",s + ":" + (catagories == null || catagories.contains(s)) + ":" + catagories);return catagories == null || catagories.contains(s);
    }

    /**
     * Keeps processing items that pass the filter. getlist_all returns newest first, so the
     * reverse at the end leaves the oldest on top.
     */
    public ArrayList<OrderItem> getlist() {
        order_list.clear();
        ArrayList<OrderItem> all = getlist_all();

        for(OrderItem i : all) {
            if(i.is_processing() && check(i.category)) order_list.add(i);
        }
        Collections.reverse(order_list);
        return order_list;
    }

    // Newest first; equal timestamps are ordered by descending temp id
    private static final Comparator<OrderItem> ID_COMPARATOR = new Comparator<OrderItem>() {
        @Override
        public int compare(OrderItem lhs, OrderItem rhs) {
            int ts = lhs.timestamp.compareTo(rhs.timestamp);
            return ts == 0?-lhs.tempId().compareTo(rhs.tempId()):-ts;
        }
    };

    /**
     * Keeps non-processing items that pass the category filter, in getlist_all's newest-first
     * order. The same list object is cleared and refilled on each call.
     */
    public ArrayList<OrderItem> gethistory_list() {
        history_list.clear();
        ArrayList<OrderItem> all = getlist_all();

        for(OrderItem i : all) {
            if(!i.is_processing() && check(i.category))history_list.add(i);
        }
        return history_list;
    }


    /**
     * The set is copied under its lock so that sorting and filtering don't race with the upload
     * thread clearing and refilling it. Only statuses above DELETED are kept.
     */
    public ArrayList<OrderItem> getlist_all() {
        HashSet<OrderItem> temp = new HashSet<OrderItem>();
        synchronized (finished) {
            temp.addAll(finished);
        }
        ArrayList<OrderItem> orders = new ArrayList<OrderItem>();

        for (OrderItem order : temp) {
            if (order.status > OrderItem.DELETED) {
                orders.add(order);
            }
        }
        Collections.sort(orders, ID_COMPARATOR);
        return orders;
    }

    /**
     * Unlike getlist_all, the result is unsorted and also drops every status at or above END.
     */
    public ArrayList<OrderItem> getlist_active() {
        HashSet<OrderItem> temp = new HashSet<OrderItem>();
        synchronized (finished) {
            temp.addAll(finished);
        }
        ArrayList<OrderItem> orders = new ArrayList();

        for (OrderItem order : temp) {
            if (order.status > OrderItem.DELETED&&order.status< OrderItem.END) {
                orders.add(order);
            }
        }
        return orders;
    }

    @Override
    public CharSequence getTitle() {return Ut.s(R.string.daftar_pesanan);}

    @Override
    public int getLayout() {
        return R.layout.listview;
    }

    @Override
    public int getHeader(View view) {
        return R.id.header;
    }

    /**
     * Removing before adding matters because a HashSet keeps the element already stored when an
     * equal one is added, so without the remove the new copies would be discarded.
     */
    public void put(List<OrderItem> orders) {
        for(OrderItem o : orders) o.is_updated = true;
        finished.removeAll(orders);
        finished.addAll(orders);
        updateView();
        Util.setInstance(this);
        startUpdateThread();
    }

    public void update(OrderItem o) {
        o.is_updated = true;
        finished.remove(o);
        finished.add(o);
        Util.setInstance(this);
        updateView();
        startUpdateThread();
    }
    /**
     * Same as put but without redrawing the view; callers redraw what they need.
     */
    public void updateAll(List<OrderItem> o) {
        for(OrderItem oo : o) oo.is_updated = true;
        finished.removeAll(o);
        finished.addAll(o);
        Util.setInstance(this);
        startUpdateThread();
    }

    public OrderSync setActive(boolean is_active) {
        pause = !is_active;
        return this;
    }

    public void startUpdateThread() {
        startUpdateThread(null);
    }

    private void startUpdateThread(final Context ctx) {
                startUploadThread();
    }

    /**
     * Starts a pass only if none is running. The finally block clears uploading before the timer
     * fires, so the rescheduled call can start a new thread.
     */
    private void startUploadThread() {
        if(pause)return;

        if(uploading == null || !uploading.isAlive()) uploading = Util.loadTask(getActivity(),new Runnable() {
            @Override
            public void run() {
                try{
                    // startUpload2 returns true on every path, so after each pass another is
                    // scheduled 500 ms later, and this repeats until pause is set.
                    if(startUpload2()) {
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                startUploadThread();
                            }
                        }, 500);
                    }

                } catch (Exception e){
                    Log.e("UPLOAD:", Log.getStackTraceString(e));
                } finally {
                    uploading = null;
                }
            }
        });
    }

    // Sends pending orders and replaces the local list with the server's copy
    private boolean startUpload2() {
        // With sync turned off nothing is sent, but the poll keeps running, so sync resumes as
        // soon as the setting is turned on.
        if(!Profile.getConf().sync_order)return true;

        ArrayList<OrderItem> send = getpending();

        // Flags are cleared before the request so that any item edited during it is flagged again
        // and picked up by getpending inside the lock below.
        for(OrderItem o :send)o.is_updated = false;
        API.ORDERSYNC data = (API.ORDERSYNC) API.SYNC_ORDER2.set("add", !isEmpty(send)?Ut.parser().toJson(send):null).set("timestamp", ts).set("shop", Ut.parser().toJson(Profile.getCurrent().getShopIds())).request();

        if(data!=null&&!isEmpty(data.data)){
            // The server's ts is sent back on the next pass. The local set is then replaced by the
            // server's list, so local items missing from the reply (and not changed since) are dropped.
            ts = data.ts;
            // Orders changed here while the request was out stay over the server's older copies.
            synchronized (finished) {
                ArrayList<OrderItem> changed = getpending();
                finished.clear();
                finished.addAll(data.data);
                finished.removeAll(changed);
                finished.addAll(changed);
            }

            updateView();
            Ut.setInstance(this);
        }else{
            // On an empty or failed reply the sent items are flagged again so the next pass
            // resends them.
            for(OrderItem item:send)item.is_updated = true;
            Ut.setInstance(this);
            return true;
        }
       return true;
    }

    /**
     * Collects items flagged by put, update, updateAll or a failed sync; these are the items not
     * yet confirmed by the server.
     */
    public ArrayList<OrderItem> getpending() {
        ArrayList<OrderItem> orders = new ArrayList();
        synchronized (finished) {
            for (OrderItem i : finished)
                if (i.is_updated) {
                    orders.add(i);
                }
        }
        return orders;
    }

    @Override
    protected boolean overrideChild(View v, int i, Model m, int type, List<? extends Model> group) {
        // The listener is removed before setChecked so that rebinding a recycled row doesn't fire
        // the old listener and change the selection. A group shows as checked only when all of its
        // orders are selected.
        if(m instanceof OrderGroup){
            final View v1 = v.findViewById(R.id.is_selected);
            if(v1!=null&&v1 instanceof CompoundButton&&Profile.getConf().split_pay){
                v1.setVisibility(View.VISIBLE);
                ((CompoundButton)v1).setOnCheckedChangeListener(null);
                ((CompoundButton)v1).setChecked(selected.containsAll(((OrderGroup) m).orders));
                ((CompoundButton)v1).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if(checked){
                    selected.addAll(((OrderGroup) m).orders);
                }else selected.removeAll(((OrderGroup) m).orders);

                for(OrderGroup g:group_list)g.updateView();
                updateView(R.id.buy);
                        updateView(R.id.print2);
            }
        });
            }

            final View v2 = v.findViewById(R.id.pay);
            if(v2!=null&&Profile.role("can_pay")){
                if(((OrderGroup) m).isCanceled())setField(v2,0,Ut.s(R.string.selesai));
                v2.setVisibility(View.VISIBLE);
                Ut.setBack(v2);
                v2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Ut.spring(view);
                        Ut.bench("BUYN:1");
                // clickbuy copies the selected items before any async step, so clearing the
                // selection right after it doesn't affect the payment.
                selected.clear();
                selected.addAll(((OrderGroup) m).getOrders());
                clickbuy(view);

                selected.clear();
                        Ut.bench("BUYN:1");
            }
        });
            }
        }else if(m instanceof OrderItem){
            // Same binding for a single item: the checkbox reflects and toggles only this item's
            // membership in the selection.
            final View v1 = v.findViewById(R.id.is_selected);
            if(v1!=null&&v1 instanceof CompoundButton&&Profile.getConf().split_pay){
                v1.setVisibility(View.VISIBLE);
                ((CompoundButton)v1).setOnCheckedChangeListener(null);
                ((CompoundButton)v1).setChecked(selected.contains(m));
                ((CompoundButton)v1).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        if(checked){
                            selected.add((OrderItem) m);
                        }else selected.remove(m);

                        for(OrderGroup g:group_list)g.updateView();
                        updateView(R.id.buy);
                        updateView(R.id.print2);
                    }
                });
            }
        }
        return super.overrideChild(v, i, m, type, group);
    }

    @Override
    public void onResume(View v) {
        // Without split payment, a selection left from an earlier visit is dropped.
        if(!Profile.getConf().split_pay)selected.clear();
        startUpdateThread();
        group_list.filter("");
        IPOS.getCurrentPrinter().checkPrint(v, null);
    }

    /**
     * Groups unpaid orders by cust_id and reuses the existing OrderGroup for each customer so its
     * views persist; customers with no unpaid orders lose their group. For example, A and B for
     * customer 1 plus a paid C for customer 2 give one group holding A and B.
     */
    public Object getgroup_list(View view) {
        ListMap<String, OrderItem> orders = new ListMap();

        for (OrderItem ord : getlist_all()) {
            if(!ord.is_paid())orders.add(ord.cust_id, ord);
        }

        Map<String, OrderGroup> temp = new HashMap();
        for (OrderGroup g : group_list) temp.put(g.cust_id,g);

        group_list.clear();
        group_list.setFilter(ListConnector.DEFAULT_FILTER);
        for (Map.Entry<String, List<OrderItem>> data : orders.entrySet()) {
            OrderGroup temp2 = temp.get(data.getKey());

            if(temp2 == null)temp2 = new OrderGroup(data.getKey(),data.getValue());
            else temp2.orders = data.getValue();

            for(OrderItem order : temp2.orders)order.setParent(temp2);
            temp2.setParent(this);
            group_list.add(temp2);
        }
        Collections.sort(group_list);
        flickerFix();
        return group_list;
    }


    /**
     * Returns "" when nothing is selected, otherwise whether the role may pay, and shows the
     * table-change control on the same condition.
     */
    public Object getbuy(View v) {
      updateView(R.id.ubah_meja,!isEmpty(selected)?true:"");
        return isEmpty(selected) ? "" : Profile.role("can_pay");
    }

    public void clickubah_meja(View view) {
        // The notes of the first selected item prefill the dialog; with an empty selection the
        // exception is swallowed and last stays null.
        LinkedHashMap<String, String> last = null;
        try{
            last = selected.get(0).getNoteObj().data;
        }catch (Exception e){}

        Order.custId(view, last,new Util.Duet<String, HashMap<String, String>>() {
            @Override
            public void get(String id, HashMap<String, String> notes) {
                for (OrderItem ord : selected) {
                    ord.cust_id = id;
                    Menu.NOTE note = ord.getNoteObj();
                    note.data = new LinkedHashMap<String, String>(notes);
                    ord.noteObj = note;
                }

                // updateAll flags the moved items so the next upload sends the new cust_id and
                // notes.
                updateAll(selected);
                selected.clear();
                updateView(R.id.group_list);
            }
        });



    }

    /**
     * Pays for copies of the selected items, so edits to cust_id or notes here don't touch the
     * stored items until finishOrder puts them back. It expects at least one selected item.
     */
    public void clickbuy(View view) {
        final List<OrderItem> r = new ArrayList();
        for(OrderItem item : selected){r.add((OrderItem)item.copy());}


        final Runnable buy = new Runnable() {
            @Override
            public void run() {
                Ut.bench("BUYN:2");
                final Order o = (Order) Ut.get(Order.class).copy();
                o.order = new ListConnector();
                o.order.addAll(toMenu(r));
                o.is_direct = false;

                // This local list shadows the selection field, so onOrderComplete works on the
                // copies.
                final List<OrderItem> selected = new ArrayList<OrderItem>(r);
                o.order_items = selected;
                o.onOrderComplete = new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Log.w("RES:T:",""+selected);
                            finishOrder(selected);
                        }catch (Exception e){Log.e("RES:T:",Log.getStackTraceString(e));}
                        o.onOrderComplete = null;
                    }
                };
                o.canceled = getCanceled(selected);
                o.clickbuy(getCurrentView());

                Ut.bench("BUYN:2");
                o.setTag("ORDERS");
                OrderSync.this.selected.clear();
                // Records the current activity and refreshes once when that activity resumes after
                // payment, then unregisters the callback.
                Ut.setRef(R.id.active, Model.getActivity());
                App.baseContext.registerActivityLifecycleCallbacks(new ActCallback(){
                    @Override
                    public void onActivityResumed(Activity act) {
                        if(Ut.getRef(R.id.active)==act){
                            updateView();
                            App.baseContext.unregisterActivityLifecycleCallbacks(this);
                        }
                    }
                });
            }
        };

        ListMap<String,OrderItem> cust_id_split = new ListMap<>();

        for(OrderItem item:r){
            cust_id_split.add(item.cust_id,item);
        }

        // Items for more than one customer must be merged: one cust_id and one set of notes are
        // chosen and applied to every copy.
        if(cust_id_split.size()>1) {
            LinkedHashMap<String,String> data = null;
            try{
                data = r.get(0).getNoteObj().data;
            }catch (Exception e){}

            Order.custId(view,data, new Util.Duet<String, HashMap<String, String>>() {
                @Override
                public void get(String s, HashMap<String, String> data) {
                    for (OrderItem ord : r) {
                        ord.cust_id = s;
                        Menu.NOTE note = ord.getNoteObj();
                        note.data = new LinkedHashMap<String, String>(data);
                        ord.noteObj = note;
                    }

                    buy.run();
                }
            });
        }else{
            // With a single customer, the first item's notes without the cover entry are copied
            // onto every item, so each holds its own map.
            LinkedHashMap<String, String> last = r.get(0).getNoteObj().data;
            if(last!=null)last.remove(Ut.s(R.string.cover));

            for (OrderItem ord : r) {
                Menu.NOTE note = ord.getNoteObj();
                note.data = last == null ? null : new LinkedHashMap<String, String>(last);
                ord.noteObj = note;
            }

            buy.run();
        }
    }

    /**
     * Turns canceled items into negative discount lines, using the current menu price where the
     * menu still exists. Toppings scale with the order quantity: an order of qty 2 with a topping
     * of qty 3 gives a topping line of 6 units priced at 6 × the topping price.
     */
    public static List<Discount> getCanceled(List<OrderItem> selected) {
        List<Menu> orders;
        {
            List<OrderItem> list = new ArrayList<OrderItem>();
            for (OrderItem item : selected) {
                if (item.status == OrderItem.CANCELED) list.add(item);
            }
            orders = OrderSync.toMenu(list);
        }

        List<Discount> canceled = new ArrayList();
        for (Menu order : orders) {
            Menu from = Ut.get(Order.class).getMenuById(order.id,order.shop_id);
            if (from != null) order.price = from.price;

            canceled.add(new Discount(order.id, order.shop_id, order.qty, "-" + order.qty + " x " + order.gettitle(null), (order.getPrice() * (double) order.qty)));

            for (Menu top : order.getTopping()) {
                int ii = top.qty * order.qty;

                canceled.add(new Discount(top.id, top.shop_id, ii, "   -" + ii + " x " + top.gettitle(null), (top.getPrice() * (double) ii)));
            }
        }
        return canceled;
    }

    public void clickprint2(View view) {
        IPOS.getCurrentPrinter().printOrder(view,null,new OrderGroup(selected));
    }
    public Object getprint2(View v){
        return "";
    }

    /**
     * The parameter shadows the field, so the clear below empties the caller's list, not the
     * stored set. put has already stored the paid copies and started an upload.
     */
    public void finishOrder(List<OrderItem> finished) {
        for(OrderItem i : finished)i.setPaid();
        put(finished);

        finished.clear();
        updateView(R.id.group_list);
        Util.setInstance(this);
        startUpdateThread();
    }

    public List<Menu> getSelectedMenu() {
        List<OrderItem> list = new ArrayList<OrderItem>(selected);

        return toMenu(list);
    }

    // Groups items by menu, shop and topping into menus with matching quantities
    public static List<Menu> toMenu(List<OrderItem> selected){
        ListMap<String,OrderItem> orderItems = new ListMap<>();
        for(OrderItem order : selected){
            orderItems.add(order.menu_id+":"+order.shop_id+":"+order.getNoteObj().topping,order);
        }

        List<Menu> orders = new ArrayList<>();
        for(List<OrderItem> items:orderItems.values()){
            Menu temp = items.get(0).toMenu();
            temp.qty = items.size();
            orders.add(temp);
        }

        return orders;
    }

    public CharSequence getQueueNumber() {
        // The counter is keyed by today's date and zero-padded to three digits, so a count of 7
        // gives "B007".
        return String.format("B%03d", Ut.getCount("Q" + Ut.YYMMDD.format(new Date()), 0));
    }

    /**
     * Counts distinct customers with at least one unfinished order: two open orders for one
     * customer and one for another give 2.
     */
    public int getOrderSize() {
        HashSet<String> ot = new HashSet<String>();
        for (OrderItem o : getlist_all()) {
            if(!o.is_finished())ot.add(o.cust_id);
        }

        return ot.size();
    }

    @Override
    protected void search(String query) {
        group_list.filter(query);

    }

    public void clickprint(View view) {
        IPOS.getCurrentPrinter().printDaftarPesan(view,null,getlist());
    }

    /**
     * Shows the current sync setting on the switch and saves the profile whenever it is toggled;
     * the upload loop reads the flag on each pass.
     */
    public void auto_sync(View view) {
        if(view instanceof Switch) {
            Switch s = (Switch) view;
            s.setChecked(Profile.getConf().sync_order);
            s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    Profile.getConf().sync_order = b;
                    Ut.setInstance(Profile.getCurrent());
                }
            });
        }
    }


}
