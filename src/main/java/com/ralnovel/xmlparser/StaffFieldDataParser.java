/*
 * Reads custom field values per staff member and replaces the school's stored staff field values.
 * An STF start remembers the staff GUID; each FLD inside it creates a Field from its numeric ID
 * attribute. At the FLD end tag that Field receives the remembered GUID and its own text as value
 * before being added. The GUID is cleared at the STF end, so a field outside any STF gets an empty
 * one. parse() calls Field.updateStaffFieldSelections on every run, before deciding whether to
 * replace stored values.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.Field;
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

public class StaffFieldDataParser extends DefaultHandler {

	private Context context;
	private boolean manualSync;
    private int schoolId;
	private InputSource inputSource;

	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;

	private String tagData = "";
	/**
	 * GUID of the enclosing STF, shared from startElement to each FLD end tag within it.
	 */
	private String guid = "";
	private ArrayList<Field> fieldValues = null;
	private Field fieldValue = null;

	/* methods */
	public StaffFieldDataParser(Context context, InputSource inputSource,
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
		if (localName.equalsIgnoreCase("STF")) {
			guid = atts.getValue("GUID");

		} else if (localName.equalsIgnoreCase("FLD")) {
			fieldValue = new Field();
			// ID is parsed as a long; a missing or non-numeric ID throws NumberFormatException and
			// stops the parse.
			fieldValue.setField_id(Long.parseLong(atts.getValue("ID")));
		}

		tagData = "";
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String")) {
			throw new SAXException(tagData);

		} else if (localName.equalsIgnoreCase("FLD")) {
			fieldValue.setGuid(guid);
			// The value is taken at the end tag so it includes every text chunk of the FLD.
			fieldValue.setValue(tagData);
			fieldValues.add(fieldValue);

		} else if (localName.equalsIgnoreCase("STF")) {
			// Clearing here keeps one staff member's GUID from being attached to fields that
			// follow its STF.
			guid = "";
		}

		tagData = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		tagData += new String(ch, start, length);
	}

	public void parse() throws IOException, SAXException, ADPException {
		fieldValues = new ArrayList<Field>();

		xr.parse(inputSource);

		// Runs even when a manual sync found no values and returns just below.
		Field.updateStaffFieldSelections(context, schoolId);

		// A manual sync with no values leaves stored values and the sync time untouched.
		if (manualSync && fieldValues.size() == 0) {
			return;
		}

		// Delete then save makes the stored values exactly the parsed list.
		Field.deleteStaffFieldValues(context, schoolId);

		Field.saveStaffFieldValues(context, fieldValues, schoolId);

		// Here this means at least one value; an automatic empty sync clears values without
		// recording a time.
		if (manualSync || fieldValues.size() > 0)
			LastSyncTime.saveLastSyncTime(context, "2012GSTFieldData", schoolId);
	}
}
