/*
 * Reads the rotation numbers of one school from an XML response and replaces the stored rotations
 * with them. The list is created at the RotationDetails start, and each Rot start appends its num
 * attribute. Element text is gathered, but it is used only as the message of a fault. parse() runs
 * the reader and then deletes and saves the rotations, recording the sync time only when at least
 * one was read.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.Rotation;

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

public class RotationDetailParser extends DefaultHandler
{
    private SAXParserFactory spf = null;
    private SAXParser sp  = null;
    private XMLReader xr = null;
    
    // ---we need a temporary storage to save the contents of each tag---
    private String tagData = null;
    
    // ---each rotation number will be saved into this list---
    private ArrayList<String> rotations = null;
    private Context context;
    private InputSource inputSource;
    private int schoolId;
    public RotationDetailParser(Context context,InputSource inputSource,boolean manualSync,int schoolId) throws ParserConfigurationException, SAXException, FileNotFoundException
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
    	if(localName.equalsIgnoreCase("RotationDetails"))
		{
			rotations = new ArrayList<String>();
		}else if(localName.equalsIgnoreCase("Rot"))
		{
			// The value is the Rot start tag's num attribute, kept as an unparsed string; a Rot
			// without num adds null.
			rotations.add(attributes.getValue("num"));
		} 
    	
    	tagData = "";
    }
    
    public void endElement(String uri, String localName, 
    							String qName) throws SAXException
    {
        // A fault element stops parsing with its text as the message, so the stored rotations are
        // left untouched.
        if(localName.equalsIgnoreCase("Fault") || localName.equalsIgnoreCase("Fault_String"))
        {
            throw (new SAXException(tagData));
        }
          
        if(localName.equalsIgnoreCase("Rot"))
        {
        	
        } 
        
        tagData = "";
        
    }

    
    public void characters(char[] ch, int start, int length)
    {
    	// Text may arrive in several chunks per element, so the chunks are appended until the next
    	// start or end tag resets the buffer.
    	tagData = tagData + new String(ch, start, length);
    }
    
    public void parse() throws IOException, SAXException, ADPException
    {
    	xr.parse(inputSource);
        // With no RotationDetails element the stored rotations stay as they are, while a
        // RotationDetails with no Rot children still clears them through the delete and the empty
        // save.
        if(rotations == null)
        {
        	return;
        }
        Rotation.delete(context, schoolId);
        Rotation.save(context, rotations,schoolId);
        // The sync time is recorded only for a non-empty list, so an emptied list does not count
        // as a sync.
        if(rotations.size() > 0)
		{
			LastSyncTime.saveLastSyncTime(context, "2012GETSCRROT",schoolId);
		}
    }
    
}
