/*
 * Turns a narrative response into Narrative records and stores them for one school. STU sets the
 * current student id. Each CRS starts a Narrative for that student and for a section looked up by
 * its CNum and SNum attributes. The CR and MP1 to MP13 children fill its text fields, and the CRS
 * end tag adds it to the list. parse() creates the list, runs the SAX reader, then replaces stored
 * narratives and records the sync time. A Fault or Fault_String element stops the parse with its
 * text as the SAXException message.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.Narrative;
import com.ralnovel.datatype.Section;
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

public class NarrativeParser extends DefaultHandler {

	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;
	private InputSource inputSource;
	
	private String tagData="";

	private ArrayList<Narrative> narratives=null;
	private Narrative narrative=null;
	/**
	 * Stays -1 until the first STU element.
	 */
	private long studentId=-1;
	private Context context;
	private boolean manualSync;
	private int schoolId;
	
	public NarrativeParser(Context context, InputSource inputSource,
			boolean manualSync, int schoolId)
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
			studentId=Student.getStudentId(context, attributes.getValue("GUID"), schoolId);
		}else if(localName.equalsIgnoreCase("CRS")){
			narrative=new Narrative();
			// The student id is copied when CRS starts, so the STU must come before its CRS
			// elements.
			narrative.setStudent_id(studentId);
			// The section id comes from the course and section numbers on CRS, resolved for this
			// school.
			narrative.setSection_info_id(Section.getSectionInfoId(context, attributes.getValue("CNum"), attributes.getValue("SNum"), schoolId));
		}
		// Each start tag clears the text, so every child's end tag sees only its own text.
		tagData="";
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		if (localName.equalsIgnoreCase("Fault") || localName.equalsIgnoreCase("Fault_String"))
			throw new SAXException(tagData);
		else if (localName.equalsIgnoreCase("CRS")){
			// The Narrative is added at its end tag, after its CR and MP children have filled it.
			narratives.add(narrative);
		}else if (localName.equalsIgnoreCase("CR")){
			// CR fills the mpx narrative field, which is separate from the numbered MP1 to MP13
			// fields.
			narrative.setMpx_narrative(tagData);
		}else if (localName.equalsIgnoreCase("MP1")){
			narrative.setMp1_narrative(tagData);
		}else if (localName.equalsIgnoreCase("MP2")){
			narrative.setMp2_narrative(tagData);
		}else if (localName.equalsIgnoreCase("MP3")){
			narrative.setMp3_narrative(tagData);
		}else if (localName.equalsIgnoreCase("MP4")){
			narrative.setMp4_narrative(tagData);
		}else if (localName.equalsIgnoreCase("MP5")){
			narrative.setMp5_narrative(tagData);
		}else if (localName.equalsIgnoreCase("MP6")){
			narrative.setMp6_narrative(tagData);
		}else if (localName.equalsIgnoreCase("MP7")){
			narrative.setMp7_narrative(tagData);
		}else if (localName.equalsIgnoreCase("MP8")){
			narrative.setMp8_narrative(tagData);
		}else if (localName.equalsIgnoreCase("MP9")){
			narrative.setMp9_narrative(tagData);
		}else if (localName.equalsIgnoreCase("MP10")){
			// Names are matched whole with equalsIgnoreCase, so MP1 never catches MP10 to MP13.
			narrative.setMp10_narrative(tagData);
		}else if (localName.equalsIgnoreCase("MP11")){
			narrative.setMp11_narrative(tagData);
		}else if (localName.equalsIgnoreCase("MP12")){
			narrative.setMp12_narrative(tagData);
		}else if (localName.equalsIgnoreCase("MP13")){
			narrative.setMp13_narrative(tagData);
		}
		// Clearing here stops whitespace between siblings from reaching the next element's value.
		tagData="";
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		tagData +=(new String(ch, start, length));
	}

	public void parse() throws IOException, SAXException, ADPException {
		// A new list on each call, so a second parse() does not keep the earlier results.
		narratives=new ArrayList<Narrative>();
		xr.parse(this.inputSource);

		// A manual sync with no narratives leaves stored data untouched and records no time. A
		// manual sync with narratives deletes only those matching the parsed list. A full sync
		// deletes all of the school's narratives before saving.
		if (manualSync) {
			if (narratives.size() == 0)
				return;
			Narrative.deleteSelectedNarratives(context, narratives, schoolId);
			Narrative.save(context, narratives, schoolId);
		} else {
			Narrative.delete(context, schoolId);
			Narrative.save(context, narratives, schoolId);
		}
		
		// A manual sync that gets this far always has narratives. A full sync records the time
		// only if at least one narrative was parsed.
		if (manualSync || narratives.size()>0) {
			LastSyncTime.saveLastSyncTime(context, "2012NARRATIVE", schoolId);
		}
	}
}
