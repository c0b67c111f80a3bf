/*
 * Lists dated attendance rows for whoever the top bar shows. When the reload flag is set, onResume
 * picks staff or student, records the choice in showStaff and the matching field, and starts
 * LoadAttendanceTask. The task shows a progress dialog and fetches the list off the main thread
 * from the person chosen earlier. When it finishes, it hands the list to a new AttendanceAdapter,
 * whose getView fills five text views per row through a ViewHolder kept in the row's tag.
 */
package com.ralnovel.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovel.datatype.Attendance;
import com.ralnovel.datatype.Staff;
import com.ralnovel.datatype.Student;
import com.ralnovel.util.AttendanceMenuOption;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

/**
 * Attendance tab: one row per date with both attendance codes and times, for the current student,
 * or for the current staff member when Utility.isShowStaff is set.
 */
public class AttendanceActivity extends BaseActivity {

	private ListView lvAttendance;
	private Staff staff;
	private Student student;
	private boolean showStaff;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menuManager = new AttendanceMenuOption();
		setContentView(R.layout.attendance_list);
		setHeaderTitle(R.string.attendance);

		lvAttendance = (ListView) findViewById(R.id.lvAttendance);
		lvAttendance.setEmptyView(findViewById(R.id.tvAttendanceEmpty));
		// Setting the shared reloadAT flag makes the first onResume load the list; later resumes
		// keep the shown list until the flag is set again.
		reloadAT = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (reloadAT) {
			// Cleared before loading, so a resume while the task runs does not start a second
			// load.
			reloadAT = false;
			try {
				showStaff = Utility.isShowStaff(this);
				if (showStaff) {
					staff = ((RalnoVelApp) this.getApplication()).getStaff();
					loadTopBar(staff);
				} else {
					student = ((RalnoVelApp) this.getApplication()).getStudent();
					loadTopBar(student);
				}
				new LoadAttendanceTask().execute();
			} catch (ADPException e) {
				// On ADPException no task starts and reloadAT stays false, so later resumes do not
				// load the list unless the flag is set again.
				e.printStackTrace();
			}
		}
	}

	private class LoadAttendanceTask extends AsyncTask<String, Void, String> {

		Dialog progressDialog;
		ArrayList<Attendance> attendances;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = getTransparentProgressDialog();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... string) {
			// Reads showStaff and the staff or student field that onResume assigned before
			// execute, so those must be set before the task starts.
			if (showStaff) {
				attendances = staff.getAttendances(AttendanceActivity.this);
			} else {
				attendances = student.getAttendances(AttendanceActivity.this);
			}
			return "";
		}

		@Override
		protected void onPostExecute(String string) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Each load sets a new adapter; with no rows, the empty view set in onCreate shows
			// instead.
			lvAttendance.setAdapter(new AttendanceAdapter(attendances));
		}
	}

	/**
	 * One row per date: the date, then code and time of slot 1 and of slot 2.
	 */
	private class AttendanceAdapter extends BaseAdapter {

		private ArrayList<Attendance> attendances;
		private LayoutInflater mInflater;

		AttendanceAdapter(ArrayList<Attendance> attendances) {
			this.attendances = attendances;
			mInflater = LayoutInflater.from(AttendanceActivity.this);
		}

		@Override
		public int getCount() {
			return attendances.size();
		}

		@Override
		public Object getItem(int position) {
			return attendances.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Newly inflated rows keep their five views in a ViewHolder tag, so recycled rows skip
			// findViewById.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.attendance_list_row, null);

				holder = new ViewHolder();
				holder.tvDate = (TextView) convertView.findViewById(R.id.tvAttDate);
				holder.tvCode1 = (TextView) convertView.findViewById(R.id.tvAttCode1);
				holder.tvTime1 = (TextView) convertView.findViewById(R.id.tvAttTime1);
				holder.tvCode2 = (TextView) convertView.findViewById(R.id.tvAttCode2);
				holder.tvTime2 = (TextView) convertView.findViewById(R.id.tvAttTime2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Attendance attendance = attendances.get(position);
			holder.tvDate.setText(attendance.getDate());
			holder.tvCode1.setText(attendance.getCode1());
			holder.tvTime1.setText(attendance.getTime1());
			holder.tvCode2.setText(attendance.getCode2());
			holder.tvTime2.setText(attendance.getTime2());
			return convertView;
		}
	}

	static class ViewHolder {
		TextView tvDate;
		TextView tvCode1;
		TextView tvTime1;
		TextView tvCode2;
		TextView tvTime2;
	}
}
