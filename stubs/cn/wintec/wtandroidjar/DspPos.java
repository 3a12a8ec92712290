/*
 * Stand-in for cn.wintec.wtandroidjar.DspPos (the serial customer display) of the Wintec device
 * SDK, which no registry serves. It appends to wintec-display.txt in DeviceOut's folder a form
 * feed for each clear and each line shown, followed by a newline.
 */
package cn.wintec.wtandroidjar;

import stubdev.DeviceOut;

public class DspPos {
    public DspPos(String device, ComIO.Baudrate baudrate) {
    }

    public void DSP_ClearScreen() {
        DeviceOut.text("wintec-display.txt", "\f");
    }

    /** The text is kept in UTF-8 whatever charset is named. */
    public void DSP_DisplayLine(int line, String text, String charset) {
        DeviceOut.text("wintec-display.txt", text + "\n");
    }
}
