/*
 * Shows the stock history list by plugging StockItem into SyncModel. Each sync sends only the last
 * stored timestamp, while the list shows pending items first and then the finished ones.
 */
package com.valdevel.ipos.model;

import android.view.View;

import com.bi.model.Model;
import com.valdevel.ipos.API;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.util.ArrayList;
import java.util.List;

public class StokLog extends SyncModel<StockItem> {

	public StokLog() {
		super(Ut.s(R.string.riwayat_stok), R.layout.stock_list);
	}
	
	@Override
	protected String getTime(StockItem item) {
		return item.timestamp;
	}

	@Override
	protected List<StockItem> getData(ArrayList<StockItem> pending, ArrayList<StockItem> updated) {
		// An empty timestamp is sent as null, so the first request carries no starting time. The
		// pending and updated arguments are not used here.
		return (List) API.SYNC_STOCK.set("timestamp", isEmpty(timestamp) ? null : timestamp).request();
	}
	@Override
	public ArrayList<StockItem> getlist() {
		ArrayList<StockItem> list = new ArrayList<StockItem>();
		// Pending is copied under the same lock that SyncModel uses for its changes; finished is
		// read outside that lock.
		synchronized (this) { for(StockItem item : pending) list.add(item); }
		for(StockItem item : finished) list.add(item);
		return list;
	}

	@Override
	protected boolean overrideChild(View li, int resId, Model item, int pos, List<? extends Model> list) {
		// Returning false without calling super leaves the delete button that SyncModel would wire
		// unset.
		return false;
	}
	@Override protected void remove(View view, StockItem data) {}
	
	public boolean getadd(View view) {
		return false;
	}
}
