/*
 * Reads a SAX stream of Section elements into Section objects, then replaces the school's stored
 * sections with them. The constructor connects a new XMLReader to this handler and only keeps the
 * input; parse() creates the result list and runs the reader, which drives the callbacks.
 * startElement opens a Section from its attributes, characters gathers text into tagData, and
 * endElement copies that text into the open Section by child tag name or appends the finished
 * Section. A Fault or Fault_String element stops parsing with a SAXException carrying its text.
 * The callbacks rely on parse() having created the list, so parse() is the entry point.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.BaseActivity;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.Section;
import com.ralnovel.datatype.Staff;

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

public class SectionInfoParser extends DefaultHandler  {

	private Context context;
	private boolean manualSync;
    private int schoolId;
	private InputSource inputSource;

	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;

	/**
	 * Text of the element being read; it is reset at every start and end tag so each leaf tag sees
	 * only its own text.
	 */
	private String tagData = "";
	private ArrayList<Section> sections = null;
	/**
	 * The Section being filled; every child tag writes into whichever Section was opened last.
	 */
	private Section section = null;

	/* methods */
	public SectionInfoParser(Context context, InputSource inputSource,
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
		// Registering this object as entity resolver sends every external entity lookup to
		// resolveEntity below.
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
		// Tag names match case-insensitively, so "section" and "SECTION" both open a record;
		// crsnum and number supply the course and section numbers.
		if (localName.equalsIgnoreCase("Section")) {
			section = new Section();
			section.setCourse_number(atts.getValue("crsnum"));
			section.setSection_number(atts.getValue("number"));
		}
		tagData = "";
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String")) {
			// The fault element's own text becomes the message, and because this escapes xr.parse,
			// parse() stops before deleting or saving anything.
			throw new SAXException(tagData);

		} else if (localName.equalsIgnoreCase("Section")) {
			// Appending at the end tag means a Section enters the list only after all its child
			// tags have been applied.
			sections.add(section);

		} else if (localName.equalsIgnoreCase("crsn")) {
			section.setCourse_name(tagData);

		} else if (localName.equalsIgnoreCase("crsd")) {
			section.setCourse_description(tagData);

		} else if (localName.equalsIgnoreCase("alias")) {
			section.setAlias(tagData);

		} else if (localName.equalsIgnoreCase("level")) {
			section.setLevel(tagData);

		} else if (localName.equalsIgnoreCase("crdts")) {
			section.setCredits(tagData);

		} else if (localName.equalsIgnoreCase("dept")) {
			section.setDepartment(tagData);

		} else if (localName.equalsIgnoreCase("room")) {
			section.setRoom(tagData);

		} else if (localName.equalsIgnoreCase("met")) {
			section.setMeeting_time(tagData);

		} else if (localName.equalsIgnoreCase("stfid")) {
			Staff staff = new Staff();

            // Only the local id is set on this Staff; Staff.getStaffId maps the stfid text to it
            // for this school.
            staff.setId(Staff.getStaffId(context, tagData, schoolId));

			section.setStaff(staff);

		} else if (localName.equalsIgnoreCase("qtr")) {
			section.setQtr(tagData);
		}

		tagData = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node over several calls, so chunks are concatenated, e.g. "Alge"
		// then "bra" gives "Algebra".
		tagData += new String(ch, start, length);
	}

	public void parse() throws IOException, SAXException, ADPException {
		// A new list per call keeps sections from an earlier parse out of this one.
		sections = new ArrayList<Section>();

		xr.parse(inputSource);

		if (sections.size() > 0)
			BaseActivity.sectionsUpdated = true;

		// A manual sync that returned nothing leaves the stored sections and the sync time
		// untouched.
		if (manualSync && sections.size() == 0) {
			return;
		}

		// Delete then save makes the stored set exactly the parsed list; an automatic sync with no
		// sections deletes everything and saves an empty list.
		Section.deleteSectionInfo(context, schoolId);
		Section.saveSectionInfo(context, sections, schoolId);

		// Reaching this line with manualSync set implies at least one section, so the time is
		// saved only when sections arrived; an automatic empty sync clears data without updating
		// it.
		if (manualSync || sections.size() > 0)
			LastSyncTime.saveLastSyncTime(context, "2012GSECTINFO", schoolId);
	}
}
