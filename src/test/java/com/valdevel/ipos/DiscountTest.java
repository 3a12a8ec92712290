/*
 * Builds a cashier's cart from scanned barcodes and reads the payment screen's discount, charge,
 * voucher and total lines. Each cart starts in charge, which fetches the menus only when the order
 * screen lacks them. Promotions, vouchers and charges are then added or removed through their
 * dialogs. The last test calls Discount.isActive directly on objects from window, with no screen
 * involved.
 */
package com.valdevel.ipos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.valdevel.ipos.model.Discount;

import org.junit.Test;

import java.util.Date;

/** Automatic and manual discounts, charges, donations and vouchers. */
public class DiscountTest extends AppTest {


    /** The payment screen for the cashier's cart of the scanned codes. */
    private String charge(String... codes) {
        // signIn returns the screen, and if the catalogue's Variant rows are not on it yet, the
        // menus are fetched first.
        if (!signIn(0, "1111").contains("Variant")) {
            app.play("menu update");
            app.await("Variant", 20);
        }
        for (String code : codes) app.play("scan " + code);
        return app.play("click buy");
    }

    @Test
    public void serverGroupManualDiscountChargeAndDonationMakeTheTotal() {
        String screen = charge("8990000000032", "8990000000032", "8990000000032");
        // Three Mie Ayam at 18,000 make 54,000, and the group discount of 5,000 leaves 49,000.
        assertTrue(screen, screen.contains("f_name: Paket Mie 3\nf_content: -5.000"));
        assertTrue(screen, screen.contains("sum: 49.000"));
        app.play("click edit_promo");
        pickRow(0);
        screen = app.play("click android:id/button1");
        // The first manual discount takes 10% of 54,000, the subtotal before the group discount.
        // So 5,400 more comes off and 43,600 remains.
        assertTrue(screen, screen.contains("f_name: Diskon Member 10%\nf_content: -5.400"));
        assertTrue(screen, screen.contains("sum: 43.600"));
        app.play("click edit_charges");
        app.play("click android:id/text1");
        screen = app.play("click save");
        // Service 5% is worked on 43,600, giving 2,180.
        assertTrue(screen, screen.contains("f_name: Service 5%\nf_content: 2.180"));
        app.play("click func_4");
        app.play("click donate");
        // The donation amount, 2,000, is keyed in through the same helper that types a PIN.
        pin("2000");
        screen = app.play("click bayar");
        // 43,600 + 2,180 + 2,000 = 47,780, and a payment of 100,000 leaves the 52,220 of change.
        assertTrue(screen, screen.contains("message: Change : Rp 52.220"));
    }

    /** Paket Mie 3 as a same-item bonus: three Mie Ayam on one line bring a fourth, whole, for free. */
    @Test
    public void sameItemBonusOnALineOfSeveralUnitsFreesAWholeUnit() throws Exception {
        serveWith("nominal\\\"", "same_item\\\"");
        charge("8990000000032");
        app.play("back");
        app.play("click plus");
        app.play("click plus");
        // Scanned once and raised twice, the line holds three units. The bonus makes it four at
        // 18,000, 72,000 in all, and the -18,000 promo brings the sum to 54,000.
        String screen = app.await("promo: -18.000", 5);
        assertTrue(screen, screen.contains("promo: -18.000"));
        assertTrue(screen, screen.contains("sum: 54.000"));
    }

    @Test
    public void chargeUntickedAfterSelectAllIsNoLongerBilled() {
        charge("8990000000031");
        app.play("click edit_charges");
        app.play("click android:id/text1");
        // Select all ticks every charge, and the second tap on the first row then unticks Service
        // 5%. That leaves Nasi Goreng's 25,000 as the sum.
        app.play("click select_all");
        app.play("click android:id/text1");
        String screen = app.play("click save");
        assertFalse(screen, screen.contains("Service 5%"));
        assertTrue(screen, screen.contains("sum: 25.000"));
    }

    @Test
    public void codeVoucherCheckedByTheServerPaysAndIsFreedWhenRemovedOrLeft() {
        charge("8990000000031", "8990000000031");
        // Two Nasi Goreng make 50,000, and the voucher pays 25,000 of it.
        String screen = addHemat25();
        assertTrue(screen, screen.contains("f_name: Voucher Kode 25.000\nf_content: 25.000"));
        app.play("click clear2");
        // Lets the app run for up to a second before the screen is read again.
        app.await("nothing", 1);
        assertFalse(app.screen().contains("Voucher Kode"));
        screen = addHemat25();
        assertTrue(screen, screen.contains("f_name: Voucher Kode 25.000"));
        // Leaving the payment screen and coming back must let the same code pass the server's
        // check once more.
        app.play("back");
        app.play("click buy");
        screen = addHemat25();
        assertTrue(screen, screen.contains("f_name: Voucher Kode 25.000"));
    }

    /** Adds the code voucher HEMAT25 on the payment screen; returns the screen once it shows. */
    private String addHemat25() {
        app.play("click add_voucher");
        // Row 1 of the voucher types is the one that asks for a code.
        pickRow(1);
        app.play("type android:id/edit HEMAT25");
        pressOk();
        return app.await("Voucher Kode 25.000", 5);
    }

    @Test
    public void wrongVoucherCodeIsRefusedByTheServer() {
        charge("8990000000031");
        app.play("click add_voucher");
        pickRow(1);
        app.play("type android:id/edit SALAH");
        String screen = pressOk();
        // The toast may already be on the screen after OK, or come later with the server's answer,
        // so it is awaited for up to five seconds.
        if (!screen.contains("-- toast:")) screen = app.await("-- toast:", 5);
        assertTrue(screen, screen.contains("Invalid voucher code"));
        assertFalse(screen.contains("Voucher Kode"));
    }

    /** Discount windows: both bounds count, an empty bound is open, dates compare as text. */
    @Test
    public void discountIsActiveOnlyInsideItsWindow() {
        String now = Ut.dateFormat.format(new Date());
        // The first ten characters are the date alone. As text, a prefix sorts before the full
        // timestamp, so a start of today counts as begun.
        String today = now.substring(0, 10);
        assertTrue(window("", "").isActive());
        assertTrue(window(today, "").isActive());
        assertTrue(window("", "9999-12-31").isActive());
        assertFalse(window("", "2000-01-01").isActive());
        assertFalse(window("9999-01-01", "").isActive());
        // A start equal to now tests the inclusive lower bound, while the end keeps now to the
        // minute and sets the seconds to 59.
        assertTrue(window(now, now.substring(0, 17) + "59").isActive());
    }

    private static Discount window(String start, String end) {
        Discount d = new Discount();
        d.data = "{\"value\":0.1}";
        d.valid_start = start;
        d.valid_end = end;
        return d;
    }
}
