/*
 * Stores and reads the locations tied to incidents in SQLite, scoped by school id. Location codes
 * (id, code, description) live in Location_Codes, and links between an incident and a location
 * live in Incident_Location. getPlaceCodes loads the current school's codes once into a static
 * cache. loadPlaces joins each link row against that cache to rebuild an incident's place list.
 * The bulk save methods write inside one transaction per call. The instance save and delete
 * methods add or remove a single link row, using rowId to find it again.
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

public class Place {
	
	private static final String TABLE_INCIDENT_LOCATION = "Incident_Location";
	private static final String TABLE_LOCATION_CODES = "Location_Codes";

	private static final String ROWID = "rowid";
	private static final String INCIDENT_REF_NO = "incident_ref_no";
	private static final String LOCATION_ID = "location_id";
	private static final String SCHOOLID = "school_id";
	private static final String ID = "id";
	private static final String DESCRIPTION = "description";
	private static final String CODE = "code";

	/**
	 * id holds the location code id, written to location_id or id depending on the table; rowId
	 * identifies the link row in Incident_Location; both are -1 until set.
	 */
	private long id;
	private long rowId;
	private String incidentId;
	private String name;
	private String date;
	private String code;

	public Place(){
		initialize();
	}
	
	/**
	 * Writes one link row per place of each incident, all in one transaction; incidents whose
	 * place list is null are skipped, and a null incidents list writes nothing.
	 */
	public static void saveIncidentLocations(Context context, ArrayList<Incident> incidents, int schoolId) {
		if (incidents!=null){
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			try {
				db.beginTransaction();

				for (int i=0;i < incidents.size(); i++){
					ArrayList<Place> l = incidents.get(i).getPlaces();
					
					if (l == null) {
						continue;
					}
					
					for (int j=0; j<l.size(); j++) {
						Place p = l.get(j);
						ContentValues values = new ContentValues();
						values.put(INCIDENT_REF_NO, p.getIncidentId());
						values.put(LOCATION_ID, p.getId());
						values.put(SCHOOLID, schoolId);
						// With CONFLICT_REPLACE, a row that collides with an existing one under
						// the table's constraints replaces it instead of failing, so re-saving the
						// same links does not throw.
						db.insertWithOnConflict(TABLE_INCIDENT_LOCATION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
					}
				}
				// If any insert throws, this line is never reached, so endTransaction rolls back
				// every row written in this call.
				db.setTransactionSuccessful();				
			}
			finally {
				db.endTransaction();
			}
		}	
	}

	/**
	 * Upserts the incident's places as location codes for the given school; a null incident does
	 * nothing, and a null place list skips the database but still reaches the cleanup below.
	 */
	public static void savePlaces(Context context, Incident incident, int schoolId) {
		if (incident!=null){

			ArrayList<Place> places = incident.getPlaces();
			if (places != null) {
				SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
				try {
					db.beginTransaction();
					
					for (int i=0; i<places.size(); i++){
						Place place = places.get(i);
						
						ContentValues values = new ContentValues();
						values.put(ID, place.getId());
						values.put(CODE, place.getCode());
						values.put(DESCRIPTION, place.getName());
						values.put(SCHOOLID, schoolId);
						db.insertWithOnConflict(TABLE_LOCATION_CODES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
					}	
					db.setTransactionSuccessful();
				}
				finally {
					db.endTransaction();
				}
			}	

			// Every entry of the list obtained from getPlaces is set to null here, so after this
			// call those Place objects cannot be read back through that list.
			clearList(places);
			System.gc();
		}
	}
	
	private static void clearList (ArrayList<Place> list){
		if (list!=null){
			for (int i=0;i<list.size();i++){
				list.set(i, null);
			}
		}
	}

	private void initialize() {
		id = -1;
		rowId = -1;
		name = "";
		date = "";
		incidentId = "";
		code = "";
	}
	
	/**
	 * Static cache keyed by location id; it holds only the school that was current when it was
	 * filled, so clearPlaceCodes must run before codes of another school are wanted.
	 */
	private static HashMap<Long, Place> placeCodes;
	
	public static void clearPlaceCodes() {
		if (placeCodes != null) {
			ArrayList<Place> list = new ArrayList<Place>(placeCodes.values());
			for (int i=0; i<list.size(); i++) {
				list.set(i, null);
			}
			placeCodes = null;
		}
	}
	
	/**
	 * Loads on first use only; later calls return the same map without querying, even if the
	 * current school or the table has changed since.
	 */
	public static HashMap<Long, Place> getPlaceCodes(Context context) {
		
		if (placeCodes == null) {
			// LinkedHashMap keeps insertion order, which is the query's ORDER BY description, so
			// iterating the values yields places sorted by description.
			placeCodes = new LinkedHashMap<Long, Place>();
			SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);
			
			String s = Place.SCHOOLID + " = " + Utility.getCurrentSchoolId(context);
			Cursor cursor = db.query(Place.TABLE_LOCATION_CODES, new String[]{Place.ID, Place.DESCRIPTION}, s, null, null, null, Place.DESCRIPTION);
	
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()) {
				Place p = new Place();

				p.setId(cursor.getLong(cursor.getColumnIndex(Place.ID)));
				p.setName(cursor.getString(cursor.getColumnIndex(Place.DESCRIPTION)));
				placeCodes.put(p.getId(), p);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return placeCodes;
	}
	
	/**
	 * Rebuilds the incident's place list from its link rows in the current school; link rows whose
	 * location_id is not in the cached codes are dropped, and no matching rows give an empty list.
	 */
	public static void loadPlaces(Context context, Incident incident) {
		ArrayList<Place> list = new ArrayList<Place>();
		
		HashMap<Long, Place> pcList = getPlaceCodes(context);
		
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

		String s = Place.INCIDENT_REF_NO + "=?" + 
				" AND " + "school_id = " + Utility.getCurrentSchoolId(context);
		Cursor cursor = db.query(Place.TABLE_INCIDENT_LOCATION, new String[]{Place.ID, Place.LOCATION_ID}, s,
				new String[]{String.valueOf(incident.getIncidentRefNo())}, null, null, null);
		
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()) {
			Place place;
			// A lookup miss returns null, for example a link to location 7 when the cache holds
			// only the current school's codes without 7; that row is skipped.
			place = pcList.get(cursor.getLong(cursor.getColumnIndex(Place.LOCATION_ID)));
			if (place != null) {
				// A new Place is built for each row so the cached code object is never given a
				// rowId or incident id.
				Place p = new Place();
				p.setId(place.getId());
				p.setName(place.getName());
				// rowId comes from the link table's id column, which is the value delete later
				// matches against.
				p.setRowId(cursor.getLong(cursor.getColumnIndex(Place.ID)));
				p.setIncidentId(incident.getIncidentRefNo());
				list.add(p);
			}
			cursor.moveToNext();
		}
		cursor.close();
		
		// The previous place list of the incident is replaced, not merged.
		incident.setPlaces(list);
	}
	
	public long getId() {
		return id;
	}
	
	public void setId(long v) {
		id = v;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String v) {
		name = v;
	}

	public String getIncidentId() {
		return incidentId;
	}

	public void setIncidentId(String incidentId) {
		this.incidentId = incidentId;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
	
	/**
	 * Inserts a single link row with a plain insert; the returned row id, -1 on failure, is kept
	 * in rowId for a later delete.
	 */
	public void save(Context context) {

		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

		ContentValues values = new ContentValues();
		values.put(Place.INCIDENT_REF_NO, incidentId);
		values.put(Place.LOCATION_ID, id);
		values.put(Place.SCHOOLID, Utility.getCurrentSchoolId(context));
		rowId = db.insert(Place.TABLE_INCIDENT_LOCATION, null, values);		
	}

	/**
	 * Removes only the link row whose rowid equals rowId within the current school; the location
	 * code itself stays in Location_Codes.
	 */
	public void delete(Context context) {
		SQLiteDatabase db = DBHelper.getSQLiteDatabase(context);

		String where = Place.ROWID + "=" + rowId + " AND " + "school_id = " + Utility.getCurrentSchoolId(context);
		db.delete(Place.TABLE_INCIDENT_LOCATION, where, null);
	}
	
	public void setRowId(long rowId) {
		this.rowId = rowId;
	}

	public long getRowId() {
		return rowId;
	}
	
}
