/*
 * Stand-in for the woyou.aidlservice.jiuiv5 AIDL interface IWoyouService (the built-in printer,
 * cash drawer and customer display service), which no registry serves, written as a plain Java
 * interface. No such service is bound here, so Stub.asInterface gives a local stand-in for any
 * binder that is not itself a service: it appends the raw bytes and the bitmaps sent to the
 * printer to sunmi-printer.bin (bitmaps as ESC/POS GS v 0 raster) and each bitmap sent to the
 * display to sunmi-lcd.bin as a PNG, in DeviceOut's folder. Opening the drawer does nothing.
 */
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import stubdev.DeviceOut;

public interface IWoyouService extends IInterface {
    void openDrawer(ICallback callback) throws RemoteException;

    void printBitmap(Bitmap bitmap, ICallback callback) throws RemoteException;

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    void commitPrinterBuffer() throws RemoteException;

    void sendLCDBitmap(Bitmap bitmap, ILcdCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        public static IWoyouService asInterface(IBinder obj) {
            if (obj instanceof IWoyouService) return (IWoyouService) obj;
            return new Local();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Local extends Stub {
            @Override
            public void openDrawer(ICallback callback) {
            }

            @Override
            public void printBitmap(Bitmap bitmap, ICallback callback) {
                DeviceOut.bytes("sunmi-printer.bin", DeviceOut.raster(bitmap, 0));
            }

            @Override
            public void sendRAWData(byte[] data, ICallback callback) {
                DeviceOut.bytes("sunmi-printer.bin", data);
            }

            /** The bytes are written as they come, so there is no buffer to commit. */
            @Override
            public void commitPrinterBuffer() {
            }

            @Override
            public void sendLCDBitmap(Bitmap bitmap, ILcdCallback callback) {
                DeviceOut.png("sunmi-lcd.bin", bitmap);
            }
        }
    }
}
