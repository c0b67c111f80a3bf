/*
 * Reads a rotation-days XML response with SAX and replaces the stored rotation days of one school
 * with it. The constructor ties the reader to this handler, and parse() drives the reader, which
 * calls startElement, characters and endElement in document order. startElement remembers the
 * current Rotation ID and creates the list at a Days start. Each DayName end adds one day tagged
 * with that rotation. After parsing, the school's stored days are deleted and the parsed list is
 * saved, and a sync time is recorded only when at least one day was read.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.RotationDays;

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

public class RotationDaysParser extends DefaultHandler
{
    private SAXParserFactory spf = null;
    private SAXParser sp  = null;
    private XMLReader xr = null;
    
    // ---we need a temporary storage to save the contents of each tag---
    private String tagData = null;
    
    // ---each rotation day object will be saved into this list---
    private ArrayList<RotationDays> days = null;
    private RotationDays day = null;
    private Context context;
    private InputSource inputSource;
    private int schoolId;
    /**
     * ID of the most recent Rotation element; each DayName after it is stamped with this value
     * until the next Rotation starts.
     */
    int rotation;
    public RotationDaysParser(Context context,InputSource inputSource,boolean manualSync,int schoolId) throws ParserConfigurationException, SAXException, FileNotFoundException
    {
        this.context = context;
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
    	// A new list is created at each Days start, so only DayName entries that follow the last
    	// Days start are kept.
    	if(localName.equalsIgnoreCase("Rotation"))
		{
			// A missing or non-numeric ID makes Integer.valueOf throw NumberFormatException, which
			// ends the parse before anything is deleted or saved.
			rotation = Integer.valueOf(attributes.getValue("ID"));
		}
    	else if(localName.equalsIgnoreCase("Days"))
		{
			// ---create a new list of Rotation Days---
    		days = new ArrayList<RotationDays>();
		} 
    	// Resetting here drops any text gathered before a child tag, so endElement sees only the
    	// text after the most recent start tag.
    	tagData = "";
    }
    
    public void endElement(String uri, String localName, 
    							String qName) throws SAXException
    {
        // A Fault or Fault_String element aborts parsing with its text as the exception message,
        // so parse() never reaches the delete and save, and the stored days are kept.
        if(localName.equalsIgnoreCase("Fault") || localName.equalsIgnoreCase("Fault_String"))
        {
            throw (new SAXException(tagData));
        }
          
        if(localName.equalsIgnoreCase("DayName"))
        {
        	// Each DayName becomes its own entry; for example, after Rotation ID="2" a DayName of
        	// "A" gives rotation 2 with day name "A".
        	day =  new RotationDays();
        	day.setRotation(rotation);
        	day.setDayName(tagData);
        	days.add(day);
        } 
        
        tagData = "";
        
    }

    
    public void characters(char[] ch, int start, int length)
    {
    	// SAX may deliver one element's text in several chunks, so they are joined until
    	// endElement reads them.
    	tagData = tagData + new String(ch, start, length);
    }
    
    public void parse() throws IOException, SAXException, ADPException
    {
    	xr.parse(inputSource);
    	// If no Days element occurred the list is still null; the empty list then makes the delete
    	// and save clear the school's days without recording a sync time.
    	if(days == null)
    	{
    		days = new ArrayList<RotationDays>();
    	}
    	RotationDays.delete(context,schoolId);
        RotationDays.save(context, days,schoolId);
        if(days.size() > 0)
		{
			LastSyncTime.saveLastSyncTime(context, "2012GSCDAYS",schoolId);
		}
    }
    
}
