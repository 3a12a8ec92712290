/*
 * Holds one stock adjustment record whose id and timestamp are both set from the current date when
 * it is created. Its getters reformat that timestamp into time, date and combined strings, and
 * render the description and the change list as HTML. gettype wires a spinner so that the selected
 * position shows one of three option views, then returns the three labels. The desc, vendor and
 * shop getters return timelines keyed by the current profile id.
 */
package com.valdevel.ipos.model;

import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bi.Util;
import com.bi.model.Model;
import com.bi.util.ListConnector;
import com.valdevel.ipos.API;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class StockItem extends Model {
	public String id, operator, description, type, timestamp;
	public List<StockChange> changes;
	
	public StockItem() {
		timestamp = Util.dateFormat.format(new Date());
		// The id reuses the formatted creation time, so the title and the id both show when the
		// item was made.
		id = timestamp;
	}
	
	@Override
	public CharSequence getTitle() {
		return id;
	}
	
	public String getname() {
		return operator;
	}
	
	public String getdescription() {
		return description + " "; 
	}
	public String getjam() {
		return Ut.convertTimeStamp(timestamp, "HH:mm");
	}
	public String gettgl() {
		return Ut.convertTimeStamp(timestamp, "dd/MM/yy");
	}
	public String getwaktu() {
		return Ut.convertTimeStamp(timestamp, "dd/MM/yy\nHH:mm");
	}
	public CharSequence getjumlah() {
		// The red note line is added only when there is a description; the change lines follow,
		// separated by HTML line breaks.
		String desc_str = isEmpty(description) ? "" : "<font color='#f80023'>Catatan : " + description + "</font><br/>";
		return Html.fromHtml(desc_str + Ut.join(changes, "<br/>"));
	}
	
	public Object gettype(View view) {
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> list, View item, int position, long id) {
					// Positions 0, 1 and 2 each turn on exactly one option view and hide the other
					// two; any other position hides all three.
					updateView(R.id.opsi_1, position == 0);
					updateView(R.id.opsi_2, position == 1);
					updateView(R.id.opsi_3, position == 2);
				}
				@Override public void onNothingSelected(AdapterView<?> list) {}
			});
		}
		return Arrays.asList(new String[]{Ut.s(R.string.st), Ut.s(R.string.pb), Ut.s(R.string.thq)});
	}
	
	@Override
	public String getId() {
		return id;
	}
	public Object getdesc(final View view) {
		return ListConnector.getTimeline(API.INVENTORY, "INVENTORY" + Profile.getCurrent().id);
	}
	public Object getvendor_desc(final View view) {
		return ListConnector.getTimeline(API.VENDOR, "VENDOR" + Profile.getCurrent().id);
	}

	public Object getshop_id(final View view) {
		return ListConnector.getTimeline(API.SETTING, "SETTING:" + Profile.getCurrent().id);
	}
	
	public void date(View view) {
		setDate((TextView) view, new Date(), null);
	}
	
	public static class StockChange {
		public String name;
		public String count;
		@Override
		public String toString() {
			// The count string is parsed as a double and truncated, so "2.7" becomes 2. The sign
			// picks the added or reduced label, and Math.abs prints the size: "-3" gives the
			// reduced label and 3.
			int count = Double.valueOf(this.count).intValue();
			// With a split limit of 3, "a|b|c|d" yields ["a","b","c|d"], so the shown name is
			// "c|d". An empty name is used as is.
			return (!Model.isEmpty(name) ? Ut.last(name.split("\\|", 3)) : name)
					+ " " + Ut.s(count > 0 ? R.string.ditambahkan : R.string.dikurangi)
					+ " " + Math.abs(count);
		}
	}
}
