/*
 * Turns an uncaught exception into one text report, writes it to the error log, then broadcasts an
 * Intent with the action "kill" through the activity given to the constructor. The report holds
 * the exception and its stack trace, one level of cause, device fields from Build and firmware
 * fields from Build.VERSION, each in its own section between dashed markers.
 */
package com.ralnovel.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class ANRExceptionHandler implements Thread.UncaughtExceptionHandler { 
    /**
     * The activity passed to the constructor, used here only to send the broadcast.
     */
    Context context;
    
    public ANRExceptionHandler(Activity activity) {
        context = activity;
        Thread.getDefaultUncaughtExceptionHandler();
    } 

    @Override
    public void uncaughtException(Thread t, Throwable e) {
    	StackTraceElement[] arr = e.getStackTrace();
        String report = e.toString()+"\n\n";
        report += "--------- Stack trace ---------\n\n";
        for (int i=0; i<arr.length; i++) {
            report += "    "+arr[i].toString()+"\n";
        }
        report += "-------------------------------\n\n";

        // If the exception was thrown in a background thread inside
        // AsyncTask, then the actual exception can be found with getCause
        report += "--------- Cause ---------\n\n";
        // Only the direct cause is printed and deeper causes are not followed; with no cause, the
        // section is empty between its markers.
        Throwable cause = e.getCause();
        if(cause != null) {
            report += cause.toString() + "\n\n";
            arr = cause.getStackTrace();
            for (int i=0; i<arr.length; i++) {
                report += "    "+arr[i].toString()+"\n";
            }
        }
        report += "-------------------------------\n\n";

        report += "--------- Device ---------\n\n";
        report += "Brand: " + Build.BRAND + "\n";
        report += "Device: " + Build.DEVICE + "\n";
        report += "Model: " + Build.MODEL + "\n";
        report += "Id: " + Build.ID + "\n";
        report += "Product: " + Build.PRODUCT + "\n";
        report += "-------------------------------\n\n";

        report += "--------- Firmware ---------\n\n";
        report += "SDK: " + Build.VERSION.SDK_INT + "\n";
        report += "Release: " + Build.VERSION.RELEASE + "\n";
        report += "Incremental: " + Build.VERSION.INCREMENTAL + "\n";
        report += "-------------------------------\n\n";
        Log.e("Report ::",report);
        
        // Sent only after the report is logged, so the log holds the report before any "kill"
        // receiver runs.
        Intent intent =     new Intent("kill"); 
        context.sendBroadcast(intent);
    }  
}
