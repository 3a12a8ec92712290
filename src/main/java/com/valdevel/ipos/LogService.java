/*
 * Runs a foreground service that mirrors the device log. onCreate posts an ongoing notification
 * and then starts a worker thread. That thread clears logcat, streams new entries from a logcat
 * child process and re-logs each line as a warning under the LogWatcher-D tag. The worker stores
 * its process in a volatile field so that onDestroy, on another thread, can end it. Tapping the
 * notification sends STOP_ACTION back to this service, which only removes the foreground
 * notification; the service keeps running until destroyed.
 */
package com.valdevel.ipos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class LogService extends Service {
    /**
     * startForeground and the cancel call in onDestroy both use this id, so both act on the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 95;

    private NotificationManager mNotificationManager;
    private Thread logThread;
    /**
     * Written by the worker thread and read in onDestroy; volatile makes the write visible there.
     */
    private volatile Process logProcess;

    @Override
    public void onCreate() {
        // Notification channels exist only from API 26. The channel id is the package name, which
        // must match the id given to setChannelId below.
        if (Build.VERSION.SDK_INT >= 26) {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(getPackageName(), name, importance);
            mChannel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
        Intent notificationIntent = new Intent(this, LogService.class).setAction("STOP_ACTION");
        // The stop action is handled in onStartCommand, so the intent must start this service
        PendingIntent intent =
                PendingIntent.getService(this, 0,
                        notificationIntent, 0);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(intent)
                .setOngoing(true).build();

        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId(getPackageName());
        }

        builder.setContentTitle("Start Log");
        builder.setContentText("Click again to close");

        Notification notification = builder.build();
        // The notification is posted through startForeground before the worker thread starts.
        startForeground(NOTIFICATION_ID, notification);
        startLogging();
    }

    // Start the logging
    private void startLogging() {
        logThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Clear any existing log
                    Runtime.getRuntime().exec("logcat -c").waitFor();
                    // The filter spec silences LogWatcher-D and passes every other tag at all
                    // levels. With -v long each entry spans a header line, message lines and a
                    // blank line, so each of these is echoed as a separate warning.
                    Process process = logProcess = Runtime.getRuntime().exec("logcat -v long LogWatcher-D:S *:*");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    // The loop ends when readLine returns null after the process output closes, or
                    // throws into the catch, for example once onDestroy destroys the process.
                    while ((line = reader.readLine()) != null) {
                        // Our own tag is silenced in the filter spec, so echoed entries are never
                        // read and echoed again; skipping lines that carry it is a further guard.
                        if (!line.contains("LogWatcher-D")) {
                            Log.w("LogWatcher-D", "See: " + line);
                        }
                    }
                } catch (Exception e) {
                    // Any failure ends logging for good; nothing restarts the thread.
                    Log.e("LogService", "Logcat reading stopped", e);
                }
            }
        };
        logThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The null check lets plain start intents without an action fall through untouched.
        if(intent.getAction() != null && intent.getAction().equals("STOP_ACTION")) {
            stopForeground(true);
        }
        // Not sticky: if the system kills the service it is not recreated, so onStartCommand is
        // never handed a null intent by a restart.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (logThread != null && logThread.isAlive()) {
            logThread.interrupt();
        }
        if (logProcess != null) {
            // Destroying the child process closes its output stream, which is what lets the
            // blocked read in the worker return.
            logProcess.destroy();
        }
        // Removes the notification in case STOP_ACTION never called stopForeground.
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
