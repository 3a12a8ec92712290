/*
 * Drives a receipt printer through the UsbPrinter library and a customer display on a serial port,
 * and can instead show the current order on a second screen through a Presentation. All printer
 * writes lock on AnyPOSUSB.class, so drawer pulses, logos and receipts from different threads do
 * not interleave. getPrinter creates the printer object on first use, and printThread drops it
 * after a failed job so the next call builds a new one. printThread runs on its own thread: it
 * prints the logo, then either the command object c or the text, then clears c and logo.
 * displayTransaction picks the presentation or the serial display from dual_screen and ignores
 * calls that come within one second of the last accepted one.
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
import cn.wintec.wtandroidjar.UsbPrinter;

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

public class AnyPOSUSB extends GenericPrinter {
  public transient UsbPrinter printer;
  public transient DspPos display;
  /**
   * Chooses the path in displayTransaction; once it is false, the next call cancels any open
   * presentation.
   */
  public boolean dual_screen = false;
  public transient Presentation presentation;
  /**
   * Order last bound to the presentation, compared by reference so the same object is not bound
   * twice.
   */
  public transient Order or;
  /**
   * Static, so the one-second throttle in displayTransaction is shared by every instance.
   */
  public static boolean isStart = false;
  public AnyPOSUSB() {
    name = "Anypos 100 (USB)";
    printer_id = "";
    length = 45;
    draw_logo = true;
  }

  /**
   * The context is not used; both pulses are sent inside the class lock, so they cannot land in
   * the middle of a receipt.
   */
  @Override public void openDrawer(final View context) {
    synchronized (AnyPOSUSB.class) {
      // ESC p: drawer kick pulse, first on pin 0, then on pin 1
      String terminatedSequence = new String(new byte[] {
          0x1B, 0x70, 0, (byte) 200, (byte) 255
      }, Charset.forName("gbk"));
      getPrinter().PRN_Print(terminatedSequence, "gbk");
      getPrinter().PRN_Print(new String(new byte[] {
          0x1B, 0x70, 1, (byte) 200, (byte) 255
      }, Charset.forName("gbk")), "gbk");
      return;
    }
  }

  /**
   * The bytes are decoded as GBK and the printer encodes the string as GBK again, so sequences
   * that are not valid GBK may be replaced during decoding.
   */
  @Override public void print(byte[] text) throws Exception {
    synchronized (AnyPOSUSB.class) {
      getPrinter().PRN_Print(new String(text, "gbk"), "gbk");
    }
  }

  /**
   * Each call starts a new thread, opens the serial display on first use and clears it; a null
   * text leaves the screen blank. Only Error is caught here.
   */
  public void displayText(final String text) {
    new Thread() {
      @Override public void run() {
        try {
          if (display == null) display = new DspPos("/dev/ttySAC3", ComIO.Baudrate.BAUD_9600);
          display.DSP_ClearScreen();
          if (text != null) display.DSP_DisplayLine(0, text, "gbk");
        } catch (Error ignore) {
        }
      }
    }.start();
  }

  /**
   * Not synchronized itself; the callers in this class call it inside the class lock, except where
   * it is the first step of checkPrint's background thread, which also takes the lock.
   */
  public UsbPrinter getPrinter() {
    if (printer == null) {
      printer = new UsbPrinter(483, 7540);
    }
    return printer;
  }

  @Override public int getEditPrinterLayout() {
    return R.layout.edit_printer_dsd;
  }

  /**
   * Reports true on the background thread only if both the printer object and the serial display
   * could be created without throwing.
   */
  @Override public void checkPrint(View context, final Util.ReturnInterface<Boolean> reply) {
    new Thread() {
      @Override public void run() {
        try {
          synchronized (AnyPOSUSB.class) {
            getPrinter();
          }
          if (display == null) display = new DspPos("/dev/ttySAC3", ComIO.Baudrate.BAUD_9600);
        } catch (Exception e) {
          if (reply != null) reply.get(false);
          return;
        } catch (Error e) {
          if (reply != null) reply.get(false);
          return;
        }
        if (reply != null) reply.get(true);
      }
    }.start();
  }

  @Override public void printThread(final View context, final String r,
      final Util.ReturnInterface<Boolean> returnInterface) {
    new Thread() {
      @Override public void run() {
        Log.w("PRINT:", r);
        try {
          if (logo != null) {
            printLogo(logo);
          }
          // For example, padding 3 appends "\n\n\n"; print(String) splits on newlines, which drops
          // trailing empty lines, so the feed there comes from PRN_PrintAndFeedLine(padding).
          String t = r + Ut.repeat("\n", padding);

          if (print(t)) {
            if (returnInterface != null) returnInterface.get(true);
          } else {
            throw new Exception(Ut.s(R.string.pgt));
          }
        } catch (Throwable e) {
          Log.w("PRINT:ERR:WIFI", Log.getStackTraceString(e));
          if (e instanceof Exception) App.logException((Exception) e);
          if (context != null) {
            Ut.toast(context.getContext(), e.getMessage() + "");
          }
          if (returnInterface != null) returnInterface.get(false);
          // Forgets the printer object so the next getPrinter call opens a fresh one.
          synchronized (AnyPOSUSB.class) {
            printer = null;
          }
        } finally {
          // Clears the command and the logo even after a failure, so the next job starts without
          // either.
          safeClose();
          c = null;
          logo = null;
        }
      }
    }.start();
  }

  public void safeClose() {
  }

  /**
   * When a command object c is set, only its command is printed and s is ignored. Otherwise each
   * line is sent separately, for example "A\nB\n\n" sends "A" and "B", followed by a feed of
   * padding lines and a half cut.
   */
  @Override public boolean print(String s) throws Exception {
    synchronized (AnyPOSUSB.class) {
      if (c != null) {
        String terminatedSequence = toString(c.get().getCommand());
        getPrinter().PRN_Print(terminatedSequence, "gbk");
      } else {
        for (String ts : s.split("\\n")) {
          getPrinter().PRN_Print(ts, "gbk");
        }
        getPrinter().PRN_PrintAndFeedLine(padding);
        getPrinter().PRN_HalfCutPaper();
      }
      return true;
    }
  }

  @Override public void printLogo(File logo) {
    // The black-and-white copy is cached next to the source, e.g. shop.png becomes shop.png.4.logo. It
    // is built only if that file is missing, so a changed source keeps the old copy until the file
    // is deleted.
    File resized = new File(logo.getParentFile(), logo.getName() + ".4.logo");
    if (!resized.exists()) {
      try {
        Ut.savePhoto(Ut.toBlackAndWhite(BitmapFactory.decodeFile(logo.getAbsolutePath())),
            resized);
      } catch (Exception ignore) {
        // If the conversion fails, the original file is printed instead.
        resized = logo;
      }
    }
    synchronized (AnyPOSUSB.class) {
      getPrinter().PRN_PrintDotBitmap(resized.getAbsolutePath(), 0);
    }
  }

  /**
   * The first accepted call sets isStart, and a main-thread task clears it after 1000 ms; calls in
   * that window return at once. Any Throwable is swallowed, so display problems never reach the
   * caller.
   */
  @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1) @Override
  public void displayTransaction(View context, final Order order) {
    try {
      if (isStart) return;
      isStart = true;
      Ut.mainThread.postDelayed(new Runnable() {
        @Override public void run() {
          isStart = false;
        }
      }, 1000);
      if (dual_screen) {
        if (presentation == null) {
          SimpleService.run(getActivity(context), new Util.Duet<Service, Intent>() {
            @Override public void get(Service service, Intent intent) {
              // Checked again because presentation may have been set between the outer check and
              // this callback.
              if (presentation != null) return;
              try {
                DisplayManager displayManager =
                    (DisplayManager) service.getSystemService(Context.DISPLAY_SERVICE);
                Display[] displays =
                    displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
                // Uses the first presentation display. If there is none, nothing is shown and
                // presentation stays null, so a later call tries again.
                if (displays.length > 0) {
                  presentation = new Presentation(service, displays[0]) {
                    @Override protected void onCreate(Bundle savedInstanceState) {
                      // The window type is set before super.onCreate so the dialog can appear from
                      // a Service context, which has no activity window token.
                      getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                      super.onCreate(savedInstanceState);
                    }
                  };
                  presentation.setContentView(R.layout.dsd);
                  presentation.show();
                  or = order;
                  order.getData(presentation.getWindow().getDecorView(), -1);
                }
              } catch (Exception e) {
                Ut.confirmDialog(Model.getActivity(), Log.getStackTraceString(e), null);
              }
            }
          });
        } else if (presentation != null && or != order) {
          or = order;
          order.getData(presentation.getWindow().getDecorView(), -1);
        }
      } else {
        if (presentation != null) {
          presentation.cancel();
          presentation = null;
        }
        // The remaining amount is right-aligned in 20 columns; for example, a 5-character amount
        // gets 15 leading spaces before the total label.
        if (order != null && order.getSum() > 0) {
          String text = String.format("%20s", Ut.asCurrency(order.getRest()))
              + Ut.s(R.string.total) + " : ";
          displayText(text);
        } else {
          displayText(Ut.s(R.string.welcome));
        }
      }
    } catch (Throwable e) {
    }
  }

  /**
   * This class never reports a lost connection.
   */
  @Override public boolean isNoConnection() {
    return false;
  }

  /**
   * Payment types are left unchanged.
   */
  @Override public void overridePayment(View context, List<PaymentType> payments) {
  }
}
