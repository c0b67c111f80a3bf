/*
 * Parses the list of schools and reconciles it with the schools already stored. Each SCH element
 * yields a School filled from the text of its child elements, and the School is added to the list
 * when SCH closes. parse() then matches stored schools to parsed ones by name. Matches are dropped
 * from the parsed list, stored schools with no match are deleted, and only the remaining new
 * schools are saved. A sync time under school id -1 is recorded after every parse that completes.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.School;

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

public class SchoolParser extends DefaultHandler
{
    private SAXParserFactory spf = null;
    private SAXParser sp  = null;
    private XMLReader xr = null;
    
    // ---we need a temporary storage to save the contents of each tag---
    private String tagData = null;
    
    // ---each school object will be saved into this list---
    private ArrayList<School> schools = null;
    private School school = null;
    private Context context;
    private InputSource inputSource;
    public SchoolParser(Context context,InputSource inputSource,boolean isSchoolInfoRequired) throws ParserConfigurationException, SAXException, FileNotFoundException
    {
        this.context = context;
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
    	// Each SCH start begins a fresh object, so child values always land on the school
    	// currently open.
    	if(localName.equalsIgnoreCase("SCH"))
		{
			// ---create a new instance of school---
			school = new School();
		} 
    	tagData = "";
    }
    
    public void endElement(String uri, String localName, 
    							String qName) throws SAXException
    {
        // A Fault or Fault_String element ends the parse with its text as the message, so no
        // school is deleted or saved and no sync time is written.
        if(localName.equalsIgnoreCase("Fault") || localName.equalsIgnoreCase("Fault_String"))
        {
            throw (new SAXException(tagData));
        }
          
        // Child tag names are matched ignoring case, and each setter receives the raw text of that
        // element, untrimmed.
        if(localName.equalsIgnoreCase("SCH"))
        {
        	// ---add the sch object into arrayList when done parsing one sch object---
            schools.add(school);
        } else if(localName.equalsIgnoreCase("N"))
        {
            school.setName(tagData);
        }  else if(localName.equalsIgnoreCase("Y"))
        {
            school.setYear(tagData);
        }  else if(localName.equalsIgnoreCase("GR"))
        {
            school.setGradeLevels(tagData);
        }  else if(localName.equalsIgnoreCase("DB"))
        {
            school.setDb_rights(tagData);
        }  else if(localName.equalsIgnoreCase("AT"))
        {
            school.setAt_rights(tagData);
        }  else if(localName.equalsIgnoreCase("RC"))
        {
            school.setRc_rights(tagData);
        }  else if(localName.equalsIgnoreCase("SC"))
        {
            school.setSc_rights(tagData);
        }else if(localName.equalsIgnoreCase("DS"))
        {
            school.setDs_rights(tagData);
        }else if(localName.equalsIgnoreCase("NS"))
        {
            school.setNs_rights(tagData);
        }
        
        else if(localName.equalsIgnoreCase("SN"))
        {
            school.setSchool_no(tagData);
        }  
        tagData = "";
    }

    
    public void characters(char[] ch, int start, int length)
    {
    	// SAX may split one element's text across calls, so the pieces are concatenated here.
    	tagData = tagData + new String(ch, start, length);
    }
    
    public void parse() throws IOException, SAXException, ADPException
    {
    	// ---initialize the schools ArrayList---
        schools = new ArrayList<School>();
    	xr.parse(inputSource);
        //stored schools that are no longer received get deleted, already stored ones are not saved again
        ArrayList<School> delSchools = new ArrayList<School>();
        // If reading the stored schools throws ADPException, the exception is swallowed and this
        // stays null, so nothing is deleted and every parsed school is saved.
        ArrayList<School> schoolsFromDB = null;
        try{
            schoolsFromDB = School.getSchools(context);
        }catch (ADPException e) {
        }
        if(schoolsFromDB != null){
            boolean found;
            for(int i = 0;i< schoolsFromDB.size();i++)
            {
                found=false;
                // The break straight after the remove ends this for-each before its iterator
                // advances again; continuing the loop after a remove would throw
                // ConcurrentModificationException.
                for(School usedSchool : schools){
                    // Names are compared exactly, including case; for example, stored A and B
                    // against parsed B and C removes B from the parsed list, queues A for deletion
                    // and leaves C to be saved.
                    if(schoolsFromDB.get(i).getName().equals(usedSchool.getName()))
                    {
                        schools.remove(usedSchool);
                        found = true;
                        break;
                    }
                }
                if(!found)
                {
                    delSchools.add(schoolsFromDB.get(i));
                }
            } 
            //now delete schools that can't be used
            if(delSchools.size()>0){
                School.delete(context,delSchools);
            }
        }
        // Schools that matched by name were taken out of the list above, so the values this
        // response carries for them are not written here.
        if(schools.size()>0){
            School.save(context,schools);
        }
        // The school list is not tied to one school, so -1 is passed as the id; the time is saved
        // even when the response held no schools.
        LastSyncTime.saveLastSyncTime(context, "2012SC",-1);
    }
	
}
