/*
 * Reads STF elements into Staff objects and replaces the school's stored staff list. startElement
 * opens a Staff with its APID attribute. endElement fills GUID, unique id, grade level, last,
 * first and middle name and image data from child tags, appends the Staff at its STF end tag, and
 * throws on Fault or Fault_String. parse() sets BaseActivity.staffUpdated when any staff arrived.
 * Unless a manual sync got none, it then assigns each Staff an id found by GUID, deletes the
 * stored staff, saves the new list and records the sync time.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.BaseActivity;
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

public class StaffParser extends DefaultHandler {

	private Context context;
	private boolean manualSync;
	private int schoolId;
	private InputSource inputSource;

	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;

	private String tagData = "";
	private ArrayList<Staff> staffs = null;
	private Staff staff = null;

	/* methods */
	public StaffParser(Context context, InputSource inputSource,
			boolean manualSync, int schoolId) throws SAXException, ParserConfigurationException, FileNotFoundException {
		super();

		this.context = context;
		this.manualSync = manualSync;
        this.schoolId = schoolId;

		/* Create a New SAXParserFactory, SAXParser and XMLReader */
		spf = SAXParserFactory.newInstance();
		sp = spf.newSAXParser();
		xr = sp.getXMLReader();

		/* set the handler */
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
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (localName.equalsIgnoreCase("STF")) {
			staff = new Staff();
			// The APID attribute gives the ap_id; the other fields come from child tags.
			staff.setAp_id(atts.getValue("APID"));
		}

		tagData = "";
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String")) {
			throw new SAXException(tagData);

		} else if (localName.equalsIgnoreCase("STF")) {
			staffs.add(staff);

		} else if (localName.equalsIgnoreCase("GUID")) {
			staff.setGuid(tagData);

		} else if (localName.equalsIgnoreCase("UNID")) {
			staff.setUnique_id(tagData);

		} else if (localName.equalsIgnoreCase("GRL")) {
			staff.setGrade_level(tagData);

		} else if (localName.equalsIgnoreCase("LN")) {
			staff.setLastName(tagData);

		} else if (localName.equalsIgnoreCase("FN")) {
			staff.setFirstName(tagData);

		} else if (localName.equalsIgnoreCase("MN")) {
			staff.setMiddleName(tagData);

		} else if (localName.equalsIgnoreCase("IURL")) {
			// IURL text is stored as image data without trimming or decoding.
			staff.setImageData(tagData);

		}

		tagData = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		tagData += new String(ch, start, length);
	}

	public void parse() throws SAXException, IOException, ADPException {
		// A new list per call, so an earlier parse leaves nothing behind.
		staffs = new ArrayList<Staff>();

		xr.parse(inputSource);

		// The static flag is set only when at least one staff member was parsed.
		if (staffs.size() > 0)
			BaseActivity.staffUpdated = true;

		// A manual sync with no staff keeps the stored staff and the sync time.
		if (manualSync && staffs.size() == 0) {
			return;
		}

		// Old staff rows are deleted before the new ones are saved; a staff member already stored
		// keeps its id, which Incident_Staff rows of unsent incidents point at.
		Staff.clearStaffIds();
		// This loop has to run before deleteStaffs: each GUID is matched against the rows the
		// delete then removes.
		for (Staff s : staffs)
			s.setId(Staff.getStaffId(context, s.getGuid(), schoolId));
		Staff.deleteStaffs(context, schoolId);
		Staff.save(context, staffs, schoolId);

		// After the early return this means at least one staff member; an automatic empty sync
		// deletes staff without recording a time.
		if (manualSync || staffs.size() > 0)
			LastSyncTime.saveLastSyncTime(context, "2012GST", schoolId);
	}
}
