/*
 * Stand-in for cn.weipass.pos.sdk.Printer of the WeiPOS SDK, which no registry serves. It appends
 * what it is sent to weipos-printer.bin in DeviceOut's folder: text in UTF-8, raw data as it is,
 * and images as ESC/POS GS v 0 raster. It raises no events, so the listener is never called.
 */
package cn.weipass.pos.sdk;

import android.graphics.BitmapFactory;

import stubdev.DeviceOut;

public class Printer implements IPrint {
    @Override
    public void setOnEventListener(OnEventListener listener) {
    }

    public void printText(String text, FontFamily family, FontSize size, FontStyle style, Gravity gravity) {
        DeviceOut.text("weipos-printer.bin", text);
    }

    /** image holds the bytes of an image file, e.g. a PNG. */
    public void printImage(byte[] image, Gravity gravity) {
        DeviceOut.bytes("weipos-printer.bin",
                DeviceOut.raster(BitmapFactory.decodeByteArray(image, 0, image.length), 0));
    }

    public void writeData(byte[] data, int length) {
        DeviceOut.bytes("weipos-printer.bin", data, 0, length);
    }

    public enum FontFamily {
        SONG
    }

    public enum FontSize {
        SMALL
    }

    public enum FontStyle {
        NORMAL
    }
}
