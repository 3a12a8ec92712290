package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdevel.ipos.model.Profile;

import org.junit.Test;

/** J1: sign in. */
public class SessionTest extends AppTest {

    @Test
    public void ownerSignsInAndTheWelcomeScreenListsTheShopStaff() {
        String screen = signIn();
        assertTrue(screen, screen.contains("username: kasir"));
        assertTrue(Profile.getCurrent().isSignin());
        assertEquals("owner@example.test", Ut.getInstance(Profile.class, "SUBSCRIBER").email);
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysSignedOut() {
        app.launch();
        app.play("type username owner@example.test");
        app.play("type password nope");
        app.play("click send");
        String screen = app.await("toast", 10);
        assertTrue(screen, screen.contains("Wrong username or password"));
        assertFalse(Profile.getCurrent().isSignin());
    }

    @Test
    public void emptyPasswordIsRefusedByTheForm() {
        app.launch();
        app.play("type username owner@example.test");
        String screen = app.play("click send");
        assertTrue(screen, screen.contains("send: Sign In"));
        assertFalse(Profile.getCurrent().isSignin());
    }
}
