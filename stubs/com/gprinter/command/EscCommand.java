/*
 * Stand-in for com.gprinter.command.EscCommand of the Gprinter SDK, which no registry serves: it
 * collects the ESC/POS bytes for the commands that the app's printers add, in the order they are
 * added, and getCommand() returns them.
 */
package com.gprinter.command;

import android.graphics.Bitmap;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {
    private static final String DEFAULT_CHARSET = "GBK";

    public enum ENABLE {
        OFF(0);
        private final int value;
        ENABLE(int value) { this.value = value; }
    }

    public enum FONT {
        FONTA(0), FONTB(1);
        private final int value;
        FONT(int value) { this.value = value; }
    }

    public enum JUSTIFICATION {
        LEFT(0), CENTER(1), RIGHT(2);
        private final int value;
        JUSTIFICATION(int value) { this.value = value; }
    }

    public enum HRI_POSITION {
        BELOW(2);
        private final int value;
        HRI_POSITION(int value) { this.value = value; }
    }

    /** Width multiplier n goes into the high nibble of GS ! as n - 1. */
    public enum WIDTH_ZOOM {
        MUL_1(0x00), MUL_2(0x10), MUL_3(0x20), MUL_4(0x30);
        private final int value;
        WIDTH_ZOOM(int value) { this.value = value; }
    }

    /** Height multiplier n goes into the low nibble of GS ! as n - 1. */
    public enum HEIGHT_ZOOM {
        MUL_1(0x00), MUL_2(0x01), MUL_3(0x02), MUL_4(0x03);
        private final int value;
        HEIGHT_ZOOM(int value) { this.value = value; }
    }

    private final Vector<Byte> command = new Vector<Byte>();

    public Vector<Byte> getCommand() {
        return command;
    }

    private void add(int... bytes) {
        for (int b : bytes) command.add((byte) b);
    }

    private void add(byte[] bytes) {
        for (byte b : bytes) command.add(b);
    }

    /** ESC @ */
    public void addInitializePrinter() {
        add(0x1B, 0x40);
    }

    public void addText(String text) {
        addText(text, DEFAULT_CHARSET);
    }

    /** The text in the given charset; an empty charset name means GBK. */
    public void addText(String text, String charsetName) {
        add(text.getBytes(Charset.forName(charsetName.isEmpty() ? DEFAULT_CHARSET : charsetName)));
    }

    /** LF */
    public void addPrintAndLineFeed() {
        add(0x0A);
    }

    /** ESC d n */
    public void addPrintAndFeedLines(byte n) {
        add(0x1B, 0x64, n);
    }

    /** ESC a n */
    public void addSelectJustification(JUSTIFICATION justification) {
        add(0x1B, 0x61, justification.value);
    }

    /** GS ! n */
    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        add(0x1D, 0x21, width.value | height.value);
    }

    /** ESC M n */
    public void addSelectCharacterFont(FONT font) {
        add(0x1B, 0x4D, font.value);
    }

    /** ESC V n */
    public void addTurn90ClockWiseRotatin(ENABLE enable) {
        add(0x1B, 0x56, enable.value);
    }

    /** GS W nL nH, the width in dots. */
    public void addSetPrintingAreaWidth(short width) {
        add(0x1D, 0x57, width & 0xFF, (width >> 8) & 0xFF);
    }

    /** GS H n */
    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        add(0x1D, 0x48, position.value);
    }

    /** GS h n, in dots. */
    public void addSetBarcodeHeight(byte height) {
        add(0x1D, 0x68, height);
    }

    /** GS w n, the module width in dots. */
    public void addSetBarcodeWidth(byte width) {
        add(0x1D, 0x77, width);
    }

    /** GS k 69 n d1...dn (CODE39, data with its length). */
    public void addCODE39(String content) {
        byte[] data = content.getBytes();
        add(0x1D, 0x6B, 69, data.length);
        add(data);
    }

    /**
     * GS v 0 m xL xH yL yH d1...dk: the bitmap scaled to width dots (rounded up to a whole byte),
     * its height in proportion, one bit per dot, set where the pixel is dark (luminance below
     * 128) and not transparent.
     */
    public void addRastBitImage(Bitmap bitmap, int width, int mode) {
        int w = (width + 7) / 8 * 8;
        int h = bitmap.getHeight() * w / bitmap.getWidth();
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] pixels = new int[w * h];
        scaled.getPixels(pixels, 0, w, 0, 0, w, h);
        int rowBytes = w / 8;
        add(0x1D, 0x76, 0x30, mode, rowBytes & 0xFF, (rowBytes >> 8) & 0xFF, h & 0xFF, (h >> 8) & 0xFF);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < rowBytes; x++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int p = pixels[y * w + x * 8 + bit];
                    int luminance = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
                    if ((p >>> 24) >= 128 && luminance < 128) b |= 0x80 >> bit;
                }
                add(b);
            }
        }
    }

    /** GS V 0, full cut. */
    public void addCutPaper() {
        add(0x1D, 0x56, 0x00);
    }

    /** Raw bytes, sent as they are. */
    public void addUserCommand(byte[] bytes) {
        add(bytes);
    }
}
