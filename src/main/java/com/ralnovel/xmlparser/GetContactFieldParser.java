/*
 * Parses a contact-field definitions response with SAX: each CFLD element becomes a global contact
 * field whose id, local-or-global flag, rights and type come from its attributes and whose name is
 * its text. The list is created when CFLDS starts. parse() runs the reader and replaces the
 * school's stored field definitions with the list, then records the sync time. With no CFLDS
 * element nothing is changed, and in a manual sync an empty CFLDS leaves the stored definitions
 * alone too.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.ContactFieldGlobal;
import com.ralnovel.datatype.LastSyncTime;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class GetContactFieldParser extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	private Context context;
	/**
	 * Deletes, saves and the sync record are all scoped to this school id.
	 */
	private int schoolId;

	/**
	 * Decides whether an empty CFLDS list is skipped and whether the sync time is recorded.
	 */
	private boolean manualSync;

	private InputSource inputSource;

	// ===========================================================
	// XML Tag Fields
	// ===========================================================

	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;
	private String tagData = "";

	/**
	 * Null until CFLDS starts; null after parsing means the response had no definitions section.
	 */
	private ArrayList<ContactFieldGlobal> contactFields = null;

	private ContactFieldGlobal contactField = null;

	// ===========================================================
	// Constructors
	// ===========================================================
	public GetContactFieldParser(Context mContext, InputSource aSource,
			boolean isManualSync, int schoolId)
			throws ParserConfigurationException, SAXException,
			FileNotFoundException {

		/* Get a SAXParser from the SAXPArserFactory. */
		this.spf = SAXParserFactory.newInstance();
		this.sp = spf.newSAXParser();

		/* Get the XMLReader of the SAXParser we created. */
		this.xr = sp.getXMLReader();
		/* Never load external entities. */
		xr.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		this.context = mContext;
		this.manualSync = isManualSync;
		this.schoolId = schoolId;

		xr.setContentHandler(this);
		this.inputSource = aSource;
	}

	// ===========================================================
	// SAX Handler
	// ===========================================================

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		// A new list per CFLDS start, so a second section would replace the first.
		if (localName.equalsIgnoreCase("CFLDS")) {
			contactFields = new ArrayList<ContactFieldGlobal>();

		} else if (localName.equalsIgnoreCase("CFLD")) {
			// All attributes are read at the start tag; the name comes from the text at the end
			// tag.
			contactField = new ContactFieldGlobal();
			this.contactField.setId(atts.getValue("ID"));
			this.contactField.setLocalOrGlobal(atts.getValue("LG"));
			this.contactField.setRights(atts.getValue("R"));
			this.contactField.setType(atts.getValue("Type"));
		}
		// Cleared so only the text inside the next element is collected.
		tagData = "";

	}

	public void characters(char[] ch, int start, int length) {
		tagData += new String(ch, start, length);
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String")) {

			// A fault element ends the parse with its text as the message, so stored definitions
			// stay as they were.
			throw new SAXException(tagData);

		} else if (localName.equalsIgnoreCase("CFLD")) {
			// The element's text is the field name; the field is listed only when its element
			// closes.
			contactField.setName(tagData);
			contactFields.add(contactField);

		}
		tagData = "";

	}

	// ===========================================================
	// Methods
	// ===========================================================

	public void parse() throws IOException, SAXException, ADPException {

		xr.parse(inputSource);
		// Cases: no CFLDS returns here, and so does an empty CFLDS on manual sync.
		if (this.contactFields == null
				|| (this.manualSync && this.contactFields.size() == 0))

			return;
		// A response without CFLDS has returned above, so the list is not null here.
		ContactFieldGlobal.delete(context, this.schoolId);
		// Stored definitions are deleted before saving, so the list fully replaces them.
		ContactFieldGlobal.save(context, this.contactFields, this.schoolId);
		// After the return above, this is false only for a scheduled sync with an empty list:
		// stored definitions are cleared but no sync time is recorded.
		if (this.manualSync || this.contactFields.size() > 0)

			LastSyncTime.saveLastSyncTime(context, "2012GCNTSFIELDS",
					this.schoolId);
	}

}
