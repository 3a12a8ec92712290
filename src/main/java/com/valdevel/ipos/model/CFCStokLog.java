/*
 * Keeps the stock movements and syncs them with the server through SyncModel. getData sends each
 * new item to CFC_ADD_STOCK separately and keeps only those the server accepts, each with its
 * server id. It then fetches the server's list since the stored timestamp. clickadd lets the user
 * choose shipment or receipt, opens the matching form and adds the resulting CFCStockItem.
 */
package com.valdevel.ipos.model;

import android.view.View;

import com.bi.Request;
import com.bi.Util;
import com.bi.model.Model;
import com.valdevel.ipos.API;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CFCStokLog extends SyncModel<CFCStockItem> {
    public CFCStokLog() {
        super(Ut.s(R.string.penerimaan_pengiriman), R.layout.stock_list);
    }

    protected String getTime(CFCStockItem t) {
        return t.timestamp;
    }

    /**
     * Requests go out one per item, in order; an item whose status is not a success is left out of
     * r and so disappears from added. A null timestamp is sent when none is stored yet.
     */
    protected List<CFCStockItem> getData(ArrayList<CFCStockItem> added, ArrayList<CFCStockItem> updated) {
        ArrayList<CFCStockItem> r = new ArrayList<>();
        for (CFCStockItem i : added) {
            Request.Status s = (Request.Status) API.CFC_ADD_STOCK.set(i.editJson()).request();
            if (Request.Status.success(s)) {
                // The server id replaces the timestamp-based id set when the item was created.
                i.id = s.id;
                r.add(i);
            }
        }

        // added is refilled in place rather than reassigned, so the caller's list object reflects
        // the filter.
        added.clear();
        added.addAll(r);

        return (List<CFCStockItem>) API.CFC_SYNC_STOCK.set("timestamp", !isEmpty(timestamp) ? timestamp : null).request();
    }

    public void clickadd(final View v) {
        Ut.chooseDialog1(v.getContext(), "", new Util.ReturnInterface<String>() {
            public void get(String i) {
                // The chosen label is compared with the same two string resources passed as
                // choices below; the shipment form yields type 0 and the receipt form type 1.
                if (i.equals(Ut.s(R.string.pengiriman_barang))) {
                    Ut.createDialog(v.getContext(), new CFCStockItem(), R.layout.pengiriman_form, new Util.ReturnInterface<HashMap<String, Object>>() {
                        public void get(HashMap<String, Object> i) {
                            addItem(new CFCStockItem(0, i));
                        }
                    });
                } else if (i.equals(Ut.s(R.string.penerimaan_barang))) {
                    Ut.createDialog(v.getContext(), new CFCStockItem(), R.layout.penerimaan_form, new Util.ReturnInterface<HashMap<String, Object>>() {
                        public void get(HashMap<String, Object> i) {
                            addItem(new CFCStockItem(1, i));
                        }
                    });
                }

            }
        }, Ut.s(R.string.pengiriman_barang), Ut.s(R.string.penerimaan_barang));
    }

    /**
     * Pending items come first, then finished ones; pending is iterated under the object's lock,
     * finished without it.
     */
    public ArrayList<CFCStockItem> getlist() {
        ArrayList<CFCStockItem> r = new ArrayList<>();
        synchronized (this) {
            for (CFCStockItem i : pending) {
                r.add(i);
            }
        }
        for (CFCStockItem i : finished) {
            r.add(i);
        }
        return r;
    }


    protected void remove(View v, CFCStockItem object) {

    }

    protected boolean overrideChild(View v, int pos, Model obj, int type, List<? extends Model> list) {
        return false;
    }

}
