/*
 * Stand-in for cn.weipass.pos.sdk.MagneticReader of the WeiPOS SDK, which no registry serves. It
 * reads nothing: there is never card data.
 */
package cn.weipass.pos.sdk;

public class MagneticReader {
    /** Returns null: no card. */
    public String getCardDecodeData() {
        return null;
    }
}
