/*
 * Printer that produces no output: print reports success, checkPrint reports true at once, and the
 * drawer, payment, logo and order hooks do nothing.
 */
package com.valdevel.ipos.model.printer;

import android.view.View;

import com.bi.Util;
import com.valdevel.ipos.model.OrderItem;
import com.valdevel.ipos.model.PaymentType;

import java.io.File;
import java.util.List;

public class NullPrinter extends GenericPrinter {

    @Override
    public void openDrawer(View v) {

    }

    @Override
    public boolean print(String s) throws Exception {
        return true;
    }

    @Override
    public void checkPrint(View v, Util.ReturnInterface<Boolean> result) {
        // A null callback is allowed, as when MultiPrinter.checkPrint passes null.
        if (result != null) {
            result.get(true);
        }
    }

    @Override
    public void overridePayment(View v, List<PaymentType> list) {

    }

    @Override
    public void drawLogo(View v, File logo) {

    }

    @Override
    public void printPesanan(View v, Util.ReturnInterface<Boolean> result, List<OrderItem> item) {

    }

}
