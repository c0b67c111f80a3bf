package com.ralnovel.util;

import android.content.Context;

import com.ralnovel.datatype.School;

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

/**
 * XMLParser class gets called for getting the information about the schools
 */
public class XMLParser extends DefaultHandler {
	// factory for the SAX parser
	private SAXParserFactory spf = null;

	// allows to parse data
	private SAXParser sp = null;

	// the one that reads through the XML
	private XMLReader xr = null;

	// holds data of an XML tag
	private String tagData = null;

	// Stores the school objects for storing the information extracted from the
	// XML
	private ArrayList<School> schools = null;

    /**
     * Built once in the constructor from rawXml. A StringReader can only be read once, so
     * getSchoolDetails works only on the first call.
     */
    private InputSource inputSource;

	/**
	 * XMLParser class constructor
	 * 
	 * @param context
	 *            - The calling context
     * @param rawXml
     *            - Raw XML String to parse
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws FileNotFoundException
	 */
	public XMLParser(Context context, String rawXml)
			throws ParserConfigurationException, SAXException,
			FileNotFoundException {
		// create an instance of the factory
		spf = SAXParserFactory.newInstance();

		// make a parser
		sp = spf.newSAXParser();

		// This object acts as its own content handler.
		xr = sp.getXMLReader();

		// Will contain logic for handling the XML
		xr.setContentHandler(this);

        inputSource = new InputSource(new StringReader(rawXml));
	}

    /**
     * This method is called every time the parser gets an opening tag
     *
     * @param uri - Must be mentioned but unused
     * @param localName - Must be mentioned but unused
     * @param qName - Tag name
     * @param attributes - Must be mentioned but unused
     */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// create the data container
		tagData = "";
	}

    /**
     * This method is called every time the parser gets a closing tag
     *
     * @param uri - Must be mentioned but unused
     * @param localName - Must be mentioned but unused
     * @param qName - Tag name
     */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Text is dropped at every closing tag and nothing is stored, so the schools list is never
		// filled.
		tagData = "";
	}

	/**
	 * Is called for every set of characters found for a tag
	 *
	 * @param ch - array of characters
	 * @param start - Start point in the array
	 * @param length - number of characters to use from the array
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		// A tag's text may arrive over several characters calls, so the pieces are joined.
		tagData += new String(ch, start, length);
	}

	/**
	 * This method reads the XML results into the Object wrappers
	 * 
	 * @return - Return the list of School Data Object wrappers
	 * @throws IOException
	 * @throws SAXException
	 */
	public ArrayList<School> getSchoolDetails() throws IOException, SAXException {
		// Returns a new, empty list on every call; the parse does not add to it.
		schools = new ArrayList<>();

		xr.parse(inputSource);

		return schools;
	}
}
