/*
 * Stand-in for the woyou.aidlservice.jiuiv5 AIDL interface ILcdCallback (the customer display's
 * result callback), which no registry serves, written as a plain Java interface. The stand-in
 * service in IWoyouService.Stub does not call it back.
 */
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;
import android.os.RemoteException;

public interface ILcdCallback extends IInterface {
    void onRunResult(boolean show) throws RemoteException;
}
