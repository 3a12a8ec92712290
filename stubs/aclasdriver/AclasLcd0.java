/*
 * Stand-in for aclasdriver.AclasLcd0 (the customer display) of the Aclas device SDK, which no
 * registry serves. It appends the bytes of each message to aclas-lcd.txt in DeviceOut's folder
 * (the app sends 0x0C, form feed, to clear the screen).
 */
package aclasdriver;

import CommDevice.USBPort;
import stubdev.DeviceOut;

public class AclasLcd0 {
    public void open(int index, USBPort port) {
    }

    public void SetBacklight(int on) {
    }

    public void SetContrast(int level) {
    }

    public void writeMsg(byte[] msg) {
        DeviceOut.bytes("aclas-lcd.txt", msg);
    }
}
