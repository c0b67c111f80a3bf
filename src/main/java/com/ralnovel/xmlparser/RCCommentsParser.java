/*
 * Collects numbered comments, where each Num element has an integer ID attribute and its text is
 * the description, then replaces the school's stored comments. parse() creates the list, runs the
 * SAX reader and, if the parse succeeds, deletes the old comments and saves the new ones. A Fault
 * or Fault_String element stops the parse with its text as the SAXException message.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.Comment;
import com.ralnovel.datatype.LastSyncTime;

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

public class RCCommentsParser extends DefaultHandler {

	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;
	private InputSource inputSource;

	private String tagData="";

	private ArrayList<Comment> comments=null;
	private Comment comment=null;
	private Context context;
	private boolean manualSync;
	private int schoolId;
	
	public RCCommentsParser(Context context, InputSource inputSource,
			boolean manualSync, int schoolId)
	throws ParserConfigurationException, SAXException,
			FileNotFoundException {
		this.context = context;
		this.manualSync = manualSync;
		this.schoolId = schoolId;
		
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
		if (localName.equalsIgnoreCase("Num")){
			comment=new Comment();
			// Integer.valueOf throws NumberFormatException when ID is missing or not an integer,
			// and that exception escapes the parse.
			comment.setNumber(Integer.valueOf(attributes.getValue("ID")));
		}
		// Each start tag clears the text, so the description is only the text after Num's start or
		// after its last child.
		tagData="";
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
	throws SAXException {
		if (localName.equalsIgnoreCase("Fault") || localName.equalsIgnoreCase("Fault_String"))
			throw new SAXException(tagData);
		else if (localName.equalsIgnoreCase("Num")){
			// The comment is added only when Num closes, once its text is complete.
			this.comment.setDescription(tagData);
			comments.add(this.comment);
		}
		tagData="";
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text can arrive in several chunks, so they are joined here.
		tagData +=(new String(ch, start, length));
	}

	public void parse() throws IOException, SAXException, ADPException {
		comments=new ArrayList<Comment>();
		xr.parse(this.inputSource);

		// A manual sync with no comments leaves everything stored as it was and writes no time.
		if (manualSync && comments.size() == 0)
			return;

		// In both modes this deletes every stored comment for the school, not only the ones that
		// match. A full sync with no comments therefore ends with none stored.
		Comment.delete(context, schoolId);
		Comment.save(context, comments, schoolId);

		// A manual sync that gets this far has comments, so it always writes the time. A full sync
		// writes it only if at least one comment was parsed.
		if (manualSync || comments.size()>0) {
			LastSyncTime.saveLastSyncTime(context, "2012GRCMTS", schoolId);
		}
	}

}
