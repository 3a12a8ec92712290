/*
 * Models one stock movement, either a shipment (transaction_type 0) or a receipt (1), built from
 * the map a form dialog returns and turned back into a request map by editJson. The constructor
 * copies the form data in through add, then writes amount and price from the same map onto the
 * desc reference and records the current profile's name as operator. The picker getters supply the
 * lists for desc, vendor_desc and shop_id, and date sets up the date field. The receipt-type
 * spinner's selection shows or hides the three option views. getjumlah renders an HTML summary
 * whose content depends on the type, and REF is the nested record used for the item, shop and
 * vendor.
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
import java.util.HashMap;
import java.util.Map;

public class CFCStockItem extends Model {
    public String timestamp = Util.dateFormat.format(new Date());
    /**
     * Starts equal to the creation timestamp, so an item not yet sent is identified by when it was
     * made; CFCStokLog replaces it with the id the server returns.
     */
    public String id = timestamp;
    public REF desc;
    public REF shop_id;
    /**
     * 0 gets the shipment summary in getjumlah and 1 the receipt summary; any other value gets the
     * receipt heading with no details.
     */
    public int transaction_type;
    public REF vendor_desc;
    public String operator;
    public String date;
    public String type;
    public String no_kontrak;
    public String nama_vendor;
    public String no_faktur;

    /**
     * Starting from getFieldMap's map, the REF fields, operator and any amount key are removed.
     * shop_id and vendor_desc are replaced by plain ids under destination_shop_id and vendor_id,
     * each only when set. desc is sent as transaction_data, a JSON list holding that single REF,
     * so its amount and price travel inside it.
     */
    public Map<String, Object> editJson() {
        Map<String, Object> map = getFieldMap();
        map.remove("desc");
        map.remove("amount");
        map.remove("shop_id");
        map.remove("vendor_desc");
        map.remove("operator");
        if (shop_id != null) {
            map.put("destination_shop_id", shop_id.id);
        }
        if (vendor_desc != null) {
            map.put("vendor_id", vendor_desc.id);
        }

        if (desc != null) {
            map.put("transaction_data", Ut.parser().toJson(Arrays.asList(desc)));
        }
        return map;
    }

    public CFCStockItem() {

    }

    /**
     * add(data) must run first so desc is filled from the form before amount and price are written
     * onto it; concatenating with "" turns a missing key into the text "null".
     */
    public CFCStockItem(int transaction_type, HashMap<String, Object> data) {
        this();
        this.transaction_type = transaction_type;
        add(data);
        desc.amount = data.get("amount") + "";
        desc.price = data.get("price") + "";
        // The operator is the profile that is current when the item is created, not when it is
        // later synced.
        operator = Profile.getCurrent().name;
    }

    public CharSequence getTitle() {
        return id;
    }

    public String getname() {
        return operator;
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

    /**
     * Builds the summary as an HTML string and passes it through Html.fromHtml so the red heading
     * and bold labels render. Shipments always print item, amount, shop and date, even when null.
     * Receipts print shop, vendor and the three text fields only when they are non-empty. The REF
     * fields print through REF.toString.
     */
    public CharSequence getjumlah() {
        String s = "<font color='#f80023'>" + Ut.s(transaction_type == 0 ? R.string.pengiriman_barang : R.string.penerimaan_barang) + "</font><br/>";
        if (transaction_type == 0) {
            s += "<b>Deskripsi Item</b><br/>";
            s += desc + "<br/>";
            s += "<b>Jumlah</b><br/>";
            s += desc.amount + "<br/>";
            s += "<b>Toko</b><br/>";
            s += shop_id + "<br/>";
            s += "<b>Tanggal Pengiriman</b><br/>";
            s += date + "<br/>";
        } else if (transaction_type == 1) {
            s += "<b>Jenis Penerimaan</b><br/>";
            s += type + "<br/>";

            s += "<b>Deskripsi Item</b><br/>";
            s += desc + "<br/>";
            s += "<b>Jumlah</b><br/>";
            s += desc.amount + "<br/>";
            s += "<b>Tanggal Pengiriman</b><br/>";
            s += date + "<br/>";
            if (!isEmpty(shop_id)) {
                s += "<b>Toko</b><br/>";
                s += shop_id + "<br/>";
            }
            if (!isEmpty(vendor_desc)) {
                s += "<b>Vendor Desc.</b><br/>";
                s += vendor_desc + "<br/>";
            }
            if (!isEmpty(no_kontrak)) {
                s += "<b>Nomor Kontrak HQ</b><br/>";
                s += no_kontrak + "<br/>";
            }
            if (!isEmpty(nama_vendor)) {
                s += "<b>Nama Vendor</b><br/>";
                s += nama_vendor + "<br/>";
            }
            if (!isEmpty(no_faktur)) {
                s += "<b>Nomor Faktur</b><br/>";
                s += no_faktur + "<br/>";
            }
        }
        return Html.fromHtml(s);
    }

    @Override
    public String getId() {
        return id;
    }

    public Object getdesc(View v) {
        return ListConnector.getTimeline(API.INVENTORY, "INVENTORY" + Profile.getCurrent().id);
    }

    public Object getvendor_desc(View v) {
        return ListConnector.getTimeline(API.VENDOR, "VENDOR" + Profile.getCurrent().id);
    }

    public Object getshop_id(View v) {
        // The shops list is requested under "SETTING" plus the profile id with no colon, whereas
        // CashSync uses "SETTING:" with a colon, so the two look up different keys.
        return ListConnector.getTimeline(API.SHOPS, "SETTING" + Profile.getCurrent().id);
    }

    public void date(View v) {
        setDate((TextView) v, new Date(), null);
    }


    /**
     * Positions 0, 1 and 2 of the returned labels drive opsi_1, opsi_2 and opsi_3 in the listener
     * below, so reordering the labels changes which view each choice reveals. The listener is
     * attached only when the bound view is a Spinner.
     */
    public Object gettype(View v) {
        if (v instanceof Spinner) {
            Spinner s = (Spinner) v;
            // Show the option fields that belong to the selected receipt type
            s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
                    updateView(R.id.opsi_1, position == 0);
                    updateView(R.id.opsi_2, position == 1);
                    updateView(R.id.opsi_3, position == 2);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
        return Arrays.asList("Stock Transfer", "Pembelian","Penerimaan Barang Kontrak HQ");
    }

    /**
     * Record picked for the item, shop or vendor; the CFCStockItem constructor fills price and
     * amount on the desc instance.
     */
    public static class REF extends Model {
        public String id;
        public String name;
        public String code;
        public String price;
        public String amount;


        /**
         * Passes name and Model's own toString to Ut.notNull; the result is the text getjumlah
         * prints for desc, shop_id and vendor_desc.
         */
        public String toString() {
            return Ut.notNull(name, super.toString());
        }

        @Override
        public CharSequence getTitle() {
            return name;
        }

        public String getId() {
            return id;
        }

        @Override
        public Object getFormItem(View v, HashMap<String, Object> data) {
            return this;
        }
    }
}
