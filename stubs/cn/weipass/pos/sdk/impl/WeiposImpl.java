/*
 * Stand-in for cn.weipass.pos.sdk.impl.WeiposImpl of the WeiPOS SDK, which no registry serves: the
 * entry point that hands out the stand-in Printer and MagneticReader. init has nothing to set up.
 */
package cn.weipass.pos.sdk.impl;

import android.content.Context;

import cn.weipass.pos.sdk.MagneticReader;
import cn.weipass.pos.sdk.Printer;

public class WeiposImpl {
    private static final WeiposImpl INSTANCE = new WeiposImpl();

    public static WeiposImpl as() {
        return INSTANCE;
    }

    /** The app passes null as the listener. */
    public void init(Context context, Object listener) {
    }

    public Printer openPrinter() {
        return new Printer();
    }

    public MagneticReader openMagneticReader() {
        return new MagneticReader();
    }
}
