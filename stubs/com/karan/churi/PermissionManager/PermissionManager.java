/*
 * Stand-in for com.karan.churi.PermissionManager.PermissionManager, which no registry serves: it
 * asks Android for the dangerous (runtime) permissions that the app's manifest declares and that
 * are not granted yet. When the user denies some, it asks again for those that Android still lets
 * it ask for, and calls ifCancelledAndCannotRequest when Android will not show the request again.
 */
package com.karan.churi.PermissionManager;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionManager {
    private static final int REQUEST_CODE = 0x7E57;
    private Activity activity;

    public abstract void ifCancelledAndCannotRequest(Activity activity);

    public void checkAndRequestPermissions(Activity activity) {
        this.activity = activity;
        List<String> missing = new ArrayList<String>();
        PackageManager pm = activity.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (isDangerous(pm, permission)
                            && ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                        missing.add(permission);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_CODE);
    }

    private static boolean isDangerous(PackageManager pm, String permission) {
        try {
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            return (info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void checkResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE) return;
        List<String> askAgain = new ArrayList<String>();
        boolean cannotRequest = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]))
                askAgain.add(permissions[i]);
            else
                cannotRequest = true;
        }
        if (cannotRequest)
            ifCancelledAndCannotRequest(activity);
        else if (!askAgain.isEmpty())
            ActivityCompat.requestPermissions(activity, askAgain.toArray(new String[0]), REQUEST_CODE);
    }
}
