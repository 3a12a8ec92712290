/*
 * Drives the cash in/out screen as the manager and checks both the list and what the server
 * returns for today. Each test builds its entry through addExpense, which walks the form and ends
 * at the PIN prompt. It then waits before asking the server through onServer, so the sync has time
 * to reach it.
 */
package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.valdevel.ipos.model.CashFlow;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cash in / cash out entries, behind the shop's admin PIN, synced with the server. */
public class CashFlowTest extends AppTest {

    /** As the manager, enters an expense of Kedai Pusat through the cash screen's form. */
    private String addExpense(String amount, String pin) {
        // Shop user 1 with its PIN. The first row picked below is the entry type that the server
        // later reports as the expense string.
        signIn(1, "2222");
        open("Cash in / out");
        app.play("click add");
        pickRow(0);
        app.play("type amount " + amount);
        app.play("type description Beli es batu");
        pressOk();
        // Returns the screen the PIN entry leaves, so callers can feed it a right or a wrong PIN.
        return pin(pin);
    }

    /** Today's cash entries as the server now answers them. */
    private List<CashFlow> onServer() {
        // Both ends of the range are today's date, so the query covers today alone.
        String today = Ut.YYMMDD.format(new Date());
        return API.REKAP2.set("from", today).set("to", today).request();
    }

    @Test
    public void expenseIsListedAndKeptByTheServer() {
        addExpense("15000", "1234");
        String screen = app.await("jumlah", 10);
        assertTrue(screen, screen.contains("description: Beli es batu") && screen.contains("jumlah: Rp 15.000"));
        // Gives the sync up to two more seconds before the server is asked.
        app.await("zz", 2);
        List<CashFlow> kept = onServer();
        assertEquals(1, kept.size());
        // The amount comes back as the typed digits, without the Rp 15.000 grouping the list
        // shows.
        assertEquals("15000", kept.get(0).amount);
        assertEquals("2", kept.get(0).shop_id);
        assertEquals(Ut.s(R.string.pngl), kept.get(0).type);
    }

    @Test
    public void deletedEntryIsHiddenAndMarkedOnTheServer() {
        addExpense("15000", "1234");
        app.await("jumlah", 10);
        app.await("zz", 2);
        app.play("click delete");
        pin("1234");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String screen = app.await("No item", 10);
        assertFalse(screen, screen.contains("Beli es batu"));
        app.await("zz", 2);
        // The server still returns the entry, now with status -1, rather than dropping it.
        assertEquals(-1, onServer().get(0).status);
    }

    @Test
    public void emptyAmountOrWrongPinAddsNothing() {
        signIn(1, "2222");
        open("Cash in / out");
        app.play("click add");
        pickRow(0);
        // With no amount typed, OK is refused with a toast before any PIN is asked.
        String screen = pressOk();
        assertTrue(screen, screen.contains("toast: Amount cannot be empty"));

        app.play("click add");
        pickRow(0);
        app.play("type amount 15000");
        pressOk();
        pin("9999");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        screen = app.await("zz", 2);
        // Neither failed attempt leaves a row on screen or an entry on the server.
        assertFalse(screen, screen.contains("jumlah"));
        assertTrue(onServer().isEmpty());
    }
}
