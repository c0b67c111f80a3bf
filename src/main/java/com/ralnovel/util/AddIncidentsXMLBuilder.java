/*
 * Builds the XML body for uploading a school's incidents that are not yet in sync. It emits one
 * STU element per student, each holding one INC element per incident with its date, an empty
 * follow-up date, the comments, and repeated elements for infractions, actions, staff, locations
 * and pictures. Every element comes from a string template whose placeholder word is swapped in
 * with replaceFirst, innermost element first. Each finished inner text is then dropped into the
 * next template outward. The number of unsynced incidents is also written to
 * DisciplineActivity.SYNCINCIDENTSCOUNT.
 */
package com.ralnovel.util;

import android.content.Context;
import android.text.TextUtils;

import com.ralnovel.activity.DisciplineActivity;
import com.ralnovel.datatype.Action;
import com.ralnovel.datatype.Image;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.Infraction;
import com.ralnovel.datatype.Place;
import com.ralnovel.datatype.Staff;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class AddIncidentsXMLBuilder {
	
	/**
	 * Each template holds its lowercase placeholder word once; replaceFirst reads that word as a
	 * regular expression and replaces only its first match.
	 */
	private static final String STUDINCIDENTS = "studIncidents";
	private static final String STUDGUID = "studguid";
	private static final String STUDENTINCIDENTS = "<STU GUID=\"studguid\">studIncidents</STU>";
	private static final String INCIDENTDATE = "incidentdate";
	private static final String INCIDENTDATESTRING = "<INCDATE>incidentdate</INCDATE>";
	private static final String FOLLOWUPDATESTRING = "<FD></FD>";
	private static final String COMMENTS = "comments";
	private static final String COMMENTSSTRING = "<CTS>comments</CTS>";
	private static final String INFRACTIONID = "infractionid";
	private static final String INFRACTIONSTRING = "<IF>infractionid</IF>";
	private static final String ACTIONID = "actionid";
	private static final String ACTIONDATE = "actiondate";
	private static final String ACTIONSTRING = "<AC Date=\"actiondate\">actionid</AC>";
	private static final String STAFFGUID = "staffguid";
	private static final String STAFFSTRING = "<STF>staffguid</STF>";
	private static final String LOCATIONID = "locationid";
	private static final String LOCATIONSTRING = "<L>locationid</L>";
	private static final String IMAGEID = "imageid";
	private static final String IMAGEDATA = "imagedata";
	private static final String IMAGESTRING = "<PIC ID=\"imageid\">imagedata</PIC>";
	private static final String INCIDENT = "<INC >incidentdetail</INC>";
	private static final String INCIDENTDETAIL = "incidentdetail";
	
	/**
	 * Returns the STU elements joined with no enclosing root, or an empty string when nothing is
	 * unsynced.
	 */
	public static String  buildXMLInputForAddIncidents(Context context, int schoolId){
		String incidentXMLWrapper = "";
		ArrayList<Incident> incidents = Incident.getIncidentsNotInSync(context, schoolId);
		// Set before grouping, so it holds the full count even though the list is emptied below.
		DisciplineActivity.SYNCINCIDENTSCOUNT = incidents.size();
		// Group the unsynced incidents by student
		while(incidents.size()>0) {
			// Incidents for students A, B, A become an STU element for A with two INC elements,
			// then one for B with one INC element; students keep the order of their first
			// incident. Each pass removes at least the first incident, so the loop ends.
			String guid = incidents.get(0).getStudentId();
			ArrayList<Incident> matchingIncident = new ArrayList<Incident>();
			for(int i = 0; i< incidents.size(); i++) {
				if(guid.equals(incidents.get(i).getStudentId())){
					matchingIncident.add(incidents.get(i));
				}
			}
			incidents.removeAll(matchingIncident);
			// The guid goes in first, so the remaining "studIncidents" is the element text.
			String studentIncidentStmntXML = STUDENTINCIDENTS.replaceFirst(STUDGUID, guid);
			String studentIncidentStmntData = "";
			while(matchingIncident.size()>0){
				Incident incident = matchingIncident.get(0);
				matchingIncident.remove(incident);
				String incidentStatement;
				String date = incident.getDate();
				incidentStatement = INCIDENTDATESTRING.replaceFirst(INCIDENTDATE, date);
				incidentStatement+=FOLLOWUPDATESTRING;
				incidentStatement+=COMMENTSSTRING;
				String commentsList = "";
				// Each non-null comment is HTML-encoded, and the results are joined with no
				// separator, so ["a<b", null, "c"] becomes "a&lt;bc"; with no comments, the CTS
				// element is empty.
				for(int i = 0 ; i<incident.getComments().size(); i++){
					if(incident.getComments().get(i)!=null){
					commentsList+=TextUtils.htmlEncode(incident.getComments().get(i));
					}
				}
				// quoteReplacement keeps any $ or \ in the text literal; without it, replaceFirst
				// would read them as group references.
				incidentStatement=incidentStatement.replaceFirst(COMMENTS, Matcher.quoteReplacement(commentsList));
				ArrayList<Infraction> infractions = incident.getInfractions();
					for(int i = 0; i<infractions.size(); i++){
						incidentStatement += INFRACTIONSTRING.replaceFirst(INFRACTIONID, Long.toString(infractions.get(i).getId()));
					}
					
				ArrayList<Action> actions = incident.getActions();
					for(int i = 0; i<actions.size(); i++){
						Action action = actions.get(i);
						// The date is filled in first; the first "actionid" still left is then the
						// element text.
						String actionString = ACTIONSTRING.replaceFirst(ACTIONDATE, action.getDate());
						incidentStatement+=actionString.replaceFirst(ACTIONID, Long.toString(action.getId()));
					}
					
				ArrayList<Staff> staff = incident.getTeachers();
					for(int i = 0; i<staff.size(); i++) {
						// Staff are sent by the guid looked up for their id, not by the id itself.
						String staffguid = Staff.getStaffGuid(context, staff.get(i).getId());
						incidentStatement += STAFFSTRING.replaceFirst(STAFFGUID, staffguid);
					}
				ArrayList<Place> place = incident.getPlaces();
					for(int i = 0; i<place.size(); i++) {
						incidentStatement += LOCATIONSTRING.replaceFirst(LOCATIONID, Long.toString(place.get(i).getId()));
					}
				ArrayList<Image> images = incident.getPictures();
					for(int i = 0; i<images.size(); i++) {
						Image image = images.get(i);
						// The PIC ID is the picture's position in the list (0, 1, 2 and so on),
						// not a value read from the Image.
						String imageString = IMAGESTRING.replaceFirst(IMAGEID, Integer.toString(i));
						incidentStatement+=imageString.replaceFirst(IMAGEDATA, image.getImageBase64());
					}
					
			// The collected pieces are wrapped in one INC element and appended to this student's
			// data.
			incidentStatement = INCIDENT.replaceFirst(INCIDENTDETAIL, Matcher.quoteReplacement(incidentStatement));
			studentIncidentStmntData+=incidentStatement;
			}
			studentIncidentStmntXML = studentIncidentStmntXML.replaceFirst(STUDINCIDENTS, Matcher.quoteReplacement(studentIncidentStmntData));
			incidentXMLWrapper+=studentIncidentStmntXML;
		}
			
		return incidentXMLWrapper;
	}

}
