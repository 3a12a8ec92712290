/*
 * Stand-in for the woyou.aidlservice.jiuiv5 AIDL interface ICallback (the print service's result
 * callback), which no registry serves, written as a plain Java interface. The stand-in service in
 * IWoyouService.Stub does not call it back.
 */
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {
    void onRunResult(boolean isSuccess, int code, String msg) throws RemoteException;

    abstract class Stub extends Binder implements ICallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
