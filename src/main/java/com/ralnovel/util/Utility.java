package com.ralnovel.util;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.ListView;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.GeneralSettingsActivity;
import com.ralnovel.activity.R;
import com.ralnovel.activity.StartActivity;
import com.ralnovel.datatype.AttendanceSettings;
import com.ralnovel.datatype.Contact;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.DisciplineSettings;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.ManagerSettings;
import com.ralnovel.datatype.MarkingPeriod;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.Rotation;
import com.ralnovel.datatype.RotationDays;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.datatype.ScheduleTime;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.Section;
import com.ralnovel.datatype.Staff;
import com.ralnovel.datatype.Student;
import com.ralnovel.receiver.LogoutAlarmReceiver;
import com.ralnovel.receiver.ScheduleAutoSyncReceiver;
import com.ralnovel.receiver.WarningAlarmReceiver;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * This class contains the utility methods used by all the other activities.
 */
public class Utility {

    /**
     * Notification channel id used by createNotification.
     */
    public static final String ANDROID_CHANNEL_ID = "com.ralnovel.activity";
	public static final int PERMISSION_REQUEST_CODE = 200;
    public static final int PERMISSION_CAMERA_REQUEST_CODE = 201;
    public static final int PERMISSION_CALL_PHONE_REQUEST_CODE = 201;
	public static String[] PERMISSION_RECORD_AUDIO = {Manifest.permission.RECORD_AUDIO};
	public static String[] PERMISSION_READ_PHONE_STATE = {Manifest.permission.READ_PHONE_STATE};
	public static String[] PERMISSION_CALL_PHONE = {Manifest.permission.CALL_PHONE};

	/**
	 * Cache for the current school id. 0 means "not loaded", so a stored id of 0 is read from
	 * preferences on every call.
	 */
	private static int currentSchoolId = 0;
	
	/**
	 * Hides the scroll bars of a listview
	 * 
	 * @param listView
	 */
	public static void hideScrollBars(ListView listView) {
		listView.setVerticalScrollBarEnabled(false);
		listView.setHorizontalScrollBarEnabled(false);
		return;
	}
	
	/**
	 * Recursively deletes a file
	 * 
	 * @param file
	 */
	public static void delete(File file) {
	    // listFiles() returns null if the directory cannot be listed, which makes this loop throw.
	    // Children are deleted first because a directory must be empty before it can be deleted.
	    if (file.isDirectory()) {
	        for (File child : file.listFiles()) {
	        	Utility.delete(child);
	        }
	    }

	    file.delete();
	}
	
	/**
	 * Sets the first run shared preference as TRUE
	 * @param context
	 */
	public static void setFirstRunAsTrue(Context context) {
		// set the first run as true
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("FIRSTRUN", true);
		editor.apply();

		return;
	}
	
	/**
	 * To be called upon logout. It sets the shared preference as TRUE
	 * @param context
	 */
	public static void logout(Context context) {
        // When log out explicitly, it sets the shared preference for detecting explicit logout
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("loggedout", true);
		editor.apply();
		
		return;
	}
	
	/**
	 * Returns -1 when no school id has been saved. That -1 is cached, because only 0 triggers a
	 * reload.
	 */
	public static int getCurrentSchoolId(Context context) {
        // Only when called for the first time it will read from the shared preference.
        // After that, it will just return the cached value
        if (currentSchoolId == 0){
                SharedPreferences sharedPreferences = PreferenceManager
                                .getDefaultSharedPreferences(context);
                currentSchoolId = sharedPreferences.getInt("current_school_id", -1);
        }
		return currentSchoolId;
	}
	
	public static void saveCurrentSchoolId(Context context, int schoolId) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("current_school_id", schoolId);
        editor.apply();
        // Resetting the cache to 0 makes the next getCurrentSchoolId read the new value from
        // preferences.
        currentSchoolId = 0;
		return;
	}

	public static boolean isShowStaff(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		return sharedPreferences.getBoolean("show_staff", false);
	}

	public static void setShowStaff(Context context, boolean showStaff) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("show_staff", showStaff);
		editor.apply();
		return;
	}

    /**
     * Always returns "A"; the context is not used.
     */
    public static String getUserType(Context context) {
        return "A";
    }

	/**
	 * Used to determine whether a particular element/string is present in an array
	 * of strings
	 * @param strings
	 * @param stringToFind
	 * @return
     */
	public static boolean isPresent(String[] strings, String stringToFind) {
        // Entries are trimmed before comparing, so " x " matches "x". A null stringToFind or null
        // array gives false, while a null entry in the array throws.
        boolean bReturn = false;

		if (strings != null){
			for(int i=0; i < strings.length; i++){
				if(stringToFind != null && stringToFind.equals(strings[i].trim())){
                    bReturn = true;
                    break;
				}
			}
		}
		
        return bReturn;
	}
	
	/**
	 * True when any active network exists, even if it is not yet connected.
	 */
	public static boolean haveInternet(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		
		return connectivityManager.getActiveNetworkInfo() != null;
	}
	
	/**
	 * Sets that the settings for the current school have been collected
	 * @param context
	 */
	public static void setSettingsCollected(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("settings_collected", true);
		editor.apply();
		return;
	}
	
	public static void setAccountValidity(Context context, boolean isValid) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("account_valid", isValid);
		editor.apply();
		return;
	}
	
	/**
	 * Saves the grace time into the shared preference
	 * @param graceTimeInMin
	 * @param context
	 */
	public static void saveGraceTime(int graceTimeInMin, Context context){
		// Stored in seconds: 5 minutes becomes 300. Zero or a negative value stores 30 seconds.
		if(graceTimeInMin > 0){
			//Saves the grace time in seconds
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("grace_time", graceTimeInMin * 60);
			editor.apply();
		}else{
			//Defaults to 30 seconds
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("grace_time", 30);
			editor.apply();
		}
		
		return;
	}
	
	/**
	 * Saves the expiry time into the shared preference
	 * @param expiryTimeInMin
	 * @param context
	 */
	public static void saveExpiryTime(int expiryTimeInMin, Context context){
		// Same rule as saveGraceTime: 10 minutes becomes 600 seconds, and a non-positive value
		// stores 30.
		if(expiryTimeInMin > 0){
			//Saves the expiry time in seconds
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("expiry_time", expiryTimeInMin * 60);
			editor.apply();
		}else{
			//Defaults to 30 seconds
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("expiry_time", 30);
			editor.apply();
		}
		
		return;
	}
	
	/**
	 * Sets the logged out related parameters on login
	 * @param context
	 */
	public static void loggedIn(Context context){
		/* Remembers that the user is logged in and the login time */ 
    	SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("loggedout", false);
        editor.putLong("loggedin_time", System.currentTimeMillis());
        editor.apply();
    	
		return;
	}
	
	/**
	 * Cancels the warning and logout alarms
	 * @param context
	 */
	public static void cancelAlarms(Context context){
		/* Cancels the warning alarm */
    	Intent warningIntent = new Intent(context, WarningAlarmReceiver.class);
		// The PendingIntent must match the one from setWarningAlarm (same receiver, request code
		// 0) for cancel to find it.
		PendingIntent warningPendingIntent = PendingIntent.getBroadcast(
				context, 0, warningIntent, 0);
		
		// Get an instance of the Alarm Manager
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		
		// Cancels the warning alarm
		alarmManager.cancel(warningPendingIntent);
		
		/* Cancels the logout alarm */
    	Intent alarmIntent = new Intent(context, LogoutAlarmReceiver.class);
        // Matches the logout alarm's PendingIntent by receiver and request code 0.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        alarmManager.cancel(pendingIntent);

		return;
	}
	
	/**
	 * Cancels the auto syncs and also saves the disabled state in the general settings
	 * @param context
	 */
	public static void cancelAutoSync(Context context){
		// A failed settings lookup throws ADPException before the alarm is cancelled, so in that
		// case the scheduled auto-sync stays active.
		try{
			/* The general settings should be changed so that it remembers that no auto-sync is active*/
			GeneralSettings generalSettings = GeneralSettings.getGeneralSettings(context, Utility.getCurrentSchoolId(context));
			generalSettings.setEnableAutoSync(false);
			generalSettings.setSelectedAutoSyncInterval("");
			generalSettings.save(Utility.getCurrentSchoolId(context));

			// Cancels the currently scheduled auto-sync
			Intent intent = new Intent(context, ScheduleAutoSyncReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					context, 0, intent, 0);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}catch(ADPException ex){
			ex.printStackTrace();
		}
		
		return;
	}
	
	/**
	 * Saves the login validity into the shared preference
	 * @param validityTime
	 * @param context
	 */
	public static void saveLoginValidity(int validityTime, Context context){
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		editor.putInt("login_validity", validityTime);
		editor.apply();
		
		return;
	}
	
	/**
	 * Returns the expiry time saved in the shared preference
	 * @param context
	 * @return The saved expiry time - If the value is not set in the preference,
	 * it returns the default value (48)
	 */
	public static int getExpiryTime(Context context){
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		return sharedPreferences.getInt("expiry_time", 48);
	}
	
	/**
	 * untilTime is in minutes from now. Setting the alarm again with the same PendingIntent
	 * replaces the earlier warning alarm.
	 */
	public static void setWarningAlarm(int untilTime, Context context){
        Intent intent = new Intent(context, WarningAlarmReceiver.class);
        PendingIntent warningPendingIntent = PendingIntent.getBroadcast(
        		context, 0, intent, 0);
        
        // Get the current time
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        
        // Add the input minutes to the warning time 
        calendar.add(Calendar.MINUTE, untilTime);
        
        // Get an instance of the Alarm Manager
    	AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
    	
    	// Set the warning alarm for the calculated time 
    	alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                warningPendingIntent);
    	
    	return;
	}

	/**
	 * Auto-sync is cancelled first because it writes to general settings, which must happen before
	 * the stored data is cleared.
	 */
	public static void killApp(Context context) throws ADPException {
        //Stop all the auto-syncs and also update the general settings
        Utility.cancelAutoSync(context);

        //cancels the alarms
        Utility.cancelAlarms(context);

        //Clears the stored data
        School.clearDataSync(context);
        Student.emptyTable(context);
        Staff.emptyTable(context);

        //Clearing the image cache
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The image cache path is built from external storage plus the package's cache folder.
        Utility.delete(new File(
                path + "/Android/data/com.ralnovel.activity/cache/images"));

        //Sets the first run preference to true.
        Utility.setFirstRunAsTrue(context);
    }

    /**
     * Checks if the application is pushed to the background or brought to the foreground
     * @param context
     * @return true if the application has been pushed to the background; false otherwise
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        // Only the top running task is checked. getRunningTasks may return only the caller's own
        // tasks on newer platforms.
        return !tasks.isEmpty() && !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
    }

    public static Notification createNotification(Context context, String msg, boolean isSticky) {
        Intent intent = new Intent(context, StartActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(GeneralSettingsActivity.class);
        stackBuilder.addNextIntent(intent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent and refreshes its
        // extras for every notification.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, ANDROID_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.icon)
                .setWhen(System.currentTimeMillis())
                .setContentText(msg);

        Notification notif = notification.build();

        // Auto-cancel unless the notification is sticky
        if (!isSticky) {
            // This assignment replaces all existing flags rather than adding to them.
            notif.flags = Notification.FLAG_AUTO_CANCEL;
        }

        return notif;
    }

    /**
     * Clears cached id and code lists held in static fields. Database tables are left as they are.
     */
    public static void clearStaticData() {
        Student.clearIdsAndGuids();
        Staff.clearStaffCodes();
        Staff.clearStaffGuids();
        Staff.clearStaffIds();
        Contact.clearContactIds();
        Section.clearSectionInfoIds();
        MarkingPeriod.clearCourseMarkingPeriods();
        MarkingPeriod.clearSkillMarkingPeriods();
        RotationDays.clearRotationDays();
        Rotation.clearRotations();
        ScheduleTime.clearScheduleTimes();
        Incident.clearIncidentCodes();
    }

    public static void clearSettings() {
        GeneralSettings.clear();
        DemographicsSettings.clear();
        AttendanceSettings.clear();
        ReportCardsSettings.clear();
        ScheduleSettings.clear();
        DisciplineSettings.clear();
        ManagerSettings.clear();
    }

    public static boolean isSettingsSavedOnServer(Context context){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean("settings_saved_on_server", false);
    }

	public static void setSettingsSavedOnServer(Context context, boolean flag){
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("settings_saved_on_server", flag);
        editor.apply();
        return;
    }

    /**
     * Before Android M, or when context or permissions is null, this returns true without
     * checking. An empty permissions list also returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
