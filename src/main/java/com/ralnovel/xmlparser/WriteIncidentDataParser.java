/*
 * Parses the server's XML reply to an incident upload and reads the number of incident records it
 * reports as added. If that number equals the count the discipline activity expected, it sets the
 * upload service's status to "true" and updates the incident sync flags for the school. The
 * constructor connects this handler to a SAX reader, and parse() then runs it over the supplied
 * input.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.DisciplineActivity;
import com.ralnovel.datatype.Incident;
import com.ralnovel.services.WriteIncidentDataService;

import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class WriteIncidentDataParser extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;
	private InputSource inputSource;
	private String tagData = "";
	/**
	 * Stays 0 unless a TotalNoOfIncidentRecordsAdded element is read, so parse() then compares the
	 * expected count against 0.
	 */
	int count = 0;
	private Context context;
	private int schoolId;

	// ===========================================================
	// Constructors
	// ===========================================================
	public WriteIncidentDataParser(Context context, InputSource insource, int schoolId)
			throws ParserConfigurationException, SAXException,
			FileNotFoundException {
		this.spf = SAXParserFactory.newInstance();
		this.context = context;
		this.schoolId=schoolId;
		this.sp = this.spf.newSAXParser();
		this.xr = this.sp.getXMLReader();
		this.xr.setContentHandler(this);
		this.inputSource = insource;
	}

	// ===========================================================
	// Handler Method
	// ===========================================================
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Clears text left from the previous element so that only this element's text is
		// collected.
		this.tagData = "";
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// A Fault or Fault_String element stops parsing with its text as the message, so parse()
		// never reaches the count check.
		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String")) {
			throw new SAXException(this.tagData);
		}
		
		if(localName.equalsIgnoreCase("TotalNoOfIncidentRecordsAdded")){
			// Integer.valueOf throws NumberFormatException for text that is not a plain integer,
			// including padded text such as " 5".
			count =Integer.valueOf(tagData);
		}
		this.tagData = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text over several calls, so each piece is appended.
		this.tagData += new String(ch, start, length);
	}

	 public void parse() throws IOException, SAXException {

		    xr.parse(inputSource);
		    // For example, if 3 were expected and 3 are reported, the status and flags are
		    // updated; on a mismatch nothing changes.
		    if(DisciplineActivity.SYNCINCIDENTSCOUNT==count){
		    	WriteIncidentDataService.status="true";
		    	Incident.updateSyncFlag(context,schoolId,count);
		    }
		  }

	

	}
