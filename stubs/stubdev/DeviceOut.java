/*
 * Not a vendor class: the device stand-ins in stubs/ use it to keep what the app sends to a
 * printer, display or card reader. Each device appends to its own file in the folder named by the
 * system property "stubs.out" (default "target/stubs-out"), so a run can read it afterwards.
 */
package stubdev;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class DeviceOut {
    private DeviceOut() {
    }

    private static File file(String name) {
        File dir = new File(System.getProperty("stubs.out", "target/stubs-out"));
        dir.mkdirs();
        return new File(dir, name);
    }

    public static synchronized void bytes(String name, byte[] data, int offset, int length) {
        try (FileOutputStream out = new FileOutputStream(file(name), true)) {
            out.write(data, offset, length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void bytes(String name, byte[] data) {
        bytes(name, data, 0, data.length);
    }

    /** Appends the text in UTF-8. */
    public static void text(String name, String text) {
        bytes(name, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Appends the bitmap as a PNG. */
    public static void png(String name, Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        bytes(name, png.toByteArray());
    }

    /**
     * The bitmap as an ESC/POS raster image, GS v 0 with the given mode: one bit per pixel, 8
     * pixels a byte, leftmost pixel in bit 7. A pixel prints when it is at least half opaque and
     * darker than mid grey.
     */
    public static byte[] raster(Bitmap bitmap, int mode) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        byte[] out = new byte[8 + rowBytes * height];
        out[0] = 0x1D;
        out[1] = 0x76;
        out[2] = 0x30;
        out[3] = (byte) mode;
        out[4] = (byte) (rowBytes & 0xff);
        out[5] = (byte) (rowBytes >> 8);
        out[6] = (byte) (height & 0xff);
        out[7] = (byte) (height >> 8);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                int grey = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
                if ((c >>> 24) >= 128 && grey < 128) {
                    out[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }
}
