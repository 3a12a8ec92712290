package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.valdevel.ipos.model.OrderItem;
import com.valdevel.ipos.model.OrderSync;
import com.valdevel.ipos.model.Profile;

import org.junit.Test;

import java.util.List;

/** J14: the order list (kitchen queue) and its sync with the server. */
public class KitchenTest extends AppTest {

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
        shadowOf(app.top()).clickMenuItem(R.drawable.ic_daftar_menu);
        return app.await("Order list", 5);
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
}
