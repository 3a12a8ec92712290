/*
 * Stand-in for aclasdriver.Drawer (the cash drawer) of the Aclas device SDK, which no registry
 * serves. There is no drawer here to open.
 */
package aclasdriver;

import CommDevice.USBPort;

public class Drawer {
    public void openWithDevice(USBPort port) {
    }

    public void openDrawer(int port) {
    }
}
