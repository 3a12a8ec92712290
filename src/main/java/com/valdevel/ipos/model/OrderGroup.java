/*
 * Groups the order lines of one customer, table or queue ticket so they can be shown, expanded,
 * edited, printed and paid as a single unit. Header fields (timestamp, customer, table label,
 * shop, detail map) are copied from the first line by generate, or filled in directly for a new
 * dine-in table. The static openned set is shared by every group and records, by cust_id, which
 * groups are expanded; toggle changes it and getorders reads it. Payment and menu views merge
 * lines of the same dish into one Menu with a quantity.
 */
package com.valdevel.ipos.model;

import android.util.Log;
import android.view.View;

import com.bi.Util;
import com.bi.model.G;
import com.bi.model.Model;
import com.bi.model.Models;
import com.bi.util.ListConnector;
import com.bi.util.ListMap;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups are matched to expanded state, tables and colours through cust_id and its prefix.
 */
public class OrderGroup extends Model {
	public String timestamp;
	public List<OrderItem> orders;
	public String selected_shop, no_meja, cust_id;
	public transient HashMap<String, String> data;
	public static final HashSet<String> openned = new HashSet<String>();

	/**
	 * orders is set before generate because generate reads it; cust_id is set after, so the passed
	 * value wins over the first line's cust_id.
	 */
	public OrderGroup(String cust_id, List<OrderItem> orders) {
        this.orders = orders;
        generate();
        this.cust_id = cust_id;
    }

    /**
     * data is reset to an empty map first, so a group built from no lines still has a map to read
     * and write; otherwise it becomes the first line's own note map, the same object rather than a
     * copy.
     */
    private void generate() {
        data = new HashMap<String, String>();
        if (isEmpty(orders)) return;
        timestamp = orders.get(0).timestamp;
        cust_id = orders.get(0).cust_id;
        no_meja = orders.get(0).getcust_id(null);
        selected_shop = orders.get(0).shop_name;
        try {
            // If reading the note fails, the warning is logged and data stays the empty map.
            data = orders.get(0).getNoteObj().data;
        } catch (Exception e) {
            Log.w("ORDER:", Log.getStackTraceString(e));
        }
    }

    /**
     * generate runs first so data exists for the puts below; the "M/" prefix marks the group as
     * dine-in for inTable, toggle and OrderItem.getcust_id.
     */
    public OrderGroup(String no_meja) {
        generate();
        this.cust_id = "M/" + Util.uniqueId(9);
        this.orders = new ArrayList<OrderItem>();
        data.put("table_no", no_meja);
        data.put("type", "0");
        this.timestamp = Util.dateFormat.format(new Date());
        this.no_meja = Ut.join(" ", Ut.s(R.string.dine_in), no_meja);
        selected_shop = Util.getString(Profile.getCurrent().email);
    }

    public OrderGroup(List<OrderItem> orders) {
        this.orders = orders;
        generate();
    }

	@Override
	public CharSequence getTitle() {
		return this.timestamp + "|" + this.getno_meja(null);
	}
	
	public String getno_meja(View v) {
		return this.no_meja;
	}
	
	public void clickinfo(View btn) {
		// Works on a copy so removing the type keys does not change the group's data; a key with
		// no label below gets a null label.
		LinkedHashMap<String,String> data = new LinkedHashMap<String, String>(getData());
        data.remove("type2");
        data.remove("type");
        HashMap<String, String> map = Ut.map(new String[]{"table_no", "cust_name", "cover", "queue_no", "phone", "address", "order_data"})
                .value(Ut.s(R.string.no_meja), Ut.s(R.string.nama_pelanggan), Ut.s(R.string.cover), Ut.s(R.string.no_antrian), Ut.s(R.string.no_telp), Ut.s(R.string.alamat), Ut.s(R.string.jenis_order));
        G rt = new G(R.layout.field_2, new int[]{R.id.f_name, R.id.f_content});
        List list = new ArrayList();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            list.add(rt.i(map.get("" + entry.getKey()), entry.getValue()));
        }
		Ut.createDialog(btn.getContext(), new Models(list),  R.layout.scrollview, "");
	}
	
	public HashMap<String, String> getData(){
		return this.data;
	}
	
	/**
	 * Lines above CANCELED are grouped by menu_id:shop_id and each group becomes one Menu built
	 * from its first line; for example three lines of menu 5 at shop 2 plus one of menu 7 give two
	 * Menus with qty 3 and 1.
	 */
	public List<Menu> asMenu() {
		ListMap<String, OrderItem> orders = new ListMap<String, OrderItem>();
		for(OrderItem order : this.orders) {
			if(order.status > OrderItem.CANCELED)
				orders.add(order.menu_id+":"+order.shop_id, order);
		}
		ArrayList<Menu> menu = new ArrayList<Menu>();
		for(List<OrderItem> list : orders.values()) {
			Menu mm = list.get(0).toMenu();
			mm.qty = list.size();
			menu.add(mm);
		}
		return menu; 
	}
	
	public List<Menu> asMenu2() {
		ListMap<String, OrderItem> orders = new ListMap<String, OrderItem>();
        for (OrderItem order : this.orders) {
            if (order.status > OrderItem.CANCELED)
                orders.add(order.menu_id + ":" + order.shop_id, order);
        }
        ArrayList<Menu> menu = new ArrayList<Menu>();
        for (List<OrderItem> list : orders.values()) {
            Menu mm = list.get(0).toMenu();
            mm.qty = list.size();
            menu.add(mm);
        }
        return menu;
    }
	
	/**
	 * Same merge, but cust_id is part of the key, so the same dish ordered by two customers stays
	 * as two Menus.
	 */
	public static List<Menu> asMenu(List<OrderItem> orders_) {
		ListMap<String, OrderItem> orders = new ListMap<String, OrderItem>();
        for (OrderItem order : orders_) {
            if (order.status > OrderItem.CANCELED)
                orders.add(order.menu_id + ":" + order.shop_id + ":" + order.cust_id, order);
        }
        ArrayList<Menu> menu = new ArrayList<Menu>();
        for (List<OrderItem> list : orders.values()) {
            Menu mm = list.get(0).toMenu();
            mm.qty = list.size();
            menu.add(mm);
        }
		return menu;
	}

    @Override
    public void triggerView(final View view, final Runnable r, boolean async) {
        // Always passes false, so views of this model are never triggered asynchronously.
        super.triggerView(view, r, false);
    }
	
	public void clickprint(View view) {
		IPOS.getCurrentPrinter().printOrder(view, null, this);
    }
	
	/**
	 * New items are taken on a copy of the shared Order with an empty order list, and the shop is
	 * locked unless the profile allows multiple outlets.
	 */
	public void clickedit(final View view) {
		final Order o = ((Order)Ut.get(Order.class).copy());
		o.order = new ListConnector<Menu>();
		o.selected_shop = selected_shop;
		o.lockedShop = !Profile.getCurrent().multi_outlet;
		o.onOrderComplete = new Runnable() {
			@Override
			public void run() {
				// On completion the new lines get this group's cust_id and data, are stored and
				// printed, and are appended to orders before the view refreshes; the callback
				// clears itself afterwards so it runs only once.
				List<OrderItem> items = o.toOrder(cust_id, getData());
				Ut.get(OrderSync.class).put(items);
				IPOS.getCurrentPrinter().printPesanan(getCurrentView(), null, items);
				Ut.toast(getActivity(), Ut.s(R.string.order_added));
				OrderGroup.this.orders.addAll(items);
				flickerFix();
				updateView();
				o.onOrderComplete = null;
			}
		};
		o.setTag("ORDERS");
		o.showAsActivity(view.getContext(), R.layout.order_edit, getno_meja(null));
	}

	
	public Object getorders(final View v) {
		// A relayout is scheduled 100 ms later, after the returned content has been bound.
		v.postDelayed(new Runnable(){
			@Override
			public void run() {
				v.requestLayout();
			}
		}, 100);
		// Collapsed groups return an empty string in place of the line list.
		return isOpenned() ? getOrders():"";
	}
	
	public void toggle(View v){
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips this cust_id in the shared set, then redraws only the orders area.
				if(openned.contains(OrderGroup.this.cust_id))
					openned.remove(OrderGroup.this.cust_id);
				else
					openned.add(OrderGroup.this.cust_id);
				updateView(R.id.orders);
			}
		});

		// Colour by prefix: M dine-in, B take-away, D delivery, any other prefix purple.
		v.setBackgroundResource(cust_id.startsWith("M") ? R.color.luminate_sea : cust_id.startsWith("B") ? R.color.luminate_grass : cust_id.startsWith("D") ? R.color.luminate_bloody_red : R.color.luminate_purple);
	}

	public Collection<? extends OrderItem> getOrders() {
		List<OrderItem> ret = new ArrayList<OrderItem>();
		for(OrderItem o : orders) {
			// setParent lets a line refresh this group after it is voided or deleted.
			o.setParent(this);
			// Keeps CANCELED, PROCESSING, READY and SEND; DELETED and END lines are hidden.
			if(o.status > OrderItem.DELETED && o.status < OrderItem.END)
				ret.add(o);
		}
		return ret;
	}

	/**
	 * Counts lines from PROCESSING up to END, so cancelled and deleted lines are not counted.
	 */
	public String getorder_num(View view) {
		int j=0;
		for(OrderItem o: orders) 
			if(o.status > OrderItem.CANCELED)
				j++;
		return Ut.s(R.string.psn)+" "+j;
	}

	public String getorder_served(View view) {
		int j=0;
		for(OrderItem o: orders) 
			if(o.status == OrderItem.SEND)
				j++;
		return Ut.s(R.string.trsj)+" "+j;
	}

	public PaymentItem toPayment() {
		return toPayment(orders);
	}
	
	/**
	 * Expects at least one merged line with a positive qty and a non-empty orders list, since both
	 * are read at index 0.
	 */
	public static PaymentItem toPayment(List<OrderItem> orders) {
		Order o = new Order();
		List<Menu> menu = new ArrayList<Menu>();
		for(Menu m : OrderSync.toMenu(orders)) {
			if(m.qty <=0) continue;
			Menu cpy = m.copy();
			menu.add(cpy);
			menu.addAll(cpy.getTopping());
			// The copy's note is cleared only after its toppings have been added as separate
			// lines.
			cpy.noteObj = new Menu.NOTE();
		}
		menu.get(0).noteObj.data = new LinkedHashMap<String, String>(orders.get(0).getData());
		o.order = new ListConnector<>();
		o.discountmanual = new ListConnector<>();
		o.extra_charges = new HashSet<>();
        o.multi_payment = new ArrayList<>();
		o.canceled = OrderSync.getCanceled(orders);
		o.order.addAll(menu);
		o.orderPayment = new PaymentItem(true);
		// Mandatory charges are added before DiscountSync applies its rules to the order.
		o.extra_charges.addAll(Ut.get(DiscountSync.class).getMandatory(false));
        Ut.get(DiscountSync.class).apply(o);
		return new PaymentItem(true).set("", new ArrayList(), o.order, o.canceled, o.getDiscountList(), new ArrayList(o.extra_charges));
	}

	/**
	 * True when every visible line is cancelled or ended; an empty group also counts as true.
	 */
	public boolean isCanceled() {
		for(OrderItem o: getOrders()) {
			if(!o.is_finished())return false;
		}
		return true;
	}

	public boolean inTable(String name) {
		if(isEmpty(name))return false;
		// Only dine-in groups match, by their table_no entry.
		return this.cust_id.startsWith("M/") && name.equals(this.getData().get("table_no"));
	}

	public void pay2(final View view) {
		// The button is hidden when the role cannot take payments or the group has no lines.
		if(!Profile.role("can_pay") || isEmpty(orders)){
			view.setVisibility(View.GONE);
			return;
		}
		if(isCanceled()) setField(view, 0, Ut.s(R.string.selesai));
		view.setVisibility(View.VISIBLE);
		Ut.setBack(view);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Ut.spring(view);
				OrderSync os = Ut.get(OrderSync.class);
				// The shared selection is filled with this group's lines only for the clickbuy
				// call and cleared afterwards, so it does not carry over to other groups.
				os.selected.clear();
				os.selected.addAll(OrderGroup.this.getOrders());
				os.clickbuy(view);
				os.selected.clear();
				OrderGroup.this.clickfinish(view);
			}
		});
	}

	public boolean isOpenned() {
		return openned.contains(cust_id);
	}
}
