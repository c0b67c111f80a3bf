/*
 * Reads STAFF attendance records and replaces the school's stored staff attendance with them. Each
 * STAFF start creates an Attendance holding the value of its first attribute as guid. DATE, AC,
 * TYPE and TIME texts fill that record at their end tags, and the record is added when STAFF
 * closes. Fault or Fault_String ends parsing with a SAXException before any stored data changes.
 * parse() builds the list, parses, then deletes and saves, skipping both when a manual sync
 * returned nothing.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.Attendance;
import com.ralnovel.datatype.LastSyncTime;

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

public class StaffAttendanceParser extends DefaultHandler {

	private Context context;
	private boolean manualSync;
    private int schoolId;
	/**
	 * An attribute index, not a name: the guid is read by position, so it must be the first
	 * attribute of STAFF whatever its name.
	 */
	private static final int GUID = 0;
	private InputSource inputSource;

	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;

	private String tagData = null;
	private ArrayList<Attendance> attendances = null;
	private Attendance attendance = null;

	/* methods */
	public StaffAttendanceParser(Context context, InputSource inputSource,
			boolean manualSync, int schoolId) throws ParserConfigurationException, SAXException, FileNotFoundException {
		super();

		this.context = context;
		this.manualSync = manualSync;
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
		if (localName.equalsIgnoreCase("STAFF")) {
			attendance = new Attendance();
			// getValue(int) returns the attribute at that position, here position 0.
			attendance.setGuid(atts.getValue(GUID));
		}

		tagData = "";
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String")) {
			throw new SAXException(tagData);

		} else if (localName.equalsIgnoreCase("STAFF")) {
			attendances.add(attendance);

		} else if (localName.equalsIgnoreCase("DATE")) {
			attendance.setDate(tagData);

		} else if (localName.equalsIgnoreCase("AC")) {
			// The AC text is parsed as a long, e.g. "12" gives 12; text that is not a number
			// throws NumberFormatException out of parse().
			attendance.setAttendance_code_id(Long.parseLong(tagData));

		} else if (localName.equalsIgnoreCase("TYPE")) {
			attendance.setType(tagData);

		} else if (localName.equalsIgnoreCase("TIME")) {
			// TIME text goes to time1.
			attendance.setTime1(tagData);
		}

		tagData = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		tagData += new String(ch, start, length);
	}

	public void parse() throws IOException, SAXException, ADPException {
		// A new list per call, so each parse starts empty.
		attendances = new ArrayList<Attendance>();

		xr.parse(inputSource);

		// A manual sync with no records keeps the stored attendance and the sync time as they are.
		if (manualSync && attendances.size() == 0) {
			return;
		}

		// Deleting before saving makes the stored attendance exactly the parsed list.
		Attendance.deleteStaffAttendance(context, schoolId);

		Attendance.saveStaffAttendance(context, attendances, schoolId);

		// After the early return this means at least one record; an automatic empty sync deletes
		// without recording a time.
		if (manualSync || attendances.size() > 0)
			LastSyncTime.saveLastSyncTime(context, "2012STAFFAT", schoolId);
	}
}
