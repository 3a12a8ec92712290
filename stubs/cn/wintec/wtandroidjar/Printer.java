/*
 * Stand-in for cn.wintec.wtandroidjar.Printer (the serial receipt printer) of the Wintec device
 * SDK, which no registry serves. It appends to wintec-printer.bin in DeviceOut's folder the
 * ESC/POS bytes of each call: text in the charset named (with LF unless told not to), ESC d n for
 * a feed, GS V 1 for a half cut, ESC E n for bold, GS ! for double height and width, GS H n and
 * GS k m ... NUL for a barcode, and the image file as GS v 0 raster.
 */
package cn.wintec.wtandroidjar;

import android.graphics.BitmapFactory;

import java.nio.charset.Charset;

import stubdev.DeviceOut;

public class Printer {
    private static final String OUT = "wintec-printer.bin";

    public Printer(String device, ComIO.Baudrate baudrate) {
    }

    public void PRN_Print(String text, String charset) {
        PRN_Print(text, charset, true);
    }

    public void PRN_Print(String text, String charset, boolean lineFeed) {
        DeviceOut.bytes(OUT, text.getBytes(Charset.forName(charset)));
        if (lineFeed) DeviceOut.bytes(OUT, new byte[] {0x0A});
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

    public void PRN_EnableBoldFont(int bold) {
        DeviceOut.bytes(OUT, new byte[] {0x1B, 0x45, (byte) bold});
    }

    public void PRN_EnableDoubleWidthandHeight() {
        DeviceOut.bytes(OUT, new byte[] {0x1D, 0x21, 0x11});
    }

    public void PRN_DisableDoubleWidthandHeight() {
        DeviceOut.bytes(OUT, new byte[] {0x1D, 0x21, 0x00});
    }

    public void PRN_EnableFontDoubleHeight() {
        DeviceOut.bytes(OUT, new byte[] {0x1D, 0x21, 0x01});
    }

    public void PRN_DisableFontDoubleHeight() {
        DeviceOut.bytes(OUT, new byte[] {0x1D, 0x21, 0x00});
    }

    /** position: 0 none, 1 above, 2 below, 3 both. */
    public void PRN_SetBarCodeHRI(int position) {
        DeviceOut.bytes(OUT, new byte[] {0x1D, 0x48, (byte) position});
    }

    /** type is the GS k system (e.g. 2 for EAN-13); the data is ended by NUL. */
    public void PRN_PrintBarCode(int type, String data) {
        DeviceOut.bytes(OUT, new byte[] {0x1D, 0x6B, (byte) type});
        DeviceOut.bytes(OUT, data.getBytes(Charset.forName("US-ASCII")));
        DeviceOut.bytes(OUT, new byte[] {0x00});
    }
}
