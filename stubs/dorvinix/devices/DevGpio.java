/*
 * Stand-in for dorvinix.devices.DevGpio, the GPIO lines of the Dorvinix terminal (electric lock
 * and cash box), which no registry serves. There is no lock or cash box here; each unlock reports
 * success (0).
 */
package dorvinix.devices;

public class DevGpio {
    public int ELock_Unlock() {
        return 0;
    }

    public int CashBox_Unlock() {
        return 0;
    }
}
