/*
 * Parses a login-and-settings SAX response for one school and then applies the result to the
 * locally stored settings. While the document streams, startElement clears the text buffer,
 * characters appends to it, and endElement copies each finished element's text into fields: the
 * status code, the active year, a School with its rights, ID lists and manager flags. parse()
 * drives the reader. For any status other than "0" it syncs the active year. Only for status "3"
 * does it reload the per-module settings, narrow them to what the response allows, delete local
 * data that no longer fits and save everything. Common.autoSyncInProgress decides whether the sync
 * copies or the regular copies of settings are read, both here and in later loads.
 */
package com.ralnovel.xmlparser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.Common;
import com.ralnovel.activity.R;
import com.ralnovel.datatype.Attendance;
import com.ralnovel.datatype.AttendanceSettings;
import com.ralnovel.datatype.Comment;
import com.ralnovel.datatype.ContactFieldGlobal;
import com.ralnovel.datatype.ContactFieldLocal;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.DisciplineSettings;
import com.ralnovel.datatype.Field;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.ManagerSettings;
import com.ralnovel.datatype.MarkingPeriod;
import com.ralnovel.datatype.Narrative;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.Rotation;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.Student;
import com.ralnovel.util.Utility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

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
 * SAX handler that keeps its parse results in instance fields, so one instance serves one parse()
 * call for one schoolId.
 */
public class LoginWithSettingsParser extends DefaultHandler {

	private Context context;
	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;
	/**
	 * Text gathered for the element being read; startElement and endElement both reset it to "",
	 * so text between elements is dropped.
	 */
	private String tagData = null;
	private School school = null;
	/**
	 * True only between the start and end of SCH. The rights and SN elements are stored only while
	 * it is set, so same-named elements outside a school block are ignored.
	 */
	boolean schoolTag = false;
	private InputSource inputSource;

	/**
	 * Set from ACTIVEYEAR, or from the first Y element when no active year has been seen yet.
	 */
	String activeYear;
	/**
	 * "0" when IMEISTATUS is not Y, and "1" when it is. A later Status element turns "1" into "3"
	 * or "2". parse() returns this value.
	 */
	String status;
	/**
	 * These settings fields stay null until getSettings runs, which only the status "3" path does.
	 */
	GeneralSettings generalSettings;
	DemographicsSettings demographicSettings;
	AttendanceSettings attendanceSettings;
	ReportCardsSettings reportCardSettings;
	ScheduleSettings scheduleSettings;
	DisciplineSettings disciplineSettings;
	ManagerSettings managerSettings;

	/**
	 * Flag values from the response are compared with these case-insensitively.
	 */
	final String Y = "Y";
	final String N = "N";
	private int schoolId;

	SharedPreferences preferences;
	/**
	 * Comma-separated ID lists copied as-is from the response; each stays "" when its element is
	 * absent.
	 */
	String dbFields = "";
	String staffDBFields = "";
	String contactGlobalFields = "";
	String contactLocalFields = "";
	String courseMarkingPeriods = "";
	String skillMarkingPeriods = "";
	String rotations = "";
	
	/**
	 * Field IDs treated as parts of an address. isDBAddressFieldID checks the first four and
	 * isContactAddressFieldID the next six, so several address fields can be shown under one
	 * address label.
	 */
	private final String STREET = "22";
	private final String CITY = "23";
	private final String STATE = "24";
	private final String ZIP = "25";
	private final String LINE1 = "14";
	private final String LINE2 = "15";
	private final String CNT_STREET = "16";
	private final String CNT_CITY = "17";
	private final String CNT_STATE = "18";
	private final String CNT_ZIP = "20";
	/**
	 * Category strings passed to the MarkingPeriod delete calls to choose course or skill periods.
	 */
	private final String COURSE = "course";
	private final String SKILL = "skill";
	
	/**
	 * Builds the SAX reader with this object as content handler and loads the manager settings
	 * that endElement later writes into. The input is only read when parse() is called.
	 */
	public LoginWithSettingsParser(Context context, InputSource inputSource,
			int schoolId) throws ParserConfigurationException, SAXException,
			FileNotFoundException, ADPException {
		this.context = context;
		this.schoolId = schoolId;
		spf = SAXParserFactory.newInstance();
		sp = spf.newSAXParser();
		xr = sp.getXMLReader();
		xr.setContentHandler(this);
		// never resolve external entities
		xr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// An empty source lets parsing go on with no content for any external entity
				// instead of opening the referenced file or URL.
				return new InputSource(new StringReader(""));
			}
		});
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.inputSource = inputSource;
		// Chooses the sync copy or the regular copy of manager settings, the same choice
		// getSettings makes later for the other settings.
		if(Common.autoSyncInProgress)
			this.managerSettings = ManagerSettings.getSyncSettings(context,
					schoolId);
		else
			this.managerSettings = ManagerSettings.getManagerSettings(context,
					schoolId);

	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// Each SCH start replaces the School object, so only the last school block in the response
		// survives.
		if (localName.equalsIgnoreCase("SCH")) {
			school = new School();
			schoolTag = true;
		}
		tagData = "";
	}

	/**
	 * Used for the incident date elements, so a value of only spaces counts as missing.
	 */
	public static boolean isNullOrWhiteSpace(String s) {
		// null or whitespace is empty
		return s == null || s.trim().isEmpty();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// A fault element aborts the parse. Its text becomes the SAXException message, which
		// passes out of xr.parse to the caller of parse().
		if (localName.equalsIgnoreCase("Fault")|| localName.equalsIgnoreCase("Fault_String"))
			throw new SAXException(tagData);
		if (localName.equalsIgnoreCase("IMEISTATUS")){
			if(Y.equalsIgnoreCase(tagData))
				status = "1";
			else status = "0";
		}
		else if (localName.equalsIgnoreCase("EXPIRYTIME")){
			try{
			// The expiry value is split in half for both saved times with integer division: 60
			// saves 30 and 30, and 61 saves 30 and 30. Non-numeric text is only logged, and the
			// stored times are left unchanged.
			int expiry = Integer.valueOf(tagData);
			Utility.saveExpiryTime(expiry/2,context);
			Utility.saveGraceTime(expiry/2,context);
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
		else if (localName.equalsIgnoreCase("ACTIVEYEAR"))
			activeYear = tagData;

		else if (localName.equalsIgnoreCase("Status") &&
			status.equalsIgnoreCase("1")){
			// Only reached while status is "1", so a "0" status is never upgraded by a Status
			// element.
			if("true".equalsIgnoreCase(tagData))
				status = "3"; // valid credentials
			else
				status = "2"; //invalid credentials
		}

		// This chain is separate from the one above, so every element name is tested against both.
		// Names match case-insensitively.
		if (localName.equalsIgnoreCase("N")) {
			school.setName(tagData);
		} else if (localName.equalsIgnoreCase("Y")) {
			school.setYear(tagData);
			// The Y fallback applies only while no ACTIVEYEAR has been stored, so an ACTIVEYEAR
			// element takes priority whether it comes before or after the Y element.
			if(activeYear == null || activeYear.length() == 0)
				activeYear = tagData; 
		} else if (localName.equalsIgnoreCase("GR")) {
			school.setGradeLevels(tagData);
		} else if (localName.equalsIgnoreCase("DB")) {
			// Rights elements are stored only inside a school block; see schoolTag.
			if (schoolTag)
				school.setDb_rights(tagData);
		}

		else if (localName.equalsIgnoreCase("AT")) {
			if (schoolTag)
				school.setAt_rights(tagData);
		}

		else if (localName.equalsIgnoreCase("RC")) {
			if (schoolTag)
				school.setRc_rights(tagData);
		}

		else if (localName.equalsIgnoreCase("SC")) {
			if (schoolTag)
				school.setSc_rights(tagData);
		}

		else if (localName.equalsIgnoreCase("DS")) {
			if (schoolTag)
				school.setDs_rights(tagData);
		}

		else if (localName.equalsIgnoreCase("NS")) {
			if (schoolTag)
				school.setNs_rights(tagData);
		} else if (localName.equalsIgnoreCase("SN")) {
			if (schoolTag)
				school.setSchool_no(tagData);
		}

		else if (localName.equalsIgnoreCase("SCH")) {
			// Closing the school block stops later rights elements from overwriting this school.
			schoolTag = false;
		} else if (localName.equalsIgnoreCase("DBFIELDS")) {
			dbFields = tagData;
		} else if (localName.equalsIgnoreCase("CONTACTGLOBALFIELDS")) {
			contactGlobalFields = tagData;
		} else if (localName.equalsIgnoreCase("CONTACTLOCALFIELDS")) {
			contactLocalFields = tagData;
		} 
		
		
		else if (localName.equalsIgnoreCase("ATCODESOVER200")) {
			// For each manager flag, only a Y value in any case switches it on. Any other text,
			// including an empty element, switches it off.
			if (Y.equalsIgnoreCase(tagData))
				managerSettings.setShowEntryNWithdrawals(true);
			else
				managerSettings.setShowEntryNWithdrawals(false);
		} else if (localName.equalsIgnoreCase("SHOWCOMMENTS")) {
			if (Y.equalsIgnoreCase(tagData))
				managerSettings.setShowRCComments(true);
			else
				managerSettings.setShowRCComments(false);
		} else if (localName.equalsIgnoreCase("SHOWCRSNARRATIVES")) {
			if (Y.equalsIgnoreCase(tagData))
				managerSettings.setShowNarratives(true);
			else
				managerSettings.setShowNarratives(false);
		} else if (localName.equalsIgnoreCase("CRSMPS")) {
			courseMarkingPeriods = tagData;
		} else if (localName.equalsIgnoreCase("SKSMPS")) {
			skillMarkingPeriods = tagData;
		} else if (localName.equalsIgnoreCase("ROTS")) {
			rotations = tagData;
		}

		else if (localName.equalsIgnoreCase("INCSTARTDATE")) {
			// A blank start date is replaced by today's date in dd-MMM-yyyy with English month
			// names. Both branches go through format, so the stored value has one shape.
			if(!isNullOrWhiteSpace(tagData))
				managerSettings.setDsStartDate(format(tagData));
			else{
			long millis = System.currentTimeMillis();
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
			String date_str = dateFormat
					.format(Long.valueOf(millis));
			managerSettings.setDsStartDate(format(date_str));
			}
		}

		else if (localName.equalsIgnoreCase("INCENDDATE")) {
			if(!isNullOrWhiteSpace(tagData))
				managerSettings.setDsEndDate(format(tagData));
			else{
				long millis = System.currentTimeMillis();
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
				String date_str = dateFormat
						.format(Long.valueOf(millis));
				managerSettings.setDsEndDate(format(date_str));
				}
		}

		else if (localName.equalsIgnoreCase("USECURRENTDATE")) {
			if (Y.equalsIgnoreCase(tagData))
				managerSettings.setUseCurrentDate(true);
			else
				managerSettings.setUseCurrentDate(false);
		} else if (localName.equalsIgnoreCase("SHOWPICS")) {
			if (Y.equalsIgnoreCase(tagData))
				managerSettings.setShowIncidentImages(true);
			else
				managerSettings.setShowIncidentImages(false);
		} else if (localName.equalsIgnoreCase("SHOWSTUPICS")) {
			if (Y.equalsIgnoreCase(tagData))
				managerSettings.setShowStudentImages(true);
			else
				managerSettings.setShowStudentImages(false);
		}else if(localName.equalsIgnoreCase("STAFFDBFIELDS")){
			staffDBFields = tagData;
		}

		// Clears the buffer so that text after this closing tag is not added to the next element.
		tagData = "";
	}

	/**
	 * Reads the text as dd-MMM-yyyy with English month names and writes it back with the same
	 * pattern in the default locale. Text that does not parse raises IllegalArgumentException,
	 * which leaves endElement and stops the whole parse.
	 */
	protected String format(String str_dt) {
		try {
			SimpleDateFormat dFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH);
			java.util.Date dt = dFormat.parse(str_dt);
			FieldPosition fp = new FieldPosition(0);
			StringBuffer buffer = new StringBuffer();
			SimpleDateFormat std_Format_in = new SimpleDateFormat("dd-MMM-yyyy");
			return std_Format_in.format(dt, buffer, fp).toString();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// The parser may deliver one element's text in several chunks, so chunks are appended
		// rather than assigned.
		tagData = tagData + new String(ch, start, length);
	}

	/**
	 * Runs the parse and then applies its results. Any SAXException from a fault element or a bad
	 * date propagates before any settings are touched.
	 */
	public String parse() throws IOException, SAXException, ADPException, ParseException {

		xr.parse(inputSource);

		// Runs for every status except "0", including a null status when no IMEISTATUS element
		// appeared.
		if (!"0".equals(status)) {
			String currentActiveYear = School.getCurrentActiveYear(context, schoolId);
			if(!currentActiveYear.equals(activeYear)){
				School.updateCurrentActiveYear(context, activeYear, schoolId);
				// This local variable hides the field of the same name. The year change is saved
				// at once here, and the field itself is loaded later by getSettings.
				GeneralSettings generalSettings;
				try {
					if(Common.autoSyncInProgress)
						generalSettings = GeneralSettings.getSyncSettings(context, schoolId);
					else
						generalSettings = GeneralSettings.getGeneralSettings(context, schoolId);
					generalSettings.setYear(activeYear);
					generalSettings.save(schoolId);
				} catch (ADPException e) {
					// A failure to load general settings is only logged. The active year was
					// already updated on the School side.
					e.printStackTrace();
				}
			}
		}
		if ("3".equals(status)) {
			// Must run first: the steps below read the settings fields, which are null until
			// getSettings loads them.
			getSettings();
			School.update(context, school);
			// Module enables are narrowed before the enable checks further down, so a module the
			// school right turns off skips its removal step.
			applyModulePermissions();
			boolean isAdmin = Utility.getUserType(context).equals("A");
			if (isAdmin) {
				updateGradeSelection();
			} else {
				// Non-admin users get the school's grade list minus its last character. For
				// example "9,10," becomes "9,10".
				String studentGradeLevels = school.getGradeLevels()
						.substring(0,
								school.getGradeLevels().length() - 1);
				generalSettings.setSelectedGradeLevels(studentGradeLevels);
			}

			boolean contactsEnabled;
			// Contacts count as enabled when either contact field list in the response is
			// non-empty.
			if ("".equals(contactGlobalFields) && ("".equals(contactLocalFields)))
				contactsEnabled = false;
			else
				contactsEnabled = true;

			managerSettings.setContactsEnabled(contactsEnabled);
			// Manager settings are saved here. removeIncidents and applyManagerSettings only read
			// them afterwards.
			managerSettings.save(schoolId);

			// Field cleanup runs only when demographics stays enabled and the school's data has
			// already been synced.
			if (demographicSettings.isEnable() && School.isDataSyncedForCurrentSchool(context, schoolId)) {
				removeDisabledDBFields(dbFields);
				removeDisabledStaffDBFields(staffDBFields);
				removeDisabledContactGlobalFields(contactGlobalFields);
				removeDisabledContactLocalFields(contactLocalFields);
				updateSelectedContactFields();
			}

			if (reportCardSettings.isEnable() && School.isDataSyncedForCurrentSchool(context, schoolId)) {
				removeDisabledCourseMarkingPeriods(courseMarkingPeriods);
				removeDisabledSkillMarkingPeriods(skillMarkingPeriods);
			}
			// Rotation and incident cleanup do not check the sync state, unlike the two blocks
			// above.
			if (scheduleSettings.isEnable())
				removeDisabledRotation(rotations);

			if (disciplineSettings.isEnable())
				removeIncidents();

			// applyManagerSettings changes the settings objects in memory, and saveSettings then
			// stores all six, so this order must be kept.
			applyManagerSettings();
			saveSettings();
		}
		return status;
	}

	/**
	 * Each module stays enabled only if it was already enabled locally and its school right is not
	 * "0". A module that is off is never switched on here.
	 */
	private void applyModulePermissions() {
		demographicSettings.setEnable(demographicSettings.isEnable()
				&& !school.getDb_rights().equals("0"));
		attendanceSettings.setEnable(attendanceSettings.isEnable()
				&& !school.getAt_rights().equals("0"));
		reportCardSettings.setEnable(reportCardSettings.isEnable()
				&& !school.getRc_rights().equals("0"));
		scheduleSettings.setEnable(scheduleSettings.isEnable()
				&& !school.getSc_rights().equals("0"));
		disciplineSettings.setEnable(disciplineSettings.isEnable()
				&& !school.getDs_rights().equals("0"));
	}

	/**
	 * Manager settings are not included because parse() saves them separately.
	 */
	private void saveSettings() {
		generalSettings.save(schoolId);
		demographicSettings.save(schoolId);
		attendanceSettings.save(schoolId);
		reportCardSettings.save(schoolId);
		scheduleSettings.save(schoolId);
		disciplineSettings.save(schoolId);
	}

	/**
	 * Keeps the user's discipline date range inside the manager's range and deletes stored
	 * incidents that now fall outside it. All dates use dd-MMM-yyyy.
	 */
	private void removeIncidents() throws ADPException, ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy");
		// Check start date and remove incidents if necessary
		if (disciplineSettings.getDiscplineFromDate() != null
				&& !"".equals(managerSettings.getDsStartDate())) {
			// When the manager start date is after the user's start date, the user's start moves
			// forward to the manager's date and incidents before it are deleted. An earlier
			// manager start changes nothing.
			Date mgrStartDate = simpleDateFormat.parse(managerSettings
					.getDsStartDate());
			Date userStartDate = simpleDateFormat.parse(disciplineSettings
					.getDiscplineFromDate());
			if (mgrStartDate.compareTo(userStartDate) > 0) {
				// move user settings forward
				disciplineSettings
						.setDisciplineFromDate(simpleDateFormat
								.format(mgrStartDate));
				Incident.deleteStudentIncidentsBeforeDate(context,
						disciplineSettings.getDiscplineFromDate(), schoolId);
			}
		}

		// check end date
		// if current date is true
		if (managerSettings.isUseCurrentDate()) {
			// In current-date mode, only a stored user end date that is still in the future is
			// changed. It is replaced with the current_date label, and incidents after today are
			// deleted.
			if (disciplineSettings.getDiscplineToDate() != null
					&& !context.getResources().getString(R.string.current_date)
							.equals(disciplineSettings.getDiscplineToDate())) {

				Date userEndDate = simpleDateFormat
						.parse(disciplineSettings.getDiscplineToDate());
				Date currentDate = new Date();
				int diff = currentDate.compareTo(userEndDate);
				if (diff < 0) {
					disciplineSettings.setDisciplineToDate(context
							.getResources().getString(R.string.current_date));
					Incident.deleteStudentIncidentsAfterDate(context,
							getCurrentDate(), schoolId);
				}
			}

		} else {
			if (disciplineSettings.getDiscplineToDate() != null
					&& !"".equals(managerSettings.getDsEndDate())) {

				Date mgrEndDate = simpleDateFormat.parse(managerSettings
						.getDsEndDate());
				Date userEndDate = null;
				// The current_date label stands for today, so it is compared as the present moment
				// rather than parsed.
				if (context.getResources()
						.getString(R.string.current_date)
						.equals(disciplineSettings.getDiscplineToDate())) {
					userEndDate = new Date();
				} else {
					userEndDate = simpleDateFormat
							.parse(disciplineSettings.getDiscplineToDate());
				}

				// When the manager end date is before the user's end date, the user's end moves
				// back to the manager's date and incidents after it are deleted.
				int diff = mgrEndDate.compareTo(userEndDate);
				if (diff < 0) {
					// move user end date back to mgr end date
					disciplineSettings.setDisciplineToDate(simpleDateFormat
							.format(mgrEndDate));

					Incident.deleteStudentIncidentsAfterDate(context,
							disciplineSettings.getDiscplineToDate(), schoolId);
				}
			}
		}
	}

	/**
	 * Uses the default locale, matching the pattern removeIncidents parses with.
	 */
	private String getCurrentDate() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
		return sdf.format(cal.getTime());
	}

	/**
	 * Manager flags can only switch user options off. When a data-backed option such as student
	 * images, entry and withdrawal attendance, comments or narratives goes from on to off, its
	 * stored data is deleted as well. Incident images are only switched off, with no deletion.
	 */
	private void applyManagerSettings() throws ADPException, ParseException {
		if (!managerSettings.isShowStudentImages()
				&& generalSettings.isShowStudentPictures()) {

			generalSettings.setShowStudentPictures(managerSettings
					.isShowStudentImages());
			// delete images
			Student.deleteImages(context, schoolId);
		}
		if (!managerSettings.isShowEntryNWithdrawals()
				&& attendanceSettings.isShowEntryNWithdrawls()) {
			attendanceSettings.setShowEntryNWithdrawls(managerSettings
					.isShowEntryNWithdrawals());
			Attendance.deleteEntryNWithdrawals(context, schoolId);
		}
		if (!managerSettings.isShowRCComments()
				&& reportCardSettings.isShowComments()) {
			reportCardSettings.setShowComments(managerSettings
					.isShowRCComments());
			// delete comments
			Comment.delete(context, schoolId);
		}
		if (!managerSettings.isShowNarratives()
				&& reportCardSettings.isShowNarratives()) {
			reportCardSettings
					.setShowNarratives(managerSettings.isShowNarratives());
			// delete narratives
			Narrative.delete(context, schoolId);
		}
		if (!managerSettings.isShowIncidentImages()) {
			disciplineSettings.setShowImages(managerSettings
					.isShowIncidentImages());
		}

		// This runs even when discipline is disabled, since parse() calls removeIncidents only for
		// an enabled module. It swaps a future end date for the current_date label without
		// deleting any incidents.
		if (managerSettings.isUseCurrentDate()
				&& disciplineSettings.getDiscplineToDate() != null
				&& !context.getResources().getString(R.string.current_date)
						.equals(disciplineSettings.getDiscplineToDate())) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"dd-MMM-yyyy");
			boolean isFutureDate = simpleDateFormat.parse(
					disciplineSettings.getDiscplineToDate()).after(new Date());
			if (isFutureDate)
				disciplineSettings
						.setDisciplineToDate(context.getResources().getString(
								R.string.current_date));
		}
	}

	/**
	 * Removes rotation day and selected rotations if they are no longer active
	 * 
	 * @param rotationIds
	 *            comma seperated list of active rotation ids
	 * @throws ADPException
	 */
	private void removeDisabledRotation(String rotationIds)
			throws ADPException {
		// For example, with active IDs "1,2,3", a current rotation "4" is cleared along with
		// stored rotations, and a selection of "2,5" becomes "2". The kept selection follows the
		// order of the old selection.
		boolean found = false;
		String currRotation = scheduleSettings.getCurrRotation();
		if (currRotation != null && !"".equals(currRotation)) {
			String[] ids = rotationIds.split(",");
			for (int i = 0; i < ids.length; i++) {
				if (currRotation.equals(ids[i])) {
					found = true;
					break;
				}
			}
			if (!found) {
				// remove current rotation
				scheduleSettings.setCurrRotation("");
				scheduleSettings.setCurrRotationday("");
				scheduleSettings.setCurrRotationdayID(-1);
				Rotation.delete(context, schoolId);
				Rotation.clearRotations();
			}
		}
		String selectedRotations = scheduleSettings.getSelectedRotations();
		if (selectedRotations != null && !"".equals(selectedRotations)) {
			String[] selectedRotationIds = selectedRotations.split(",");
			String[] ids = rotationIds.split(",");
			String updatedSelectedRotationIds = "";
			for (int i = 0; i < selectedRotationIds.length; i++) {
				for (int j = 0; j < ids.length; j++) {
					if (selectedRotationIds[i].equals(ids[j])) {
						if (!"".equals(updatedSelectedRotationIds))
							updatedSelectedRotationIds += ",";
						updatedSelectedRotationIds += ids[j];
						break;
					}
				}
			}
			scheduleSettings.setSelectedRotations(updatedSelectedRotationIds);
		}
	}

	private void removeDisabledSkillMarkingPeriods(String markingPeriodIDs)
			throws ADPException {
		// Marking periods and their values are deleted first, so the selection check below only
		// sees the periods that remain.
		MarkingPeriod.deleteNotSelectedMarkingPeriods(context, markingPeriodIDs,
				SKILL, schoolId);
		MarkingPeriod.deleteNotSelectedMPValues(context, markingPeriodIDs,
				SKILL, schoolId);
		updateSkillMPsSelection();
	}

	/**
	 * Keeps the selected skill period IDs that still exist in storage, in their original order. A
	 * null or empty selection becomes "".
	 */
	private void updateSkillMPsSelection() throws ADPException {
		ArrayList<MarkingPeriod> markingPeriods = MarkingPeriod
				.getSkillMarkingPeriods(context, schoolId);
		String updatedSelectedMPs = "";

		if (reportCardSettings.getSelectedSkillMarkingPeriods() != null
				&& !"".equals(reportCardSettings.getSelectedSkillMarkingPeriods())) {
			String[] selectedMPIds = reportCardSettings
					.getSelectedSkillMarkingPeriods().split(",");
			for (int i = 0; i < selectedMPIds.length; i++) {
				for (int j = 0; j < markingPeriods.size(); j++) {
					if (selectedMPIds[i].equals(markingPeriods.get(j).getId())) {
						if (!"".equals(updatedSelectedMPs))
							updatedSelectedMPs += ",";
						updatedSelectedMPs += selectedMPIds[i];
						break;
					}
				}
			}
		}
		reportCardSettings.setSelectedSkillMarkingPeriods(updatedSelectedMPs);
	}

	private void removeDisabledCourseMarkingPeriods(String markingPeriodIDs)
			throws ADPException {
		MarkingPeriod.deleteNotSelectedMarkingPeriods(context, markingPeriodIDs,
				COURSE, schoolId);
		MarkingPeriod.deleteNotSelectedMPValues(context, markingPeriodIDs,
				COURSE, schoolId);
		updateCourseMPsSelection();
	}

	/**
	 * Same filtering as for skill periods, applied in turn to the detailed and then the summary
	 * course selections against one fetched list.
	 */
	private void updateCourseMPsSelection() throws ADPException {
		String[] selectedMPIds;
		int i;
		int j;
		ArrayList<MarkingPeriod> markingPeriods;
		String updatedSelectedMPs;
		markingPeriods = MarkingPeriod
				.getCourseMarkingPeriods(context, schoolId);
		updatedSelectedMPs = "";

		if (reportCardSettings.getSelectedDetailedCourseMarkingPeriods() != null
				&& !"".equals(reportCardSettings
						.getSelectedDetailedCourseMarkingPeriods())) {
			selectedMPIds = reportCardSettings
					.getSelectedDetailedCourseMarkingPeriods().split(",");
			for (i = 0; i < selectedMPIds.length; i++) {
				for (j = 0; j < markingPeriods.size(); j++) {
					if (selectedMPIds[i].equals(markingPeriods.get(j).getId())) {
						if (!"".equals(updatedSelectedMPs))
							updatedSelectedMPs += ",";
						updatedSelectedMPs += selectedMPIds[i];
						break;
					}
				}
			}
		}
		reportCardSettings
				.setSelectedDetailedCourseMarkingPeriods(updatedSelectedMPs);

		updatedSelectedMPs = "";

		if (reportCardSettings.getSelectedSummaryCourseMarkingPeriods() != null
				&& !"".equals(reportCardSettings
						.getSelectedSummaryCourseMarkingPeriods())) {
			selectedMPIds = reportCardSettings
					.getSelectedSummaryCourseMarkingPeriods().split(",");
			for (i = 0; i < selectedMPIds.length; i++) {
				for (j = 0; j < markingPeriods.size(); j++) {
					if (selectedMPIds[i].equals(markingPeriods.get(j).getId())) {
						if (!"".equals(updatedSelectedMPs))
							updatedSelectedMPs += ",";
						updatedSelectedMPs += selectedMPIds[i];
						break;
					}
				}
			}
		}
		reportCardSettings
				.setSelectedSummaryCourseMarkingPeriods(updatedSelectedMPs);
	}

	/**
	 * Deletes stored local contact fields and their values for IDs outside the response list.
	 */
	private void removeDisabledContactLocalFields(String contactLocalFieldIDs) {
		ContactFieldLocal.deleteNotSelectedContactFields(context,
				contactLocalFieldIDs, schoolId);
		ContactFieldLocal.deleteNotSelectedContactFieldValues(context,
				contactLocalFieldIDs, schoolId);
	}

	private void removeDisabledContactGlobalFields(String contactGlobalFieldIDs) {
		ContactFieldGlobal.deleteNotSelectedContactFields(context,
				contactGlobalFieldIDs, schoolId);
		ContactFieldGlobal.deleteNotSelectedContactFieldValues(context,
				contactGlobalFieldIDs, schoolId);
	}

	/**
	 * Fields are deleted before updateSelectedDBFields rebuilds the selection, though the rebuild
	 * matches IDs against the response list.
	 */
	private void removeDisabledDBFields(String dbFieldIDs) throws ADPException {
		Field.deleteNotSelectedStudentFields(context, dbFieldIDs,schoolId);
		Field.deleteNotSelectedStudentFieldValues(context, dbFieldIDs,schoolId);
		updateSelectedDBFields();
	}
	
	private void removeDisabledStaffDBFields(String dbFieldIDs) throws ADPException{
		Field.deleteNotSelectedStaffFields(context, dbFieldIDs,schoolId);
		Field.deleteNotSelectedStaffFieldValues(context, dbFieldIDs,schoolId);
		updateSelectedStaffDBFields();
	}
	
	/**
	 * Rebuilds the selected student field IDs and display names. The outer loop walks the response
	 * list, so the result follows the server's order. Address IDs keep their IDs but add a single
	 * address label. For example, with server "1,22,23,5" and selected "5,22,23" the IDs become
	 * "22,23,5" and the names become the address label followed by the name of field 5.
	 */
	private void updateSelectedDBFields() throws ADPException {
		ArrayList<Field> dbFields = Field.getStudentFields(context, schoolId);
		String[] dbFieldIDs = this.dbFields.split(",");
		// Address is turned off first and only turned back on when a selected address ID survives.
		// A null selection leaves it off and leaves the lists unchanged.
		demographicSettings.setAddressEnabled(false);
		if (demographicSettings.getSelectedDemographicsFieldIDs() != null) {
			String[] selectedDemographicsFieldIDs = demographicSettings
					.getSelectedDemographicsFieldIDs().split(",");
			boolean addressEnabled = false;
			String updatedSelectedFields = "";
			String updatedSelectedFieldIDs = "";
			if (dbFieldIDs != null && dbFieldIDs.length > 0 && selectedDemographicsFieldIDs != null) {
				for (int i = 0; i < dbFieldIDs.length; i++) {
					for (int j = 0; j < selectedDemographicsFieldIDs.length; j++) {
						if (selectedDemographicsFieldIDs[j].trim().equalsIgnoreCase(
								dbFieldIDs[i])) {
							if (!"".equals(updatedSelectedFieldIDs))
								updatedSelectedFieldIDs += ",";
							if (isDBAddressFieldID(selectedDemographicsFieldIDs[j].trim())) {
								if (!addressEnabled) {
									demographicSettings
											.setAddressEnabled(true);
									addressEnabled = true;
									if (!"".equals(updatedSelectedFields))
										updatedSelectedFields += ",";
									updatedSelectedFields += context
											.getResources().getString(
													R.string.student_address);
								}
							} else {
								if (!"".equals(updatedSelectedFields))
									updatedSelectedFields += ",";
								updatedSelectedFields += getDBFieldName(dbFields,dbFieldIDs[i]);
							}
							updatedSelectedFieldIDs += dbFieldIDs[i];
							break;
						}
					}
				}
			}
			demographicSettings.setSelectedDemographicsFieldIDs(updatedSelectedFieldIDs);
			demographicSettings.setSelectedDemographicsFields(updatedSelectedFields);
		}
	}
	
	/**
	 * Same rebuild as updateSelectedDBFields, applied to staff fields against the staff ID list
	 * and using the staff address label.
	 */
	private void updateSelectedStaffDBFields() throws ADPException {
		ArrayList<Field> dbFields = Field.getStaffFields(context, schoolId);
		String[] dbFieldIDs = this.staffDBFields.split(",");
		demographicSettings.setStaffAddressEnabled(false);
		if (demographicSettings.getSelectedStaffFieldIDs() != null) {
			String[] selectedStaffFieldIDs = demographicSettings.getSelectedStaffFieldIDs().split(",");
			boolean addressEnabled = false;
			String updatedSelectedFields = "";
			String updatedSelectedFieldIDs = "";
			if (dbFieldIDs != null && dbFieldIDs.length > 0 && selectedStaffFieldIDs != null) {
				for (int i = 0; i < dbFieldIDs.length; i++) {
					for (int j = 0; j < selectedStaffFieldIDs.length; j++) {
						if (selectedStaffFieldIDs[j].trim().equalsIgnoreCase(dbFieldIDs[i])) {
							if (!"".equals(updatedSelectedFieldIDs))
								updatedSelectedFieldIDs += ",";
							if (isDBAddressFieldID(selectedStaffFieldIDs[j].trim())) {
								if (!addressEnabled) {
									demographicSettings.setStaffAddressEnabled(true);
									addressEnabled = true;
									if (!"".equals(updatedSelectedFields))
										updatedSelectedFields += ",";
									updatedSelectedFields += context.getResources().getString(R.string.staff_address);
								}
							} else {
								if (!"".equals(updatedSelectedFields))
									updatedSelectedFields += ",";
								updatedSelectedFields += getDBFieldName(dbFields,dbFieldIDs[i]);
							}
							updatedSelectedFieldIDs += dbFieldIDs[i];
							break;
						}
					}
				}
			}
			demographicSettings.setSelectedStaffFieldIDs(updatedSelectedFieldIDs);
			demographicSettings.setSelectedStaffFields(updatedSelectedFields);
		}
	}

	/**
	 * Returns the name of the last field whose ID matches case-insensitively, or "" when none
	 * matches.
	 */
	private String getDBFieldName(ArrayList<Field> dbFields, String id) {
		String dbFieldName = "";
		for(int idx=0; idx < dbFields.size(); idx++){
			if (id.equalsIgnoreCase(dbFields.get(idx).getId()))
				dbFieldName = dbFields.get(idx).getName(); 
		}
		return dbFieldName;
	}

	/**
	 * Rebuilds the global contact selection with address collapsing as for student fields. The IDs
	 * are appended as written in the old selection, not as written in the response. The local
	 * contact selection is rebuilt without address handling and does not change the contact
	 * address flag.
	 */
	private void updateSelectedContactFields() throws ADPException {
		ArrayList<ContactFieldGlobal> contactGlobalFields = ContactFieldGlobal
				.getContactGlobalFields(context, schoolId);
		ArrayList<ContactFieldGlobal> contactLocalFields = ContactFieldGlobal
				.getContactLocalFields(context, schoolId);

		String[] globalFieldIDs = this.contactGlobalFields.split(",");
		demographicSettings.setContactAddressEnabled(false);
		if (demographicSettings.getSelectedContactFieldIDs() != null) {
			String[] selectedGlobalFieldIDs = demographicSettings
					.getSelectedContactFieldIDs().split(",");
			String updatedSelectedFields = "";
			String updatedSelectedFieldIDs = "";
			boolean addressEnabled = false;
			if (this.contactGlobalFields != null && globalFieldIDs.length > 0
					&& selectedGlobalFieldIDs != null) {
				for (int i = 0; i < globalFieldIDs.length; i++) {
					for (int j = 0; j < selectedGlobalFieldIDs.length; j++) {
						if (selectedGlobalFieldIDs[j].trim()
								.equalsIgnoreCase(globalFieldIDs[i])) {
							if (!"".equals(updatedSelectedFieldIDs))
								updatedSelectedFieldIDs += ",";
							if (isContactAddressFieldID(selectedGlobalFieldIDs[j]
									.trim())) {
								if (!addressEnabled) {
									demographicSettings
											.setContactAddressEnabled(true);
									addressEnabled = true;
									if (!"".equals(updatedSelectedFields))
										updatedSelectedFields += ",";
									updatedSelectedFields += context
											.getResources().getString(
													R.string.contact_address);
								}
							} else {
								if (!"".equals(updatedSelectedFields))
									updatedSelectedFields += ",";
								updatedSelectedFields += getContactFieldName(
										contactGlobalFields, globalFieldIDs[i]);
							}
							updatedSelectedFieldIDs += selectedGlobalFieldIDs[j];
							break;
						}
					}
				}
			}
			demographicSettings
					.setSelectedContactFieldIDs(updatedSelectedFieldIDs);
			demographicSettings
					.setSelectedContactFields(updatedSelectedFields);
		}

		// Local contact names are looked up in the list loaded above through
		// getContactLocalFields.
		String[] localFieldIDs = this.contactLocalFields.split(",");

		if (demographicSettings.getSelectedContactLocalFieldIDs() != null) {
			String[] selectedLocalFieldIDs = demographicSettings
					.getSelectedContactLocalFieldIDs().split(",");
			String updatedSelectedFields = "";
			String updatedSelectedFieldIDs = "";
			if (this.contactLocalFields != null && localFieldIDs.length > 0
					&& selectedLocalFieldIDs != null) {
				for (int i = 0; i < localFieldIDs.length; i++) {
					for (int j = 0; j < selectedLocalFieldIDs.length; j++) {
						if (selectedLocalFieldIDs[j].trim().equalsIgnoreCase(
								localFieldIDs[i])) {
							if (!"".equals(updatedSelectedFieldIDs))
								updatedSelectedFieldIDs += ",";
							if (!"".equals(updatedSelectedFields))
								updatedSelectedFields += ",";
							updatedSelectedFields += getContactFieldName(
									contactLocalFields, localFieldIDs[i]);

							updatedSelectedFieldIDs += selectedLocalFieldIDs[j];
							break;
						}
					}
				}
			}
			demographicSettings
					.setSelectedContactLocalFieldIDs(updatedSelectedFieldIDs);
			demographicSettings
					.setSelectedContactLocalFields(updatedSelectedFields);
		}
	}

	/**
	 * Last match wins, and "" is returned when no ID matches, as in getDBFieldName.
	 */
	private String getContactFieldName(
			ArrayList<ContactFieldGlobal> contactFields, String id) {
		String fieldName = "";
		for (int i = 0; i < contactFields.size(); i++) {
			if (id.equalsIgnoreCase(contactFields.get(i).getId())) {
				fieldName = contactFields.get(i).getName();
			}
		}
		return fieldName;
	}

	/**
	 * Exact string match with no trimming; callers trim before calling.
	 */
	private boolean isContactAddressFieldID(String id) {
		if (id.equals(LINE1) || id.equals(LINE2) || id.equals(CNT_STREET)
				|| id.equals(CNT_CITY) || id.equals(CNT_STATE)
				|| id.equals(CNT_ZIP))
			return true;
		else
			return false;
	}
	
	private boolean isDBAddressFieldID(String id){
		if (id.equals(STREET) || id.equals(CITY) || id.equals(STATE)
				|| id.equals(ZIP))
			return true;
		else
			return false;
	}

	/**
	 * Saves the manager settings filled in during parsing, then loads the six module settings,
	 * choosing the sync or the regular copy.
	 */
	private void getSettings() throws ADPException {
		this.managerSettings.save(schoolId);
		if (Common.autoSyncInProgress) {
			this.generalSettings = GeneralSettings.getSyncSettings(context,
					schoolId);
			this.demographicSettings = DemographicsSettings.getSyncSettings(
					context, schoolId);
			this.attendanceSettings = AttendanceSettings.getSyncSettings(
					context, schoolId);
			this.reportCardSettings = ReportCardsSettings.getSyncSettings(
					context, schoolId);
			this.scheduleSettings = ScheduleSettings.getSyncSettings(context,
					schoolId);
			this.disciplineSettings = DisciplineSettings.getSyncSettings(
					context, schoolId);
		} else {
			this.generalSettings = GeneralSettings.getGeneralSettings(context,
					schoolId);
			this.demographicSettings = DemographicsSettings
					.getDemographicsSettings(context, schoolId);
			this.attendanceSettings = AttendanceSettings.getAttendanceSettings(
					context, schoolId);
			this.reportCardSettings = ReportCardsSettings
					.getReportCardsSettings(context, schoolId);
			this.scheduleSettings = ScheduleSettings.getScheduleSettings(
					context, schoolId);
			this.disciplineSettings = DisciplineSettings.getDisciplineSettings(
					context, schoolId);
		}
	}

	/**
	 * Splits the old grade selection against the school's current grades. For example, current
	 * "9,10,11" and selected "8,9" give valid "9" and invalid "8", and the stored students
	 * selected for grade 8 are deleted.
	 */
	private void updateGradeSelection() throws ADPException {
		String[] currentGradeLevelIDs = school.getGradeLevels().split(",");
		String[] selectedGradeLevelIDs = generalSettings
				.getSelectedGradeLevels().split(",");

		String validGradeLevelIDs = "";
		String invalidGradeLevelIDs = "";

		for (int i = 0; i < selectedGradeLevelIDs.length; i++) {
			if (isPresent(currentGradeLevelIDs, selectedGradeLevelIDs[i])) {
				// if old value found add it to current value
				if (!"".equals(validGradeLevelIDs)) {
					validGradeLevelIDs += ",";
				}
				validGradeLevelIDs += selectedGradeLevelIDs[i];
			} else {
				// if old valued not found add it to invalid values
				if (!"".equals(invalidGradeLevelIDs)) {
					invalidGradeLevelIDs += ",";
				}
				invalidGradeLevelIDs += selectedGradeLevelIDs[i];
			}
		}

		if (invalidGradeLevelIDs.length() > 0) {
			Student.deleteSelectedGrades(context, invalidGradeLevelIDs,
					schoolId);
		}

		generalSettings.setSelectedGradeLevels(validGradeLevelIDs);

		// Check if the user is admin and update the filtered grade levels
		if (Utility.getUserType(context).equalsIgnoreCase("A")) {
			// Narrows the filter to the grades that are still valid.
			updateFilteredGradeLevels(validGradeLevelIDs);
		}
	}

	/**
	 * Keeps the filtered grades that are still valid, in their old order. For example, filtered
	 * "8,9" with valid "9" becomes "9".
	 */
	private void updateFilteredGradeLevels(String validGradeLevelIDs) {
		String[] filteredGradeLevels = generalSettings
				.getFilteredGradeLevels().split(",");
		String[] updatedGradeLevels = validGradeLevelIDs.split(",");

		String newFilteredValues = "";

		for (int i = 0; i < filteredGradeLevels.length; i++) {
			if (isPresent(updatedGradeLevels, filteredGradeLevels[i])) {
				// if old value found add it to current value
				if (!"".equals(newFilteredValues)) {
					newFilteredValues += ",";
				}
				newFilteredValues += filteredGradeLevels[i];
			}
		}
		generalSettings.setFilteredGradeLevels(newFilteredValues);

	}

	/**
	 * Only the array entries are trimmed, so a required value with spaces around it never matches.
	 */
	private boolean isPresent(String[] student, String requiredGrade) {
		boolean isPresent = false;
		for (int i = 0; i < student.length; i++) {
			if (requiredGrade.equals(student[i].trim())) {
				isPresent = true;
				break;
			}

		}
		return isPresent;
	}

}
