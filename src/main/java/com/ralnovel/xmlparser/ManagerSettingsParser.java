/*
 * Reads a manager-settings XML response with SAX and then brings the school's locally stored
 * settings and data into line with what the manager allows. The constructor builds the reader and
 * loads the manager settings, either the sync copy or the regular one depending on
 * Common.autoSyncInProgress. Call parse() once after that. During the SAX pass, endElement copies
 * element text into flags on managerSettings and into comma-separated ID strings. After the pass,
 * parse() loads the six per-area settings objects, prunes disabled fields, marking periods,
 * rotations and incidents, applies the show/hide flags and saves everything.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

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

import java.io.FileNotFoundException;
import java.io.IOException;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Manager_Settings Parser.
 */
public class ManagerSettingsParser extends DefaultHandler {

	/**
	 * Student address field IDs. isDBAddressFieldID uses them so that any selected address part
	 * becomes a single address entry in the student and staff display lists.
	 */
	private final String STREET = "22";
	private final String CITY = "23";
	private final String STATE = "24";
	private final String ZIP = "25";
	
	/**
	 * Contact address field IDs, checked by isContactAddressFieldID to collapse global contact
	 * address parts into one entry in the same way.
	 */
	private final String LINE1 = "14";
	private final String LINE2 = "15";
	private final String CNT_STREET = "16";
	private final String CNT_CITY = "17";
	private final String CNT_STATE = "18";
	private final String CNT_ZIP = "20";
		
	/**
	 * Type keys passed to the MarkingPeriod deletions to tell course marking periods from skill
	 * marking periods.
	 */
	private final String COURSE = "course";
	private final String SKILL = "skill";

	/**
	 * Filled by endElement during the SAX pass, then saved by parse() before the per-area settings
	 * are loaded.
	 */
	ManagerSettings managerSettings;
	/**
	 * These stay null until parse() loads them after the SAX pass, so the pruning helpers cannot
	 * run before that point.
	 */
	GeneralSettings generalSettings;
	DemographicsSettings demographicSettings;
	AttendanceSettings  attendanceSettings;
	ReportCardsSettings  reportCardSettings;
	ScheduleSettings scheduleSettings;
	DisciplineSettings disciplineSettings;

	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;
	/**
	 * Text gathered for the current element. It is reset at every start and end tag, so an element
	 * with children keeps only the text that follows its last child.
	 */
	private String tagData = "";

	/**
	 * Comma-separated ID lists copied verbatim from the response, or empty when the element is
	 * absent. parse() uses them as the allow-lists when pruning.
	 */
	String dbFields = "";
	String staffDBFields = "";
	String contactGlobalFields = "";
	String contactLocalFields = "";
	String courseMarkingPeriods = "";
	String skillMarkingPeriods = "";
	String rotations = "";

	private Context context;
	private int schoolId;
	private InputSource inputSource;

	/**
	 * External entities are switched off on the factory before the parser is created, so the
	 * reader never fetches them. The handler is registered on the reader here, and the input is
	 * only read later by parse().
	 */
	public ManagerSettingsParser(Context context ,InputSource inputSource, int id) throws ParserConfigurationException, SAXException, FileNotFoundException, ADPException {
		this.context = context;
		this.schoolId = id;
		spf = SAXParserFactory.newInstance();
		// Do not resolve external entities from the received XML
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sp = spf.newSAXParser();// To get a parser object, a sax parser object is instantiated
		xr = sp.getXMLReader();
		xr.setContentHandler(this);		
		// The flag is read at construction time; parse() reads it again when it loads the other
		// settings objects.
		if(Common.autoSyncInProgress)
		managerSettings = ManagerSettings.getSyncSettings(context,id);
		else 
		managerSettings = ManagerSettings.getManagerSettings(context,id);		
		this.inputSource = inputSource;
	}
	
	/**
	 * Returns true for null, for "" and for whitespace only; for example "  " gives true and " x "
	 * gives false.
	 */
	public static boolean isNullOrWhiteSpace(String inString) {
	    return inString == null || inString.trim().isEmpty();
	}

	// Called at the start of each element
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Clearing here stops text left over from a previous sibling from being prefixed to this
		// element's value.
		tagData = "";
	}

	// Called at the end of each element
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// A fault element aborts the parse. The SAXException carries the fault text and leaves
		// parse() before any settings are saved.
		if (localName.equalsIgnoreCase("Fault")||localName.equalsIgnoreCase("Fault_String")) {
			throw new SAXException(tagData);
		} else if (localName.equalsIgnoreCase("DBFIELDS")) {
			dbFields = tagData;
		} else if(localName.equalsIgnoreCase("CONTACTGLOBALFIELDS")){
			contactGlobalFields = tagData;
		} else if(localName.equalsIgnoreCase("CONTACTLOCALFIELDS")){
			contactLocalFields = tagData;
		} else if(localName.equalsIgnoreCase("ATCODESOVER200")) {
			// Flags like this one are true only for "Y" in either case; any other text, including
			// an empty element, sets them false.
			managerSettings.setShowEntryNWithdrawals("Y".equalsIgnoreCase(tagData));
		} else if(localName.equalsIgnoreCase("SHOWCOMMENTS")) {
			managerSettings.setShowRCComments("Y".equalsIgnoreCase(tagData));
		} else if(localName.equalsIgnoreCase("SHOWCRSNARRATIVES")) {
			managerSettings.setShowNarratives("Y".equalsIgnoreCase(tagData));
		} else if(localName.equalsIgnoreCase("CRSMPS")) {
			courseMarkingPeriods = tagData;
		} else if(localName.equalsIgnoreCase("SKSMPS")) {
			skillMarkingPeriods = tagData;
		} else if (localName.equalsIgnoreCase("ROTS")) {
			rotations = tagData;
		} else if(localName.equalsIgnoreCase("INCSTARTDATE")) {
			// A non-blank date is normalised through format(). A blank or empty value falls back
			// to today's date written in the same dd-MMM-yyyy pattern.
			if(!isNullOrWhiteSpace(tagData)){
			managerSettings.setDsStartDate(format(tagData));
			}else{
				 long date = System.currentTimeMillis();		
				 SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");		
				 String dateString = sdf.format(date);		
				managerSettings.setDsStartDate(format(dateString));				
			}
		} else if (localName.equalsIgnoreCase("INCENDDATE")) {
			// The end date uses the same fallback as the start date: a blank value becomes today.
			if(!isNullOrWhiteSpace(tagData)){
			managerSettings.setDsEndDate(format(tagData));
			}else{
				 long date = System.currentTimeMillis();		
				 SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");		
				 String dateString = sdf.format(date);		
				managerSettings.setDsEndDate(format(dateString));				
			}
		} else if (localName.equalsIgnoreCase("USECURRENTDATE")) {
			managerSettings.setUseCurrentDate("Y".equalsIgnoreCase(tagData));
		} else if (localName.equalsIgnoreCase("SHOWPICS")) {
			managerSettings.setShowIncidentImages("Y".equalsIgnoreCase(tagData));
		} else if (localName.equalsIgnoreCase("SHOWSTUPICS")) {
			managerSettings.setShowStudentImages("Y".equalsIgnoreCase(tagData));
		}else if (localName.equalsIgnoreCase("STAFFDBFIELDS")) {
			staffDBFields = tagData;
		}
		// Resetting after each end tag keeps a child's text from leaking into its parent's value.
		tagData = "";
	}
	/**
	 * Parses the input with English month abbreviations and writes it back out with the default
	 * locale in the same pattern. Input that does not parse throws IllegalArgumentException, which
	 * is unchecked and escapes the SAX pass out of parse().
	 */
	protected String format(String date) {
		 try {
		  SimpleDateFormat sdfSource = new SimpleDateFormat("dd-MMM-yyyy");
		  // The three-argument format overload needs a FieldPosition, and it appends its output to
		  // sb, which is then returned as a string.
		  FieldPosition pos = new FieldPosition(0);
		  StringBuffer sb = new StringBuffer();
		  Date dateObj = new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(date);
		  return sdfSource.format(dateObj,sb,pos).toString();
		 } catch (ParseException pe) {
		  throw new IllegalArgumentException(pe);
		 }
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several chunks, so each chunk is appended rather
		// than assigned.
		tagData += new String(ch, start, length);
	}

	public void parse() throws IOException, SAXException, ADPException, ParseException {
		// Runs the SAX pass, which fills managerSettings and the ID strings through the callbacks
		// above.
		xr.parse(inputSource);

		// Contacts count as enabled when either contact list is non-empty. For example, global ""
		// and local "3" gives true, and both empty gives false.
		managerSettings.setContactsEnabled(!"".equals(contactGlobalFields) || !"".equals(contactLocalFields));
		// The manager settings are saved before the area settings are touched, so they persist
		// even if a later step throws.
		managerSettings.save(schoolId);
		
		if(Common.autoSyncInProgress){
			generalSettings = GeneralSettings.getSyncSettings(context,schoolId);
			demographicSettings = DemographicsSettings.getSyncSettings(context,schoolId);
			attendanceSettings = AttendanceSettings.getSyncSettings(context,schoolId);
			reportCardSettings = ReportCardsSettings.getSyncSettings(context,schoolId);
			scheduleSettings = ScheduleSettings.getSyncSettings(context,schoolId);
			disciplineSettings = DisciplineSettings.getSyncSettings(context,schoolId);
		} else{
			generalSettings = GeneralSettings.getGeneralSettings(context,schoolId);
			demographicSettings = DemographicsSettings.getDemographicsSettings(context,schoolId);
			attendanceSettings = AttendanceSettings.getAttendanceSettings(context,schoolId);
			reportCardSettings = ReportCardsSettings.getReportCardsSettings(context,schoolId);
			scheduleSettings = ScheduleSettings.getScheduleSettings(context,schoolId);
			disciplineSettings = DisciplineSettings.getDisciplineSettings(context,schoolId);
		}
		// Demographic pruning runs only when the area is enabled and this school's data has
		// already been synced. Otherwise, if contacts are disabled, the contact selections are
		// simply cleared.
		if (demographicSettings.isEnable() && School.isDataSyncedForCurrentSchool(context,schoolId)){
			removeDisabledDBFields(dbFields);
			removeDisabledStaffDBFields(staffDBFields);
			removeDisabledContactGlobalFields(contactGlobalFields);
			removeDisabledContactLocalFields(contactLocalFields);	
			updateSelectedContactFields();
		} else if (!managerSettings.isContactsEnabled()){
			updateContactSettings();
		}
		// Marking periods are pruned under the same two conditions as the demographic fields.
		if(reportCardSettings.isEnable() && School.isDataSyncedForCurrentSchool(context,schoolId)){
			removeDisabledCourseMarkingPeriods(courseMarkingPeriods);
			removeDisabledSkillMarkingPeriods(skillMarkingPeriods);
		}
		
		// Rotations and incidents are pruned whenever their area is enabled, with no check on
		// whether the data has been synced.
		if(scheduleSettings.isEnable()){
			removeDisabledRotation(rotations);
		}
		if(disciplineSettings.isEnable()){
			removeIncidents();
		}
		
		// This runs after pruning and can still change the discipline to-date and delete images,
		// comments, narratives and entry/withdrawal records.
		applyManagerSettings();

		// Nothing changed on the area settings above is persisted until this call.
		saveSettings();

	}

	/**
	 * Empties every stored contact selection, both global and local, along with the show-contacts
	 * value.
	 */
	private void updateContactSettings() {
		demographicSettings.setShowContacts("");
		demographicSettings.setSelectedContactFields("");
		demographicSettings.setSelectedContactFieldIDs("");
		demographicSettings.setSelectedContactLocalFields("");
		demographicSettings.setSelectedContactLocalFieldIDs("");
	}
  
	private void saveSettings() {
		generalSettings.save(schoolId);
		demographicSettings.save(schoolId);
		attendanceSettings.save(schoolId);
		reportCardSettings.save(schoolId);
		scheduleSettings.save(schoolId);
		disciplineSettings.save(schoolId);
	}


	/**
	 * Narrows the local discipline date window to the manager's window and deletes the incidents
	 * that fall outside it. For example, if the local from-date is day 1 and the manager start is
	 * day 10, the from-date moves to day 10 and earlier incidents are deleted. If the manager
	 * start is earlier than the local from-date, nothing changes. Parse failures on stored dates
	 * propagate as ParseException.
	 */
	private void removeIncidents() throws ADPException, ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
		// The start side is skipped when either the local from-date or the manager start date is
		// missing or empty.
		if(disciplineSettings.getDiscplineFromDate() != null 
				&& !"".equals(managerSettings.getDsStartDate())){
			Date managersetdate = sdf.parse(managerSettings.getDsStartDate());
			if(managersetdate.compareTo(sdf.parse(disciplineSettings.getDiscplineFromDate()))>0){
				disciplineSettings.setDisciplineFromDate(sdf.format(managersetdate));
				Incident.deleteStudentIncidentsBeforeDate(context,disciplineSettings.getDiscplineFromDate(),schoolId);
			}
		}
		if(managerSettings.isUseCurrentDate())
		{
			if(disciplineSettings.getDiscplineToDate() != null
					&& !context.getResources().getString(R.string.current_date).equals(disciplineSettings.getDiscplineToDate())){
				Date stDate = sdf.parse(disciplineSettings.getDiscplineToDate());
				Date currentDate = new Date();
				// Only a stored to-date that is later than now is replaced by the marker.
				// Incidents after today are then deleted.
				if(currentDate.compareTo(stDate)<0){
					disciplineSettings.setDisciplineToDate(context.getResources().getString(R.string.current_date));
					Incident.deleteStudentIncidentsAfterDate(context,getCurrentDate(),schoolId);
				}
			}
		}else{
			if(disciplineSettings.getDiscplineToDate() != null 
					&& !"".equals(managerSettings.getDsEndDate())){
				Date managersetdate = sdf.parse(managerSettings.getDsEndDate());
				// A stored marker is compared as the present moment. The to-date moves back, and
				// later incidents are deleted, only when the manager's end date is earlier.
				if(managersetdate.compareTo((context.getResources().getString(R.string.current_date).equals(disciplineSettings.getDiscplineToDate())
						? new Date() :sdf.parse(disciplineSettings.getDiscplineToDate())))<0){
					disciplineSettings.setDisciplineToDate(sdf.format(managersetdate));
					Incident.deleteStudentIncidentsAfterDate(context,disciplineSettings.getDiscplineToDate(),schoolId);
				}
			}
		}
	}
	/**
	 * Today's date in dd-MMM-yyyy, used as the cutoff when deleting incidents after the current
	 * date.
	 */
	private String getCurrentDate() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
		return sdf.format(cal.getTime());
	}
	
	/**
	 * For each feature the manager has turned off, the local setting is switched off and its
	 * stored data deleted. This only happens while the local setting is still on, so the deletion
	 * happens once, on the transition.
	 */
	private void applyManagerSettings() throws ADPException, ParseException {

		// Show Student Images
		if(!managerSettings.isShowStudentImages() && generalSettings.isShowStudentPictures()){
			generalSettings.setShowStudentPictures(managerSettings.isShowStudentImages());
			Student.deleteImages(context,schoolId);
		}

		// Show Entry and Withdrawal Codes
		if (!managerSettings.isShowEntryNWithdrawals() && attendanceSettings.isShowEntryNWithdrawls()){
			attendanceSettings.setShowEntryNWithdrawls(managerSettings.isShowEntryNWithdrawals());
			Attendance.deleteEntryNWithdrawals(context,schoolId);
		}
		
		// Show Comments
		if (!managerSettings.isShowRCComments() && reportCardSettings.isShowComments()){
			reportCardSettings.setShowComments(managerSettings.isShowRCComments());
			Comment.delete(context,schoolId);
		}
		
		// Show Narratives
		if (!managerSettings.isShowNarratives() && reportCardSettings.isShowNarratives()){
			reportCardSettings.setShowNarratives(managerSettings.isShowNarratives());
			Narrative.delete(context,schoolId);
		}
		
		// Incident images are switched off without deleting any stored data, and a manager "on"
		// never switches them back on.
		if(!managerSettings.isShowIncidentImages())
			disciplineSettings.setShowImages(managerSettings.isShowIncidentImages());
		
		// A future to-date is replaced by the current-date marker here, but no incidents are
		// deleted at this step.
		if(managerSettings.isUseCurrentDate()){
			if(disciplineSettings.getDiscplineToDate() != null
					&& !context.getResources().getString(R.string.current_date).equals(disciplineSettings.getDiscplineToDate())){
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
				if(sdf.parse(disciplineSettings.getDiscplineToDate()).after(new Date())){
					disciplineSettings.setDisciplineToDate(context.getResources().getString(R.string.current_date));
				}
			}
		}
	}

	/**
	 * The current rotation must appear in the allowed list. If it does not, the rotation, its day
	 * and its day ID are cleared, and the stored rotations and their cache are dropped. The
	 * selected rotations are then filtered in their own order. For example, allowed "A,C" and
	 * selected "C,B,A" gives "C,A".
	 */
	private void removeDisabledRotation(String rots) throws ADPException {
		String currRot = scheduleSettings.getCurrRotation();
		if(currRot != null && !"".equals(currRot)){
			boolean isValid = false;
			// "".split(",") yields one empty element, so an empty allowed list matches no
			// non-empty rotation.
			String rotList[] = rots.split(",");
			for(int i=0;i<rotList.length;i++){
				if(currRot.equals(rotList[i])){
					isValid = true;
					break;
				}
			}
			if(!isValid){
				scheduleSettings.setCurrRotation("");
				scheduleSettings.setCurrRotationday("");
				scheduleSettings.setCurrRotationdayID(-1);
				Rotation.delete(context,schoolId);
				Rotation.clearRotations();
			}
		}
		
		currRot = scheduleSettings.getSelectedRotations();
		if(currRot != null && !"".equals(currRot)){
			String[] selRots = currRot.split(",");
			currRot = "";
			String[] rotList = rots.split(",");
			for(int i=0;i<selRots.length;i++){
				for(int j=0;j<rotList.length;j++){
					if(selRots[i].equals(rotList[j])){
						// The comma is added only after the first kept entry, so the result never
						// starts or ends with a separator.
						if(!"".equals(currRot)){
							currRot += ",";
						}
						currRot += rotList[j];
						break;
					}
				}
			}
			scheduleSettings.setSelectedRotations(currRot);
		}
	}

	/**
	 * The disallowed skill marking periods and their values are deleted first.
	 * updateSkillMPsSelection must run afterwards, because it filters the selection against the
	 * periods that remain.
	 */
	private void removeDisabledSkillMarkingPeriods(String skillMPs) throws ADPException {
		MarkingPeriod.deleteNotSelectedMarkingPeriods(context, skillMPs, SKILL,schoolId);
		MarkingPeriod.deleteNotSelectedMPValues(context, skillMPs, SKILL,schoolId);
		updateSkillMPsSelection();
	}

	/**
	 * Keeps only the selected skill IDs that still exist locally, in selection order, with an
	 * exact match. For example, selected "4,7,9" with periods 4 and 9 left gives "4,9". A null or
	 * empty selection is stored as "".
	 */
	private void updateSkillMPsSelection() throws ADPException {
		ArrayList<MarkingPeriod> mps = MarkingPeriod.getSkillMarkingPeriods(context,schoolId);
		String selectedIds = "";
		if(reportCardSettings.getSelectedSkillMarkingPeriods() != null && !"".equals(reportCardSettings.getSelectedSkillMarkingPeriods())){
			String[] ids = reportCardSettings.getSelectedSkillMarkingPeriods().split(",");
			for(int i=0;i<ids.length;i++){
				for(int j=0;j<mps.size();j++){
					if(ids[i].equals(mps.get(j).getId())){
						if(!"".equals(selectedIds)){
							selectedIds +=",";
						}
						selectedIds += ids[i];
						break;
					}
				}
			}
		}
		reportCardSettings.setSelectedSkillMarkingPeriods(selectedIds);
	}
	
	/**
	 * Same order as the skill variant: delete the periods, then their values, then re-filter the
	 * selections against what is left.
	 */
	private void removeDisabledCourseMarkingPeriods(String CRSMPs) throws ADPException {
		MarkingPeriod.deleteNotSelectedMarkingPeriods(context, CRSMPs, COURSE,schoolId);
		MarkingPeriod.deleteNotSelectedMPValues(context, CRSMPs, COURSE,schoolId);
		updateCourseMPsSelection();
	}
	
	/**
	 * The detailed and summary course selections are both filtered against the same list, which is
	 * fetched once after the deletions.
	 */
	private void updateCourseMPsSelection() throws ADPException {
		ArrayList<MarkingPeriod> mps = MarkingPeriod.getCourseMarkingPeriods(context,schoolId);
		String selectedIds = "";
		if(reportCardSettings.getSelectedDetailedCourseMarkingPeriods() != null && !"".equals(reportCardSettings.getSelectedDetailedCourseMarkingPeriods())){
			String[] ids = reportCardSettings.getSelectedDetailedCourseMarkingPeriods().split(",");
			for(int i=0;i<ids.length;i++){
				for(int j=0;j<mps.size();j++){
					if(ids[i].equals(mps.get(j).getId())){
						if(!"".equals(selectedIds)){
							selectedIds +=",";
						}
						selectedIds += ids[i];
						break;
					}
				}
			}
		} 
		reportCardSettings.setSelectedDetailedCourseMarkingPeriods(selectedIds);
		
		// The accumulator is reset so that the summary list starts fresh instead of extending the
		// detailed list.
		selectedIds = "";
		if( reportCardSettings.getSelectedSummaryCourseMarkingPeriods() != null && !"".equals(reportCardSettings.getSelectedSummaryCourseMarkingPeriods())){
			String[] ids = reportCardSettings.getSelectedSummaryCourseMarkingPeriods().split(",");
			for(int i=0;i<ids.length;i++){
				for(int j=0;j<mps.size();j++){
					if(ids[i].equals(mps.get(j).getId())){
						if(!"".equals(selectedIds)){
							selectedIds +=",";
						}
						selectedIds += ids[i];
						break;
					}
				}
			}
		} 
		reportCardSettings.setSelectedSummaryCourseMarkingPeriods(selectedIds);
	} 
	
	/**
	 * Deletes local contact fields not in the allowed list, then their stored values.
	 */
	private void removeDisabledContactLocalFields(String contFields) {
		ContactFieldLocal.deleteNotSelectedContactFields(context, contFields,schoolId);
		ContactFieldLocal.deleteNotSelectedContactFieldValues(context, contFields,schoolId);	
	}
	
	private void removeDisabledContactGlobalFields(String contFields) {
		ContactFieldGlobal.deleteNotSelectedContactFields(context, contFields,schoolId);
		ContactFieldGlobal.deleteNotSelectedContactFieldValues(context, contFields,schoolId);	
	}
	/**
	 * Deletes disallowed student fields and their values, then rebuilds the selection from the
	 * fields that remain.
	 */
	private void removeDisabledDBFields(String fields) throws ADPException{
		Field.deleteNotSelectedStudentFields(context,fields,schoolId);
		Field.deleteNotSelectedStudentFieldValues(context,fields,schoolId);
		
		updateSelectedDBFields();
	}
	
	private void removeDisabledStaffDBFields(String fields) throws ADPException{
		Field.deleteNotSelectedStaffFields(context,fields,schoolId);
		Field.deleteNotSelectedStaffFieldValues(context,fields,schoolId);
		
		updateSelectedStaffDBFields();
	}

	/**
	 * Rebuilds the selected student field IDs and display names in the server's order, because the
	 * outer loop runs over the allowed list. Selected IDs are trimmed and compared without case.
	 * Address parts add a single address label but keep every ID. For example, allowed "5,22,23"
	 * with selected "23,5,22" gives IDs "5,22,23" and names "name of 5, address label", and
	 * enables the address.
	 */
	private void updateSelectedDBFields() throws ADPException {
		ArrayList<Field> fields = Field.getStudentFields(context,schoolId);
		 String dbfields[] = dbFields.split(",");
		 
		 // Reset first so the flag ends up true only if an allowed address field is still
		 // selected. A null selection leaves it false and the lists untouched.
		 demographicSettings.setAddressEnabled(false);
		 
		 if(demographicSettings.getSelectedDemographicsFieldIDs() != null){
			String[] ids = demographicSettings.getSelectedDemographicsFieldIDs().split(",");
	
			boolean addressadded = false;

			String selectedFields = "", selectedFieldIDs = "";
			
			if (dbfields != null && dbfields.length > 0 && ids != null) {
				for(int i=0;i<dbfields.length;i++){
					for(int j=0;j<ids.length;j++){
							if(ids[j].trim().equalsIgnoreCase(dbfields[i])) {
								if (!"".equals(selectedFieldIDs)) {
									selectedFieldIDs += ",";
								}
								
				
								if (isDBAddressFieldID(ids[j].trim())) {
									
									if (!addressadded) {
										demographicSettings.setAddressEnabled(true);
										if (!"".equals(selectedFields)) {
											selectedFields += ",";
										}
										selectedFields += context.getResources().getString(R.string.student_address);
										addressadded = true;
									}
									
								} else {
									if (!"".equals(selectedFields)) {
										selectedFields += ",";
									}
									// This appends an empty name when the ID is not among the
									// stored student fields.
									selectedFields += getDBFieldName(fields, dbfields[i]);
								}
								// The server's ID is stored rather than the trimmed selected one,
								// so the saved list matches the allow-list spelling.
								selectedFieldIDs += dbfields[i];
								break;
							}
					}
				}
			}
			demographicSettings.setSelectedDemographicsFieldIDs(selectedFieldIDs);
			demographicSettings.setSelectedDemographicsFields(selectedFields);
		}
	}
	/**
	 * Staff counterpart of updateSelectedDBFields. It uses the staff field list and the staff
	 * address label, and follows the same ordering and address rules.
	 */
	private void updateSelectedStaffDBFields() throws ADPException {
		ArrayList<Field> fields = Field.getStaffFields(context,schoolId);
		 String dbfields[] = staffDBFields.split(",");
		 
		 demographicSettings.setStaffAddressEnabled(false);
		 
		 if(demographicSettings.getSelectedStaffFieldIDs() != null){
			String[] ids = demographicSettings.getSelectedStaffFieldIDs().split(",");
	
			boolean addressadded = false;

			String selectedFields = "", selectedFieldIDs = "";
			if (dbfields != null && dbfields.length > 0 && ids != null) {
				for(int i=0;i<dbfields.length;i++){
					for(int j=0;j<ids.length;j++){
							if(ids[j].trim().equalsIgnoreCase(dbfields[i])) {
								if (!"".equals(selectedFieldIDs)) {
									selectedFieldIDs += ",";
								}
								
				
								if (isDBAddressFieldID(ids[j].trim())) {
									
									if (!addressadded) {
										demographicSettings.setStaffAddressEnabled(true);
										if (!"".equals(selectedFields)) {
											selectedFields += ",";
										}
										selectedFields += context.getResources().getString(R.string.staff_address);
										addressadded = true;
									}
									
								} else {
									if (!"".equals(selectedFields)) {
										selectedFields += ",";
									}
									selectedFields += getDBFieldName(fields, dbfields[i]);

								}
								selectedFieldIDs += dbfields[i];
								break;
							}
					}
				}
			} 
			demographicSettings.setSelectedStaffFieldIDs(selectedFieldIDs);
			demographicSettings.setSelectedStaffFields(selectedFields);
		}
	}
	
	/**
	 * Linear scan over the fields. The last field whose ID matches without case wins, and "" is
	 * returned when none matches.
	 */
	private String getDBFieldName(ArrayList<Field> fields, String fieldId) {
		String fieldName = "";
		for (int i = 0; i < fields.size(); i++) {
			if (fieldId.equalsIgnoreCase(fields.get(i).getId())) {
				fieldName = fields.get(i).getName();
			}
		}
		return fieldName;
	}


	/**
	 * The global part mirrors the student field rebuild, using contact address IDs and a contact
	 * address label. The local part has no address grouping. Both keep the server's order. The
	 * local names are looked up in the list returned by getContactLocalFields.
	 */
	private void updateSelectedContactFields() throws ADPException {
		
		ArrayList<ContactFieldGlobal> globals = ContactFieldGlobal.getContactGlobalFields(context,schoolId);
		ArrayList<ContactFieldGlobal> locals = ContactFieldGlobal.getContactLocalFields(context,schoolId);
		String fields[] = contactGlobalFields.split(",");

    	demographicSettings.setContactAddressEnabled(false);
    	
		if(demographicSettings.getSelectedContactFieldIDs() != null){
			String[] ids = demographicSettings.getSelectedContactFieldIDs().split(",");
			
			boolean addressadded = false;
	
			String selectedFields = "", selectedFieldIDs = "";
			if (contactGlobalFields != null && fields.length > 0 && ids != null) {
				for(int i=0;i<fields.length;i++){
					for(int j=0;j<ids.length;j++){					
						if(ids[j].trim().equalsIgnoreCase(fields[i])) {
							if (!"".equals(selectedFieldIDs)) {
								selectedFieldIDs += ",";
							}
																	
							if (isContactAddressFieldID(ids[j].trim())) {
								
								if (!addressadded) {
									demographicSettings.setContactAddressEnabled(true);
									if (!"".equals(selectedFields)) {
										selectedFields += ",";
									}
									selectedFields += context.getResources().getString(R.string.contact_address);
									addressadded = true;
								}
								
							} else {
								if (!"".equals(selectedFields)) {
									selectedFields += ",";
								}
								selectedFields += getContactFieldName(globals, fields[i]);
							}
							
							// Unlike the student version, this appends the selected entry as
							// stored, without trimming, rather than the server's ID.
							selectedFieldIDs += ids[j];	
							break;
						}
					}
				}
			}
			demographicSettings.setSelectedContactFieldIDs(selectedFieldIDs);
			demographicSettings.setSelectedContactFields(selectedFields);
		}
		
		fields = contactLocalFields.split(",");
		
		if(demographicSettings.getSelectedContactLocalFieldIDs() != null){
			String[] ids = demographicSettings.getSelectedContactLocalFieldIDs().split(",");
			
	
			String selectedFields = "", selectedFieldIDs = "";
			if (contactLocalFields != null && fields.length > 0 && ids != null) {
				for(int i=0;i<fields.length;i++){
					for(int j=0;j<ids.length;j++){					
						if(ids[j].trim().equalsIgnoreCase(fields[i])) {
							if (!"".equals(selectedFieldIDs)) {
								selectedFieldIDs += ",";
							}														
							
							if (!"".equals(selectedFields)) {
								selectedFields += ",";
							}
							selectedFields += getContactFieldName(locals, fields[i]);
								
											
							selectedFieldIDs += ids[j];	
							break;
						}
					}
				}
			}
			demographicSettings.setSelectedContactLocalFieldIDs(selectedFieldIDs);
			demographicSettings.setSelectedContactLocalFields(selectedFields);
		}
	}
		
	/**
	 * Same lookup rule as getDBFieldName: the last case-insensitive match wins, and "" is returned
	 * when nothing matches.
	 */
	private String getContactFieldName(ArrayList<ContactFieldGlobal> fields, String fieldId) {
		String fieldName = "";
		for (int i = 0; i < fields.size(); i++) {
			if (fieldId.equalsIgnoreCase(fields.get(i).getId())) {
				fieldName = fields.get(i).getName();
			}
		}
		return fieldName;
	}

    /**
     * True for any of the six contact address part IDs. The ID must match exactly and already be
     * trimmed.
     */
    private boolean isContactAddressFieldID(String fieldID){
    	return (fieldID.equals(LINE1) || 
    			fieldID.equals(LINE2) ||
    			fieldID.equals(CNT_STREET) ||
    			fieldID.equals(CNT_CITY) ||
    			fieldID.equals(CNT_STATE) ||
    			fieldID.equals(CNT_ZIP));
    }
    /**
     * True for any of the four student or staff address part IDs, with an exact string match.
     */
    private boolean isDBAddressFieldID(String fieldID) {
		return (fieldID.equals(STREET) || 
				fieldID.equals(CITY) ||
				fieldID.equals(STATE) ||
				fieldID.equals(ZIP));
	}

}
