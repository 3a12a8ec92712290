/*
 * Models a shop member that a dialog form reads and writes through its get and click methods, and
 * saves through the member-edit API. card_no, membership_code and note are not sent as separate
 * fields. send packs them, with the other form values, into a JSON string kept in address, and
 * getData unpacks that string back into the fields before the form is bound. addJson and editJson
 * upload a picked image first, so the returned avatar name goes into the payload. After a
 * successful save, a CostumerList parent reloads its member timeline and closes its dialog.
 */
package com.valdevel.ipos.model;

import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.bi.Request;
import com.bi.Util;
import com.bi.model.Model;
import com.valdevel.ipos.API;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.io.File;
import java.util.HashMap;

public class Costumer extends Model {
	public String name, timestamp,avatar, id, phone, email;
	public String card_no, address, note, membership_code;
	public Integer status;
	public double balance;
	public Double buy_total;
	public Integer buy_count;
	
	/**
	 * The address JSON comes from a copy of data without avatar and name, so it still holds phone,
	 * email and every other form value. card_no, membership_code and note are then removed from
	 * data itself, which leaves the packed address as their only carrier.
	 */
	protected void send(View v, View p, HashMap<String, Object> data) {
		HashMap<String, Object> copy = new HashMap<>(data);
		copy.remove("avatar");
		copy.remove("name");
		address = Ut.parser().toJson(copy);
		data.remove("card_no");
		data.remove("membership_code");
		data.remove("note");
		API.EDIT_MEMBER.set(data).set("id", id).set("address", address).requestAsync(v.getContext(), new Util.ReturnInterface<Request.Status>() {
			@Override
			public void get(Request.Status obj) {
				if(Request.Status.success(obj, true)){
					try {
						// Any failure while refreshing the parent is swallowed, so a saved edit
						// raises no error here.
						if(Costumer.this.parent instanceof CostumerList){
							((CostumerList)Costumer.this.parent).getTimeline().setTimeline(API.GET_MEMBER, "GET_MEMBER:" + Profile.getCurrent().c_name);
							((CostumerList)Costumer.this.parent).d.dismiss();
						}
					} catch(Throwable th){}
				}
			}
		},2);
	}
	
	/**
	 * A zero or negative balance gives an empty string, so no credit label is shown.
	 */
	public String getbalance(){
		return balance > 0 ? "credit : " + Ut.asCurrency(balance) : "";
	}

	/**
	 * Example: name "Ana", card_no "7", phone "08" gives "Ana (7)\nPhone : 08". Without a card
	 * number the first line ends in a trailing space.
	 */
	public CharSequence getTitle() {
		return name + " " + (card_no != null ? "(" + card_no + ")" : "") + (phone != null ? "\nPhone : " +  phone : "");
	}
	public String getDescription() {
		// A null total is stored as 0 on the object before it is formatted.
		if(isEmpty(buy_total)) buy_total = 0D;
		return Ut.s(R.string.pmbl_trs, Ut.asCurrency(buy_total), "" + buy_count);
	}
	public String getaction_name(View v) {
		// An empty id means the record is not saved yet, so the action reads as a new member.
		return Ut.s(isEmpty(id) ? R.string.member_baru : R.string.edit_member);
	}
	
	public Object geticon(){
		// avatar holds only a file name, which is joined to the current profile's image_url. With
		// no avatar, the default drawable resource is returned instead.
		return isEmpty(avatar) ? R.drawable.ic_default_profil_pict: Profile.getCurrent().image_url + avatar;
	}
	public Object getavatar(){
		return isEmpty(avatar) ? null : Profile.getCurrent().image_url + avatar;
	}
	public Object getcard_no(View v) {
		// Editable inputs get the raw value so they stay blank when it is null. Display views get
		// "-" instead.
		return  (v instanceof EditText) ? card_no : Ut.notNull(card_no, "-");
	}
	public Object getname(View v){
		return  (v instanceof EditText) ? name :  Ut.notNull(name, "-");
	}
	/**
	 * address is unpacked before super.getData so the card, membership and note fields are set
	 * when the base class binds the view. If parsing fails, their earlier values are kept.
	 */
	public boolean getData(View v,int obj){
		try {
			Costumer m  = Ut.parser().fromJson(address, Costumer.class);
			card_no = m.card_no;
			membership_code = m.membership_code;
			note = m.note;
		} catch (Exception e) {}
		boolean res =  super.getData(v, obj);
		setField(v, R.id.no_hp, Ut.notNull(phone, "-"));		
		setField(v, R.id.trans, Ut.notNull(buy_count, "-"));		
		setField(v, R.id.nominal, buy_total != null ? Ut.asCurrency(buy_total, "") : "-");		
		return res;
	}
	
	public Object addJson() {
		// The upload result replaces avatar, and image is cleared so a later call does not upload
		// the same file again.
		if(image != null && image.exists()){
			avatar = (String) API.UPLOAD.set("cache",image).request();
			image = null;
		}
		return Ut.map("name", "avatar", "address", "phone", "email", "status").value(name,avatar, address, phone, email, status);
	}
	
	public Object editJson() {
		if(image != null && image.exists()){
			avatar = (String) API.UPLOAD.set("cache",image).request();
			image = null;
		}
		return Ut.map("id", "name", "avatar", "address", "phone", "email", "status").value(id, name,avatar, address, phone, email, status);
	}
	/**
	 * Picture waiting to be uploaded. addJson and editJson consume it and then clear it.
	 */
	public File image;
	public void clickopen_galery(View v) {
		try { 
			// The avatar view is searched for outward from the button's parent, and its current
			// size is passed along as the target image size.
			View view = Ut.findNearest(v.getParent(), R.id.avatar);
			openGallery(view, view.getWidth(), view.getHeight());
			Log.w("RES:TAGS:" ,  "" + view);
		} catch (Exception e) {
			Log.w("RES:TAGS:" ,  "" + Log.getStackTraceString(e));
		}
	}
	public void clickopen_camera(View v) {
		View view = Ut.findNearest(v.getParent(), R.id.avatar);
		takePicture(view, view.getWidth(), view.getHeight());
	}
}
