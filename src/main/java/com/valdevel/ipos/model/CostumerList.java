/*
 * Lists the current profile's members from a timeline keyed by "GET_MEMBER:" plus the profile's
 * c_name, and opens the edit dialog for new members. Each row passes its Costumer to an optional
 * onClick callback. The dialog d is kept so that Costumer.send can dismiss it after a save and
 * reload the same timeline key.
 */
package com.valdevel.ipos.model;

import android.app.Dialog;
import android.view.View;

import com.bi.Util;
import com.bi.model.Model;
import com.bi.model.Models;
import com.bi.util.ListConnector;
import com.valdevel.ipos.API;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.util.List;

public class CostumerList extends Models<Costumer> {
	/**
	 * The transient fields are left out of serialization. d is read by Costumer.send to close the
	 * form after a save.
	 */
	public transient Dialog d;
	public transient Util.ReturnInterface<Costumer> onClick;

	public CostumerList() {
		super(Ut.s(R.string.member), R.layout.member_listview,
				new ListConnector<Costumer>().setTimeline(API.GET_MEMBER, "GET_MEMBER:" + Profile.getCurrent().c_name));
	}
	
	public void clickadd(View v){
		Costumer c = new Costumer();
		// Setting the parent lets the new Costumer refresh this list and close d once it is saved.
		c.setParent(this);
		ListConnector<Costumer> lc = getTimeline();
		// An empty timeline gets an adapter callback that calls updateView. Otherwise the callback
		// is cleared.
		if(isEmpty(lc))
			lc.setAdapter(new Util.ReturnInterface() {
				@Override
				public void get(Object obj) {
					updateView();
				}
			});
		else lc.setAdapter((Util.ReturnInterface) null);
		d = Ut.createDialog(v.getContext(), c, R.layout.edit_costumer, "");
	}

	public boolean getreload(View v) {
		return false;
	}
	public void clickreload(View v) {
		Ut.loadTask(v.getContext(), new Runnable() {
			@Override
			public void run() {
				// The extra true argument separates this user-triggered reload from the plain
				// reload in reloadItem. It runs inside loadTask.
				getTimeline().setTimeline(API.GET_MEMBER, "GET_MEMBER:" + Profile.getCurrent().c_name, true);
			}
		}, (byte) 2);
	}
	
	public CostumerList reloadItem(){
		getTimeline().setTimeline(API.GET_MEMBER, "GET_MEMBER:" + Profile.getCurrent().c_name);
		return this;
	}

	public void setOnClick(Util.ReturnInterface<Costumer> onClick) {
		this.onClick = onClick;
	}

	@Override
	protected boolean overrideChild(View v, int position, Model item, int top, List<? extends Model> list) {
		// Only Costumer rows get the click listener. The base overrideChild still runs for every
		// row.
		if (item instanceof Costumer) {
			setField(v, R.id.item, new View.OnClickListener() {
				public void onClick(View v) {
					if(CostumerList.this.onClick != null)
						CostumerList.this.onClick.get((Costumer)item);
				}
			});
		}
		return super.overrideChild(v, position, item, top, list);
	}
	
}
