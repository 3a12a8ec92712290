/*
 * Runs the cashier, kitchen and manager flows on a large landscape layout: the side menu entries
 * per role, the catalogue's categories, prices and search, cart totals with variants, toppings,
 * notes and deletes, sending an order with a table number, holding and releasing a cart, and a
 * fully discounted line. Helpers walk the view tree: withText matches an id and text, shown
 * matches an id, and both return only shown views. tap climbs from a tile's title to its select
 * parent and clicks it.
 */
package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.OrderItem;
import com.valdevel.ipos.model.OrderSync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The main screen, the catalogue, building a cart, sending it to the kitchen, holding it. */
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class OrderTest extends AppTest {

    /** The cashier on the order screen, with the catalogue fetched again ("Update data"). */
    private String cashier() {
        // Waits up to 15 seconds for Nasi Goreng, which appears once the catalogue is fetched.
        signIn(0, "1111");
        app.play("menu update");
        return app.await("title: Nasi Goreng", 15);
    }

    /** The titles of the side menu's entries, read with the side menu open. */
    private List<String> entries() {
        app.play("click mtoggle");
        // Items after the header views are the titles; the menu is opened to read them and closed
        // again so later steps see the usual screen.
        ListView list = app.find("menu_frame").findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) titles.add(String.valueOf(list.getItemAtPosition(i)));
        app.play("click mtoggle");
        return titles;
    }

    /** Taps the catalogue tile with that title. */
    private String tap(String title) {
        // Finds the shown title, then climbs parents to the view with id select and clicks it; a
        // title that is not shown makes withText return null and the climb fail.
        View v = withText(app.top().getWindow().getDecorView(), R.id.title, title);
        while (v.getId() != R.id.select) v = (View) v.getParent();
        v.performClick();
        app.settle(1);
        return app.screen();
    }

    /**
     * Depth-first search returning the first match in child order, or null; the text check casts
     * to TextView, so the id must belong to a TextView.
     */
    private static View withText(View v, int id, String text) {
        if (v.getId() == id && v.isShown() && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), id, text);
                if (found != null) return found;
            }
        return null;
    }

    /** The shown view with that id in the top dialog (hidden copies of it are skipped). */
    private View shown(View v, int id) {
        // Same walk as withText but by id alone, so a hidden copy with the same id is passed over.
        if (v.getId() == id && v.isShown()) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Searches the latest dialog's window, not the activity, so the ids resolve inside the dialog
     * on top.
     */
    private View dialogView(int id) {
        return shown(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    @Test
    public void cashierSideMenuHasTheRoleEntriesAndEachOpensItsScreen() {
        String screen = signIn(0, "1111");
        assertTrue(screen, screen.contains("pesan: ORDER"));
        // The cashier role gets these five entries, in this order.
        assertEquals(Arrays.asList("Menu list", "Table management", "Transaction recap", "Cash in / out", "Membership"), entries());
        screen = open("Table management");
        assertTrue(screen, screen.contains("m_title: Tables"));
        // The table screen must count 80 tables.
        assertTrue(screen, screen.contains("text1: Tables : 80"));
        screen = open("Menu list");
        assertTrue(screen, screen.contains("pesan: ORDER"));
    }

    @Test
    public void kitchenAndManagerRolesGetTheirOwnHomeAndEntries() {
        // User row 2 with PIN 4444 opens the kitchen queue as home; row 1 with 2222 opens the
        // transaction recap with its own three entries.
        String screen = signIn(2, "4444");
        assertTrue(screen, screen.contains("m_title: Kitchen queue"));
        assertEquals(Arrays.asList("Kitchen queue"), entries());
        app.play("click mtoggle");
        app.play("click change_profile");
        app.play("row user_list 1");
        pin("2222");
        screen = app.await("m_title: Transaction recap", 20);
        assertTrue(screen, screen.contains("m_title: Transaction recap"));
        assertEquals(Arrays.asList("Transaction recap", "Add / edit Menu", "Cash in / out"), entries());
    }

    @Test
    public void catalogueShowsCategoriesAndPricesAndSearchAddsTheItemFound() {
        String screen = cashier();
        assertTrue(screen, screen.contains("text1: Makanan"));
        assertTrue(screen, screen.contains("text1: Minuman"));
        // Tiles show the price and discount percent, or, for an item with variants, the variant
        // count in place of a price.
        assertTrue(screen, screen.contains("title: Mie Ayam\nprice: Rp 18.000\ndiscount: -10%"));
        assertTrue(screen, screen.contains("title: Es Teh\nprice: 2 Variant"));
        AutoCompleteTextView search = (AutoCompleteTextView) app.find("search");
        search.requestFocus();
        search.setText("Mie");
        app.settle(1);
        // Typing Mie leaves exactly one suggestion.
        assertEquals(1, search.getAdapter().getCount());
        // The suggestion tapped: its label goes into the box and the box's item listener runs.
        ListView suggestions = new ListView(search.getContext());
        suggestions.setAdapter(search.getAdapter());
        search.setText(String.valueOf(search.getAdapter().getItem(0)), false);
        search.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        screen = app.await("text1: Mie Ayam", 3);
        assertTrue(screen, screen.contains("text1: Mie Ayam"));
        // The found item enters the cart at 18.000.
        assertTrue(screen, screen.contains("sum: 18.000"));
    }

    /** The catalogue is there right after the PIN login; a category chosen in the popup comes to the top. */
    @Test
    @Config(qualifiers = "w1280dp-h300dp-land")
    public void catalogueShowsRightAfterThePinLoginAndTheCategoryPopupScrollsToTheCategory() {
        // On this 300dp-tall layout Nasi Goreng is not on the first screen, so it shows only after
        // the popup scroll.
        String screen = signIn(0, "1111");
        assertTrue(screen, screen.contains("title: Es Teh\nprice: 2 Variant"));
        assertTrue(screen, !screen.contains("Nasi Goreng"));
        app.play("click label");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        withText(popup.getContentView(), android.R.id.text1, "Makanan").performClick();
        app.settle(1);
        assertFalse(popup.isShowing());
        View page = withText(app.find("menu"), android.R.id.text1, "Makanan");
        while (page.getParent() != app.find("menu")) page = (View) page.getParent();
        assertEquals(0, page.getTop());
        assertTrue(app.screen(), app.screen().contains("title: Nasi Goreng\nprice: Rp 25.000"));
    }

    @Test
    public void cartTotalsFollowVariantsQuantitiesToppingsAndDeletes() {
        cashier();
        tap("Es Teh");
        // Es Teh opens a variant chooser; row 1 gives Es Teh Kecil, whose price is the 5.000 left
        // after the delete below.
        pickRow(1);
        tap("Nasi Goreng");
        String screen = app.play("click plus");
        // Worked total: Nasi Goreng at 25.000 twice is 50.000, and the 5.000 Es Teh Kecil makes
        // 55.000.
        screen = app.await("sum: 55.000", 5);
        assertTrue(screen, screen.contains("text1: Es Teh Kecil"));
        assertTrue(screen, screen.contains("qty: 2\nplus: +\ntotal2: 50.000"));
        assertTrue(screen, screen.contains("sum: 55.000"));
        app.play("click add_note");
        app.await("title: Telur Ceplok", 3);
        // Ticking the topping and adding a note raises the line from 50.000 to 58.000 and the
        // total to 63.000.
        dialogView(R.id.item).performClick();
        ((EditText) dialogView(R.id.note)).setText("Pedas");
        screen = pressOk();
        assertTrue(screen, screen.contains("note: Note: Pedas (1 x Telur Ceplok)"));
        assertTrue(screen, screen.contains("total2: 58.000"));
        assertTrue(screen, screen.contains("sum2: Rp 63.000"));
        // Delete removes the Nasi Goreng line, so only the 5.000 drink remains.
        app.play("click del");
        screen = app.await("sum: 5.000", 5);
        assertTrue(screen, screen.contains("sum: 5.000"));
        assertTrue(screen, !screen.contains("Nasi Goreng\nnote"));
    }

    @Test
    public void orderGoesToTheKitchenQueueWithItsTableAndClearsTheCart() {
        cashier();
        tap("Nasi Goreng");
        tap("Mie Ayam");
        app.play("click pesan");
        // The order asks for a table; 7 is typed, and each queued item must then carry table_no 7
        // in its note data.
        app.play("type sel_item 7");
        String screen = pressOk();
        // The toast may come with the OK press or later, so it is awaited for up to five seconds.
        if (!screen.contains("-- toast:")) screen = app.await("-- toast:", 5);
        assertTrue(screen, screen.contains("-- toast: Order sent"));
        screen = app.await("sum: 0", 3);
        assertTrue(screen, screen.contains("sum: 0"));
        // The finished list is copied before it is read; both items sent must be in it.
        List<OrderItem> items = new ArrayList<>(Ut.get(OrderSync.class).finished);
        assertEquals(2, items.size());
        for (OrderItem item : items) assertEquals("7", item.getNoteObj().data.get("table_no"));
    }

    @Test
    public void holdKeepsTheCartAndReleaseSwapsItBackAndCoverIsKept() {
        cashier();
        tap("Nasi Goreng");
        // Hold parks the cart, empties it and relabels the button RELEASE.
        String screen = app.play("click hold");
        assertTrue(screen, screen.contains("hold: RELEASE"));
        assertTrue(screen, screen.contains("sum: 0"));
        tap("Mie Ayam");
        // With one cart held and a new one open, hold swaps them: the 25.000 Nasi Goreng cart
        // returns, Mie Ayam is held, and the button stays RELEASE.
        screen = app.play("click hold");
        screen = app.await("sum: 25.000", 3);
        assertTrue(screen, screen.contains("text1: Nasi Goreng"));
        assertTrue(screen, !screen.contains("text1: Mie Ayam"));
        assertTrue(screen, screen.contains("hold: RELEASE"));
        app.play("click info");
        ((EditText) dialogView(android.R.id.edit)).setText("3");
        pressOk();
        assertEquals("3", Ut.get(Order.class).extra_info.get("Cover"));
    }

    /** A line with a 100% item discount: the subtotal shows its price before the discount, and no NaN. */
    @Test
    public void itemWithAFullDiscountShowsItsPriceInTheSubtotalAndNoNaN() throws Exception {
        // The served catalogue is changed so the 25000 item's discount goes from 0 to 1, a full
        // discount.
        serveWith("\"price\": 25000, \"discount\": 0", "\"price\": 25000, \"discount\": 1");
        cashier();
        app.play("scan 8990000000031");
        String screen = app.await("text1: Nasi Goreng", 5);
        // The subtotal keeps the undiscounted 25.000 while the sum is 0, and neither screen may
        // show NaN.
        assertTrue(screen, screen.contains("subsum: 25.000\n"));
        assertTrue(screen, screen.contains("sum: 0\n"));
        assertFalse(screen, screen.contains("NaN"));
        screen = app.play("click buy");
        assertTrue(screen, screen.contains("subsum: 25.000\n"));
        // On the payment screen the whole 25.000 appears as the total discount.
        assertTrue(screen, screen.contains("f_name: Total discount\nf_content: -25.000\n"));
        assertFalse(screen, screen.contains("NaN"));
    }
}
