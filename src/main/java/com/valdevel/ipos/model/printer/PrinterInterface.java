/*
 * Operations that MultiPrinter exposes and fans out to its configured printers; each takes the
 * View that MultiPrinter needs for dialogs, toasts and context.
 */
package com.valdevel.ipos.model.printer;

import android.view.View;

import com.bi.Util;
import com.valdevel.ipos.model.CashSync;
import com.valdevel.ipos.model.Menu;
import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.OrderGroup;
import com.valdevel.ipos.model.OrderItem;
import com.valdevel.ipos.model.PaymentItem;
import com.valdevel.ipos.model.PaymentType;

import java.io.File;
import java.util.List;

public interface PrinterInterface {
    /**
     * In MultiPrinter, a null view makes the print-related calls return without printing.
     */
    void printOrder(View v, Util.ReturnInterface<Boolean> result, OrderGroup items);
    void printReceipt(View v, Util.ReturnInterface<Boolean> result, PaymentItem item);
    void printRekap(View v, Util.ReturnInterface<Boolean> result, List<PaymentItem> list, CashSync cash, boolean detail);
    void overridePayment(View v, List<PaymentType> list);

    void openDrawer(View v);

    void printDaftarPesan(View v, Util.ReturnInterface<Boolean> result, List<OrderItem> item);

    void drawLogo(View v, File logo);

    void printPesanan(View v, Util.ReturnInterface<Boolean> result, List<OrderItem> item);

    void printLabel(View v, Menu m);


    /**
     * The Boolean result reports whether the printer is usable; MultiPrinter.clickadd adds a new
     * printer only after a true result.
     */
    void checkPrint(View v, Util.ReturnInterface<Boolean> result);
    void displayTransaction(View v, Order order);

    /**
     * Returns runnables gathered from the printers; MultiPrinter collects them only from printers
     * marked is_used.
     */
    List<Runnable> getinput(View v, Util.ReturnInterface<String> draw);
}
