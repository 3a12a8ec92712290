/*
 * Stand-in for com.dorvinix.SerialPort, the device-file port under com.dorvinix.UsbPrinter (the
 * terminal's built-in USB printer, /dev/usb/lp0), whose source the project lacks. The device
 * counts as present, open and ready; it appends what is written to dorvinix-printer.bin in
 * DeviceOut's folder and reads nothing.
 */
package com.dorvinix;

import stubdev.DeviceOut;

public class SerialPort {
    private static final String OUT = "dorvinix-printer.bin";

    public boolean Open(String device) {
        return true;
    }

    public boolean Close() {
        return true;
    }

    /** Returns "": nothing was read. */
    public String ReadString(int maxLength) {
        return "";
    }

    /** Returns an empty array: nothing was read. */
    public byte[] ReadBuf(int size) {
        return new byte[0];
    }

    /** The string goes out in the platform charset. */
    public boolean WriteString(String text) {
        DeviceOut.bytes(OUT, text.getBytes());
        return true;
    }

    public boolean WriteBuf(byte[] buffer, int size) {
        DeviceOut.bytes(OUT, buffer, 0, size);
        return true;
    }

    /** Bits 0x18 set: UsbPrinter.IsPrinterReady reads both as ready. */
    public int GetUsbState() {
        return 0x18;
    }

    public boolean IsUsbDevExists(String device) {
        return true;
    }
}
