/*
 * Stand-in for sunmi.ds.DSKernel of the secondary-display SDK, which no registry serves. There is
 * no secondary display here: each packet or command sent to it is appended as one line of text
 * (its JSON) to sunmi-ds.txt in DeviceOut's folder.
 */
package sunmi.ds;

import android.content.Context;

import stubdev.DeviceOut;
import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DataPacket;

public class DSKernel {
    public static DSKernel newInstance() {
        return new DSKernel();
    }

    /** There is no display app to reach, so no package name. */
    public static String getDSDPackageName() {
        return "";
    }

    public void init(Context context, IConnectionCallback callback) {
    }

    public void sendData(DataPacket packet) {
        DeviceOut.text("sunmi-ds.txt", packet.getContent() + "\n");
    }

    public void sendCMD(String packageName, String json, long packetId, ISendCallback callback) {
        DeviceOut.text("sunmi-ds.txt", json + "\n");
    }
}
