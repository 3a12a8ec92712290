/*
 * Prints receipts and opens the cash drawer over USB through a UsbController that checkPrint
 * creates lazily. sendByte, print and printLogo use the controller without a null check, so
 * checkPrint must run first. Every payload goes through sendByte, which writes it to each listed
 * device that already has permission. checkPrint asks for permission where it is missing and
 * reports success whenever any device is listed. Logos are rasterised by PrintPic and sent one row
 * per write.
 */
package com.valdevel.ipos.model.printer;

import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.bi.Util;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.PaymentItem;
import com.valdevel.ipos.model.PaymentType;
import com.zj.usbsdk.UsbController;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class GenericUSBTest extends GenericPrinter {
    public transient UsbController usbCtrl = null;
    public GenericUSBTest(){
        printer_id = "USB Printer";
        name = "USB";
        length = 40;
        catagories.addAll(Ut.get(Order.class).getCategories());
    }

    @Override
    public void openDrawer(View v){
        // Runs on its own thread so the USB write does not block the caller; any failure is
        // ignored.
        new Thread() {
            @Override
            public void run() {
                try {
                    sendByte(new byte[] { 27, 112, 0, (byte) 200, (byte) 255 });
                } catch (Exception e) {
                }
            }
        }.start();
    }

    public void safeClose() {

    }

    /**
     * Writes the same bytes to every permitted device, so two permitted printers both print. A
     * device that throws is skipped and the rest still receive the data.
     */
    public void sendByte(byte[] sendContent) {
        HashMap<String, UsbDevice> usbList = usbCtrl.getUsbList();
        for(UsbDevice device : usbList.values()){
            try {
                if(usbCtrl.isHasPermission(device)) {
                    usbCtrl.sendByte(sendContent, device);
                }
            }catch (Exception e){
                continue;
            }
        }
    }

    @Override
    public boolean print(String text) throws Exception {
        // When c is non-null, the bytes of c.get().getCommand() are sent in place of text. c is
        // cleared after either branch, so it affects one call only. True is returned whether or
        // not any device received the data.
        if (c != null) {
            sendByte(toByte(c.get().getCommand()));
        } else
            sendByte(cutPaper(text));
        c = null;
        return true;
    }
    @Override
    public File getlogo(PaymentItem c) {
        return c.getlogo(length, 1);
    }

    @Override
    public boolean isNoConnection() {
        // Returns false at the first permitted device; a null controller or any exception counts
        // as no connection.
        try {
            HashMap<String, UsbDevice> usbList = usbCtrl.getUsbList();
            for(UsbDevice device : usbList.values()){
                if(usbCtrl.isHasPermission(device)) {
                    return false;
                }
            }
        }catch (Exception e){}
        return true;
    }

    @Override
    public void checkPrint(final View v,
                           final Util.ReturnInterface<Boolean> result) {

        // A call without a view is dropped while another check is running; calls with a view
        // always proceed.
        if(v == null && is_checking)
            return;
        is_checking = true;

        try {
            if (usbCtrl == null) {
                usbCtrl = new UsbController(getActivity(v), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            default:
                                break;
                        }
                    }
                });
                // Clearing the flag lets the recursive call pass the guard and run the permission
                // branch with the new controller.
                is_checking = false;
                checkPrint(v, result);
            } else {
                HashMap<String, UsbDevice> usbList = usbCtrl.getUsbList();

                for(UsbDevice device : usbList.values()){
                    if(!usbCtrl.isHasPermission(device)) {
                        usbCtrl.getPermission(device);
                    }
                }

                // Success depends only on the device list being non-empty, not on whether
                // permission was granted.
                if(isEmpty(usbList)){
                    Ut.toast(v.getContext(), Ut.s(R.string.pgt));
                    if (result != null)
                        result.get(false);
                }
                else {
                    Ut.toast(v.getContext(), Ut.s(R.string.pt));
                    if (result != null)
                        result.get(true);
                }
            }
        }catch (Exception io){
            Ut.toast(Log
                    .getStackTraceString(io));
            if (result != null)
                result.get(false);
        }finally {
            is_checking = false;
        }
    }
    @Override
    public void printLogo(File logo) {
        // If getWidth reports the 384 pixels requested below, each row holds 384 / 8 = 48 bytes.
        // With the 8 header bytes this fills the 56-byte buffer exactly, and the buffer is reused
        // for every row.
        byte[] data = new byte[56];
        PrintPic pg = new PrintPic();
        pg.initCanvas(384);
        pg.initPaint();
        pg.drawImage(0, 0, logo.getAbsolutePath());
        byte[] bs = pg.printDraw();
        int n = 0;
        for (int k = 0; k < pg.getLength(); k++) {
            int h = 0;
            data[h] = 0x1D;
            data[++h] = 0x76;
            data[++h] = 0x30;
            data[++h] = 0x00;
            data[++h] = (byte) (pg.getWidth() / 8);
            data[++h] = 0x00;
            data[++h] = 0x01;
            data[++h] = 0x00;
            // n keeps advancing through the raster across rows, while h restarts at the header for
            // each row.
            for (int j = 0; j < pg.getWidth() / 8; j++) {
                data[++h] = bs[n++];
            }
            sendByte(data);
        }
    }
    @Override
    public void overridePayment(View v, List<PaymentType> payments){

    }
}
