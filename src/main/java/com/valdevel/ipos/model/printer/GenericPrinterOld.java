/*
 * Drives a Bluetooth thermal printer for the point-of-sale screens. It connects over an RFCOMM
 * socket, turns receipts, order lists, sales recaps and product labels into fixed-width text or
 * ESC/POS command sequences, and sends them. checkPrint sets up the connection, asking the user to
 * enable Bluetooth or to pick a device when needed, and keeps the socket's output stream in
 * mOutputStream. print tries the BluetoothDriver first and falls back to that stream. Each printX
 * method builds its text and hands it to printThread, which prints any pending logo, appends
 * padding lines, and on failure reconnects through checkPrint and retries once. Instance state
 * ties these calls together: mOutputStream, the pending logo, the pending command c and the static
 * load dialog. While c is set, print sends it instead of the text it is given.
 */
package com.valdevel.ipos.model.printer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.ParcelUuid;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.bi.Util;
import com.bi.model.Checklist;
import com.bi.model.G;
import com.bi.model.Model;
import com.bi.util.ListMap;
import com.bi.util.SimpleReceiver;
import com.bi.util.SummaryMap;
import com.bi.util.SummaryMapD;
import com.valdevel.ipos.App;
import com.valdevel.ipos.BluetoothDriver;
import com.valdevel.ipos.PrinterConnectionDialog;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.CashSync;
import com.valdevel.ipos.model.Discount;
import com.valdevel.ipos.model.Menu;
import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.OrderGroup;
import com.valdevel.ipos.model.OrderItem;
import com.valdevel.ipos.model.PaymentItem;
import com.valdevel.ipos.model.PaymentList;
import com.valdevel.ipos.model.PaymentSync;
import com.valdevel.ipos.model.PaymentType;
import com.valdevel.ipos.model.Profile;
import com.gprinter.command.EscCommand;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * Holds the printer's saved settings in the non-transient fields and its live connection in the
 * transient ones (driver, stream, pending logo and command), which are not serialized and are
 * rebuilt at run time.
 */
public class GenericPrinterOld extends Model implements PrinterInterface{
    /**
     * Kinds of print job a printer can be enabled for, as localized labels; printFor starts as a
     * copy of all of them, and printFor(String...) checks requested kinds against that copy.
     */
    public static final List<String> PRINT_TYPE = Arrays.asList(Ut.s(R.string.receipt),Ut.s(R.string.bofs),Ut.s(R.string.sd),Ut.s(R.string.rkp_pnjl),Ut.s(R.string.daftar_pesanan),Ut.s(R.string.psn_br),Ut.s(R.string.label));
    public transient File logo;
    /**
     * Native driver path: print tries it before the raw socket, and isNoConnection asks it when no
     * socket stream is held.
     */
    private transient BluetoothDriver driver = new BluetoothDriver();
    /**
     * length is the paper width in characters and drives every column calculation; padding is the
     * number of blank lines added after a text job and fed after an Esc command.
     */
    public int type = 0,length = 32,padding = 8;
    /**
     * is_used gates printFor; is_checking blocks re-entry into checkPrint while a connection
     * attempt runs; draw_logo decides whether drawLogo keeps a logo; two_line_menu picks the
     * receipt item layout.
     */
    public boolean is_used = true,is_checking,draw_logo = false, two_line_menu = false;
    public List<String> printFor = new ArrayList<>(PRINT_TYPE);
    /**
     * Categories whose order items printPesanan forwards; the constructors fill it with every
     * category Order reports.
     */
    public HashSet<String> catagories = new HashSet<>();
    /**
     * Static, so it is shared by all instances: checkPrint overwrites it with the first UUID of
     * the device it connects to, and print and openDrawer reuse whatever value it holds.
     */
    private static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Sub-templates Esc.getString uses when a placeholder's data is a Map. In "[name|-20]" a width
     * of zero or less is relative to length, so at 32 columns the name is left-aligned in 12. qty
     * is centred in 3 and price right-aligned in 15.
     */
    public HashMap<String,String> TEMPLATE = Ut.map("item","tax","discount")
            .value("[name|-20] [qty|3|c] [price|15|r]\n","   [name|-21] [total|17|r]\n","   [name|-21] [total|17|r]\n");
    /**
     * STRUK frames a block between two lines of dashes once {-} is replaced. TOPPING is the
     * two-column row used almost everywhere: a left column padded to {a} and an amount
     * right-aligned in 13.
     */
    public static final String MENU2 = "%s\n %13s\n",STRUK = "{-}\n%s\n{-}\n",TOPPING = "%-{a}s %13s\n";
    /**
     * LABEL mixes [key] placeholders, filled by Esc.getString, with <tag> markers that Esc.get
     * turns into printer commands through getMap. For example <x> is double height, <l> and <r>
     * set justification, <m> is normal font and <brc=...> prints a barcode.
     */
    public static String MENU = "%s\n@%-{a}s %{b}s %{c}s\n",ORDER = "%-{a}s %{b}s\n",LABEL = "[item][tax][discount]<x>[title]<l>\n<m>[category]<l>\n<x>[price]<r>\n<brc=[barcode]>\n\n\n",TMENU = "[test1|-20] [test2|3|c] [test3|15|r]\n";
    /**
     * Pending ESC/POS command. While it is non-null, print sends it and ignores the text argument.
     * printLabel sets it and clears it in its callback, and print clears it when every send path
     * fails.
     */
    public transient EscCommand c;
    public String printer_id,name;
    /**
     * Output stream of the connected Bluetooth socket; null means no socket connection is held.
     * checkPrint, print and openDrawer set it, and safeClose closes it.
     */
    private transient OutputStream mOutputStream;
    /**
     * id is the Bluetooth hardware address later handed to getRemoteDevice; len is the paper width
     * in characters.
     */
    public GenericPrinterOld(String id,int len){
        printer_id = id;
        length = len;
        catagories.addAll(Ut.get(Order.class).getCategories());
    }
    /**
     * Starts with an empty address, so the first checkPrint opens the device picker instead of
     * connecting.
     */
    public GenericPrinterOld(){
        printer_id = "";
        name = "Bluetooth";
        length = 32;
        catagories.addAll(Ut.get(Order.class).getCategories());
    }

    /**
     * Uses the default width of 32 characters.
     */
    public GenericPrinterOld(String id){
        this(id,32);
    }
    /**
     * Makes sure a live connection exists, then reports true or false through result. With no
     * adapter it reports false. With Bluetooth off it asks the system to enable it and retries on
     * RESULT_OK. With no stored address it shows the picker and waits for a "PRINTER" broadcast.
     * Otherwise it probes the link and connects on a background thread if needed.
     */
    @Override
    public void checkPrint(View v, final Util.ReturnInterface<Boolean> result) {
        // Both cases return without calling result, so a caller waiting on it gets no answer.
        if(is_checking || v == null) return;
        is_checking = true;
        // Every reported outcome passes through this wrapper. It dismisses the shared loading
        // dialog, clears is_checking so later checks are accepted, and broadcasts "PRINT" with the
        // outcome before forwarding it to the caller.
        final Util.ReturnInterface<Boolean> _result = new Util.ReturnInterface<Boolean>() {
            @Override
            public void get(Boolean obj) {
                if(load != null)
                    load.dismiss();
                is_checking = false;
                SimpleReceiver.broadcast(v.getContext(),"PRINT",obj);
                if(result != null)
                    result.get(obj);
            }
        };
        final String address = printer_id;
        Log.w("PRINT:ADR",""+address);
        // Devices without Bluetooth hardware get null here, and the check fails straight away with
        // a toast.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null){
            Util.toast(v.getContext(),Ut.s(R.string.dnfba));
            if(_result != null)
                _result.get(false);
            is_checking = false;
            return;
        }
        // check whether Bluetooth is turn on.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);//start a new activity.
            PaymentSync.startActivityForResult(v.getContext(),enableBtIntent,new Util.Duet<Integer, Intent>() {
                @Override
                public void get(Integer resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_OK) {
                        // is_checking must be cleared before recursing; otherwise the re-entry
                        // guard at the top would drop the retry.
                        is_checking = false;
                        checkPrint(v,_result);
                    }
                    else {
                        Util.toast(v.getContext(),Ut.s(R.string.nbmp));
                        if(_result != null)
                            _result.get(false);
                    }
                }
            });
        }
        else if(Model.isEmpty(address)) {
            new SimpleReceiver<String>(v.getContext(), "PRINTER") {
                @Override
                public void onReceive(String obj) {
                    unregister();
                    // The broadcast string ends with the 17-character Bluetooth address, and
                    // everything before it is the device name. For example, a 30-character string
                    // gives a 13-character name part, trimmed, and the last 17 characters become
                    // printer_id.
                    GenericPrinterOld.this.name = obj.substring(0, obj.length() - 17).trim();
                    GenericPrinterOld.this.printer_id = obj.substring(obj.length() - 17);
                    load = Ut.showLoading(v.getContext(), Ut.s(R.string.mp));
                    // Closing the old stream makes the recursive checkPrint see no connection, so
                    // it connects to the newly chosen device; is_checking is cleared so that call
                    // passes the guard.
                    safeClose();
                    GenericPrinterOld.this.is_checking = false;
                    checkPrint(v, _result);
                }
            };
            try{
                    // The view's activity must be an AppCompatActivity; otherwise the exception is
                    // swallowed and no picker appears.
                    AppCompatActivity activity = (AppCompatActivity) Model.getActivity(v.getContext());
                    new PrinterConnectionDialog().show(activity.getSupportFragmentManager(), "PrinterConnectionDialog");
            }catch(Exception e){

            }

        }
        else {
            // When a stream exists, isNoConnection writes a probe to it, so a dropped socket is
            // found here rather than in the middle of a print job.
            if(isNoConnection()) {
                // The dialog is created on the main thread, and only if none is showing; load is
                // static, so all printer instances share it.
                if (load == null || !load.isShowing())
                    Ut.mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            load = Ut.showLoading(v.getContext(), Ut.s(R.string.mp));
                            if (load != null)
                                load.setCancelable(true);
                        }
                    });
                // socket.connect blocks, so the connection runs on a worker thread and each
                // outcome is posted back to the main thread.
                new Thread() {
                    public void run() {
                        try {
                            // Any previous stream is closed and the thread pauses 300 ms before
                            // the new connection attempt.
                            safeClose();
                            Thread.sleep(300);
                            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                            try {
                                // Takes the first UUID the device advertises, directly on API 15
                                // and above and through reflection below it. If the lookup throws,
                                // for instance on a null or empty array, the error is only logged
                                // and the previous SPP_UUID is used.
                                if (Build.VERSION.SDK_INT >= 15) {
                                    SPP_UUID = device.getUuids()[0].getUuid();
                                } else {
                                    Class<?> cl = Class.forName("android.bluetooth.BluetoothDevice");
                                    Class<?>[] par = {};
                                    Method method = cl.getMethod("getUuids", par);
                                    Object[] args = {};
                                    ParcelUuid[] retval = (ParcelUuid[]) method.invoke(device, args);
                                    SPP_UUID = retval[0].getUuid();
                                }
                            } catch (Exception e) {
                                Log.e("uuids", "Activation of getUuids() via reflection failed: " + e);
                            }
                            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                            try {
                                // On a failed connect the socket is closed before rethrowing, and
                                // the outer catch then reports false.
                                socket.connect();
                            } catch (Exception ce) {
                                try { socket.close(); } catch (Exception ignored) {}
                                throw ce;
                            }
                            // This stream is what print, sendByte, isNoConnection and openDrawer
                            // write to afterwards.
                            mOutputStream = socket.getOutputStream();
                            Ut.mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    Util.toast(v.getContext(), Ut.s(R.string.pt));
                                    if (_result != null) {
                                        _result.get(true);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Any failure closes the stream and reports false on the main thread.
                            safeClose();
                            Log.e("PRINT:", Log.getStackTraceString(e));
                            Ut.mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    Util.toast(v.getContext(), Ut.s(R.string.pgt));
                                    if (_result != null)
                                        _result.get(false);
                                }
                            });
                        }
                    }
                }.start();
            }
            else{
                // Already connected: success is reported at once, without a background thread.
                Util.toast(v.getContext(),Ut.s(R.string.pt));
                if(_result != null) _result.get(true);
            }

        }
    }
    /**
     * Each close is tried on its own, and exceptions are ignored, including the one thrown when
     * the stream is already null.
     */
    public void safeClose(){
            try {driver.close();} catch (Exception e) {}
        try {
             mOutputStream.close(); mOutputStream = null;
        } catch (Exception e) {}
    }

    /**
     * Progress dialog shown while connecting; it is static, and checkPrint's wrapper dismisses it.
     */
    public static ProgressDialog load;



    /**
     * Builds the receipt text for one payment: items, item discounts, canceled entries, order
     * discounts, charges, totals, payments and change, between the payment's header and footer. It
     * then queues the logo and hands the text to printThread. Exceptions are only logged, and
     * result is not called in that case.
     */
    @Override
    public void printReceipt(View v, final Util.ReturnInterface<Boolean> result, final PaymentItem payment) {

        try {
            String struk = "";
            if(!"".isEmpty())
                struk += "\n\n\n\n\n\n";
            String msg = "";
            // Splits the usable width into shares. For length 32: total 29, colA 13 (29×0.45),
            // colB 2 and colC 14.
            int colA = 0,colB = 0,colC = 0,total = length-3;
            colA = (int)(total*0.45);
            colB = (int)(total*0.1);
            colC = total - colA - colB;
            TMENU.replaceAll("\\{a\\}",""+colA)
                    .replaceAll("\\{b\\}",""+colB)
                    .replaceAll("\\{c\\}",""+colC);
            // At 32 columns the frame is 32 dashes, the item block, then 32 dashes.
            String _struk = STRUK.replaceAll("\\{a\\}",""+(length-8))
                    .replaceAll("\\{\\-\\}",Ut.repeat("-",length));
            String curr = "";
            // The left column is length − 13 wide, for example 19 at 32 columns, next to the
            // 13-wide amount column.
            String menu_ = TOPPING
                    .replaceAll("\\{a\\}",""+(length-13));
            int food_and_beverage = 0;
            double total_disc = 0;
            for(Menu menu : payment.orders){
                curr = "";
                // getPrice() is treated as the price after the item's fractional discount, so
                // dividing by (1 − discount) gives back the list price. For example, 9000 with
                // discount 0.1 gives 10000.
                double whitout_disc = menu.getPrice() / (1 - menu.discount);
                // Zero or negative prices leave curr empty, so the item prints without an amount.
                if(whitout_disc > 0)
                    curr = Util.asCurrency(whitout_disc);
                // Two-line layout: "qty x title" on its own line, cut to the paper width, with the
                // price on the next line in the right column. Non-menu entries get a leading
                // space, and when struk_type is 1 a blank line precedes each menu item.
                if(two_line_menu){
                    String title = (menu.isMenu() ? "" : " ");
                    title += menu.gettitle(null);
                    msg += (menu.isMenu() && Profile.getSetting(payment.getshop_id()).struk_type == 1 ? "\n" : "") + Ut.sub(menu.qty + " x " + title, length) + "\n";
                    if(!isEmpty(curr))
                        msg += String.format(menu_, " ", curr);
                }
                else{
                    // One-line layout: menu titles are cut to length − 14. Other entries are
                    // indented four spaces and cut three characters shorter, so they still fit
                    // beside the amount.
                    String tit = Ut.sub(menu.gettitle(null), length - 14);
                    msg += (menu.isMenu() && Profile.getSetting(payment.getshop_id()).struk_type == 1 ? "\n" : "")
                            + (menu.isMenu() ? String.format(menu_, Ut.sub(menu.qty + " x " + tit, length - 14), curr) : String.format(menu_, "    " + Ut.sub(menu.qty + " x " + tit, length - 17), curr));
                }

                if(menu.isMenu()){
                    // Counts top-level menu items for the "TOTAL" line printed when struk_type is
                    // 1.
                    food_and_beverage++;
                }
                if(Math.abs(menu.tax) > 0){
                }
                // Discount in currency, for example 10000 × 0.1 = 1000, printed right-aligned as
                // "Disc." and added to total_disc.
                double d = whitout_disc * menu.discount;
                if(d > 0){
                    msg += String.format("%"+length+"s\n","Disc. "+Ut.asCurrency(d, Ut.s(R.string.rp)+" -"));
                }
                total_disc+=d;
            }
            // Canceled entries print as negative amounts valued with getValue(0) and are not added
            // to total_disc.
            for(Discount can : payment.getCanceled()){
                double value = can.getValue(0);
                msg+= String.format(menu_,Ut.sub("" + can.getTitle(),(length-13)), Ut.asCurrency(value,Ut.s(R.string.rp)+" -"));
            }
            // Order-level discounts are valued against the payment's sub-sum and added to
            // total_disc.
            for(Discount dis : payment.getDiscount()){
                double value = dis.getValue(payment.getSubSum());
                total_disc+=value;
                msg+=String.format(menu_,Ut.sub("" + dis.getshort(),(length-13)), Ut.asCurrency(value,Ut.s(R.string.rp)+" -"));
            }
            String charges = "\n";
            double total_fee = 0;
            // Kind-1 charges are valued on the discounted sum. Their fee amounts (items[2], with
            // null as 0) raise tot before kind-2 charges are valued, so kind-2 charges see the
            // kind-1 fees. In each G, items[0] is the label and items[1] the printed amount.
            double tot = payment.getSumDiscount();
            for(Discount dis : payment.getCharges(1)){
                G g = dis.getModel(tot);
                if(g != null){
                    total_fee += ((Number) Ut.notNull((Number)g.items[2],0)).doubleValue();
                    charges+=String.format(menu_,"   "+g.items[0], g.items[1]);
                }
            }
            tot += total_fee;
            for(Discount dis : payment.getCharges(2)){
                G g = dis.getModel(tot);
                if(g != null){
                    charges+=String.format(menu_,"   "+g.items[0], g.items[1]);
                }
            }

            Profile profile = Profile.getCurrent();
            // The header and the framed item block go before the totals.
            msg = struk + payment.getheader(length) + String.format(_struk, msg.trim());

            if(total_disc > 0){
                msg += String.format(menu_,"   "+Ut.s(R.string.discount_total).toUpperCase(Locale.US), Ut.asCurrency(total_disc, Ut.s(R.string.rp)+" -"));
            }
            msg += String.format(menu_,"   "+Ut.s(R.string.subtotal).toUpperCase(Locale.US), Ut.asCurrency(payment.getSumDiscount()));
            msg += charges;
            {
                // With struk_type 1 the total line carries the item count, for example " 3 TOTAL".
                if(Profile.getSetting(payment.getshop_id()).struk_type == 1){
                    msg += String.format(menu_,String.format("%2s",food_and_beverage)+" TOTAL ", payment.gettotal_price());
                }
                else{
                    msg += String.format(menu_,"   "+Ut.s(R.string.total).toUpperCase(Locale.US), payment.gettotal_price());
                }

            }
            List<PaymentType> details = payment.getDetail();
            // One line per payment method with the amount paid.
            if(!PaymentItem.isEmpty(details)){
                for(PaymentType item : details){
                    msg+=String.format(menu_,"   "+item.getTitle(),Ut.asCurrency(item.getPaid().doubleValue()));
                }
            }
            // Change is printed only when the amount paid exceeds the amount due.
            if(payment.getPaymentSum() - payment.getSum() > 0){
                msg += String.format(menu_,"   "+Ut.s(R.string.change).toUpperCase(Locale.US), Ut.asCurrency(payment.getPaymentSum() - payment.getSum()));
            }
            msg += payment.getFooter(length);
            // drawLogo keeps the file only when draw_logo is set, and printThread prints the kept
            // logo before the text.
            drawLogo(v,getlogo(payment));

            printThread(v,msg,result);
        } catch (Exception e) {
            Log.w("PRINT:E", Log.getStackTraceString(e));
        }
    }

    /**
     * Asks the payment for a logo sized for this paper width; the second argument comes out as 2.
     */
    public File getlogo(PaymentItem payment){

        return payment.getlogo(length,"fnb".contains("ret") ? 1 : 2);
    }

    /**
     * Sends one job and reports success. It first uses the driver: Begin, the bytes of c or of the
     * text wrapped by cutPaper, a line feed, then excute. If that throws, it writes the same bytes
     * straight to the socket, reconnecting with printer_id and SPP_UUID when no stream is held. It
     * returns false only when both paths fail.
     */
    public boolean print(String str)throws Exception{
        try {
            if(isNoConnection()){
                throw new Exception("Connection failed");
            }
            driver.Begin();
            if (c != null) {
                Log.w("PRINT:X:",1+":"+ c);
                // The driver's String overload is given the command bytes decoded with the
                // platform default charset.
                driver.ImportData(new String(toByte(c.getCommand())));
            }
            else{
                driver.ImportData(new String(cutPaper(str)));
            }
            driver.LF();
            boolean r = driver.excute();
            if (r == false) {
                throw new Exception("Connection failed");
            }
            driver.ClearData();
        }
        catch(Exception e){
            try {
                if (mOutputStream == null) {
                    final String address = printer_id;
                    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    socket.connect();
                    mOutputStream = socket.getOutputStream();
                }
                  if (c != null) {
                    Log.w("PRINT:X:",""+ c);
                Vector<Byte> datas = c.getCommand();
                  byte[] bytes = toByte(datas);
                  mOutputStream.write(bytes);
             }
            else{
                mOutputStream.write(cutPaper(str));
            }
                mOutputStream.flush();
                // After the socket write, a fixed six-byte sequence is also passed to the driver.
                byte[] sd = new byte[] { 27, 112, 0, 30, (byte)0xff, 0 };
                driver.ImportData(sd, sd.length);
                mOutputStream.flush();
            } catch (Exception ex) {
                try {
                    // When both paths fail, a cut is attempted through the driver, and the pending
                    // command is cleared so the next job prints plain text.
                    driver.CutPaper();
                } catch (Exception e2) {}

                c = null;
                return false;
            }
        }
        return true;

    }

    /**
     * Renders the logo file onto a canvas length × A1 dots wide with PrintPic and sends it as a
     * single raster image: an 8-byte header, then the pixel data in bands of five rows with 60 ms
     * between bands. Errors are only logged.
     */
    public void printLogo(File logo){
        if(logo == null || !logo.exists()) return;
        try{
            final PrintPic pg = new PrintPic();
                // For example, 32 × 14 = 448 dots wide.
                pg.initCanvas(length*A1);
            pg.initPaint();
            pg.drawImage(0, 0, logo.getAbsolutePath());
            byte[] data = pg.printDraw();
            // Buffer for five rows of width / 8 bytes each; at 448 dots that is 56 bytes per row
            // and 280 per band.
            byte[] rowData = new byte[(pg.getWidth() / 8) * 5];
            byte[] sendDatas = new byte[8];
            if (pg.getLength() != 0) {
                // In the header, byte 4 is the bytes per row, and bytes 6 and 7 are the image
                // height split into low and high bytes. A height of 300 gives 44 and 1.
                sendDatas[0] = 0x1d;
                sendDatas[1] = (byte) 0x76;
                sendDatas[2] = 0x30;
                sendDatas[3] = 0x00;
                sendDatas[4] = (byte) (pg.getWidth() / 8);
                sendDatas[5] = 0x00;
                sendDatas[6] = (byte) (pg.getLength() % 256);
                sendDatas[7] = (byte) (pg.getLength() / 256);
                sendByte(sendDatas);
                int j = 0;
                // Runs height / 5 + 1 passes. Full passes copy five rows, and the last copies
                // height % 5 rows; a height of 12 gives two full bands and a last band of two
                // rows. j walks through data continuously across passes.
                for (int i = 0; i < pg.getLength() / 5 + 1; i++) {
                    int start = 0;
                    if (i < pg.getLength() / 5) {
                        start = 5;
                    } else {
                        start = pg.getLength() % 5;
                    }
                    for (int m = 0; m < (pg.getWidth() / 8) * start; m++) {
                        rowData[m] = data[j];
                        j++;
                    }
                    sendByte(rowData);
                    try {
                        Thread.sleep(60);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Zeroing the buffer makes a short final band trail with blank rows instead of
                    // the previous band's pixels.
                    for (int n = 0; n < (pg.getWidth() / 8) * 5; n++) {
                        rowData[n] = 0x00;
                    }
                }
            }
        }catch(Exception e){
            Log.w("PRINT:LOGO:",Log.getStackTraceString(e));
        }
    }
    /**
     * Writes to the socket when one is held, otherwise queues the bytes on the driver; errors are
     * ignored.
     */
    private void sendByte(byte[] data) {
        try {
            if (mOutputStream != null) {
                mOutputStream.write(data);
            } else {
                driver.Begin();
                driver.ImportData(data, data.length);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void printDaftarPesan(View v, final Util.ReturnInterface<Boolean> result, List<OrderItem> t) {
        try{
            String msg = "";
            if(Model.isEmpty(t)) {
                Ut.toast(v.getContext(), Ut.s(R.string.dpk));
                return;
            }
            msg += Ut.center(Ut.s(R.string.daftar_pesanan),length)+"\n";
            // The title column takes 70% of the width: at 32 columns a is 22 and b is 10.
            int a = (int)(0.7*length),b = length - a;
            String ord = ORDER
                    .replaceAll("\\{a\\}",""+a)
                    .replaceAll("\\{b\\}",""+(b));
            String per_user = "";
            // Groups the items by customer id; each map entry becomes one printed customer block.
            ListMap<String,OrderItem> orders_ = new ListMap<>();
            for(OrderItem orderItem : t)
                orders_.add(orderItem.getcust_id(null),orderItem);
            for(Map.Entry<String,List<OrderItem>> entry : orders_.entrySet()){
                List<OrderItem> orders = new ArrayList<>(entry.getValue());
                if(!isEmpty(per_user))
                per_user+="\n\n\n\n";
                per_user+=String.format("%"+length+"s\n",entry.getKey().trim());
                per_user+=Ut.repeat("-",length)+"\n";
                per_user += Ut.center((!isEmpty(name) ? name : Ut.s(R.string.daftar_pesanan)),length)+"\n";
                per_user += Ut.repeat("-",length)+"\n";
                // Items sharing menu_id, shop_id and note merge into one "n x Title" line, while
                // the same item with a different note prints separately. The title and toppings
                // come from the group's first item.
                ListMap<String,OrderItem> menus = new ListMap<>();
                for(OrderItem orderItem : orders)
                    menus.add(orderItem.menu_id+"|"+orderItem.shop_id+"|"+orderItem.getnote(null),orderItem);
                for(List<OrderItem> orderItems : menus.values()){
                    OrderItem orderItem = orderItems.get(0);
                    String tit = Ut.sub(orderItems.size()+" x "+orderItem.getTitle(),a);
                    per_user += String.format(ord,tit,"");
                    for(Menu topping : orderItem.toMenu().getTopping())
                        per_user += topping.getTitle()+"\n";
                    Menu.NOTE note = orderItem.getNoteObj();
                    if(note != null && !Model.isEmpty(note.note))
                        per_user += "   -"+note.note+"\n";
                    per_user += "\n";
                }
                // The timestamp is the time of printing, not the order time.
                per_user+=new SimpleDateFormat("EEE, dd-MM-yyyy HH:mm:ss").format(new Date())+"\n";
                per_user+=Ut.notNull(Profile.getCurrent().name,"");
            }
            printThread(v,per_user,result);
        }catch(Exception e){
            Log.w("PRINT:E",Log.getStackTraceString(e));
        }
    }

    /**
     * Strings at least max long lose their lowercase vowels and are then cut to max − 1; shorter
     * strings come back unchanged. "chocolate" with max 6 becomes "chclt".
     */
    public static String trimLength(String str,int max){
        if(str.length() >= max){
            return Ut.sub(str.replaceAll("[aeiou]",""),max-1);
        }
        return str;
    }

    @Override
    public void printOrder(final View v, final Util.ReturnInterface<Boolean> result, final OrderGroup items) {
        Ut.chooseDialog(v.getContext(), Ut.s(R.string.js), new Util.ReturnInterface<String>() {
            @Override
            public void get(String obj) {
                if(Ut.s(R.string.bofs).equals(obj)){
                    printReceipt(v,result,items.toPayment());
                }
                else{
                    printDaftarPesan(v,result,items.orders);
                }
            }
        },null,Ut.s(R.string.bofs) , Ut.s(R.string.sd) );
    }
    /**
     * Runs a text job through Ut.loadTask and delivers result1 on the view's UI thread. The
     * pending logo is printed first and then cleared so it prints only once; the text follows with
     * padding newlines. On failure it toasts, closes the link and reconnects through checkPrint,
     * then retries once on a worker thread with the original text, without the padding.
     */
    public void printThread(final View v,final String str,final Util.ReturnInterface<Boolean> result1){
        final Util.ReturnInterface<Boolean> result = new Util.ReturnInterface<Boolean>() {
            @Override
            public void get(final Boolean obj) {
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        if(result1 != null)
                            result1.get(obj);
                    }
                });
            }
        };
        Ut.loadTask(v.getContext(), new Runnable() {
            @Override
            public void run() {
                Log.w("PRINT:",str);
                try{
                if(logo != null){
                    printLogo(logo);
                    logo = null;
                }
                String msg = str;
                // With padding 8, eight newlines follow the text to feed the paper past the
                // cutter.
                msg += Ut.repeat("\n",padding);
                        if(!print(msg)){
                    throw new Exception(Ut.s(R.string.pgt));
                }
                if(result != null)
                    result.get(true);
                }catch(Exception e){
                    Log.w("PRINT:ERR",Log.getStackTraceString(e));
                    if(v != null)
                    Ut.toast(v.getContext(),Ut.s(R.string.gm)+e.getMessage());
                    safeClose();
                    final String receipt = str;
                    // The retry runs only if the reconnect reported true, and it reports false
                    // otherwise; exceptions during the retry are swallowed without a report.
                    checkPrint(v, new Util.ReturnInterface<Boolean>() {
                        @Override
                        public void get(final Boolean obj) {
                            new Thread() {
                                public void run() {
                                    try {
                                        if (obj && print(receipt)) {
                                            if (result != null)
                                                result.get(true);
                                        } else {
                                            if (result != null)
                                                result.get(false);
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }.start();
                        }
                    });
                    Log.w("PRINT:","FINISH");
                }
            }
        },2);
    }

    /**
     * Prints a sales recap for a list of payments. When the first payment's shop uses struk_type 1
     * it switches to printRekapVar2. Otherwise it sums menus per shop, category and item,
     * optionally lists them, and prints the subtotal, charges, total sales, payment-method
     * breakdown, cash movement and counts. An empty list only shows a toast.
     */
    @Override
    public void printRekap(final View v, final Util.ReturnInterface<Boolean> result, final List<PaymentItem> payments, CashSync syncData, boolean detail) {
        try {
            if(Model.isEmpty(payments)) {
                Ut.toast(v.getContext(), Ut.s(R.string.dpk2));
                return;
            }
            for(PaymentItem paymentItem : payments){
                Log.w("RECEIPT:3",paymentItem.getorder_id()+":"+paymentItem.getCanceled());
                Log.w("RECEIPT:3",paymentItem.getorder_id()+":"+Ut.parser().toJson(paymentItem));
            }

            if(Profile.getSetting(payments.get(0).getshop_id()).struk_type == 1){
                printRekapVar2(v,result,payments,syncData,detail);
                return;
            }
            Profile profile = Profile.getCurrent();
            int a = 0,b =0,c = 0,total = length - 3;
            String msg = "";
            a = (int)(total*0.45);
            b = (int)(total*0.1);
            String _menu = TMENU
                    .replaceAll("\\{a\\}",""+a)
                    .replaceAll("\\{b\\}",""+b);
            // ord is the two-column row, left column length − 13 wide, used for every recap line.
            String ord = TOPPING
                    .replaceAll("\\{a\\}",""+(length-13));
            c = total - a - b;
            _menu.replaceAll("\\{c\\}",""+c);

            // Nesting is shop key ("id|||name"), then category, then "title:unitPrice", then
            // menus. The unit price is cast to int, so one title sold at two prices forms two
            // lines; three teas totalling 15000 file under "Tea:5000".
            HashMap<String,HashMap<String,ListMap<String,Menu>>> res = new HashMap<>();
            ListMap<String,Double> products_map = new ListMap<>();
            SummaryMapD<String,Double> summary_map = new SummaryMapD<>();
            SummaryMap<String,Integer> summary_map_1 = new SummaryMap<>();
            for(PaymentItem o : payments) {
                String id = o.getshop_id()+"|||"+o.getshop_name(null);
                summary_map.add(id,1d);
                if(!res.containsKey(id)){
                    res.put(id,new HashMap<String, ListMap<String, Menu>>());
                }
                for(Menu menu : o.getOrder()){
                    ListMap<String,Menu> sss = res.get(id).get(""+menu.category);
                    if(sss == null){
                        sss = new ListMap<>();
                        res.get(id).put(""+menu.category,sss);
                    }
                    sss.add(menu.gettitle(null)+":"+(int)(menu.getPrice()/menu.qty),menu);
                    summary_map_1.add(id,menu.qty);
                }
            }
            String per_user = "";
            per_user += Ut.s(R.string.nama)+" : "+profile.getusername()+"\n";
            // The last payment's time prints as the start and the first payment's as the end, so
            // the list is expected to be newest first.
            per_user += Ut.s(R.string.dari)+Ut.convertTimeStamp(payments.get(payments.size()-1).getOrderTime(),"dd/MM/yy HH:mm")+"\n";
            per_user += Ut.s(R.string.sampai)+Ut.convertTimeStamp(payments.get(0).getOrderTime(),"dd/MM/yy HH:mm")+"\n";
            {
                per_user += Ut.repeat("-",length)+"\n";
                per_user += Ut.center(Ut.s(R.string.laporan_rekap),length)+"\n";
                per_user += Ut.repeat("-",length)+"\n";
            }
            {
                double total_ = 0;
                // per-shop breakdown, only printed when detail is requested
                String shops = "";
                for(Map.Entry<String,HashMap<String,ListMap<String,Menu>>> entry : res.entrySet()){
                    // The part after "|||" is the shop name, upper-cased and centred; the split
                    // limit of 2 keeps a name containing "|||" whole.
                    shops+=Ut.center(("" + entry.getKey()).split("\\|\\|\\|",2)[1].toUpperCase(Locale.US),length)+"\n";
                    shops+=Ut.repeat("-",length)+"\n";
                    for(Map.Entry<String,ListMap<String,Menu>> entry1 : entry.getValue().entrySet()){
                        G menu_model = new G(R.layout.outbox_menu,
                                new int[]{R.id.title,R.id.qty,R.id.total});
                        if(!Model.isEmpty(entry1.getKey())) {
                            shops += "\n";
                            shops+= Ut.center((""+entry1.getKey().toUpperCase(Locale.US)),length)+"\n";
                        }
                        List<G> menus = new ArrayList<>();
                        for(Map.Entry<String,List<Menu>> res2 : entry1.getValue().entrySet()){
                            int qty_ = 0;
                            double sum_price = 0;
                            for(Menu o : res2.getValue()) {
                                qty_ += o.qty;
                                sum_price += o.getPrice();
                            }
                            menus.add(menu_model.i(res2.getValue().get(0).gettitle(null),qty_,
                                    Ut.asCurrency(sum_price),sum_price));
                        }
                        // Sorts lines by summed price, highest first. The difference is cast to
                        // int, so prices less than 1 apart compare as equal.
                        Collections.sort(menus, new Comparator<G>() {
                            @Override
                            public int compare(G lhs, G rhs) {
                                Double d = ((Number)lhs.items[3]).doubleValue();
                                return (int) (((Number)(rhs.items[3])).doubleValue() - d);
                            }
                        });
                        for(G mm : menus){
                            shops+=String.format(ord,Ut.sub(mm.items[1]+" x "+mm.items[0],length-14),mm.items[2]);
                            // total_ adds up every shop even when detail is false, so the subtotal
                            // is the same with or without the breakdown.
                            total_ += (Double)mm.items[3];
                        }
                    }
                    shops += "\n\n";
                }
                if(detail)
                    per_user += shops;
                per_user += Ut.repeat("-",length)+"\n";
                per_user += String.format(ord,Ut.sub(Ut.s(R.string.subtotal).toUpperCase(Locale.US),length-13),Ut.asCurrency(total_));

                // Charges are summed per title across all payments.
                for(Map.Entry<String,Double> entry : PaymentList.sumCharges(payments).entrySet()){
                    per_user+= String.format(ord,Ut.sub(entry.getKey(),(length-13)), Ut.asCurrency(entry.getValue()));

                }

                double sum = PaymentList.sum(payments);
                // addDetailSum supplies the per-payment-method lines that follow the total sales.
                msg = addDetailSum(payments);
                per_user+= String.format(ord,Ut.sub(Ut.s(R.string.total_penjualan).toUpperCase(Locale.US),(length-13)), Ut.asCurrency(sum));
                per_user += msg;
                // The cash section appears only with syncData. Its total is sales + cash in − cash
                // out, for example 100000 + 20000 − 5000 = 115000.
                if(syncData != null){
                    per_user+= String.format(ord,Ut.s(R.string.kas_masuk).toUpperCase(Locale.US),Ut.asCurrency(syncData.getCashIn()));
                    per_user+= String.format(ord,Ut.s(R.string.kas_keluar).toUpperCase(Locale.US),Ut.asCurrency(syncData.getCashOut()));
                    per_user+= String.format(ord,Ut.s(R.string.total).toUpperCase(Locale.US),Ut.asCurrency(sum+syncData.getCashIn()-syncData.getCashOut()));

                }
                // The transaction count is the number of payments. The items-sold figure adds the
                // quantity totals of every shop.
                per_user+= String.format(ord,Ut.sub(Ut.s(R.string.total_transaksi).toUpperCase(Locale.US),(length-13)),payments.size());
                int sum_2 = 0;
                for(Integer sum_1 : summary_map_1.values())
                    sum_2+=sum_1;
                per_user+= String.format(ord,(App.PNAME+" "+Ut.s(R.string.terjual)).toUpperCase(Locale.US)+" ",sum_2);
            }
            printThread(v,per_user+"\n\n\n",result);
        }catch(Exception e){
            Log.w("ERR:",Log.getStackTraceString(e));
        }
    }

    /**
     * Breaks payment totals down by method. For each payment with a positive total, non-cash types
     * are capped at that total and collected by name, and by name and type when a type is set.
     * Whatever remains is counted as cash. Names print sorted with count and sum; names that have
     * types print a header followed by sorted per-type lines.
     */
    public String addDetailSum(List<PaymentItem> payments){
        String ord = TOPPING
                .replaceAll("\\{a\\}",""+(length-13));
        G model1 = new G(R.layout.field_2, new int[]{R.id.f_name,R.id.f_content,R.id.separator });
        G model2 = new G(R.layout.outbox_menu2,
                new int[]{R.id.f_name,R.id.total,R.id.qty});

        ListMap<String,Double> items_ = new ListMap<>();
        HashMap<String,ListMap<String,Double>> detail_sums = new HashMap<>();
        String msg = "";
        for(PaymentItem paymentItem : payments){
            double paid = paymentItem.gettotal();
            // Payments with a zero or negative total are left out of the breakdown entirely.
            if(paid <= 0) continue;
            double sum = 0;
            for(PaymentType paymentType : paymentItem.getDetail()){
                if(paymentType == null || Ut.s(R.string.cash).equalsIgnoreCase(paymentType.name)) continue;
                // Capping example: a total of 50000 paid with 60000 by card counts 50000 and adds
                // no cash line. A card payment of 30000 leaves 20000 counted as cash.
                double value = Math.min(paid,paymentType.getPayment().doubleValue());
                {
                    sum += value;
                    items_.add(paymentType.name,value);
                    if(!isEmpty(paymentType.type)){
                        // A new per-type map is created on first use and stored back under the
                        // method name each time.
                        ListMap<String,Double> details_ = detail_sums.get(paymentType.name);
                        if(details_ == null){
                            details_ = new ListMap<>();
                        }
                        details_.add(paymentType.type,value);
                        detail_sums.put(paymentType.name,details_);
                    }
                }
            }

            if(paid - sum > 0){
                    items_.add(Ut.s(R.string.cash),paid-sum);
            }
        }
        List<String> ori = new ArrayList<>(items_.keySet());
        Collections.sort(ori);
        for(String field : ori){
            // Names with a per-type map print through that map; all other names print their own
            // count and sum.
            ListMap<String,Double> details = detail_sums.get(field);
            if(details == null){
                List<Double> res2 = items_.get(field);
                if(res2 == null) res2 = new ArrayList<>();
                msg+=String.format(ord,(field).toUpperCase(Locale.US)+" ("+(res2.size())+")", Ut.asCurrency(Ut.sum(res2)));
                continue;
            }
            msg += String.format(ord,("\t"+field).toUpperCase(Locale.US),"");

            List<String> types = new ArrayList<>(details.keySet());
            Collections.sort(types);
            for(String type : types){
                List<Double> res2 = details.get(type);
                if(res2 == null) res2 = new ArrayList<>();
                msg+=String.format(ord,("\t"+type).toUpperCase(Locale.US)+" ("+(res2.size())+")", Ut.asCurrency(Ut.sum(res2)));

            }
        }
        return msg;
    }

    /**
     * Alternative recap used when struk_type is 1. It collects item quantities, charge values by
     * title, payment totals, discounts and totals per payment type, then prints each figure as a
     * fixed three-line block followed by a timestamp and the profile name.
     */
    public void printRekapVar2(final View v, final Util.ReturnInterface<Boolean> result, final List<PaymentItem> payments, CashSync syncData, boolean detail){

        HashMap<String,HashMap<String,ListMap<String,Menu>>> res = new HashMap<>();
        ListMap<String,Double> payment_map = new ListMap<>();
        ListMap<String,Double> values_map = new ListMap<>();
        ListMap<String,Double> promo_map = new ListMap<>();
        SummaryMap<String,Integer> summary_map = new SummaryMap<>();
        SummaryMap<String,Integer> summary_map_1 = new SummaryMap<>();
        for(PaymentItem o : payments) {
            String id = o.getshop_id()+"|||"+o.getshop_name(null);
            summary_map.add(id,1);
            if(!res.containsKey(id)){
                res.put(id,new HashMap<String, ListMap<String, Menu>>());
            }
            for(Menu menu : o.orders){
                ListMap<String,Menu> sss = res.get(id).get(""+menu.category);
                if(sss == null){
                    sss = new ListMap<>();
                    res.get(id).put(""+menu.category,sss);
                }
                sss.add(menu.gettitle(null)+":"+(int)(menu.getPrice()/menu.qty),menu);
                summary_map_1.add(id,menu.qty);
            }
            for(Discount charge : o.getCharges()){
                promo_map.add(charge.title,charge.getValue(o.getSubSum()));
            }
            values_map.add("TOTAL",o.gettotal());
            values_map.add("EC",o.getDiscount(o.getSubSum()));
            payment_map.add(o.getpayment_type(),o.gettotal());
        }
        String _msg = "Cashier Financial\nDDD\n\n";
        // Each block is the label, then the count right-aligned to the full width, then an
        // indented line with a 13-character-wide left field and a 13-wide amount; at 32 columns 5
        // + 13 + 1 + 13 = 32.
        String print_template = "%s\n"
                +"%"+(length)+"s\n"
                +"     %-"+(length - 19)+"s %13s\n"
                +"\n";
        // The GROSS count is the total item quantity, and its amount is the sum of payment totals.
        _msg+= String.format(print_template,"GROSS",SUM2(summary_map_1.values()),"",
                Ut.asCurrency(SUM(values_map.get("TOTAL"))));
        for(Map.Entry<String,List<Double>> entry : promo_map.entrySet()){
            _msg+= String.format(print_template,entry.getKey(),entry.getValue().size(),
                    "Tax",Ut.asCurrency(SUM(entry.getValue())));
        }
        _msg+= String.format(print_template,"Total Sales",values_map.get("TOTAL").size(),"",
                Ut.asCurrency(SUM(values_map.get("TOTAL"))));
        for(Map.Entry<String,List<Double>> entry : payment_map.entrySet()){
            _msg+= String.format(print_template,entry.getKey(),entry.getValue().size(),
                    "Tax",Ut.asCurrency(SUM(entry.getValue())));
        }
        // NET SALES counts only payments whose type equals the localized cash label; an empty list
        // gives a count and sum of 0.
        List<Double> cash_values = payment_map.get(Ut.s(R.string.cash));
        if(cash_values == null) cash_values = new ArrayList<>();
        _msg+= String.format(print_template,"NET SALES",cash_values.size(),"",
                 Ut.asCurrency(SUM(cash_values)));
        // The EC line shows the summed discounts with a leading minus sign.
        _msg+= String.format(print_template,"EC",values_map.get("EC").size(),"",
                "-"+Ut.asCurrency(SUM(values_map.get("EC"))));
        _msg+=new SimpleDateFormat("EEE, dd-MM-yyyy HH:mm:ss").format(new Date())+"\n";
        _msg+=Ut.notNull(Profile.getCurrent().name,"");
        printThread(v,_msg + "\n",result);
    }
    /**
     * Sums the integers; an empty collection gives 0.
     */
    private int SUM2(Collection<Integer> ss){
        int res = 0;
        for(Number number : ss)
            res+=number.intValue();
    return res;
    }
    /**
     * Sums the doubles; an empty collection gives 0.
     */
    private double SUM(Collection<Double> ss){
        double res = 0;
        for(Number number : ss)
            res+=number.doubleValue();
        return res;
    }

    @Override
    public void openDrawer(View v) {
        new Thread(){
            public void run(){
                try {
                    if (mOutputStream == null) {
                        final String address = printer_id;
                        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                        socket.connect();
                        mOutputStream = socket.getOutputStream();
                    }
                    mOutputStream.write(0x1B);
                    mOutputStream.write(0x70);
                    mOutputStream.write(0x00);
                    mOutputStream.write(200);
                    mOutputStream.write(255);
                    mOutputStream.flush();
                }catch(Exception e){

                }
            }
        }.start();
    }

    /**
     * printLogo multiplies length by A1 to get the logo canvas width in dots.
     */
    public static final int A1 = 14;
    public static final int A2 = 13;

    @Override
    public void printPesanan(View v, final Util.ReturnInterface<Boolean> result, List<OrderItem> payments) {
        List<OrderItem> items = new ArrayList<>();
        for(OrderItem orderItem : payments){
            if(catagories.contains(orderItem.category))
                items.add(orderItem);
        }
        Log.w("PRINT:X:",""+catagories+":"+items);
        if(!items.isEmpty()){
            printDaftarPesan(v,result,items);
        }

    }

    @Override
    public void drawLogo(View v, File logo) {
        this.logo = !draw_logo ? null : logo;
    }

    @Override
    public void printLabel(View v, Menu items) {
        c = new EscCommand();
        c.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_2,EscCommand.HEIGHT_ZOOM.MUL_1);
        c.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
        c.addText(items.gettitle(null));
        c.addPrintAndLineFeed();
        c.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1,EscCommand.HEIGHT_ZOOM.MUL_1);
        c.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
        c.addText(items.category);
        c.addPrintAndLineFeed();
        c.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1,EscCommand.HEIGHT_ZOOM.MUL_2);
        c.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
        c.addText(items.getprice(null));
        c.addPrintAndLineFeed();
        if(!Model.isEmpty(items.barcode)){
            c.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            c.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);
            c.addSetBarcodeHeight((byte) 60);
            c.addSetBarcodeWidth((byte) 1);
            c.addCODE39(items.barcode);
            c.addPrintAndLineFeed();
        }
        else{
            c.addPrintAndLineFeed();
            c.addPrintAndLineFeed();
        }
        c.addText(Ut.repeat("-",length));
        c.addPrintAndLineFeed();
        c.addPrintAndLineFeed();
        c.addPrintAndLineFeed();
        c.addPrintAndLineFeed();
        c.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1,EscCommand.HEIGHT_ZOOM.MUL_1);
        c.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
        c.addCutPaper();
        // The label sent is the LABEL template filled with the item's title, category, price and
        // barcode, then rendered to commands by Esc.get.
        Esc esc = new Esc(LABEL, Ut.map("title","category","price","barcode").value(items.gettitle(null),items.category,items.getprice(null),items.barcode));
        c = esc.get();
        // print sends c whenever it is set, so the empty text is not printed. The callback clears
        // c so later jobs go back to plain text.
        printThread(v, "", new Util.ReturnInterface<Boolean>() {
            @Override
            public void get(Boolean obj) {
                c = null;
            }
        });
    }

    /**
     * Small template engine. getString fills [key|width|align] placeholders from data, and get
     * turns the result's <tag> markers into printer commands through getMap.
     */
    public class Esc{
        public String s;
        public Map<String,Object> data;
        public Esc(String t,Map<String,Object> d){
            s = t;
            data = d;
        }

        public Esc(String temp){
            s = temp;
            data = new HashMap<>();
        }
        /**
         * Adds a value under a key. A second value for the same key turns the entry into a list,
         * and later values are appended to it, so s("item",a).s("item",b) stores [a, b] and the
         * template prints both.
         */
        public Esc s(String key, Object obj){
            Object o = data.get(key);
            if(o == null){
                data.put(key,obj);
            }
            else if(o instanceof List){
                ((List)o).add(obj);
            }
            else{
                List<Object> res = new ArrayList<>();
                res.add(o);
                res.add(obj);
                data.put(key,res);
            }
            return this;
        }

        /**
         * Splitting on '[' and ']' puts placeholders at odd indices: "x[name|5|r]y" gives ["x",
         * "name|5|r", "y"]. A template that starts with '[' gets an empty first piece, so the
         * first placeholder still lands at index 1.
         */
        public String getString(){
            String[] arr = s.split("\\[|\\]");
            String a = "";
            for(int i = 0; i < arr.length; i++){
                if(i%2 == 1){
                    String[] b = arr[i].split("\\|");
                    Object obj = data.get(b[0]);
                    // A Map value whose key has a TEMPLATE entry is rendered through a nested Esc
                    // with that sub-template; other values print via string concatenation, and
                    // null prints as "".
                    if(obj instanceof Map && TEMPLATE.get(b[0]) != null) {
                        obj = new Esc(TEMPLATE.get(b[0]), (HashMap<String, Object>) obj );
                    }
                    String str = ((obj instanceof Esc) ? ((Esc) obj).getString() : (obj != null ? ("" + obj) : ""));
                    // List values are concatenated element by element, with Map elements rendered
                    // through TEMPLATE like single values; an empty list prints nothing.
                    if(obj instanceof List){
                        List ll = ((List)obj);
                        if(!ll.isEmpty()){
                            str = "";
                            for(Object o : ll)
                                str += (o instanceof Map && TEMPLATE.get(b[0]) != null ? new Esc(TEMPLATE.get(b[0]), (HashMap<String, Object>) o) : o) instanceof Esc ? ((Esc) (o instanceof Map && TEMPLATE.get(b[0]) != null ? new Esc(TEMPLATE.get(b[0]), (HashMap<String, Object>) o) : o)).getString() : ( o != null ? ("" + o) : ""  );
                        }
                        else
                            str = "";
                    }

                    String _form = "%s";
                    // A width of zero or less counts back from length: at 32 columns a width of
                    // −20 becomes 12. The text is cut to the width first. "l", the default,
                    // left-aligns; other codes right-align, and "c" centres the text before
                    // padding. A non-numeric width is logged, and the value is inserted unpadded.
                    if(b.length > 1) {
                        try {
                            int len = Integer.valueOf(b[1]);
                            String al = "l";
                            if (b.length > 2) {
                                al = b[2].toLowerCase(Locale.US);
                            }
                            if(len <= 0)
                                len += length;
                            _form = "%" + ("l".equals(al) ? "-" : "") + len + "s";
                            str = Ut.sub(str, len);
                            if ("c".equals(al))
                                str = Ut.center(str, len);
                        } catch (Exception e) {
                            Log.w("PRINT:E", Log.getStackTraceString(e));
                        }
                    }
                    a += String.format(_form,str);
                }
                else
                    a+=arr[i];
            }
            return a;
        }
        public EscCommand get(){
            // Every command starts by resetting the print area to 41 × length (1312 at 32
            // columns), font A, left justification, normal size and no rotation.
            EscCommand command = new EscCommand();
            command.addSetPrintingAreaWidth((short)(41*length));
            command.addSelectCharacterFont(EscCommand.FONT.FONTA);
            command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            command.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1,EscCommand.HEIGHT_ZOOM.MUL_1);
            command.addTurn90ClockWiseRotatin(EscCommand.ENABLE.OFF);
            // Splitting on '<' and '>' puts tags at odd indices: "<x>Tea<l>" gives ["", "x",
            // "Tea", "l"]. Tags go to apply, and non-empty text pieces are printed.
            String[] arr = getString().split("<|>");
            for(int i = 0; i < arr.length; i++){
                if(i%2 == 1){
                    apply(arr[i],command);
                }
                else
                if(!Model.isEmpty(arr[i])){
                    Log.w("PRINT:T",arr[i]);
                    command.addText(arr[i]);
                }
            }
            // Ends with padding feed lines and a paper cut.
            command.addPrintAndFeedLines((byte)padding);
            command.addCutPaper();
            return command;
        }
    }

    /**
     * Payment overrides are not supported by this printer; the call does nothing.
     */
    @Override
    public void overridePayment(View v, List<PaymentType> payments) {

    }

    /**
     * This printer asks for no extra input, so the list is empty.
     */
    @Override
    public List<Runnable> getinput(View v,final Util.ReturnInterface<String> ret) {
        return new ArrayList<>();
    }
    /**
     * Wraps plain text in the same preamble as Esc.get, adds a line feed and a cut, and returns
     * the raw command bytes.
     */
    public byte[] cutPaper(String msg){
        EscCommand command = new EscCommand();
        command.addSetPrintingAreaWidth((short)(41*length));
        command.addSelectCharacterFont(EscCommand.FONT.FONTA);
        command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
        command.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1,EscCommand.HEIGHT_ZOOM.MUL_1);
        command.addTurn90ClockWiseRotatin(EscCommand.ENABLE.OFF);
        command.addText(msg);
        command.addPrintAndLineFeed();
        command.addCutPaper();
        Vector<Byte> data = command.getCommand();
        return toByte(data);
    }
    /**
     * Copies the command vector into a plain array of the same length.
     */
    public byte[] toByte(Vector<Byte> datas){
        byte[] bytes = new byte[datas.size()];
        for (int i = 0; i < datas.size(); i++) {
            bytes[i] = datas.get(i);
        }
        return bytes;
    }
    /**
     * Decodes the command bytes as GBK text.
     */
    public String toString(Vector<Byte> datas){
        byte[] bytes = new byte[datas.size()];
        for (int i = 0; i < datas.size(); i++) {
            bytes[i] = datas.get(i);
        }return new String(bytes, Charset.forName("gbk"));
    }
    /**
     * False when the printer is disabled. Otherwise true only if every requested kind is in
     * printFor, so a call with no arguments is true for an enabled printer.
     */
    public boolean printFor(String... args){
        boolean is = is_used;
        if(!is_used) return is_used;
        Log.w("PRINT:",Arrays.asList(args)+":"+printFor);
        for(String arg : args)
            if(!printFor.contains(arg)) return false;
        return true;
    }

    @Override
    public CharSequence getTitle() {
        return name;
    }

    @Override
    public String getDescription() {
        return "ID : "+printer_id;
    }

    /**
     * Binds the enable switch. The category count and edit button appear only when the
     * R.string.psn_br job kind is enabled. The listener is removed while the saved state is
     * written into the switch so that write does not come back through it; afterwards user toggles
     * set is_used.
     */
    public void is_checked(View view){
        if(view instanceof CompoundButton){
            Log.w("PRINT:CAT:",printFor.contains(Ut.s(R.string.psn_br))+":"+printFor);
            updateView(R.id.print_categories,printFor.contains(Ut.s(R.string.psn_br)) ? catagories.size()+" "+Ut.s(R.string.kategori) : false);
            updateView(R.id.edit_print_categories,printFor.contains(Ut.s(R.string.psn_br)));
            CompoundButton button = (CompoundButton) view;
            button.setOnCheckedChangeListener(null);
            setField(view, 0, is_used);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    is_used = isChecked;
                }
            });
        }
    }
    /**
     * After confirmation, removes this printer from the MultiPrinter list and refreshes the list
     * view.
     */
    public void clickdelete(View view){
        Ut.confirmDialog(view.getContext(), Ut.s(R.string.del_print,name), new Runnable() {
            @Override
            public void run() {
                Ut.get(MultiPrinter.class).printer.remove(GenericPrinterOld.this);
                ((MultiPrinter)Ut.get(MultiPrinter.class)).updateView(R.id.list);
            }
        });

    }
    /**
     * Applies the edit dialog's values. draw_logo and name are set before length and padding are
     * parsed, so a missing or non-numeric length stops the rest silently while the earlier fields
     * keep their new values.
     */
    public void clickedit(View view){
        Ut.createDialog(view.getContext(), this, R.layout.edit_printer, new Util.ReturnInterface<HashMap<String, Object>>() {
            @Override
            public void get(HashMap<String, Object> obj) {
                Log.w("PRINT:",obj+"");
                try{
                    add(obj);
                    if(obj.containsKey("draw_logo"))
                    draw_logo = (Boolean)obj.get("draw_logo");
                    if(obj.containsKey("name"))
                    GenericPrinterOld.this.name = obj.get("name")+"";
                    length = Integer.valueOf(obj.get("length")+"");
                    padding = Integer.valueOf(obj.get("padding")+"");
                    printFor = new ArrayList<>(((Checklist<String>)obj.get("print_type")).getSelected());
                    updateView();
                }catch(Exception e){

                }
            }
        });
    }
    /**
     * Caches the job-kind checklist on the view tag, so repeated bindings reuse one selection
     * state.
     */
    public Object getprint_type(View v){
        if(v.getTag(R.id.item) == null){
            v.setTag(R.id.item,new Checklist<>("",PRINT_TYPE).setSelected(printFor));
        }
        return v.getTag(R.id.item);
    }
    /**
     * Replaces catagories with the picked set and refreshes the switch row so the category count
     * updates.
     */
    public void clickedit_print_categories(final View view){
        new Checklist<>(Ut.s(R.string.pilih_kategori), Ut.get(Order.class).getCategories())
                .setSelected(catagories)
                .select(view, new Util.ReturnInterface<Checklist<String>>() {
                    @Override
                    public void get(Checklist<String> obj) {
                        catagories = new HashSet<String>(obj.getSelected());
                        updateView(R.id.is_checked);
                    }
                });
    }
    /**
     * With a stream, it writes three zero bytes as a probe and treats any exception as lost;
     * without one it asks the driver.
     */
    public boolean isNoConnection(){
        if(mOutputStream != null){
            try {
                byte[] SEND_DATAS_0 = new byte[3];
                mOutputStream.write(SEND_DATAS_0);
                return false;
            }catch(Exception e){
                return true;
            }
        }
        return driver.IsNoConnection();
    }
    @Override
    public String getId(){
        return name+":"+printer_id;
    }

    /**
     * Keys are regular expressions that apply matches against the whole tag. l, r and c set
     * justification; s picks font B; m picks normal font A; x picks double height; img= prints an
     * image; cut cuts; hex strings starting 1b, 1c or 1d go out as raw bytes; brc= prints a
     * barcode; and two digits set width and height multipliers. The map is rebuilt on every apply
     * call.
     */
    public Map<String,Util.Duet<String,EscCommand>> getMap(){
        Map<String,Util.Duet<String,EscCommand>> res = new HashMap<>();
        res.put("l", new Util.Duet<String, EscCommand>() {
            @Override
            public void get(String s, EscCommand command) {
            command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
            }
        });
        res.put("r", new Util.Duet<String, EscCommand>() {
            @Override
            public void get(String s, EscCommand command) {
                command.addSelectJustification(EscCommand.JUSTIFICATION.RIGHT);
            }
        });
        res.put("c", new Util.Duet<String, EscCommand>() {
            @Override
            public void get(String s, EscCommand command) {
                command.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);
            }
        });
        res.put("s", new Util.Duet<String, EscCommand>() {
            @Override
            public void get(String s, EscCommand command) {
                command.addSelectCharacterFont(EscCommand.FONT.FONTB);
                command.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1, EscCommand.HEIGHT_ZOOM.MUL_1);
            }
        });
        res.put("m", new Util.Duet<String, EscCommand>() {
            @Override
            public void get(String s, EscCommand command) {
                command.addSelectCharacterFont(EscCommand.FONT.FONTA);
                command.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1,EscCommand.HEIGHT_ZOOM.MUL_1);
            }
        });
        res.put("x", new Util.Duet<String, EscCommand>() {
            @Override
            public void get(String s, EscCommand command) {
                command.addSelectCharacterFont(EscCommand.FONT.FONTA);
                command.addSetCharcterSize(EscCommand.WIDTH_ZOOM.MUL_1,EscCommand.HEIGHT_ZOOM.MUL_2);
            }
        });
        res.put("img=.*", new Util.Duet<String, EscCommand>() {
                @Override
                public void get(String v, EscCommand command) {
                if (draw_logo) {
                    // Strips "img=" and the last two characters of the tag to get the image
                    // source, then rasters it 120 wide; this happens only when draw_logo is set.
                    Bitmap obj = ImageLoader.getInstance().loadImageSync(v.substring(4, v.length() - 2));
                    command.addRastBitImage(obj, 120, 0);
                }
                }
                });
        res.put("cut", new Util.Duet<String, EscCommand>() {
            @Override
            public void get(String v, EscCommand command) {
                command.addCutPaper();
            }

        });
        Util.Duet<String,EscCommand> byte_command = new Util.Duet<String, EscCommand>() {
            @Override
            public void get(String v, EscCommand command) {
                if (!isEmpty(v)) {
                    // The whole tag is lower-cased and turned into bytes by Ut.str2byte.
                    command.addUserCommand(Ut.str2byte(v.toLowerCase(Locale.US)));
                }
            }
        };
        res.put("1b.*",byte_command);
        res.put("1c.*",byte_command);
        res.put("1d.*",byte_command);
        res.put("brc=.*", new Util.Duet<String, EscCommand>() {
            @Override
            public void get(String s, EscCommand command) {
                if (!isEmpty(s)) {
                    command.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);
                    command.addSelectPrintingPositionForHRICharacters(EscCommand.HRI_POSITION.BELOW);
                    command.addSetBarcodeHeight((byte) 60);
                    command.addSetBarcodeWidth((byte) 1);
                    // Prints the text after "brc=" as a CODE39 barcode with its readable text
                    // underneath; "<brc=12345>" prints 12345.
                    command.addCODE39(s.substring(4));
                    command.addPrintAndLineFeed();
                }
            }
        });

        // Registers the tags "11" through "44": the first digit is the width multiplier and the
        // second the height, so "21" is double width at normal height. Each name must exist in the
        // EscCommand zoom enums or valueOf throws.
        for(int i = 1; i < 5; i++)
            for(int j = 1; j < 5; j++){
                final int _i = i,_j = j;
                res.put(""+i+j, new Util.Duet<String, EscCommand>() {
                    @Override
                    public void get(String s, EscCommand command) {
                        command.addSetCharcterSize(EscCommand.WIDTH_ZOOM.valueOf("MUL_"+_i),EscCommand.HEIGHT_ZOOM.valueOf("MUL_"+_j));
                    }
                });
        }
        return res;
    }

    /**
     * Every key whose pattern matches the tag is applied, and tags that match nothing are ignored.
     */
    public void apply(String tag,EscCommand command){
        Map<String,Util.Duet<String,EscCommand>> res = getMap();
        for(String key : res.keySet()){
            if(tag.matches(key)){
                res.get(key).get(tag,command);
                Log.w("PRINT:TAGS",key+":"+tag);
            }
        }
    }
    @Override
    public void displayTransaction(View v, Order order) {

    }
    @Override
    public int getLayout() {
        return R.layout.printer_item;
    }
}
