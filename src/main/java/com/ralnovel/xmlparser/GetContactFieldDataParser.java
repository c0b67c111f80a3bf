/*
 * Parses a contacts response with SAX in two sections and replaces the school's stored contacts
 * with it. A Contacts section yields contacts with their global field values, while a Stu_Cnts
 * section, grouped by STU elements, yields student-contact links with per-student local field
 * values; isContactsTag tells the shared tag names CNT and FLD apart. startElement creates objects
 * from attributes, endElement fills them from the collected text and appends them to lists.
 * parse() runs the reader, deletes stored contacts and links, saves contacts first so field rows
 * can be given stored contact ids by GUID, then saves field values and links and records the sync
 * time.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.Contact;
import com.ralnovel.datatype.ContactFieldGlobal;
import com.ralnovel.datatype.ContactFieldLocal;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.Student;
import com.ralnovel.datatype.StudentContacts;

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

public class GetContactFieldDataParser extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	private Context context;

	/**
	 * When true, a response with all four lists null or empty leaves stored data untouched.
	 */
	private boolean manualSync;

	/**
	 * All lookups, deletes and saves are scoped to this school id.
	 */
	private int schoolId;

	private InputSource inputSource;

	// ===========================================================
	// XML Tag Fields
	// ===========================================================

	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;

	private String tagData = "";

	/**
	 * Each list stays null until its section's start tag; null later means the section was absent.
	 */
	private ArrayList<Contact> contacts = null;
	private ArrayList<ContactFieldGlobal> contactFields = null;
	private ArrayList<StudentContacts> studentContacts = null;
	private ArrayList<ContactFieldLocal> contactLocalFields = null;

	/**
	 * Items being built: a global FLD reads the GUID of the enclosing CNT contact, and a local FLD
	 * reads that of the current student link.
	 */
	private Contact contact = null;
	private ContactFieldGlobal contactField = null;
	private StudentContacts studentContact = null;
	private ContactFieldLocal contactLocalField = null;
	/**
	 * Stays -1 until the first STU; then holds that student's id and applies to every CNT and FLD
	 * until the next STU.
	 */
	private long Student_id = -1;

	/**
	 * True from the Contacts start tag to its end tag; selects which kind of object CNT and FLD
	 * build.
	 */
	private boolean isContactsTag = false;

	// ===========================================================
	// Constructors
	// ===========================================================
	public GetContactFieldDataParser(Context mContext, InputSource aSource,
			boolean isManualSync, int schoolId) throws SAXException,
			ParserConfigurationException, FileNotFoundException {
		this.context = mContext;
		this.manualSync = isManualSync;
		this.schoolId = schoolId;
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
		/*
		 * Apply this handler to the XML-Reader
		 */
		xr.setContentHandler(this);
		this.inputSource = aSource;
	}

	// ===========================================================
	// SAX Handler
	// ===========================================================

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {

		// Lists are created fresh here, so a second Contacts section would replace what the first
		// collected.
		if (localName.equalsIgnoreCase("Contacts")) {
			this.contacts = new ArrayList<Contact>();
			this.contactFields = new ArrayList<ContactFieldGlobal>();
			isContactsTag = true;

		} else if (localName.equalsIgnoreCase("CNT")) {
			// Inside Contacts, CNT is a contact identified by GUID; elsewhere it links the current
			// student to the contact with that GUID.
			if (isContactsTag) {
				this.contact = new Contact();
				this.contact.setGuid(atts.getValue("GUID"));

			} else {
				this.studentContact = new StudentContacts();
				this.studentContact.setStudentID(Student_id);
				this.studentContact.setContactGUID(atts.getValue("GUID"));
			}

		} else if (localName.equalsIgnoreCase("FLD")) {
			if (isContactsTag) {
				this.contactField = new ContactFieldGlobal();
				// Field values are tied to the contact by GUID here; the numeric contact id is
				// only filled in after contacts are saved.
				this.contactField.setContactGuid(contact.getGuid());
				this.contactField.setId(atts.getValue("ID"));
			} else {
				this.contactLocalField = new ContactFieldLocal();
				// A local field carries both the contact GUID of the current link and the current
				// student id.
				this.contactLocalField.setContactGuid(studentContact
						.getContactGUID());
				this.contactLocalField.setId(atts.getValue("ID"));
				this.contactLocalField.setStudentId(Student_id);
			}

		} else if (localName.equalsIgnoreCase("Stu_Cnts")) {
			// Links and local field values share this section, so both lists are created together.
			this.studentContacts = new ArrayList<StudentContacts>();
			this.contactLocalFields = new ArrayList<ContactFieldLocal>();

		} else if (localName.equalsIgnoreCase("STU")) {
			// The student's GUID is resolved to its stored id within this school.
			this.Student_id = Student.getStudentId(context,
					atts.getValue("GUID"), schoolId);
		}
		// Cleared so only text inside the element that follows is collected.
		tagData = "";

	}

	public void characters(char[] ch, int start, int length) {
		tagData += new String(ch, start, length);
	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String")) {

			// A fault element ends the parse with its text as the message, so parse() stops before
			// deleting or saving anything.
			throw new SAXException(tagData);

		} else if (localName.equalsIgnoreCase("CNT")) {
			if (isContactsTag) {
				// Added at the end tag, after its name children have filled it in.
				contacts.add(contact);
			} else {
				studentContacts.add(studentContact);
			}

		} else if (localName.equalsIgnoreCase("FLDS")) {

		} else if (localName.equalsIgnoreCase("FLD")) {
			if (isContactsTag) {
				// Field text becomes the value, and the field is listed only once it is complete.
				contactField.setValue(tagData);
				contactFields.add(contactField);
			} else {
				contactLocalField.setValue(tagData);
				contactLocalFields.add(contactLocalField);
			}

		} else if (localName.equalsIgnoreCase("LN")) {
			// Name parts apply only to contacts in the Contacts section.
			if (isContactsTag) {
				contact.setLastName(tagData);
			}

		} else if (localName.equalsIgnoreCase("FN")) {
			if (isContactsTag) {
				contact.setFirstName(tagData);
			}

		} else if (localName.equalsIgnoreCase("MN")) {
			if (isContactsTag) {
				contact.setMiddleName(tagData);
			}

		} else if (localName.equalsIgnoreCase("HH")) {
			if (isContactsTag) {
				contact.setHouseName(tagData);
			}

		} else if (localName.equalsIgnoreCase("Contacts")) {
			// After this, CNT and FLD build student links and local fields instead.
			isContactsTag = false;

		} else if (localName.equalsIgnoreCase("REL")) {
			// REL and PRI set the current student link whatever section is open.
			studentContact.setRelation(tagData);

		} else if (localName.equalsIgnoreCase("PRI")) {
			studentContact.setPrimary(tagData);

		}

		tagData = "";

	}

	// ===========================================================
	// Methods
	// ===========================================================

	public void parse() throws IOException, SAXException, ADPException {

		// Field selections are updated right after parsing, even when a manual sync then returns
		// early.
		xr.parse(inputSource);
		ContactFieldLocal.updateFieldSelections(context, schoolId);
		// Manual sync skips the update only when all four lists are null or empty; a scheduled
		// sync with an empty response still clears stored contacts below.
		if (this.manualSync
				&& (this.contactFields == null || this.contactFields.size() == 0)
				&& (this.contacts == null || this.contacts.size() == 0)
				&& (this.contactLocalFields == null || this.contactLocalFields
						.size() == 0)
				&& (this.studentContacts == null || this.studentContacts.size() == 0))
			return;
		// Stored contacts and links are deleted first, so the response fully replaces them.
		Contact.delete(context, schoolId);
		StudentContacts.delete(context, schoolId);
		if (this.contacts != null)
			Contact.save(context, contacts, schoolId);
		if (this.contactFields != null)
			for (ContactFieldGlobal fld : this.contactFields) {
				// The stored contact id is attached to each field as a string.
				fld.setContactid(String.valueOf(Contact.getContactId(context,
						fld.getContactGuid(), schoolId)));

			}

		if (this.contactLocalFields != null)

			for (ContactFieldLocal fld : this.contactLocalFields) {
				fld.setContactid(String.valueOf(Contact.getContactId(context,
						fld.getContactGuid(), schoolId)));

			}

		// Field values are saved only after every field has its contact id.
		if (this.contactFields != null)
			ContactFieldGlobal.saveGlobalFieldValues(context, contactFields,
					schoolId);
		if (this.contactLocalFields != null)
			ContactFieldLocal.saveLocalFieldValues(context, contactLocalFields,
					schoolId);

		if (this.studentContacts != null)
			StudentContacts.save(context, this.studentContacts, schoolId);

		// Recorded after all saves, under this parser's fixed key.
		LastSyncTime.saveLastSyncTime(context, "2012GSTUCNTS", schoolId);

	}

}
