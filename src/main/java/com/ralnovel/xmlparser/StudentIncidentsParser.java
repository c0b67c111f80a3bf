/*
 * Reads a SAX stream of incidents grouped by student and stores them for one school. STU sets the
 * current student key, and INC opens an Incident keyed by its RefNum. Nested IF, AC, SRV, L, STF
 * and PIC elements become child records tagged with the current incident reference and are
 * collected in per-incident lists. When INC closes, those lists are attached to the incident and
 * replaced with fresh ones. parse() must create the lists before the reader runs. It deletes and
 * saves only after the whole document is read, so a Fault element throws before storage changes.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.Action;
import com.ralnovel.datatype.Image;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.Infraction;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.Place;
import com.ralnovel.datatype.Served;
import com.ralnovel.datatype.Staff;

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

public class StudentIncidentsParser extends DefaultHandler
{

  private SAXParserFactory spf;
  private SAXParser sp;
  private XMLReader xr;
  private InputSource inputSource;
  private Context context;
  private boolean manualSync;
  private int schoolId;

  public StudentIncidentsParser(Context context,
      InputSource inputSource, boolean manualSync, int schoolId) throws ParserConfigurationException, SAXException, FileNotFoundException
  {

    spf = null;
    sp = null;
    xr = null;
    tagData = "";
    incidents = null;
    incident = null;
    actions = null;
    action = null;
    infractions = null;
    infraction = null;
    servedActions = null;
    servedAction = null;
    places = null;
    place = null;
    comments = null;
    staffs = null;
    staff = null;
    images = null;
    image = null;
    // studentId and incidentId persist across callbacks. Each INC inherits the enclosing student,
    // and each child element inherits the enclosing incident.
    studentId = "";
    incidentId = "";
    this.context = context;
    this.manualSync = manualSync;
    this.schoolId = schoolId;
    spf = SAXParserFactory.newInstance();
    sp = spf.newSAXParser();
    xr = sp.getXMLReader();
    xr.setContentHandler(this);
    this.inputSource = inputSource;
  }

  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException
  {
    if (localName.equalsIgnoreCase("STU"))
    {
      studentId = "";
      // Read by attribute name. If STU has no GUID attribute, this becomes null and is copied into
      // every incident that follows.
      studentId = atts.getValue("GUID");
    } else if (localName.equalsIgnoreCase("INC"))
    {
      incident = new Incident();
      incidentId = atts.getValue("RefNum");
      incident.setIncidentRefNo(incidentId);
      incident.setStudentId(studentId);
    } else if (localName.equalsIgnoreCase("IF"))
    {
      infraction = new Infraction();
      infraction.setIncidentId(incidentId);
      try {
        // A missing RPT leaves the repeat count unset, and a non-numeric value is caught below
        // with the same result. The value is trimmed first, so " 3 " gives 3.
        if (atts.getValue("RPT") != null)
          infraction.setRepeatCount(Long.parseLong(atts.getValue("RPT").trim()));
      } catch (NumberFormatException e) {
        /*If rpt = "null" app throws an exception*/
      }
    } else if (localName.equalsIgnoreCase("AC"))
    {
      action = new Action();
      action.setIncidentId(incidentId);
      action.setDate(atts.getValue("Date"));
    } else if (localName.equalsIgnoreCase("SRV"))
    {
      servedAction = new Served();
      servedAction.setIncidentId(incidentId);
      servedAction.setDate(atts.getValue("Date"));
    } else if (localName.equalsIgnoreCase("PIC"))
    {
      image = new Image();
      image.setIncidentId(incidentId);
      // The image name comes from the ID attribute here. Its Base64 body is complete only when PIC
      // closes.
      image.setImageName(atts.getValue("ID"));
    }
    tagData = "";
  }

  public void endElement(String s1, String localName, String s3)
      throws SAXException
  {
    if ((localName.equalsIgnoreCase("Fault")) || (localName.equalsIgnoreCase("Fault_String")))
    {
      throw new SAXException(tagData);
    }    else if (localName.equalsIgnoreCase("INC"))
    {
      // The lists are handed to the incident as they are, and then new ones are created instead of
      // clearing these. That way the finished incident keeps its own children.
      incident.setInfractions(infractions);
      incident.setActions(actions);
      incident.setServedActions(servedActions);
      incident.setPlaces(places);
      incident.setTeachers(staffs);
      incident.setPictures(images);
      incidents.add(incident);
      actions = new ArrayList<Action>();
		infractions= new ArrayList<Infraction>();
		servedActions = new ArrayList<Served>();
		places = new ArrayList<Place>();	
		staffs = new ArrayList<Staff>();
		images = new ArrayList<Image>();
    }
    else if (localName.equalsIgnoreCase("INCDATE"))
    {
      incident.setDate(tagData);
    } else if (localName.equalsIgnoreCase("FD"))
    {
      incident.setFollowUpDate(tagData);
    } else if (localName.equalsIgnoreCase("CTS"))
    {
    	// The literal text null, with or without one trailing newline, means no comment. Any other
    	// text gets a new one-element list, so two incidents never share a comment list.
    	if(tagData == null || tagData.equals("null") || tagData.equals("null\n")) { 
    	}
    	else {
      comments = new ArrayList<String>();
      comments.add(tagData);
      incident.setComments(comments);
    }
    } else if (localName.equalsIgnoreCase("IF"))
    {
      // IF, AC, SRV and L take their numeric id from the element text, which is not trimmed. A
      // record joins the open incident's list only after its id parses.
      infraction.setId(Long.parseLong(tagData));
      infractions.add(infraction);
    } else if (localName.equalsIgnoreCase("AC"))
    {
      action.setId(Long.parseLong(tagData));
      actions.add(action);
    } else if (localName.equalsIgnoreCase("SRV"))
    {
      servedAction.setId(Long.parseLong(tagData));
      servedActions.add(servedAction);
    } else if (localName.equalsIgnoreCase("STF"))
    {
      staff = new Staff();
      staff.setIncidentId(incidentId);
      // The element text is a key that Staff.getStaffId resolves to a local staff id for this
      // school.
      staff.setId(Staff.getStaffId(context, tagData, schoolId));
      staffs.add(staff);
    } else if (localName.equalsIgnoreCase("L"))
    {
      place = new Place();
      place.setIncidentId(incidentId);
      place.setId(Long.parseLong(tagData));
      places.add(place);
    } else if (localName.equalsIgnoreCase("PIC"))
    {
      image.setImageBase64(tagData);
      images.add(image);
    }
    tagData = "";
  }

  public void characters(char[] ch, int start, int length)
  {
    tagData += new String(ch, start, length);
  }

  public void parse() throws IOException, SAXException, ADPException
  {
    // Every list must exist before parsing, because the first incident's children are added before
    // any INC has closed.
    incidents = new ArrayList<Incident>();
    actions = new ArrayList<Action>();
    infractions = new ArrayList<Infraction>();
    servedActions = new ArrayList<Served>();
    places = new ArrayList<Place>();
    staffs = new ArrayList<Staff>();
    images = new ArrayList<Image>();

    xr.parse(inputSource);

    if (manualSync)
    {
      // An empty manual sync returns without deleting, saving or recording the sync time. An empty
      // automatic sync still runs the delete and save below.
      if (incidents.size() == 0) return;
    }

    Incident.deleteStudentIncidentsInSync(context, schoolId);
    Incident.saveStudentIncidents(context, incidents, schoolId);

    // The sync time is written for any manual sync that reaches this point, and for an automatic
    // sync that produced at least one incident.
    if (manualSync || incidents.size() > 0)
      LastSyncTime.saveLastSyncTime(context, "2012STUINC", schoolId);
  }

  private String tagData;
  private ArrayList<Incident> incidents;
  private Incident incident;
  private ArrayList<Action> actions;
  private Action action;
  private ArrayList<Infraction> infractions;
  private Infraction infraction;
  private ArrayList<Served> servedActions;
  private Served servedAction;
  private ArrayList<Place> places;
  private Place place;
  private ArrayList<String> comments;
  private ArrayList<Staff> staffs;
  private Staff staff;
  private ArrayList<Image> images;
  private Image image;
  String studentId;
  String incidentId;

}
