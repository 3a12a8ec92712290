/*
 * Stand-in for cn.wintec.wtandroidjar.UsbPrinter (the USB receipt printer) of the Wintec device
 * SDK, which no registry serves. It appends to wintec-usb-printer.bin in DeviceOut's folder the
 * ESC/POS bytes of each call, as the stand-in Printer does: text in the charset named followed by
 * LF, ESC d n for a feed, GS V 1 for a half cut, and the image file as GS v 0 raster.
 */
package cn.wintec.wtandroidjar;

import android.graphics.BitmapFactory;

import java.nio.charset.Charset;

import stubdev.DeviceOut;

public class UsbPrinter {
    private static final String OUT = "wintec-usb-printer.bin";

    public UsbPrinter(int vendorId, int productId) {
    }

    public void PRN_Print(String text, String charset) {
        DeviceOut.bytes(OUT, text.getBytes(Charset.forName(charset)));
        DeviceOut.bytes(OUT, new byte[] {0x0A});
    }

    public void PRN_PrintAndFeedLine(int lines) {
        DeviceOut.bytes(OUT, new byte[] {0x1B, 0x64, (byte) lines});
    }

    public void PRN_HalfCutPaper() {
        DeviceOut.bytes(OUT, new byte[] {0x1D, 0x56, 0x01});
    }

    public void PRN_PrintDotBitmap(String path, int mode) {
        DeviceOut.bytes(OUT, DeviceOut.raster(BitmapFactory.decodeFile(path), mode));
    }
}
