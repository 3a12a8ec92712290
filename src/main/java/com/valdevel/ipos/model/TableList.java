/*
 * Shows a grid of numbered restaurant tables, from 1 up to table_num (80 by default), and matches
 * each table to an open order group taken from OrderSync. A summary view shows the number of
 * tables, occupied tables, live orders and sent orders. Tapping a free table opens its order
 * editor; tapping an occupied one opens a dialog with its orders. The table count can be changed
 * either from an input field or through an admin-PIN dialog, and both accept only 10 to 200.
 */
package com.valdevel.ipos.model;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.bi.Util;
import com.bi.model.Model;
import com.bi.util.ListConnector;
import com.bi.util.Run;
import com.bi.util.SummaryMap;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableList extends Model {
	public int table_num = 80;
	
	@Override
	public CharSequence getTitle() {
		return Ut.s(R.string.dft_mj);
	}
	
	/**
	 * Builds one TableItem per table number and fills the summary as it goes. Each table adds 1 to
	 * the table count, and each matched group adds 1 to the occupied count. Each order with a
	 * status above CANCELED adds 1 to the order count, and each order with SEND status adds 1 to
	 * the sent count.
	 */
	public Object gettable_list(View view) {
		OrderSync orderSync = Ut.get(OrderSync.class);
		ListConnector<OrderGroup> openned = (ListConnector<OrderGroup>) orderSync.getgroup_list(null);
		Log.w("PESAN:", "" + openned + ":" + orderSync.getlist_all());
		List<TableItem> result = new ArrayList<TableItem>();
		SummaryMap<Integer, Integer> summary = new SummaryMap<Integer, Integer>();
		for (int i = 1; i <= table_num; i++) {
			OrderGroup group = findOrder(openned, "" + i);
			result.add(new TableItem("" + i, group));
			summary.add(R.string.jml_meja, 1);
			summary.add(R.string.meja_terisi, group == null ? 0 : 1);
			if (group != null) for (OrderItem item : group.orders) {
				if (item.status > OrderItem.CANCELED) summary.add(R.string.psn, 1);
				if (item.status == OrderItem.SEND) summary.add(R.string.trsj, 1);
			}
		}
		updateView(R.id.tbl_info, Arrays.asList(
				Ut.s(R.string.jml_meja) + " : " + summary.get(R.string.jml_meja),
				Ut.s(R.string.meja_terisi) + " : " + summary.get(R.string.meja_terisi),
				Ut.s(R.string.psn) + " " + summary.get(R.string.psn),
				Ut.s(R.string.trsj) + " " + summary.get(R.string.trsj)
				));
		if (Ut.isTablet(view) && view instanceof GridView) {
			((GridView) view).setNumColumns((int) Math.min(8, Math.ceil(Math.sqrt(table_num))));
		}
		Log.w("PESAN:1:", "" + orderSync.getgroup_list(null));
		return result;
	}
	public static class TableItem extends Model {
		public String name;
		public OrderGroup g;
		public TableItem(String name, OrderGroup group) {
			this.name = name;
			// A free table gets a new empty group named after its number, so its click handlers
			// always have a group to work with.
			this.g = group == null ? new OrderGroup(name) : group;
		}
		@Override
		public CharSequence getTitle() {
			return name;
		}
		public void item(View view) {
			// Tables with no orders use the theme color and occupied ones use grey.
			view.setBackgroundResource(isEmpty(g.getOrders()) ?
					R.color.theme_color : R.color.grey_400);
			Ut.setBack(view);
		}
		public void clickitem(View view) {
			Ut.spring(view);
			// The group's cust_id is recorded in OrderGroup.openned, and the table becomes the
			// group's parent before any editor or dialog opens.
			OrderGroup.openned.add(g.cust_id);
			g.setParent(this);
			if (isEmpty(g.getOrders())) {
				g.clickedit(view);
			} else {
				Ut.createDialog(view.getContext(), g, R.layout.table_order, "");
			}
		}
		@Override
		protected boolean overrideChild(View li, int resId, Model object, int pos, List<? extends Model> list) {
			if (object instanceof OrderItem) {
				// For order rows, the is_selected field is cleared before the default binding
				// runs.
				setField(li, R.id.is_selected, "");
			}
			return super.overrideChild(li, resId, object, pos, list);
		}
		
	}
	
	/**
	 * Returns the first group whose inTable accepts the table number, or null when none does.
	 */
	public static OrderGroup findOrder(List<OrderGroup> list, String cust_id) {
		for (OrderGroup order: list) {
			if (order.inTable(cust_id)) return order;
		}
		return null;
	}
	
	@Override
	public void onResume(View view) {
		updateView(R.id.table_list);
	}

	@Override
	public int getLayout() {
		return R.layout.table_layout;
	}
	@Override
	public void onCreateOptionsMenu(android.view.Menu menu, final MenuInflater inflater, final Context context, int menuItems) {
		// The literal "fnb".contains("ret") is false, so its negation is true and the menu item
		// depends only on the order_queue profile flag.
		if (Profile.has("order_queue") && !"fnb".contains("ret")) {
			MenuItemCompat.setShowAsAction(menu.add(android.view.Menu.CATEGORY_SYSTEM, R.drawable.ic_daftar_menu,
					0, "  " + Ut.s(R.string.order_list))
					.setIcon(R.drawable.ic_daftar_menu), MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		}
		super.onCreateOptionsMenu(menu, inflater, context, menuItems);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item, View view) {
		switch (item.getItemId()) {
			// The drawable id also serves as this menu item's id, matching the id given to
			// menu.add.
			case R.drawable.ic_daftar_menu:
				Ut.get(OrderSync.class).showAsActivity(view.getContext(), R.layout.order_list, Ut.s(R.string.daftar_pesanan));
				break;
		}
		// Returns false even after opening the order list.
		return false;
	}
	
	public String gettable_num(View view) {return "" + table_num;
	}
	/**
	 * The count field is looked up near the button's parent, not taken from the clicked view.
	 */
	public void clickchange(View view) {view=Ut.findNearest(view.getParent(),R.id.table_num);
		if (view instanceof EditText) try {
			Util.closeKeyboard(view);
			Integer table_num = Integer.valueOf(((EditText) view).getText().toString());
			// Out-of-range numbers show a toast with the limits. Text that is not a number throws
			// and falls to the plain toast below.
			if (table_num < 10 || table_num > 200) {
				Ut.toast(Ut.s(R.string.invalid_sum) + " (min=10)(max=200)");
				return;
			}
			this.table_num = table_num;
			// Redrawing the grid rebuilds it with the new count, and Util.setInstance stores the
			// model.
			updateView(R.id.table_list); Util.setInstance(this);
		} catch (Exception e) {
			Ut.toast(Ut.s(R.string.invalid_sum));
		}
	}
	public void clickedit(final View view) {
		// The edit dialog opens only after the admin PIN check calls back.
		Ut.checkPinAdmin(view, new Run<View>(view) {
			@Override
			public void run(View result) {
				Ut.showEditDialog(result.getContext(),
					Ut.s(R.string.jml_meja), table_num + "",
					3, new Util.Duet<String, Integer>() {
					@Override
					public void get(String result, Integer count) {
						// Only the positive button applies the value; other buttons leave the
						// count unchanged.
						if (count == Dialog.BUTTON_POSITIVE) {
							try {
								Integer table_num = Integer.valueOf(result);
								if (table_num < 10 || table_num > 200) {
									Ut.toast(Ut.s(R.string.invalid_sum) + " (min=10)(max=200)");
									return;
								}
								// The same 10 to 200 rule as clickchange applies; TableList.this
								// is needed because this refers to the dialog callback here.
								TableList.this.table_num = table_num;
								updateView(R.id.table_list); Util.setInstance(TableList.this);
							} catch (Exception e) {
								Ut.toast(Ut.s(R.string.invalid_sum));
							}
						}
					}
				});
			}
		});
	}
}
