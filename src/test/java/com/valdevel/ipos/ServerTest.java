/*
 * Calls the app's API requests directly, in the order the app uses them: sign in with the form,
 * merge the answer into it, fetch the menus, upload a cash-paid transaction built from one menu,
 * then sync it by its id. Each step needs the profile set by the one before, and the last checks
 * compare the synced record with the uploaded item.
 */
package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bi.Request;
import com.valdevel.ipos.model.Menu;
import com.valdevel.ipos.model.PaymentItem;
import com.valdevel.ipos.model.PaymentType;
import com.valdevel.ipos.model.Profile;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The app's own Request/API objects against the server stand-in. */
public class ServerTest extends AppTest {

    @Test
    public void signsInFetchesMenusAndUploadsATransactionThatSyncReturns() {
        // Stored as the sign-in form stores it (Profile.send, R.id.form).
        Profile form = Profile.getCurrent();
        // One address fills both username and email.
        form.username = form.email = "owner@example.test";
        form.old_pass = Ut.SHA1("owner123");
        form.password = Ut.SHA1("TOKEN:" + form.username + "owner123");
        Ut.setInstance(form);
        Profile signedIn = API.LOGIN.request();
        assertNotNull(signedIn);
        assertEquals("owner@example.test", signedIn.email);
        // The server's profile is merged into the form and set again, so the requests that follow
        // start from the signed-in profile.
        form.merge(signedIn);
        Ut.setInstance(form);

        API.MENUS menus = API.GET_MENUS.request();
        Menu nasi = null;
        // Every menu is scanned, and the last one titled Nasi Goreng is kept.
        for (Menu m : menus) if ("Nasi Goreng".equals(m.gettitle(null))) nasi = m;
        assertNotNull(String.valueOf(menus), nasi);

        // As Order.payOrder builds it: two plates paid with 60.000 cash.
        nasi.qty = 2;
        PaymentType cash = new PaymentType("Cash", 0).setId("0").setPayment(50000);
        PaymentItem item = new PaymentItem(true).set("", Arrays.asList(cash), Arrays.asList(nasi),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        // The payment number made here is checked at the end against the synced record's detail.
        item.generatePNO(true);
        item.setProfile();
        Request.Status status = API.PESAN.setProfile(Profile.getCurrent()).set(item.getMap()).request();
        assertTrue(String.valueOf(status), status.isSuccess());

        List<String> ids = Collections.singletonList(item.getId());
        // The sync data is JSON with keys id and status, each holding the same one-id list.
        API.PAYMENT synced = API.SYNC.set("data", Ut.parser().toJson(
                Ut.map(new String[]{"id", "status"}).value(ids, ids))).request();
        assertEquals(1, synced.size());
        // The synced record must have the id that the upload's status reported.
        assertEquals(status.id, synced.get(0).id);
        assertEquals(item.payment_no, synced.get(0).getTDetail().payment_no);
        // The total is a double, so it is compared with a tolerance of 0.5.
        assertEquals(50000, synced.get(0).gettotal(), 0.5);
    }
}
