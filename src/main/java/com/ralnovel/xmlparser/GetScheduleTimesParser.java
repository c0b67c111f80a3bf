/*
 * Parses schedule times with SAX: a Rotation element sets the current rotation number from its ID
 * attribute, and each T element becomes a schedule time with its ID, that rotation and its text as
 * the time. The list is created when ScheduleTimes starts. parse() runs the reader, replaces the
 * school's stored times with the list, and records the sync time only if at least one time
 * arrived.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.ScheduleTime;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GetScheduleTimesParser extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	private Context context;

	private InputSource inputSource;

	/**
	 * Deletes, saves and the sync record are scoped to this school id.
	 */
	private int schoolId;

	// ===========================================================
	// XML Tag Fields
	// ===========================================================

	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;
	private String tagData = "";

	/**
	 * Null until ScheduleTimes starts; parse() reads null as no schedule section.
	 */
	private ArrayList<ScheduleTime> scheduleTimes;

	private ScheduleTime scheduleTime = null;

	/**
	 * Rotation applied to each following T; it stays 0 for any T read before the first Rotation
	 * element.
	 */
	int rotation;

	// ===========================================================
	// Constructors
	// ===========================================================
	public GetScheduleTimesParser(Context mContext, InputSource aSource,
			boolean manualSync, int schoolId)
			throws ParserConfigurationException, SAXException,
			FileNotFoundException {

		this.context = mContext;
		this.schoolId = schoolId;

		/* Get a SAXParser from the SAXPArserFactory. */
		this.spf = SAXParserFactory.newInstance();
		this.sp = spf.newSAXParser();

		/* Get the XMLReader of the SAXParser we created. */
		this.xr = sp.getXMLReader();
		/* Never load external entities. */
		xr.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		xr.setContentHandler(this);
		this.inputSource = aSource;
	}

	// ===========================================================
	// SAX Handler
	// ===========================================================

	
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		// Checked on its own, outside the Rotation/T chain below, so it only creates the list.
		if (localName.equalsIgnoreCase("ScheduleTimes")) {
			scheduleTimes = new ArrayList<ScheduleTime>();
		}

		// A missing or non-numeric ID attribute makes Integer.valueOf throw NumberFormatException,
		// which leaves parse() before stored times are touched.
		if (localName.equalsIgnoreCase("Rotation"))
			rotation = Integer.valueOf(atts.getValue("ID"));
		else if (localName.equalsIgnoreCase("T")) {
			scheduleTime = new ScheduleTime();
			scheduleTime.setId(atts.getValue("ID"));
			scheduleTime.setRotationNum(rotation);
		}

		// Cleared so only text inside the next element is collected.
		tagData = "";

	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String")) {

			// A fault element ends the parse with its text as the message, before any delete.
			throw new SAXException(tagData);

		} else if (localName.equalsIgnoreCase("T")) {

			// The element's text is the time; the entry is listed only once its element closes.
			scheduleTime.setTime(tagData);
			scheduleTimes.add(scheduleTime);
		}
		tagData = "";
	}

	
	
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node over several calls, so the pieces are appended.
		tagData += new String(ch, start, length);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public void parse() throws IOException, SAXException, ADPException {

		xr.parse(inputSource);
		// Stored times are deleted before saving, so the response fully replaces them; with no
		// ScheduleTimes element the list is null and the stored times are kept.
		if (scheduleTimes == null)
			return;
		ScheduleTime.delete(context, schoolId);

		ScheduleTime.save(context, scheduleTimes, schoolId);
		// An empty ScheduleTimes element clears the stored times but records no sync time.
		if (scheduleTimes.size() > 0)
			LastSyncTime.saveLastSyncTime(context, "2012GETSCT", schoolId);
	}

}
