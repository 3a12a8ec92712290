/*
 * Loads a list of payment records through a request in a background task and turns them into an
 * on-screen sales summary: per-title quantity rankings, subtotal, discount and charge totals, a
 * payment-method breakdown and an optional cashier cash section. onCreate calls send only while
 * the list is empty; send replaces order_list and then calls update_data, which feeds
 * getOrderList's filtered view of the list into getSummary. The shop and user fields act as
 * filters: the spinners built by shop and user set them, and updateData rebuilds the summary. The
 * static helpers take any payment list, so getSummary and printing can reuse them.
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

import com.bi.Request;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PaymentListGeneric extends Model {
	/**
	 * Holds every loaded record without filtering. send and set(List) refill it in place, and
	 * getOrderList applies the shop and user filters to it.
	 */
	public List<PaymentItem> order_list;

	/**
	 * shop and user filter getOrderList, and null or empty turns a filter off. The spinner
	 * listeners set them, and getTitle returns title.
	 */
	public String title, shop, user;

	/**
	 * Source used by send; while it is null, send does nothing.
	 */
	public Request<API.PAYMENT> item;

	public PaymentListGeneric(String s){
		order_list = Ut.synchronizedList();
		title = s;
	}

	public PaymentListGeneric set(Request<API.PAYMENT> r){
		item = r;

		return this;
	}

	public PaymentListGeneric set(List<PaymentItem> o){
		order_list.clear();
		order_list.addAll(o);

		return this;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public void onCreate(View v) {
		// Fetches only when the list is empty, so records passed in through set(List) are not
		// replaced by a request.
		if(isEmpty(order_list))
			send(v, v, null);
	}

	@Override
	protected void send(View v, View r, HashMap<String, Object> data) {
		if(null == item)
			return;

		// The request runs inside Ut.loadTask. A null result leaves the current list and views
		// unchanged.
		Ut.loadTask(v.getContext(), new Runnable() {
			@Override
			public void run() {
				API.PAYMENT s = item.request();
				if(null != s) {
					// The list is swapped before the shop, user and summary views refresh, so they
					// are rebuilt from the new records.
					order_list.clear();
					order_list.addAll(s);
					updateView(R.id.shop);
					updateView(R.id.user);
					update_data();
				}
			}
		}, 2);
	}

	@Override
	protected boolean overrideChild(View child, int pos, Model c, int type, List<? extends Model> parent) {
		// Only payment rows get custom binding. With the delete_payment profile permission, the
		// delete field is set to an empty string, and the default binding then continues.
		if(!(c instanceof PaymentItem))
			return false;

		if(Profile.has("delete_payment")) {
			setField(child, R.id.delete, "");
		}

		return super.overrideChild(child, pos, c, type, parent);
	}

	/**
	 * Wraps this model in a single page that uses the payment_list layout.
	 */
	public Object getpager(View v){
		return new Models(new Model[] {
				new WrapperModel(this, R.layout.payment_list, Ut.s(R.string.penjualan))
		});
	}

	/**
	 * Only records with status above zero count. For example, totals 50 (status 1) and 30 (status
	 * 0) sum to 50.
	 */
	public static double sum(List<PaymentItem> list){
		double r = 0;
		for(PaymentItem i: list){
			if(i.status > 0) {
				r += i.gettotal();
			}
		}

		return r;
	}

	public static double subTotal(List<PaymentItem> list){
		double r = 0;
		for(PaymentItem i: list){
			if(i.status > 0) {
				r += i.getSubSum();
			}
		}

		return r;
	}

	/**
	 * Each record's discount is computed from that record's own subtotal.
	 */
	public static double sumDiscount(List<PaymentItem> list){
		double r = 0;
		for(PaymentItem i: list){
			if(i.status > 0) {
				r += i.getDiscount(i.getSubSum());
			}
		}

		return r;
	}

	/**
	 * For each counted record, discounts are applied in order and each one lowers a running
	 * subtotal. A discount that has a menu_id is valued on that menu's sum instead of the running
	 * subtotal. Discounts are stored as negatives under key "D:"+id. First-level charges all use
	 * the discounted base, and their sum is then added before second-level charges are valued.
	 * Example: subtotal 100 with a discount worth 10 leaves 90; first-level charges of 4.5 and 2
	 * lift the base to 96.5 for second-level charges. Ids must be numeric because Integer.valueOf
	 * parses them.
	 */
	public static Map<String, Double> sumCharges(List<PaymentItem> list){
		SummaryMapD s = new SummaryMapD(), s2 = new SummaryMapD();
		HashMap<String, String> keys = new HashMap<>();
		HashMap<String, Double> r = new LinkedHashMap<>();
		for(PaymentItem i: list){
			if(i.status > 0) {
				double subs = i.getSubSum();
				for(Discount s0:i.getDiscount()){
					double d = -s0.getValue(isEmpty(s0.menu_id) ? subs : PaymentItem.SUM(i.orders, s0.menu_id));
					subs += d;
					// Id "0" has no own title and takes an entry from extra_arrays instead: index
					// 1 for discounts and index 0 for charges.
					keys.put("D:"+s0.id, (!"0".equals(s0.id) ? ""+ s0.getTitle() : (String) Ut.a(R.array.extra_arrays).get(1)));
					s2.add(Integer.valueOf(s0.id), d);
				}
				double fine = 0;
				for(Discount s0:i.getCharges(1)){
					double d = s0.getValue(subs);
					fine += d;
					keys.put(s0.id, (!"0".equals(s0.id) ? ""+ s0.getTitle() : (String) Ut.a(R.array.extra_arrays).get(0)));
					if("0".equals(s0.id))
						Log.w("EXTRA:1:", d + ":" + subs+":"+i.getorder_id());
					s.add(Integer.valueOf(s0.id), d);
				}
				// second-level charges are computed on the subtotal plus first-level charges
				subs += fine;
				for(Discount s0:i.getCharges(2)){
					double d = s0.getValue(subs);
					if("0".equals(s0.id))
						Log.w("EXTRA:2:", d + ":" + subs+":"+i.getorder_id());
					keys.put(s0.id, (!"0".equals(s0.id) ? ""+ s0.getTitle() : (String) Ut.a(R.array.extra_arrays).get(0)));
					s.add(Integer.valueOf(s0.id), d);
				}
			}
		}
		Log.w("EXTRA:3:",""+s);
		List<Integer> keys2 = new ArrayList<>(s2.keySet());
		Collections.sort(keys2);
		// The LinkedHashMap keeps discounts first and charges second, each ordered by numeric id.
		// Entries that share a title collapse into one key, and the later value wins.
		for(Integer id: keys2) r.put(keys.get("D:"+id), (Double) s2.get(id));
		keys2 = new ArrayList<>(s.keySet());
		Collections.sort(keys2);
		for(Integer id: keys2) r.put(keys.get(""+id), (Double) s.get(id));

		// Tax already included in item prices is added as its own line, and only when it is
		// positive.
		double taxinc = itemTax(r, list);
		if(taxinc > 0)
			r.put(Profile.getCurrent().tax_name+" (Inc.)", taxinc);

		return r;
	}

	/**
	 * Canceled entries are valued on a zero base, cut to int and summed per title.
	 */
	public static Map<String, Integer> sumRefund(List<PaymentItem> list){
		SummaryMap s = new SummaryMap();
		for(PaymentItem i: list){
			if(i.status > 0) {
				List<Discount> ds = i.getCanceled();
				for(Discount s0:ds){
					int d = (int)s0.getValue(0.0);
					s.add(""+s0.getTitle(), d);
				}
			}
		}

		return s;
	}

	public void clickprint(final View v0) {
		Ut.showConfirmationDialog(v0.getContext(), Ut.s(R.string.crpp), new Util.ReturnInterface<Integer>() {
			@Override
			public void get(final Integer i) {
				// An answer of 2 or below zero ends without printing. Otherwise the filtered list
				// is printed in a background task, and the flag passed to printRekap is true only
				// for answer 1.
				if(i == 2 || i < 0)return;
				Ut.loadTask(v0.getContext(), new Runnable() {
					@Override
					public void run() {
						IPOS.getCurrentPrinter().printRekap(v0, null, getOrderList(), null, i == 1);
					}
				}, 2);
			}
		}, Ut.s(R.string.penuh1), Ut.s(R.string.batal2), Ut.s(R.string.rekap));
	}

	/**
	 * Only acts on a ViewPager. It sets the pager height to the larger of 300dp and 40 plus the
	 * list's row count times a row height. At one pixel per dp and sp, 10 rows of 31sp+13dp give
	 * 40+440=480, which beats 300. The page shown first is sized after 100 ms using 30sp rows. A
	 * failed lookup is swallowed and leaves the height unchanged.
	 */
	public void per_menu(final View v) {
		if(!(v instanceof ViewPager))
			return;
		((ViewPager) v).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				try {
					int h = Ut.dpTOPx(v.getContext(), 300);
					int childheight = Ut.spToPx(v.getContext(), 31) + Ut.dpTOPx(v.getContext(), 13);
					ViewPager vp = (ViewPager)v;
					int max = Math.max(h, 40 + ((ViewGroup) vp.getChildAt(position).findViewById(R.id.list)).getChildCount() * childheight);
					Ut.setParam(vp, "height", max);
				}catch(Exception e){}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		}
		);
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					int h = Ut.dpTOPx(v.getContext(), 300);
					int childheight = Ut.spToPx(v.getContext(), 30) + Ut.dpTOPx(v.getContext(), 13);
					ViewPager vp = (ViewPager)v;
					int max = Math.max(h, 40 + ((ViewGroup) vp.getChildAt(0).findViewById(R.id.list)).getChildCount() * childheight);
					Ut.setParam(vp, "height", max);
				}catch(Exception e){}
			}
		}, 100);
	}

	/**
	 * Re-entry guard: a call made while a rebuild is in progress returns at once.
	 */
	public transient boolean updating;

	public void update_data() {
		if(updating)return;
		updating = true;
		List<PaymentItem> list = getOrderList();
		Object blist = getSummary(this, list, null);
		updateView(R.id.summary, blist);

		updating = false;
	}

	/**
	 * Groups order lines by title into menu lines and other lines, sums quantity and price per
	 * title, and pushes both ranked lists plus the record list to the parent's views. It returns
	 * the summary rows for the caller to display. When sync is non-null, a cashier section is
	 * appended.
	 */
	public static Object getSummary(Model parent, List<PaymentItem> list, final CashSync sync){
		ListMap<String, Menu> mlist = new ListMap<>();
		ListMap<String, Menu> olist = new ListMap<>();
		for(PaymentItem s:list){
			s.setParent(parent);
			for(Menu m:s.getOrder()){
				if(m.isMenu())
					mlist.add(""+m.gettitle(null), m);
				else
					olist.add(""+m.gettitle(null), m);
			}
		}
		ListConnector mtxt = new ListConnector();
		ListConnector otxt = new ListConnector();
		G mtop = new G(R.layout.outbox_menu, new int[]{R.id.f_name, R.id.qty, R.id.total});
		G motop = new G(R.layout.outbox_menu2, new int[]{R.id.f_name, R.id.total, R.id.qty});
		for(Map.Entry<String, List<Menu>> e:mlist.entrySet()){
			int qty = 0;
			double total = 0;
			for(Menu v:e.getValue()){
				qty += v.qty;
				total += v.getPrice();
			}
			// The quantity is stored as the fourth row item, which the comparator below reads.
			Comparable c = qty;
			mtxt.add(mtop.i(e.getKey(), ""+qty, Ut.asCurrency(total), c));
		}
		for(Map.Entry<String, List<Menu>> e:olist.entrySet()){
			int qty = 0;
			double total = 0;
			for(Menu v:e.getValue()){
				qty += v.qty;
				total += v.getPrice();
			}
			Comparable c = qty;
			otxt.add(mtop.i(e.getKey(), ""+qty, Ut.asCurrency(total), c));
		}
		// sort by quantity, highest first
		Comparator<G> cm = new Comparator<G>(){

			@Override
			public int compare(G lhs, G rhs) {
				Number a = (Number) lhs.items[3];
				// Higher quantity sorts first: for quantities 3 and 7, rhs minus lhs gives 4 for
				// the pair (3, 7), so 7 comes before 3.
				return (int)(((Number) rhs.items[3]).doubleValue() - a.doubleValue());
			}
		};
		Collections.sort(mtxt, cm);
		Collections.sort(otxt, cm);
		List<Models> md = Arrays.asList(new Models(Ut.s(R.string.terlaris, App.PNAME), R.layout.linear_list, mtxt), new Models(Ut.s(R.string.terlaris, App.SPNAME), R.layout.linear_list, otxt));
		parent.updateView(R.id.per_menu,
			("fnb".contains("ret") ? Arrays.asList(new Models(Ut.s(R.string.terlaris, App.PNAME), R.layout.linear_list, mtxt)) : md)
		);
		parent.updateView(R.id.per_menu);

		parent.updateView(R.id.order_list, list);

		G h = new G(R.layout.header, new int[]{R.id.text1});
		G i = new G(R.layout.field_2, new int[]{R.id.f_name, R.id.f_content, R.id.separator});
		ArrayList<Model> md2 = new ArrayList<>();
		md2.add(h.i(Ut.s(R.string.tsummary)));
		// The summary runs subtotal, one line per charge or discount key, the grand total and the
		// record count, followed by the payment breakdown.
		md2.add(i.i(Ut.s(R.string.subtotal), Ut.asCurrency(subTotal(list), ""), ": "+ App.getC()));
		Map<String, Double> charges = sumCharges(list);
		for(Map.Entry<String, Double> d: charges.entrySet()) {
			md2.add(i.i(Ut.s(R.string.total) + " " + d.getKey(), Ut.asCurrency(d.getValue(), ""), ": "+ App.getC()));
		}
		md2.add(motop.i(Ut.s(R.string.total_penjualan), Ut.asCurrency(sum(list), ""), ": "+ App.getC()));
		md2.add(i.i(Ut.s(R.string.jumlah_penjualan), list.size(), " : "));
		md2.add(h.i(Ut.s(R.string.pembayaran)));
		// addDetailSum adds the payment rows and returns only the cash part, which the cashier
		// section then uses.
		final double cash = addDetailSum(list, md2);
		if(sync != null){
			md2.add(h.i(Ut.s(R.string.ringkasan_kasir)));
			md2.add(i.i(Ut.s(R.string.kas_masuk_np), Ut.asCurrency(sync.getCashIn(), ""), ": "+App.getC()));
			md2.add(i.i(Ut.s(R.string.kas_keluar), Ut.asCurrency(sync.getCashOut(), ""), ": "+App.getC()));
			md2.add(i.i(Ut.s(R.string.penjualan), Ut.asCurrency(cash, ""), ": "+App.getC()));
			// The cash total is computed when the field is bound: cash plus sync's total, shown in
			// red when it is negative.
			md2.add(motop.i(Ut.s(R.string.total_kas), new Util.ReturnInterface<TextView>() {
				@Override
				public void get(TextView field) {
					double tot = cash + sync.getTotal();
					field.setTextColor(tot < 0 ? Color.RED : Color.BLACK);
					field.setText(Ut.asCurrency(tot, ""));
				}
			}, ": "+App.getC()));
		}

		PaymentList.listPerformance(md2, list, i, h);

		return md2;
	}

	/**
	 * Only counted records whose detail has tax_type 1 contribute. Their menu lines' tax amounts
	 * are summed.
	 */
	public static double itemTax(HashMap<String, Double> charges, List<PaymentItem> list){
		double r = 0;
		for(PaymentItem s: list){
			PaymentItem.PaymentDetail spo = s.getTDetail();
			if(s.status > 0 && spo != null && spo.tax_type == 1) {
				for (Menu m : s.getOrder()) {
					double tax = m.tax();
					r += tax;
				}
			}
		}
		return r;
	}

	/**
	 * Each non-cash payment is capped at its record's total, and the cap applies to each payment
	 * on its own. The amount is kept per payment name and, when a type is set, also per name and
	 * type. Whatever non-cash payments leave uncovered counts as cash. Example: a total of 100
	 * with a card payment of 60 gives card 60 and cash 40; a card payment of 120 is counted as 100
	 * and leaves no cash.
	 */
	public static double addDetailSum(List<PaymentItem> list, ArrayList<Model> md2){
		G i = new G(R.layout.field_2, new int[]{R.id.f_name, R.id.f_content, R.id.separator});
		G mot = new G(R.layout.outbox_menu2, new int[]{R.id.f_name, R.id.total, R.id.qty});
		ListMap<String, Double> d = new ListMap<>();
		HashMap<String, ListMap<String, Double>> dd = new HashMap<>();
		double cash = 0;
		for(PaymentItem s: list) {
			double table = s.gettotal(), rk;
			double paid = 0;
			for (PaymentType o2 : s.getDetail()) {
				if(o2 == null) continue;
				// Payments named like the cash string (ignoring case) are skipped here, because
				// cash is recomputed below as the remainder.
				if (!Ut.s(R.string.cash).equalsIgnoreCase(o2.name)) {
					double pr =  o2.getPayment();
					pr = Math.min(table, pr);
					paid += pr;
					d.add(o2.name, pr);
					if (!isEmpty(o2.type)) {
						ListMap<String, Double> dda = dd.get(o2.name);
						if (dda == null) dda = new ListMap<>();
						dda.add(o2.type, pr);
						dd.put(o2.name, dda);
					}
				}
			}
			// whatever is not covered by non-cash payments counts as cash
			if((rk=table - paid)>0) {
				d.add(Ut.s(R.string.cash), rk);
				cash += rk;
			}
		}
		// Payment names come out in alphabetical order, each with its sum. Names that have types
		// are followed by tab-indented rows per type, also sorted. The closing total includes
		// cash.
		double total = 0;
		List<String> keyc = new ArrayList(d.keySet());
		Collections.sort(keyc);
		for(String c2:keyc){
			ListMap<String, Double> dd2 = dd.get(c2);
			if(dd2 == null) {
				List<Double> l2 = d.get(c2);
				if(l2 == null) l2 = new ArrayList<>();
				double tot = Ut.sum(l2);
				total += tot;
				md2.add(i.i(c2, Ut.asCurrency(tot, ""), ": "+App.getC()));
			}else{
				List<Double> l2 = d.get(c2);
				if(l2 == null) l2 = new ArrayList<>();
				double tot = Ut.sum(l2);
				total += tot;
				md2.add(i.i(c2, Ut.asCurrency(tot, ""), ": "+App.getC()));
				List<String> c3 = new ArrayList<>(dd2.keySet());
				Collections.sort(c3);
				for(String c4:c3){
					List<Double> l2a = dd2.get(c4);
					if(l2a == null) l2a = new ArrayList<>();
					double tot2 = Ut.sum(l2a);
					md2.add(i.i("\t"+c4, Ut.asCurrency(tot2, ""), ": "+App.getC()));
				}
			}
		}
		md2.add(mot.i(Ut.s(R.string.total), Ut.asCurrency(total, ""), ": "+App.getC()));
		return cash;
	}

	/**
	 * Rebuilds the summary in a background task. Both spinner listeners call it after changing a
	 * filter.
	 */
	public void updateData(View v0) {
		Ut.loadTask(v0.getContext(), new Runnable() {
			@Override
			public void run() {
				update_data();
			}
		}, 2);
	}

	/**
	 * Returns a new list, so callers can change it without touching order_list. A record that
	 * throws while being checked is left out.
	 */
	public List<PaymentItem> getOrderList(){
		List<PaymentItem> r = new ArrayList<>();
		for(PaymentItem s:order_list){
			try {
				if (!isEmpty(shop) && !shop.equals(s.getshop_name(null)))
					continue;
				if (!isEmpty(user) && !user.equals(s.getUser()))
					continue;
				r.add(s);
			}catch(Exception e){}
		}
		return r;
	}

	public String getmsg(View v0) {
		PaymentOffline o = Ut.get(PaymentOffline.class);
		// Shows the number of cached offline payments followed by a string, or an empty string
		// when the cache is empty.
		return isEmpty(o.cache) ? "" : o.cache.size()+" "+Ut.s(R.string.tbt);
	}

	@Override
	public void filters(View v0) {
		// Each text change narrows the filtered list to records whose match accepts the text and
		// refreshes only the record list, not the summary.
		if(v0 instanceof EditText) {
			((EditText) v0).addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					List<PaymentItem> r = new ArrayList<>();
					for(PaymentItem p:getOrderList()){
						if(p.match(""+s))
							r.add(p);
					}
					updateView(R.id.order_list, r);
				}
			});
		}
	}

	/**
	 * Offers the distinct non-empty shop names. HashSet gives them no fixed order. Index 0 is the
	 * "all" entry and clears the filter.
	 */
	public void shop(View v) {
		HashSet<String> set = new HashSet<>();
		for(PaymentItem v2:order_list) {
			if(!isEmpty(v2.getshop_name(v))) set.add(v2.getshop_name(v));
		}
		final List<String> shoparr = new ArrayList<>(set);
		shoparr.add(0, Ut.s(R.string.semua_toko));
		setField(v, 0, shoparr);
		if(v instanceof Spinner){
			((Spinner) v).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int po, long id) {
					shop = po > 0 ? shoparr.get(po) : null;
					updateData(view);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}
	}

	/**
	 * Works the same way for users, but names are not checked for emptiness, so an empty user can
	 * appear as an option.
	 */
	public void user(View v) {
		HashSet<String> set = new HashSet<>();
		for(PaymentItem v2:order_list) {
			set.add(v2.getUser());
		}
		final List<String> shoparr = new ArrayList<>(set);
		shoparr.add(0, Ut.s(R.string.semua));
		setField(v, 0, shoparr);
		if(v instanceof Spinner){
			((Spinner) v).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int po, long id) {
					user = po > 0 ? shoparr.get(po) : null;
					updateData(view);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}
	}

	@Override
	public int getLayout(){
		return R.layout.outbox;
	}
}
