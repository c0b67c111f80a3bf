package com.ralnovel.datatype;

import android.content.Context;

import com.ralnovel.activity.ADPException;

import java.util.ArrayList;

/**
 * A student's report card for one school: one Section per course with its ratings, and the
 * comments, narratives and skills the report card settings allow.
 */
public class ReportCard {

	private ArrayList<Section> sections;

	/**
	 * Sections for the given school only. An ADPException from loading them reaches the caller,
	 * and no report card is built.
	 */
	public static ReportCard getReportCard(Context context, Student student, int schoolId) throws ADPException {
		ReportCard reportCard = new ReportCard();
		reportCard.sections = Section.getSectionReports(context, student, schoolId);
		return reportCard;
	}

	public ArrayList<Section> getSections() {
		return sections;
	}
}
