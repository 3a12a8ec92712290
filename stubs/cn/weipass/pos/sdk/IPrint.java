/*
 * Stand-in for cn.weipass.pos.sdk.IPrint of the WeiPOS SDK, which no registry serves: the event
 * listener and the alignments that the app names.
 */
package cn.weipass.pos.sdk;

public interface IPrint {
    void setOnEventListener(OnEventListener listener);

    interface OnEventListener {
        void onEvent(int what, String message);
    }

    enum Gravity {
        LEFT,
        CENTER
    }
}
