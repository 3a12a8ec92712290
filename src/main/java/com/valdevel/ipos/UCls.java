/*
 * Holds a record of public fields with a few accessors. get turns the JSON string in data into a
 * nested UCls, and isValid checks status and an optional date window against today's date.
 */
package com.valdevel.ipos;

import com.bi.model.Model;

import java.util.Date;
import java.util.List;

public class UCls extends Model {
    public int tax_type, round, offset_hour, type, use_change, max_donation, struk_type;
    public boolean round_up;
    public List<Double> voucher;
    public Integer status;
    public Integer max;
    public String id, name, code, email, pin, phone, address, title, valid_start, valid_end, pre, logo;
    public String p, data, header, footer;
    public List<String> dc_types, cc_types, other_types, list;
    public List<UCls> voucher_data;
    public List<Boolean> payment_enabled;

    public Double nominal;

    public UCls(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Never returns null: when data is null, cannot be parsed or parses to null, a fresh empty
     * UCls is returned.
     */
    public UCls get() {
        UCls cls = null;
        try {
            cls = Ut.parser().fromJson(data, UCls.class);
        } catch (Exception ex) { }
        return cls == null ? new UCls() : cls;
    }

    public UCls() { }

    public String toString() { return Ut.notNull(new String[] { name, title, super.toString() }); }

    public CharSequence getTitle() { return name; }

    public String getId() { return id; }

    public boolean isValid()
    {
        String date = Ut.dateFormat.format(new Date());
        // status must be set, because unboxing a null Integer throws. The bounds are compared as
        // strings against today formatted by Ut.dateFormat, so they must use that same format. A
        // bound for which isEmpty is true leaves that side open.
        return status > 0 && (isEmpty(valid_start) || valid_start.compareTo(date) <= 0) && (isEmpty(valid_end) || valid_end.compareTo(date) >= 0);
    }
}
