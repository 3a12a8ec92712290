/*
 * Stand-in for com.zj.usbsdk.UsbController, the USB printer helper of the zj printer SDK, which no
 * registry serves. It lists the devices that Android's UsbManager knows. It has no permission
 * dialog: every device counts as permitted, and getPermission tells the handler at once (what 0:
 * granted, what 1: no device). It appends the bytes sent to a printer to zj-usb-printer.bin in
 * DeviceOut's folder.
 */
package com.zj.usbsdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.util.HashMap;

import stubdev.DeviceOut;

public class UsbController {
    private final UsbManager usbManager;
    private final Handler handler;

    public UsbController(Context context, Handler handler) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        this.handler = handler;
    }

    /** Keyed by device name. */
    public HashMap<String, UsbDevice> getUsbList() {
        return new HashMap<String, UsbDevice>(usbManager.getDeviceList());
    }

    /** Returns null when no such device is attached. */
    public UsbDevice getDev(int vendorId, int productId) {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) return device;
        }
        return null;
    }

    public boolean isHasPermission(UsbDevice device) {
        return device != null;
    }

    public void getPermission(UsbDevice device) {
        handler.sendEmptyMessage(device != null ? 0 : 1);
    }

    public void sendByte(byte[] data, UsbDevice device) {
        DeviceOut.bytes("zj-usb-printer.bin", data);
    }

    public void close() {
    }
}
