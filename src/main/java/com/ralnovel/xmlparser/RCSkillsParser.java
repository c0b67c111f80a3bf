package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.Skill;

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
 * SAX handler that collects SK elements into Skill objects and replaces the stored skills of one
 * school with them.
 */
public class RCSkillsParser extends DefaultHandler
{
	// ---we need 2 parts: a SAX parser factory and a SAX parser---
	private SAXParserFactory spf = null;
	private SAXParser sp  = null;
	private XMLReader xr = null;
	
	// ---we need a temporary storage to save the contents of each tag---
	private String tagData = "";
	
	// ---each skill object will be saved into this list---
	private ArrayList<Skill> skills = null;
	private Skill skill = null;
	private Context context;
	private int schoolId;
	private InputSource inputSource;
	private boolean manualSync;
	
	public RCSkillsParser(Context context,InputSource inputSource,boolean manualSync,int schoolId) throws ParserConfigurationException, SAXException, FileNotFoundException
	{
		this.context = context;
		this.manualSync =manualSync;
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
		if(localName.equalsIgnoreCase("SK"))
		{
			// ---create a new instance of skill---
			skill = new Skill();
			// A missing num attribute makes parseLong throw NumberFormatException, which aborts
			// the whole parse.
			skill.setId(Long.parseLong(attributes.getValue("num")));
		}
		
		tagData = "";
	}
	
	public void endElement(String uri, String localName, 
			String qName) throws SAXException
	{
		// A Fault or Fault_String element ends parsing with its text as the exception message, so
		// nothing is deleted or saved.
		if(localName.equalsIgnoreCase("Fault") || localName.equalsIgnoreCase("Fault_String"))
		{
			throw (new SAXException(tagData));
		}

		if(localName.equalsIgnoreCase("SK"))
		{
			// ---add the skill object into arrayList when done parsing one skill object---
			skills.add(skill);
		} 
		else if(localName.equalsIgnoreCase("Code"))
		{
			skill.setCode(tagData);
		} 
		else if(localName.equalsIgnoreCase("GH"))
		{
			skill.setGroup_header(tagData);
		} 
		else if(localName.equalsIgnoreCase("DS"))
		{
			skill.setDescription(tagData);
		} 
		tagData = "";
	}
	
	
	public void characters(char[] ch, int start, int length)
	{
		// SAX may deliver one text node in several chunks, so the text is appended rather than
		// assigned.
		tagData = tagData + new String(ch, start, length);
	}
	
	public void parse() throws IOException, SAXException, ADPException
	{
		// ---initialize the skills ArrayList---
		skills = new ArrayList<Skill>();
		xr.parse(inputSource);
		if(this.manualSync){
			// On manual sync an empty result keeps the stored skills and leaves the sync time
			// untouched.
			if(skills.size() == 0){
				return;
			}
		}
		// Delete comes before save, so on automatic sync an empty result clears all stored skills
		// of the school.
		Skill.deleteSkillInfo(context,this.schoolId);
		// save all parsed skills at once
		Skill.saveSkillInfo(context,skills,schoolId);
		// On automatic sync the time is only recorded when at least one skill arrived.
		if(this.manualSync == true || skills.size() > 0){
			LastSyncTime.saveLastSyncTime(context,"2012GSKINFO",this.schoolId);
		}
	}

}
