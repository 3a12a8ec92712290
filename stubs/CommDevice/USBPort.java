/*
 * Stand-in for CommDevice.USBPort of the Aclas device SDK, which no registry serves. No USB device
 * is attached here, so getDeviceName gives "" and the app uses the built-in ports.
 */
package CommDevice;

public class USBPort {
    public USBPort(String path, String deviceName, String description) {
    }

    public static String getDeviceName(int index) {
        return "";
    }
}
