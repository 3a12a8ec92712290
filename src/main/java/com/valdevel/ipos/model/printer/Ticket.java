/*
 * Prints one ticket per unit of each ordered item on a printer attached to a fixed serial port.
 * printReceipt walks the order lines and quantities and calls printTicket, which opens the port on
 * first use and, under a class-wide lock, prints the shop name, current date and time, item title
 * with unit price, and a generated barcode, then half-cuts the paper.
 */
package com.valdevel.ipos.model.printer;

import android.view.View;

import cn.wintec.wtandroidjar.ComIO;
import cn.wintec.wtandroidjar.DspPos;
import cn.wintec.wtandroidjar.Printer;

import com.bi.Util;
import com.valdevel.ipos.UCls;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.Menu;
import com.valdevel.ipos.model.PaymentItem;
import com.valdevel.ipos.model.Profile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Ticket extends AnyPOS {
    public transient Printer printer;
    public transient DspPos display;

    public Ticket() {
        this.name = "Ticket";
    }

    /**
     * A line with qty 3 produces three tickets numbered 0, 1 and 2. result gets true after all
     * tickets are sent; an exception from printTicket propagates and skips the callback.
     */
    @Override
    public void printReceipt(final View viewRecovery, final Util.ReturnInterface<Boolean> result, final PaymentItem c) {
        for (Menu m : c.getOrder()) {
            for (int i = 0; i < m.qty; i++) {
                printTicket(m, i);
            }
        }
        if (result != null) result.get(true);
    }

    @Override
    public void printTicket(Menu m, int no) {
        synchronized (getClass()) {
            // The port is opened once at 38400 baud and kept in the transient field for later
            // tickets.
            if (printer == null) printer = new Printer("/dev/ttySAC1", ComIO.Baudrate.BAUD_38400);
            printer.PRN_EnableDoubleWidthandHeight();
            printer.PRN_EnableBoldFont(3);
            UCls setting = Profile.getSetting(m.shop_id);
            // The name is centered in length/2 columns because double-width characters take two
            // columns each.
            if (!isEmpty(setting.name))
                printer.PRN_Print(Ut.center(setting.name.toUpperCase(Locale.US), length / 2) + "\n\n", "gbk");
            printer.PRN_EnableBoldFont(0);
            printer.PRN_DisableDoubleWidthandHeight();
            printer.PRN_Print("DATE:    ", "gbk", false);
            printer.PRN_EnableFontDoubleHeight();
            printer.PRN_Print(new SimpleDateFormat("EEE, d MMM yyyy").format(new Date()), "gbk");
            printer.PRN_DisableFontDoubleHeight();
            printer.PRN_PrintAndFeedLine(1);
            printer.PRN_Print("TIME:    ", "gbk", false);
            printer.PRN_EnableFontDoubleHeight();
            printer.PRN_Print(new SimpleDateFormat("HH:mm").format(new Date()), "gbk");
            printer.PRN_DisableFontDoubleHeight();
            printer.PRN_PrintAndFeedLine(1);
            printer.PRN_Print("TYPE:    ", "gbk", false);
            printer.PRN_EnableFontDoubleHeight();
            // Nine columns go to the "TYPE:    " label printed before the item.
            int lastLength = length - 9;
            String title = m.getTitle() + "";
            // getPrice holds the line total, so dividing by qty gives the unit price; for example,
            // 30000 over qty 3 prints 10000.
            String price = Ut.asCurrency(m.getPrice() / m.qty);
            String space = " ";
            // If lastLength is 23, "Coffee" with price "10.000" fits, so 23 - 12 - 1 = 10 spaces
            // pad it to 22 columns. A title too long to fit is cut so that title, one space and
            // price fill exactly lastLength columns.
            if (title.length() + price.length() < lastLength - 1) {
                space = Ut.repeat(" ", lastLength - (title.length() + price.length()) - 1);
            } else {
                title = title.substring(0, lastLength - price.length() - 1);
                space = " ";
            }
            printer.PRN_Print(title + space + price, "gbk");
            printer.PRN_DisableFontDoubleHeight();
            printer.PRN_PrintAndFeedLine(2);
            String prefix = "000";
            // The first three barcode characters form the prefix; a barcode shorter than 3
            // characters is padded with leading zeros.
            if (!isEmpty(m.barcode)) prefix = m.barcode.length() >= 3 ? m.barcode.substring(0, 3)
                    : ("000" + m.barcode).substring(m.barcode.length());
            // The barcode value is the 3-character prefix, six date digits and the ticket number
            // plus one padded to four digits, so ticket 0 ends in "0001".
            String date = new SimpleDateFormat("yyMMdd").format(new Date());
            printer.PRN_SetBarCodeHRI(2);
            printer.PRN_PrintBarCode(2, prefix + date + String.format("%04d", no + 1));
            printer.PRN_PrintAndFeedLine(4);
            printer.PRN_DisableDoubleWidthandHeight();
            printer.PRN_HalfCutPaper();
        }
    }
}
