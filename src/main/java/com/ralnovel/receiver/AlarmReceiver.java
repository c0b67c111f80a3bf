/*
 * Base broadcast receiver that checks the stored account against the server each time its
 * broadcast fires. onReceive keeps the Context in a field and runs authenticateUser on a
 * background thread. That method sends request 36 and branches on the parsed answer: "Y" calls the
 * onSuccess hook, and "N" runs processFailure and posts the inactive-device notice. Any other
 * answer or exception calls the onFailure hook. Subclasses override the two empty hooks and use
 * getGraceTime, setLogoutAlarm and notifyUser, which all read the context field and so only work
 * after onReceive has set it.
 */
package com.ralnovel.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.BaseActivity;
import com.ralnovel.activity.RalnoVelApp;
import com.ralnovel.activity.R;
import com.ralnovel.activity.StartActivity;
import com.ralnovel.activity.WebSrvcSettingsActivity;
import com.ralnovel.util.Utility;
import com.ralnovel.util.WebService;
import com.ralnovel.xmlparser.CheckAccountUpdateSyncTimeParser;

import java.util.Calendar;

import org.xml.sax.InputSource;

public abstract class AlarmReceiver extends BroadcastReceiver {

    /**
     * Channel id under which notifyUser builds every notification.
     */
    public static final String ANDROID_CHANNEL_ID = "com.ralnovel.activity";

    /**
     * Fixed notification id, so each notifyUser call replaces the previous notice, and
     * LogoutAlarmReceiver removes it by this id.
     */
    final int DATAWIPE_NOTIFICATION = 3;
    /**
     * Set in onReceive and read by every helper below; it stays null until a broadcast arrives.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent) {

        System.out.println("Called receiver " + getClass().getSimpleName());

        this.context = context;

        // The account check is a network call, which the main thread that runs onReceive may not
        // make: it runs in the background, and goAsync keeps the broadcast alive until it ends.
        final PendingResult pendingResult = goAsync();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                authenticateUser();
                // Releases the held broadcast once the check has returned.
                pendingResult.finish();
                return null;
            }
        }.execute();
    }

    private void authenticateUser() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String username = prefs.getString("username", "");
        String password;
        try {
            // the login screens keep the password encrypted under "redikerhash"
            password = BaseActivity.decrypt(prefs.getString("redikerhash", ""));
        } catch (Exception e) {
            // A stored value that fails to decrypt becomes an empty password, and the check still
            // runs with it.
            password = "";
        }
        String baseUrl = prefs.getString("url", "");

        RalnoVelApp mApplication = RalnoVelApp.getInstance();
        mApplication.setUserName(username);
        mApplication.setPassword(password);

        try {

            // request 36: account update / sync time check
            InputSource source = new WebService(context, baseUrl
                    + context.getResources().getString(R.string.path), false).execute(
                    36, false, "", Utility.getCurrentSchoolId(context));

            CheckAccountUpdateSyncTimeParser parser = new CheckAccountUpdateSyncTimeParser(source);
            String result = parser.parse();

            // equalsIgnoreCase also accepts "y"; a null result fails both tests and ends in
            // onFailure.
            if ("Y".equalsIgnoreCase(result)) {
                onSuccess(context);
            } else if ("N".equalsIgnoreCase(result)) {

                // On "N" the base class does the wipe and notice itself, so neither subclass hook
                // runs.
                processFailure(context);
                notifyUser(context.getResources().getString(R.string.device_inactive_msg));

            } else
                onFailure(context);


        } catch (Exception e) {
            onFailure(context);
            e.printStackTrace();
        }
    }

    protected void onSuccess(Context context) {
    }

    protected void onFailure(Context context) {
    }

    /**
     * Calls Utility.logout, marks the account invalid and calls Utility.killApp, whose
     * ADPException is only printed. It then sends the "kill" broadcast and, when the app is in the
     * foreground, opens WebSrvcSettingsActivity with its static dbCorrupted flag set.
     */
    protected void processFailure(Context context) {

        Utility.logout(context);
        Utility.setAccountValidity(context, false);

        try {
            Utility.killApp(context);
        } catch (ADPException e) {
            e.printStackTrace();
        }

        Intent broadcastIntent = new Intent("kill");
        context.sendBroadcast(broadcastIntent);

        boolean inBackground = Utility.isApplicationSentToBackground(context);

        if (!inBackground) {

            WebSrvcSettingsActivity.dbCorrupted = true;
            Intent intent = new Intent(context, WebSrvcSettingsActivity.class);
            // A receiver's context has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }
    }

    /**
     * Reads "grace_time" from the default preferences and falls back to 1 when it was never
     * stored.
     */
    protected int getGraceTime() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("grace_time", 1);
    }

    /**
     * gtime is added as minutes.
     */
    protected void setLogoutAlarm(int gtime) {

        Intent intent = new Intent(context, LogoutAlarmReceiver.class);
        // Request code 0 with the same intent gives the same PendingIntent on every call, so a new
        // call replaces any logout alarm already set instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Example: gtime 90 at 10:00 schedules the broadcast for 11:30; RTC_WAKEUP wakes the
        // device for it.
        calendar.add(Calendar.MINUTE, gtime);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    protected void notifyUser(String message) {

        // Tapping the notice opens StartActivity on top of its declared parent stack.
        Intent intent = new Intent(context, StartActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(StartActivity.class);
        stackBuilder.addNextIntent(intent);

        // FLAG_UPDATE_CURRENT reuses the one PendingIntent for request code 0 and refreshes its
        // intent.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new NotificationCompat.Builder(context, ANDROID_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.icon)
                .setWhen(System.currentTimeMillis())
                .setContentText(message)
                .build();

        // Auto-cancel removes the notice once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(DATAWIPE_NOTIFICATION, notification);
    }

}
