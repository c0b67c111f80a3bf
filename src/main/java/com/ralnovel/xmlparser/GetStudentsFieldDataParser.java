/*
 * Parses a student field-data response and stores the values for one school. Each STU element sets
 * the student id that later FLD elements are tied to, so a FLD must follow its STU. Each FLD
 * becomes a Field built from its numeric ID attribute and its text. parse() must run once after
 * construction: it creates the list, runs the SAX reader, calls
 * Field.updateStudentFieldSelections, replaces the stored values and writes the sync time. A Fault
 * or Fault_String element stops the parse with its text as the SAXException message.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.Field;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.Student;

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

public class GetStudentsFieldDataParser extends DefaultHandler {

	private SAXParserFactory spf = null;
	private SAXParser sp = null;private XMLReader xr = null;
	private InputSource inputSource;
	
	private String tagData="";

	/**
	 * Stays -1 until the first STU element, so a FLD that comes before any STU is saved with -1.
	 */
	private long student_id=-1;
	
	private ArrayList<Field> fieldValues=null;
	private Field fieldValue=null;
	private Context context;
	private boolean manualSync;
	private int schoolId;

	public GetStudentsFieldDataParser(Context context, InputSource inputSource, boolean manualSync, int schoolId)
	throws ParserConfigurationException, SAXException,
			FileNotFoundException {
		this.context = context;
		this.manualSync = manualSync;
		this.schoolId = schoolId;

		spf = SAXParserFactory.newInstance();
		sp = spf.newSAXParser();

		xr = sp.getXMLReader();
		try {
			// do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// the reader does not support switching these off
		}
		xr.setContentHandler(this);

		this.inputSource = inputSource;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	throws SAXException {
		if (localName.equalsIgnoreCase("STU")){
			student_id=Student.getStudentId(context, attributes.getValue("GUID"), schoolId);
		}else if(localName.equalsIgnoreCase("FLD")){
			fieldValue=new Field();
			// Long.parseLong throws NumberFormatException when the ID attribute is missing or not
			// numeric, and that exception escapes the parse.
			fieldValue.setField_id(Long.parseLong(attributes.getValue("ID")));
		}
		// Text is reset at every start tag, so a FLD with child elements only gets the text that
		// comes after its last child.
		tagData="";
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		// Throwing here aborts xr.parse, so parse() saves nothing and writes no sync time.
		if (localName.equalsIgnoreCase("Fault") || localName.equalsIgnoreCase("Fault_String"))
			throw new SAXException(tagData);
		else if (localName.equalsIgnoreCase("FLD")){
			fieldValue.setStudent_id(this.student_id);
			fieldValue.setValue(tagData);
			fieldValues.add(fieldValue);
		}
		tagData="";
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node over several calls, so each chunk is appended rather than
		// assigned.
		tagData +=(new String(ch, start, length));
	}

	public void parse() throws IOException, SAXException, ADPException {
		// endElement adds to this list, so it must exist before any parse events arrive.
		fieldValues=new ArrayList<Field>();
		xr.parse(this.inputSource);

		/* Update the isSelected field */
		Field.updateStudentFieldSelections(context, schoolId);

		// A manual sync with no values changes no stored data and records no time. A manual sync
		// with values deletes only what matches the parsed list. A full sync first clears the
		// school's values with deleteStudentFieldValues(false).
		if (manualSync) {
			if (fieldValues.size() == 0)
				return;
			Field.deleteSelectedStudentFieldValues(context, fieldValues, schoolId);
			Field.saveStudentFieldValues(context, fieldValues, schoolId);
		} else {
			Field.deleteStudentFieldValues(context, false, schoolId);
			Field.saveStudentFieldValues(context, fieldValues, schoolId);
		}
		
		// A manual sync that gets this far always has values. A full sync saves the time only if
		// at least one value came in. An empty full sync still clears the stored values but leaves
		// the time unchanged.
		if (manualSync || fieldValues.size()>0) {
			LastSyncTime.saveLastSyncTime(context, "2012GSFieldData", schoolId);
		}
	}
}
