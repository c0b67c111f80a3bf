/*
 * Builds Skill records, each with its own list of Rating objects, from nested STU, CRS, Skill and
 * MP elements, and stores them for one school. STU and CRS set the current student and section
 * ids, and each Skill copies them at its start along with its SkillNum. Each element whose local
 * name starts with MP becomes a Rating named after the element, with its text as the value, added
 * to the open skill's list. parse() runs the reader, then replaces the stored skill grades and
 * records the sync time.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.Rating;
import com.ralnovel.datatype.Section;
import com.ralnovel.datatype.Skill;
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

public class RCSkillGradesParser extends DefaultHandler {
	
	private SAXParserFactory spf = null;
	private SAXParser sp = null;private XMLReader xr = null;
	private InputSource inputSource;
	
	private String tagData = "";

	private ArrayList<Skill> skills = null;
	private Skill skill = null;
	ArrayList<Rating> skillRatings=null;
	Rating skillRating=null;
	/**
	 * Both ids stay -1 until their STU or CRS is seen. A Skill that comes before either one
	 * carries -1.
	 */
	private long studentId=-1;
	private long section_info_id=-1;
	private Context context;
	private boolean manualSync;
	private int schoolId;
	
	public RCSkillGradesParser(Context context, InputSource inputSource, boolean manualSync, int schoolId)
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
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (localName.equalsIgnoreCase("STU")){
			studentId=Student.getStudentId(context, attributes.getValue("GUID"), schoolId);
		} else if (localName.equalsIgnoreCase("CRS")){
			// The section is looked up from the CRS course and section numbers and kept for every
			// Skill until the next CRS.
			section_info_id=Section.getSectionInfoId(context, attributes.getValue("CNum"), attributes.getValue("SNum"), schoolId);
		} else if (localName.equalsIgnoreCase("Skill")){
			skill=new Skill();
			skill.setStudentId(studentId);
			skill.setSectionInfoId(section_info_id);
			// Long.parseLong throws NumberFormatException when SkillNum is missing or not numeric.
			skill.setId(Long.parseLong(attributes.getValue("SkillNum")));
			// Each Skill gets a new ratings list, so ratings never carry over from one skill to
			// the next.
			skillRatings=new ArrayList<Rating>();
		} else if(localName.startsWith("MP")){
			skillRating=new Rating();
			// The element name, such as MP3, becomes the rating's name.
			skillRating.setName(localName);
		}
		tagData = "";
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
	
		if (localName.equalsIgnoreCase("Fault") || localName.equalsIgnoreCase("Fault_String"))
		throw new SAXException(tagData);
		else if(localName.equalsIgnoreCase("Skill")){
			// The ratings list is attached at the Skill end, after all of its MP children have
			// been added.
			skill.setRatings(skillRatings);
			skills.add(skill);
		} else if(localName.startsWith("MP")){
			// The value is the text collected since this MP element started.
			skillRating.setValue(tagData);
			skillRatings.add(skillRating);
		}
		tagData = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Chunks are appended, because one text node can arrive in several calls.
		tagData += new String(ch, start, length);
	}
	
	public void parse() throws SAXException, IOException, ADPException {
		skills=new ArrayList<Skill>();
		xr.parse(this.inputSource);
		
		// A manual sync with no skills leaves stored grades alone and writes no time. A manual
		// sync with skills deletes only the grades that match the parsed skills. A full sync
		// deletes all of the school's skill grades before saving.
		if (manualSync) {
			if (skills.size() == 0)
				return;
			Skill.deleteSelectedSkillGrades(context, skills, schoolId);
			Skill.saveSkillGrades(context, skills, schoolId);
		} else {
			Skill.deleteSkillGrades(context, schoolId);
			Skill.saveSkillGrades(context, skills, schoolId);
		}
		
		// A manual sync that gets this far always has skills. A full sync writes the time only if
		// at least one skill was parsed.
		if (manualSync || skills.size()>0) {
			LastSyncTime.saveLastSyncTime(context, "2012SKILLGRADES", schoolId);
		}
	}
}
