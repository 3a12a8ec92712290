/*
 * Holds one ordered dish line with its status, payment flag, note and customer code, and turns it
 * into Menus, sync maps and screen text. Status is an ordered int, so checks compare ranges:
 * DELETED < CANCELED < PROCESSING < READY < SEND < END. Void, delete and confirm actions change
 * status, push the line to OrderSync and refresh this view and its parent group. The note is sent
 * as a JSON string and parsed back into noteObj by postProcess.
 */
package com.valdevel.ipos.model;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.bi.Util;
import com.bi.model.Model;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class OrderItem extends Model {
	/**
	 * Order matters: finished means at or below CANCELED or at END or above, and processing means
	 * PROCESSING or READY.
	 */
	public static final int CANCELED=-1, PROCESSING=1, READY=2, SEND=3, DELETED=-2, END=4;
	private static final long serialVersionUID = -1192630439308332L;
	/**
	 * user_id is the profile current when the object is created.
	 */
	public String menu_id, shop_id, shop_name, item_id = Ut.uniqueId(), category_id, category, image, note, timestamp, user_id = Profile.getCurrent().id, cust_id, update_time;
	public int is_paid, status=PROCESSING, no_tax, is_instant;
	public double price, discount;
	@SerializedName("name")
	public String title;
	public Menu.NOTE noteObj = new Menu.NOTE();
	public double tax;
	public boolean is_updated;
	public String id;
	/**
	 * Fields are copied from the menu by merge; the note is a copy carrying the index ix, and id
	 * stays null here.
	 */
	public OrderItem(Menu menu, String cust_id, int is_paid, int ix) {
		this.menu_id = menu.id;
		this.shop_id = menu.shop_id;
		this.cust_id = cust_id;
		this.status = PROCESSING;
		this.is_paid = is_paid;
		timestamp = Util.dateFormat.format(new Date());
		merge(menu);
		this.noteObj = menu.getNote().cpy();
		noteObj.ix = ix;
		this.id = null;
	}
	
	/**
	 * A paid line also ends its status lifecycle.
	 */
	public OrderItem setPaid(){
		is_paid = 1;
		status = END;
		return this;
	}
	
	@Override
	public String getId() {
		// Two lines of the same dish saved at the same timestamp share this id; tempId tells them
		// apart.
		return menu_id+":"+shop_id+":"+timestamp;
	}
	
	public Integer ix;
	public String tempId() {
		// ix is cached from the note the first time it is needed.
		if(ix == null)ix = getNoteObj().ix;
		return menu_id + ":" + shop_id + ":" + timestamp+":"+ix;
	}
	
	@Override
	public int compareTo(Model another) {
		if(another instanceof OrderItem) {
			// Sorted by timestamp string; ties are broken by tempId.
			int ret = timestamp.compareTo(((OrderItem)another).timestamp);
			if(ret == 0) return tempId().compareTo(((OrderItem)another).tempId());
			return ret;
		}
		return super.compareTo(another);
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof OrderItem) return tempId().equals(((OrderItem)o).tempId());
		return super.equals(o);
	}
	
	@Override
	public CharSequence getTitle() {
		// The title is split into at most three pieces, so for "A|B|C|D" the last piece is "C|D".
		return Ut.last(title.split("\\|", 3));
	}
	
	public String gettitle(View v) {
		return Ut.last(title.split("\\|", 3));
	}
	
	public Menu toMenu() {
		Menu m = new Menu();
		m.merge(this);
		m.id = ""+menu_id;
		// order_id points the Menu back to this line.
		m.order_id = ""+getId();
		m.noteObj = noteObj.cpy();
		return m;
	}
	
	public Object addJson() {
		// The note goes out as a JSON string, the form postProcess reads back.
		return Ut.map(new String[]{"menu_id", "shop_id", "cust_id", "status", "user_id", "is_paid", "note", "timestamp"})
		.value(new Serializable[]{menu_id,shop_id,cust_id,status,user_id,is_paid,Ut.parser().toJson(noteObj),timestamp});
	}
	
	public Object editJson() {
		// An edit sends only id, status, cust_id, payment flag and note.
		return Ut.map(new String[]{"id", "status", "cust_id", "is_paid", "note"})
		.value(new Serializable[]{id,status,cust_id,is_paid,Ut.parser().toJson(noteObj)});
	}
	
	@Override
	public int getLayout() {
		return R.layout.kitchen_item;
	}
	
	public void delete(View v) {
		 v.setVisibility(View.GONE);
	}
	
	public String getcust_id(View v) {
		// Prefixed codes are checked before the bare "B" plus number form, so "B/7" is take-away
		// while "B12" shows as a queue number; a plain number such as "12.5" is shown as a dine-in
		// table.
		if(this.cust_id.startsWith("M/")){
			HashMap<String, String> data = getData();
			return Ut.join(" ",Ut.s(R.string.dine_in), data.get("table_no"), data.get("cust_name"));
		} else if(this.cust_id.startsWith("B/")){
			HashMap<String, String> data = getData();
            return Ut.join(" ", Ut.s(R.string.take_away), data.get("queue_no"), data.get("cust_name"));
		} else if(this.cust_id.startsWith("D/")){
			HashMap<String, String> data = getData();
            return Ut.join(" ", Ut.s(R.string.delivery), data.get("cust_name"));
		} else if(this.cust_id.startsWith("O/")){
			HashMap<String, String> data = getData();
			return data.get("order_data")+" " + data.get("cust_name");
		} else if(this.cust_id.startsWith("B") && this.cust_id.substring(1).matches("\\d+(?:\\.\\d+)?"))
			return Ut.s(R.string.no_antrian) + this.cust_id;
		else if(this.cust_id.matches("\\d+(?:\\.\\d+)?"))
			return Ut.s(R.string.dine_in) + " "+this.cust_id;
		return Ut.s(R.string.cust)+this.cust_id;
	}
	
	public HashMap<String, String> getData(){
		return getNoteObj().data;
	}
	
	public void cvoid(View v) {
		// INVISIBLE keeps the space in the row layout for cancelled and deleted lines.
		v.setVisibility(this.status > CANCELED ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void clickcvoid(final View v) {
		// The void needs an admin PIN for this line's shop and a confirmation, then the
		// cancellation is printed.
		Ut.checkPinAdmin(v, shop_id, new Runnable() {
			@Override
			public void run() {
		Util.showConfirmationDialog(v.getContext(), Ut.s(R.string.cancel_order), Ut.s(R.string.yes), Ut.s(R.string.no1), new Util.ReturnInterface<Boolean>() {
			@Override
			public void get(Boolean confirm) {
	    		if(confirm) {
	    			status = CANCELED;
	    			Ut.get(OrderSync.class).update(OrderItem.this);
                    flickerFix();
	    			if(parent != null) parent.updateView();
					IPOS.getCurrentPrinter().printPesanan(Model.getView(), null, Arrays.asList(OrderItem.this));
	    		}
			}
		});
			}
		});
	}
	
	@Override
	public void triggerView(final View view, final Runnable r, boolean async) {
	    super.triggerView(view, r, false);
	}
	
	public void clickdelete(final View v) {
		Ut.checkPinAdmin(v, new Runnable() {
			@Override
			public void run() {
				Util.showConfirmationDialog(v.getContext(), Ut.s(R.string.delete_order), Ut.s(R.string.yes), Ut.s(R.string.no1), new Util.ReturnInterface<Boolean>() {
					@Override
					public void get(Boolean confirm) {
			    		if(confirm) {
			    			// DELETED lines are dropped from OrderGroup.getOrders after the parent
			    			// refreshes.
			    			status = DELETED;
			    			Ut.get(OrderSync.class).update(OrderItem.this);
							updateView();
			    			if(parent != null) parent.updateView();
			    		}
					}
				});
			}
		});
	}
	
	public String getstatus(View view) {
		// CANCELED or below shows batal2, PROCESSING and READY show processing, SEND shows ready,
		// END shows selesai.
		return Ut.s(status<=CANCELED?R.string.batal2:status<SEND?R.string.processing:status==SEND?R.string.ready:R.string.selesai);
	}
	
	public boolean is_finished() {
		return status <= CANCELED || status >= END;
	}
	
	public boolean is_paid() {
		return status >= END || is_paid != 0;
	}
	
	public boolean is_processing() {
		return status > CANCELED && status< SEND;
	}
	
	public void clickconfirm(final View view) {
			// Only PROCESSING lines ask for confirmation; both paths end in changeStatus.
			if(status < READY)
				Ut.confirmDialog(view.getContext(), Ut.s(R.string.ready_order), new Runnable() {
					
					@Override
					public void run() {
						OrderItem.this.changeStatus(view);
					}
				});
			else changeStatus(view);
	}
	
	public void confirm(View v) {
		// Without the kitchen feature the button is removed; with it, the label and background
		// depend on whether the line has reached READY.
		if(Profile.getCurrent().hasFeature("kitchen")) {
			((TextView)v).setText(Ut.s(status < READY ? R.string.ready2 : R.string.krm));
			v.setBackgroundResource(status < READY ? R.drawable.selector_1 : R.drawable.selector_2);
			if(status > CANCELED && status<SEND)v.setVisibility(View.VISIBLE);
			else v.setVisibility(View.INVISIBLE);
		} else v.setVisibility(View.GONE);
	}
	
	public void changeStatus(View view) { 
		// Moves straight to SEND from any status, including PROCESSING.
		this.status = SEND; 
		Ut.get(OrderSync.class).update(this); 
		updateView(); 
		flickerFix();
	}
	
	public String getjam() {
		return Ut.convertTimeStamp(this.timestamp, "HH:mm");
	}
	
	public String gettgl() {
		return Ut.convertTimeStamp(this.timestamp, "dd/MM/yy");
	}
	
	public String gettimestamp() {
		return Ut.convertTimeStamp(this.timestamp, "dd/MM/yy HH:mm");
	}
	
	public String getprice() {
		// Prices are hidden in kitchen mode.
		return Profile.getCurrent().hasFeature("kitchen") ? "" : Util.asCurrency(getPrice());
	}
	
	public String getnote2(View tv){
		if(tv instanceof TextView)((TextView)tv).setTextColor(Color.BLUE);
		if(isEmpty(noteObj)) return "";
		try{return this.noteObj.getNote().trim();
		}catch(Exception ex) {
			// If reading the note fails, a label plus the note object's text is shown.
			return Ut.s(R.string.note2)+noteObj;
		}
	}
	
	public String getnote(View tv){
		if(isEmpty(noteObj)) return " ";
		return this.noteObj.getNote();
	}
	
	public void postProcess() {
		try{
			// A parse failure is logged and the existing noteObj is kept.
			if(!isEmpty(note))
				noteObj = Ut.parser().fromJson(note, Menu.NOTE.class);
		}catch(Exception ex){
			Log.w("PP:", Log.getStackTraceString(ex));
		}
	}
	
	public Menu.NOTE getNoteObj() {
		return Ut.notNull(noteObj, new Menu.NOTE());
	}

	public void mark(View view) {
		if(is_processing()) {
			// fades from green to red over the first hour since the order was placed
			float ret = 0;
			try {
				// For example 30 minutes gives 1800000 / 3600000 = 0.5; the value is capped at 1
				// after an hour and stays 0 if the timestamp cannot be parsed.
				ret = Math.min(1000 * 3600, System.currentTimeMillis() - Ut.dateFormat.parse(this.timestamp).getTime())/(float)(1000 * 3600);
			} catch (Exception e) {
			}
			// The mask sets alpha to 0x77 so the colour is translucent.
			view.setBackgroundColor(Ut.interpolateColor(0xff00ff00, 0xffff0000, ret)&0x77FFFFFF);
		} else view.setBackgroundColor(0xffffffff);
	}

	public double getPrice() {
		return price;
	}
}
