/*
 * One cash in or out entry, created from the cash form in CashSync and sent with addJson when new
 * or with editJson when its status changes. type holds a stored constant, the pngl string by
 * default, which gettype maps to a display label and getjumlah uses to decide on currency
 * formatting. getAmount and isToday fall back to 0 and false on bad data.
 */
package com.valdevel.ipos.model;

import com.bi.Util;
import com.bi.model.Model;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;

import java.util.Arrays;
import java.util.Date;

public class CashFlow extends Model {
    public String type = Ut.s(R.string.pngl);
    public String description;
    public String amount;
    public String timestamp = Util.dateFormat.format(new Date());
    /**
     * Starts as the creation timestamp; editJson sends it together with status.
     */
    public String id = timestamp;
    public String user_id;
    public String name = Profile.getCurrent().name;
    /**
     * -1 marks the entry as deleted: CashSync.remove sets it, and getlist and the totals skip it.
     */
    public int status;
    public String shop_id;

    public CharSequence getTitle() {
        return "" + timestamp;
    }

    public String getjam() {
        return Ut.convertTimeStamp(timestamp, "HH:mm");
    }

    public String gettgl() {
        return Ut.convertTimeStamp(timestamp, "dd/MM/yy HH:mm");
    }

    public String getjumlah() {
        return type.startsWith(Ut.s(R.string.cash1)) || type.startsWith(Ut.s(R.string.pngl)) || type.startsWith(Ut.s(R.string.pndp)) ? Util.asCurrency(amount) : amount;
    }

    public String getdescription() {
        return isEmpty(description) ? " " : description;
    }

    public String getId() {
        return id;
    }

    public Object addJson() {
        return Ut.map("amount", "type", "description", "shop_id", "timestamp").value(amount, type, description, shop_id, timestamp);
    }

    public Object editJson() {
        return Ut.map("id", "status").value(id, status);
    }

    /**
     * Any text Integer.valueOf rejects, including null or empty, counts as 0 in every total.
     */
    public int getAmount() {
        try {
            return Integer.valueOf(amount);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only the pngl and pndp constants, at positions 0 and 1, are translated to the label at the
     * same position in jenis_cashflow_arrays; any other type is returned as stored.
     */
    public String gettype() {
        int position = Arrays.asList(Ut.s(R.string.pngl),Ut.s(R.string.pndp)).indexOf(type);
        // Get the string array from resources at the correct position
        return position < 0 ? type : (String) Ut.a(R.array.jenis_cashflow_arrays).get(position);
    }

    /**
     * Compares the timestamp's day with today's; a parse failure counts as not today, so clearOld
     * drops such entries.
     */
    public boolean isToday() {
        try {
            return Ut.convertTimeStamp(timestamp, "yyyy-MM-dd").equals(Ut.YYMMDD.format(new Date()));
        } catch (Exception e) {
            return false;
        }
    }
}
