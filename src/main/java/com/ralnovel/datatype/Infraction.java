/*
 * Maps infractions between in-memory objects and two SQLite tables. One is a per-school code table
 * holding each infraction's description and up to six action codes. The other is a link table
 * tying infraction ids, with repeat counts, to incident reference numbers. The code table is read
 * once into a static map keyed by id, and loadInfractions uses that map to turn link rows into
 * Infraction objects attached to an Incident. Batch saves wrap their inserts in one transaction
 * with replace-on-conflict, while save and delete act on a single link row through its rowId.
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

public class Infraction {
	
	private static final String TABLE_INFRACTION_CODES = "Infraction_Codes";
	private static final String TABLE_INCIDENT_INFRACTION = "Incident_Infraction";
	
	/**
	 * SQLite's implicit row key; delete matches it against the stored rowId.
	 */
	private static final String ROWID = "rowid";
	private static final String ID = "id";
	private static final String DESCRIPTION = "description";
	/**
	 * Prefix only: a 1-based index is appended to reach action_id1 through action_id5 in the save
	 * and load loops.
	 */
	private static final String ACTION_ID = "action_id";
	private static final String ACTION_ID1 = "action_id1";
	private static final String ACTION_ID2 = "action_id2";
	private static final String ACTION_ID3 = "action_id3";
	private static final String ACTION_ID4 = "action_id4";
	private static final String ACTION_ID5 = "action_id5";
	private static final String ACTION_IDGT5 = "action_idgt5";
	private static final String SCHOOLID = "school_id";
	private static final String INCIDENT_REF_NO = "incident_ref_no";
	private static final String INFRACTION_ID = "infraction_id";
	private static final String REPEAT = "repeat";
	private static final String CODE = "code";
	
	/**
	 * Infraction code id, the key of the code table and of the cache map.
	 */
	private long id;
	/**
	 * Link-table row this instance was loaded from or saved as; -1 until known.
	 */
	private long rowId;
	private String code;
	private String name;
	private String date;
	private String incidentId;
	private long studentId;
	/**
	 * Action codes joined by "_"; the first five map to action_id1 through action_id5 and the
	 * sixth to action_idgt5.
	 */
	private String action_codes;
	private long repeatCount;
	
	/**
	 * Cache of the code table for the school that was current when it was first filled, keyed by
	 * id; null means not yet loaded or cleared.
	 */
	private static HashMap<Long, Infraction> infractionCodes;
	
	public Infraction() {
		initialize();
	}
	
	/**
	 * Nulls every slot but keeps the list's size, so anyone still holding the list sees null
	 * elements afterwards; a null list is ignored.
	 */
	private static void clearList(ArrayList<Infraction> infractions) {
		if(infractions == null) {
			return;
		}
		
		for(int i = 0; i < infractions.size(); i++) {
			infractions.set(i, null);
		}
	}
	
	/**
	 * Writes every infraction of every incident as a link row under the given schoolId, all in one
	 * transaction. Incidents whose infraction list is null are skipped, and a null incidents list
	 * writes nothing.
	 */
	public static void saveIncidentInfractions(Context context, ArrayList<Incident> incidents, int schoolId) {
		if(incidents == null) {
			return;
		}
		
		SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
		try {
			database.beginTransaction();
			for(int i = 0; i < incidents.size(); i++) {
				ArrayList<Infraction> infractions = incidents.get(i).getInfractions();
				if(infractions != null) {
					for(int j = 0; j < infractions.size(); j++) {
						Infraction infraction = infractions.get(j);
						ContentValues cv = new ContentValues();
						cv.put(INCIDENT_REF_NO, infraction.getIncidentId());
						cv.put(INFRACTION_ID, infraction.getId());
						cv.put(REPEAT, infraction.getRepeatCount());
						cv.put(SCHOOLID, schoolId);
						// With CONFLICT_REPLACE, a row that clashes with an existing one under the
						// table's constraints replaces it instead of failing the batch.
						database.insertWithOnConflict(TABLE_INCIDENT_INFRACTION, null, cv,
								SQLiteDatabase.CONFLICT_REPLACE);
					}				
				}
			}
			database.setTransactionSuccessful();
		}
		finally {
			// Runs even after an exception; if setTransactionSuccessful was not reached,
			// endTransaction rolls back every insert in the batch.
			database.endTransaction();
		}
	}
	
	/**
	 * Upserts the incident's infractions as code-table rows for schoolId, then nulls each slot of
	 * the list that getInfractions returned.
	 */
	public static void saveInfractionCodes(Context context, Incident incident, int schoolId) {
		if(incident == null) {
			return;
		}
		
		ArrayList<Infraction> codes = incident.getInfractions();
		
		if(codes != null) {
			SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
			try {
				database.beginTransaction();
				for(int i = 0; i < codes.size(); i++) {
					Infraction infractionCode = codes.get(i);
					ContentValues cv = new ContentValues();
					cv.put(ID, infractionCode.getId());
					cv.put(CODE, infractionCode.getCode());
					cv.put(DESCRIPTION, infractionCode.getName());
					cv.put(SCHOOLID, schoolId);
					if(infractionCode.getAction_codes() != null) {
						// Action codes are stored as "_"-separated values; the sixth goes into action_idgt5
						String[] actionCodes = infractionCode.getAction_codes().split("_");
						// For example "A_B_C_D_E_F" puts A through E in action_id1 through
						// action_id5 and F in action_idgt5; a shorter string such as "A_B" fills
						// only action_id1 and action_id2 in the ContentValues.
						for(int j = 0; j < actionCodes.length; j++) {
							if(j == 5) {
								cv.put(ACTION_IDGT5, actionCodes[j]);
							}
							else {
								cv.put(ACTION_ID + (j + 1), actionCodes[j]);
							}
						}
					}
					database.insertWithOnConflict(TABLE_INFRACTION_CODES, null, cv,
							SQLiteDatabase.CONFLICT_REPLACE);
				}
				database.setTransactionSuccessful();
			}
			finally {
				database.endTransaction();			
			}
		}
		
		// Also reached when codes is null, where clearList returns at once; System.gc only
		// requests a collection.
		clearList(codes);
		System.gc();
	}
	
    /**
     * Sentinel defaults: -1 for numeric ids and counts and empty strings for text, so a fresh
     * instance holds no nulls.
     */
    private void initialize() {
    	id  = -1;
    	rowId = -1;
    	incidentId = "";
    	studentId = -1;
    	code = "";
    	name = "";
    	date = "";
    	action_codes = "";
    	repeatCount = -1;
    }
    
	/**
	 * Replaces the incident's infraction list with one built from its link rows for the current
	 * school. Each row is matched by infraction_id against the cached code table, and rows with no
	 * matching code are dropped. Id, name and action codes come from the cached code; rowId and
	 * repeat come from the link row.
	 */
	public static void loadInfractions(Context context, Incident incident) {
		ArrayList<Infraction> incidentInfractions = new ArrayList<Infraction>();
		
		HashMap<Long, Infraction> empInfractions = getInfractionCodes(context);
		
		SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
		
		// The incident reference number is bound as an argument; the school id is inlined from
		// Utility.getCurrentSchoolId.
		String whereClause = INCIDENT_REF_NO + "=? AND "+SCHOOLID+" = "+Utility.getCurrentSchoolId(context);
		Cursor cursor = database.query(TABLE_INCIDENT_INFRACTION, new String[] { ID, INFRACTION_ID, REPEAT }, 
				whereClause, new String[] { String.valueOf(incident.getIncidentRefNo()) }, null, null, null);
		// On an empty result the cursor is already after the last row, so the loop body never
		// runs.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			long key = cursor.getLong(cursor.getColumnIndex(INFRACTION_ID));
			Infraction int_fraction= empInfractions.get(key);
			if(int_fraction != null) {	
				// A fresh object per row, so per-incident fields never change the shared cached
				// code instance.
				Infraction indicentInfraction = new Infraction();
				indicentInfraction.setId(int_fraction.getId());
				indicentInfraction.setName(int_fraction.getName());
				indicentInfraction.setAction_codes(int_fraction.getAction_codes());
				indicentInfraction.setRowId(cursor.getLong(cursor.getColumnIndex(ID)));
				indicentInfraction.setRepeatCount(cursor.getLong(cursor.getColumnIndex(REPEAT)));
				indicentInfraction.setIncidentId(incident.getIncidentRefNo());
				incidentInfractions.add(indicentInfraction);
			}
			cursor.moveToNext();
		}
		cursor.close();
		
		// Only the first infraction receives the incident's date; the others keep the empty
		// default.
		if(incidentInfractions.size() > 0) {
			incidentInfractions.get(0).setDate(incident.getDate());
		}
		
		incident.setInfractions(incidentInfractions);
	}
	
	/**
	 * Gathers the infractions of every incident in the student's discipline record into one flat
	 * list, in incident order.
	 */
	public static ArrayList<Infraction> getInfractionsForStudent(Context context, Student student) {
		ArrayList<Infraction> infractions = new ArrayList<Infraction>();
		
		ArrayList<Incident> incidents = student.getDiscipline(context).getIncidents();
		for(int i = 0; i < incidents.size(); i++) {
			infractions.addAll(incidents.get(i).getInfractions());
		}
		
		return infractions;
	}
	
	/**
	 * Nulls slots in a new list built from the values, so the cached objects themselves are
	 * untouched. Setting the field to null makes the next getInfractionCodes reload from the
	 * database for the then-current school.
	 */
	public static void clearInfractionCodes() {
		if(infractionCodes != null) {
			ArrayList<Infraction> infractions = new ArrayList<Infraction>(infractionCodes.values());
			for(int i = 0; i < infractions.size(); i++) {
				infractions.set(i, null);
			}
			infractionCodes = null;
		}
	}
	
	/**
	 * Fills the static cache on the first call and returns the same map afterwards, whatever
	 * school is current by then. Rows come back sorted by description, and the LinkedHashMap keeps
	 * that order for iteration. The code column is not read, so cached entries keep an empty code.
	 */
	public static HashMap<Long, Infraction> getInfractionCodes(Context context) {
		if(infractionCodes == null) {
			infractionCodes = new LinkedHashMap<Long, Infraction>();
			
			SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
			
			String whereClause = SCHOOLID + " = " + Utility.getCurrentSchoolId(context);
			Cursor cursor = database.query(TABLE_INFRACTION_CODES, 
					new String[] { ID, DESCRIPTION, ACTION_ID1, ACTION_ID2, ACTION_ID3, ACTION_ID4, ACTION_ID5, ACTION_IDGT5 }, 
					whereClause, null, null, null, DESCRIPTION);
			
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				Infraction i = new Infraction();
				i.setId(cursor.getLong(cursor.getColumnIndex(ID)));
				i.setName(cursor.getString(cursor.getColumnIndex(DESCRIPTION)));
				String codes = "";
				// Joins the six action columns with "_" in the order action_id1 to action_id5,
				// then action_idgt5; a separator is added only once the accumulated string is
				// non-empty.
				for(int j = 0; j < 6; j++) {
					if(!"".equals(codes)){
						codes += "_";
					}
					if(j == 5) {
						codes += cursor.getString(cursor.getColumnIndex(ACTION_IDGT5));
					}
					else{
						codes += cursor.getString(cursor.getColumnIndex(ACTION_ID + (j + 1)));
					}
				}
				i.setAction_codes(codes);
				infractionCodes.put(i.getId(), i);
				cursor.moveToNext();
			}
			cursor.close();
		}
		
		return infractionCodes;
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
	public void setStudentId(long studentId) {
		this.studentId = studentId;
	}

	public long getStudentId() {
		return studentId;
	}

	public void setAction_codes(String action_codes) {
		this.action_codes = action_codes;
	}

	public String getAction_codes() {
		return action_codes;
	}

	public void setRepeatCount(long repeatCount) {
		this.repeatCount = repeatCount;
	}

	public long getRepeatCount() {
		return repeatCount;
	}

	/**
	 * Inserts one link row for this instance under the current school and keeps the new row id;
	 * SQLiteDatabase.insert returns -1 on failure, and that value then becomes rowId.
	 */
	public void save(Context context) {
		SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
		
		ContentValues cv = new ContentValues();
		
		cv.put(INCIDENT_REF_NO, incidentId);
		cv.put(INFRACTION_ID, id);
		cv.put(REPEAT, repeatCount);
		cv.put(SCHOOLID, Utility.getCurrentSchoolId(context));
		
		rowId = database.insert(TABLE_INCIDENT_INFRACTION, null, cv);
		
	}
	
	/**
	 * Deletes the link row whose rowid equals this instance's rowId within the current school, so
	 * rowId must first be set by save or loadInfractions.
	 */
	public void delete(Context context) {
		SQLiteDatabase database = DBHelper.getSQLiteDatabase(context);
		database.delete(TABLE_INCIDENT_INFRACTION, ROWID+"="+rowId+" AND " +SCHOOLID +" = "+Utility.getCurrentSchoolId(context), null);
	}

	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public long getRowId() {
		return rowId;
	}
}
