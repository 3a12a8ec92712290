/*
 * Puts today's sales and a cash entry of one shop into the served data, then checks the recap
 * screen that staff row 1 (PIN 2222) reaches. serve runs before each test and hands serveWith
 * pairs of text, an empty list followed by the filled one. The first test reads the totals and the
 * best-seller order. The second chooses a cashier and checks that the cash entry, made by a
 * different user_id, drops out.
 */
package com.valdevel.ipos;

import static org.junit.Assert.assertTrue;


import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/** The recap of a date range: sales, cash and best sellers. */
public class ReportTest extends AppTest {
    /** The server has today's sales of Kedai Pusat: two Nasi Goreng and a Mie Ayam paid in cash, an Es Teh paid by card, and a cash entry. */
    @Before
    @Override
    public void serve() throws Exception {
        // Timestamps are built from the current day, so the entries fall on today whenever the
        // test runs.
        String today = Ut.YYMMDD.format(new Date());
        // t_detail holds JSON inside a JSON string, hence the escaped quotes; its payment list
        // gives the 70000 as one Cash payment.
        String sale = "{\"id\": \"61\", \"order_time\": \"" + today + " 10:00:00\", \"update_time\": \"" + today + " 10:00:00\","
                + " \"user_id\": \"11\", \"shop_id\": \"2\", \"shop_name\": \"Kedai Pusat\", \"status\": 1, \"total_price\": 70000,"
                + " \"orders\": [{\"id\": \"31\", \"title\": \"Nasi Goreng\", \"price\": 50000, \"qty\": 2, \"shop_name\": \"Kedai Pusat\"},"
                + " {\"id\": \"32\", \"title\": \"Mie Ayam\", \"price\": 20000, \"qty\": 1, \"shop_name\": \"Kedai Pusat\"}],"
                + " \"t_detail\": \"{\\\"payment\\\": [{\\\"id\\\": \\\"0\\\", \\\"name\\\": \\\"Cash\\\", \\\"payment\\\": 70000, \\\"paid\\\": 70000}]}\"}";
        // A second sale whose single payment has the name Credit Card, so the recap splits 8000
        // away from cash.
        String card = "{\"id\": \"62\", \"order_time\": \"" + today + " 11:00:00\", \"update_time\": \"" + today + " 11:00:00\","
                + " \"user_id\": \"11\", \"shop_id\": \"2\", \"shop_name\": \"Kedai Pusat\", \"status\": 1, \"total_price\": 8000,"
                + " \"orders\": [{\"id\": \"34\", \"title\": \"Es Teh Besar\", \"price\": 8000, \"qty\": 1, \"shop_name\": \"Kedai Pusat\"}],"
                + " \"t_detail\": \"{\\\"payment\\\": [{\\\"id\\\": \\\"1\\\", \\\"name\\\": \\\"Credit Card\\\", \\\"payment\\\": 8000, \\\"paid\\\": 8000}]}\"}";
        // The cash entry has a string amount and user_id 12, while both sales carry user_id 11.
        String cash = "{\"id\": \"71\", \"shop_id\": \"2\", \"amount\": \"10000\", \"type\": \"Income\", \"description\": \"Modal\","
                + " \"timestamp\": \"" + today + " 08:00:00\", \"user_id\": \"12\", \"name\": \"Manajer\", \"status\": 1}";
        serveWith("\"transactions\": []", "\"transactions\": [" + sale + ", " + card + "]",
                "\"cashflows\": []", "\"cashflows\": [" + cash + "]");
    }

    @Test
    public void todaysRecapSumsSalesAndCashAndRanksBestSellers() {
        signIn(1, "2222");
        // The recap's texts may take up to 10 seconds to show after sign-in.
        String screen = app.await("Total cash", 10);
        app.play("click send");
        screen = app.await("Nasi Goreng", 10);
        // Amounts show with a dot per thousand: 70000 + 8000 gives 78.000.
        assertTrue(screen, screen.contains("f_name: Subtotal\nseparator: : \nf_content: 78.000"));
        assertTrue(screen, screen.contains("f_name: Cash\nseparator: : \nf_content: 70.000\nf_name: Credit Card\nseparator: : \nf_content: 8.000"));
        assertTrue(screen, screen.contains("f_name: Cash in\nseparator: : \nf_content: 10.000"));
        // Total cash is 70.000 of cash payments plus 10.000 of cash in; the card's 8.000 is not
        // counted.
        assertTrue(screen, screen.contains("f_name: Total cash\nqty: : \ntotal: 80.000"));
        // The best sellers go by quantity, so Nasi Goreng (qty 2) is listed above Mie Ayam (qty
        // 1).
        assertTrue(screen, screen.indexOf("f_name: Nasi Goreng\nqty: 2") < screen.indexOf("f_name: Mie Ayam\nqty: 1"));
    }

    @Test
    public void choosingTheCashierLeavesOutCashEnteredByOthers() {
        signIn(1, "2222");
        app.await("Total cash", 10);
        app.await("Nasi Goreng", 10);
        app.play("row user 1");
        // No screen holds "zz", so this just lets the app run for 2 seconds and returns what then
        // shows.
        String screen = app.await("zz", 2);
        assertTrue(screen, screen.contains("f_name: Subtotal\nseparator: : \nf_content: 78.000"));
        // Cash in falls to 0 and Total cash to 70.000 + 0, while Subtotal stays 78.000 because
        // both sales remain.
        assertTrue(screen, screen.contains("f_name: Cash in\nseparator: : \nf_content: 0"));
        assertTrue(screen, screen.contains("f_name: Total cash\nqty: : \ntotal: 70.000"));
    }
}
