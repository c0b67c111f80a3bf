/*
 * Stores disciplinary actions in two SQLite tables: Action_Codes holds the catalogue of codes with
 * their penalties, and Incident_Action links an incident reference number to an action id and a
 * date, with every row tagged by a school id. getActionCodes lazily fills a static map with the
 * current school's codes, which loadActions and getActionForInfraction then look up;
 * clearActionCodes drops that map so the next read queries again. An Action carries the
 * Incident_Action row id once save, loadActions or setRowId has set it, and delete and updateDate
 * find their row by it.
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
import java.util.LinkedHashMap;

public class Action {

	/**
	 * Used by updateDate to match SQLite's rowid column; delete writes the same column name
	 * inline.
	 */
	private static final String ROWID = "rowid";
	private static final String TABLE_INCIDENT_ACTION = "Incident_Action";
	private static final String ID = "id";
	private static final String INCIDENT_REF_NO = "incident_ref_no";
	private static final String ACTION_ID = "action_id";
	private static final String DATE = "date";

	private static final String SCHOOLID = "school_id";

	private static final String TABLE_ACTION_CODES = "Action_Codes";
	private static final String CODE = "code";

	private static final String DESCRIPTION = "description";

	private static final String PENALTY_ID = "penalty_id";
	private static final String PENALTY_AMOUNT = "penalty_amount";

	/**
	 * Action code id; it is stored as action_id in Incident_Action rows and is the key of the
	 * cached map.
	 */
	private long id;
	/**
	 * Row id of the Incident_Action record; stays -1 until save, loadActions or setRowId sets it.
	 */
	private long rowId;
	private String incidentId;
	private long studentId;
	private String code;
	private String name;
	private String description;
	private String date;
	private long penalty_id;
	private double penalty_amount;

	/**
	 * Cache of the current school's action codes keyed by id; it is null until getActionCodes runs
	 * and again after clearActionCodes.
	 */
	private static HashMap<Long, Action> actionCodes = null;

	public Action() {
		initialize();
	}

	/**
	 * Writes every action of the incident into Action_Codes inside one transaction, then nulls the
	 * entries of the incident's action list, so that list holds only nulls afterwards; a null
	 * incident does nothing.
	 */
	public static void saveActionCodes(Context context, Incident discipline,
			int schoolId) {

		if (discipline == null) {
			return;
		}

		ArrayList<Action> actions = discipline.getActions();
		if (actions != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			try {
				db.beginTransaction();

				ContentValues values;
				for (int i = 0; i < actions.size(); i++) {
					Action action = actions.get(i);
					values = new ContentValues();
					values.put(ID, action.getId());
					values.put(CODE, action.getCode());
					values.put(DESCRIPTION, action.getDescription());
					values.put(SCHOOLID, schoolId);
					values.put(PENALTY_ID, action.getPenalty_id());
					values.put(PENALTY_AMOUNT, action.getPenalty_amount());

					// A row that collides with an existing one on a unique constraint replaces it,
					// so saving the same codes again does not fail.
					db.insertWithOnConflict(TABLE_ACTION_CODES, null, values,
							SQLiteDatabase.CONFLICT_REPLACE);
				}
				// Only reached when every insert ran; endTransaction in the finally block rolls
				// the batch back if any insert threw.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		clearList(actions);
		System.gc();
	}

	/**
	 * Sets each slot to null but keeps the list's size, so callers still see the same number of
	 * elements.
	 */
	private static void clearList(ArrayList<Action> actions) {
		if (actions != null) {
			for (int i = 0; i < actions.size(); i++) {
				actions.set(i, null);
			}
		}
	}

	/**
	 * Adds one Incident_Action row for each action of each incident in a single transaction;
	 * incidents whose action list is null are skipped and a null list writes nothing.
	 */
	public static void saveIncidentActions(Context context,
			ArrayList<Incident> discipline, int schoolId) {
		if (discipline != null) {
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			try {
				db.beginTransaction();
				ContentValues values;
				for (int i = 0; i < discipline.size(); i++) {
					ArrayList<Action> actions = discipline.get(i).getActions();
					if (actions != null) {
						for (int j = 0; j < actions.size(); j++) {
							Action action = actions.get(j);
							values = new ContentValues();
							values.put(INCIDENT_REF_NO, action.getIncidentId());
							values.put(ACTION_ID, action.getId());
							values.put(DATE, action.getDate());
							values.put(SCHOOLID, schoolId);
							db.insertWithOnConflict(TABLE_INCIDENT_ACTION,
									null, values,
									SQLiteDatabase.CONFLICT_REPLACE);
						}
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Defaults: -1 marks ids as unset, text fields are empty and the penalty amount is zero.
	 */
	private void initialize() {
		id = -1;
		rowId = -1;
		incidentId = "";
		studentId = -1;
		code = "";
		name = "";
		description = "";
		date = "";
		penalty_id = -1;
		penalty_amount = 0.00;
	}

	/**
	 * The repeat count comes from the matching infraction in the student's list and stays 0 when
	 * none matches; it selects one of the underscore-separated codes, and the result is null if
	 * that code is not in the cached map.
	 */
	public static Action getActionForInfraction(Context context,
			Infraction infraction, Student student) {
		ArrayList<Infraction> infractions = Infraction.getInfractionsForStudent(
				context, student);
		long repeatCount = 0;
		for (int i = 0; i < infractions.size(); i++) {
			if (infraction.getId() == infractions.get(i).getId()) {
				repeatCount = infractions.get(i).getRepeatCount();
				break;
			}
		}

		// Example: action codes "3_7_9" with repeat count 1 give code 7, and repeat count 5 runs
		// past the end and falls back to 9; Long.parseLong throws NumberFormatException for a part
		// that is not a number.
		String[] codes = infraction.getAction_codes().split("_");
		HashMap<Long, Action> actionsCodes = getActionCodes(context);

		Action action = null;

		// Pick the action matching the repeat count, falling back to the last one
		for (int i = 0; i < codes.length; i++) {
			if (i == repeatCount) {
				action = actionsCodes.get(Long.parseLong(codes[i]));
				break;
			} else if (i == codes.length - 1) {
				action = actionsCodes.get(Long.parseLong(codes[i]));
			}
		}

		return action;
	}

	/**
	 * Dropping the map reference makes the next getActionCodes query the database again, which is
	 * needed after the current school changes because the cache holds only the school that was
	 * current when it loaded.
	 */
	public static void clearActionCodes() {
		if (actionCodes != null) {
			ArrayList<Action> actions = new ArrayList<Action>(
					actionCodes.values());
			for (int i = 0; i < actions.size(); i++) {
				actions.set(i, null);
			}
			actionCodes = null;
		}
	}

	/**
	 * Loads once, on the first call, with the current school's rows sorted by description; the
	 * LinkedHashMap keeps that order when iterated, and only id, description and the penalty
	 * fields are filled, leaving code empty.
	 */
	public static HashMap<Long, Action> getActionCodes(Context context) {

		if (actionCodes == null) {
			actionCodes = new LinkedHashMap<Long, Action>();

			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

			String query = SCHOOLID + " = " + Utility.getCurrentSchoolId(context);

			Cursor cursor = db.query(TABLE_ACTION_CODES, new String[] { ID,
					DESCRIPTION, PENALTY_ID, PENALTY_AMOUNT }, query, null,
					null, null, DESCRIPTION);

			// On an empty result isAfterLast is already true, so the loop is skipped and the map
			// stays empty but is no longer null.
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				Action action = new Action();
				action.setId(cursor.getLong(cursor.getColumnIndex(ID)));
				action.setDescription(cursor.getString(cursor
						.getColumnIndex(DESCRIPTION)));

				action.setPenalty_id(cursor.getLong(cursor
						.getColumnIndex(PENALTY_ID)));

				action.setPenalty_amount(cursor.getDouble(cursor
						.getColumnIndex(PENALTY_AMOUNT)));

				actionCodes.put(action.getId(), action);
				cursor.moveToNext();
			}
			cursor.close();
		}

		return actionCodes;
	}

	/**
	 * Replaces the incident's action list with its Incident_Action rows for the current school,
	 * bound through the ref number parameter, each merged with its cached code; rows whose
	 * action_id is missing from the cache are left out.
	 */
	public static void loadActions(Context context, Incident incident) {
		ArrayList<Action> actions = new ArrayList<Action>();
		HashMap<Long, Action> actionCodes = Action.getActionCodes(context);

		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

		String query = INCIDENT_REF_NO + "=? AND " + SCHOOLID + " = "
				+ Utility.getCurrentSchoolId(context);

		Cursor cursor = db.query(TABLE_INCIDENT_ACTION, new String[] { ID,
				ACTION_ID, DATE }, query,
				new String[] { String.valueOf(incident.getIncidentRefNo()) },
				null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			long actionId = cursor
					.getLong(cursor.getColumnIndex(ACTION_ID));
			// Each hit is copied into a new Action, so the row-specific date and row id never
			// change the shared cached entry.
			Action infactionCode = actionCodes.get(actionId);
			if (infactionCode != null) {
				Action action = new Action();
				action.setId(infactionCode.getId());
				action.setDescription(infactionCode.getDescription());
				action.setPenalty_id(infactionCode.getPenalty_id());
				action.setPenalty_amount(infactionCode.getPenalty_amount());
				// The row's id column becomes rowId, which delete and updateDate later match
				// against rowid.
				action.setRowId(cursor.getLong(cursor
						.getColumnIndex(ID)));
				action.setDate(cursor.getString(cursor
						.getColumnIndex(DATE)));
				action.setIncidentId(incident.getIncidentRefNo());
				actions.add(action);
			}
			cursor.moveToNext();
		}
		cursor.close();
		incident.setActions(actions);
	}

	/**
	 * Gathers the actions already attached to each of the student's incidents; it runs no query of
	 * its own, so incidents must have their actions loaded first.
	 */
	public static ArrayList<Action> getActionsForStudent(Context context,
			Student student) {
		ArrayList<Action> actions = new ArrayList<Action>();
		ArrayList<Incident> discipline = student.getDiscipline(context)
				.getIncidents();
		for (int i = 0; i < discipline.size(); i++) {
			actions.addAll(discipline.get(i).getActions());
		}

		return actions;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getIncidentId() {
		return incidentId;
	}

	public void setIncidentId(String incidentId) {
		this.incidentId = incidentId;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setStudentId(long studentId) {
		this.studentId = studentId;
	}

	public long getStudentId() {
		return studentId;
	}

	public void setPenalty_id(long penalty_id) {
		this.penalty_id = penalty_id;
	}

	public long getPenalty_id() {
		return penalty_id;
	}

	public void setPenalty_amount(double penalty_amount) {
		this.penalty_amount = penalty_amount;
	}

	public double getPenalty_amount() {
		return penalty_amount;
	}

	/**
	 * Always inserts a new row, so saving twice makes two rows; rowId takes the value insert
	 * returns, which is -1 when the insert fails.
	 */
	public void save(Context context) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		ContentValues values = new ContentValues();
		values.put(INCIDENT_REF_NO, incidentId);
		values.put(ACTION_ID, id);
		values.put(DATE, date);
		values.put(SCHOOLID, Utility.getCurrentSchoolId(context));
		rowId = db.insert(TABLE_INCIDENT_ACTION, null, values);
	}

	/**
	 * Deletes the single row named by rowId within the current school.
	 */
	public void delete(Context context) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		String query = "rowid=" + rowId + " AND " + SCHOOLID + " = " + Utility.getCurrentSchoolId(context);
		db.delete(TABLE_INCIDENT_ACTION, query, null);
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public long getRowId() {
		return rowId;
	}

	/**
	 * Rewrites only the date of the row named by rowId within the current school; the other
	 * columns stay as stored.
	 */
	public void updateDate(Context context) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
		ContentValues values = new ContentValues();
		values.put(DATE, date);
		String query = ROWID + " = '" + rowId + "' AND " + SCHOOLID + " = " + Utility.getCurrentSchoolId(context);
		db.update(TABLE_INCIDENT_ACTION, values, query, null);
	}
}
