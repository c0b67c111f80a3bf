package com.ralnovel.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovel.adapter.ScheduleAdapter;
import com.ralnovel.datatype.RotationDays;
import com.ralnovel.datatype.Schedule;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.datatype.Staff;
import com.ralnovel.datatype.Student;
import com.ralnovel.util.SchedulesMenuOption;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

/**
 * Schedule tab: the periods of one rotation day of the current rotation, for the current student,
 * or for the current staff member when Utility.isShowStaff is set. It opens on the current
 * rotation day, where ScheduleAdapter highlights the period running now; the buttons step through
 * the other days.
 */
public class ScheduleActivity extends BaseActivity implements View.OnClickListener {

	private ListView lvSchedule;
	private TextView tvDayName;
	private Staff staff;
	private Student student;
	private boolean showStaff;

	private ArrayList<Schedule> schedules;
	private ArrayList<RotationDays> rotationDays;
	private int dayIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menuManager = new SchedulesMenuOption();
		setContentView(R.layout.schedule_list);
		setHeaderTitle(R.string.schedule);

		lvSchedule = (ListView) findViewById(R.id.lvSchedule);
		lvSchedule.setEmptyView(findViewById(R.id.tvScheduleEmpty));
		tvDayName = (TextView) findViewById(R.id.tvDayName);
		((Button) findViewById(R.id.btnPrevDay)).setOnClickListener(this);
		((Button) findViewById(R.id.btnNextDay)).setOnClickListener(this);
		// Forces onResume to load the data for the first time; onResume clears the flag so later
		// resumes do not reload.
		reloadSC = true;
	}

	/**
	 * BaseActivity.onResume may have moved the current rotation day on, so an already loaded
	 * schedule is shown again on the current day.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (reloadSC) {
			reloadSC = false;
			try {
				showStaff = Utility.isShowStaff(this);
				if (showStaff) {
					staff = ((RalnoVelApp) this.getApplication()).getStaff();
					loadTopBar(staff);
				} else {
					student = ((RalnoVelApp) this.getApplication()).getStudent();
					loadTopBar(student);
				}
				new LoadScheduleTask().execute();
			} catch (ADPException e) {
				e.printStackTrace();
			}
		} else if (schedules != null) {
			showCurrentDay();
		}
	}

	@Override
	public void onClick(View v) {
		// The buttons do nothing until a load has produced at least one rotation day; the modulo
		// below needs a non-zero size.
		if (rotationDays == null || rotationDays.size() == 0)
			return;
		switch (v.getId()) {
		case R.id.btnPrevDay:
			// Adding size - 1 instead of subtracting 1 keeps the index non-negative: with 5 days,
			// 0 steps back to 4.
			dayIndex = (dayIndex + rotationDays.size() - 1) % rotationDays.size();
			showDay();
			break;
		case R.id.btnNextDay:
			// With 5 days, 4 steps on to 0.
			dayIndex = (dayIndex + 1) % rotationDays.size();
			showDay();
			break;
		default:
			break;
		}
	}

	private void showCurrentDay() {
		try {
			// The settings are read again because the current rotation day may have moved. If this
			// throws, the earlier scSettings is used.
			scSettings = ScheduleSettings.getScheduleSettings(this, Utility.getCurrentSchoolId(this));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		// Falls back to the first day when no day name matches the current rotation day.
		dayIndex = 0;
		for (int i = 0; i < rotationDays.size(); i++) {
			if (scSettings.getCurrRotationday().equals(rotationDays.get(i).getDayName())) {
				dayIndex = i;
				break;
			}
		}
		showDay();
	}

	/**
	 * One row per period of the day, empty periods included (Schedule.getSchedulesForDay).
	 */
	private void showDay() {
		// With no rotation days (no current rotation or a failed load), dayIndex 0 would be out of
		// range, so an empty list is shown.
		if (rotationDays.size() == 0) {
			tvDayName.setText("");
			lvSchedule.setAdapter(new ScheduleAdapter(this, new ArrayList<Schedule>(), ""));
			return;
		}
		String dayName = rotationDays.get(dayIndex).getDayName();
		tvDayName.setText(dayName);
		ArrayList<Schedule> daySchedules = Schedule.getSchedulesForDay(this, schedules, dayName,
				scSettings.getCurrRotation());
		lvSchedule.setAdapter(new ScheduleAdapter(this, daySchedules, dayName));
	}

	private class LoadScheduleTask extends AsyncTask<String, Void, String> {

		Dialog progressDialog;
		/**
		 * Both lists start empty, so a missing rotation or a failure leaves empty lists rather
		 * than null.
		 */
		ArrayList<Schedule> loadedSchedules = new ArrayList<Schedule>();
		ArrayList<RotationDays> loadedDays = new ArrayList<RotationDays>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = getTransparentProgressDialog();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... string) {
			try {
				scSettings = ScheduleSettings.getScheduleSettings(ScheduleActivity.this,
						Utility.getCurrentSchoolId(ScheduleActivity.this));
				// Without a current rotation there is nothing to query (the rotation id goes into
				// the SQL text).
				if (!"".equals(scSettings.getCurrRotation())) {
					loadedDays = RotationDays.getRotationDays(ScheduleActivity.this,
							scSettings.getCurrRotation());
					if (showStaff) {
						loadedSchedules = staff.getSchedules(ScheduleActivity.this,
								scSettings.getCurrRotation());
					} else {
						loadedSchedules = student.getSchedule(ScheduleActivity.this,
								scSettings.getCurrRotation());
					}
				}
			} catch (ADPException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String string) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Assigned only on the UI thread, where onClick and onResume read them.
			schedules = loadedSchedules;
			rotationDays = loadedDays;
			showCurrentDay();
		}
	}
}
