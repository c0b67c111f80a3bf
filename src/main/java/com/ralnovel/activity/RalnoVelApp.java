/*
 * Application-wide holder for session state (student or staff, credentials, login flag, school and
 * user codes, current tab) and for background tasks grouped by the activity class that started
 * them. On creation it schedules a repeating auto-sync broadcast when settings enable it and none
 * is pending, then publishes itself as the singleton. Tasks are filed per class by addTask,
 * detached from a departing activity and reattached to a new instance of the same class, and
 * dropped by removeTask.
 */
package com.ralnovel.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Staff;
import com.ralnovel.datatype.Student;
import com.ralnovel.receiver.ScheduleAutoSyncReceiver;
import com.ralnovel.util.CustomAsyncTask;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RalnoVelApp extends Application {
	private static RalnoVelApp singleton;
	private Student student;
	private String userName;
	private String password;
	private boolean isLogin;

	/**
	 * Static so task lists outlive activity instances; it is created lazily in getInstance, and
	 * the task methods read it without a null check, so that call must come first.
	 */
	private static Map<String,List<CustomAsyncTask<?, ?, ?>>> mActivityTaskMap;
	private int currentTab;

	public static RalnoVelApp getInstance() {
		if (mActivityTaskMap == null) {
			mActivityTaskMap = new HashMap<String, List<CustomAsyncTask<?,?,?>>>();
		}
		return singleton;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		scheduleAutoSync();
		singleton = this;

	}

	private void scheduleAutoSync() {
		try {
			GeneralSettings settings = GeneralSettings.getGeneralSettings(this,
					Utility.getCurrentSchoolId(this));
			if (settings.isEnableAutoSync()) {
				// FLAG_NO_CREATE returns null rather than creating the intent, so non-null means a
				// matching alarm is already registered and none is added.
				boolean alarmExist = (PendingIntent.getBroadcast(
						getBaseContext(), 0, new Intent(this,
								ScheduleAutoSyncReceiver.class),
						PendingIntent.FLAG_NO_CREATE) != null);

				Log.d("Statusp", "alrm = " + alarmExist);
				if (alarmExist == false) {
					Intent intent = new Intent(getBaseContext(),
							ScheduleAutoSyncReceiver.class);
					PendingIntent recurringSync = PendingIntent.getBroadcast(
							getBaseContext(), 0, intent, 0);
					AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(System.currentTimeMillis());
					int HOURS = getAlarmTime(settings);

					// The first sync fires one full interval from now, for example 24 hours later
					// for the daily setting.
					calendar.add(Calendar.HOUR, HOURS);
					
					Log.d("Statusp", "HOURS = " + HOURS);
					Log.d("Statusp", "calendartime="+ calendar.getTimeInMillis());

					/* Set the alarm to start at given date. */
					alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(), HOURS* 60 * 60 * 1000, recurringSync);
				} else {
					Log.d("Statusp", "No Status");
				}
			}
		} catch (Exception e) {
			// Failures are only printed so application startup carries on.
			e.printStackTrace();
		}
	}

	/**
	 * Compares the selected label with the string resources, giving 4, 24 or 7 * 24 = 168 hours,
	 * and 0 for any other label; the weekly repeat of 168 * 3,600,000 = 604,800,000 ms still fits
	 * in an int.
	 */
	private int getAlarmTime(GeneralSettings settings) {
		int HOUR = 0;
		HOUR = getResources().getString(R.string.every_4_hours).equals(
				settings.getSelectedAutoSyncInterval()) ? 4 : getResources()
				.getString(R.string.every_day).equals(
						settings.getSelectedAutoSyncInterval()) ? 24
				: getResources().getString(R.string.every_week).equals(
						settings.getSelectedAutoSyncInterval()) ? 7 * 24 : 0;
		return HOUR;
	}

	@Override
	public void onTerminate() {
		// Closes the shared database handle before the application ends.
		DBHelper.getSQLiteDatabase(this).close();
		super.onTerminate();
	}

	public Student getStudent() {
		return student;
	}

	public void setStudent(Student student) {
		this.student = student;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	public boolean isLogin() {
		return isLogin;
	}

	public void setLogin(boolean isLogin) {
		this.isLogin = isLogin;
	}
	
	/**
	 * Matches by identity and removes at most one occurrence per list. When a list empties, its
	 * key is removed through the map itself, so the loop must stop at once: advancing the iterator
	 * afterwards would throw ConcurrentModificationException.
	 */
	public void removeTask(CustomAsyncTask<?, ?, ?> task) {
		Iterator<Map.Entry<String, List<CustomAsyncTask<?,?,?>>> > iterator = mActivityTaskMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, List<CustomAsyncTask<?, ?, ?>>> entry = iterator.next();
			List<CustomAsyncTask<?,?,?>> list = entry.getValue();
			for (int i=0;i<list.size();i++) {
				if (list.get(i)==task) {
					list.remove(i);
					break;
				}
			}
			if (list.size()==0) {
				mActivityTaskMap.remove(entry.getKey());
				break;
			}
		}
	}

	public void addTask(Activity activity,CustomAsyncTask<?, ?, ?> task) {
		// Keying by canonical class name lets every instance of one activity class share a single
		// list.
		String name = activity.getClass().getCanonicalName();
		List<CustomAsyncTask<?,?,?>> list = mActivityTaskMap.get(name);
		if (list==null) {
			list = new ArrayList<CustomAsyncTask<?,?,?>>();
			mActivityTaskMap.put(name, list);
		}
		list.add(task);
	}

	/**
	 * Clears the activity reference of each task filed under this class; a class with no tasks is
	 * ignored.
	 */
	public void detach(Activity activity) {
		List<CustomAsyncTask<?, ?, ?>> list = mActivityTaskMap.get(activity.getClass().getCanonicalName());
		if (list!=null) {
			for (CustomAsyncTask<?, ?, ?> task : list) {
				task.setActivity(null);
			}
		}
	}

	public void attach(Activity activity) {
		List<CustomAsyncTask<?, ?, ?>> list = mActivityTaskMap.get(activity.getClass().getCanonicalName());
		if (list!=null) {
			for (CustomAsyncTask<?, ?, ?> task : list) {
				task.setActivity(activity);
			}
		}
	}
	
	 private String schoolCode;  
	 private String userCode;  
	 private Staff staff;
	 
	 public void setCurrentTab(int tabId) {
		 currentTab = tabId;
	 }
	 
	 public int getCurrentTab() {
		 return currentTab;
	 }
	 
	 public void setSchoolCode(String code) {
		 schoolCode = code; 
	 }
	 
	 public String getSchoolCode() {
		 return schoolCode;
	 }
	 
	 public void setUserCode(String code) {
		 userCode = code;  
	 }
	 
	 public String getUserCode() {
		 return userCode;
	 }
	 
	 public void setStaff(Staff staff) {
		 this.staff = staff;
	 }
	 
	 public Staff getStaff() {
		 return staff;
	 }
}
