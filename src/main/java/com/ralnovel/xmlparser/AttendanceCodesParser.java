/*
 * Parses a list of attendance codes and replaces the school's stored codes with them. The
 * constructor sets up a SAX reader that reports back to this object, and `parse()` runs it. Each
 * "AC" element becomes one `Attendance`: `startElement` reads its number and code attributes, and
 * `endElement` adds the description text and appends it to the list. The callbacks share the
 * `tagData` text buffer, which is cleared at every element boundary. After the document ends,
 * `parse()` deletes the old codes, saves the new list and records the sync time.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.Attendance;
import com.ralnovel.datatype.LastSyncTime;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AttendanceCodesParser extends DefaultHandler {

	private SAXParserFactory spf = null;

	private SAXParser sp = null;

	private XMLReader xr = null;

	/**
	 * Collects the text of the current element; `characters` may deliver one text node in several
	 * pieces, so they are appended.
	 */
	private String tagData = "";

	/**
	 * Created only in `parse()`, so the callbacks that add to it rely on `parse()` starting the
	 * reader.
	 */
	private ArrayList<Attendance> attendanceCodes = null;
	private Attendance attendance = null;
	private Context context;
	private boolean manualSync;
	private int schoolId;
	private InputSource inputSource;

	/**
	 * Constructor for Attendance Codes Parser
	 * @param context
	 * @param inputSource
	 * @param manualSync
	 * @param schoolId
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws FileNotFoundException
	 */
	public AttendanceCodesParser(Context context, InputSource inputSource,
			boolean manualSync, int schoolId) throws ParserConfigurationException,
			SAXException, FileNotFoundException {
		this.context = context;
		this.manualSync = manualSync;
		this.schoolId = schoolId;
		spf = SAXParserFactory.newInstance();
		sp = spf.newSAXParser();
		xr = sp.getXMLReader();
		// Do not resolve external entities
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xr.setContentHandler(this);
		this.inputSource = inputSource;
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("AC")) {
			// Create new Attendance
			attendance = new Attendance();
			// Get Attendance Number
			long num = Long.parseLong(attributes.getValue("num"));
			attendance.setAttendance_code_id(num);
			//Get Attendance Code
			String code = attributes.getValue("cd");
			attendance.setCode1(code);
		}
		tagData = "";
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// A fault element stops parsing with its collected text as the exception message;
		// "Fault_String" closes before its "Fault" parent, so its own text is reported.
		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String"))
			throw new SAXException(tagData);
		if (localName.equalsIgnoreCase("AC")) {
			// Set Attendance Description
			attendance.setDescription(tagData);
			attendanceCodes.add(attendance);
		}
		tagData = "";
	}

	public void characters(char[] ch, int start, int length) {
		tagData = tagData + new String(ch, start, length);
	}

	public void parse() throws IOException, SAXException, ADPException {
		attendanceCodes = new ArrayList<Attendance>();
		xr.parse(inputSource);
		// Check for manual sync and list size
		if (manualSync && attendanceCodes.size() == 0)
			return;
		// Delete Old Attendance
		Attendance.deleteAttendanceCodes(context, schoolId);
		// Save parsed Attendance Codes
		Attendance.saveAttendanceCodes(context, attendanceCodes, schoolId);
		// Save last sync time
		if (manualSync || attendanceCodes.size() > 0)
			LastSyncTime.saveLastSyncTime(context, "2012ATC",
					schoolId);
	}

}
