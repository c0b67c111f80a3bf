/*
 * Reads the device status value out of an account update sync response. The constructor sets up a
 * SAX reader with this object as its handler, and `parse()` runs it over the input and returns the
 * text of the "DEVICESTATUS" element, or null if that element never appears.
 */
package com.ralnovel.xmlparser;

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

/**
 * Class Name : 	CheckAccountUpdateSyncTimeParser
 * Description :    Reads the device status from the account update sync time response.
 * 
 */
public class CheckAccountUpdateSyncTimeParser extends DefaultHandler{
	
	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;
	/**
	 * Starts as null; `startElement` sets it to "" before any text arrives inside the root.
	 */
	private String tagData = null;
	String statusData;
	private InputSource inputSource;
	
	public CheckAccountUpdateSyncTimeParser(InputSource inputSource) throws ParserConfigurationException, SAXException, FileNotFoundException {
		spf = SAXParserFactory.newInstance();
		sp = spf.newSAXParser();
		xr = sp.getXMLReader();
		// Do not resolve external entities
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xr.setContentHandler(this);
		this.inputSource = inputSource;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		tagData = "";
	}
	
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// A fault element aborts parsing with its text as the `SAXException` message, so `parse()`
		// throws instead of returning a status.
		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String"))
			throw new SAXException(tagData);
		else if (localName.equalsIgnoreCase("DEVICESTATUS")) {
			// If "DEVICESTATUS" occurs more than once, the last value wins.
			statusData = tagData;
		}
		tagData = "";
	}
	
	public void characters(char[] ch, int start, int length) {
		tagData = tagData + new String(ch, start, length);
	}
	
	public String parse() throws IOException, SAXException {
		xr.parse(inputSource);
		return statusData;
	}

}
