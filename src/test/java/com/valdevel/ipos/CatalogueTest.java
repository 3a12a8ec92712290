package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.bi.model.Model;
import com.valdevel.ipos.model.Menu;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** J26: adding, editing and deleting menu items, with a photo from the gallery. */
public class CatalogueTest extends AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** As the manager, with the menus fetched, on the menu editor. */
    private String editor() {
        signIn(1, "2222");
        app.play("menu update");
        app.await("Transaction recap", 10);
        return open("Add / edit Menu");
    }

    /** Hands the app what the gallery gives back: a picture under the test's temp folder. */
    private void pickPhoto() throws Exception {
        File photo = tmp.newFile("soto.png");
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        try (FileOutputStream o = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        Activity a = app.top();
        shadowOf(a).receiveResult(new Intent(Intent.ACTION_PICK).setType("image/*"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        app.settle(1);
    }

    private Menu onServer(String title) {
        for (Menu m : API.GET_MENUS.request()) if (title.equals(String.valueOf(m.getTitle()))) return m;
        return null;
    }

    @Test
    public void newMenuItemIsSavedListedAndKeptByTheServer() throws Exception {
        editor();
        app.play("click add");
        app.play("type title Soto Ayam");
        app.play("type price 18000");
        app.play("type discount_value 10");
        app.play("click open_galery");
        pickPhoto();
        String screen = toast("click send", 10);
        assertTrue(screen, screen.contains("toast: Saved") && screen.contains("title: Soto Ayam"));
        Menu m = onServer("Soto Ayam");
        assertEquals(18000, m.sub_price, 0);
        assertEquals(16200, m.price, 0);
        assertEquals("Minuman", m.category);
        assertFalse(String.valueOf(m.image), Model.isEmpty(m.image));
    }

    @Test
    public void discountOfAHundredPercentIsRefusedAndADeletedItemLeavesTheServer() {
        editor();
        app.play("click select");
        app.play("type discount_value 100");
        String screen = app.play("click send");
        assertTrue(screen, screen.contains("toast: Discount"));
        assertEquals(0, onServer("Es Teh Besar").discount, 0);

        app.play("click delete");
        pressOk();
        screen = app.await("toast", 10);
        assertFalse(screen, screen.contains("Es Teh Besar"));
        assertNull(onServer("Es Teh Besar"));
    }
}
