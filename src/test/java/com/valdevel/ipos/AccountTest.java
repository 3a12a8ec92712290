/*
 * Each test launches the app against the stub server that AppTest starts, plays user steps such as
 * typing into fields and clicking buttons, and reads back the screen text and the values stored
 * through Ut. Registering, the password reset, changing the stored email and the hidden server
 * chooser are each driven from the launch screen.
 */
package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Registering an account, resetting the password and changing the stored email, the hidden server chooser. */
public class AccountTest extends AppTest {

    @Test
    public void aNewAccountRegistersAndThenSignsIn() {
        app.launch();
        app.play("click register");
        app.play("type email baru@example.test");
        app.play("type password rahasia1");
        app.play("type password_confirm rahasia1");
        // Registration talks to the server, so the test waits up to ten seconds for its toast.
        String screen = toast("click send", 10);
        assertTrue(screen, screen.contains("toast: Registration successful"));
        // A new account's email is stored and shown in the username field, so signing in takes
        // just the password.
        assertEquals("baru@example.test", Ut.getInstance(String.class, "email"));
        assertTrue(screen, screen.contains("username: baru@example.test"));
        app.play("type password rahasia1");
        app.play("click send");
        // Signing in ends on a screen listing the outlets of the account.
        screen = app.await("Outlet 1", 20);
        assertTrue(screen, screen.contains("text1: Outlet 1"));
    }

    @Test
    public void registeringRefusesUnmatchedPasswordsABadEmailAndATakenOne() {
        app.launch();
        app.play("click register");
        app.play("type email owner@example.test");
        app.play("type password rahasia1");
        app.play("type password_confirm rahasia2");
        // The password mismatch is reported first, before the email is checked.
        assertTrue(toast("click send", 2).contains("toast: The passwords do not match"));
        app.play("type password_confirm rahasia1");
        app.play("type email owner.example.test");
        // A text without "@" is refused as an email address before any request is sent.
        assertTrue(toast("click send", 2).contains("toast: The email address is not valid"));
        app.play("type email owner@example.test");
        String screen = toast("click send", 10);
        assertTrue(screen, screen.contains("toast: Email already registered"));
        // After the server refuses the email, the confirm field still holds what was typed.
        assertTrue(screen, screen.contains("password_confirm: rahasia1"));
    }

    @Test
    public void aPasswordResetIsAskedForTheEmail() {
        app.launch();
        app.play("click reset_pass");
        app.play("type android:id/edit owner@example.test");
        // button1 is the dialog's positive button.
        String screen = toast("click android:id/button1", 10);
        assertTrue(screen, screen.contains("toast: The password reset email has been sent"));
    }

    @Test
    public void theStoredEmailIsChangedAndAnUnknownOrEmptyOneIsRefused() {
        app.launch();
        app.play("click change_email");
        app.play("type android:id/edit kasir@example.test");
        app.play("click android:id/button1");
        assertEquals("kasir@example.test", Ut.getInstance(String.class, "email"));
        app.play("click change_email");
        app.play("type android:id/edit");
        assertTrue(toast("click android:id/button1", 2).contains("toast: The email address is empty"));
        // An empty entry leaves the stored email as it was.
        assertEquals("kasir@example.test", Ut.getInstance(String.class, "email"));
        app.play("click reset_pass");
        app.play("type android:id/edit nobody@example.test");
        String screen = toast("click android:id/button1", 10);
        assertTrue(screen, screen.contains("toast: Email not found"));
    }

    @Test
    public void fiveQuickTapsOnTheLogoChooseTheServer() {
        app.launch();
        // A count of four taps on the logo opens no dialog; the fifth does.
        assertFalse(app.play("click hidden_menu 4").contains("-- dialog"));
        assertTrue(app.play("click hidden_menu 5").contains("-- dialog"));
        pickRow(2);
        assertEquals("dev.examplepos.example", Ut.getInstance(String.class, "base_url"));
        assertTrue(API.LOGIN.getBaseUrl().startsWith("http://dev.examplepos.example/"));
    }
}
