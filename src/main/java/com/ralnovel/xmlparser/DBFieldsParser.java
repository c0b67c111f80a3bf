/*
 * Parses field descriptions and stores them as either student fields or staff fields. The
 * constructor sets up a SAX reader with this object as its handler, and `parse()` runs it.
 * `startElement` turns each "FLD" element into a `Field` from its ID, T and R attributes, and
 * `endElement` names it from its text. Whether the element lies inside an "STU" element decides
 * which of the two lists it joins. After parsing, each list that is non-empty replaces its stored
 * counterpart, and the sync time is recorded.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.Field;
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

/**
 * Parser class for Field descriptions either of staff or student based on two arraylists
 *
 */
public class DBFieldsParser extends DefaultHandler {

	private SAXParserFactory spf = null;

	private SAXParser sp = null;

	private XMLReader xr = null;

	/**
	 * True between the start and end of "STU"; a "FLD" element outside it counts as a staff field.
	 */
	private boolean stuFlag;
	
	private ArrayList<Field> studentFields = null;

	private ArrayList<Field> staffFields = null;

	private Field field = null;

	private String tagData = null;

	boolean statusData = false;

	private Context context;
	private boolean manualSync;
	private int schoolId;

	private InputSource inputSource;
	/**
	 * Constructor for DBFields Parser
	 * @param context
	 * @param inputSource
	 * @param manualSync
	 * @param schoolId
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws FileNotFoundException
	 */
	public DBFieldsParser(Context context, InputSource inputSource,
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
		if (localName.equalsIgnoreCase("STU"))
			stuFlag = true;
		// ID, type and rights are kept as raw attribute strings, so any that are missing become
		// null.
		if (localName.equalsIgnoreCase("FLD")) {
			field = new Field();
			String id = attributes.getValue("ID");
			String type = attributes.getValue("T");
			String rights = attributes.getValue("R");
			field.setId(id);
			field.setType(type);
			field.setRights(rights);
		}
		tagData = "";
	}

	public void characters(char[] ch, int start, int length) {
		tagData = tagData + new String(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String"))
			throw new SAXException(tagData);
		// Cleared before the "FLD" check, but a "FLD" element never closes at the same time as
		// "STU", so routing is unaffected.
		if (localName.equalsIgnoreCase("STU"))
			stuFlag = false;
		if (localName.equalsIgnoreCase("FLD")) {
			// The field name is the text gathered since the last element boundary inside "FLD".
			field.setName(tagData);
			if (stuFlag)
				studentFields.add(field);
			else
				staffFields.add(field);
		}
		tagData = "";
	}

	/**
	 * Both lists are recreated on each call, so earlier results never carry over.
	 */
	public void parse() throws IOException, SAXException, ADPException {
		studentFields = new ArrayList<Field>();
		staffFields = new ArrayList<Field>();
		xr.parse(inputSource);
		// Check for manual sync and list size
		if (manualSync && studentFields.size() == 0
				&& staffFields.size() == 0)
			return;
		// Delete and Save student fields if student fields are present
		if (studentFields.size() > 0) {
			Field.delStudentField(context, schoolId);
			Field.saveStudentField(context, studentFields, schoolId);
		}
		// Delete and Save staff fields if staff fields are present
		if (staffFields.size() > 0) {
			Field.delStaffField(context, schoolId);
			Field.saveStaffField(context, staffFields, schoolId);
		}
		// Save last sync time
		if (manualSync || studentFields.size() > 0 || staffFields.size() > 0)
			LastSyncTime.saveLastSyncTime(context, "2012DB", schoolId);

	}

}
