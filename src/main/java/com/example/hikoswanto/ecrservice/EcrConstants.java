/*
 * Holds the codes shared between senders, EcrService and receivers: the intent action, category
 * and extra names used both for commands sent to the service and for the broadcasts it returns,
 * the progress status values, and the two-character prefixes that mark print messages.
 */
package com.example.hikoswanto.ecrservice;

public class EcrConstants {

    /**
     * Progress runs from 0 to 100 in steps of 20, matching the literals EcrService passes to
     * notifyProgress, and -1 marks failure.
     */
    public static final int ECR_FAILED = -1;
    public static final int ECR_PROCESS_STARTED = 0;
    public static final int ECR_TRX_CONNECTED = 20;
    public static final int ECR_MSG_SENT = 40;
    public static final int ECR_TRX_DONE_MSG_RCVD = 60;
    public static final int ECR_PROCESS_DONE = 80;
    public static final int ECR_SUCCESS = 100;

    public static final String BROADCAST_ACTION = "kartuku.ecrlink.appservice.BROADCAST";
    public static final String CATEGORY_ECR_SERVICE = "android.intent.category.ECR_SERVICE";

    public static final String EXTENDED_DATA_STATUS = "kartuku.ecrlink.appservice.STATUS";
    public static final String EXTENDED_DATA_MESSAGE = "kartuku.ecrlink.appservice.MESSAGE";
    public static final String EXTENDED_DATA_IP = "kartuku.ecrlink.appservice.IP";
    public static final String EXTENDED_DATA_PORT = "kartuku.ecrlink.appservice.PORT";
    public static final String EXTENDED_DATA_PRINT_PARAMETER = "kartuku.ecrlink.appservice.PRINT_PARAMETER";
    public static final String EXTENDED_RESPONSE_MESSAGE = "kartuku.ecrlink.appservice.RESMESSAGE";

    /**
     * EcrService matches these as message prefixes: a header starts a print job, body lines are
     * buffered, and an end message sends the job.
     */
    public static final String COMMAND_PRINT_HEADER = "96";
    public static final String COMMAND_PRINT_BODY = "97";
    public static final String COMMAND_PRINT_END = "98";

}
