/*
 * Reads a SAX stream of student profiles into Student objects, saves them for one school, and
 * records sync times. Each STU element opens a Student, its child elements fill fields from their
 * text, and closing STU adds the student to the list. After parsing, parse() sets the shared
 * BaseActivity.studentsUpdated flag, clears one grade in a manual sync, and saves. It then reads
 * settings to decide whether the picture sync time is also written.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.BaseActivity;
import com.ralnovel.activity.Common;
import com.ralnovel.datatype.GeneralSettings;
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

public class StudentParser extends DefaultHandler
{

  private SAXParserFactory spf;
  private SAXParser sp;
  private XMLReader xr;
  private InputSource inputSource;
  private Context context;
  private boolean manualSync;
  private int schoolId;

  public StudentParser(Context context,
      InputSource inputSource, boolean manualSync, int schoolId) throws ParserConfigurationException, SAXException, FileNotFoundException
  {
    spf = null;
    sp = null;
    xr = null;
    tagData = null;
    students = null;
    student = null;
    this.context = context;
    this.manualSync = manualSync;
    this.schoolId = schoolId;
    spf = SAXParserFactory.newInstance();
    sp = spf.newSAXParser();
    xr = sp.getXMLReader();
    xr.setContentHandler(this);
    this.inputSource = inputSource;
  }

  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes atts) throws SAXException
  {
    if (localName.equalsIgnoreCase("STU"))
    {
      student = new Student();
      // The record id is the first attribute's value without its first two characters, so ab123
      // yields 123. A tag with no attributes, or a value shorter than two characters, throws here.
      String value = atts.getValue(0);
      student.setRecordId(value.substring(2, value.length()));
    }

    // Clearing here as well as at end tags means a parent element's text holds only what follows
    // its last child.
    tagData = "";
  }

  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException
  {
    if ((localName.equalsIgnoreCase("Fault")) || (localName.equalsIgnoreCase("Fault_String")))
      throw new SAXException(tagData);

    if (localName.equalsIgnoreCase("STU"))
    {
      students.add(student);
    } else if (localName.equalsIgnoreCase("GUID"))
    {
      student.setGuid(tagData);
    } else if (localName.equalsIgnoreCase("UNID"))
    {
      student.setUniqueId(tagData);
    } else if (localName.equalsIgnoreCase("GRL"))
    {
      student.setGrade(tagData);
    } else if (localName.equalsIgnoreCase("IURL"))
    {
      student.setImageName(tagData);
    } else if (localName.equalsIgnoreCase("LN"))
    {
      student.setLastName(tagData);
    } else if (localName.equalsIgnoreCase("FN"))
    {
      student.setFirstName(tagData);
    } else if (localName.equalsIgnoreCase("MN"))
    {
      student.setMiddleName(tagData);
    } else if (localName.equalsIgnoreCase("GEN"))
    {
      student.setGender(tagData);
    } else if (localName.equalsIgnoreCase("PCNT")) {
      student.setPrimary_cnt_id(tagData);
    } else if (localName.equalsIgnoreCase("STS")) {
       student.setStatus(tagData);
     } else if (localName.equalsIgnoreCase("HH")) {
         student.setHouseholdIds(tagData);
       }
    tagData = "";
  }

  @Override
  public void characters(char[] ch, int start, int length)
  {
    tagData += new String(ch, start, length);
  }

  public void parse() throws IOException, SAXException, ADPException
  {
    students = new ArrayList<Student>();
    xr.parse(inputSource);
    // The flag is only set to true here and is never cleared.
    if (students.size() > 0) BaseActivity.studentsUpdated = true;

    if(manualSync && students.size() > 0) {
      // Only the grade of the first parsed student is cleared. Students of any other grade in the
      // same response are saved without a matching delete.
      Student.deleteSelectedGrades(context, students.get(0).getGrade(), schoolId);
    }
      if (students.size() > 0) Student.save(context, students, schoolId);

    // This is recorded on every successful parse, even when no students were parsed.
    LastSyncTime.saveLastSyncTime(context, "2012GS", schoolId);

    GeneralSettings generalSettings;

    // During an automatic sync the sync settings decide, and otherwise the general settings do.
    // When pictures are enabled, the picture sync time is also written here.
    if (Common.autoSyncInProgress)
    {
      generalSettings = GeneralSettings.getSyncSettings(context, schoolId);
    } else
    {
      generalSettings = GeneralSettings.getGeneralSettings(context, schoolId);
    }

    if (generalSettings.isShowStudentPictures())
      LastSyncTime.saveLastSyncTime(context, "2012STUPICS", schoolId);
  }

  private String tagData;
  private ArrayList<Student> students;
  private Student student;
}
