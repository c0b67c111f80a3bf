package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.R;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class that holds the all data belongs to Student <br/>
 * and Staff Schedule
 *
 */
public class Schedule
{
	/* Database Column names, values are defined as in the
	* Tables "Schedules" & "Staff" & "Section_Info" 
	*/
	//Schedules
	public static final String ID = "Id";
	public static final String DAYNAME = "DayName";
	public static final String PERIOD = "Period";
	public static final String PERIODORDER = "PeriodOrder";
	public static final String SCHOOL_ID = "school_id";
	private static final String ROTATIONID = "rotation_id";

	
	//Section_Grades
	public static final String SG_STUDENT_ID = "student_id";
	public static final String SG_SECTIONINFO_ID = "section_info_id";
	private static final String SG_WITHDRAW = "withdraw";
	
	//Section_Info
	public static final String SI_ID = "Id";
	public static final String SI_COURSENAME = "course_name";
	public static final String SI_ROOM = "room";
	public static final String SI_STAFF_ID = "staff_id";
	private static final String SI_QTR = "qtr";
	
	//Staff
	public static final String STF_ID = "Id";
	public static final String STF_FIRSTNAME = "firstname";
	public static final String STF_LASTNAME = "lastname";
	public static final String STF_MIDDLENAME = "middlename";

	
    //Table names
	public static final String TABLE_SECTION_GRADES = "Section_Grades";
	public static final String TABLE_SECTION_INFO = "Section_Info";
	public static final String TABLE_SCHEDULES = "Schedules";
	public static final String TABLE_STAFF = "Staff";
	public static final String TABLE_ROTATIONDAYS = "RotationDays";

	//Schedules column referencing Section_Info
	public static final String SECTIONINFO_ID = "SectionInfoId";
	
	//Schedules Table
	public static final String RD_ID = "Id";
	
	//Schedule characteristics
	private long sectionInfoID;
	private String dayName;
	private ScheduleTime period;
	private String periodOrder;
	private String courseName;
	private String roomNum;
	private Staff staff;	//Staff class
	
	private int rotation;
	
	//Stores the schedules of a student/staff
	private static ArrayList<Schedule> schedules;
	
	//Used for filtering the Quarters
	static final int Q1 = 1;
	static final int Q2 = 2;
	static final int Q3 = 3;
	static final int Q4 = 4;
	static final int S1 = 5;
	static final int S2 = 6;
	static final int ALL = 7;	
	
	/**
	 * Default Constructor
	 */
	public Schedule()
	{                                                                    
		super();
		initialize();		
	}
	
	/** 
	 * Initializes the members of the class
	 */
	private void initialize()
	{	
		sectionInfoID = -1;
		dayName = "";
		period = new ScheduleTime();
		periodOrder = "";
		courseName = "";
		roomNum = "";
		staff = new Staff();
		rotation = -1;
	}

	/**
	 * Returns Section Info id
	 * 
	 * @return sectionInfoID 
	 */
	public long getSectionInfoID()
	{
		return sectionInfoID;
	}

	/**
	 * Sets Section Info id
	 * 
	 * @param sectionInfoID Section Info id 
	 */
	public void setSectionInfoID(long sectionInfoID)
	{
		this.sectionInfoID = sectionInfoID;
	}
	
	/**
	 * Returns Day Name
	 * 
	 * @return dayName 
	 */
	public String getDayName()
	{
		return dayName;
	}
	
	/**
	 * Sets Day Name
	 * 
	 * @param dayName Day Name 
	 */

	public void setDayName(String dayName) 
	{
		this.dayName = dayName;
	}
	
	/**
	 * Returns Schedule time
	 * 
	 * @return period 
	 */
	public ScheduleTime getPeriod()
	{
		return period;
	}
	
	/**
	 * Sets Schedule time
	 * 
	 * @param period 
	 */
	public void setPeriod(ScheduleTime period)
	{
		this.period = period;
	}
	
	/**
	 * Returns Period Order
	 * 
	 * @return periodOrder 
	 */
	public String getPeriodOrder()
	{
		return periodOrder;
	}
	
	/**
	 * Sets Period Order
	 * 
	 * @param periodOrder Period Order
	 */

	public void setPeriodOrder(String periodOrder)
	{
		this.periodOrder = periodOrder;
	}
	
	/**
	 * Returns Course name
	 * 
	 * @return courseName 
	 */
	public String getCourseName()
	{
		return courseName;
	}
	
	/**
	 * Sets Course name
	 * 
	 *@param courseName Course name
	 */
	public void setCourseName(String courseName)
	{
		this.courseName = courseName;
	}
	
	/**
	 * Returns Room num
	 * 
	 * @return roomNum 
	 */
	public String getRoomNum() 
	{
		return roomNum;
	}
	
	/**
	 * Sets Room num
	 * 
	 * @param roomNum Room num
	 */
	public void setRoomNum(String roomNum)
	{
		this.roomNum = roomNum;
	}
	
	/**
	 * Returns Staff
	 * 
	 * @return staff
	 */
	public Staff getStaff()
	{
		return staff;
	}
	
	/**
	 * Sets Staff
	 * 
	 * @param staff
	 */
	public void setStaff(Staff staff)
	{
		this.staff = staff;
	}
	
	/**
	 * Fetches list of Schedule of a particular student and rotation
	 * 
	 * @param con context
	 * @param student student object
	 * @param rotationID a rotation ID
	 * 
	 * @return schedules list of schedules for the current student
	 * @throws ADPException 
	 * 
	 */
	public static ArrayList<Schedule> getSchedules(Context con,
			Student student, String rotationID) throws ADPException
	{	
		ScheduleSettings scheduleSettings = ScheduleSettings.getScheduleSettings(
				con, Utility.getCurrentSchoolId(con));
		// The maps are built for the current rotation from the settings, while the query filters
		// by the rotationID argument; the two are expected to refer to the same rotation.
		HashMap<Integer, String> rotationDaysMap = RotationDays.getRotationDaysMap(
				RotationDays.getRotationDays(con, scheduleSettings.getCurrRotation()));
		HashMap < Integer, ScheduleTime > scheduleTimeMap = ScheduleTime.getScheduleTimesMap(
				ScheduleTime.getScheduleTimes(con, scheduleSettings.getCurrRotation()));
		// Staff whose id is not in this map leave the schedule with a null staff rather than the
		// default empty Staff.
		HashMap<Long, Staff> staffCode = Staff.getStaffCodes(con);
		
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(con);
		
		String where = " WHERE SCH." + ROTATIONID +  " = " + 
				rotationID + " AND SCH." + SCHOOL_ID + " = " + Utility.getCurrentSchoolId(con) ;
		
		String selectQuery = prepareQtrFilter(con, scheduleSettings);
		
		// The static schedules field is replaced on each call, so a list returned earlier stays
		// intact but is no longer referenced here.
		schedules = new ArrayList<Schedule>();

		// The student id is bound through "?", but the quarter filter is placed inside the
		// Section_Grades join condition, so it narrows the Section_Info rows that join.
		Cursor cursor = db.rawQuery("SELECT " + DBHelper.getFieldNames("SCH." + SECTIONINFO_ID, "SCH." + DAYNAME, 
				"SCH." + PERIOD, "SCH." + PERIODORDER, "SI." + SI_COURSENAME, "SI." + SI_ROOM, "SI." + SI_STAFF_ID) + " FROM " + TABLE_SECTION_INFO + 
				" AS SI" + " INNER JOIN " + TABLE_SECTION_GRADES + " as SG ON (SG." + SG_STUDENT_ID + 
				" = ?) AND (SG." + SG_SECTIONINFO_ID + " = SI." + SI_ID +
				") AND (SG." + SG_WITHDRAW + " <> 'Y')" + selectQuery +
				" INNER JOIN "
				+ TABLE_SCHEDULES + " as SCH" + " ON (SCH." + SECTIONINFO_ID +
				" = SI." + SI_ID + ")" + where + " ORDER BY " + PERIODORDER,
				new String[] { Long.toString(student.getStudentId()) });

		if(cursor != null && cursor.moveToFirst()) 
		{
			do 
			{
				Schedule schedule = new Schedule();
				
				schedule.setSectionInfoID(cursor.getLong(cursor.getColumnIndex(SECTIONINFO_ID))) ;
				// DayName in Schedules is an integer that is looked up in the 1-based rotation
				// days map; a number with no matching key yields a null day name.
				schedule.setDayName(rotationDaysMap.get(cursor.getInt(cursor.getColumnIndex(DAYNAME))));
				schedule.setPeriod(scheduleTimeMap.get(cursor.getInt(cursor.getColumnIndex(PERIOD))));
				schedule.setPeriodOrder(cursor.getString(cursor.getColumnIndex(PERIODORDER))) ;
				schedule.setCourseName(cursor.getString(cursor.getColumnIndex(SI_COURSENAME))) ;
				schedule.setRoomNum(cursor.getString(cursor.getColumnIndex(SI_ROOM))) ;
				schedule.setStaff(staffCode.get(cursor.getLong(cursor.getColumnIndex(SI_STAFF_ID)))) ;

				schedules.add(schedule);
	
			} while(cursor.moveToNext());
		}
	
		cursor.close();
		return schedules;
	}
	
	/**
	 * Builds an extra SQL condition on the section quarter. A quarter also matches its semester
	 * and the whole year (for example Q2 allows 2, 5 and 7), and a semester also matches its two
	 * quarters (S2 allows 6, 3, 4 and 7). Any other setting returns "", which applies no filter.
	 */
	private static String prepareQtrFilter(Context con, ScheduleSettings scheduleSettings) 
	{
		String returnValue = "";
		if(con.getResources().getString(R.string.qtr1).equals(
				scheduleSettings.getIncludedSections())) 
		{
			returnValue = " AND (" + SI_QTR + " = " + Q1 + " OR " + SI_QTR + " = " +
					S1 + " OR " + SI_QTR + " = " + ALL + ")";
		}
		else if(con.getResources().getString(R.string.qtr2).equals(
				scheduleSettings.getIncludedSections())) 
		{
			returnValue = " AND (" + SI_QTR + " = " + Q2 + " OR " + SI_QTR + " = " +
					S1 + " OR " + SI_QTR + " = " + ALL + ")";
		}
		else if(con.getResources().getString(R.string.qtr3).equals(
				scheduleSettings.getIncludedSections())) 
		{
			returnValue = " AND (" + SI_QTR + " = " + Q3 + " OR " + SI_QTR + " = " +
					S2 + " OR " + SI_QTR + " = " + ALL + ")";
		}
		else if(con.getResources().getString(R.string.qtr4).equals(
				scheduleSettings.getIncludedSections())) 
		{
			returnValue = " AND (" + SI_QTR + " = " + Q4 + " OR " + SI_QTR + " = " +
					S2 + " OR " + SI_QTR + " = " + ALL + ")";
		}
		else if(con.getResources().getString(R.string.sem1).equals(
				scheduleSettings.getIncludedSections())) 
		{
			returnValue = " AND (" + SI_QTR + " = " + S1 + " OR " + SI_QTR + 
					" = " + Q1 + " OR " + SI_QTR + " = " + Q2 + " OR " + SI_QTR + " = " + ALL + ")" ;
		}
		else if(con.getResources().getString(R.string.sem2).equals(
				scheduleSettings.getIncludedSections())) 
		{
			returnValue = " AND (" + SI_QTR + " = " + S2 + " OR " + SI_QTR + 
					" = " + Q3 + " OR " + SI_QTR + " = " + Q4 + " OR " + SI_QTR + " = " + ALL + ")";
		}
		
		return returnValue;
	}

	/**
	 * Returns list of Schedule of a particular staff and rotation
	 * 
	 * @param con context
	 * @param staff staff object
	 * @param rotationID a rotation ID
	 * 
	 * @return schedules list of schedules for the current staff
	 * 
	 * @throws ADPException 
	 */
	public static ArrayList<Schedule> getStaffSchedules(Context con, Staff staff,
			String rotationID) throws ADPException
	{
		ScheduleSettings scheduleSettings = ScheduleSettings.getScheduleSettings(
				con, Utility.getCurrentSchoolId(con));
		HashMap<Integer, String> rotationDaysMap = RotationDays.getRotationDaysMap(
				RotationDays.getRotationDays(con, scheduleSettings.getCurrRotation()));
		HashMap < Integer, ScheduleTime > scheduleTimeMap = ScheduleTime.getScheduleTimesMap(ScheduleTime.getScheduleTimes(con,
				scheduleSettings.getCurrRotation()));
		
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(con);
		
		String selectQuery = prepareQtrFilter(con, scheduleSettings);
		// Here the quarter filter is appended to the WHERE clause, since there is no
		// Section_Grades join to hold it.
		String where = " WHERE SCH." + ROTATIONID +  " = " + rotationID + 
						" AND SCH." + SCHOOL_ID + " = " + Utility.getCurrentSchoolId(con) + 
						" AND SI." + SI_STAFF_ID + " = ?" + selectQuery ;
		
		schedules = new ArrayList<Schedule>();					

		Cursor cursor = db.rawQuery("SELECT " + DBHelper.getFieldNames("SCH." + SECTIONINFO_ID, 
				"SCH." + DAYNAME, "SCH." + PERIOD, "SCH." + PERIODORDER, "SI." + SI_COURSENAME, "SI." + SI_ROOM) + " FROM " + 
				TABLE_SECTION_INFO + " AS SI" + " INNER JOIN " + TABLE_SCHEDULES + 
				" as SCH" + " ON (SCH." + SECTIONINFO_ID + " = SI." + SI_ID + 
				")" + where + " ORDER BY " + PERIODORDER, 
				new String[] { Long.toString(staff.getId()) });
			
		if(cursor != null && cursor.moveToFirst()) 
		{	
			do 
			{			
				Schedule schedule = new Schedule();
					
				schedule.setSectionInfoID(cursor.getLong(cursor.getColumnIndex(SECTIONINFO_ID))) ;
				schedule.setDayName(rotationDaysMap.get(cursor.getInt(cursor.getColumnIndex(DAYNAME))));
				schedule.setPeriod(scheduleTimeMap.get(cursor.getInt(cursor.getColumnIndex(PERIOD))));
				schedule.setPeriodOrder(cursor.getString(cursor.getColumnIndex(PERIODORDER))) ;
				schedule.setCourseName(cursor.getString(cursor.getColumnIndex(SI_COURSENAME))) ;
				schedule.setRoomNum(cursor.getString(cursor.getColumnIndex(SI_ROOM))) ;
				
				schedules.add(schedule);		

			}while(cursor.moveToNext());
		}	
	
		cursor.close();
		return schedules;
	}
		
	/**
	 * This method returns schedules for a particular day in proper order
	 * 
	 * @param con context
	 * @param schedule list of schedules to place into the periods of the day
	 * @param dayName name of the day (important to decide order of periods)
	 * @param rotationID a rotation ID
	 * 
	 * @return schedules for a particular day in proper order
	 */
	public static ArrayList<Schedule> getSchedulesForDay(Context con,
			ArrayList<Schedule> schedule, String dayName, String rotationID)
	{
		ArrayList<ScheduleTime> scheduleTimes = ScheduleTime.getScheduleTimes(con,
				rotationID);
		ArrayList<Schedule> schedules = new ArrayList<Schedule>();
		
		for(int i = 0; i < scheduleTimes.size(); i++) 
		{
			// One placeholder per schedule time is made first, so the result always has exactly
			// one entry per period, in schedule-time order, even where nothing is scheduled.
			Schedule dummySchedule = new Schedule();
			dummySchedule.setPeriod(scheduleTimes.get(i));
			dummySchedule.setDayName(dayName);
			schedules.add(dummySchedule);
		}
		
		for(int j = 0; j < schedules.size(); j++) 
		{
			for (Schedule tempSchedule : schedule)
			{	
				// Each period takes the first matching schedule found in the input list; later
				// duplicates for the same day and period are ignored. The day name comparison
				// ignores case, and entries with a null day name or null period are skipped.
				if(tempSchedule.getDayName() != null && tempSchedule.getDayName()
						.equalsIgnoreCase(dayName) && tempSchedule.getPeriod() != null &&
						tempSchedule.getPeriod().getId().equals(schedules.get(j).getPeriod().getId())) 
				{
					schedules.set(j, tempSchedule);
					break;
				}
			}
		}
		
		return schedules;
	}
	
	/**
	 * Deletes schedules associated with the given schoolID from "Schedules"
	 * 
	 * @param context
	 * @param schoolID
	 */
	public static void delete(Context context, int schoolID) 
	{
		SQLiteDatabase objSchedulesDB = DBHelper.getSQLiteDatabase(context);
		String whereClause = SCHOOL_ID + " = " + schoolID;
		// Only Schedules is cleared here; RotationDays.delete also clears the RotationDays table.
		objSchedulesDB.delete(Schedule.TABLE_SCHEDULES, whereClause, null);
	}
	
	/**
	 * Inserts/Updates Schedules in the database
	 * 
	 * @param con
	 * @param schedules
	 * @throws ADPException 
	 */
	public static void save(Context con, ArrayList<Schedule> schedules,
			int schoolID) throws ADPException
	{	
		ContentValues values;
		if(schedules != null)
		{
			SQLiteDatabase objSchedulesDB = DBHelper.getSQLiteDatabase(con);

			try 
			{
				objSchedulesDB.beginTransaction();
	
				for (int i = 0; i < schedules.size(); i++)
				{
					Schedule objSchedule = schedules.get(i);
	
					values = new ContentValues();
		
					values.put(Schedule.SECTIONINFO_ID, objSchedule.getSectionInfoID());
					values.put(Schedule.DAYNAME, objSchedule.getDayName());
					// getPeriod must not be null here; a schedule built from a time missing from
					// the map would throw at this line.
					values.put(Schedule.PERIOD, objSchedule.getPeriod().getId());
					values.put(Schedule.PERIODORDER, objSchedule.getPeriodOrder());
					values.put(Schedule.SCHOOL_ID, schoolID);
					values.put(Schedule.ROTATIONID, objSchedule.getRotation());

					objSchedulesDB.insertWithOnConflict(TABLE_SCHEDULES, null, values,
							SQLiteDatabase.CONFLICT_REPLACE);
				}
				objSchedulesDB.setTransactionSuccessful();
			} 
			finally
			{
				objSchedulesDB.endTransaction();
			}
		}
		
		// As in RotationDays.save, the passed list is nulled in place, even when it came from the
		// static cache.
		clearList(schedules);
		System.gc();
	}

	/**
	 * Deletes the cached data
	 * 
	 * @param schedules
	 */
	private static void clearList(ArrayList<Schedule> schedules) 
	{
		if(schedules != null)
		{
			for (int i = 0; i < schedules.size(); i++) 
			{
				schedules.set(i, null);
			}
		}
	}
	
	/**
	 * Sets rotation
	 * 
	 * @param rotation
	 */
	public void setRotation(int rotation)
	{
		this.rotation = rotation;
	}
	
	/**
	 * Gets rotation
	 * 
	 * @return rotation
	 */
	public int getRotation() 
	{
		return rotation;
	}
	
}
