/*
 * Stores penalty codes per school in the local SQLite table and keeps an in-memory map from
 * penalty id to Penalty, which loads on first use. savePenaltyCodes writes an incident's penalties
 * into that table. getTotalAndPendingActions reuses the cached Penalty objects and fills in each
 * one's totals for a given student. It resets every amount to zero, adds the amount of each
 * matching action to the total and to the pending amount, and then subtracts the matching served
 * amounts from the pending one. The cache does not change after a save or when the current school
 * changes until clearPenaltyCodes drops it.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class Penalty
{
	private static final String TABLE_PENALTY_CODES = "Penalty_Codes";
	private static final String DESCRIPTION = "description";
	private static final String CODE = "code";
	private static final String ID = "id";
	private static final String SCHOOLID = "school_id";
	
	private long id;
	private String code;
	private String description;
	private double totalAmount;
	private double pendingAmount;
	
	private static HashMap<Long, Penalty> penaltyCodes;
	
	public Penalty()
	{
		initialize();
	}

	
	/**
	 * Writes each penalty's id, code and description under schoolID, all in one transaction, using
	 * CONFLICT_REPLACE so that an existing row with the same key is overwritten. endTransaction in
	 * the finally block commits only when setTransactionSuccessful was reached and otherwise rolls
	 * back. The list from the incident then has every slot set to null, though its size stays the
	 * same.
	 */
	public static void savePenaltyCodes(Context context, Incident incident, int schoolID)
	{
		if(incident != null)
		{
			ArrayList<Penalty> penalties = incident.getPenalties();
			if(penalties != null)
			{
				SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
				try
				{
					database.beginTransaction();			
					for(int i = 0; i < penalties.size(); i ++) 
					{
						Penalty penalty = penalties.get(i);
						ContentValues initialValues = new ContentValues();
						initialValues.put(ID, penalty.getId());
						initialValues.put(CODE, penalty.getCode());
						initialValues.put(DESCRIPTION, penalty.getDescription());
						initialValues.put(SCHOOLID, schoolID);
						database.insertWithOnConflict(TABLE_PENALTY_CODES, null, initialValues, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
					}				
					database.setTransactionSuccessful();
				}
				finally
				{
					database.endTransaction();				
				}			
			}
			clearList(penalties);
			System.gc();
		}		
	}	
	
	/**
	 * Sets each slot to null instead of removing it, so the list keeps its length; null lists are
	 * ignored.
	 */
	private static void clearList(ArrayList<Penalty> list)
	{
		if(list != null)
		{
			for(int i = 0; i < list.size(); i++)
			{
				list.set(i, null);
			}
		}
	}
	
	/**
	 * Defaults shared by every new Penalty: id -1, empty code and description, and zero amounts.
	 */
	private void initialize() 
	{
		id = -1;
		code = "";
		description = "";
		totalAmount = 0;
		pendingAmount = 0;	
		
	}	
	public long getId()
	{
		return id;
	}
	
	public void setId(long rowId)
	{
		id = rowId;
	}

	public String getCode()
	{
		return code;
	}
	
	public void setCode(String code)
	{
		this.code = code;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String desc)
	{
		this.description = desc;
	}
	
	public void setTotalAmount(double amount)
	{
		this.totalAmount = amount;
	}
	
	public double getTotalAmount()
	{
		return this.totalAmount;
	}

	public void setPendingAmount(double amount)
	{
		this.pendingAmount = amount;
	}

	public double getPendingAmount()
	{
		return this.pendingAmount;
	}

	/**
	 * Drops the cached map so that the next getPenaltyCodes call queries the table again; Penalty
	 * objects already handed out keep their values.
	 */
	public static void clearPenaltyCodes()
	{
		ArrayList<Penalty> penaltyList;
		if(penaltyCodes != null)
		{
			penaltyList = new ArrayList<Penalty>(penaltyCodes.values());
			clearList(penaltyList);
			penaltyCodes = null;
		}
	}

	/**
	 * On first call this loads every row whose school_id equals the current school id and builds
	 * the map keyed by id. Only id and description are read, so code stays an empty string on the
	 * cached objects. Later calls return the same map whatever the current school is.
	 */
	public static HashMap<Long, Penalty> getPenaltyCodes(Context context)
	{
		if(penaltyCodes == null)
		{
			penaltyCodes = new HashMap<Long, Penalty>();
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			String where = SCHOOLID + " = " + Utility.getCurrentSchoolId(context);
			Cursor cursor = db.query(TABLE_PENALTY_CODES, new String[]{ID, DESCRIPTION}, where, null, null, null, null);
			cursor.moveToFirst();			
			while(!cursor.isAfterLast())
			{
				Penalty penalty = new Penalty();
				penalty.setId(cursor.getLong(cursor.getColumnIndex(ID)));
				penalty.setDescription(cursor.getString(cursor.getColumnIndex(DESCRIPTION)));
				penaltyCodes.put(penalty.getId(), penalty);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return penaltyCodes;
	}


	/**
	 * Returns the shared cached map after writing this student's amounts into its entries, so the
	 * amounts from the previous call are overwritten. Example: actions for penalty 5 with amounts
	 * 3 and 2 and one served entry of 1 give a total of 5 and a pending amount of 4.
	 */
	public static HashMap<Long, Penalty> getTotalAndPendingActions(Context context, Student student)
	{
		HashMap<Long, Penalty> penalties = getPenaltyCodes(context);
		ArrayList<Penalty> penaltyList = new ArrayList<Penalty>(penalties.values());
		clearPenaltyAmounts(penaltyList);
		ArrayList<Action> actionList = Action.getActionsForStudent(context, student);
		ArrayList<Served> servedActions = Served.getServedActionsForStudent(context, student);
		updateTotalActionAmount(penaltyList, actionList);
		updatePendingActionAmount(penaltyList, actionList, servedActions);
		return penalties;
	}


	/**
	 * Needed because the cached objects still hold the sums from the previous call; without the
	 * reset, totals would keep adding up across students.
	 */
	private static void clearPenaltyAmounts(ArrayList<Penalty> penalties)
	{
		for(int i = 0; i < penalties.size(); i++)
		{
			Penalty p = penalties.get(i);
			p.setTotalAmount(0);
			p.setPendingAmount(0);
		}
	}


	/**
	 * Pending amount is the sum of matching actions minus the sum of matching served entries,
	 * matched by penalty id. It can go below zero if the served amounts are larger. Each penalty
	 * scans both lists in full.
	 */
	private static void updatePendingActionAmount(ArrayList<Penalty> penalties, ArrayList<Action> actionList, ArrayList<Served> servedActions)
	{
		for(int i = 0; i < penalties.size(); i++)
		{
			Penalty p = penalties.get(i);
			for(int j = 0; j < actionList.size(); j++)
			{
				Action a = actionList.get(j);
				if(a.getPenalty_id() == p.getId())
				{
					p.setPendingAmount(p.getPendingAmount() + a.getPenalty_amount());
				}
			}
			for(int j = 0; j < servedActions.size(); j++)
			{
				Served s = servedActions.get(j);
				if(s.getPenalty_id() == p.getId())
				{
					p.setPendingAmount(p.getPendingAmount() - s.getPenalty_amount());
				}
			}
		}
	}


	/**
	 * Adds to the total the penalty_amount of each action whose penalty id equals this penalty's
	 * id; actions whose id matches no cached penalty are not counted.
	 */
	private static void updateTotalActionAmount(ArrayList<Penalty> penalties, ArrayList<Action> actionList)
	{
		for(int i = 0; i < penalties.size(); i++)
		{
			Penalty p = penalties.get(i);
			for(int j = 0; j < actionList.size(); j++)
			{
				Action a = actionList.get(j);
				if(a.getPenalty_id() == p.getId())
				{
					p.setTotalAmount(p.getTotalAmount() + a.getPenalty_amount());
				}
			}
		}
	}
}
