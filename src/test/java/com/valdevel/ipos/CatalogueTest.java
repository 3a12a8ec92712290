/*
 * Exercises the menu editor and the cashier's toppings dialog, and checks each result against the
 * menu list the server returns. Most tests start in editor(), which signs the manager in, reloads
 * the menus through restartBy and opens the editor. restartBy waits until a new activity replaces
 * the current one. save waits for the editor's dialog to close, so the next step starts from the
 * list. onServer then looks items up by title in a fresh fetch, so a missing title means the
 * server no longer has the item.
 */
package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bi.model.Model;
import com.valdevel.ipos.model.Menu;

import org.junit.Test;

/** Adding, editing and deleting menu items (photo from the gallery or camera, variants) and toppings. */
public class CatalogueTest extends AppTest {
    /** As the manager, with the menus fetched, on the menu editor. */
    private String editor() {
        signIn(1, "2222");
        restartBy("update");
        app.await("Transaction recap", 10);
        return open("Add / edit Menu");
    }

    /** Chooses the item ("update", "restart") in the options menu and waits for the restart that follows it. */
    private void restartBy(String item) {
        // Remembers the current activity so the loop can tell when a new one replaces it: up to
        // 100 pauses of 0.1 s, ten seconds in all.
        Activity home = app.top();
        app.play("menu " + item);
        for (int i = 0; i < 100 && app.top() == home; i++) app.settle(0.1);
    }

    /** Saves the editor's form; returns the screen with the toast, once the editor has closed. */
    private String save() {
        String screen = toast("click send", 10);
        // After the toast, waits up to five seconds (50 × 0.1 s) for any dialog to go away.
        for (int i = 0; i < 50 && app.screen().contains("-- dialog"); i++) app.settle(0.1);
        return screen;
    }

    /** Signs the cashier in on the welcome screen; returns the catalogue, fetched anew. */
    private String cashierCatalogue() {
        // Opens the profile switcher and picks the first user with PIN 1111. The catalogue is then
        // reloaded so the server's changes show.
        app.play("click mtoggle");
        app.play("click change_profile");
        app.play("row user_list 0");
        pin("1111");
        app.await("mtoggle", 20);
        restartBy("update");
        return app.await("title: Es Teh", 15);
    }

    private Menu onServer(String title) {
        // Fetches the whole menu list on each call and returns the first item whose title matches
        // exactly, or null when none does.
        for (Menu m : API.GET_MENUS.request()) if (title.equals(m.title)) return m;
        return null;
    }

    @Test
    public void newMenuItemIsSavedListedAndKeptByTheServer() {
        editor();
        app.play("click add");
        app.play("type title Soto Ayam");
        app.play("type price 18000");
        app.play("type discount_value 10");
        app.play("click open_galery");
        app.play("photo " + png(Color.RED));
        String screen = toast("click send", 10);
        assertTrue(screen, screen.contains("toast: Saved") && screen.contains("title: Soto Ayam"));
        Menu m = onServer("Soto Ayam");
        // A discount of 10 on 18,000 gives 16,200: sub_price keeps the typed price, and price the
        // discounted one, 18,000 × 0.9.
        assertEquals(18000, m.sub_price, 0);
        assertEquals(16200, m.price, 0);
        // No category was typed, yet the server records Minuman.
        assertEquals("Minuman", m.category);
        assertFalse(String.valueOf(m.image), Model.isEmpty(m.image));
    }

    @Test
    public void discountOfAHundredPercentIsRefusedAndADeletedItemLeavesTheServer() {
        editor();
        app.play("click select");
        app.play("type discount_value 100");
        String screen = app.play("click send");
        // The discount of 100 is refused on send with a toast, and the server's copy of the
        // selected item keeps a discount of 0.
        assertTrue(screen, screen.contains("toast: Discount"));
        assertEquals(0, onServer("Es Teh Besar").discount, 0);

        app.play("click delete");
        pressOk();
        // Once the deletion is confirmed, the item leaves both the editor's list and the server's
        // menus.
        screen = app.await("toast", 10);
        assertFalse(screen, screen.contains("Es Teh Besar"));
        assertNull(onServer("Es Teh Besar"));
    }

    /** A saved photo comes back from the server's uploads: after a restart the item's editor shows it. */
    @Test
    public void aSavedPhotoShowsInTheEditorAfterARestart() {
        editor();
        app.play("click select");
        app.play("click open_galery");
        app.play("photo " + png(Color.RED));
        save();
        app.play("back");
        restartBy("restart");
        app.await("mtoggle", 10);
        open("Add / edit Menu");
        app.play("click select");
        // Two seconds for the photo to load before its first pixel is read. The saved image was
        // filled with red, so any pixel tells.
        app.settle(2);
        ImageView picture = (ImageView) app.find("gambar");
        assertEquals(Color.RED, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0));
    }

    /** A scanned item's editor saves name, price, a new category, unit and a camera photo in place. */
    @Test
    public void anEditedItemKeepsItsNewNameCategoryUnitAndCameraPhoto() {
        editor();
        // Typing the barcode into search opens the item with server id 31 for editing.
        app.play("type search 8990000000031");
        app.play("type title Nasi Goreng Spesial");
        app.play("type price 27000");
        app.play("type category Nasi");
        app.play("type unit piring");
        app.play("click open_camera");
        app.play("photo " + png(Color.BLUE));
        String screen = save();
        assertTrue(screen, screen.contains("toast: Saved"));
        Menu m = onServer("Nasi Goreng Spesial");
        assertEquals("31", m.id);
        assertEquals(27000, m.price, 0);
        assertEquals("Nasi", m.category);
        assertEquals("piring", m.unit);
        assertFalse(String.valueOf(m.image), Model.isEmpty(m.image));
        // The old title is gone from the server, so the save replaced item 31 instead of adding a
        // second item.
        assertNull(onServer("Nasi Goreng"));

        app.play("back");
        screen = open("Add / edit Menu");
        // The list row now shows the new category in text1 above the new title and price.
        assertTrue(screen, screen.contains("text1: Nasi\ntitle: Nasi Goreng Spesial\nprice: Rp 27.000"));
    }

    /** The group the editor offers makes the new item a variant beside its siblings. */
    @Test
    public void anItemGivenAVariantGroupInTheEditorJoinsItsVariantsInTheCatalogue() {
        editor();
        app.play("click add");
        AutoCompleteTextView group = (AutoCompleteTextView) app.find("mgroup");
        // The group field's suggestions already hold Es Teh as their first entry.
        assertEquals("Es Teh", group.getAdapter().getItem(0));
        app.play("type title Teh Tarik");
        app.play("type price 9000");
        app.play("type mgroup Es Teh");
        save();
        Menu m = onServer("Teh Tarik");
        assertEquals("Es Teh", m.mgroup);
        assertEquals("Minuman", m.category);

        app.play("back");
        String screen = cashierCatalogue();
        // On the cashier's catalogue the Es Teh group now counts three variants, Teh Tarik
        // included.
        assertTrue(screen, screen.contains("title: Es Teh\nprice: 3 Variant"));
    }

    /** A category's toppings dialog edits, adds ("category|name", instant) and deletes toppings. */
    @Test
    public void toppingsOfACategoryAreEditedAddedAndDeletedOnTheServer() {
        // The cashier, not the manager, opens the toppings dialog from the catalogue.
        signIn(0, "1111");
        restartBy("update");
        app.await("title: Es Teh", 15);
        ListView menu = (ListView) app.find("menu");
        menu.setSelection(1);
        app.settle(0.5);
        // getChildAt counts visible rows only, so row 1 is child (1 − first visible position):
        // child 1 when row 0 is on top, child 0 when the list has scrolled to row 1.
        menu.getChildAt(1 - menu.getFirstVisiblePosition()).findViewById(R.id.edit_topping).performClick();
        app.settle(1);
        String screen = app.play("click item");
        // Tapping the first topping opens its form with category Tambahan and name Telur Ceplok.
        assertTrue(screen, screen.contains("tcat: Tambahan\n-: Name\ntitle: Telur Ceplok"));
        app.play("type price 5000");
        pressOk();
        app.await("add: Add topping", 10);
        app.play("click add");
        app.play("type tcat Tambahan");
        app.play("type title Keju");
        app.play("type price 3000");
        pressOk();
        screen = app.await("title: Keju", 10);
        assertTrue(screen, screen.contains("title: Telur Ceplok\nprice: Rp 5.000"));
        // On the server a topping's title is its category and name joined by a bar.
        assertEquals(5000, onServer("Tambahan|Telur Ceplok").price, 0);
        Menu keju = onServer("Tambahan|Keju");
        assertEquals(3000, keju.price, 0);
        // The new topping comes back instant and filed under the menu category Makanan, while
        // Tambahan travels in its title.
        assertEquals(1, keju.is_instant);
        assertEquals("Makanan", keju.category);

        // Delete acts on Telur Ceplok, the first row, and Keju stays listed.
        app.play("click delete");
        pressOk();
        screen = app.await("topping_title: Tambahan\ntitle: Keju", 10);
        assertTrue(screen, screen.contains("topping_title: Tambahan\ntitle: Keju"));
        assertNull(onServer("Tambahan|Telur Ceplok"));
    }
}
