/*
 * Reads a SAX stream of student attendance records into Attendance objects and stores them for one
 * school. The constructor builds the XMLReader and registers this object as its content handler.
 * parse() then resets the list and drives the callbacks. startElement opens a record for each STU
 * element, characters collects element text into tagData, and endElement copies that text into the
 * open record or adds the record to the list. A Fault or Fault_String element throws a
 * SAXException before anything is deleted or saved.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.datatype.Attendance;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.Student;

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

public class StudentAttendanceParser extends DefaultHandler
{
  private SAXParserFactory spf;
  private SAXParser sp;
  private XMLReader xr;
  private InputSource inputSource;
  private Context context;
  /**
   * An attribute index, not a name: the value of the first attribute on each STU start tag is
   * passed to Student.getStudentId to get the local student id.
   */
  private static final int GUID = 0;
  private boolean manualSync;
  private int schoolId;

  public StudentAttendanceParser(Context context,
      InputSource inputSource, boolean manualSync, int schoolId) throws ParserConfigurationException, SAXException, FileNotFoundException
  {
    spf = null;
    sp = null;
    xr = null;
    tagData = null;
    attendances = null;
    attendance = null;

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
      attendance = new Attendance();
      attendance.setStudentId(Student.getStudentId(context, atts.getValue(GUID), schoolId));
    }
    // The text is cleared at every start and end tag, so tagData holds only the text since the
    // last tag.
    tagData = "";
  }

  public void endElement(String s1, String localName, String s3)
      throws SAXException
  {
    if ((localName.equalsIgnoreCase("Fault")) || (localName.equalsIgnoreCase("Fault_String")))
    {
      throw new SAXException(tagData);
    }
    if (localName.equalsIgnoreCase("STU"))
    {
      attendances.add(attendance);
    } else if (localName.equalsIgnoreCase("DATE"))
    {
      // DATE, AC, TYPE and TIME are expected inside a STU, because each one writes into the record
      // opened most recently.
      attendance.setDate(tagData);
    } else if (localName.equalsIgnoreCase("AC"))
    {
      // Non-numeric code text throws NumberFormatException from this callback, so no attendance
      // from this response is stored.
      attendance.setAttendance_code_id(Long.parseLong(tagData));
    } else if (localName.equalsIgnoreCase("TYPE"))
    {
      attendance.setType(tagData);
    } else if (localName.equalsIgnoreCase("TIME"))
    {
      attendance.setTime1(tagData);
    }
    tagData = "";
  }

  public void characters(char[] ch, int start, int length)
  {
    // SAX may split one element's text across several calls, so each chunk is appended rather than
    // assigned.
    tagData += new String(ch, start, length);
  }

  public void parse() throws IOException, SAXException, ADPException
  {
    attendances = new ArrayList<Attendance>();
    xr.parse(inputSource);

    // A manual sync with an empty response returns early, so nothing is deleted and the sync time
    // stays unchanged. Otherwise only the parsed rows are replaced.
    if (manualSync)
    {
      if (attendances.size() == 0) return;
      Attendance.deleteSelectedStudentAttendance(context, attendances, schoolId);
      Attendance.saveStudentAttendance(context, attendances, schoolId);
    }
    else
    {
      // The school-wide delete runs before the save even when the list is empty. In that case the
      // condition below skips recording the sync time.
      Attendance.deleteStudentAttendance(context, schoolId);
      Attendance.saveStudentAttendance(context, attendances, schoolId);
    }

    if (manualSync || attendances.size() > 0)
      LastSyncTime.saveLastSyncTime(context, "2012STUAT", schoolId);
  }

  private String tagData;
  private ArrayList<Attendance> attendances;
  private Attendance attendance;

}
