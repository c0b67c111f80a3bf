/*
 * Handles the alarm that setLogoutAlarm schedules. A confirmed account restores the login state
 * and re-arms the warning alarm; any other outcome calls processFailure and posts the data-wipe
 * notice.
 */
package com.ralnovel.receiver;

import android.app.NotificationManager;
import android.content.Context;

import com.ralnovel.activity.R;
import com.ralnovel.util.Utility;

public class LogoutAlarmReceiver extends AlarmReceiver {

	@Override
	protected void onSuccess(Context context) {
		
		Utility.loggedIn(context);		
		Utility.saveLoginValidity(Utility.getExpiryTime(context), context);
		Utility.setWarningAlarm(Utility.getExpiryTime(context), context);
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Removes any notice still shown under the shared id.
		notificationManager.cancel(DATAWIPE_NOTIFICATION);
	}

	@Override
	protected void onFailure(Context context) {
		
		processFailure(context);		
		notifyUser(context.getResources().getString(R.string.data_wipe_msg));
	}
	
	
}
