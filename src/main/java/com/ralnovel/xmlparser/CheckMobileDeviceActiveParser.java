/*
 * Parses a device check response and acts on three of its values. The constructor builds a SAX
 * reader with this object as its handler. During the parse, `endElement` keeps the device status,
 * stores the expiry time, and keeps the active year. After the parse, `parse()` acts on the active
 * year only when the status is "Y". If that year differs from the school's stored current year, it
 * updates the school record and the settings, and it raises the service's `activeYearChanged`
 * flag. It then returns the status.
 */
package com.ralnovel.xmlparser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.Common;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.School;
import com.ralnovel.services.CheckMobileDeviceActiveService;
import com.ralnovel.util.Utility;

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
 * Class Name : 	CheckMobileDeviceActiveParser
 * Description :    Parses the device check response: the device status, the expiry time
 *                  and the active year.
 * 
 */
public class CheckMobileDeviceActiveParser extends DefaultHandler{
	
	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;
	private String tagData = null;
	/**
	 * Text of "IMEISTATUS"; this is what `parse()` returns, and it is null if the element is
	 * absent.
	 */
	String statusData;
	private Context context;
	private int schoolId;
	SharedPreferences preferences;
	String activeYear;
	private InputSource inputSource;

	public CheckMobileDeviceActiveParser(Context context, InputSource inputSource, int schoolId) throws ParserConfigurationException, SAXException, FileNotFoundException {
		this.context = context;
		this.schoolId = schoolId;
		spf = SAXParserFactory.newInstance();
		sp = spf.newSAXParser();
		xr = sp.getXMLReader();
		// Do not resolve external entities
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xr.setContentHandler(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.inputSource = inputSource;
		
	}
	
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		tagData = "";
	}
	
	public void endElement(String uri, String localName, String qName)throws SAXException {
		if (localName.equalsIgnoreCase("Fault") || localName.equalsIgnoreCase("Fault_String"))
			throw new SAXException(tagData);
		else if (localName.equalsIgnoreCase("IMEISTATUS")) {
			statusData = tagData;
		} else if( localName.equalsIgnoreCase("EXPIRYTIME")) {
			try {
				// A non-numeric value is only logged, so the stored expiry and grace times keep
				// their old values and parsing goes on.
				int expiryTime = Integer.valueOf(tagData);
				// Half of the received time is saved as expiry time and as grace time
				Utility.saveExpiryTime(expiryTime/2, context);
				Utility.saveGraceTime(expiryTime/2, context);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else if (localName.equalsIgnoreCase("ACTIVEYEAR")) {
			activeYear = tagData;
		}

		
		tagData = "";
	}
	
	public void characters(char[] ch, int start, int length) {
		tagData = tagData + new String(ch, start, length);
	}
	
	/**
	 * Only the exact status "Y" leads to the active-year check; any other value, or null, is
	 * returned as it is.
	 */
	public String parse() throws IOException, SAXException {
		xr.parse(inputSource);
		if("Y".equals(statusData)) {
			String activeYearLocal = School.getCurrentActiveYear(context, schoolId);
			try {
				GeneralSettings.getGeneralSettings(context, schoolId).getYear();
			} catch (ADPException e1) {
				e1.printStackTrace();
			}
			// A response without ACTIVEYEAR leaves activeYear null, and the stored year is then
			// kept.
			if(activeYear != null && !activeYearLocal.equals(activeYear)) {
				// The school's current year is updated before the settings, so the school record
				// changes even if loading the settings fails below.
				School.updateCurrentActiveYear(context, activeYear, schoolId);
				try {
					GeneralSettings g;
					// While auto sync is running, the year goes to the sync settings
					if(Common.autoSyncInProgress) {
						g = GeneralSettings.getSyncSettings(context, schoolId);
					} else {
						g = GeneralSettings.getGeneralSettings(context, schoolId);
					}
					
					g.setYear(activeYear);
					g.save(schoolId);
				} catch (ADPException e1) {
					e1.printStackTrace();
				}
				// Raised only when the year actually changed, for the service to pick up.
				CheckMobileDeviceActiveService.activeYearChanged = true;
			}
		}
		return statusData;
	}
}
