/*
 * Drives a terminal's serial receipt printer and pole display through the wtandroidjar Printer and
 * DspPos classes. getPrinter lazily creates one shared printer on /dev/ttySAC1 at 38400 baud, and
 * calls that use it lock on AnyPOS.class. printThread prints the logo and then the text on a
 * background thread, and drops the printer on failure so the next call reopens it.
 * displayTransaction shows the order either on a secondary Presentation display when dual_screen
 * is set, or as text on the pole display at /dev/ttySAC3. Calls to it are limited to one per
 * second through the static isStart.
 */
package com.valdevel.ipos.model.printer;

import android.app.Presentation;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import cn.wintec.wtandroidjar.ComIO;
import cn.wintec.wtandroidjar.DspPos;
import cn.wintec.wtandroidjar.Printer;

import com.bi.Util;
import com.bi.model.Model;
import com.bi.util.SimpleService;
import com.valdevel.ipos.App;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.PaymentType;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

public class AnyPOS extends GenericPrinter
{

    /**
     * Selects the Presentation screen (true) or the pole display (false) in displayTransaction.
     */
    public boolean dual_screen;
    public transient DspPos display;
    public transient Printer printer;

    public transient Presentation presentation;
    /**
     * The order last bound to the presentation, compared by reference to skip redrawing the same
     * order.
     */
    public transient Order or;

    public AnyPOS() {
        this.type = 3;
        this.name = "Anypos 100";
        this.printer_id = "/dev/ttySAC1";
        this.length = 45;
        this.draw_logo = true;
    }

    @Override
    public void openDrawer(View context) {
        synchronized(AnyPOS.class) {
            // ESC p m t1 t2 is the ESC/POS drawer pulse: pulse on for 0xC8 x 2 ms and off for 0xFF
            // x 2 ms. It is sent for pin m = 0 and then for m = 1.
            byte[] cmd = new byte[5];
            cmd[0] = 0x1B;
            cmd[1] = 0x70;
            cmd[2] = 0x00;
            cmd[3] = (byte) 0xC8;
            cmd[4] = (byte) 0xFF;
            getPrinter().PRN_Print(new String(cmd, Charset.forName("gbk")), "gbk");
            cmd[2] = 0x01;

            getPrinter().PRN_Print(new String(cmd, Charset.forName("gbk")), "gbk");
        }
    }
    @Override
    public boolean print(String string) throws Exception {
        // With c set, its command bytes go out in one call, with no feed or cut added. Otherwise
        // each line is printed separately, and then padding lines are fed and the paper half cut,
        // after the padding newlines that printThread already appended.
        synchronized(AnyPOS.class) {
            if (c != null) {
                getPrinter().PRN_Print(toString(c.get().getCommand()), "gbk");
            } else {
                String[] lines = string.split("\\n");
                for (String line : lines) {
                    getPrinter().PRN_Print(line, "gbk");
                }
                getPrinter().PRN_PrintAndFeedLine(padding);
                getPrinter().PRN_HalfCutPaper();
            }
            return true;
        }
    }

    /**
     * Succeeds when creating the printer and the display throws nothing. Exceptions and Errors
     * both report false, and the work runs off the caller's thread.
     */
    @Override
    public void checkPrint(View context, final Util.ReturnInterface<Boolean> result) {
        new Thread() {
            @Override
            public void run() {
                try {
                    synchronized(AnyPOS.class) {
                        getPrinter();
                    }
                    if (display == null)
                        display = new DspPos("/dev/ttySAC3", ComIO.Baudrate.BAUD_9600);
                } catch (Exception e) {
                    if (result != null) {
                        result.get(false);
                    }
                    return;
                } catch (Error e) {
                    if (result != null) {
                        result.get(false);
                    }
                    return;
                }

                if (result != null) {
                    result.get(true);
                }
            }
        }.start();
    }

    @Override
    public void printThread(final View v, final String r, final Util.ReturnInterface<Boolean> result) {
        new Thread() {
            @Override
            public void run() {
                Log.w("PRINT:", r);

                try {
                    if(logo != null) {
                        printLogo(logo);
                    }
                    String s = r + Ut.repeat("\n", padding);
                    if (! print(s)) {
                        throw new Exception( Ut.s(R.string.pgt));
                    }
                    if (result != null) {
                        result.get(true);
                    }
                } catch (Throwable e) {
                    Log.w("PRINT:ERR:WIFI", Log.getStackTraceString(e));
                    if(e instanceof Exception) {
                        App.logException((Exception)e);
                    }
                    if(v != null) {
                        Ut.toast(v.getContext(), e.getMessage() + "");
                    }
                    if (result != null) {
                        result.get(false);
                    }
                    // Dropping the printer makes the next getPrinter open a new connection.
                    synchronized(AnyPOS.class) {
                        printer = null;
                    }
                } finally {
                    safeClose();

                    c = null;
                    logo = null;
                }
            }
        }.start();
    }

    @Override
    public void printLogo(File logo) {
        // The black-and-white logo is cached beside the original as "<name>.4.logo" and built only once.
        // If conversion fails, the original file is printed.
        File dest = new File(logo.getParentFile(), logo.getName() + ".4.logo");
        // The conversion runs outside the lock; only the print call holds AnyPOS.class.
        if(!dest.exists()) {
            try {
                Ut.savePhoto(Ut.toBlackAndWhite(BitmapFactory.decodeFile(logo.getAbsolutePath())), dest);
                logo = dest;
            } catch (Exception e) { }
        } else {
            logo = dest;
        }
        synchronized(AnyPOS.class) {
            getPrinter().PRN_PrintDotBitmap(logo.getAbsolutePath(), 0);
        }
    }

    /**
     * Each call starts its own thread and opens the display on first use. A null str leaves the
     * screen cleared, and only Errors are caught here.
     */
    public void displayText(String str) {
        new Thread() {
            @Override
            public void run() {
                try{
                    if(display == null)
                        display = new DspPos("/dev/ttySAC3", ComIO.Baudrate.BAUD_9600);

                    display.DSP_ClearScreen();
                    if(str != null) {
                        display.DSP_DisplayLine(0, str, "gbk");
                    }
                } catch (Error e) { }
            }
        }.start();
    }

    /**
     * Not synchronized itself; the callers in this class wrap it in the AnyPOS.class lock.
     */
    public Printer getPrinter() {
        if (printer == null) {
            printer = new Printer("/dev/ttySAC1", ComIO.Baudrate.BAUD_38400);
        }
        return printer;
    }

    @Override
    public int getEditPrinterLayout() {
        return R.layout.edit_printer_dsd;
    }

    @Override
    public boolean isNoConnection() {
        return false;
    }
    public void safeClose() {

    }

    @Override
    public void overridePayment(View context, List<PaymentType> payment_types) {
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void displayTransaction(View v, Order o) {
        try {
            // The first call sets isStart and resets it 1000 ms later on the main thread, and
            // calls inside that window return at once. For example, calls at 0 ms and 400 ms run
            // only the first, while a call at 1100 ms runs. The flag is static, so all instances
            // share it.
            if (!isStart) {
                isStart = true;
                Ut.mainThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isStart = false;
                    }
                }, 1000L);
            } else {
                return;
            }
            if (dual_screen) {

                if (presentation == null) {
                    SimpleService.run(getActivity(v), new Util.Duet<Service, Intent>() {
                        @Override
                        public void get(final Service service, Intent arg1) {
                            // Rechecked inside the callback so a presentation created in the
                            // meantime is not duplicated. Only the first presentation display is
                            // used, and nothing is shown when there is none.
                            if (presentation != null) {
                                return;
                            }
                            try {
                                final DisplayManager mDisplayManager =(DisplayManager) service.getSystemService(Context.DISPLAY_SERVICE);
                                Display[] dispArray = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
                                if (dispArray.length > 0) {
                                    presentation = new Presentation(service, dispArray[0]) {
                                        @Override
                                        protected void onCreate(Bundle savedInstanceState) {
                                            // The window type is set before super.onCreate because
                                            // the Presentation is built from a Service context,
                                            // not an Activity.
                                            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                                            super.onCreate(savedInstanceState);
                                        }


                                    };
                                    presentation.setContentView(R.layout.dsd);
                                    presentation.show();
                                    or = o;
                                    o.getData(presentation.getWindow().getDecorView(), -1);
                                }

                            } catch (Exception e) {
                                // Failures are shown as a dialog holding the stack trace.
                                Ut.confirmDialog(Model.getActivity(), Log.getStackTraceString(e), null);
                            }
                        }
                    });

                } else if (presentation != null && or != o) {
                    or = o;
                    o.getData(presentation.getWindow().getDecorView(), -1);
                }

            } else {
                // Turning dual_screen off dismisses any open presentation.
                if (presentation != null) {
                    presentation.cancel();
                    presentation = null;
                }
                if (o != null && o.getSum() > 0) {
                    // The rest amount is left-padded to 20 characters and followed by the total
                    // label; an order with a sum of 0 or less shows the welcome text.
                    displayText(String.format("%20s", Ut.asCurrency(o.getRest())) + Ut.s(R.string.total) + " : ");
                } else {
                    displayText(Ut.s(R.string.welcome));
                }
            }

        } catch (Throwable e) { }
    }
    public static boolean isStart;

    /**
     * The command bytes are decoded as GBK and passed to PRN_Print with that same charset.
     */
    @Override
    public void print(byte[] command) throws Exception {
        synchronized(AnyPOS.class) {
            getPrinter().PRN_Print(new String(command, "gbk"), "gbk");
        }
    }

}
