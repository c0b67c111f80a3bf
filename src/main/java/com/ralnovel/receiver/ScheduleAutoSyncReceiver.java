/*
 * Starts AutoSyncService each time this broadcast arrives.
 */
package com.ralnovel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralnovel.services.AutoSyncService;

public class ScheduleAutoSyncReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        // Above N_MR1, that is from Android 8.0, a background start must use
        // startForegroundService, and the service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            context.startForegroundService(new Intent(context, AutoSyncService.class));
        } else {
            context.startService(new Intent(context, AutoSyncService.class));
        }


    }

}
