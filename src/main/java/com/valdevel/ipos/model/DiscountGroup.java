/*
 * Works out an automatic promotion's result for an order from a tiered rule. discountFor picks the
 * matching mode (group, category, item or bill) from the outer rule's trigger_type. Each mode
 * walks the tiers in list.data and sends each tier that qualifies to bonus, which turns bonus_type
 * into free items or a money amount through the shared parent Discount p. Every tier gets p before
 * bonus runs, and bonus writes into p.menu, p.menu_id and p.short_name. Tiers are evaluated in
 * order, so units charged to an earlier tier in smap cannot fund a later one.
 */
package com.valdevel.ipos.model;

import android.util.Log;

import com.bi.model.Model;
import com.bi.util.ListMap;
import com.bi.util.SummaryMap;
import com.valdevel.ipos.Ut;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DiscountGroup extends Discount.DATA {
	public String qty;
	/**
	 * Cap read as a number: free item count for item and same_item, money ceiling for nominal and
	 * persen.
	 */
	public String max;
	/**
	 * Minimum total value of the matched order lines a tier needs before it applies; empty or
	 * unparsable means 0.
	 */
	public String min;
	
	public String bonus_type;
	/**
	 * Free item ids for the item bonus type; for nominal and persen only the first entry is read,
	 * as an amount or fraction.
	 */
	public List<String> bonus;
	public List<String> bonus_name;

	public String trigger_type;
	/**
	 * Ids that must be present, where repeats raise the needed multiplicity; in bill mode the
	 * first entry is the bill amount threshold.
	 */
	public List<String> trigger;
	
	public List<DiscountGroup> data;
	/**
	 * Outer rule whose trigger_type, bonus_type and tiers (its data) drive discountFor.
	 */
	public DiscountGroup list;

	/**
	 * Parent discount that receives the generated bonus lines and matched uuids; transient, so it
	 * is excluded from serialization.
	 */
	public transient Discount p;

	@Override
	public List<Discount> discountFor(Discount discount, Order order){
		try{
			this.p	= discount;
			// Bonus lines from an earlier evaluation are dropped so repeated calls do not pile up
			// free items.
			this.p.menu.clear();

			Log.w("DIS:N:", list.trigger_type+":"+list.data);
			if("group".equals(list.trigger_type)){
				return group(order);
			}

			if("category".equals(list.trigger_type)){
				return category(order);
			}

			if("item".equals(list.trigger_type)){
				return item(order);
			}

			if("bill".equals(list.trigger_type)){
				return bill(order);
			}
		}catch(Exception err){
			Log.w("DIS:", Log.getStackTraceString(err));
		}
		// Reached when no trigger type matches or any mode throws, for example Collections.min on
		// a tier with an empty trigger list.
		return super.discountFor(discount, order);
	}

	/**
	 * Keys order quantities by category, and also pools every eligible line under "-1" so a
	 * trigger of "-1" matches any category.
	 */
	public List<Discount> category(Order order){
		List<Discount> data	= new ArrayList<Discount>();
		ListMap<String, Menu> cmap	= new ListMap<String, Menu>();
		SummaryMap<String, Integer> qmap	= new SummaryMap<String, Integer>();
		for(Menu menu: order.getCleanOrder()){
			// Bonus lines are excluded so free items cannot trigger further promotions.
			if(!menu.is_bonus && menu.isMenu()){
				cmap.add(menu.category_id, menu);
				qmap.add(menu.category_id, menu.qty);

				cmap.add("-1", menu);
				qmap.add("-1", menu.qty);
			}
		}

		SummaryMap<String, Integer> smap	=  new SummaryMap<String, Integer>();
		for(DiscountGroup dis: list.data){
			dis.p	= p;
			SummaryMap<String, Integer> tmap	= new SummaryMap<String, Integer>();
			// Counts how often each id appears; trigger ["A","A","B"] gives A→2, B→1.
			for(String id: dis.trigger){
				tmap.add(id, 1);
			}

			int count	= 0;
			Map<String, Integer> used		= new SummaryMap<String, Integer>();
			for(String key: tmap.keySet()){
				// Complete sets still available for this key: ordered minus already charged,
				// divided by multiplicity; A ordered 5, none charged, needing 2, gives 2.
				used.put(key, (qmap.get(key)-smap.get(key)) / tmap.get(key));
			}

			// The scarcest key limits how many times the tier applies.
			count	= (Integer) Collections.min(used.values());

			Log.w("DIS:CAT:"+p.id, list.bonus_type+":"+dis.max+":"+dis.min+":"+count+":"+qmap+":"+tmap);

			if(count <= 0)continue;
			
			List<Menu> mlist	= new ArrayList<Menu>();
			for(String key: tmap.keySet()){
				// All order lines of the matched keys are included, so total covers their full
				// value, not only the units used.
				mlist.addAll(cmap.get(key));
			}

			double total		= 0;
			for(Menu child: mlist){
				total	+= child.getTotal();
			}

			double min	= 0;
			try{
				if(!Model.isEmpty(dis.min))
					min	= Math.max(min, Double.valueOf(dis.min));
			}catch(Exception err){}

			if(total >= min){

				// Each key is charged the applied set count times its multiplicity (count 2, needing
				// 2, is charged 4), and only when the tier passes the minimum.
				for(String key: used.keySet()){
					smap.add(key, count * tmap.get(key));
				}

				data.addAll(dis.bonus(list.bonus_type, order, total, mlist, count));
			}
		}

		return data;
	}

	/**
	 * A tier applies when the order's discount sum reaches its threshold, and count is how many
	 * times it does; a sum of 250 against a threshold of 100 gives 2.
	 */
	public List<Discount> bill(Order order){
		List<Discount> data	= new ArrayList<Discount>();

		Double min			= order.getSumDiscount();

		for(DiscountGroup dis: list.data){
			dis.p	= p;
			double trig	= Double.valueOf(dis.trigger.get(0));

			Log.w("DIS:BILL:"+p.id, list.bonus_type+":"+(min >= trig)+":"+min+":"+trig);
			if(min >= trig){
				data.addAll(dis.bonus(list.bonus_type, order, min, order.getOrder(), (int) (min / trig)));
			}
		}

		return data;
	}

	/**
	 * Turns one qualifying tier into discounts on p; qty arrives as the number of times the tier
	 * applied and is reshaped per bonus type.
	 */
	public List<Discount> bonus(String type, Order order, double total, List<Menu> mlist, int qty){
		List<Discount> data	= new ArrayList<Discount>();

		// Records which order lines earned the bonus on the parent discount.
		for(Menu menu: mlist)p.menu_id.add(menu.uuid());
		
		if(!Model.isEmpty(this.short_name))
			p.short_name	= this.short_name;

		if("item".equals(type)){
			List<Menu> menu	= new ArrayList<Menu>();
			try{
				// The free quantity is the set count, capped by max.
				if(!Model.isEmpty(max))
					qty	= Math.min(qty, Double.valueOf(max).intValue());
			}catch(Exception err){}

			SummaryMap<Menu, Integer> bonusQty	= new SummaryMap<Menu, Integer>();
			List<Menu> list	= new ArrayList<Menu>();
			double total2	= 0;
			for(int i=0;i < bonus.size();i++){
				Menu sub	= Ut.get(Order.class).getMenuById(bonus.get(i), mlist.get(0).shop_id);
				if(sub == null){
					// Ids not found in the menu become a relabelled copy of the first matched
					// line, using bonus_name or "Bonus Item" as the title.
					sub	= mlist.get(0).copy();
					String title	= "";
					if(!Model.isEmpty(bonus_name) && bonus_name.size() > i)title	= bonus_name.get(i);
					if(Model.isEmpty(title))title	=  "Bonus Item";
					sub.set(bonus.get(i), "Free "+title, qty);
				}else{
					sub.title	= "Free "+sub.gettitle(null);
					sub.qty		= qty;
					sub.is_bonus	= true;
					// Adding the running list size keeps the uuids distinct when the same item is
					// listed twice.
					sub.uuid	= sub.id +"|"+ sub.uuid() + list.size();
					// Only items resolved from the menu add their price to the bonus value.
					total2		+= sub.getPrice() * sub.qty;
				}

				list.add(sub);
				bonusQty.add(sub, qty);
			}

			for(Map.Entry<Menu, Integer> entry: bonusQty.entrySet()){
				entry.getKey().qty		= entry.getValue();
				menu.add(entry.getKey());
			}

			p.menu.addAll(menu);
			// The third argument is 1 when the free items carry value, otherwise 0.
			data.addAll(p.getFor(list, total2, total2 > 0 ? 1: 0));
		}

		if("same_item".equals(type)){
			List<Menu> menu	= new ArrayList<Menu>();
			int mmax	= Integer.MAX_VALUE;
			try{
				if(!Model.isEmpty(max))mmax	= Math.min(mmax, Double.valueOf(max).intValue());
			}catch(Exception err){}

			// A max of zero or less means no cap.
			if(mmax <= 0)mmax	= Integer.MAX_VALUE;

			try{
				// this.qty sets the free units per trigger set, at least 1; if it is absent, the
				// caller's set count is used.
				if(!Model.isEmpty(this.qty))
					qty	= Math.max(1, Double.valueOf(this.qty).intValue());
			}catch(Exception err){}

			double total2	= 0;
			for(int i=0;i < mlist.size();i++){
				Menu sub	= mlist.get(i).copy();
				sub.noteObj	= null;
				
				// Lines with fewer units than the trigger list size cannot form a set and earn
				// nothing.
				if(sub.qty < trigger.size())continue;

				double amount	= sub.getPrice();

				// With a trigger size of 2, a line quantity of 5 and this.qty of 1, the line earns
				// 2 free units, capped by mmax.
				sub.qty	= Math.min(mmax, (sub.qty / trigger.size()) * qty);
				sub.title	= "Free "+sub.gettitle(null);
				sub.is_bonus	= true;
				sub.uuid		= sub.id +"|"+ sub.uuid() + menu.size();
				total2			+= amount * sub.qty;

				menu.add(sub);
			}

			p.menu.addAll(menu);
			data.addAll(p.getFor(menu, total2, total2 > 0 ? 1:0));
		}else if("nominal".equals(type)){
			// Fixed amount per applied set: 5000 for each of 2 sets gives 10000, then capped by
			// max truncated to an int.
			double total2	= Double.valueOf(bonus.get(0)) * qty;

			try{
				if(!Model.isEmpty(max))
					total2	= Math.min(total2, Double.valueOf(max).intValue());
			}catch(Exception err){}
			
			// The share passed on is the discount amount divided by the matched total.
			data.addAll(p.getFor(mlist, total2, total2 / total));
		}else if("persen".equals(type)){
			// bonus[0] is a fraction of the matched total: 0.1 of 200 gives 20, capped by max.
			double total2	= Double.valueOf(bonus.get(0)) * total;

			try{
				if(!Model.isEmpty(max))
					total2	= Math.min(total2, Double.valueOf(max));
			}catch(Exception err){}

			data.addAll(p.getFor(mlist, total2, total2 / total));
		}

		return data;
	}

	/**
	 * Same tier logic as category, but keyed by menu id, with no isMenu filter and no "-1" pool.
	 */
	public List<Discount> item(Order order){
		List<Discount> data	= new ArrayList<Discount>();
		ListMap<String, Menu> cmap	= new ListMap<String, Menu>();
		SummaryMap<String, Integer> qmap	= new SummaryMap<String, Integer>();
		for(Menu menu: order.getCleanOrder()){
			if(!menu.is_bonus){
				cmap.add(menu.id, menu);
				qmap.add(menu.id, menu.qty);
			}
		}
		SummaryMap<String, Integer> smap		=  new SummaryMap<String, Integer>();
		for(DiscountGroup dis: list.data){
			dis.p	= p;
			SummaryMap<String, Integer> tmap	= new SummaryMap<String, Integer>();
			for(String id: dis.trigger){
				tmap.add(id, 1);
			}

			int count	= 0;
			Map<String, Integer> used	= new SummaryMap<String, Integer>();
			for(String key: tmap.keySet()){
				used.put(key, (qmap.get(key)-smap.get(key)) / tmap.get(key));
			}

			count	= (Integer) Collections.min(used.values());

			Log.w("DIS:ITM:"+p.id, list.bonus_type+":"+dis.max+":"+dis.min+":"+count+":"+qmap+":"+tmap+":"+used+":"+smap);

			if(count <= 0)continue;
			
			List<Menu> mlist	= new ArrayList<Menu>();
			for(String key: tmap.keySet()){
				mlist.addAll(cmap.get(key));
			}

			double total		= 0;
			for(Menu child: mlist){
				total	+= child.getTotal();
			}

			double min	= 0;
			try{
				if(!Model.isEmpty(dis.min))
					min	= Math.max(min, Double.valueOf(dis.min));
			}catch(Exception err){}

			Log.w("DIS:MIN:", min+":"+total);

			if(total >= min){
				for(String key: used.keySet()){
					smap.add(key, count * tmap.get(key));
				}

				data.addAll(dis.bonus(list.bonus_type, order, total, mlist, count));
			}
		}

		return data;
	}

	/**
	 * Same tier logic as category, but keyed by the group that DiscountSync.group_map assigns to
	 * each line's category.
	 */
	public List<Discount> group(Order order){
		List<Discount> data	= new ArrayList<Discount>();
		ListMap<String, Menu> cmap	= new ListMap<String, Menu>();
		SummaryMap<String, Integer> qmap	= new SummaryMap<String, Integer>();
		DiscountSync disync 	= Ut.get(DiscountSync.class);
		for(Menu menu: order.getCleanOrder()){
			if(!menu.is_bonus && menu.isMenu()){
				// Categories missing from group_map get a null key from the HashMap lookup.
				cmap.add(disync.group_map.get(menu.category_id), menu);
				qmap.add(disync.group_map.get(menu.category_id), menu.qty);
			}
		}

		SummaryMap<String, Integer> smap	=  new SummaryMap<String, Integer>();
		for(DiscountGroup dis: list.data){
			dis.p	= p;
			SummaryMap<String, Integer> tmap	= new SummaryMap<String, Integer>();
			for(String id: dis.trigger){
				tmap.add(id, 1);
			}

			int count	= 0;
			Map<String, Integer> used	= new SummaryMap<String, Integer>();
			for(String key: tmap.keySet()){
				used.put(key, (qmap.get(key)-smap.get(key)) / tmap.get(key));
			}

			count	= (Integer) Collections.min(used.values());

			Log.w("DIS:GRP:"+p.id, list.bonus_type+":"+dis.max+":"+dis.min+":"+count+":"+qmap+":"+tmap);

			if(count <= 0)continue;
			
			List<Menu> mlist	= new ArrayList<Menu>();
			for(String key: tmap.keySet()){
				mlist.addAll(cmap.get(key));
			}

			double total		= 0;
			for(Menu child: mlist){
				total	+= child.getTotal();
			}

			double min	= 0;
			try{
				if(!Model.isEmpty(dis.min))
					min	= Math.max(min, Double.valueOf(dis.min));
			}catch(Exception err){}

			if(total >= min){
				for(String key: used.keySet()){
					smap.add(key, count * tmap.get(key));
				}

				data.addAll(dis.bonus(list.bonus_type, order, total, mlist, count));
			}
		}

		return data;
	}

	/**
	 * Values above 1 are absolute amounts, and others are fractions of total: 0.1 with a total of
	 * 200 gives 20.
	 */
	public double value(int total){
		return this.value > 1 ? this.value : total * this.value;
	}
}
