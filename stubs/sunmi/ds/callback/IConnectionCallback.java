/*
 * Stand-in for sunmi.ds.callback.IConnectionCallback of the secondary-display SDK, which no
 * registry serves. The stand-in DSKernel does not call it. The app names no ConnState value, so
 * the enum has none.
 */
package sunmi.ds.callback;

public interface IConnectionCallback {
    void onConnected(ConnState state);

    void onDisConnect();

    enum ConnState {
    }
}
