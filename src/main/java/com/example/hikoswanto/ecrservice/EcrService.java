/*
 * Handles ECR requests from intents one at a time on the IntentService worker thread and reports
 * each step through BroadcastNotifier. An intent may set the host and port, then carry a message.
 * Plain messages are sent at once. Print messages build up across intents in alPrintMessage and
 * printData until an end message sends the whole job in order. Each send goes through
 * ecrMessageEncodeDecode, which drives EcrLink's step methods.
 */
package com.example.hikoswanto.ecrservice;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;

public class EcrService extends IntentService {

    private BroadcastNotifier mBroadcaster = new BroadcastNotifier(this);
    private ArrayList<String> alPrintMessage = new ArrayList<>();
    private EcrLink    myChannel;
    private String     printData = EcrConstants.COMMAND_PRINT_BODY;
    /**
     * Body lines are packed into one message until adding another would pass this many characters.
     */
    private final int  MAX_ECR_PRINT_LENGTH = 480;

    public EcrService() {
        super("ECR");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        myChannel = new EcrLink();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent,flags,startId);
        // START_STICKY lets the system restart the service with a null intent, which
        // onHandleIntent ignores.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra(EcrConstants.EXTENDED_DATA_IP)){
            String extIP = intent.getCharSequenceExtra(EcrConstants.EXTENDED_DATA_IP).toString();
             myChannel.setIP(extIP);
        }
        if (intent.hasExtra(EcrConstants.EXTENDED_DATA_PORT)){
            int extPort = intent.getIntExtra(EcrConstants.EXTENDED_DATA_PORT,0);
             myChannel.setPort(extPort);
        }
        if (intent.hasExtra(EcrConstants.EXTENDED_DATA_MESSAGE)){
            String extMessage = intent.getCharSequenceExtra(EcrConstants.EXTENDED_DATA_MESSAGE).toString();
            if (extMessage.startsWith(EcrConstants.COMMAND_PRINT_HEADER)) {
                // A header starts a new job: earlier queued messages are dropped, and the body
                // buffer is reset to just its prefix.
                alPrintMessage.clear();
                alPrintMessage.add(extMessage);
                printData = EcrConstants.COMMAND_PRINT_BODY;
            }else if (extMessage.startsWith(EcrConstants.COMMAND_PRINT_BODY)){
                String printParameters = "|";
                if (intent.hasExtra(EcrConstants.EXTENDED_DATA_PRINT_PARAMETER)){
                    printParameters = intent.getCharSequenceExtra(EcrConstants.EXTENDED_DATA_PRINT_PARAMETER).toString();
                }
                // Drops the two-character prefix and appends the formatting marker, which is "|"
                // unless one is supplied.
                String newData = extMessage.substring(2) + printParameters;
                // Flushes when the chunk would overflow: 470 buffered plus 15 new is 485, which is
                // more than 480, so the 470-character chunk is queued and a new one starts with
                // the body prefix.
                if ((printData.length() + newData.length()) > MAX_ECR_PRINT_LENGTH){
                    alPrintMessage.add(printData);
                    printData = EcrConstants.COMMAND_PRINT_BODY + newData;
                }
                else{
                    printData += newData;
                }
            }
            else if (extMessage.startsWith(EcrConstants.COMMAND_PRINT_END)){
                if (printData.length()>0){
                    alPrintMessage.add(printData);
                }
                if (intent.hasExtra(EcrConstants.EXTENDED_DATA_PRINT_PARAMETER)){
                    String printParameters = intent.getCharSequenceExtra(EcrConstants.EXTENDED_DATA_PRINT_PARAMETER).toString();
                    extMessage += printParameters;
                }else{
                    String printParameters = "|";
                    extMessage += printParameters;
                }
                alPrintMessage.add(extMessage);
                // Each queued message is sent in order on its own connection. A failure broadcasts
                // ECR_FAILED for that message, and the loop carries on.
                for (String msgPrint : alPrintMessage){
                    ecrMessageEncodeDecode(msgPrint);
                }
            }
            else{
                ecrMessageEncodeDecode(extMessage);
            }
        }
    }

    private void ecrMessageEncodeDecode(String pMessage){
        String returnMessage;
        try {
            myChannel.atomEncrypt(pMessage);
            // These literals equal ECR_PROCESS_STARTED through ECR_PROCESS_DONE, so receivers see
            // a rising status before the final response.
            mBroadcaster.notifyProgress(0);
            myChannel.atomConnectSocket();
            mBroadcaster.notifyProgress(20);
            myChannel.atomSendMessage();
            mBroadcaster.notifyProgress(40);
            myChannel.atomReceiveMessage();
            myChannel.atomDisconnectSocket();
            mBroadcaster.notifyProgress(60);
            returnMessage = myChannel.atomDecrypt();
            mBroadcaster.notifyProgress(80);
            mBroadcaster.sendResponseMessage(EcrConstants.ECR_SUCCESS,returnMessage);
        } catch (Exception e) {
            // Disconnecting here closes a socket left open by a failed step before the failure is
            // broadcast.
            myChannel.atomDisconnectSocket();
            mBroadcaster.sendResponseMessage(EcrConstants.ECR_FAILED,"99");
        }
    }
}
