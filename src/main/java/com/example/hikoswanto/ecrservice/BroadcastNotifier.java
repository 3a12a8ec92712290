/*
 * Publishes ECR status to receivers in the same app through LocalBroadcastManager. Every intent
 * carries the shared action, category and an integer status. sendResponseMessage also adds the
 * response text, while notifyProgress sends the status alone, so a receiver can tell a final
 * result from a progress step by whether the message extra is present.
 */
package com.example.hikoswanto.ecrservice;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class BroadcastNotifier {
    private LocalBroadcastManager mBroadcaster;

    public BroadcastNotifier(Context context)
    {
        mBroadcaster = LocalBroadcastManager.getInstance(context);
    }

    public void sendResponseMessage(int pStatus,String pMessage)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(EcrConstants.BROADCAST_ACTION);
        localIntent.putExtra(EcrConstants.EXTENDED_DATA_STATUS, pStatus);
        localIntent.putExtra(EcrConstants.EXTENDED_RESPONSE_MESSAGE,pMessage);
        localIntent.addCategory(EcrConstants.CATEGORY_ECR_SERVICE);
        mBroadcaster.sendBroadcast(localIntent);
    }

    public void notifyProgress(int pStatus)
    {
        Intent localIntent = new Intent();
        localIntent.setAction(EcrConstants.BROADCAST_ACTION);
        localIntent.putExtra(EcrConstants.EXTENDED_DATA_STATUS, pStatus);
        localIntent.addCategory(EcrConstants.CATEGORY_ECR_SERVICE);
        mBroadcaster.sendBroadcast(localIntent);
    }
}
