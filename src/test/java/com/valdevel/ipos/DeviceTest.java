package com.valdevel.ipos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.bi.Util;
import com.dorvinix.printer.RemotePrinter;
import com.dorvinix.printer.VAR;
import com.example.hikoswanto.ecrservice.Cryptography;
import com.valdevel.ipos.model.Profile;
import com.valdevel.ipos.model.printer.GenericWifi;
import com.valdevel.ipos.model.printer.MultiPrinter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Barcode scanning, the card terminal, printer settings and print jobs through the drivers. */
public class DeviceTest extends AppTest {
    private ServerSocket peer;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<String> terminal = new ArrayList<>();
    private volatile String sale;


    @After
    public void closePeer() throws Exception {
        if (peer != null) peer.close();
    }

    /** The cashier on the order screen with the catalogue loaded. */
    private String cashier() {
        signIn(0, "1111");
        app.play("menu update");
        return app.await("Variant", 20);
    }

    /** Chooses the row with that text in the top dialog's list. */
    private String choose(String text) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (text.contentEquals(String.valueOf(list.getItemAtPosition(i)))) list.performItemClick(null, i, i);
        app.settle(1);
        return app.screen();
    }

    /** Adds a printer in the printer settings: driver, then its dialog's fields and print jobs. */
    private String addPrinter(String driver, String host, String... jobs) {
        app.play("menu printer_setting");
        app.play("click add");
        choose(driver);
        if (host != null) {
            app.play("type printer_id " + host);
            app.play("type port " + peer.getLocalPort());
        }
        printFor(jobs);
        pressOk();
        return app.await("text2:", 6);
    }

    /** Cash for one Nasi Goreng, from the order screen; returns the screen after paying. */
    private String payCash() {
        app.play("back");
        app.play("scan 8990000000031");
        app.play("click buy");
        return app.play("click bayar");
    }

    /** A printer on this machine: keeps every byte that any connection sends. */
    private void printerPeer() throws Exception {
        peer = listen(received);
    }

    private byte[] received() {
        synchronized (received) { return received.toByteArray(); }
    }

    /** The 3DES key that the terminal link uses when no key file is on the device. */
    private static byte[] terminalKey() throws Exception {
        byte[] key = Cryptography.decrypt("XXXXXXXXXXXXXXXX".getBytes(), "000000000000000000000000".getBytes(), "00000000".getBytes());
        key = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, key, 16, 8);
        return key;
    }

    /** A card terminal on this machine: keeps each message and answers a sale ("03…") with sale, anything else with "00". */
    private void terminalPeer(String sale) throws Exception {
        this.sale = sale;
        byte[] key = terminalKey();
        byte[] iv = "00000000".getBytes();
        peer = new ServerSocket(0);
        new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = peer.accept()) {
                        byte[] b = new byte[1024];
                        int n = s.getInputStream().read(b);
                        String m = new String(Cryptography.decrypt(Arrays.copyOf(b, n), key, iv), "ISO-8859-1").replace("\0", "");
                        synchronized (terminal) { terminal.add(m); }
                        String answer = m.startsWith("03") ? this.sale : "00";
                        s.getOutputStream().write(Cryptography.encrypt(Arrays.copyOf(answer.getBytes(), (answer.length() + 7) / 8 * 8), key, iv));
                    }
                }
            } catch (Exception e) {
            }
        }).start();
    }

    /** A terminal's approval: "00", reference at 52, card codes at 98 ("05" BCA, "V" VISA), approval code at 114. */
    private static String approval(String ref, String code) {
        StringBuilder r = new StringBuilder("00");
        while (r.length() < 52) r.append('0');
        r.append(ref);
        while (r.length() < 98) r.append('0');
        r.append("05V");
        while (r.length() < 114) r.append('0');
        return r.append(code + "  ").toString();
    }

    private int sales() {
        synchronized (terminal) { return (int) terminal.stream().filter(m -> m.startsWith("03")).count(); }
    }

    /** The card references and approval codes of today's backed-up sales. */
    private List<String> cardPayments() {
        List<String> paid = new ArrayList<>();
        File[] day = new File(Profile.getCurrent().getBackupDir(), Ut.DATE2.format(new Date())).listFiles();
        for (File f : day == null ? new File[0] : day) {
            com.valdevel.ipos.model.PaymentType p = Ut.open(f, com.valdevel.ipos.model.PaymentItem.class).detail.get(0);
            paid.add(p.ref + " " + p.no_apprv);
        }
        java.util.Collections.sort(paid);
        return paid;
    }

    /** Sells a Nasi Goreng from the order screen, paid by the Kartuku card; returns the screen that follows. */
    private String payByTerminal() {
        app.play("scan 8990000000031");
        app.play("click buy");
        ViewPager pager = (ViewPager) app.find("payment_type");
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if ("Kartuku".contentEquals(pager.getAdapter().getPageTitle(i))) app.play("page payment_type " + i);
        return tapTerminalPay();
    }

    /** Taps pay on the payment screen's Kartuku page; returns the screen that follows. */
    private String tapTerminalPay() {
        app.play("click bayar");
        return app.await("message: Change", 6);
    }

    /** A device stand-in's output file. */
    private static File stubsOut(String name) {
        return new File(System.getProperty("stubs.out", "target/stubs-out"), name);
    }

    /** Lets the app run until what a stand-in's file grew by passes the check, for at most 6 s. */
    private void expectOut(String name, Map<String, Long> before, Predicate<String> check) throws Exception {
        String grown = "";
        for (int i = 0; i < 30; i++, app.settle(0.2)) {
            byte[] all = stubsOut(name).exists() ? Files.readAllBytes(stubsOut(name).toPath()) : new byte[0];
            grown = new String(all, before.get(name).intValue(), all.length - before.get(name).intValue(), "ISO-8859-1");
            if (check.test(grown)) return;
        }
        fail(name + " got: " + grown);
    }

    private File newestBackup() {
        File day = new File(Profile.getCurrent().getBackupDir(), Ut.DATE2.format(new Date()));
        File newest = null;
        if (day.listFiles() != null)
            for (File f : day.listFiles()) if (newest == null || f.lastModified() >= newest.lastModified()) newest = f;
        return newest;
    }

    // ---- scanning ----

    @Test
    public void scannerKeysAddTheItemWithThatBarcodeAndAnUnknownCodeNothing() {
        cashier();
        String screen = app.play("scan 1234567");
        assertTrue(screen, screen.contains("sum2: Total Rp 0 (0 items)"));
        screen = app.play("scan 8990000000031");
        assertTrue(screen, screen.contains("text1: Nasi Goreng"));
        assertTrue(screen, screen.contains("sum2: Total Rp 25.000 (1 items)"));
    }

    // ---- printer settings and print jobs ----

    @Test
    public void wifiPrinterGetsTheReceiptAsEscPosAndItsSettingsSurviveARestart() throws Exception {
        printerPeer();
        cashier();
        String screen = addPrinter("Wi-Fi", "127.0.0.1", "Receipt");
        assertTrue(screen, screen.contains("text2: 127.0.0.1"));
        assertArrayEquals(new byte[]{0x1b, '@'}, received());
        screen = payCash();
        assertTrue(screen, screen.contains("message: Change : Rp 0"));
        for (int i = 0; i < 20 && received().length < 100; i++) app.settle(0.2);
        byte[] out = received();
        assertEquals(0x1b, out[2]);
        assertEquals('@', out[3]);
        String text = new String(out, "ISO-8859-1");
        assertTrue(text, text.contains("--------------------"));
        assertTrue(text, text.endsWith("\u001bd\u0008\u001dV\u0000"));

        java.lang.reflect.Field f = Util.class.getDeclaredField("instances");
        f.setAccessible(true);
        ((java.util.Map<?, ?>) f.get(null)).clear();
        GenericWifi kept = (GenericWifi) Ut.get(MultiPrinter.class).printer.get(0);
        assertEquals(peer.getLocalPort(), kept.port);
        assertEquals(Arrays.asList(Ut.s(R.string.receipt)), kept.printFor);
        // A printer being added comes with every job ticked.
        pressOk();
        app.await("mtoggle", 3);
        app.play("menu printer_setting");
        app.play("click add");
        choose("Wi-Fi");
        List<String> ticked = new ArrayList<>();
        for (View v : ShadowDialog.getLatestDialog().getWindow().getDecorView().getTouchables())
            if (v instanceof CheckBox && ((CheckBox) v).isChecked()) ticked.add(String.valueOf(((CheckBox) v).getText()));
        assertTrue(ticked.toString(), ticked.containsAll(Ut.a(R.array.print_type)));
    }

    /** A printer's edits are saved when the printer settings close (MultiPrinter.onClose), and are there after a restart. */
    @Test
    public void printerEditsAreKeptWhenThePrinterSettingsClose() throws Exception {
        printerPeer();
        cashier();
        addPrinter("Wi-Fi", "127.0.0.1", "Receipt");
        app.play("click edit");
        app.play("type name Dapur");
        pressOk();
        app.play("back");
        Start.Device.newProcess();
        assertEquals("Dapur", Ut.get(MultiPrinter.class).printer.get(0).name);
    }

    @Test
    public void printerNotSetForReceiptsGetsNoneAndCanBeDeleted() throws Exception {
        printerPeer();
        cashier();
        addPrinter("Wi-Fi", "127.0.0.1", "Kitchen slip");
        payCash();
        app.settle(1);
        for (byte[] b = received(), i = {0}; i[0] < b.length; i[0] += 2)
            assertArrayEquals("only the checks' init", new byte[]{0x1b, '@'}, Arrays.copyOfRange(b, i[0], i[0] + 2));
        pressOk();
        app.await("mtoggle", 3);
        app.play("menu printer_setting");
        app.play("click delete");
        pressOk();
        assertTrue(Ut.get(MultiPrinter.class).printer.isEmpty());
    }

    @Test
    public void textPrinterShowsTheReceiptInADialog() {
        cashier();
        addPrinter("Text", null, "Receipt");
        String screen = payCash();
        screen = app.await("Terima kasih", 3);
        assertTrue(screen, screen.contains("Kasir Satu"));
        assertTrue(screen, screen.contains("Terima kasih"));
    }

    @Test
    public void sunmiPrinterPrintsTheReceiptThroughItsService() throws Exception {
        File out = new File(System.getProperty("stubs.out", "target/stubs-out"), "sunmi-printer.bin");
        long before = out.length();
        cashier();
        app.play("menu printer_setting");
        app.play("click add");
        String screen = choose("SUNMI");
        assertTrue(screen, screen.contains("text1: SUNMI"));
        payCash();
        for (int i = 0; i < 20 && out.length() == before; i++) app.settle(0.2);
        assertTrue(out + " grew", out.length() > before);
    }

    /**
     * The terminals' own printers, added in the printer settings as a user would, each get the cash
     * receipt, and their customer displays show the total (a WeiPOS or Aclas display asked the order for
     * its total, which asked the displays again, without end).
     */
    @Test
    public void terminalDriversPrintTheReceiptOnTheirDevicesAndDisplaysShowTheTotal() throws Exception {
        Map<String, Long> before = new HashMap<>();
        for (String f : new String[]{"zj-usb-printer.bin", "wintec-printer.bin", "wintec-usb-printer.bin", "weipos-printer.bin",
                "aclas-printer.bin", "wintec-display.txt", "aclas-lcd.txt"}) before.put(f, stubsOut(f).length());
        cashier();
        app.play("usb 1155 22336"); // at /dev/bus/usb/001/002
        app.play("usb 7072 8706"); // the Dorvinix IM78's printer
        app.play("menu printer_setting");
        app.play("click add");
        choose("USB");
        choose("/dev/bus/usb/001/002");
        for (String driver : new String[]{"Dorvinix IM78", "Anypos 100", "Anypos 100 (USB)", "Weipos POS", "Aclas POS"}) {
            app.play("click add");
            choose(driver);
        }
        assertEquals(6, Ut.get(MultiPrinter.class).printer.size());
        String screen = payCash();
        assertTrue(screen, screen.contains("message: Change : Rp 0"));
        // USB's receipt ends with its 8 lines' feed and the cut, the IM78's with its 5.
        expectOut("zj-usb-printer.bin", before, t -> t.contains("\u001bd\u0008\u001dV\u0000") && t.contains("\u001bd\u0005\u001dV\u0000"));
        Predicate<String> receipt = t -> t.contains("Cashier : Kasir Satu") && t.contains("Terima kasih");
        expectOut("wintec-printer.bin", before, receipt);
        expectOut("wintec-usb-printer.bin", before, receipt);
        expectOut("weipos-printer.bin", before, receipt);
        expectOut("aclas-printer.bin", before, t -> t.length() > 48 * 20 && t.endsWith("\u001dV\u0001")); // raster lines, half cut
        // A total, not this order's alone: orders of earlier tests in this JVM still take the scans.
        expectOut("wintec-display.txt", before, t -> t.matches("(?s).*Rp [1-9][0-9.]*" + Ut.s(R.string.total) + " : .*"));
        expectOut("aclas-lcd.txt", before, t -> t.matches("(?s).*" + Ut.s(R.string.total) + " : [1-9][0-9.]*.*"));
    }

    /** The vendor printer library sends an image as ESC * raster lines to a printer socket. */
    @Test
    public void dorvinixThermalPrinterSendsARasterImageToItsSocket() throws Exception {
        printerPeer();
        Bitmap image = Bitmap.createBitmap(48, 24, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) for (int y = 0; y < 24; y++) image.setPixel(x, y, Color.BLACK);
        RemotePrinter printer = new RemotePrinter(VAR.TransType.TRANS_WIFI, "127.0.0.1:" + peer.getLocalPort());
        assertTrue(printer.open());
        byte[] raster = printer.convertImage(image);
        assertEquals(raster.length, printer.sendData(raster));
        printer.close();
        for (int i = 0; i < 20 && received().length < raster.length; i++) Thread.sleep(50);
        byte[] got = received();
        assertArrayEquals(raster, got);
        assertArrayEquals(new byte[]{0x1b, '*', 39, 8, 0}, Arrays.copyOf(got, 5));
        assertEquals((byte) 0xff, got[5]);
    }

    // ---- card terminal ----

    @Test
    public void cardTerminalApprovesAPaymentAndItsAnswerFillsTheCardFields() throws Exception {
        terminalPeer(approval("REF0000000000042", "654321"));
        cashier();
        String screen = addPrinter("Kartuku", "127.0.0.1", "Receipt");
        assertTrue(screen, screen.contains("text1: Kartuku"));
        assertEquals("CT90009", terminal.get(0));
        app.play("back");
        screen = payByTerminal();
        assertTrue(screen, screen.contains("message: Change : Rp 0"));
        String sent = terminal.get(terminal.size() - 1);
        assertTrue(sent, sent.startsWith("03" + "000000025000" + "90009"));
        assertTrue(sent, sent.endsWith(new java.text.SimpleDateFormat("yyyyMMdd").format(new Date())));
        com.valdevel.ipos.model.PaymentType paid = Ut.open(newestBackup(), com.valdevel.ipos.model.PaymentItem.class).detail.get(0);
        assertEquals("Kartuku", paid.name);
        assertEquals("REF0000000000042", paid.ref);
        assertEquals("VISA BCA", paid.type);
        assertEquals("654321", paid.no_apprv);
        // The next card payment goes to the terminal too, with its own answer.
        sale = approval("REF0000000000043", "654322");
        app.play("click button1");
        assertTrue(payByTerminal().contains("message: Change : Rp 0"));
        assertEquals(2, sales());
        assertEquals(Arrays.asList("REF0000000000042 654321", "REF0000000000043 654322"), cardPayments());
    }

    @Test
    public void declinedCardPaymentIsNotRecorded() throws Exception {
        terminalPeer("51");
        cashier();
        addPrinter("Kartuku", "127.0.0.1");
        app.play("back");
        String screen = payByTerminal();
        assertEquals(Ut.s(R.string.edc_tg), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(terminal.toString(), terminal.get(terminal.size() - 1).startsWith("03000000025000"));
        assertFalse(screen, screen.contains("message: Change"));
        assertEquals(null, newestBackup());
        // Tapped again, the payment goes to the terminal again and is recorded when approved.
        sale = approval("REF0000000000043", "654322");
        screen = tapTerminalPay();
        assertTrue(screen, screen.contains("message: Change : Rp 0"));
        assertEquals(2, sales());
        assertEquals(Arrays.asList("REF0000000000043 654322"), cardPayments());
    }

    /** A receipt printed on the terminal goes as a header, its lines joined with "|" into bodies of at most 480 chars, and an end. */
    @Test
    public void cardTerminalPrintsACashReceiptAsHeaderJoinedLinesAndEnd() throws Exception {
        terminalPeer(approval("REF0000000000042", "654321"));
        cashier();
        addPrinter("Kartuku", "127.0.0.1", "Receipt");
        String screen = payCash();
        assertTrue(screen, screen.contains("message: Change : Rp 0"));
        for (int i = 0; i < 30 && !terminal.contains("98|"); i++) app.settle(0.2);
        List<String> print;
        synchronized (terminal) { print = new ArrayList<>(terminal.subList(1, terminal.size())); }
        assertTrue(print.toString(), print.size() >= 3);
        assertEquals(print.toString(), "96", print.get(0));
        assertEquals(print.toString(), "98|", print.get(print.size() - 1));
        String body = "";
        for (String m : print.subList(1, print.size() - 1)) {
            assertTrue(m, m.startsWith("97") && m.length() <= 480);
            body += m.substring(2);
        }
        assertTrue(body, body.contains("|Cashier : Kasir Satu|"));
        assertTrue(body, body.contains("Terima kasih"));
    }
}
