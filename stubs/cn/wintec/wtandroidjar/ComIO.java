/*
 * Stand-in for cn.wintec.wtandroidjar.ComIO of the Wintec device SDK, which no registry serves:
 * only the baud rates that the app names.
 */
package cn.wintec.wtandroidjar;

public class ComIO {
    public enum Baudrate {
        BAUD_9600,
        BAUD_38400
    }
}
