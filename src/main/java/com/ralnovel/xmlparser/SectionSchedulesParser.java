/*
 * Reads schedule entries and replaces the school's stored schedules with them. Nested elements
 * carry context down to the entries: a Rotation start records the rotation number, and a CrsSec
 * start looks up the local section id from course and section numbers. Each Days element then
 * builds a Schedule stamped with whichever rotation and section id were seen last. endElement
 * appends each Schedule at its Days end tag and turns Fault or Fault_String into a SAXException.
 * parse() runs the reader, then deletes and saves even when no schedules arrived.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.Schedule;
import com.ralnovel.datatype.ScheduleTime;
import com.ralnovel.datatype.Section;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class SectionSchedulesParser extends DefaultHandler {

	private Context context;
    private int schoolId;
	private InputSource inputSource;

	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;

	private String tagData = "";
	private ArrayList<Schedule> schedules = null;
	private Schedule schedule = null;
	/**
	 * Id of the last CrsSec seen; every following Days uses it until the next CrsSec.
	 */
	private long sectionInfoID;
	/**
	 * Number of the last Rotation seen, copied into each Schedule built after it.
	 */
	int rotation;

	/* methods */
	public SectionSchedulesParser(Context context, InputSource inputSource, boolean manualSync, int schoolId) throws ParserConfigurationException, SAXException, FileNotFoundException {
		super();

		this.context = context;
        this.schoolId = schoolId;

		/* Create a New SAXParserFactory, SAXParser and XMLReader */
		spf = SAXParserFactory.newInstance();
		sp = spf.newSAXParser();
		xr = sp.getXMLReader();

		/* set the handler */
		xr.setContentHandler(this);
		xr.setEntityResolver(this);
        this.inputSource = inputSource;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// external entities are never loaded
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// The schedules list is created only when a Schedules element starts; a reply without one
		// leaves it null until parse() supplies an empty list.
		if (localName.equalsIgnoreCase("Schedules")) {
			schedules = new ArrayList<Schedule>();

		} else if (localName.equalsIgnoreCase("Rotation")) {
			// The ID attribute is parsed as an int; e.g. ID="2" gives rotation 2 for every Days
			// until the next Rotation.
			rotation = Integer.valueOf(atts.getValue("ID"));

		} else if (localName.equalsIgnoreCase("CrsSec")) {
			String course_number = atts.getValue("crsnum");
			String section_number = atts.getValue("secnum");

			// The lookup runs once per CrsSec, and its result is reused for every Days inside it.
			sectionInfoID = Section.getSectionInfoId(context, course_number, section_number, schoolId);

		} else if (localName.equalsIgnoreCase("Days")) {
			schedule = new Schedule();

			schedule.setSectionInfoID(sectionInfoID);
			// Attributes D, T and O give the day name, the period id and the period order.
			schedule.setDayName(atts.getValue("D"));

			ScheduleTime time = new ScheduleTime();
			// The period id is wrapped in a ScheduleTime holding only that id.
			time.setId(atts.getValue("T"));
			schedule.setPeriod(time);

			schedule.setPeriodOrder(atts.getValue("O"));

            // Copying the int fixes the value now; a later Rotation does not change Schedules
            // already built.
            int scheduleRotation = rotation;
            schedule.setRotation(scheduleRotation);
		}

		tagData = "";
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String")) {
			throw new SAXException(tagData);

		} else if (localName.equalsIgnoreCase("Days")) {
			// This relies on a Schedules start having created the list before the first Days.
			schedules.add(schedule);
		}

		tagData = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		tagData += new String(ch, start, length);
	}

	public void parse() throws IOException, SAXException, ADPException {
		xr.parse(inputSource);

		if (schedules == null)
			schedules = new ArrayList<Schedule>();

		// Delete runs even for an empty list, so a reply with no Days clears the stored schedules.
		Schedule.delete(context, schoolId);
		Schedule.save(context, schedules, schoolId);

		// The sync time is recorded only when at least one schedule was parsed.
		if (schedules.size() > 0)
			LastSyncTime.saveLastSyncTime(context, "2012GETSC", schoolId);
	}
}
