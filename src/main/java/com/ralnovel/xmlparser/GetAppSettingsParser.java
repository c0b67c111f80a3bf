/*
 * Reads an app-settings XML response with SAX and writes its values into six per-school settings
 * objects, which are then saved. The constructor builds the reader, registers this object as its
 * content handler and sets an entity resolver; parse() later runs the reader over the stored
 * source. Text between tags builds up in tagData, and endElement sends it by tag name into the
 * matching settings object. The NM element sets the school: its text is matched to a school id,
 * stored as current, and all six objects are loaded for that id, so NM must come before any
 * settings element, since the six fields are null until then. After a complete parse, each object
 * is saved under the last school id found and settings are marked as collected.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.AttendanceSettings;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.DisciplineSettings;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.datatype.School;
import com.ralnovel.util.Utility;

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

/**
 * SAX callbacks arrive on this object because the constructor registers it as the reader's content
 * handler, so one instance handles one parse of one source.
 */
public class GetAppSettingsParser extends DefaultHandler {

	// ===========================================================
	// Fields
	// ===========================================================

	private Context context;

	/**
	 * Kept from the constructor and read only once parse() is called.
	 */
	private InputSource inputSource;

	/**
	 * The six settings objects stay null until loadSettings replaces them when NM ends;
	 * saveSettings writes each one back.
	 */
	DemographicsSettings dbSettings;
	AttendanceSettings atSettings;
	ReportCardsSettings rcSettings;
	ScheduleSettings scSettings;
	GeneralSettings gSettings;
	DisciplineSettings dsSettings;

	// ===========================================================
	// XML Tag Fields
	// ===========================================================

	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	/**
	 * Reader created once per instance; parse() runs it on the stored source.
	 */
	private XMLReader xr = null;

	/**
	 * Text of the element being read, built from one or more characters() calls and cleared at
	 * every start and end tag, so an element holding children keeps only the text after its last
	 * child.
	 */
	private String tagData = "";

	/**
	 * Stays 0 until an NM element is read; getSchoolId also gives 0 when no stored school name
	 * matches.
	 */
	private int schoolId = 0;

	// ===========================================================
	// Constructors
	// ===========================================================
	public GetAppSettingsParser(Context mContext, InputSource aSource)
			throws ParserConfigurationException, SAXException,
			FileNotFoundException {
		this.context = mContext;

		/* Get a SAXParser from the SAXPArserFactory. */
		this.spf = SAXParserFactory.newInstance();
		this.sp = spf.newSAXParser();

		/* Get the XMLReader of the SAXParser we created. */
		this.xr = sp.getXMLReader();
		/* Never load external entities. */
		xr.setEntityResolver(new EntityResolver() {
			// Every external entity or DTD resolves to an empty reader, so none is fetched while
			// parsing.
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
		// Section tags carry their enable flag in the ENB attribute: only "Y" in any case gives
		// true, and a missing attribute gives false because "Y".equalsIgnoreCase(null) is false.
		if (localName.equalsIgnoreCase("DB")) {
			dbSettings.setEnable("Y".equalsIgnoreCase(atts.getValue("ENB")));
		}

		else if (localName.equalsIgnoreCase("AT")) {
			atSettings.setEnable("Y".equalsIgnoreCase(atts.getValue("ENB")));
		} else if (localName.equalsIgnoreCase("RC")) {
			rcSettings.setEnable("Y".equalsIgnoreCase(atts.getValue("ENB")));
		} else if (localName.equalsIgnoreCase("SC")) {
			scSettings.setEnable("Y".equalsIgnoreCase(atts.getValue("ENB")));
		} else if (localName.equalsIgnoreCase("DS")) {
			dsSettings.setEnable("Y".equalsIgnoreCase(atts.getValue("ENB")));

		}
		// Cleared so text read before this tag is not counted as this element's content.
		tagData = "";

	}

	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {

		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String")) {

			// A fault element ends the parse with its text as the message; the exception leaves
			// parse() before anything is saved or marked collected.
			throw new SAXException(tagData);

		} else if (localName.equalsIgnoreCase("NM")) {
			// The id must be set before loadSettings, which reads the schoolId field to choose
			// which stored settings to load.
			schoolId = getSchoolId(tagData);
			Utility.saveCurrentSchoolId(context, schoolId);
			this.loadSettings();
			// Set after loading, because loadSettings replaces gSettings and would discard an
			// earlier value.
			gSettings.setCurrentSchool(tagData);
		} else if (localName.equalsIgnoreCase("YR")) {
			gSettings.setYear(tagData);
		} else if (localName.equalsIgnoreCase("GR")) {
			gSettings.setSelectedGradeLevels(tagData);
			// The same GR text is stored as both the selected and the filtered grade levels.
			gSettings.setFilteredGradeLevels(tagData);
		} else if (localName.equalsIgnoreCase("Pics")) {
			// Flag elements give true only for "Y" in any case; empty or other text gives false.
			gSettings.setShowStudentPictures("Y".equalsIgnoreCase(tagData));
		} else if (localName.equalsIgnoreCase("FLDS")) {
			dbSettings.setSelectedDemographicsFieldIDs(tagData);

		} else if (localName.equalsIgnoreCase("FLDNM")) {
			dbSettings.setSelectedDemographicsFields(tagData);

		} else if (localName.equalsIgnoreCase("STFLDS")) {
			dbSettings.setSelectedStaffFieldIDs(tagData);
		} else if (localName.equalsIgnoreCase("STFLDNM")) {
			dbSettings.setSelectedStaffFields(tagData);
		} else if (localName.equalsIgnoreCase("REL")) {
			dbSettings.setShowContacts(tagData);
		} else if (localName.equalsIgnoreCase("GCTFLDS")) {
			dbSettings.setSelectedContactFieldIDs(tagData);
		} else if (localName.equalsIgnoreCase("GCTFLDNM")) {
			dbSettings.setSelectedContactFields(tagData);
		} else if (localName.equalsIgnoreCase("LCTFLDS")) {
			dbSettings.setSelectedContactLocalFieldIDs(tagData);
		} else if (localName.equalsIgnoreCase("LCTFLDNM")) {
			dbSettings.setSelectedContactLocalFields(tagData);
		} else if (localName.equalsIgnoreCase("STUAD")) {
			dbSettings.setAddressEnabled("Y".equalsIgnoreCase(tagData));
		} else if (localName.equalsIgnoreCase("STFAD")) {
			dbSettings.setStaffAddressEnabled("Y".equalsIgnoreCase(tagData));
		} else if (localName.equalsIgnoreCase("CTAD")) {
			dbSettings.setContactAddressEnabled("Y".equalsIgnoreCase(tagData));
		} else if (localName.equalsIgnoreCase("STDT")) {
			atSettings.setFromDate(tagData);
		} else if (localName.equalsIgnoreCase("ENDT")) {
			atSettings.setToDate(tagData);
		} else if (localName.equalsIgnoreCase("VEWC")) {
			atSettings.setShowEntryNWithdrawls("Y".equalsIgnoreCase(tagData));
		} else if (localName.equalsIgnoreCase("MPV")) {
			rcSettings.setSelectedDetailedCourseMarkingPeriods(tagData);
		} else if (localName.equalsIgnoreCase("MPS")) {
			rcSettings.setSelectedSummaryCourseMarkingPeriods(tagData);
		} else if (localName.equalsIgnoreCase("SK")) {
			rcSettings.setShowSkillGrades("Y".equalsIgnoreCase(tagData));
		} else if (localName.equalsIgnoreCase("SKMP")) {
			rcSettings.setSelectedSkillMarkingPeriods(tagData);
		} else if (localName.equalsIgnoreCase("CMTS")) {
			rcSettings.setShowComments("Y".equalsIgnoreCase(tagData));
		} else if (localName.equalsIgnoreCase("NAR")) {
			rcSettings.setShowNarratives("Y".equalsIgnoreCase(tagData));
		} else if (localName.equalsIgnoreCase("ROT")) {
			scSettings.setSelectedRotations(tagData);
		} else if (localName.equalsIgnoreCase("CROT")) {
			scSettings.setCurrRotation(tagData);
		} else if (localName.equalsIgnoreCase("ROTDAY")) {
			scSettings.setCurrRotationday(tagData);
		} else if (localName.equalsIgnoreCase("SECS")) {
			scSettings.setIncludedSections(tagData);
		} else if (localName.equalsIgnoreCase("DSSTDT")) {
			dsSettings.setDisciplineFromDate(tagData);
		} else if (localName.equalsIgnoreCase("DSENDT")) {
			dsSettings.setDisciplineToDate(tagData);
		} else if (localName.equalsIgnoreCase("DSPICS")) {
			dsSettings.setShowImages("Y".equalsIgnoreCase(tagData));
		}
		// Cleared after each end tag so text between sibling elements does not run into the next
		// one.
		tagData = "";

	}

	// ===========================================================
	// Methods
	// ===========================================================

	private void loadSettings() {
		// On ADPException the trace is printed and the parse goes on: fields assigned before the
		// failure hold the new objects and the rest keep their earlier values.
		try {
			this.gSettings = GeneralSettings.getGeneralSettings(context,
					schoolId);
			this.dbSettings = DemographicsSettings.getDemographicsSettings(
					context, schoolId);
			this.atSettings = AttendanceSettings.getAttendanceSettings(context,
					schoolId);
			this.rcSettings = ReportCardsSettings.getReportCardsSettings(
					context, schoolId);
			this.scSettings = ScheduleSettings.getScheduleSettings(context,
					schoolId);
			this.dsSettings = DisciplineSettings.getDisciplineSettings(context,
					schoolId);

		} catch (ADPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scans the stored schools in order and returns the id of the first whose name equals the text
	 * exactly, case included; for schools (3, "North") and (7, "South"), "South" gives 7 and
	 * "south" gives 0, as does an ADPException.
	 */
	private int getSchoolId(String schoolName) {
		ArrayList<School> schools;
		try {
			schools = School.getSchools(context);

			for (int i = 0; i < schools.size(); i++) {
				if (schools.get(i).getName().equals(schoolName)) {
					return schools.get(i).getId();
				}
			}
		} catch (ADPException e) {
			e.printStackTrace();
		}

		return 0;

	}

	public void characters(char[] ch, int start, int length) {
		// SAX may split one text node over several calls, so each piece is appended rather than
		// assigned.
		tagData += new String(ch, start, length);
	}

	public void parse() throws IOException, SAXException, ADPException {

		xr.parse(inputSource);
		// Runs only when the parse ends without an exception, so a fault response stores nothing.
		saveSettings();

		// Marked only after all six saves have run.
		Utility.setSettingsCollected(context);
	}

	private void saveSettings() {

		// Every object is saved under the school id from the last NM element read.
		this.gSettings.save(schoolId);
		this.dbSettings.save(schoolId);
		this.atSettings.save(schoolId);
		this.rcSettings.save(schoolId);
		this.scSettings.save(schoolId);
		this.dsSettings.save(schoolId);

	}

}
