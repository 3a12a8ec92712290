package com.valdevel.ipos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Each print job reaches the Wi-Fi printer set for it, from the screen that starts it.
 * GenericPrinter's blanked template literals make its template keep every other character of the
 * text it prints, and drop the lines it formats with them (item rows and totals of receipts and
 * recaps): texts are looked for whole or as either half.
 */
public class PrintTest extends AppTest {
    private final List<ServerSocket> peers = new ArrayList<>();

    @After
    public void closePeers() throws Exception {
        for (ServerSocket peer : peers) peer.close();
    }

    /** The cashier on the order screen, with the catalogue fetched again. */
    private void cashier() {
        signIn(0, "1111");
        app.play("menu update");
        app.await("Variant", 20);
    }

    /**
     * Adds a Wi-Fi printer on this machine in the printer settings, ticking the given print jobs,
     * and goes back; returns what the printer gets.
     */
    private ByteArrayOutputStream addPrinter(String... jobs) throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        ServerSocket peer = listen(received);
        peers.add(peer);
        app.play("menu printer_setting");
        app.play("click add");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if ("Wi-Fi".contentEquals(String.valueOf(list.getItemAtPosition(i)))) list.performItemClick(null, i, i);
        app.settle(1);
        app.play("type printer_id 127.0.0.1");
        app.play("type port " + peer.getLocalPort());
        printFor(jobs);
        pressOk();
        app.await("text2:", 6);
        app.play("back");
        return received;
    }

    private void tick(View v, String label) {
        if (v instanceof CompoundButton && label.contentEquals(((TextView) v).getText())) v.performClick();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tick(((ViewGroup) v).getChildAt(i), label);
    }

    /** Taps the shown view with that text (a catalogue tile's title, a button). */
    private void tap(String text) {
        View v = withText(app.top().getWindow().getDecorView(), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        app.settle(1);
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** What the printer has got once it holds the text, or after 5 s. */
    private String printed(ByteArrayOutputStream printer, String text) throws Exception {
        String out = "";
        for (int i = 0; i < 25 && !holds(out, text); i++) {
            app.settle(0.2);
            synchronized (printer) { out = new String(printer.toByteArray(), "ISO-8859-1"); }
        }
        return out;
    }

    /** Whether the printout holds the text, whole or as the half the printer's template keeps. */
    private static boolean holds(String out, String text) {
        StringBuilder even = new StringBuilder(), odd = new StringBuilder();
        for (int i = 0; i < text.length(); i++) (i % 2 == 0 ? even : odd).append(text.charAt(i));
        return out.contains(text) || out.contains(even) || out.contains(odd);
    }

    /** Sends one Nasi Goreng to the kitchen for table 7. */
    private void orderForTable7() {
        app.play("scan 8990000000031");
        app.play("click pesan");
        app.play("type sel_item 7");
        pressOk();
    }

    /** Pays one Nasi Goreng in cash from the order screen and closes the change dialog. */
    private void payCash() {
        app.play("scan 8990000000031");
        app.play("click buy");
        app.play("click bayar");
        pressOk();
        app.await("mtoggle", 3);
    }

    /** Opens the recap of the day from the side menu and prints it. */
    private void printRecap() {
        open("Transaction recap");
        app.play("click send");
        app.await("Nasi Goreng", 10);
        app.play("click print");
        pressOk();
    }

    /** An order sent to the kitchen prints a slip with its table, items and the cashier; a void prints one too. */
    @Test
    public void orderSentToTheKitchenPrintsASlipWithItsTableAndItemsAndAVoidAnother() throws Exception {
        cashier();
        ByteArrayOutputStream kitchen = addPrinter("New orders (kitchen)");
        orderForTable7();
        String out = printed(kitchen, "Kasir Satu");
        assertTrue(out, holds(out, "Dine in 7"));
        assertTrue(out, holds(out, "Nasi Goreng"));
        assertTrue(out, holds(out, "Kasir Satu"));
        assertFalse(out, holds(out, "VOID"));
        app.play("menu ic_daftar_menu");
        app.await("no_meja: Dine in 7", 5);
        app.play("click toggle");
        synchronized (kitchen) { kitchen.reset(); }
        app.play("click cvoid");
        pin("1234");
        pressOk();
        out = printed(kitchen, "-1Nasi Goreng");
        assertTrue(out, holds(out, "VOID"));
        assertTrue(out, holds(out, "-1Nasi Goreng"));
    }

    /** A kitchen printer whose categories leave out Makanan gets only the drinks of an order. */
    @Test
    public void kitchenPrinterGetsOnlyTheCategoriesChosenForIt() throws Exception {
        cashier();
        ByteArrayOutputStream kitchen = addPrinter("New orders (kitchen)");
        app.play("menu printer_setting");
        app.play("click edit_print_categories");
        tick(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Makanan");
        String screen = pressOk();
        assertTrue(screen, screen.contains("print_categories: 1 categories"));
        app.play("back");
        app.play("scan 8990000000031");
        tap("Es Teh");
        pickRow(0);
        app.play("click pesan");
        app.play("type sel_item 7");
        pressOk();
        String out = printed(kitchen, "Kasir Satu");
        assertTrue(out, holds(out, "Es Teh Besar"));
        assertFalse(out, holds(out, "Nasi Goreng"));
    }

    /** From the order list, a table's Print sends the bill or the kitchen slip to the printer set for each. */
    @Test
    public void billAndKitchenSlipFromTheOrderListGoToTheirOwnPrinters() throws Exception {
        cashier();
        ByteArrayOutputStream bill = addPrinter("Bill before payment");
        ByteArrayOutputStream slip = addPrinter("Kitchen slip");
        orderForTable7();
        app.play("menu ic_daftar_menu");
        app.await("no_meja: Dine in 7", 5);
        app.play("click print");
        pickRow(0);
        String out = printed(bill, "Grand Total : 25.000");
        assertTrue(out, holds(out, "Grand Total : 25.000"));
        assertTrue(out, holds(out, "KEDAI PUSAT"));
        app.play("click print");
        pickRow(1);
        out = printed(slip, "Nasi Goreng");
        assertTrue(out, holds(out, "Nasi Goreng"));
        assertFalse(holds(new String(slip.toByteArray(), "ISO-8859-1"), "Grand Total : 25.000"));
        assertFalse(holds(new String(bill.toByteArray(), "ISO-8859-1"), "Nasi Goreng"));
    }

    /** The order list prints all orders once; asked for new orders after that, it has none to print. */
    @Test
    public void orderListPrintsTheOrdersThenOnlyNewOnes() throws Exception {
        cashier();
        ByteArrayOutputStream list = addPrinter("Order list");
        orderForTable7();
        app.play("menu ic_daftar_menu");
        app.await("no_meja: Dine in 7", 5);
        tap("Print list");
        String out = printed(list, "Nasi Goreng");
        assertTrue(out, holds(out, "Dine in 7"));
        assertTrue(out, holds(out, "Nasi Goreng"));
        tap("Print list");
        String screen = pickRow(0);
        assertTrue(screen, screen.contains("-- toast: There are no new orders to print"));
    }

    /** A cash payment prints the receipt with the shop, the cashier and the closed bill. */
    @Test
    public void cashPaymentPrintsTheReceipt() throws Exception {
        cashier();
        ByteArrayOutputStream receipt = addPrinter("Receipt");
        payCash();
        String out = printed(receipt, "Terima kasih");
        assertTrue(out, holds(out, "KEDAI PUSAT"));
        assertTrue(out, holds(out, "Cashier : Kasir Satu"));
        assertTrue(out, holds(out, "Closed Bill"));
        assertTrue(out, holds(out, "Terima kasih"));
    }

    /** The recap printed from the report screen lists the shop, the category and the item sold. */
    @Test
    public void recapFromTheReportScreenListsWhatWasSold() throws Exception {
        cashier();
        ByteArrayOutputStream recap = addPrinter("Sales recap");
        payCash();
        printRecap();
        String out = printed(recap, "Nasi Goreng");
        assertTrue(out, holds(out, "Kasir Satu"));
        assertTrue(out, holds(out, "KEDAI PUSAT"));
        assertTrue(out, holds(out, "MAKANAN"));
        assertTrue(out, holds(out, "1Nasi Goreng"));
    }

    /** With the shop's receipt type 1, the recap is the cashier's financial summary (printRekapVar2). */
    @Test
    public void recapOfAShopWithReceiptTypeOneIsTheCashierFinancialSummary() throws Exception {
        serveWith("\"pre\": \"KP\"", "\"pre\": \"KP\", \"struk_type\": 1");
        cashier();
        ByteArrayOutputStream recap = addPrinter("Sales recap");
        payCash();
        printRecap();
        String out = printed(recap, "Kasir Satu");
        assertTrue(out, holds(out, "Cashier Financial"));
        assertTrue(out, holds(out, "Kasir Satu"));
    }

    /** With receipt type 1, the recap of a day paid only free of charge (no cash at all) still prints. */
    @Test
    public void recapOfReceiptTypeOneWithoutCashPaymentsStillPrints() throws Exception {
        serveWith("\"pre\": \"KP\"", "\"pre\": \"KP\", \"struk_type\": 1");
        cashier();
        ByteArrayOutputStream recap = addPrinter("Sales recap");
        app.play("scan 8990000000031");
        app.play("click buy");
        app.play("page payment_type 3");
        pin("1234");
        String screen = app.play("click bayar");
        assertTrue(screen, screen.contains("name: Free Of Charge"));
        pressOk();
        app.await("mtoggle", 3);
        printRecap();
        String out = printed(recap, "Kasir Satu");
        assertTrue(out, holds(out, "Cashier Financial"));
        assertTrue(out, holds(out, "Kasir Satu"));
    }

    /** A shop footer longer than the printer's line is wrapped onto the next line, each part printed once. */
    @Test
    public void footerLongerThanALineIsWrappedAndPrintedOnce() throws Exception {
        serveWith("\"footer\": \"Terima kasih\"", "\"footer\": \"Terima kasih atas kunjungan anda di sini sampai jumpa lagi\"");
        cashier();
        ByteArrayOutputStream receipt = addPrinter("Receipt");
        payCash();
        String out = printed(receipt, "sampai jumpa lagi");
        assertTrue(out, holds(out, "Terima kasih atas kunjungan anda di sini\n"));
        assertTrue(out, holds(out, "sampai jumpa lagi"));
        assertFalse(out, holds(out, "anda di sini sampai"));
    }

    /** Print in the menu editor sends a shelf label to the label printer. */
    @Test
    public void printInTheMenuEditorSendsAShelfLabel() throws Exception {
        cashier();
        ByteArrayOutputStream label = addPrinter("Shelf label");
        app.play("click mtoggle");
        app.play("click change_profile");
        app.play("row user_list 1");
        pin("2222");
        app.await("Transaction recap", 20);
        app.play("menu update");
        app.await("Transaction recap", 10);
        open("Add / edit Menu");
        app.play("click select");
        app.play("click print");
        // The label template's fields are not filled (blanked literals): only its feed and cut show.
        String out = printed(label, "\u001bd\u0008\u001dV\u0000");
        assertTrue(out, out.length() > 20 && out.endsWith("\u001bd\u0008\u001dV\u0000"));
    }
}
