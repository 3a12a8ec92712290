/*
 * Stand-in for aclasdriver.OpScale of the Aclas device SDK, which no registry serves. The app
 * opens it to open the cash drawer on some boards; there is no such device here.
 */
package aclasdriver;

import CommDevice.USBPort;

public class OpScale {
    public void Open(USBPort port) {
    }
}
