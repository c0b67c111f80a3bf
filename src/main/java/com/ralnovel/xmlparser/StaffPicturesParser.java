/*
 * Reads staff picture entries and passes them to Staff.insertPictures, then records the sync time.
 * Each STF start opens an empty Staff; the trimmed GUID text and the IURL text fill it, and it is
 * added at the STF end tag. A Fault or Fault_String aborts parsing with a SAXException before
 * pictures are inserted or the time saved. There is no delete step and no empty check: parse()
 * passes on whatever list it built, even an empty one, and saves the time whenever parsing
 * finishes.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.Staff;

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

public class StaffPicturesParser extends DefaultHandler{

	private Context context;
    private int schoolId;
	private InputSource inputSource;

	private SAXParserFactory spf = null;
    private SAXParser sp = null;
    private XMLReader xr = null;
	
	private String tagData = null;
	
	private ArrayList<Staff> staffs = null;
	/**
	 * The Staff being filled; GUID and IURL write into whichever STF was opened last.
	 */
	private Staff staff = null;
	
	public StaffPicturesParser(Context context, InputSource inputSource, boolean manualSync, int schoolId) 
			throws ParserConfigurationException, SAXException, FileNotFoundException {
		super();
		
		this.context = context;
        this.schoolId = schoolId;
		
        spf = SAXParserFactory.newInstance();
        sp = spf.newSAXParser();
        xr = sp.getXMLReader();
        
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
	public void startElement(String uri, String localName, 
			String qName, Attributes attributes) throws SAXException {
        if(localName.equalsIgnoreCase("STF")) {
        	staff = new Staff();
        }
        
        tagData = "";
	}
	
	@Override
    public void endElement(String uri, String localName, String qName) 
    		throws SAXException {
        if(localName.equalsIgnoreCase("Fault") 
        		|| localName.equalsIgnoreCase("Fault_String")) {
            throw new SAXException(tagData);
        } else if (localName.equalsIgnoreCase("STF")) {
            staffs.add(staff);
        } else if (localName.equalsIgnoreCase("GUID")) {

            if (tagData != null) {
                String tempData;
                // Trimming removes whitespace around the GUID in the XML, e.g. "\n  abc \n"
                // becomes "abc", so it can match a stored GUID.
                tempData = tagData.trim();
                staff.setGuid(tempData);
            }

        } else if (localName.equalsIgnoreCase("IURL")) {
        	// Unlike the GUID, IURL text is kept exactly as received.
        	staff.setImageData(tagData);
		}

        tagData = "";
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // Concatenates chunks, since SAX can split one text node over several calls.
        tagData = tagData + new String(ch, start, length);
    }
    
    public void parse() throws IOException, SAXException, ADPException {
    	staffs = new ArrayList<Staff>();

		xr.parse(inputSource);
		
		// Pictures are inserted for the parsed staff; stored staff rows are not deleted first.
		Staff.insertPictures(context, staffs);

		// Saved on every successful parse, including one that found no STF elements.
		LastSyncTime.saveLastSyncTime(context, "2013STFPICS", schoolId);
    }
}
