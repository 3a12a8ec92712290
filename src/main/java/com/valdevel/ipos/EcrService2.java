/*
 * Runs the parent EcrService intent handling but catches any Exception it throws, logging the
 * stack trace instead of letting it propagate.
 */
package com.valdevel.ipos;

import android.content.Intent;
import android.util.Log;

import com.example.hikoswanto.ecrservice.EcrService;

public class EcrService2 extends EcrService {

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            super.onHandleIntent(intent);
        } catch (Exception e) {
            Log.w("KARTUKU:", Log.getStackTraceString(e));
        }
    }
}
