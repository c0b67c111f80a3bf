package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.Rating;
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

/**
 * SAX handler that reads marking-period grades per student course section and saves them for one
 * school.
 */
public class SectionGradesParser extends DefaultHandler
{
	// ---we need 2 parts: a SAX parser factory and a SAX parser---
	private SAXParserFactory spf = null;
	private SAXParser sp  = null;
	private XMLReader xr = null;
	
	// ---we need a temporary storage to save the contents of each tag---
	private String tagData = "";
	
	// ---each section object will be saved into this list---
	private ArrayList<Section> sections = null;
	private ArrayList<Rating> courseRatings = null;
	private Rating courseRating = null;
	private Section section = null;
	private long studentId;
	private Context context;
	private int schoolId;
	private InputSource inputSource;
	private boolean manualSync;
	
	public SectionGradesParser(Context context,InputSource inputSource,boolean manualSync,int schoolId) throws ParserConfigurationException, SAXException, FileNotFoundException
	{
		this.context = context;
		this.manualSync = manualSync;
		this.schoolId = schoolId;
		// ---initialize the spf parser---
		spf = SAXParserFactory.newInstance();
		sp = spf.newSAXParser();
		xr = sp.getXMLReader();
		xr.setContentHandler(this);
		this.inputSource = inputSource;
	}
	
	public void startElement(String uri, String localName, String qName, 
			Attributes attributes) throws SAXException
	{
		if(localName.equalsIgnoreCase("STU"))
		{
			 // The student id comes from the GUID attribute and applies to every CS element until
			 // the next STU.
			 this.studentId = Student.getStudentId(this.context,attributes.getValue("GUID"),this.schoolId);
		} 
		else if(localName.equalsIgnoreCase("CS"))
		{
			// ---create a new instance of section with student id ---
			section = new Section();
			section.setStudentId(this.studentId);
			// The section id is looked up from the CNum and SNum attributes of the course section.
			section.setId(Section.getSectionInfoId(context,attributes.getValue("CNum"),attributes.getValue("SNum"),this.schoolId));
		}
		else if(localName.equalsIgnoreCase("Grades"))
		{
			// ---create a new list of ratings for assigning to section---
			courseRatings = new ArrayList<Rating>();
		} 
		else if(localName.startsWith("MP"))
		{
			// ---create a new instance of rating---
			courseRating =  new Rating();
			courseRating.setName(localName);
		}
		
		tagData = "";
	}
	
	public void endElement(String uri, String localName, 
			String qName) throws SAXException
	{
		if(localName.equalsIgnoreCase("Fault") || localName.equalsIgnoreCase("Fault_String"))
		{
			throw (new SAXException(tagData));
		}

		if(localName.equalsIgnoreCase("CS"))
		{
			// ---add the section object into arrayList when done parsing one section object---
			sections.add(section);
		}else if(localName.equalsIgnoreCase("Grades"))
		{
			// Grades must lie inside a CS element, since the ratings are set on the current
			// section.
			section.setCourseRatings(courseRatings);
		}
		else if(localName.startsWith("MP"))
		{
			courseRating.setValue(tagData);
			courseRatings.add(courseRating);
		} 
		else if(localName.equalsIgnoreCase("Withdraw"))
		{
			section.setWithdraw(tagData);
		} 
		
		tagData = "";
	}
	
	
	public void characters(char[] ch, int start, int length)
	{
		tagData = tagData + new String(ch, start, length);
	}
	
	public void parse() throws IOException, SAXException, ADPException
	{
		// ---initialize the sections ArrayList---
		sections = new ArrayList<Section>();
		xr.parse(inputSource);
		//on manual sync, delete the stored grades of the received sections first
		if(this.manualSync){
			// Only the grades of the received sections are deleted first; other stored grades
			// stay.
			Section.deleteSelectedSectionGrades(context,sections,this.schoolId);
		}
		// On automatic sync the grades are saved without deleting older ones first.
		Section.saveSectionGrades(context,sections,schoolId);
		if(this.manualSync == true || sections.size() > 0){
			LastSyncTime.saveLastSyncTime(context,"2012SECTIONGRADES",this.schoolId);
		}
	}

}
