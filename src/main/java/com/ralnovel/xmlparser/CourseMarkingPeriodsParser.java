/*
 * Parses the marking periods for courses and replaces the school's stored course marking periods
 * with them. The constructor sets up a SAX reader with this object as its handler, and `parse()`
 * runs it. Each "MP" element starts a `MarkingPeriod` with its ID and type attributes. Its "Char3"
 * and "Char25" children then supply the short and long names, and the closing "MP" appends it to
 * the list. After parsing, the old rows are deleted, the new list is saved under the "course"
 * category, and the sync time is recorded.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.MarkingPeriod;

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

/**
 * This parser is responsible to parse marking period values of Course
 *
 */
public class CourseMarkingPeriodsParser extends DefaultHandler {

	private SAXParserFactory spf = null;

	private SAXParser sp = null;

	private XMLReader xr = null;

	private String tagData = "";

	private ArrayList<MarkingPeriod> markingPeriods = null;
	private MarkingPeriod markingPeriod = null;
	/**
	 * The category key passed to both the delete and the save, so only course marking periods are
	 * replaced.
	 */
	private final String COURSE = "course";
	private Context context;
	private boolean manualSync;
	private int schoolId;
	private InputSource inputSource;

	/**
	 * Constructor of  Course Marking periods Parser
	 * @param context
	 * @param inputSource
	 * @param manualSync
	 * @param schoolId
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws FileNotFoundException
	 */
	public CourseMarkingPeriodsParser(Context context, InputSource inputSource,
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
		// ID and Type are stored as strings without any check, so a missing attribute becomes
		// null.
		if (localName.equalsIgnoreCase("MP")) {
			markingPeriod = new MarkingPeriod();
			String id = attributes.getValue("ID");
			markingPeriod.setId(id);
			String type = attributes.getValue("Type");
			markingPeriod.setType(type);
		}
		tagData = "";
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String"))
			throw new SAXException(tagData);
		// The period is added when "MP" closes, after its child elements have set the names on the
		// same object.
		if (localName.equalsIgnoreCase("MP"))
			markingPeriods.add(markingPeriod);
		else if (localName.equalsIgnoreCase("Char3")) {
			// Sets the name on the most recently started "MP", so these children must come inside
			// an "MP" element.
			markingPeriod.setName(tagData);
		}
		else if (localName.equalsIgnoreCase("Char25")) {
			markingPeriod.setLongName(tagData);
		}
		tagData = "";
	}

	public void characters(char[] ch, int start, int length) {
		tagData = tagData + new String(ch, start, length);
	}

	/**
	 * The list is recreated on each call, so calling `parse()` again starts from empty.
	 */
	public void parse() throws IOException, SAXException, ADPException {
		markingPeriods = new ArrayList<MarkingPeriod>();
		xr.parse(inputSource);
		// Check for manual sync and list size
		if (manualSync && markingPeriods.size() == 0)
			return;
		// Delete old course marking periods
		MarkingPeriod.delete(context, COURSE, schoolId);
		// Save parsed Marking periods
		MarkingPeriod.save(context, markingPeriods, COURSE, schoolId);
		// Save last sync time
		if (manualSync || markingPeriods.size() > 0)
			LastSyncTime.saveLastSyncTime(context, "2012GRCMP",
					schoolId);
	}

}
