/*
 * Keeps served codes, and the links between incidents and those codes, in the SQLite tables
 * Served_Codes and Incident_ServedList, scoped by school id. getServedCodes loads the current
 * school's codes once into a static map keyed by id. loadServedActions matches an incident's link
 * rows against that map to build the incident's action list, each entry a new Served object that
 * carries the link's date. The save methods write either code definitions or link rows in one
 * transaction, replacing rows on conflict, and clearServedCodes drops the cache so the next lookup
 * reloads.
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

public class Served {
	private static final String TABLE_SERVED_CODES = "Served_Codes";
	private static final String TABLE_INCIDENT_SERVEDLIST = "Incident_ServedList";

	private static final String ID = "id";
	private static final String CODE = "code";
	private static final String DESCRIPTION = "description";
	private static final String PENALTY_ID = "penalty_id";
	private static final String PENALTY_AMOUNT = "penalty_amount";
	private static final String SCHOOLID = "school_id";
	private static final String INCIDENT_REF_NO = "incident_ref_no";
	private static final String SERVED_ID = "served_id";
	private static final String DATE = "date";

	/**
	 * Null until getServedCodes first runs; it then holds the codes of the school that was current
	 * at that call until clearServedCodes resets it.
	 */
	private static HashMap<Long, Served> servedCodes;

	/**
	 * Nulls the entries of a copy of the values and then drops the map, so the next getServedCodes
	 * call rereads the table.
	 */
	public static void clearServedCodes() {
		if (servedCodes != null) {
			ArrayList<Served> a = new ArrayList<Served>(servedCodes.values());
			for (int i = 0; i < a.size(); i++) {
				a.set(i, null);
			}
			servedCodes = null;
		}
	}

	/**
	 * Builds the map only when it is null, so codes saved later by saveServedCodes are not seen
	 * until clearServedCodes runs. The code column is not read, so cached entries keep an empty
	 * code. A repeated id overwrites the earlier entry.
	 */
	public static HashMap<Long, Served> getServedCodes(Context context) {
		if (servedCodes == null) {
			servedCodes = new HashMap<Long, Served>();
			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
			String where = SCHOOLID + " = " + Utility.getCurrentSchoolId(context);
			Cursor cursor = sqLiteDatabase.query(TABLE_SERVED_CODES, new String[] { ID, DESCRIPTION, PENALTY_ID, PENALTY_AMOUNT }, where, null, null, null, null);
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				Served served = new Served();
				served.setId(cursor.getLong(cursor.getColumnIndex(ID)));
				served.setDescription(cursor.getString(cursor.getColumnIndex(DESCRIPTION)));
				served.setPenalty_id(cursor.getLong(cursor.getColumnIndex(PENALTY_ID)));
				served.setPenalty_amount(cursor.getDouble(cursor.getColumnIndex(PENALTY_AMOUNT)));
				servedCodes.put(served.getId(), served);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return servedCodes;
	}

	/**
	 * Writes one Incident_ServedList row per served action of every incident, all in one
	 * transaction. Incidents with a null action list are skipped, and a row that conflicts with an
	 * existing one is replaced.
	 */
	public static void saveIncidentServedActions(Context context, ArrayList<Incident> incidents, int schoolId) {
		if (incidents != null) {
			SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
			try {
				sqLiteDatabase.beginTransaction();

				for (int i = 0; i < incidents.size(); i++) {
					ArrayList<Served> actions = incidents.get(i).getServedActions();
					if (actions != null) {
						for (int j = 0; j < actions.size(); j++) {
							Served action = actions.get(j);
							ContentValues cv = new ContentValues();
							cv.put(INCIDENT_REF_NO, action.getIncidentId());
							cv.put(SERVED_ID, action.getId());
							cv.put(DATE, action.getDate());
							cv.put(SCHOOLID, schoolId);
							sqLiteDatabase.insertWithOnConflict(TABLE_INCIDENT_SERVEDLIST, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
						}
					}
				}
				sqLiteDatabase.setTransactionSuccessful();
			} finally {
				sqLiteDatabase.endTransaction();
			}
		}
	}

	/**
	 * Stores each action of the incident as a code definition in Served_Codes, then nulls every
	 * entry of the incident's action list, so those actions cannot be read from the incident
	 * afterwards. Nothing happens for a null incident.
	 */
	public static void saveServedCodes(Context context, Incident incident, int schoolId) {
		if (incident != null) {
			ArrayList<Served> actions = incident.getServedActions();
			if (actions != null) {
				SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
				try {
					sqLiteDatabase.beginTransaction();

					for (int i = 0; i < actions.size(); i++) {
						Served action = actions.get(i);
						ContentValues cv = new ContentValues();
						cv.put(ID, action.getId());
						cv.put(CODE, action.getCode());
						cv.put(DESCRIPTION, action.getDescription());
						cv.put(SCHOOLID, schoolId);
						cv.put(PENALTY_ID, action.getPenalty_id());
						cv.put(PENALTY_AMOUNT, action.getPenalty_amount());
						sqLiteDatabase.insertWithOnConflict(TABLE_SERVED_CODES, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
					}
					sqLiteDatabase.setTransactionSuccessful();
				} finally {
					sqLiteDatabase.endTransaction();
				}
			}
			clearList(actions);
			System.gc();
		}
	}

	private static void clearList(ArrayList<Served> a) {
		if (a != null) {
			for (int i = 0; i < a.size(); i++) {
				a.set(i, null);
			}
		}
	}

	private long id;
	/**
	 * Holds the incident's reference number, set from getIncidentRefNo in loadServedActions.
	 */
	private String incidentId;
	private String code;
	private String description;
	private long penalty_id;
	private double penalty_amount;
	private String date;

	public Served() {
		initialize();
	}

	/**
	 * Unset ids are -1, text fields are empty strings and the amount is 0.
	 */
	private void initialize() {
		id = -1;
		incidentId = "";
		code = "";
		description = "";
		penalty_id = -1;
		penalty_amount = 0;
		date = "";
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code
	 *            the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the penalty_id
	 */
	public long getPenalty_id() {
		return penalty_id;
	}

	/**
	 * @param penalty_id
	 *            the penalty_id to set
	 */
	public void setPenalty_id(long penalty_id) {
		this.penalty_id = penalty_id;
	}

	/**
	 * @return the penalty_amount
	 */
	public double getPenalty_amount() {
		return penalty_amount;
	}

	/**
	 * @param penalty_amount
	 *            the penalty_amount to set
	 */
	public void setPenalty_amount(double penalty_amount) {
		this.penalty_amount = penalty_amount;
	}

	public void setIncidentId(String incidentId) {
		this.incidentId = incidentId;
	}

	public String getIncidentId() {
		return incidentId;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	/**
	 * Replaces the incident's served actions with those linked to its reference number at the
	 * current school. Each action copies the id, description and penalty data from the cached
	 * code, so later changes to it leave the cache alone, and takes its date from the link row.
	 * Link rows whose served id is not in the cache are skipped.
	 */
	public static void loadServedActions(Context context, Incident incident) {
		ArrayList<Served> servedActions = new ArrayList<Served>();
		HashMap<Long, Served> servedCodes = Served.getServedCodes(context);
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);

		String where = INCIDENT_REF_NO + "=?" + " AND " + SCHOOLID + " = " + Utility.getCurrentSchoolId(context);
		Cursor cursor = sqLiteDatabase.query(TABLE_INCIDENT_SERVEDLIST, new String[] { SERVED_ID, DATE }, where, new String[] { String.valueOf(incident.getIncidentRefNo()) }, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			Served servedOriginal = servedCodes.get(cursor.getLong(cursor.getColumnIndex(SERVED_ID)));
			if (servedOriginal != null) {
				Served served = new Served();
				served.setId(servedOriginal.getId());
				served.setDescription(servedOriginal.getDescription());
				served.setPenalty_id(servedOriginal.getPenalty_id());
				served.setPenalty_amount(servedOriginal.getPenalty_amount());
				served.setDate(cursor.getString(cursor.getColumnIndex(DATE)));
				served.setIncidentId(incident.getIncidentRefNo());
				servedActions.add(served);
			}
			cursor.moveToNext();
		}
		cursor.close();

		incident.setServedActions(servedActions);
	}

	/**
	 * Collects the served actions of all the student's incidents into one list, in incident order;
	 * the entries are the incidents' own objects, not copies.
	 */
	public static ArrayList<Served> getServedActionsForStudent(Context context, Student student) {
		ArrayList<Served> servedActions = new ArrayList<Served>();
		ArrayList<Incident> incidents = student.getDiscipline(context).getIncidents();
		for (int i = 0; i < incidents.size(); i++) {
			servedActions.addAll(incidents.get(i).getServedActions());
		}

		return servedActions;
	}
}
