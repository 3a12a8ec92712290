/*
 * Prints to a network printer by writing raw bytes over a TCP socket to printer_id on port. Open
 * streams are cached in a static map keyed "host:port" and shared by all instances, so repeated
 * prints reuse one connection until a write fails. checkPrint opens a setup dialog when no host is
 * set. Otherwise it drops any cached stream and sends an initialise command on a background
 * thread. Every outcome reaches the caller through rs, which also broadcasts it under "PRINT".
 */
package com.valdevel.ipos.model.printer;

import android.util.Log;
import android.view.View;

import com.bi.Util;
import com.bi.model.Checklist;
import com.bi.model.Model;
import com.bi.util.SimpleReceiver;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.PaymentType;
import com.gprinter.command.EscCommand;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GenericWifi extends GenericPrinter {
    public int port = 9100;
    private transient OutputStream mOutputStream ;

    /**
     * Entries live until a write fails or checkPrint evicts them, whichever instance opened them.
     */
    private static HashMap<String, OutputStream> streamMap = new HashMap<>();

    public GenericWifi(){
        // An empty host makes the first checkPrint open the setup dialog.
        printer_id = "";
        name = "Wi-Fi";
        length = 40;
        catagories.addAll(Ut.get(Order.class).getCategories());
    }

    public void safeClose() {
    }

    @Override
    public void checkPrint(final View v,
                           final Util.ReturnInterface<Boolean> result) {
        if(v == null && is_checking)
            return;
        is_checking = true;
        // Every outcome passes through here: it clears is_checking, dismisses the loading dialog
        // and broadcasts the value, using the activity as context when v is null.
        final Util.ReturnInterface<Boolean> rs = new Util.ReturnInterface<Boolean>() {
            @Override
            public void get(Boolean o) {
                is_checking = false;
                if (load != null)
                    load.dismiss();
                SimpleReceiver.broadcast(v != null ? v.getContext() : Model.getActivity(), "PRINT", o);
                if (result != null)
                    result.get(o);
            }
        };

        if(isEmpty(printer_id)){
            Ut.createDialog(v.getContext(), this, R.layout.edit_printer_wifi,
                    new Util.ReturnInterface<HashMap<String, Object>>() {
                        @Override
                        public void get(HashMap<String, Object> o) {
                            try {
                                add(o);
                                printer_id = "" + o.get("printer_id");
                                draw_logo = (Boolean) o.get("draw_logo");
                                // A non-numeric port, padding or length throws
                                // NumberFormatException, which is caught below and reported as
                                // false through rs.
                                port = Integer.valueOf("" + o.get("port"));
                                padding = Integer.valueOf("" + o.get("padding"));
                                length = Integer.valueOf("" + o.get("length"));
                                printFor = new ArrayList<>(
                                        ((Checklist) o.get("print_type")).getSelected());

                                // Cleared first so the guard lets the recursive call through to
                                // the connection test with the new settings.
                                is_checking = false;
                                checkPrint(v, rs);
                            } catch (Exception e) {
                                Ut.toast(Model.getActivity(),
                                        Ut.s(R.string.pps));
                                if (rs != null)
                                    rs.get(false);
                                is_checking = false;
                            }
                        }
                    });
        }else {
            // The loading dialog appears only when a caller is waiting for a result.
            if(result != null)
                Ut.mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (load == null || !load.isShowing()){
                            load = Ut.showLoading(v.getContext(), Ut.s(R.string.mp));
                            if(load != null)
                                load.setCancelable(true);
                        }
                    }
                });
            new Thread(){
                @Override
                public void run() {
                    try {
                        synchronized (GenericWifi.this.getClass()) {
                            // Evicting and closing the cached stream forces print to open a new
                            // socket, so the test checks the current link rather than a stale
                            // connection.
                            OutputStream cached = streamMap.remove(printer_id + ":" + port);
                            if (cached != null)
                                try { cached.close(); } catch (Exception e) { }
                        }
                        Thread.sleep(300);
                        EscCommand esc = new EscCommand();
                        esc.addInitializePrinter();
                        // Any exception from print lands in the catch below and reports false.
                        print(toByte(esc.getCommand()));
                        Ut.mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                if (v != null)
                                    Util.toast(v.getContext(),
                                        Ut.s(R.string.pt));
                                if (rs != null)
                                    rs.get(true);
                            }
                        });
                    } catch (Exception e) {
                        final String error = Log.getStackTraceString(e);
                        Log.e("PRINT:", error);
                        Ut.mainThread.post(new Runnable() {
                            @Override
                            public void run() {
                                if (v != null)
                                    Util.toast(v.getContext(), Ut.s(R.string.pgt));
                                if (rs != null)
                                    rs.get(false);
                            }
                        });
                    }
                }
            }.start();
        }
    }
    @Override
    public void print(byte[] ar, int tries) throws Exception {
        try {
            // Lookup, connect and write share one lock on the runtime class, so calls on instances
            // of one class never interleave their bytes.
            synchronized (getClass()) {
                mOutputStream = streamMap.get(printer_id + ":" + port);
                if(mOutputStream == null) {
                    InetAddress serverAddr = InetAddress.getByName(printer_id);
                    // Only the socket's output stream is kept; closing that stream later also
                    // closes the socket.
                    Socket socket = new Socket(serverAddr, port);
                    mOutputStream = socket.getOutputStream();
                    streamMap.put(printer_id + ":" + port, mOutputStream);
                }
                mOutputStream.write(ar);
                mOutputStream.flush();
            }
        }catch (Exception e){
            // The failed stream is closed and evicted so the next attempt reconnects from scratch.
            synchronized (getClass()) {
                if(mOutputStream != null){
                    mOutputStream.close();
                }
                mOutputStream = null;
                streamMap.remove(printer_id + ":" + port);
            }
            // With tries = 2 the write is attempted three times, at tries 2, 1 and 0, with a 100
            // ms pause before each retry. A failure at 0 is logged and rethrown.
            if(tries > 0)
            try{
                Thread.sleep(100);
            } catch (Exception ee) {

            }
            else{
                Log.w("PRINT:ERR:", Log.getStackTraceString(e));
                throw e;
            }
            print(ar, --tries);
        }
    }

    @Override
    public boolean isNoConnection() {
        // Always reports a connection; problems only surface when printing or checking.
        return false;
    }

    @Override
    public void overridePayment(View v, List<PaymentType> payments){

    }

}
