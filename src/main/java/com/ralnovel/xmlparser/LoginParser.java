/*
 * Parses a login response and returns the text of its last Status element, or null if none
 * appears. A Fault or Fault_String end tag ends the parse with a SAXException.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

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

public class LoginParser extends DefaultHandler {

	private SAXParserFactory spf = null;
	private SAXParser sp = null;private XMLReader xr = null;
	private InputSource inputSource;
	
	/**
	 * Cleared at every end tag and at each Status start. Text between any two other tags piles up
	 * here until the next clear.
	 */
	private String tagData=null;
	/**
	 * Package-private. Each Status end overwrites it, so with several Status elements the last one
	 * wins.
	 */
	String statusData;

	public LoginParser(Context context, InputSource inputSource)
	throws ParserConfigurationException, SAXException,
			FileNotFoundException {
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
		// Only Status clears the buffer at its start, so Status text holds nothing left over from
		// before its opening tag.
		if (localName.equalsIgnoreCase("Status"))
			tagData="";
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		if (localName.equalsIgnoreCase("Fault") || localName.equalsIgnoreCase("Fault_String"))
			throw new SAXException(tagData);

		if (localName.equalsIgnoreCase("Status"))
			statusData = tagData;
		// Clearing here keeps text from earlier elements out of the Fault message and out of the
		// next Status.
		tagData="";
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		tagData +=(new String(ch, start, length));
	}

	/**
	 * Returns null if no Status element was closed during the parse.
	 */
	public String parse() throws IOException, SAXException {
		xr.parse(this.inputSource);
		return statusData;
	}
}
