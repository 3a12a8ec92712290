/*
 * Drives the app through its screens with steps played on app and checks what shows and what the
 * profile holds after each. The flows covered are signing in (right, wrong and empty password), a
 * staff PIN log-in from a welcome-list row, a wrong PIN on two rows, and back navigation. It also
 * covers closing the register, logging out and choosing a language. Start.Device.newProcess plus a
 * fresh launch act as a restart: memory is cleared but stored data stays, so the tests can check
 * what survives.
 */
package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.valdevel.ipos.model.DiscountSync;
import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.Profile;

import io.paperdb.Paper;

import org.junit.Test;

/** Signing in, the staff PIN log-in on the welcome screen, closing the register, logging out and the language. */
public class SessionTest extends AppTest {

    @Test
    public void ownerSignsInAndTheWelcomeScreenListsTheShopStaff() {
        String screen = signIn();
        assertTrue(screen, screen.contains("username: kasir"));
        assertTrue(Profile.getCurrent().isSignin());
        // The SUBSCRIBER instance keeps the owner's email.
        assertEquals("owner@example.test", Ut.getInstance(Profile.class, "SUBSCRIBER").email);
        // the login chain stored the shop's menus with their stock, and the discount groups
        assertTrue(String.valueOf(Ut.get(Order.class).shop_data), Ut.get(Order.class).shop_data.get("Kedai Pusat").toString().contains("Nasi Goreng 31 8990000000031 2"));
        assertEquals("42", Ut.get(DiscountSync.class).group_map.get("22"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysSignedOut() {
        app.launch();
        app.play("type username owner@example.test");
        app.play("type password nope");
        // The server's refusal arrives as a toast, so the test waits up to 10 seconds for one.
        String screen = toast("click send", 10);
        assertTrue(screen, screen.contains("Wrong username or password"));
        assertFalse(Profile.getCurrent().isSignin());
    }

    @Test
    public void emptyPasswordIsRefusedByTheForm() {
        app.launch();
        app.play("type username owner@example.test");
        // With no password typed, send leaves the form on screen with its Sign In button.
        String screen = app.play("click send");
        assertTrue(screen, screen.contains("send: Sign In"));
        assertFalse(Profile.getCurrent().isSignin());
    }

    @Test
    public void staffUserLogsInWithThePinAndGetsTheMainScreenOfTheRole() {
        // Welcome row 0 with PIN 1111 is kasir, whose role 6 opens on the ORDER page.
        String screen = signIn(0, "1111");
        assertTrue(screen, screen.contains("pesan: ORDER"));
        Profile p = Profile.getCurrent();
        assertEquals("kasir", p.username);
        assertEquals(6, p.role_id);
        assertTrue(p.hasLogin);
    }

    @Test
    public void userWithAnOfflinePassLogsInOnTheDevice() {
        signIn();
        // Row 3 may lie below the visible rows, so the list is scrolled to it first.
        scrollTo(3);
        app.play("row user_list 3");
        String screen = pin("5555");
        assertTrue(screen, app.await("mtoggle", 10).contains("mtoggle: Menu"));
        assertEquals("pelayan", Profile.getCurrent().username);
        // Row 3 with PIN 5555 is pelayan, role 5.
        assertEquals(5, Profile.getCurrent().role_id);
    }

    @Test
    public void aWrongPinIsRefusedOnlineAndOffline() {
        signIn();
        app.play("row user_list 0");
        // Keypad row 8 is the digit 9 and row 11 is enter, so a one-digit PIN is sent.
        app.play("row calculator 8");
        String screen = toast("row calculator 11", 10);
        assertTrue(screen, screen.contains("toast: Wrong PIN") && screen.contains("username: kasir"));
        scrollTo(3);
        app.play("row user_list 3");
        screen = pin("5556");
        assertTrue(screen, screen.contains("toast: Wrong PIN") && screen.contains("username: pelayan"));
        // After both refusals the owner is still the signed-in profile.
        assertEquals("owner@example.test", Profile.getCurrent().username);
        assertTrue(Profile.getCurrent().isSignin());
    }

    @Test
    public void backFromASideMenuPageReturnsToTheFirstPageAndThenAsksToCloseTheApp() {
        signIn(0, "1111");
        String screen = open("Table management");
        assertFalse(screen, screen.contains("pesan: ORDER"));
        // The first back goes to the ORDER page; only the second asks whether to close the app.
        screen = app.play("back");
        assertTrue(screen, screen.contains("pesan: ORDER"));
        screen = app.play("back");
        assertTrue(screen, screen.contains("Close the app?"));
    }

    @Test
    public void closingTheRegisterGoesBackToTheWelcomeScreenAndStaysThere() {
        signIn(0, "1111");
        app.play("menu logout");
        assertTrue(Profile.getCurrent().is_closed);
        // A new process with a relaunch shows that the closed register survives a restart: the
        // welcome screen shows, with no menu toggle.
        Start.Device.newProcess();
        String screen = app.launch();
        assertTrue(screen, screen.contains("logout: Logout") && !screen.contains("mtoggle"));
        assertEquals("kasir", Profile.getCurrent().username);
    }

    @Test
    public void loggingOutTellsTheServerAndWipesWhatTheDeviceKept() {
        signIn();
        app.play("click logout");
        // android:id/button1 is the confirming button of the logout dialog.
        app.play("click android:id/button1");
        // The stored Profile entry is gone from the Paper book.
        assertNull(Paper.book().read(Profile.class.getName()));
        // ProcessPhoenix starts a new process
        Start.Device.newProcess();
        String screen = app.launch();
        assertTrue(screen, screen.contains("send: Sign In"));
        assertFalse(Profile.getCurrent().isSignin());
    }

    @Test
    public void choosingEnglishStoresTheLanguageAndRecreatesTheScreenInIt() {
        signIn();
        // Welcome row 1 of lang picks English; both the stored lang value and the top activity's
        // locale become en.
        String screen = app.play("row lang 1");
        assertEquals("en", Ut.getString("lang"));
        assertEquals("en", app.top().getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(screen, screen.contains("text1: English"));
    }

    /** Scrolls the welcome list to row N, as a finger does. */
    private void scrollTo(int row) {
        ((ListView) app.find("user_list")).setSelection(row);
        // Half a second lets the list lay out the rows around the new selection.
        app.settle(0.5);
    }
}
