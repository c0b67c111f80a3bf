/*
 * Reads MP elements into MarkingPeriod objects and stores them under the "skill" category for a
 * school. startElement opens a MarkingPeriod with its ID and Type attributes, characters gathers
 * text, and endElement sets the short name from Char3 and the long name from Char25. Each period
 * is appended at its MP end tag, and a Fault or Fault_String end tag throws. parse() creates the
 * list, parses, then replaces the stored skill marking periods unless a manual sync found none.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.MarkingPeriod;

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

public class SkillMarkingPeriodsParser extends DefaultHandler {

	private Context context;
	private boolean manualSync;
    /**
     * Scopes both delete and save, so only marking periods stored under this category are
     * replaced.
     */
    private final String SKILL = "skill";
    private int schoolId;
	private InputSource inputSource;

	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;

	private String tagData = "";
	private ArrayList<MarkingPeriod> markingPeriods = null;
	/**
	 * The period being filled; Char3 and Char25 write into whichever MP was opened last.
	 */
	private MarkingPeriod markingPeriod = null;

	/* methods */
	public SkillMarkingPeriodsParser(Context context, InputSource inputSource,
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
		if (localName.equalsIgnoreCase("MP")) {
			markingPeriod = new MarkingPeriod();
			markingPeriod.setId(atts.getValue("ID"));
			markingPeriod.setType(atts.getValue("Type"));
		}

		tagData = "";
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String")) {
			throw new SAXException(tagData);

		} else if (localName.equalsIgnoreCase("MP")) {
			// Added at the end tag, after Char3 and Char25 inside it have set its names.
			markingPeriods.add(markingPeriod);

		} else if (localName.equalsIgnoreCase("Char3")) {
			markingPeriod.setName(tagData);
		} else if (localName.equalsIgnoreCase("Char25")) {
			markingPeriod.setLongName(tagData);
		}

		tagData = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		tagData += new String(ch, start, length);
	}

	public void parse() throws IOException, SAXException, ADPException {
		// A new list per call, so repeated parses don't carry old periods over.
		markingPeriods = new ArrayList<MarkingPeriod>();

		xr.parse(inputSource);

		// A manual sync with no periods keeps what is stored and skips the sync time.
		if (manualSync && markingPeriods.size() == 0) {
			return;
		}

		// Delete then save leaves exactly the parsed periods in this category for this school.
		MarkingPeriod.delete(context, SKILL, schoolId);
		MarkingPeriod.save(context, markingPeriods, SKILL, schoolId);

		// With the early return above this reduces to "at least one period": an automatic sync
		// with none deletes the category without recording a time.
		if (manualSync || markingPeriods.size() > 0)
			LastSyncTime.saveLastSyncTime(context, "2012GSKMP", schoolId);
	}
}
