package com.ralnovel.datatype;

import android.content.Context;

import java.util.ArrayList;

/**
 * A student's discipline record: the incidents of the current school.
 */
public class Discipline {

	private ArrayList<Incident> incidents;

	/**
	 * Each call reads the incidents afresh; nothing is cached in this class.
	 */
	public static Discipline getDiscipline(Context context, Student student) {
		Discipline discipline = new Discipline();
		discipline.incidents = Incident.getIncidents(context, student);
		return discipline;
	}

	public ArrayList<Incident> getIncidents() {
		return incidents;
	}
}
