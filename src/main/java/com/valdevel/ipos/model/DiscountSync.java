/*
 * Holds the synced discount list and the category-to-group map, and applies discounts to orders.
 * startUpload fetches discounts and groups through getData, replaces finished sorted by id, and
 * registers this instance with Ut.setInstance, which is where DiscountGroup.group reads group_map
 * from. getAll filters finished by type code and activity, and apply, getList, getMandatory and
 * getNonAutoDiscount build their per-order lists from it. apply and getNonAutoDiscount remove
 * existing bonus lines from the order before evaluating, so free items are regenerated on each
 * pass.
 */
package com.valdevel.ipos.model;

import android.util.Log;
import android.view.View;

import com.bi.util.ListConnector;
import com.bi.util.SimpleReceiver;
import com.valdevel.ipos.API;
import com.valdevel.ipos.App;
import com.valdevel.ipos.UCls;
import com.valdevel.ipos.Ut;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DiscountSync extends SyncModel<Discount> {
	/**
	 * Static and sticky: once a mandatory discount has been seen, a later empty mandatory list is
	 * logged as TAX:MISSING.
	 */
	public static boolean hasTax=false;
	
	/**
	 * Category id to group id; a category listed in several groups keeps the last group seen.
	 */
	public HashMap<String, String> group_map = new HashMap<String, String>();
	
	public List<UCls> group	= new ArrayList<UCls>();

	@Override
	protected List<Discount> getData(ArrayList<Discount> data, ArrayList<Discount> updated) {
		List<Discount> list = API.DISCOUNT.request();
		if(list != null){
			// Removes duplicates as defined by Discount equality; the order this gives up is
			// restored by the later id sort.
			HashSet<Discount> set = new HashSet<Discount>(list);
			list = new ArrayList<Discount>(set);
		}

		List<UCls> list2	= API.GROUP.request();
		// Groups are replaced only when the request returns a list, so a failed fetch keeps the
		// previous mapping.
		if(list2 != null){
			group.clear();
			group.addAll(list2);

			group_map.clear();
			for(UCls cls: list2){
				if(isEmpty(cls.list))continue;
				for(String id: cls.list){
					group_map.put(id, cls.id);	
				}
			}
		}
		
		return list;
	}

	@Override
	protected String getTime(Discount data) {
		return null;
	}
	@Override
	protected void remove(View itemView, Discount data) {}

	@Override
	public boolean startUpload() {
		// Snapshots taken before the fetch ensure that only entries present at the start are
		// removed afterwards.
		ArrayList<Discount> pending_prev = new ArrayList<Discount>(pending);
		ArrayList<Discount> updated_prev = new ArrayList<Discount>(updated);
		
		List<Discount> list = getData(pending, updated);
		if(!isEmpty(list)){
			
			// getTime always returns null here, so timestamp becomes null.
			timestamp = getTime(list.get(0));
			
			synchronized (finished) {
				finished.clear();
				finished.addAll(0, list);
			}
			
			Collections.sort(finished, ID_COMPARATOR);
		}
		
		// A null list means the request failed, so CONNECTION false is broadcast; an empty list
		// still succeeds but leaves finished unchanged.
		if(list != null){
			
			pending.removeAll(pending_prev);
			updated.removeAll(updated_prev);
			updateView();
	
			Ut.setInstance(this);
			
			SimpleReceiver.broadcast(App.baseContext, "CONNECTION", true);
			
			return true;
		}else{
			SimpleReceiver.broadcast(App.baseContext, "CONNECTION", false);
			return false;
		}
	}

	public List<Discount> getList(int autos){
		ListConnector<Discount> data	= new ListConnector<Discount>();
		for(Discount dis: getAll(autos)){
			data.add(dis);
		}

		return data;
	}
	
	public List<Discount> getMandatory(boolean optional){
		ListConnector<Discount> data	= new ListConnector<Discount>();

		// Type 1 and 2 discounts are considered only when the profile's tax_type is 0; otherwise
		// the list stays empty.
		int ptax = Profile.getCurrent().tax_type;
		if(ptax == 0){
			for(Discount dis: getAll(1, 2)){
				if(optional ? !dis.isMandatory() : dis.isMandatory()){
					data.add(dis);
				}
			}
		}
		
		if(!optional){
			if(!SyncModel.isEmpty(data))
				hasTax = true;
			
			if(hasTax && SyncModel.isEmpty(data)){
				try{
					// Thrown and caught immediately only to capture a stack trace for the log.
					throw new Exception();
				}catch(Exception err){
					try{
						Profile profile = Profile.getCurrent();
						App.log("TAX:MISSING", Ut.map(new String[]{"user", "data", "error"})
								.value(new String[]{profile.username+"/"+profile.c_name+"@"+profile.email, 
										Ut.parser().toJson(finished),
										Log.getStackTraceString(err)}), 1);
					}catch(Exception err2){
						App.log("TAX:MISSING:2", Ut.map(new String[]{"error"})
								.value(new String[]{Log.getStackTraceString(err2)}), 1);
					}
				}
			}
		}
		
		return data;
	}

	public List<Discount> apply(Order order){

		// Rebuilt on every call from the active type 0 discounts.
		order.li = getList(0);

		ListConnector<Discount> data	= new ListConnector<Discount>();
		Iterator<Menu> iterator	= order.order.iterator();
		while(iterator.hasNext()){
			if(iterator.next().is_bonus)iterator.remove();
		}

		for(Discount dis: getAll(7)){
			Discount.DATA ds	= dis.getValue();
			Log.w("DIS:M:", dis + ":"+ds.is_automatic);
			if(ds.is_automatic > 0){
				// Automatic type 7 discounts collect their results, and their generated bonus
				// lines are appended to the order.
				data.addAll(ds.discountFor(dis, order));
				if(!isEmpty(dis.menu))order.order.addAll(dis.menu);
			}else{
				dis.group	= dis.discountFor(order);
				if(!isEmpty(dis.group)){
					// Manual discounts that apply are added to order.li as copies, each given its
					// own menu list rather than sharing dis2's original list.
					Discount dis2	= (Discount) dis.copy();
					dis2.menu		= new ArrayList<Menu>(dis2.menu);
					order.li.add(dis2);
				}
			}
		}

		Log.w("DIS:1:", data+"");
		order.discountauto.clear();
		order.discountauto.addAll(data);
		return data;
	}

	public List<Discount> getAll(Integer... params){
		List<Discount> data	= new ArrayList<Discount>();
		List<Integer> arrays	= Arrays.asList(params);
		for(Discount dis: finished){
			String valid_start = dis.valid_start;
			String now = Ut.dateFormat.format(new Date());
			Log.w("MTAX:", valid_start+":"+now+":"+dis.valid_end+":"+dis.isActive());
			// Empty params accept every type; since && binds before ||, inactive discounts are
			// skipped in either case.
			if(!isEmpty(arrays) && !arrays.contains(dis.type) || !dis.isActive())continue;
			data.add(dis);
		}

		return data;
	}

	/**
	 * Like apply's manual branch, but it returns the discounts themselves, not copies, and leaves
	 * discountauto untouched.
	 */
	public List<Discount> getNonAutoDiscount(Order order){
		ListConnector<Discount> data	= new ListConnector<Discount>();

		List<Discount> autos	= getList(0);
		data.addAll(autos);

		List<Menu> bonus	= new ArrayList<Menu>();
		for(Menu menu: order.order){
			if(menu.is_bonus)bonus.add(menu);
		}

		order.order.removeAll(bonus);
		for(Discount dis: getAll(7)){
			if(!dis.isAuto()){
				dis.group	= dis.discountFor(order);
				if(!isEmpty(dis.group)){
					data.add(dis);
				}
			}
		}

		return data;
	}
}
