package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.valdevel.ipos.model.OrderItem;
import com.valdevel.ipos.model.OrderSync;
import com.valdevel.ipos.model.Profile;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The order list (kitchen queue) and its sync with the server; paying from it. */
public class KitchenTest extends AppTest {
    private HttpServer proxy;
    private final CountDownLatch held = new CountDownLatch(1), gate = new CountDownLatch(1);

    /** The cashier orders an Es Teh Besar for table 1, then opens the order list. */
    private String orderList() {
        signIn(0, "1111");
        app.play("menu update");
        app.await("Es Teh", 20);
        open("Table management");
        app.play("row table_list 0");
        app.play("click select");
        pickRow(0);
        app.play("click add_menu");
        app.play("menu ic_daftar_menu");
        return app.await("Order list", 5);
    }

    /** Ends the order sync loop of this test, as the end of the app's process would (tests share a JVM). */
    @After
    public void stopSync() {
        Ut.get(OrderSync.class).setActive(false);
        gate.countDown();
        if (proxy != null) proxy.stop(0);
    }

    /** What the server now answers for the shop's orders (the app's own sync must be idle). */
    private List<OrderItem> serverOrders() {
        return API.SYNC_ORDER2.set("add", null).set("timestamp", null)
                .set("shop", Ut.parser().toJson(Profile.getCurrent().getShopIds())).request().data;
    }

    @Test
    public void voidTakesTheAdminPinAndReachesTheServerOnlyWithSyncOn() {
        String screen = orderList();
        assertTrue(screen, screen.contains("title: Es Teh Besar") && screen.contains("status: Processing"));

        app.play("click cvoid");
        pin("9999");
        assertTrue(app.screen().contains("status: Processing"));

        app.play("click cvoid");
        pin("1234");
        screen = pressOk();
        assertTrue(screen, screen.contains("status: Cancel"));
        assertEquals(OrderItem.CANCELED, Ut.get(OrderSync.class).getlist_all().get(0).status);
        assertTrue(serverOrders().isEmpty());

        app.play("click auto_sync");
        app.settle(2);
        Ut.get(OrderSync.class).setActive(false);
        app.settle(1);
        List<OrderItem> kept = serverOrders();
        assertEquals(1, kept.size());
        assertEquals("Es Teh Besar", kept.get(0).title);
        assertEquals(OrderItem.CANCELED, kept.get(0).status);
    }

    /** Forwards the app's requests to the server; an order sync request waits there until the gate opens. */
    private void holdOrderSync() throws Exception {
        String target = "http://127.0.0.1:" + server.getAddress().getPort();
        proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/", ex -> {
            if (ex.getRequestURI().getPath().equals("/order")) {
                held.countDown();
                try { gate.await(); } catch (InterruptedException e) { return; }
            }
            HttpURLConnection c = (HttpURLConnection) new URL(target + ex.getRequestURI()).openConnection();
            c.setRequestMethod(ex.getRequestMethod());
            ex.getRequestHeaders().forEach((name, values) -> c.setRequestProperty(name, values.get(0)));
            if (ex.getRequestMethod().equals("POST")) {
                c.setDoOutput(true);
                c.getOutputStream().write(ex.getRequestBody().readAllBytes());
            }
            byte[] body = c.getInputStream().readAllBytes();
            ex.sendResponseHeaders(c.getResponseCode(), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        proxy.start();
        Ut.setInstance("127.0.0.1:" + proxy.getAddress().getPort(), "base_url");
    }

    /** The kitchen staff switches order sync on, gets the cashier's order and marks it ready while a sync request is out. */
    @Test
    public void kitchenGetsTheCashiersOrderBySyncAndMarksItReady() throws Exception {
        orderList();
        app.play("click auto_sync");
        app.settle(2);
        app.play("back");
        app.play("click mtoggle");
        app.play("click change_profile");
        app.await("username: kasir", 10);
        app.play("row user_list 2");
        pin("4444");
        app.await("m_title: Kitchen queue", 20);
        app.play("click auto_sync");
        String screen = app.await("confirm: Mark ready", 10);
        assertTrue(screen, screen.contains("title: Es Teh Besar"));

        holdOrderSync();
        for (int i = 0; i < 50 && held.getCount() > 0; i++) app.settle(0.1);
        app.play("click confirm");
        pressOk();
        gate.countDown(); // the reply still has the order processing
        screen = app.await("status: Processing", 2);
        assertTrue(screen, screen.contains("status: Ready") && !screen.contains("confirm:"));
        app.settle(2);
        Ut.get(OrderSync.class).setActive(false);
        app.settle(1);
        assertEquals(OrderItem.SEND, serverOrders().get(0).status);
    }

    /** Moving the ticked orders to another table gives them that table, in a group of their own. */
    @Test
    public void movingTheTickedOrdersTakesThemToTheOtherTable() {
        orderList();
        String group = Ut.get(OrderSync.class).getlist_all().get(0).cust_id;
        app.play("click is_selected");
        app.play("click ubah_meja");
        app.play("type sel_item 5");
        String screen = pressOk();
        assertTrue(screen, screen.contains("no_meja: Dine in 5"));
        OrderItem moved = Ut.get(OrderSync.class).getlist_all().get(0);
        assertEquals("5", moved.getData().get("table_no"));
        assertNotEquals(group, moved.cust_id);
    }

    /** A table's bill printed from the order list shows on a text printer set for bills. */
    @Test
    public void billPrintedFromTheOrderListShowsOnTheTextPrinter() {
        orderList();
        app.play("back");
        app.play("menu printer_setting");
        app.play("click add");
        pickRow(3); // Text
        printFor("Bill before payment");
        pressOk();
        app.play("back");
        app.play("menu ic_daftar_menu");
        app.await("Order list", 5);

        app.play("click print");
        String screen = pickRow(0);
        assertTrue(screen, screen.contains("-- dialog\ntext1:") && screen.contains("Table no.  : 1"));
        assertTrue(screen, screen.contains("Grand Total : 8.000"));
    }

    /** Paying a table from the order list ends its orders as paid and sends the sale to the server. */
    @Test
    public void payingATableFromTheOrderListEndsItsOrders() {
        orderList();
        app.play("click pay2");
        app.play("click func_3");
        String screen = app.play("click bayar");
        assertTrue(screen, screen.contains("message: Change : Rp 42.000"));
        OrderItem paid = Ut.get(OrderSync.class).getlist_all().get(0);
        assertEquals(OrderItem.END, paid.status);
        assertEquals(1, paid.is_paid);
        String today = Ut.YYMMDD.format(new Date());
        API.PAYMENT server = null;
        for (int i = 0; i < 20 && (server == null || server.isEmpty()); i++, app.settle(0.5))
            server = API.REKAP.set("from", today).set("to", today).request();
        assertEquals(8000, server.get(0).gettotal(), 0.5);
    }
}
