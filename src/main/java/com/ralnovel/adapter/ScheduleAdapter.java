/*
 * Shows one day's schedule as list rows giving a period's start and end time, course, room and
 * teacher. When the adapter's day name equals the current rotation day from ScheduleSettings, the
 * row whose period contains the current time gets highlight backgrounds. The constructor loads the
 * general and schedule settings for the current school, and the teacher name format comes from the
 * general settings. Inflated rows are reused, with their TextView lookups cached in a ViewHolder
 * stored as the view's tag.
 */
package com.ralnovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.R;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Schedule;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.datatype.Staff;
import com.ralnovel.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleAdapter extends BaseAdapter {

	private ArrayList<Schedule> schedules;

	private String dayName;
	private Context context;
	private LayoutInflater mInflater;
	private	ScheduleSettings scheduleSettings;
	/**
	 * Both settings remain null when loading throws ADPException in the constructor.
	 */
	private GeneralSettings generalSettings;
	
	public ScheduleAdapter(Context context,
			ArrayList<Schedule> schedules, String day) {
		this.context = context;
		this.schedules = schedules;
		this.dayName = day;
		this.mInflater = LayoutInflater.from(context);
		try {
			int schoolid = Utility.getCurrentSchoolId(context);
			this.generalSettings =  GeneralSettings.getGeneralSettings(context, schoolid);
			this.scheduleSettings = ScheduleSettings.getScheduleSettings(context, schoolid);
		} catch (ADPException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		return schedules.size();
	}

	@Override
	public Object getItem(int position) {
		return schedules.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		Schedule sch = schedules.get(position);

		ViewHolder holder;

		// Inflation and view lookups happen only for a new row; recycled rows get their holder
		// back from the tag.
		if (v == null) {

			v = mInflater.inflate(R.layout.schedule_row, null);

			holder = new ViewHolder();
			holder.tvTime1 = (TextView) v.findViewById(R.id.sch_time1);
			holder.tvTime2 = (TextView) v.findViewById(R.id.sch_time2);
			holder.tvCrsName = (TextView) v.findViewById(R.id.sch_crsName);
			holder.tvRoomNum = (TextView) v.findViewById(R.id.sch_roomNum);
			holder.tvStaffName = (TextView) v.findViewById(R.id.sch_staffName);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		String time = sch.getPeriod().getTime();
		// Splitting on "-" turns "8:30 - 9:15" into the trimmed start "8:30" and end "9:15".
		String[] strTime = time.split("-");

		if(strTime.length > 0){
			holder.tvTime1.setText(strTime[0].trim());
		}

		if(strTime.length > 1){
			holder.tvTime2.setText(strTime[1].trim());
		}

		// Empty fields are written as a single space, which also overwrites text left by a
		// recycled row.
		if(!("".equals(sch.getCourseName().trim()))){
			holder.tvCrsName.setText(sch.getCourseName().trim());
		}else{
			holder.tvCrsName.setText(" ");
		}

		if(!"".equals(sch.getRoomNum().trim())){
			holder.tvRoomNum.setText(context.getResources().getString(R.string.room_label)+" "+sch.getRoomNum().trim());
		}else
		{
			holder.tvRoomNum.setText(" ");
		}

		// With no staff the field is reset to a blank, so a recycled row does not keep the previous
		// teacher's name.
		if(sch.getStaff() !=  null)
		{
			String firstName = sch.getStaff().getFirstName().trim();
			String lastName = sch.getStaff().getLastName().trim();

			// Staff whose first and last names are both blank get a single space instead of a
			// formatted name.
			if("".equals(firstName) && "".equals(lastName))
			{
				holder.tvStaffName.setText(" ");
			}else{

				holder.tvStaffName.setText(Staff.getName(this.generalSettings.getSelectedNameView(),sch.getStaff()));
			}
		}else
		{
			holder.tvStaffName.setText(" ");
		}

		LinearLayout timeLayout = (LinearLayout)v.findViewById(R.id.timeLayout);
		LinearLayout courseLayout =(LinearLayout)v.findViewById(R.id.courseLayout);

		//check current rotation day
		if(scheduleSettings.getCurrRotationday().equals(dayName))
		{
			//current row is highlighted
			if(currentPeriod(sch.getPeriod().getTime(), position))
			{
				timeLayout.setBackgroundResource(R.drawable.lang_stripactive);
				courseLayout.setBackgroundResource(R.drawable.highlight_strip);
			}
			else //othercases
			{
				timeLayout.setBackgroundResource(R.drawable.time_atrip);
				courseLayout.setBackgroundResource(R.drawable.lang_strip);
			}
		}else
		{
			timeLayout.setBackgroundResource(R.drawable.time_atrip);
			courseLayout.setBackgroundResource(R.drawable.lang_strip);
		}
		return v;
	}

	/**
	 * Caches a row's TextViews so getView skips repeated findViewById calls on recycled rows.
	 */
	static class ViewHolder {
		TextView tvTime1;
		TextView tvTime2;
		TextView tvCrsName;
		TextView tvRoomNum;
		TextView tvStaffName;
	}

	/**
	 * Turns each "h:mm" into decimal hours and adds 12 to hours 1 through 5, so "1:30" becomes
	 * 13.5. The current clock time is measured the same way, so 13:45 becomes 13.75. For "12:50 -
	 * 1:35" the period runs from about 12.83 to 13.58, and it matches at 13:10 (13.17). Times
	 * without a colon, or with non-numeric parts, return false.
	 */
	private boolean currentPeriod(String time, int position) {

		String[] strTime = time.split("-");
		boolean result = false;
		try {
			if (strTime.length > 1) {

				Calendar c = Calendar.getInstance();
				Double baseTime = c.get(Calendar.HOUR_OF_DAY)
						+ ((double) c.get(Calendar.MINUTE) / 60);

				String[] startTiming = strTime[0].split(":");

				if(startTiming.length > 1){
					Double startTime = 0.0;
					startTime = Double.valueOf(Integer.valueOf(startTiming[0].trim()));

					if(startTime > 0 && startTime < 6){
						startTime += 12;
					}

					startTime += (Double.valueOf(Integer.valueOf(startTiming[1].trim())) / 60);

					String[] endTiming = strTime[1].split(":");

					if(endTiming.length > 1){
						Double endTime = 0.0;
						endTime = Double.valueOf(Integer.valueOf(endTiming[0].trim()));

						if(endTime > 0 && endTime < 6){
							endTime += 12;
						}

						endTime += (Double.valueOf(Integer.valueOf(endTiming[1].trim())) / 60);

						//check if it is last period and time is greater than start time
						if(baseTime > startTime 
								&& (baseTime < endTime 
										|| position == schedules.size() -1)){
							result = true;
						} else if(baseTime > startTime
								&& position != schedules.size() -1){
							result = false;
						}
					}
				}
			}
		} catch (NumberFormatException  exception) {	
			// A part that will not parse as an integer only logs, and the row is not highlighted.
			exception.printStackTrace();
		}

		return result;
	}
}
