/*
 * Robolectric tests that drive the POS app through its payment screen and check each outcome in
 * three places: what the screen shows, the newest backup file for today, and the recap the API
 * server returns. The charge helpers build a cart of Nasi Goreng at 25.000 each and open the
 * payment screen. The press, keys, card and click helpers then act on dialogs and pager pages,
 * each settling the app before reading the screen. Several tests stop or restart the shared server
 * to cover offline payments and re-verification. Refund tests start from the paid helpers, which
 * wait until the backup carries a server id.
 */
package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.adroitandroid.chipcloud.ChipCloud;
import com.valdevel.ipos.model.Menu;
import com.valdevel.ipos.model.PaymentItem;
import com.valdevel.ipos.model.PaymentOffline;
import com.valdevel.ipos.model.PaymentType;
import com.valdevel.ipos.model.Profile;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ApiServer;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

/** Take payment (cash with change, card, free of charge, split), offline payments, refunds. */
public class PaymentTest extends AppTest {


    /** The cashier's cart holds one Nasi Goreng (25.000) and the payment screen is open. */
    protected String charge() {
        return charge(1);
    }

    /** The cashier's cart holds that many Nasi Goreng (25.000 each) and the payment screen is open. */
    protected String charge(int items) {
        // Signs in as user 0 with PIN 1111, then refreshes the catalogue and waits up to 20
        // seconds for "Variant" to appear so the scans below find the product.
        signIn(0, "1111");
        app.play("menu update");
        app.await("Variant", 20);
        for (int i = 0; i < items; i++) app.play("scan 8990000000031");
        // The returned text is the screen after buy, which is the payment screen the tests then
        // act on.
        return app.play("click buy");
    }

    /** Presses a button (AlertDialog.BUTTON_*) of the top alert dialog. */
    protected String press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        app.settle(0.5);
        return app.screen();
    }

    /** Taps digits and then enter on the keypad of the top dialog (PIN, card number). */
    protected String keys(String digits) {
        // Keypad children map '1' to '9' onto positions 0 to 8, '0' onto 10 and the appended 'E'
        // (enter) onto 11; "1234" taps 0, 1, 2, 3, then 11.
        android.widget.GridView pad = ShadowDialog.getLatestDialog().findViewById(R.id.calculator);
        for (char c : (digits + "E").toCharArray())
            pad.getChildAt(c == 'E' ? 11 : c == '0' ? 10 : c - '1').performClick();
        app.settle(0.5);
        return app.screen();
    }

    /** Swipes the payment pager to the card named so; returns that card's view. */
    protected View card(String name) {
        ViewPager pager = (ViewPager) app.find("payment_type");
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // Pages are matched on their pager title first, so a missing name skips every page and
            // ends at the AssertionError below.
            if (!name.contentEquals(pager.getAdapter().getPageTitle(i))) continue;
            pager.setCurrentItem(i, false);
            app.settle(0.5);
            // Pager child order need not match page order, so the page view is found by the text
            // of its R.id.name title rather than by index.
            for (int j = 0; j < pager.getChildCount(); j++) {
                TextView title = pager.getChildAt(j).findViewById(R.id.name);
                if (title != null && name.contentEquals(title.getText())) return pager.getChildAt(j);
            }
        }
        throw new AssertionError("no payment card " + name);
    }

    /** The first text field in the view. */
    protected EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        // Depth-first in child order, so the first EditText in layout order wins; a view with no
        // EditText anywhere gives null.
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            EditText e = edit(((android.view.ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Clicks the id inside the given page only, since several payment pages carry the same ids,
     * such as R.id.bayar.
     */
    protected String click(View page, int id) {
        page.findViewById(id).performClick();
        app.settle(0.5);
        return app.screen();
    }

    /** The newest backup file, as the app reads it back. */
    protected PaymentItem backup() {
        File day = new File(Profile.getCurrent().getBackupDir(), Ut.DATE2.format(new Date()));
        File newest = null;
        // With >= a tie in modification time goes to the file listed later, and each call rereads
        // the folder so polling loops see a newer file.
        for (File f : day.listFiles()) if (newest == null || f.lastModified() >= newest.lastModified()) newest = f;
        assertNotNull("no backup file in " + day, newest);
        return Ut.open(newest, PaymentItem.class);
    }

    /** What the server now answers for today's recap. */
    protected API.PAYMENT rekap() {
        // Both from and to are today in YYMMDD form, so the recap holds only today's transactions.
        String today = Ut.YYMMDD.format(new Date());
        return API.REKAP.set("from", today).set("to", today).request();
    }

    @Test
    public void cashWithChangeIsUploadedKeptAsABackupFileAndMailed() {
        charge();
        app.play("click func_3");
        String screen = app.play("click bayar");
        // The backup shows 50.000 paid after func_3, so the change is 50.000 minus 25.000, which
        // is 25.000.
        assertTrue(screen, screen.contains("message: Change : Rp 25.000"));
        PaymentItem kept = backup();
        assertEquals(25000, kept.gettotal(), 0.5);
        assertEquals(50000, kept.detail.get(0).paid, 0.5);
        // Polls for up to 20 times 0.5 seconds, rereading the backup until the upload has stored
        // the server id in it.
        for (int i = 0; i < 20 && backup().id == null; i++) app.settle(0.5);
        API.PAYMENT server = rekap();
        assertEquals(1, server.size());
        assertEquals(backup().id, server.get(0).id);
        assertEquals(kept.payment_no, server.get(0).getTDetail().payment_no);
        // Pressing the negative button on the change dialog is what the test expects to write
        // receipt.png for the e-mail and empty the cart.
        screen = press(AlertDialog.BUTTON_NEGATIVE);
        File receipt = new File(app.top().getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "receipt.png");
        assertTrue(receipt + " for the e-mail", receipt.length() > 0);
        assertTrue(screen, screen.contains("sum2: Total Rp 0 (0 items)"));
    }

    /** A tag made and chosen on the payment screen is kept and sent with the transaction. */
    @Test
    public void tagChosenOnThePaymentScreenGoesWithTheTransaction() {
        charge();
        ChipCloud tags = (ChipCloud) app.find("tags");
        // The last chip opens a dialog with a text field; after OK the new VIP chip sits before
        // the trailing "+" chip.
        tags.getChildAt(tags.getChildCount() - 1).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.edit)).setText("VIP");
        String screen = press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen, screen.contains("-: VIP\n-: +"));
        ((ChipCloud) app.find("tags")).getChildAt(0).performClick();
        app.play("click func_3");
        app.play("click bayar");
        assertEquals(Arrays.asList("Cash", "VIP"), backup().getTags());
        for (int i = 0; i < 20 && backup().id == null; i++) app.settle(0.5);
        PaymentItem server = rekap().get(0);
        assertEquals(Arrays.asList("Cash", "VIP"), server.getTags());
    }

    @Test
    public void cardAsksForTheCardNumberAndApprovalCode() {
        charge();
        View credit = card("Credit Card");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        String screen = click(credit, R.id.bayar);
        // The mask shows the card-number keypad dialog is open; the approval code is typed into
        // the next dialog's first text field.
        assertTrue(screen, screen.contains("text: ____-____-____-____"));
        keys("4111111111111111");
        edit(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("777");
        screen = press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen, screen.contains("message: Change : Rp 0"));
        PaymentType paid = backup().detail.get(0);
        assertEquals("Credit Card", paid.name);
        assertEquals("Mastercard", paid.type);
        assertEquals("4111111111111111", paid.ref);
        assertEquals("777", paid.no_apprv);
        assertEquals(25000, paid.payment, 0.5);
    }

    @Test
    public void freeOfChargeNeedsTheAdminPin() {
        charge();
        card("Free Of Charge");
        String screen = keys("9999");
        assertTrue(screen, screen.contains("toast: Wrong PIN"));
        // A wrong PIN sends the pager back to page 0, so the card must be selected again to get a
        // fresh PIN prompt.
        assertEquals(0, ((ViewPager) app.find("payment_type")).getCurrentItem());
        View free = card("Free Of Charge");
        keys("1234");
        screen = click(free, R.id.bayar);
        assertTrue(screen, screen.contains("message: Change : Rp 0"));
        assertEquals("Free Of Charge", backup().detail.get(0).name);
    }

    @Test
    public void splitPaymentKeepsEachPartAndPresetsTheRest() {
        charge();
        // After func_2 the cash part is 20.000; plus adds a second cash part preset to the rest,
        // 25.000 minus 20.000, which is 5.000.
        app.play("click func_2");
        View cash = card("Cash");
        String screen = click(cash, R.id.plus);
        assertTrue(screen, screen.contains("payment: 5.000"));
        screen = click(card("Cash"), R.id.bayar);
        assertTrue(screen, screen.contains("message: Change : Rp 0"));
        PaymentItem kept = backup();
        assertEquals(2, kept.detail.size());
        assertEquals(20000, kept.detail.get(0).payment, 0.5);
        assertEquals(5000, kept.detail.get(1).payment, 0.5);
        assertEquals(25000, kept.gettotal(), 0.5);
    }

    @Test
    public void tooLittleCashIsRefused() {
        charge();
        app.play("click func_1");
        String screen = app.play("click bayar");
        assertTrue(screen, screen.contains("toast: "));
        // A refused payment shows a toast and no change message, and today's backup folder must be
        // absent or empty.
        assertTrue(screen, !screen.contains("message: Change"));
        File day = new File(Profile.getCurrent().getBackupDir(), Ut.DATE2.format(new Date()));
        assertTrue(!day.exists() || day.list().length == 0);
    }

    /** Cash 50.000 for one Nasi Goreng, left once the server has the transaction. */
    protected PaymentItem paid() {
        return paid(1);
    }

    /** Cash 50.000 for that many Nasi Goreng, left once the server has the transaction. */
    protected PaymentItem paid(int items) {
        charge(items);
        app.play("click func_3");
        app.play("click bayar");
        for (int i = 0; i < 20 && backup().id == null; i++) app.settle(0.5);
        press(AlertDialog.BUTTON_POSITIVE);
        return backup();
    }

    /** The server stand-in restarts on its port from the data file, losing what it kept. */
    protected void restartServer() throws Exception {
        // Restarts on the same port so the address the app already uses reaches the new server.
        int port = server.getAddress().getPort();
        server.stop(0);
        server = ApiServer.serve(port, "stubs/stubserver/data.json");
    }

    @Test
    public void paymentMadeOfflineIsKeptAndSentWhenTheServerIsBack() throws Exception {
        charge();
        server.stop(0);
        app.play("click func_3");
        String screen = app.play("click bayar");
        assertTrue(screen, screen.contains("message: Change : Rp 25.000"));
        // After a second the backup still has no id, and the only record of the sale is the one
        // entry in the PaymentOffline cache.
        app.settle(1);
        assertNull(backup().id);
        assertEquals(1, Ut.get(PaymentOffline.class).cache.size());
        restartServer();
        // Waits up to 15 seconds for the queued payment to upload once the server answers again.
        for (int i = 0; i < 30 && backup().id == null; i++) app.settle(0.5);
        assertNotNull(backup().id);
        assertEquals(backup().id, rekap().get(0).id);
        assertTrue(Ut.get(PaymentOffline.class).cache.isEmpty());
        press(AlertDialog.BUTTON_POSITIVE);
        app.play("menu sendrekap");
        screen = app.await("status: TERSIMPAN", 10);
        assertTrue(screen, screen.contains("order_id: " + backup().payment_no));
    }

    @Test
    public void verifySendsAgainWhatTheServerLacks() throws Exception {
        PaymentItem kept = paid();
        assertNotNull(kept.id);
        restartServer();
        // The restarted server has lost the upload, so verify must find the kept backup missing
        // and send it again.
        assertEquals(0, rekap().size());
        String screen = toast("menu verify", 10);
        assertTrue(screen, screen.contains("toast: Verification finished, 1 transactions sent again"));
        app.play("menu update");
        // Polls the recap for up to 10 seconds after the update, because the resend may land after
        // the toast.
        for (int i = 0; i < 20 && rekap().isEmpty(); i++) app.settle(0.5);
        assertEquals(kept.payment_no, rekap().get(0).getTDetail().payment_no);
    }

    @Test
    public void refundAllNeedsTheAdminPinAndGivesTheStockBack() {
        paid();
        open("Transaction recap");
        String screen = app.await("refundall: Refund all", 10);
        app.play("click refundall");
        screen = keys("1234");
        assertTrue(screen, screen.contains("Refund order"));
        assertRefunded(press(AlertDialog.BUTTON_POSITIVE));
        PaymentItem server = rekap().get(0);
        assertEquals("R -1 x Nasi Goreng", server.getCanceled().get(0).getTitle().toString());
        // Refunding the single sold item gives its stock back, so menu 31 is expected to be at 50.
        for (Menu m : API.STOK.request())
            if ("31".equals(m.id)) assertEquals(50, m.stok, 0.1);
    }

    @Test
    public void refundOfOneLineNeedsTheAdminPinAndKeepsTheStockOutAndARefundAllTakesTheRest() {
        paid(2);
        open("Transaction recap");
        app.await("refund: Refund", 10);
        app.play("click refund");
        // Plus picks one unit to refund; OK then asks for the admin PIN before the refund goes
        // through.
        app.play("click plus");
        String screen = press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen, screen.contains("Admin PIN"));
        keys("1234");
        assertRefunded(press(AlertDialog.BUTTON_POSITIVE));
        PaymentItem server = rekap().get(0);
        assertEquals("R -1 x Nasi Goreng", server.getCanceled().get(0).getTitle().toString());
        for (Menu m : API.STOK.request())
            if ("31".equals(m.id)) assertEquals(48, m.stok, 0.1);
        screen = app.screen();
        // (?s) lets .* span newlines; the total drops to 25.000 while the cash payment of 50.000
        // stays listed.
        assertTrue(screen, screen.contains("total_price: Rp 25.000") && screen.matches("(?s).*CASH +Rp 50.000.*"));
        // A refund all after it takes the rest: the sale comes to 0 and keeps its cash payment.
        app.play("click refundall");
        keys("1234");
        assertRefunded(press(AlertDialog.BUTTON_POSITIVE));
        screen = app.screen();
        assertTrue(screen, screen.contains("total_price: Rp 0") && screen.matches("(?s).*CASH +Rp 50.000.*"));
        // The per-line refund and the refund all each add one canceled entry, giving two.
        assertEquals(2, rekap().get(0).getCanceled().size());
    }

    private void assertRefunded(String screen) {
        // The toast may already be on the screen returned by press; if not, waits up to 10 seconds
        // for it.
        if (!screen.contains("toast: Refund done")) screen = app.await("toast: Refund done", 10);
        assertTrue(screen, screen.contains("toast: Refund done"));
    }

    /** With a currency that has cents, 1 . 5 0 keyed on the cash keypad is 1,50 paid, not rounded up to a whole unit. */
    @Test
    public void centsKeyedOnTheCashKeypadStayInTheAmountPaid() throws Exception {
        // Replaces the shop's currency with "$ " and turns on use_comma, so a decimal amount is
        // shown as 1,50.
        serveWith("\"currency\": \"Rp. \"", "\"currency\": \"$ \", \"use_comma\": true");
        charge();
        // Rows follow the keypad layout that keys() taps: row 0 is 1, row 4 is 5 and row 10 is 0,
        // with row 9 between them as the decimal key.
        for (int key : new int[]{0, 9, 4, 10}) app.play("row calculator " + key);
        String screen = app.screen();
        assertTrue(screen, screen.contains("name: Cash\ntype:  \npayment: 1,50\n"));
    }
}
