/*
 * Stand-in for aclasdriver.Printer of the Aclas device SDK, which no registry serves. It opens at
 * once, always has paper, reports no dot width of its own (the app keeps its default), and
 * appends every byte written to it to aclas-printer.bin in DeviceOut's folder.
 */
package aclasdriver;

import CommDevice.USBPort;
import stubdev.DeviceOut;

public class Printer {
    public static boolean isEpsonPrinter(String deviceName) {
        return false;
    }

    /** Returns 1: opened. */
    public int Open(int type, USBPort port) {
        return 1;
    }

    public void SetStdEpsonMode(int mode) {
    }

    /** Returns 1: set. */
    public int SetPrintMode(int mode) {
        return 1;
    }

    public int GetDotWidth() {
        return 0;
    }

    /** Returns the number of bytes written. */
    public int Write(byte[] data) {
        DeviceOut.bytes("aclas-printer.bin", data);
        return data.length;
    }

    public boolean IsPaperExist() {
        return true;
    }
}
