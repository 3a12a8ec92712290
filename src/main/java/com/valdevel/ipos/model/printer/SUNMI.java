/*
 * Drives a built-in receipt printer and customer-facing screens through a bound AIDL print service
 * (IWoyouService) and a DSKernel link to a secondary display. initService binds the service once
 * and keeps the proxy in the static woyouService field, which the print, drawer, logo and LCD
 * calls all go through; each of those calls sits in a try block, so a call made before
 * onServiceConnected fires ends in the catch. print sends raw command bytes and commits them under
 * a class-wide lock, and on failure it rebinds and retries. displayTransaction draws a short text
 * on the small LCD as a bitmap, then sends JSON text packets to the larger screen on a background
 * thread, throttled by the isUpdating flag.
 */
package com.valdevel.ipos.model.printer;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bi.Util;
import com.bi.model.G;
import com.bi.model.Model;
import com.valdevel.ipos.App;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.Discount;
import com.valdevel.ipos.model.Menu;
import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.PaymentItem;
import com.valdevel.ipos.model.Profile;
import com.gprinter.command.EscCommand;
import com.sunmi.ds.data.DataModel;
import com.sunmi.ds.data.UPacketFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import sunmi.ds.DSKernel;
import sunmi.ds.callback.IConnectionCallback;
import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DSData;
import sunmi.ds.data.DataPacket;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.ILcdCallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class SUNMI extends GenericPrinter {

    /**
     * Uses the device serial as the printer id and sets 48 columns, single-line menu items, logo
     * printing and five trailing feed lines, which Template2 appends after each job; displayType
     * is stored as 1.
     */
    public SUNMI() {
        super();
        this.printer_id = Build.SERIAL;
        this.name = "SUNMI";
        this.length = 48;
        this.two_line_menu = false;
        this.draw_logo = true;
        this.padding = 5;
        displayType = 1;
    }

    /**
     * Reports true as soon as the bind has been requested; binding completes asynchronously, so
     * the proxy may still be null when the result arrives.
     */
    @Override
    public void checkPrint(View viewRecovery, Util.ReturnInterface<Boolean> result) {
        // make sure service active
        initService();
        if (result != null) result.get(true);
    }

    /**
     * Shared by every instance. It stays null until onServiceConnected delivers a binder and is
     * reset to null on disconnect or after a failed print, and a null value is what makes
     * initService bind again.
     */
    public static IWoyouService woyouService;

    /**
     * Static so that bindService and every later unbindService receive the same connection object,
     * which Android requires when unbinding.
     */
    public static ServiceConnection connService = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            woyouService = IWoyouService.Stub.asInterface(service);
        }
    };

    /**
     * Binds only while no proxy is held. startService runs first so the service keeps running
     * apart from this binding. Each bind also registers a lifecycle listener on the application
     * that unbinds when any activity is destroyed and then removes itself.
     */
    private void initService() {
        if (woyouService == null) {
            Intent intent = new Intent();
            intent.setPackage("woyou.aidlservice.jiuiv5");
            intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
            getActivity().startService(intent);
            getActivity().bindService(intent, connService, Context.BIND_AUTO_CREATE);
            App.baseContext.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    try {
                        // Unbinds through Model.getActivity rather than the destroyed activity
                        // passed in; any failure here is swallowed, and the finally block still
                        // unregisters the listener.
                        Model.getActivity().unbindService(connService);
                    } catch (Exception ex) {
                    } finally {
                        App.baseContext.unregisterActivityLifecycleCallbacks(this);
                    }
                }
            });
        }
    }

    /**
     * Receives the print service's result callbacks; every result is ignored.
     */
    private transient ICallback callback = new ICallback.Stub() {
        public void onRunResult(boolean restult, int resultCode, String message) throws RemoteException {
        }
    };

    /**
     * If the service is not bound yet, the null proxy throws and the exception is swallowed, so
     * the drawer simply stays shut.
     */
    @Override
    public void openDrawer(View viewRecovery) {
        try {
            woyouService.openDrawer(callback);
        } catch (Exception ex) {
        }
    }

    @Override
    public HashMap<String, String> tamplate() {
        // Only the "label" entry is replaced; every other template key comes unchanged from the
        // base map.
        HashMap<String, String> t = super.tamplate();
        t.put("label", "[-]\n<x>[title]\n[category]\n<x>[price]<r>\n{or||barcode||<brc=[barcode]>}\n[-]\n");
        return t;
    }

    @Override
    public void printThread(View viewRecovery, String templateKey, Util.ReturnInterface<Boolean> result) {
        super.printThread(viewRecovery, templateKey, result);
    }

    @Override
    public void printLogo(File file) {
        try {
            // BitmapFactory.decodeFile returns null for a missing or unreadable file; any
            // exception raised while printing the bitmap is logged and not rethrown.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            woyouService.printBitmap(bitmap, callback);
        } catch (Exception e) {
            Log.w("PRINT:", Log.getStackTraceString(e));
        }
    }

    /**
     * Set while a secondary-screen send is running; it is cleared 500 ms later by a posted
     * runnable, or at once if the send throws.
     */
    private transient boolean isUpdating;
    /**
     * Created lazily on the first displayTransaction call and reused afterwards.
     */
    private transient DSKernel mDSKernel;
    /**
     * Moves connection-state events onto the main thread, but the switch has only a default
     * branch, so no state changes anything.
     */
    private transient IConnectionCallback mConnCallback = new IConnectionCallback() {
        public void onConnected(ConnState status) {
            final ConnState state = status;
            Ut.mainThread.post(new Runnable() {
                public void run() {
                    switch (state) {
                        default:
                            break;
                    }
                }
            });
        }

        public void onDisConnect() {
        }
    };

    /**
     * Shared by every packet sent to the secondary screen; it only logs success, failure and byte
     * progress.
     */
    private transient ISendCallback callback2 = new ISendCallback() {
        @Override
        public void onSendSuccess(long packetId) {
            Log.w("SUNMI:", "SUCCESS");
        }

        @Override
        public void onSendFail(int code, String msg) {
            Log.w("SUNMI:", "FAIL:" + msg);
        }

        @Override
        public void onSendProcess(long currentSize, long totalSize) {
            Log.w("SUNMI:", "PROCESS:" + totalSize + ":" + currentSize);
        }
    };

    @Override
    public void displayTransaction(final View viewRecovery, final Order order) {
        if (Ut.block(viewRecovery, 100)) return;
        // getSum picks the branch and getsum(null) supplies the text, so an order with a positive
        // sum shows "Total : " followed by that string; an empty, zero or null order shows the
        // welcome text.
        if (order != null && order.getSum() > 0) {
            displayText("Total : " + order.getsum(null));
        } else {
            displayText(Ut.s(R.string.welcome));
        }
        if (mDSKernel == null) {
            mDSKernel = DSKernel.newInstance();
            mDSKernel.init(viewRecovery.getContext(), mConnCallback);
        }
        // Allows at most one background send per 500 ms window; calls inside the window still
        // refresh the small LCD above but skip the secondary screen.
        if (isUpdating) return;
        isUpdating = true;
        viewRecovery.postDelayed(new Runnable() {
            @Override
            public void run() {
                isUpdating = false;
            }
        }, 500);
        // Runs the send off the calling thread. A null order throws inside this thread, and the
        // catch logs it and clears isUpdating.
        new Thread() {
            @Override
            public void run() {
                try {
                    // An order with no lines shows the welcome text under a blank title; any other
                    // order goes to display7Inch.
                    if (Model.isEmpty(order.order)) {
                        JSONObject exContent = new JSONObject();
                        exContent.put("title", " ");
                        exContent.put("content", Ut.s(R.string.welcome));
                        String json = exContent.toString();
                        DataPacket pack = UPacketFactory.buildShowText(DSKernel.getDSDPackageName(), json, callback2);
                        Log.w("SUNMI:", "SEND");
                        mDSKernel.sendData(pack);
                    } else {
                        display7Inch(order);
                    }
                } catch (Exception e) {
                    Log.w("SUNMI:", Log.getStackTraceString(e));
                    isUpdating = false;
                }
            }
        }.start();
    }

    private transient Bitmap bitmap;

    /**
     * Inflates the front-view layout, sets the text only when the root view is a TextView, and
     * renders it into a 128x40 bitmap. The bitmap field is passed back into Ut.toBitmap and
     * reused, and the result goes to the LCD without a callback.
     */
    public void displayText(String msg) {
        try {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.sunmi_frontview, null);
            if (view instanceof TextView) ((TextView) view).setText(msg);
            bitmap = Ut.toBitmap(bitmap, view, 128, 40);
            woyouService.sendLCDBitmap(bitmap, null);
        } catch (Exception ex) {
            Log.w("ERR:S:", Log.getStackTraceString(ex));
        }
    }

    /**
     * Fills title and content only when something remains to pay. For example, a rest of 15000
     * sends "Payment" with 15000 formatted in the profile currency, while a rest of 0 sends an
     * empty JSON object.
     */
    public void display7Inch(Order order) throws JSONException {
        JSONObject exContent = new JSONObject();
        double pay = order.getRest();
        if (pay > 0) {
            exContent.put("title", "Payment");
            exContent.put("content", Ut.asCurrency(pay, Profile.getCurrent().currency));
        }
        String json = exContent.toString();
        DataPacket pack = UPacketFactory.buildShowText(DSKernel.getDSDPackageName(), json, callback2);
        Log.w("SUNMI:", "SEND");
        mDSKernel.sendData(pack);
    }

    /**
     * Serializes the whole DATA tree built from the order and sends it as a DATA-type text packet,
     * not as a show-text packet.
     */
    public void display14Inch(Order order) throws Exception {
        String json = new DATA(order).toJson();
        DataPacket pack = UPacketFactory.buildPack(DSKernel.getDSDPackageName(), DSData.DataType.DATA, DataModel.TEXT, json, callback2);
        mDSKernel.sendData(pack);
    }

    /**
     * Splitting on either '<' or '>' puts tag bodies at odd indexes and text at even ones. For
     * example, "<x>Tea<r>" splits to ["", "x", "Tea", "r"]: "x" and "r" are applied as styles,
     * "Tea" is printed and the leading empty piece is skipped.
     */
    public class Template2 extends EscPrintTemplate {
        public EscCommand get() {
            EscCommand esc = new EscCommand();
            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            esc.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            String template = getString();
            String[] items = template.split("<|>");
            Log.w("PRINT:T", "" + Arrays.asList(items));
            for (int i = 0; i < items.length; i++) {
                if (i % 2 == 1) {
                    // apply style
                    apply(items[i], esc);
                } else {
                    if (!Model.isEmpty(items[i])) {
                        Log.w("PRINT:T", items[i]);
                        esc.addText(items[i]);
                    }
                }
            }
            esc.addText(Ut.repeat("\n", padding));
            return esc;
        }
    }

    /**
     * A generic node that Ut.parser serializes to JSON. Which fields are set depends on the
     * constructor: param1 to param5 hold table cells, name and value hold summary pairs, and
     * title, head, list and KVPList describe the whole receipt.
     */
    public static class DATA {
        public String title;
        public DATA head;
        public List<DATA> list;
        public List<DATA> KVPList;
        public String name;
        public String value;
        public String param1;
        public String param2;
        public String param3;
        public String param4;
        public String param5;

        /**
         * Builds the shop title, a five-column header row and one row per cleaned order line
         * numbered from 1, then the summary pairs from subtotal down to total.
         */
        public DATA(Order order) {
            this.title = order.getSelectedShop();
            this.head = new DATA(Ut.s(R.string.no),
                    Ut.s(R.string.item),
                    Ut.s(R.string.harga),
                    Ut.s(R.string.qty),
                    Ut.s(R.string.total));
            this.list = new ArrayList();
            int no = 1;
            for (Menu menu : order.getCleanOrder()) {
                // The row total is quantity times unit price; for example, qty 2 at price 5000
                // shows asCurrency(10000).
                this.list.add(new DATA(
                        "" + (no++),
                        "" + menu.getTitle(),
                        menu.getprice(null),
                        "" + menu.qty,
                        "" + Ut.asCurrency(menu.qty * menu.price)));
            }
            this.KVPList = new ArrayList<>();
            KVPList = new ArrayList<>();
            PaymentItem p = order.toPayment();
            double total = p.getSubSum();
            // The discount is taken from the subtotal, and the charges from the subtotal minus
            // that discount.
            double discount = p.getDiscount(total);
            double tax = p.getChargeSum(total - discount);
            double pay = p.getPaymentSum();
            KVPList.add(new DATA(Ut.s(R.string.subtotal), Ut.asCurrency(total)));
            KVPList.add(new DATA(Ut.s(R.string.discount_total), Ut.asCurrency(discount)));
            // The base for the charge rows below is the discounted sum minus the non-taxable part.
            double balance = p.getSumDiscount() - p.getNonTaxSum();

                // Group-1 charges are computed on balance and their sum is added to it before the
                // group-2 charges run. If group-1 charges yield 10000 on a balance of 100000,
                // group-2 charges see 110000.
                double PPN = 0;
                for (Discount c : p.getCharges(1)) {
                    G m = c.getModel(balance);
                    if (m != null) {
                        // items[2] holds the charge amount as a Number (null becomes 0), and
                        // items[0] gives the row label.
                        Double value = Ut.notNull((Number) m.items[2], 0).doubleValue();
                        PPN+=value;
                        KVPList.add(new DATA(m.items[0] + "", Ut.asCurrency(value)));
                    }
                }
                balance+=PPN;

                for (Discount c : p.getCharges(2)) {
                    G m = c.getModel(balance);
                    if (m != null) {
                        Double value = Ut.notNull((Number) m.items[2], 0).doubleValue();
                        KVPList.add(new DATA(m.items[0] + "", Ut.asCurrency(value)));
                    }
                }

                // The total row comes from p.getSum and is not a sum of the rows above it.
                KVPList.add(new DATA(Ut.s(R.string.total), Ut.asCurrency(p.getSum())));
        }

        public DATA() {
        }

        public DATA(String name, String value) {
            this.name = name;
            this.value = value;
        }

        /**
         * Copies up to five values in order; extra values are ignored, and missing ones leave the
         * remaining params null.
         */
        public DATA(String... p) {
            if (p.length >= 1) this.param1 = p[0];
            if (p.length >= 2) this.param2 = p[1];
            if (p.length >= 3) this.param3 = p[2];
            if (p.length >= 4) this.param4 = p[3];
            if (p.length >= 5) this.param5 = p[4];
        }

        public String toJson() {
            return Ut.parser().toJson(this);
        }
    }

    /**
     * Renders a line-count text into a 440x440 bitmap and saves it as screen.png; it reuses the
     * same bitmap field as displayText.
     */
    public File toFile(Order order) throws IOException {
        bitmap = Ut.toBitmap(bitmap, "Hallo : " + order.order.size(), 440, 440);
        return Ut.savePhoto(bitmap, "screen.png");
    }

    /**
     * Sends the welcome-image command under the given packet id without a result callback.
     */
    public void showImg(long packetId) {
        String json = UPacketFactory.createJson(DataModel.SHOW_IMG_WELCOME, "def");
        mDSKernel.sendCMD(DSKernel.getDSDPackageName(), json, packetId, null);
    }

    public transient ILcdCallback lcd_c = new ILcdCallback() {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onRunResult(boolean b) throws RemoteException {
        }
    };

    /**
     * Under a class-wide lock, the raw bytes are queued and then committed as one job. On any
     * failure the proxy is dropped, unbound and bound again, and the same bytes are retried after
     * 100 ms with counter minus one; once counter is 0 or less the error is rethrown. A counter of
     * 2 allows three attempts in all.
     */
    @Override
    public void print(final byte[] bs, final int counter) throws Exception {
        try {
            synchronized (getClass()) {
                woyouService.sendRAWData(bs, callback);
                woyouService.commitPrinterBuffer();
            }
        } catch (Exception e) {
            try {
                woyouService = null;
                getActivity().unbindService(connService);
            } catch (Exception ex) {
            }
            initService();
            if (counter <= 0) {
                Log.w("PRINT:ERR:", Log.getStackTraceString(e));
                throw e;
            }
            try {
                Thread.sleep(100);
            } catch (Exception ex) {
            }
            print(bs, counter - 1);
        }
    }

    public int displayType;

}
