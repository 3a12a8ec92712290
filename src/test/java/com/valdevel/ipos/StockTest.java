/*
 * Drives the stock screens through AppTest's helpers. Each test signs in as the manager, refreshes
 * the menus, opens Stock, types remaining counts into rows of the update form and sends them.
 * Results are checked in three places: the stock log on screen, the stock the server reports
 * through API.STOK, and the notifications held by Robolectric's shadow NotificationManager.
 */
package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valdevel.ipos.model.Menu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Stock update, the stock log and low-stock notifications. */
public class StockTest extends AppTest {
    /** The stock screens are for accounts that don't keep a separate inventory. */
    @Before
    @Override
    public void serve() throws Exception {
        serveWith("\"is_inventory_enabled\": 1", "\"is_inventory_enabled\": 0");
    }

    /** As the manager, with the menus fetched, on the stock screen. */
    private String stockScreen() {
        // User index 1 with PIN 2222; waiting for the recap text makes the menu update finish
        // before the Stock screen is opened.
        signIn(1, "2222");
        app.play("menu update");
        app.await("Transaction recap", 10);
        return open("Stock");
    }

    /** Types the remaining stock into row N of the stock form. */
    private void remaining(int row, String count) {
        ViewGroup list = app.find("form_update").findViewById(R.id.list);
        ((EditText) list.getChildAt(row).findViewById(R.id.sisa)).setText(count);
    }

    private Menu onServer(String id) {
        // Linear search by id. An id the server doesn't list gives null, so the caller's .stok
        // read fails with a NullPointerException rather than an assertion.
        for (Menu m : API.STOK.request()) if (id.equals(m.id)) return m;
        return null;
    }

    @Test
    public void remainingStockTypedInIsSentAndLogged() {
        String screen = stockScreen();
        assertTrue(screen, screen.contains("name: Es Teh Besar") && screen.contains("sisa: 100"));
        remaining(0, "45");
        app.play("type keterangan Hitung ulang");
        assertTrue(toast("click send", 10).contains("toast: Stock updated"));
        screen = app.await("reduced by", 10);
        // Row 0 starts at 100 and 45 is typed in, so the log reports the difference, 100 - 45 =
        // 55, under the note typed in.
        assertTrue(screen, screen.contains("Catatan : Hitung ulang\nEs Teh Besar reduced by 55"));
        // A delta of 0 makes these exact comparisons.
        assertEquals(45, onServer("34").stok, 0);
        assertEquals(40, onServer("32").stok, 0);
    }

    @Test
    public void stockAtTheMinimumPostsANotificationOnlyForWatchedItems() {
        stockScreen();
        remaining(3, "5");
        remaining(0, "1");
        app.play("click send");
        app.await("reduced by", 10);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to 20000 ms in steps of app.settle(0.5) until a notification appears. The
        // extra settle afterwards lets any later one arrive too, so the check for exactly one
        // below would catch a second.
        for (long end = System.currentTimeMillis() + 20000; shadowOf(nm).getAllNotifications().isEmpty() && System.currentTimeMillis() < end; )
            app.settle(0.5);
        app.settle(2);
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications())
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(texts.toString(), 1, texts.size());
        assertTrue(texts.toString(), texts.get(0).contains("Nasi Goreng"));
    }
}
