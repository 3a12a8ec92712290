/*
 * Stand-in for sunmi.ds.callback.ISendCallback of the secondary-display SDK, which no registry
 * serves. The stand-in DSKernel does not call it.
 */
package sunmi.ds.callback;

public interface ISendCallback {
    void onSendSuccess(long packetId);

    void onSendFail(int code, String msg);

    void onSendProcess(long currentSize, long totalSize);
}
