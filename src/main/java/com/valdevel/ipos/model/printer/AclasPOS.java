/*
 * Drives an Aclas terminal's receipt printer, cash drawer, customer LCD and magnetic card reader
 * through the vendor driver classes. checkPrint opens the printer on the first USB device name, or
 * with no port when that name is empty, and stores the driver's dot width in the static
 * DotLineWidth and DotLineBytes that rendering uses. print draws the receipt text and optional
 * logo into a white bitmap, packs it row by row into 1-bit raster bytes in the buffer of a fresh
 * PrinterThread, and then arms that thread. The thread writes the buffer and a cut command on a
 * later 100 ms tick. getinput starts a timer that polls the card reader every 500 ms and
 * broadcasts any 16-digit number it finds; the Runnable it returns stops that timer.
 */
package com.valdevel.ipos.model.printer;

import CommDevice.USBPort;

import aclasdriver.AclasLcd0;
import aclasdriver.Drawer;
import aclasdriver.OpScale;
import aclasdriver.Printer;
import aclasdriver.aclasMagcardApi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import com.bi.SingleModeActivity;
import com.bi.Util;
import com.bi.util.SimpleReceiver;
import com.valdevel.ipos.R;
import com.valdevel.ipos.Ut;
import com.valdevel.ipos.model.Order;
import com.valdevel.ipos.model.PaymentType;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;

public class AclasPOS extends GenericPrinter {

    private static final String tag                     = "AclasArmPosDBGPrinter";
    private transient Timer readTimer;
    private transient Printer mprinter;
    private transient boolean bStdEpson                 = false;
    /**
     * Passed as the printer type to Printer.Open in checkPrint.
     */
    static int PrinterType;
    /**
     * Set by checkPrint to 0 on ARM and 1 on other architectures. When it is nonzero, printData
     * switches the driver to mode 0 around the cut command and then back to 1.
     */
    private transient int print_mode;
    private transient int retopen;

    private transient aclasMagcardApi  mMagneticReader;
    /**
     * USB device name from USBPort.getDeviceName(0); an empty name means devices are opened
     * without a port. checkPrint and displayText set it, and openDrawer reads it, so one of those
     * must run before openDrawer.
     */
    private transient String strPrinterSerial;
    private transient AclasLcd0 mAclasLcd0;

    /**
     * Replaced on every print; the previous thread is only told to stop through its runflag.
     */
    private transient PrinterThread pThread = null;
    private transient Bitmap item;
    /**
     * Starts at 384 dots and is overwritten by checkPrint when the driver reports a positive
     * width. DotLineBytes is the row size in bytes, for example 384 / 8 = 48.
     */
    static int DotLineWidth = 384;
    static int  DotLineBytes = DotLineWidth / 8;

    public AclasPOS() {
        this.name = "Aclas POS";
        this.printer_id = Ut.getImei() + "";
        this.length = 32;
        this.draw_logo = true;
    }

    @Override
    public void printLogo(File logo) {}

    @Override
    public void openDrawer(View context) {
        // TS2 and TS5 boards pulse the drawer through an OpScale device. Other boards use Drawer,
        // which kicks both drawer ports 0 and 1 when no USB name is known.
        BoardType bt = BoardType.getBoard();
        if (bt == BoardType.BOARD_TS2 || bt == BoardType.BOARD_TS5) {
            OpScale ds = new OpScale();
            if (strPrinterSerial.length() > 0) {
                ds.Open(new USBPort("", strPrinterSerial, ""));
            } else {
                ds.Open(null);
            }
        } else {
            Drawer dr = new Drawer();
            if (strPrinterSerial.length() > 0) {
                dr.openWithDevice(new USBPort("", strPrinterSerial, ""));
            } else {
                dr.openDrawer(0);
                dr.openDrawer(1);
            }
        }
    }

    @Override
    public synchronized boolean print(String string) throws Exception {
        synchronized (getClass()) {
            // When c is non-null, its getCleanString() replaces the text that was passed in.
            String text = c != null ? c.getCleanString() : string;
            item =createBitmap(logo, text);

            // The old thread is not joined; its loop exits on its next 100 ms tick after it sees
            // runflag false.
            if(pThread != null) {
                pThread.runflag = false;
            }
            pThread = new PrinterThread();
            pThread.start();
            Thread.sleep(300);

            pThread.clearPrintBuffer();
            picutre_bmp_print(item);

            // This only arms the thread. The actual write happens on one of its 100 ms ticks,
            // after print has already returned.
            return pThread.startPrintData() >= 0;
        }
    }

    @Override
    public synchronized void print(byte[] bytes) throws IOException {

    }

    /**
     * Converts the bitmap into rows of DotLineBytes bytes in the thread's buffer, one bit per dot
     * with the most significant bit leftmost. For example, a 384 x 200 bitmap gives 200 rows of 48
     * bytes, so 9600 bytes are appended. Columns past DotLineWidth are clipped.
     */
    private void picutre_bmp_print(Bitmap bmp) {
        int h = bmp.getHeight();
        int w = bmp.getWidth();
        int line = DotLineBytes;

        Log.d(tag, "kwq print picutre_bmp_print width:"+w+" h:"+h+" line:"+ line);

        if(w > DotLineWidth) {
            w = DotLineWidth;
        }

        // One row array is reused for every row. Each bit below w is set or cleared explicitly, so
        // values left from the previous row are overwritten.
        byte data[] = new byte[line];

        // The 8 spare entries let the inner loop read j + hb past w when the width is not a
        // multiple of 8.
        int pixels[] = new int[w + 8];
        pThread.clearPrintBuffer();

        for (int i = 0; i < h; i++) {
            bmp.getPixels(pixels, 0, w, 0, i, w, 1);

            // pack 8 pixels per byte, any non-white pixel becomes a printed dot
            for (int j = 0; j < w; j += 8) {
                for (int hb = 0; hb < 8; hb++) {
                    // Both the pixel value 0 and -1 (opaque white) leave the dot clear. For
                    // example, hb = 3 uses the mask 0x80 >> 3 = 0x10.
                    if (pixels[j + hb] == 0
                            || pixels[j + hb] == -1)
                    {
                        data[j / 8] &= ~(0x80 >> hb);

                    } else {
                        data[j / 8] |= (0x80 >> hb);
                    }
                }
            }
            // A full DotLineBytes row is appended even when the bitmap was narrower.
            pThread.appendPrintData(data, 0,DotLineBytes);
        }
    }

    /**
     * Reports true to the callback only when Open returns 1 or more; any thrown error or low
     * result reports false. It also resets mprinter, the USB name and the dot width.
     */
    @Override
    public void checkPrint(View context, Util.ReturnInterface<Boolean> result) {
        try {
            mprinter = new Printer();

            strPrinterSerial = USBPort.getDeviceName(0);
            bStdEpson = Printer.isEpsonPrinter(strPrinterSerial);
            // The architecture test below decides the final print_mode. The Epson flag still
            // selects SetStdEpsonMode.
            print_mode = bStdEpson ? 0 : 1;
            String sOsArch = System.getProperty("os.arch").toUpperCase();

            Log.d(tag, " print_mode:"+ print_mode + " strPrinterSerial:" + strPrinterSerial
                    + " bStdEpson:"+ bStdEpson + " archStr:" + sOsArch);

            if(sOsArch.contains("ARM")) {
                print_mode = 0;
            } else {
                print_mode = 1;
            }
            int ret_op = -1;
            if (strPrinterSerial.isEmpty()) {

                ret_op = mprinter.Open(PrinterType, null);
            }
            else {
                mprinter.SetStdEpsonMode(bStdEpson ? 1 : 0);
                ret_op = mprinter.Open(PrinterType, new USBPort("", strPrinterSerial, ""));
            }
            // An open result below 1 is logged and the callback receives false.
            if(ret_op >= 1) {

                Log.d(tag, "Printer set print mode result:" + mprinter.SetPrintMode(print_mode)
                        +" print_mode:" + print_mode);
                int driverDotWidth  = mprinter.GetDotWidth();
                Log.d(tag, "Printer get dot width:"+ driverDotWidth);
                // A dot width of zero or less keeps the previous width. A reported width of 576
                // gives DotLineBytes = 72.
                if(driverDotWidth > 0) {
                    DotLineWidth = driverDotWidth;
                }

                DotLineBytes = DotLineWidth / 8;
            } else {
                Log.e(tag, "Printer open error result:" + ret_op);
                if(result != null) {
                    result.get(false);
                }
                return;
            }
        } catch (Throwable e) {
            Log.w("PRINT:A:", Log.getStackTraceString(e));
            if(result != null) {
                result.get(false);
            }
            return;
        }

        if(result != null) {
            result.get(true);
        }
    }

    /**
     * Runs the job on a new thread and appends padding newlines to the text. A false result from
     * print becomes an exception carrying a localized message, which is reported as false and
     * shown as a toast. The finally block clears c and logo so the next job starts without them.
     */
    @Override
    public void printThread(final View v, final String r, final Util.ReturnInterface<Boolean> result) {
        new Thread() {
            @Override
            public void run() {
                Log.w("PRINT:", r);
                try {
                    String s = r + Ut.repeat("\n", padding);

                    if (! print(s)) {
                        throw new Exception(Ut.s(R.string.pgt));
                    }

                    if(result != null) {
                        result.get(true);
                    }
                } catch (Exception e) {
                    Log.w("PRINT:ERR:WIFI", Log.getStackTraceString(e));
                    if(result != null) {
                        result.get(false);
                    }
                    if(v != null) {
                        Ut.toast(v.getContext(), e.getMessage() + "");
                    }
                } finally {
                    safeClose();
                    c = null;
                    logo = null;
                }
            }
        }.start();
    }

    /**
     * The canvas is DotLineWidth wide, and its height is the logo height plus 20 px per text line.
     * For example, 3 lines with no logo give a 60 px bitmap with baselines at 20, 40 and 60.
     * margin_x centres 384-dot content: a 576-dot printer gives (576 - 384) / 2 = 96.
     */
    private Bitmap createBitmap(File logo, String text) {
        int width = DotLineWidth;

        Bitmap icbitmap = null;
        int bit_height = 0;
        if(!isEmpty(logo)) {
            icbitmap = BitmapFactory.decodeFile(logo.getAbsolutePath());
            bit_height += icbitmap.getHeight();
        }

        int margin_x = (width - 384)/2;
        String[] lines = text.split("\\n");
        for (int i = 0 ; i < lines.length; ++ i) {
            bit_height += 20;
        }
        Bitmap bitmap = Bitmap.createBitmap(width,
                bit_height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Typeface font = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(0);
        // Each line is drawn at size 20 with antialiasing off, which overrides the 30 set here.
        paint.setTextSize(30f);
        paint.setTypeface(font);
        int margin_y = 0;
        if(icbitmap != null) {
            Log.d("AclasArmPosDBGPrinter", "icbitmap.getHeight() = " + icbitmap.getHeight());
            canvas.drawBitmap(icbitmap, margin_x, 0, paint);
            margin_y +=icbitmap.getHeight();
        }

        for (int i = 0 ; i < lines.length; ++ i) {
            paint.setTextSize(20);
            paint.setStrokeWidth(0);
            paint.setAntiAlias(false);
            margin_y += 20;
            canvas.drawText(lines[i], margin_x, margin_y, paint);
        }
        return bitmap;
    }

    @Override
    public void displayTransaction(View v, Order o) {
        if(o != null) {
            displayText(Ut.s(R.string.total) + " : " + Util.asCurrency(o.getSum(), ""));
        } else {
            displayText(Ut.s(R.string.welcome));
        }
    }

    /**
     * Opens the LCD on first use with backlight on and contrast 5. Any failure sets mAclasLcd0 to
     * null, so the next call opens it again. 0x0C clears the screen before the text is written in
     * the platform default charset.
     */
    public void displayText(String str) {
        try {
            if(mAclasLcd0 == null) {

                mAclasLcd0 = new AclasLcd0();

                strPrinterSerial = USBPort.getDeviceName(0);

                if (strPrinterSerial.isEmpty()) {

                    mAclasLcd0.open(0, null);
                }
                else {

                    mAclasLcd0.open(0, new USBPort("", strPrinterSerial, ""));

                }

                mAclasLcd0.SetBacklight(1);
                mAclasLcd0.SetContrast(5);
            }

            byte[] clearScr = {0x0C};//clear screen
            mAclasLcd0.writeMsg(clearScr);
            byte[] bytes = str.getBytes();
            mAclasLcd0.writeMsg(bytes);

        } catch (Throwable e) {
            mAclasLcd0 = null;
        }
    }

    @Override
    public boolean isNoConnection() {
        return false;
    }

    /**
     * A timer is created only when none is running, so repeated calls share one poller until the
     * returned Runnable cancels it.
     */
    @Override
    public List<Runnable> getinput(View context, Util.ReturnInterface<String> reader) {
        final long delay    = 500;
        final long period   = 500;

        if(readTimer == null) {
            readTimer = new Timer();
            readTimer.schedule(new ReadDataRunnable(), delay, period);
        }
        return Arrays.asList(new Runnable[]{new Runnable() {
            @Override
            public void run() {
                if(readTimer != null) {
                    readTimer.cancel();
                    readTimer = null;
                }
            }
        }});
    }
    /**
     * Opens the card reader on its first tick. read fills up to three strings, and a positive
     * return means data was read. The first run of 16 digits in Ut.notNull(str_array) is taken as
     * the card number; the reader beeps, only the last four digits (substring from 12) are logged,
     * and the number is broadcast under "CARD".
     */
    public class ReadDataRunnable extends TimerTask {

        @Override
        public void run() {
            if(mMagneticReader == null) {
                mMagneticReader = new aclasMagcardApi();
                mMagneticReader.open();
            }

            try
            {

                Log.w("CARD:", "READ");
                String[] str_array = new String[3];
                int ret = mMagneticReader.read(str_array);
                if (ret > 0) {

                    String str = Ut.notNull(str_array);
                    Pattern pat = Pattern.compile("(\\d{16})");
                    Matcher mat = pat.matcher(str);
                    if (mat.find()) {
                        mMagneticReader.beep();
                        String cardString = mat.group(0);
                        Log.w("CARD:", "************" + cardString.substring(12));
                        SimpleReceiver.broadcast(SingleModeActivity.getActivity(), "CARD", cardString);
                    }
                }
            }
            catch (Exception e)
            {
                Log.w("PRINT:CARD:", Log.getStackTraceString(e));
            }
        }
    };

    @Override
    public void overridePayment(View context, List<PaymentType> payment_types) {

    }

    /**
     * Holds the raster buffer, and its loop writes it to mprinter. The loop ticks every 100 ms and
     * checks paper on every 7th tick, when i passes 5. After a write returning more than 0, the
     * next check waits until i passes 10, so it comes on the 12th tick.
     */
    class PrinterThread extends Thread {
        ReentrantLock bufferLock = new ReentrantLock();
        boolean runflag = false;
        boolean enablePrint = false;
        public int cutterType = 1;
        public boolean bSerial = false;

        /**
         * Initial capacity is DotLineWidth / 8 * 16 KiB, which is 786432 bytes at 384 dots.
         */
        ByteArrayBuffer printerBuffer = new ByteArrayBuffer(DotLineWidth / 8 * 16 * 1024);


        //lock for only 1 thread can clear / set buffer data

        public synchronized void clearPrintBuffer() {
            this.bufferLock.lock();

            this.printerBuffer.clear();

            this.bufferLock.unlock();
        }

        public synchronized void appendPrintData(byte[] buf, int offset, int len) {
            this.bufferLock.lock();

            this.printerBuffer.append(buf, offset, len);
            this.bufferLock.unlock();
        }


        /**
         * Returns -1 when mprinter is null, 1 when a print is already armed, and 0 when this call
         * arms it. print counts both 0 and 1 as success.
         */
        public synchronized int startPrintData() {
            if (mprinter == null) {
                return -1;
            }

            if (this.enablePrint) {
                return 1;
            }

            this.enablePrint = true;

            return 0;
        }

        public synchronized void setFlagSerielPrint(boolean serialPrint) {
            this.bSerial = serialPrint;
        }


        /**
         * Writes the whole buffer under bufferLock and returns the result of Write. A negative
         * cutType skips cutting, 0 sends a full cut and 1 a partial cut; other values send no cut.
         * An empty buffer writes nothing and returns 0.
         */
        private synchronized int printData(int cutType) {
            int ret = 0;
            byte[] Cut = { 0x1D, 0x56, 0x00 };
            byte[] CutHalf = { 0x1D, 0x56, 0x01 };

            if(this.printerBuffer.length() > 0) {
                bufferLock.lock();
                ret = mprinter.Write(this.printerBuffer.toByteArray());

                Log.d(tag, "kwq print printData printerBuffer len:" + this.printerBuffer.length());

                if(cutType >= 0) {
                    if (print_mode != 0) {
                        mprinter.SetPrintMode(0);
                    }


                    switch (cutType) {
                        case 0: // cut all
                            mprinter.Write(Cut);
                            break;
                        case 1: // cut half
                            mprinter.Write(CutHalf);
                            break;
                    }
                    if (print_mode != 0) {
                        mprinter.SetPrintMode(1);
                    }
                }
                bufferLock.unlock();
            }
            return ret;
        }


        public synchronized boolean checkPaper() {
            boolean isPaper = true;


            isPaper = mprinter.IsPaperExist();

            if (!isPaper) {
                Ut.toast("No Paper");
            }
            return isPaper;
        }

        @Override
        public void run() {
            try {
                super.run();
                int i = 0;
                int nPaperDetect = 5;

                while (this.runflag) {
                    try {
                        sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Checked again after the sleep so a thread stopped during it exits without
                    // printing.
                    if(!this.runflag)
                        return;

                    if (i > nPaperDetect)
                    {
                        i = 0;
                        nPaperDetect = 5;

                        checkPaper();

                    } else {
                        i++;
                    }

                    if(this.enablePrint) {

                        int ret = printData(this.cutterType);
                        Log.d(tag, "Print data result0:" + ret);
                        // With bSerial set, enablePrint stays true, so the buffer is written again
                        // after a 2 s pause on following ticks.
                        if(this.bSerial) {
                            try {
                                sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            this.enablePrint = this.bSerial;
                        }
                        else {
                            this.enablePrint = false;
                        }

                        if(ret > 0) {
                            nPaperDetect = 10;
                            i = 0;
                        }
                    } else{

                        if(this.enablePrint) {
                            this.enablePrint = false;
                        }
                    }
                }
            } catch (Throwable e) {

                // Any Throwable ends the thread and clears enablePrint.
                this.enablePrint = false;
            }
        }

        /**
         * runflag is set before the thread starts, so run's loop condition holds on its first
         * check.
         */
        @Override
        public synchronized void start() {

            this.runflag = true;
            super.start();
        }
    }
    public void safeClose() {

    }
}
