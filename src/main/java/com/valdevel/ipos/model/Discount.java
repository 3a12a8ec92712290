/*
 * Represents a discount or charge whose rule is stored as JSON in data. The rule is parsed into a
 * DATA subclass chosen by type, used as an index into TYPE modulo its length. When a fixed value
 * is set, it takes precedence over the parsed rule. In DATA.value, a rule value above 1 is an
 * absolute amount, and one at or below 1 is a fraction of the total. getFor splits a discount per
 * shop across ordered menus, and getModel renders a row for the charges list.
 */
package com.valdevel.ipos.model;

import android.util.Log;

import com.bi.model.G;
import com.bi.model.Model;
import com.bi.util.ListConnector;
import com.bi.util.ListMap;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Discount extends Model  {
	public Discount() {}
	/**
	 * Builds an item-bonus entry. The percent text becomes the title.
	 */
	public Discount(String id,String shop_id,int qty,String percent,double value) {
		this.id = id;
		title = percent;
		this.value = value;
		this.shop_id = shop_id;
		this.qty = qty;
		type = ITEM_BONUS;
		timestamp = Ut.TIMESTAMP.format(new Date());
	}
	/**
	 * Builds a fixed-value entry with id "0" and zero percentage.
	 */
	public Discount(String note,double value,int type) {
		id = "0";
		title = note;
		this.value = value;
		this.type = type;
		percentage = 0d;
	}
	public boolean isMandatory() {
		try {
			CHARGES c = getCharges();
			// An explicit mandatory flag wins. Without one, only MIN_QTY entries are mandatory,
			// and any failure, such as unparsable data, yields false.
			return c.mandatory != null ? c.mandatory == 1 : (type == MIN_QTY);

		} catch (Exception e) {}
		return  false;
	}
	public List<Discount> getFor(Collection<Menu> m,Order order){
		DATA data = getValue();
		List<Discount> res = new ArrayList<>();
		// Group rules wrap the menus in a temporary Order and delegate to the group. Every other
		// rule produces one Discount per shop_id.
		if(data instanceof DiscountGroup){
			Order mx = new Order();
			mx.order = new ListConnector<>(m);
			menu.clear();
			res.addAll(data.discountFor(this, mx));
		} else {
			ListMap<String, Menu> lm = new ListMap<>();
			for (Menu i : m) 
				lm.add(i.shop_id, i);
			for (Map.Entry<String, List<Menu>> entry : lm.entrySet()) {
				Discount d = new Discount();
				d.id = id;
				d.title = title;
				d.type = type;
				d.value = 0d;
				d.shop_id = entry.getKey();
				d.short_name = short_name;
				d.menu_id = new ArrayList<>();
				// When value is null, getValue(1) returns the rule's raw figure. Example: an
				// amount of 5000 over lines totalling 50000 gives value 5000 and percentage 0.1. A
				// fraction of 0.1 keeps percentage 0.1 and sums 10% of each line's price times
				// qty.
				double val = getValue(1);
				d.note = note;
				if (val > 1){
					double t = 0;
					for (Menu i : entry.getValue()) {
						t += i.getPrice() * i.qty;
						d.menu_id.add(i.uuid());
					}
					d.value =  val;
					d.percentage = val / t;
				}else {
					d.percentage = val;
					for (Menu i : entry.getValue()){
						d.value += getValue(i.getPrice() * i.qty);
						d.menu_id.add(i.uuid());
					}
				}
				res.add(d);
			}
		}
		return res;
	}
	/**
	 * Splits per shop like the other overload, but copies the given value and percentage unchanged
	 * instead of computing them.
	 */
	public List<Discount> getFor(Collection<Menu> m,double value,double percentage) {
		List<Discount> res = new ArrayList<>();
		ListMap<String, Menu> lm = new ListMap<>();
		for (Menu i : m)
			lm.add(i.shop_id, i);
		for (Map.Entry<String, List<Menu>> entry : lm.entrySet()) {
			Discount d = new Discount();
			d.id = id;
			d.title = Ut.notNull( short_name, title);
			d.type = type;
			d.value = value;
			d.shop_id = entry.getKey();
			d.short_name = short_name;
			d.note = note;
			d.menu_id = new ArrayList<>();
			d.percentage = percentage;
			for (Menu i : entry.getValue())
				d.menu_id.add(i.uuid());
			Log.w("DIS:ADD:",d.percentage + ":" + d.menu_id);
			res.add(d);
		}
		return res;
	}
	public boolean isValid(){
		// Both bounds are compared as strings against today's date formatted with Ut.dateFormat.
		// An empty bound leaves that side open.
		String t = Ut.dateFormat.format(new Date());
		return  (isEmpty(valid_start) || valid_start.compareTo(t) <= 0) && (isEmpty(valid_end) || valid_end.compareTo(t) >= 0);
	}
	public List<Discount> discountFor(Order order){
		return getValue().discountFor(this,order);
	}
	public boolean isActive() {
		String t = Ut.dateFormat.format(new Date());
		if ( !isEmpty(valid_start) && t.compareTo(valid_start) < 0 ) return false;
		if (!isEmpty(valid_end) && t.compareTo(valid_end) > 0) return false;
		// Besides the date window, the parsed rule's check must pass, for example a day or time
		// pattern.
		return (getValue().check());
	}
	
	public boolean isAuto(){
		return getValue().is_automatic > 0;
	}
	
	public Discount note(String s) {
		note = s;
		return this;
	}
	/**
	 * Lazily parsed rule, filled once by getValue() and reused afterwards.
	 */
	public transient DATA d_value;
	public String id = "0";
	public String valid_start,valid_end,shop_id,title,short_name,note, data,timestamp;
	public List<String> menu_id = new ArrayList<>();
	public Double value,percentage;
	public int type,to_all_shop,qty;
	/**
	 * Cached separately from d_value and always parsed as CHARGES, whatever type is.
	 */
	private transient CHARGES charges;
	public transient List<Discount> group;
	public transient List<Menu> menu = new ArrayList<>();
	
	/**
	 * Type codes index TYPE: 0 maps to DATA, 1 to 6 map to CHARGES, and 7 maps to DiscountGroup.
	 */
	public static final int MIN_AMOUNT = 1;
	public static final int MIN_QTY = 2;
	public static final int ITEM_BONUS = 3;
	public Discount setId(int id) {
		this.id = "" + id;
		return this;
	}
	public CHARGES getCharges() {
		if (charges == null) 
			charges = Ut.parser().fromJson(data, CHARGES.class);
		return charges;
	}
	
	public String getId() {
		return id + ":" + title;
	}
	public CharSequence getTitle() {
		return title;
	}
	public String getshort(){
		return Ut.notNull(short_name, note, title);
	}
	public double getValue(double total) {
		if(value != null) return value;
		try {
			// The modulo keeps any non-negative type in range. For example, type 9 gives index 1,
			// which is CHARGES. A parse failure returns 0.
			return  ((DATA)Ut.parser().fromJson(data,  TYPE[type % TYPE.length])).value(total);
		} catch (Exception e) {
		}
		return 0;
	}
	public double getUncachedValue(double total) {
		try {
			return  ((DATA)Ut.parser().fromJson(data,  TYPE[type % TYPE.length])).value(total);
		} catch (Exception e) {
		}
		// If the rule cannot be parsed, the result falls back to total times the stored
		// percentage.
		return total * percentage;
	}
	public DATA getValue() {
		if(d_value == null){
			d_value = new DATA();
			try {
				DATA parsed = Ut.parser().fromJson(data,  TYPE[type % TYPE.length]);
				if (parsed != null) {
					d_value = parsed;
					// Parsing also overwrites short_name with the rule's short_name.
					short_name = d_value.short_name;
				}
			} catch (Exception e) {
				Log.w("DIS:",Log.getStackTraceString(e));
			}
		}
		return d_value;
	}
	
	
	public G getModel(double total){
		if(value != null)
			return ITEM.i(getshort(), Ut.asCurrency(type == 0 || type == ITEM_BONUS ? -value : value), value);
		try {
			CHARGES t = getCharges();
			double v = t.value(total);
			return ITEM.i(Ut.notNull(t.short_name,getshort()), Ut.asCurrency(v), v);
		} catch (Exception e) {
		}
		return null;
	}
	
	@Override
	public int compareTo(Model another) {
		return another instanceof Discount ? id.compareTo(((Discount)another).id) :  super.compareTo(another);
	}
	
	public double getPercentage() {
		// The stored percentage is used when present. Otherwise the rule's raw figure from
		// getValue(1) is returned.
		return (double) Ut.notNull(percentage, getValue(1));
	}
	
	public Discount getOri(){
		Discount res = (Discount) copy();
		if (percentage == null && data == null) return null;
		// Rebuilds data around the single figure and clears value and percentage, so the copy
		// computes its amount from data again. It returns null when neither percentage nor data
		// exists.
		res.data = "{\"value\":" +  Ut.notNull(percentage, getValue(1)) + "}";
		res.value = null;
		res.percentage = null;
		return res;
	}
	
	public static class DATA implements Serializable {
		public String[] pre;
		public String short_name;
		public int is_automatic = 1;
		public double value;
		public List<Discount> discountFor(Discount model,Order order){
			return new ArrayList<>();
		}
		public double value(double total) {
			Log.w("TAXDIS:", short_name + ":" + value + ":"+ total + ":" + (total * value) + ":"
					+ Ut.round(value > 1 ? value : total * value, Profile.getCurrent().use_comma ? 2 : 0));
			// Example: value 0.1 on a total of 20000 gives 2000, while value 1500 gives 1500 for
			// any total. A value of exactly 1 returns the whole total.
			return value > 1 ? value : total * value;
		}
		public boolean check() {
			// With no pattern list, the rule always applies.
			if(isEmpty(pre)) return true;
			try {
				// Maps Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7. For example, Monday
				// (2) becomes (2+5)%7+1 = 1. Each "u" in pre[0] is replaced by that digit before
				// pre[0] is used as the date format. The formatted result must match one of the
				// regexes in pre[1] onward, so a list holding only the format never matches.
				String d = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1 + "";
				String day = pre[0].replace("u", d);
				String t = new SimpleDateFormat(day).format(new Date());
				for (int i = 1; i < pre.length; i++) {
					if(t.matches(pre[i])) return true;
				}
			} catch (Exception e) {}
			return false;
		}
	}
	/**
	 * The array position is the type code, read through type % TYPE.length.
	 */
	public static final Class<? extends DATA>[] TYPE = new Class [] {DATA.class, CHARGES.class,CHARGES.class,CHARGES.class,CHARGES.class,CHARGES.class,CHARGES.class,DiscountGroup.class};
	
	public static class CHARGES extends DATA {
		public int selectable;
		/**
		 * A null mandatory defers to the MIN_QTY rule in isMandatory.
		 */
		public Integer mandatory;
	}
	
	/**
	 * Row template for getModel results, binding the name field and the formatted amount.
	 */
	public static final G ITEM = new G(R.layout.charges_item, R.id.f_name, R.id.f_content);
	
}
