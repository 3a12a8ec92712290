/*
 * Keeps a list of configured printers and forwards each printing request to the printers whose
 * printFor accepts a label taken from string resources. Receipts, recaps and new orders give the
 * caller's result callback to the first matching printer only; other dispatches give it to every
 * match or drop it. printDaftarPesan keeps print_timestamp between calls so that later prints can
 * skip items already printed. clickadd builds one candidate of each printer class, runs checkPrint
 * on the chosen one and adds it on success. The object is stored through Ut.setInstance after each
 * add and on close.
 */
package com.valdevel.ipos.model.printer;

import android.util.Log;
import android.view.View;

import com.bi.Util;
import com.bi.model.Model;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.CashSync;
import com.valdevel.ipos.model.Menu;
import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.OrderGroup;
import com.valdevel.ipos.model.OrderItem;
import com.valdevel.ipos.model.PaymentItem;
import com.valdevel.ipos.model.PaymentType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiPrinter extends Model implements PrinterInterface {
    /**
     * clickadd stores each class's position in this list as the new printer's type, so an entry's
     * index is tied to that value.
     */
    public static final List<Class<? extends GenericPrinter>> printerClasses = Arrays.<Class<? extends GenericPrinter>>asList(
            GenericPrinter.class,
            GenericUSB.class,
            GenericWifi.class,
            GenericText.class,
            AnyPOS.class,
            Gowell745.class,
            Kartuku.class,
            Ticket.class,
            WeiPOS.class,
            AclasPOS.class,
            IM78.class,
            SUNMI.class,
            AnyPOSUSB.class);

    /**
     * Every dispatch method walks this list in order; in this class, entries are added only by
     * clickadd.
     */
    public List<GenericPrinter> printer = new ArrayList<>();

    @Override
    public List<Runnable> getinput(View v, Util.ReturnInterface<String> draw) {
        ArrayList<Runnable> rvl = new ArrayList<>();
        for (GenericPrinter t : printer) {
            // Only printers marked is_used give inputs, and an exception from one printer is
            // swallowed so that the rest still contribute.
            if (t.is_used) {
                try {
                    rvl.addAll(t.getinput(v, draw));
                } catch (Exception r) {
                }
            }
        }
        return rvl;
    }

    @Override
    public void printOrder(final View v, final Util.ReturnInterface<Boolean> result, final OrderGroup items) {
        // With no view there is no context for the dialog, so nothing prints and result is never
        // called.
        if (null == v) return;
        // The chosen label goes to printFor; bofs prints items.toPayment() as a receipt, and any
        // other choice prints items.orders; every matching printer receives result.
        Ut.chooseDialog1(v.getContext(), Ut.s(R.string.js), new Util.ReturnInterface<String>() {
            @Override
            public void get(String rs) {
                for (GenericPrinter r : MultiPrinter.this.printer) {
                    if (r.printFor(rs)) {
                        if (Ut.s(R.string.bofs).equals(rs)) {
                            r.printReceipt(v, result, items.toPayment());
                        } else {
                            r.printPesanan(v, result, items.orders);
                        }
                    }
                }
            }
        }, new String[]{Ut.s(R.string.bofs), Ut.s(R.string.sd)});
    }

    @Override
    public void printReceipt(View v, Util.ReturnInterface<Boolean> result, PaymentItem item) {
        Log.w("PRINT:", "RECEIPT:" + v + ":" + this.printer);
        // A null view prints nothing and never calls result.
        if (null != v) {
            final String receipt = Ut.s(R.string.receipt);
            for (GenericPrinter r : this.printer) {
                if (r.printFor(receipt)) {
                    r.printReceipt(v, result, item);
                    // only the first matching printer gets the callback
                    result = null;
                }
            }
        }
    }

    @Override
    public void printRekap(View v, Util.ReturnInterface<Boolean> result, List<PaymentItem> list, CashSync cash, boolean detail) {
        if (null != v) {
            // The same first-match callback rule as printReceipt applies here: later matching
            // printers get a null result.
            final String receipt = Ut.s(R.string.rkp_pnjl);
            Log.w("PRINT:printRekap:", printer + "");
            for (GenericPrinter r : this.printer) {
                if (r.printFor(receipt)) {
                    r.printRekap(v, result, list, cash, detail);
                    result = null;
                }
            }
        }
    }

    @Override
    public void overridePayment(View v, List<PaymentType> list) {
        // Forwarded to every printer, whatever its is_used or printFor values.
        for (GenericPrinter r : this.printer) {
            r.overridePayment(v, list);
        }
    }

    @Override
    public void onClose() {
        // The printer list is persisted after the base close logic runs.
        super.onClose();
        save();
    }

    @Override
    public void openDrawer(View v) {
        if (null != v) {
            // The drawer uses the receipt label, so it opens on every printer that accepts
            // receipts.
            final String receipt = Ut.s(R.string.receipt);
            for (GenericPrinter r : this.printer) {
                if (r.printFor(receipt)) {
                    r.openDrawer(v);
                }
            }
        }
    }

    /**
     * Highest item timestamp already printed by printDaftarPesan, or empty for none; it is
     * compared as a string, so the order is lexicographic.
     */
    public String print_timestamp = "";

    @Override
    public void printDaftarPesan(final View v, final Util.ReturnInterface<Boolean> result, final List<OrderItem> xitem) {
        if (null == v) return;
        Util.ReturnInterface<String> ri = new Util.ReturnInterface<String>() {
            @Override
            public void get(String rs) {
                // Choosing sp clears the mark, so every item counts as new again.
                if (Ut.s(R.string.sp).equals(rs)) {
                    print_timestamp = "";
                }
                List<OrderItem> item = new ArrayList<>();
                String new_timestamp = "";
                for (OrderItem t : xitem) {
                    // Only items strictly newer than the mark are taken; with an empty mark every
                    // non-empty timestamp compares greater, and an item equal to the mark is
                    // skipped.
                    if (print_timestamp.compareTo(t.timestamp) < 0) {
                        item.add(t);
                        // Tracks the largest timestamp among the selected items, which becomes the
                        // next mark.
                        if (new_timestamp.compareTo(t.timestamp) < 0) new_timestamp = t.timestamp;
                    }
                }
                // When nothing is new, a toast is shown and result is never called; the mark stays
                // the same.
                if (item.isEmpty()) {
                    Ut.toast(v.getContext(), Ut.s(R.string.tapb));
                    return;
                }
                // The mark is moved before printing, so a later call skips these items even if
                // printing fails.
                print_timestamp = new_timestamp;
                for (GenericPrinter r : MultiPrinter.this.printer) {
                    if (r.printFor(Ut.s(R.string.daftar_pesanan))) {
                        r.printPesanan(v, result, item);
                    }
                }
            }

        };
        // On the first call there is nothing to filter, so all items print without a dialog; after
        // that the user picks between psn_br, which keeps the filter, and sp, which resets it.
        if (isEmpty(print_timestamp)) {
            ri.get(Ut.s(R.string.sp));
        } else {
            Ut.chooseDialog1(v.getContext(), "", ri, new String[]{Ut.s(R.string.psn_br), Ut.s(R.string.sp)});
        }
    }

    @Override
    public void drawLogo(View v, File logo) {
    }

    @Override
    public void printPesanan(View v, Util.ReturnInterface<Boolean> result, List<OrderItem> item) {
        for (GenericPrinter r : this.printer) {
            // Only the first printer accepting psn_br receives result.
            if (r.printFor(Ut.s(R.string.psn_br))) {
                Log.w("PRINT:X:", r + ":" + item);
                r.printPesanan(v, result, item);
                result = null;
            }
        }
    }

    @Override
    public void printLabel(View v, Menu m) {
        for (GenericPrinter r : this.printer) {
            if (r.printFor(Ut.s(R.string.label))) {
                Log.w("PRINT:X:", r + ":" + m);
                r.printLabel(v, m);
            }
        }
    }

    public void save() {
        // Called from onClose and after a printer is added in clickadd.
        Ut.setInstance(this);
    }

    @Override
    public void checkPrint(View v, Util.ReturnInterface<Boolean> result) {
        if (null == v) return;
        for (GenericPrinter t : this.printer) {
            // Uses the no-argument printFor, unlike the label-based checks elsewhere.
            if (t.printFor()) {
                try {
                    // Each printer is checked with a null callback, so the caller's result is not
                    // called here.
                    t.checkPrint(v, null);
                } catch (Exception r) {
                }
            }
        }
    }

    @Override
    public void displayTransaction(View v, Order order) {
        for (GenericPrinter t : this.printer) {
            // Only is_used printers are sent the transaction; a failure on one printer does not
            // stop the others.
            if (t.is_used) {
                try {
                    t.displayTransaction(v, order);
                } catch (Exception r) {
                }
            }
        }
    }

    public Object getlist(View v) {
        // Returns the live list, so changes made by the caller affect dispatching.
        return printer;
    }

    @Override
    public CharSequence getTitle() {
        return "Multi Printer";
    }

    public void clickadd(final View v) {
        List<GenericPrinter> types = new ArrayList<>();
        for (int i = 0; i < printerClasses.size(); i++) {
            try {
                // Ticket is left out of the choices, though its index is still skipped, so the
                // other classes keep their list positions as type.
                if (printerClasses.get(i) != Ticket.class) {
                    // newInstance needs an accessible no-argument constructor; a class that fails
                    // to build is silently left off the dialog.
                    final GenericPrinter t = printerClasses.get(i).newInstance();
                    t.type = i;
                    types.add(t);
                }
            } catch (Exception r) {
            }
        }
        Ut.chooseDialog1(v.getContext(), "", new Util.ReturnInterface<GenericPrinter>() {
            @Override
            public void get(final GenericPrinter g) {
                g.checkPrint(v, new Util.ReturnInterface<Boolean>() {
                    // Guards against checkPrint calling back more than once, which would add the
                    // same printer twice.
                    boolean callOnce = false;

                    @Override
                    public void get(Boolean rv) {
                        // A false result leaves the list unchanged and saves nothing.
                        if (rv && !callOnce) {
                            callOnce = true;
                            MultiPrinter.this.printer.add(g);
                            MultiPrinter.this.updateView(R.id.list);
                            save();
                        }
                    }
                });
            }
        }, types.toArray(new GenericPrinter[]{}));
    }
}
