/*
 * Tests the cashier's table screen: changing the table count behind an admin PIN, and sending menu
 * items to a table's order. Orders are read back from the OrderSync store, where table lines carry
 * a cust_id starting with "M/" and a table_no in their data. lines() collects one table's lines as
 * title:cust_id.
 */
package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.valdevel.ipos.model.OrderItem;
import com.valdevel.ipos.model.OrderSync;
import com.valdevel.ipos.model.TableList;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Table management, adding to a table's order. */
public class TableTest extends AppTest {

    /** The cashier on the tables screen, with the menus fetched again after the PIN login. */
    private void tables() {
        signIn(0, "1111");
        app.play("menu update");
        app.await("Es Teh", 20);
        open("Table management");
    }

    private List<String> lines(String table) {
        List<String> l = new ArrayList<>();
        for (OrderItem o : Ut.get(OrderSync.class).getlist_all())
            if (o.cust_id.startsWith("M/") && table.equals(o.getData().get("table_no"))) l.add(o.title + ":" + o.cust_id);
        return l;
    }

    @Test
    public void tablesTakeOrdersAndTheirCountNeedsTheAdminPin() {
        tables();
        app.play("click edit");
        pin("9999");
        // PIN 9999 is refused, so the count stays at 80.
        assertEquals(80, Ut.get(TableList.class).table_num);
        app.play("click edit");
        pin("1234");
        String screen = count("5");
        // With PIN 1234 the dialog opens, and 5 lies below the allowed range of 10 to 200, so the
        // screen shows that range.
        assertTrue(screen, screen.contains("(min=10)(max=200)"));
        app.play("click edit");
        pin("1234");
        screen = count("12");
        assertTrue(screen, screen.contains("Tables : 12"));
        assertEquals(12, Ut.getInstance(TableList.class).table_num);

        // List rows count from 0, so row 2 is table 3, the table that lines("3") reads back.
        app.play("row table_list 2");
        app.play("click select");
        pickRow(0);
        assertTrue(app.play("click add_menu").contains("toast: Order added"));
        List<String> first = lines("3");
        assertEquals(first.toString(), 1, first.size());
        assertTrue(first.get(0), first.get(0).startsWith("Es Teh Besar:"));

        String dialog = app.play("row table_list 2");
        assertTrue(dialog, dialog.contains("no_meja: Dine in 3") && dialog.contains("order_num: Orders 1"));
        app.play("click edit");
        app.play("click select");
        pickRow(1);
        app.play("click select");
        pickRow(0);
        app.play("click del");
        // Two items are picked, then one is deleted, which leaves a single Rp 5.000 item in the
        // cart.
        String cart = app.await("(1 items)", 5);
        assertTrue(cart, cart.contains("Total Rp 5.000 (1 items)"));
        assertTrue(app.play("click add_menu").contains("toast: Order added"));
        List<String> both = lines("3");
        assertEquals(both.toString(), 2, both.size());
        // Keeps the ':' in front of the cust_id, so each line must end in ':' plus that id. The
        // second order therefore joins the first one's group instead of starting a new one.
        String group = first.get(0).substring(first.get(0).indexOf(':'));
        for (String line : both) assertTrue(both.toString(), line.endsWith(group));
        assertTrue(both.toString(), String.join(",", both).contains("Es Teh Kecil"));
    }

    /** Types the count into the edit dialog and presses OK. */
    private String count(String n) {
        // Takes the last dialog Robolectric recorded, so it has to be the count dialog that the
        // edit click and PIN opened just before.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText(n);
        return pressOk();
    }
}
