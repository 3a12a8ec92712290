/*
 * Prints through a USB device reached with UsbController. checkPrint is a step-by-step setup that
 * calls itself after each step: it creates the controller, then lets the user pick a device that
 * has a bulk output endpoint and stores its vendor and product ids in p_id, then looks up the
 * device and asks for permission. print(String) sends either the command object's bytes or the
 * cut-paper form of the text. print(byte[]) sends them under a per-class lock and retries after
 * failures, and isNoConnection reports whether the device and its permission are present.
 */
package com.valdevel.ipos.model.printer;

import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.bi.Util;
import com.bi.model.Model;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.PaymentItem;
import com.valdevel.ipos.model.PaymentType;
import com.gprinter.command.EscCommand;
import com.zj.usbsdk.UsbController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericUSB extends GenericPrinter {

  /**
   * Not transient, unlike the fields below, so the chosen vendor and product ids survive
   * serialization while the controller and device are rebuilt at run time.
   */
  public int[] p_id;
  public transient int[][] u_infor;
  public transient UsbController usbCtrl = null;
  public transient UsbDevice dev = null;
  public GenericUSB() {
    printer_id = "";
    name = "USB";
    length = 40;
    // Starts with every category known to the Order model.
    catagories.addAll(Ut.get(Order.class).getCategories());
  }

  /**
   * c is cleared only after a successful send; if sending throws, the command stays set.
   */
  @Override public boolean print(String s) throws Exception {
    if (c != null) {
      print(toByte(c.get().getCommand()));
    } else {
      print(cutPaper(s));
    }
    Log.w("PRINT:SUCCESS:", c + ":" + s);
    c = null;
    return true;
  }

  /**
   * Failures are logged and passed on to the caller. The lock is on the runtime class, so each
   * subclass locks separately.
   */
  @Override public void print(byte[] text) throws Exception {
    synchronized (getClass()) {
      try {
        print(text, MAX_RETRY);
      } catch (Exception e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * A retry count of 2 allows up to 3 sends with 100 ms pauses. The controller is closed after
   * each failure, and the last exception is rethrown.
   */
  @Override public void print(byte[] text, int retry) throws Exception {
    try {
      usbCtrl.sendByte(text, dev);
    } catch (Exception e) {
      usbCtrl.close();
      if (retry > 0) {
        try {
          Thread.sleep(100);
        } catch (Exception ignore) {
        }
        print(text, retry -1);
      } else {
        throw e;
      }
    }
  }

  public void safeClose() {

  }

  @Override public File getlogo(PaymentItem r) {
    return r.getlogo(length, 1);
  }

  @Override public void overridePayment(View context, List<PaymentType> payments) {}

  /**
   * Skipped only when the context is null and a check is already running; each branch below
   * handles one missing piece and then recurses for the next.
   */
  @Override public void checkPrint(final View context, final Util.ReturnInterface<Boolean> reply) {
    if (context == null && is_checking) return;
    is_checking = true;
    try {
      if (usbCtrl == null) {
        // Message 0 shows the success toast and replies true, message 1 shows the failure toast
        // and replies false, and other codes are ignored. The handler is bound to the Looper of
        // the thread that creates it.
        usbCtrl = new UsbController(getActivity(context), new Handler() {
          @Override public void handleMessage(Message msg) {
            switch (msg.what) {
              case 0:
                Ut.toast(Model.getActivity(), Ut.s(R.string.pt));
                if (reply != null) reply.get(true);
                break;
              case 1:
                Ut.toast(Model.getActivity(), Ut.s(R.string.pgt));
                if (reply != null) reply.get(false);
                break;
            }
          }
        });
        u_infor = new int[][] {
            { 7358, 0x0003 },
            { 7344, 0x0003 },
            { 1155, 0x5740 },
            { 1171, 0x8760 },
            { 1046, 0x5011 },
            { 1046, 0xaabb },
        };
        // Cleared so the recursive call can go on to device selection.
        is_checking = false;
        checkPrint(context, reply);
      } else if (p_id == null) {
        // devices that have a bulk endpoint that is not an input
        final HashMap<String, UsbDevice> devices = new HashMap<String, UsbDevice>();
        // Only interface 0 of each device is inspected; a device with several matching endpoints
        // is simply put under the same key again.
        for (Map.Entry<String, UsbDevice> entry : usbCtrl.getUsbList().entrySet()) {
          if (entry.getValue() != null) {
            UsbInterface ui = entry.getValue().getInterface(0);
            for (int i = 0; i < ui.getEndpointCount(); i++) {
              if (ui.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                  && ui.getEndpoint(i).getDirection() != UsbConstants.USB_DIR_IN) {
                devices.put(entry.getKey(), entry.getValue());
              }
            }
          }
        }
        Ut.chooseDialog1(context.getContext(), Ut.s(R.string.pp),
            new Util.ReturnInterface<String>() {
              @Override public void get(String s) {
                // A dismissed or unknown choice leaves p_id null and is_checking set.
                if (s != null && devices.get(s) != null) {
                  UsbDevice ud = devices.get(s);
                  p_id = new int[] { ud.getVendorId(), ud.getProductId() };
                  Ut.toast("PRINT:ID:"
                      + Arrays.asList(ud.getVendorId(), ud.getProductId()));
                  Log.w("PRINT:ID:"
                      , Arrays.asList(ud.getVendorId(), ud.getProductId()) + "");
                  printer_id = s;
                  is_checking = false;
                  checkPrint(context, reply);
                }
              }
            }, new ArrayList<String>(devices.keySet()));
      } else if (dev == null) {
        // When permission is missing, it is requested and reply is not called on this branch. Once
        // dev is set, later calls fall through every branch and do nothing.
        dev = usbCtrl.getDev(p_id[0], p_id[1]);
        if (!usbCtrl.isHasPermission(dev)) {
          usbCtrl.getPermission(dev);
        } else {
          Ut.toast(context.getContext(),
              Ut.s(R.string.pt));
          if (reply != null) reply.get(true);
        }
      }
    } catch (Exception e) {
      // A failure at any step clears is_checking and replies false.
      Ut.toast(Log.getStackTraceString(e));
      is_checking = false;
      if (reply != null) reply.get(false);
    }
  }

  /**
   * The raster width is length times 11 dots, for example 440 for length 40; print errors are only
   * logged.
   */
  @Override public void printLogo(File logo) {
    if (logo != null && logo.exists()) {
      EscCommand esc = new EscCommand();
      esc.addRastBitImage(BitmapFactory.decodeFile(logo.getAbsolutePath()),
          (length * (int) (11)), 0);
      try {
        print(toByte(esc.getCommand()));
      } catch (Exception e) {
        Log.w("PRINT:LOGO:", Log.getStackTraceString(e));
      }
    }
  }

  @Override public boolean isNoConnection() {
    try {
      // Returns false when a device is open and has permission, and true otherwise, including
      // when the check itself throws.
      return dev == null || !usbCtrl.isHasPermission(dev);
    } catch (Exception e) {
      return true;
    }
  }
}
