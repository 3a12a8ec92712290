/*
 * A GenericPrinter preset for one printer model whose only real override is logo printing. The
 * logo file is converted by the RemotePrinter library and sent over its TRANS_BT transport to
 * printer_id. A missing file prints nothing, the connection is closed in every case, and errors
 * are logged rather than thrown.
 */
package com.valdevel.ipos.model.printer;

import android.util.Log;
import android.view.View;

import com.valdevel.ipos.model.PaymentType;
import com.dorvinix.printer.RemotePrinter;
import com.dorvinix.printer.VAR;

import java.io.File;
import java.util.List;

public class Gowell745 extends GenericPrinter {
    public Gowell745(){
        type = 4;
        name = "Gowell 745";
        draw_logo = true;
        length = 40;
    }

    @Override
    public void overridePayment(View v, List<PaymentType> payments){

    }

    @Override
    public void printLogo(File logo) {
        if(logo == null || !logo.exists())
            return;
        try {
            RemotePrinter remotePrinter = new RemotePrinter(VAR.TransType.TRANS_BT, printer_id);
            try {
                // If open fails nothing is sent, but close in the finally block still runs.
                if (remotePrinter.open()){
                    byte[] icon = remotePrinter.convertImage(logo.getAbsolutePath());
                    remotePrinter.sendData(icon);
                    Thread.sleep(2000);
                }
            } finally {
                remotePrinter.close();
            }
        } catch (Exception e) {
            Log.w("PRINT:LOGO:", Log.getStackTraceString(e));
        }
    }
}
