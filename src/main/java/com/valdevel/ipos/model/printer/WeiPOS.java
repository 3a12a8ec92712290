/*
 * Prints receipts through an SDK Printer object opened from WeiposImpl and polls a magnetic card
 * reader once a second. checkPrint initializes the SDK, opens the printer and starts the polling
 * runnable. print, printLogo and openDrawer all write through the shared mprinter field, and print
 * and printLogo open it themselves if it is still null. printThread runs each job on a background
 * thread and clears the per-job c and logo fields afterwards.
 */
package com.valdevel.ipos.model.printer;

import android.util.Log;
import android.view.View;

import cn.weipass.pos.sdk.IPrint;
import cn.weipass.pos.sdk.MagneticReader;
import cn.weipass.pos.sdk.Printer;
import cn.weipass.pos.sdk.impl.WeiposImpl;

import com.bi.SingleModeActivity;
import com.bi.Util;
import com.bi.util.SimpleReceiver;
import com.valdevel.ipos.App;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.PaymentType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class WeiPOS extends GenericPrinter {
    /**
     * The printer id is "W" followed by the device IMEI, and lines are 32 columns wide.
     */
    public WeiPOS() {
        this.name = "Weipos POS";
        this.printer_id = "W" + Ut.getImei();
        this.length = 32;
        this.draw_logo = true;
    }

    @Override
    public void checkPrint(View viewRecovery, Util.ReturnInterface<Boolean> result) {
        try {
            // Removing the runnable before posting it keeps a single pending poll no matter how
            // often checkPrint is called; the first poll runs one second later.
            Ut.mainThread.removeCallbacks(mTestConnectRunnable);
            Ut.mainThread.postDelayed(mTestConnectRunnable, 1000);
            // Any exception from SDK initialization or opening the printer reports false and skips
            // the success callback.
            WeiposImpl.as().init(viewRecovery.getContext(), null);
            mprinter = WeiposImpl.as().openPrinter();
            mprinter.setOnEventListener(new IPrint.OnEventListener() {
                @Override
                public void onEvent(int i, String s) {
                    Log.w("PRINT:E", i + ":" + s);
                    Ut.toast(s);
                }
            });
        } catch (Exception ex) {
            if (result != null) result.get(false);
            return;
        }
        if (result != null) result.get(true);
    }

    @Override
    public void openDrawer(View viewRecovery) {
        // Writes a fixed raw command sequence straight to the printer; mprinter must already have
        // been opened by checkPrint, print or printLogo.
        byte[] openCmd = new byte[]{0x1B, 0x70, 0x00,(byte) 200,(byte) 255};
        mprinter.writeData(openCmd, openCmd.length);
    }

    /**
     * Polls for card data: each run opens the reader on first use, broadcasts any non-empty
     * decoded data under "CARD", and posts itself again one second later. Read errors are logged
     * and do not stop the polling.
     */
    public static class ReadDataRunnable implements Runnable {
        int time = 0;
        MagneticReader mMagneticReader;

        @Override
        public void run() {
            time++;
            if (mMagneticReader == null) {
                mMagneticReader = WeiposImpl.as().openMagneticReader();
            }
            try {
                String data = mMagneticReader.getCardDecodeData();
                if (data != null && data.length() != 0) {
                    SimpleReceiver.broadcast(SingleModeActivity.getActivity(), "CARD", data);
                }
            } catch (Exception ex) {
                Log.w("PRINT:CARD:", Log.getStackTraceString(ex));
            }
            if (time > Integer.MAX_VALUE) {
                Ut.mainThread.removeCallbacks(this);
            } else {
                Ut.mainThread.postDelayed(this, 1000);
            }
        }
    }

    /**
     * One runnable per printer object, so the removeCallbacks call in checkPrint finds the same
     * instance it posted earlier.
     */
    private transient ReadDataRunnable mTestConnectRunnable = new ReadDataRunnable();
    private transient Printer mprinter;

    /**
     * Prints the logo first, then the text plus padding newlines, on a background thread. On
     * failure the error is logged and toasted, and result gets false.
     */
    @Override
    public void printThread(final View viewRecovery, final String str, final Util.ReturnInterface<Boolean> result) {
        new Thread() {
            @Override
            public void run() {
                Log.w("PRINT:", str);
                try {
                    if (logo != null) printLogo(logo);
                    String str_end = "" + Ut.repeat("\n", padding);
                    boolean status = print(str + str_end);
                    // A false return from print becomes an exception carrying the pgt message, so
                    // it takes the same logging, toast and false-result path as any other error.
                    if (status == false) throw new Exception(Ut.s(R.string.pgt));
                    if (result != null)
                        result.get(true);
                } catch (Exception ex) {
                    if (ex instanceof Exception) App.logException((Exception) ex);
                    Log.w("PRINT:ERR:WIFI", Log.getStackTraceString(ex));
                    if (viewRecovery != null) Ut.toast(viewRecovery.getContext(), ex.getMessage() + "");
                    if (result != null)
                        result.get(false);
                } finally {
                    // Clearing c and logo in finally keeps the next job from reusing this job's
                    // content or logo, whether this one succeeded or failed.
                    safeClose();
                    c = null;
                    logo = null;
                }
            }
        }.start();
    }

    @Override
    public boolean isNoConnection() {
        return false;
    }

    public void safeClose() {
    }

    /**
     * Opens the printer on first use and prints under the class-wide lock shared with printLogo.
     * It returns true unless printText throws.
     */
    @Override
    public boolean print(final String str) throws Exception {
        synchronized (getClass()) {
            if (mprinter == null) {
                mprinter = WeiposImpl.as().openPrinter();
                mprinter.setOnEventListener(new IPrint.OnEventListener() {
                    @Override
                    public void onEvent(int i, String s) {
                        Log.w("PRINT:E", i + ":" + s);
                        Ut.toast(s);
                    }
                });
            }
            String sStr = "";
            for (char ch : str.toCharArray()) sStr += ch;
            // When the per-job c is set, its clean string is printed instead of the text passed
            // in.
            final String sAll = (c != null) ? c.getCleanString() : sStr;
            mprinter.printText(sAll, Printer.FontFamily.SONG, Printer.FontSize.SMALL, Printer.FontStyle.NORMAL, IPrint.Gravity.LEFT);
            return true;
        }
    }

    @Override
    public synchronized void print(byte[] d) throws IOException {
    }

    @Override
    public void overridePayment(View viewRecovery, List<PaymentType> types) {

    }

    public void displayText(String text) {
    }

    /**
     * Reads the whole file into bytes and prints it centered; any failure is logged and not
     * rethrown.
     */
    @Override
    public void printLogo(File file) {
        synchronized (getClass()) {
            try {
                if (mprinter == null) {
                    mprinter = WeiposImpl.as().openPrinter();
                    mprinter.setOnEventListener(new IPrint.OnEventListener() {
                        @Override
                        public void onEvent(int i, String s) {
                            Log.w("PRINT:E", i + ":" + s);
                            Ut.toast(s);
                        }
                    });
                }
                mprinter.printImage(Ut.readFile(file), IPrint.Gravity.CENTER);
            } catch (Exception e) {
                Log.w("PRINT:E", Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void displayTransaction(View v, final Order order) {
        // A null order shows the welcome text; otherwise the order sum is formatted with an empty
        // currency symbol after the total label.
        if (order != null) {
            displayText(Ut.s(R.string.total) + " : " + Util.asCurrency(order.getSum(), ""));
        } else {
            displayText(Ut.s(R.string.welcome));
        }
    }

    @Override
    public HashMap<String, String> tamplate() {
        HashMap<String, String> t = super.tamplate();
        t.put("receipt", "[logo]\n[header][-]\n[item]{or||void||\n[void]}[-]\n   SUBTOTAL  [|-14][subtotal|1|r]\n[discount][tax][qty|3]TOTAL [|-10][total|1|r]\n[payment]{or||change||   CHANGE [total|-10|r]\n}[footer]\n");
        t.put("void", "[|-14][name] [total]\n");
        return super.tamplate();
    }
}
