/*
 * Drives the staff screens through app: the owner adds a user with a photo and removes one, a
 * manager meets the role and username limits, and users change their own PIN and the shop's admin
 * PIN. pinToast keys a PIN on the on-screen keypad and waits for the toast. user reads a profile
 * out of the welcome list, so the results are checked against what the list then holds.
 */
package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.Spinner;

import com.bi.model.Model;
import com.valdevel.ipos.model.Profile;

import org.junit.Test;

/** Adding and removing staff users; changing one's own PIN and the shop's admin PIN. */
public class StaffTest extends AppTest {

    @Test
    public void theOwnerAddsAStaffUserWithARole() {
        signIn();
        app.play("click add");
        app.play("type name Pelayan Dua");
        app.play("type username pelayan2");
        app.play("type password 6666");
        // Role spinner row 2 is stored as role_id 5, as the check below shows.
        app.play("row role_id 2");
        app.play("click open_galery");
        // open_galery sent the app to a gallery or camera app, which now hands back a green
        // picture file.
        app.play("photo " + png(Color.GREEN));
        String screen = toast("click send", 10);
        assertTrue(screen, screen.contains("toast: User added"));
        // The staff list shows again once role names appear.
        app.await("role_name:", 5);
        Profile added = user("pelayan2");
        assertNotNull(added);
        assertEquals(5, added.role_id);
        assertEquals("2", added.s_id);
        assertFalse(added.avatar, Model.isEmpty(added.avatar));
    }

    @Test
    public void theOwnerRemovesAStaffUser() {
        signIn();
        // The first delete button on screen belongs to kasir, and button1 confirms the removal.
        app.play("click delete");
        String screen = toast("click android:id/button1", 10);
        assertTrue(screen, screen.contains("toast: User deleted"));
        screen = app.await("username: dapur", 5);
        // kasir is gone from the list, and dapur takes its place.
        assertFalse(screen, screen.contains("username: kasir"));
        assertNull(user("kasir"));
    }

    @Test
    public void aManagerCannotAddAnOwnerNorATakenUsername() {
        signIn(1, "2222");
        // Closing the register returns the manager to the welcome list, where the add button is
        // offered.
        app.play("menu logout");
        app.await("role_name:", 10);
        app.play("click add");
        Spinner roles = (Spinner) app.find("role_id");
        // A manager gets five roles, the last of them Manager, so no owner role is offered.
        assertEquals(5, roles.getCount());
        assertEquals("Manager", String.valueOf(roles.getItemAtPosition(4)));
        app.play("type name Kasir Dua");
        app.play("type username kasir");
        app.play("type password 1212");
        String screen = toast("click send", 10);
        // kasir is already taken: the server refuses it and the form stays open with its Save
        // button.
        assertTrue(screen, screen.contains("toast: Username already used") && screen.contains("send: Save"));
    }

    @Test
    public void aUserChangesTheOwnPinAndLogsInWithTheNewOne() {
        signIn(0, "1111");
        app.play("menu pin");
        // The current PIN comes first, then the new one, then the new one again through pinToast.
        pin("1111");
        pin("9876");
        String screen = pinToast("9876");
        assertTrue(screen, screen.contains("toast: PIN changed"));
        app.play("menu logout");
        app.await("role_name:", 10);
        // After closing the register, kasir logs in from row 0 with the new PIN.
        app.play("row user_list 0");
        pin("9876");
        screen = app.await("mtoggle", 15);
        assertTrue(screen, screen.contains("mtoggle: Menu"));
        assertEquals("kasir", Profile.getCurrent().username);
    }

    @Test
    public void theAdminPinIsChangedUnderTheCurrentOne() {
        signIn(1, "2222");
        app.play("menu admin_pin");
        pin("1234");
        pin("4321");
        String screen = pinToast("4321");
        assertTrue(screen, screen.contains("toast: PIN changed"));
        String pin = null;
        // The shop settings are read from the server, and shop id 2's pin must hold the new PIN.
        for (UCls shop : API.SETTING.request()) if ("2".equals(shop.id)) pin = shop.pin;
        assertEquals("4321", pin);
        app.play("menu admin_pin");
        // The old admin PIN no longer passes.
        screen = pinToast("1234");
        assertTrue(screen, screen.contains("toast: Wrong PIN"));
    }

    @Test
    public void pinChangesAreRefusedOnAWrongCurrentPinOrAShortOrUnmatchedNewOne() {
        signIn(0, "1111");
        String password = Profile.getCurrent().password;
        app.play("menu pin");
        String screen = pinToast("2222");
        // A wrong current PIN ends the change at once: no Enter title follows.
        assertTrue(screen, screen.contains("toast: Wrong PIN") && !screen.contains("title: Enter"));
        app.play("menu pin");
        pin("1111");
        // Three digits are under the four-digit minimum.
        assertTrue(pinToast("123").contains("toast: The PIN must have at least 4 digits"));
        pin("4");
        screen = pinToast("1243");
        // The confirmation 1243 differs from the new PIN entered before it, so nothing changes.
        assertTrue(screen, screen.contains("toast: The PINs do not match"));
        // The stored password still equals the one read before the attempts.
        assertEquals(password, Profile.getCurrent().password);
        app.play("back");
        app.play("menu admin_pin");
        screen = pinToast("9999");
        // The admin PIN change refuses 9999 as the current PIN, and no Admin title follows.
        assertTrue(screen, screen.contains("toast: Wrong PIN") && !screen.contains("title: Admin"));
    }

    /** Keys a PIN into the keypad on screen and presses enter; returns the screen once a toast shows. */
    private String pinToast(String pin) {
        // '0' maps to row 10 and '1' to '9' map to rows 0 to 8, so '9' is row 8; row 11 is enter.
        for (char c : pin.toCharArray()) app.play("row calculator " + (c == '0' ? 10 : c - '1'));
        return toast("row calculator 11", 10);
    }

    /** The user with that username in the welcome list, as the server last answered it. */
    private Profile user(String username) {
        ListView list = (ListView) app.find("user_list");
        // The adapter's items are read, so rows scrolled off screen count too; null means no such
        // user is listed.
        for (int i = 0; i < list.getCount(); i++) {
            Profile p = (Profile) list.getItemAtPosition(i);
            if (username.equals(p.username)) return p;
        }
        return null;
    }
}
