/*
 * Exercises members against the test server: adding one from the member list, scanning a member
 * code at payment, paying with loyalty points and picking a member through the chooser's filter.
 * With a known member the payment type pager gains a Loyalty page as its last page; an unknown
 * code is refused and the page is missing. Results are checked on screen and through
 * API.GET_MEMBER and API.CUST_REKAP. cashier() is the shared setup and member() the server lookup.
 */
package com.valdevel.ipos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.bi.model.Model;
import com.valdevel.ipos.model.Costumer;
import com.valdevel.ipos.model.PaymentItem;
import com.valdevel.ipos.model.PaymentType;

import org.junit.Test;

/** Members, their loyalty points and their transaction recap. */
public class MemberTest extends AppTest {


    /** The cashier's main screen with the catalogue loaded. */
    private String cashier() {
        // Reuses the sign-in screen when it already lists variants; otherwise it fetches the
        // catalogue and waits up to 20 seconds.
        String screen = signIn(0, "1111");
        if (screen.contains("Variant")) return screen;
        app.play("menu update");
        return app.await("Variant", 20);
    }

    private Costumer member(String name) {
        // Linear search by exact name over the server's member list; returns null when no member
        // has that name.
        for (Costumer c : API.GET_MEMBER.request()) if (name.equals(c.name)) return c;
        return null;
    }

    @Test
    public void memberAddedFromTheListIsKeptByTheServerWithItsPackedFields() {
        cashier();
        app.play("menu member");
        app.play("click add");
        app.play("type name Siti Aminah");
        app.play("type phone 081299999999");
        app.play("type card_no M-0002");
        app.play("click open_galery");
        // Picks a green PNG as the member's photo, which the server must keep as a non-empty
        // avatar.
        app.play("photo " + png(Color.GREEN));
        app.play("click send");
        String screen = app.await("Siti Aminah", 10);
        assertTrue(screen, screen.contains("card_no: M-0002"));
        Costumer siti = member("Siti Aminah");
        assertEquals("081299999999", siti.phone);
        // The card number has no field of its own on the server record; it is kept as JSON inside
        // the address field.
        assertTrue(siti.address, siti.address.contains("\"card_no\":\"M-0002\""));
        assertFalse(siti.avatar, Model.isEmpty(siti.avatar));
    }

    @Test
    public void scannedMemberIsOfferedLoyaltyAndTheirSaleGoesToTheirRecap() {
        cashier();
        app.play("scan 8990000000031");
        app.play("click buy");
        app.play("type scan_cust <budi@example.test>");
        // Waiting for the card number M-0001 confirms that the typed scan matched a member.
        app.await("M-0001", 5);
        ViewPager pager = (ViewPager) app.find("payment_type");
        // The Loyalty page is the pager's last page, at index count minus one.
        assertEquals("Loyalty", "" + pager.getAdapter().getPageTitle(pager.getAdapter().getCount() - 1));
        String screen = app.play("click bayar");
        assertTrue(screen, screen.contains("Change"));
        // Waiting for text that never appears gives the sale three seconds to reach the server
        // before the recap for member 51 is read.
        app.await("nothing", 3);
        assertEquals(1, API.CUST_REKAP.set("id", "51").request().size());
    }

    /** Pays the cart on the payment screen's Loyalty card; returns the screen that follows. */
    private String payByLoyalty() {
        // Index count minus one selects the Loyalty card; with four payment types, for example, it
        // pages to 3.
        app.play("page payment_type " + (((ViewPager) app.find("payment_type")).getAdapter().getCount() - 1));
        assertTrue(app.screen().contains("name: Loyalty"));
        app.play("click bayar");
        return app.await("message: Change", 6);
    }

    /** Budi logs in by his member QR and pays with his points: the server takes them off his balance. */
    @Test
    public void loyaltyPaymentDeductsTheMembersBalanceAndIsRecordedInTheSale() {
        cashier();
        app.play("scan 8990000000031");
        app.play("click buy");
        app.play("type scan_cust <budi@example.test>");
        app.await("M-0001", 5);
        String screen = payByLoyalty();
        // Change is Rp 0 because the loyalty payment covers the cart exactly.
        assertTrue(screen, screen.contains("message: Change : Rp 0"));
        app.await("nothing", 3);
        // The member's balance reads 25000 after the payment, and the sale's detail records 25000
        // paid by Loyalty.
        assertEquals(25000, member("Budi").balance, 0.5);
        String detail = API.CUST_REKAP.set("id", "51").request().get(0).t_detail;
        // t_detail is a JSON string; it is parsed into PaymentDetail and its first payment entry
        // is checked.
        PaymentType paid = Ut.parser().fromJson(detail, PaymentItem.PaymentDetail.class).payment.get(0);
        assertEquals("Loyalty", paid.name);
        assertEquals(25000, paid.paid, 0.5);
    }

    /** The chooser's search box narrows the members by name; the one picked is offered Loyalty. */
    @Test
    public void memberChosenBySearchingTheChooserIsOfferedLoyalty() {
        cashier();
        app.play("scan 8990000000031");
        app.play("click buy");
        app.play("click select_member");
        // A name prefix narrows the list to one row, a name not in it to zero rows, and the prefix
        // typed again brings the row back to be picked.
        String screen = app.play("type filter bud");
        ListView list = (ListView) app.find("list");
        assertEquals(1, list.getCount());
        assertTrue(screen, screen.contains("name: Budi"));
        app.play("type filter siti");
        assertEquals(0, list.getCount());
        app.play("type filter bud");
        app.play("row list 0");
        ViewPager pager = (ViewPager) app.find("payment_type");
        assertEquals("Loyalty", "" + pager.getAdapter().getPageTitle(pager.getAdapter().getCount() - 1));
    }

    @Test
    public void unknownMemberScanIsRefusedAndNoLoyaltyIsOffered() {
        cashier();
        app.play("scan 8990000000031");
        app.play("click buy");
        // The unknown code must raise a toast within five seconds saying the member was not found.
        String screen = toast("type scan_cust <nobody@example.test>", 5);
        assertTrue(screen, screen.contains("Member not found"));
        ViewPager pager = (ViewPager) app.find("payment_type");
        // Without a member, the last pager page must not be Loyalty.
        assertTrue(!"Loyalty".contentEquals(pager.getAdapter().getPageTitle(pager.getAdapter().getCount() - 1)));
    }
}
