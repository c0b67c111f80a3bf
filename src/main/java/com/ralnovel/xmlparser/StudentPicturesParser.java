/*
 * Reads a SAX stream that pairs student keys with image names and inserts those picture references
 * locally. Each STU element opens a bare Student, and GUID resolves the key to a local student id.
 * IURL sets the image name, and closing STU adds the student to the list that parse() passes to
 * Student.insertPictures.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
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

public class StudentPicturesParser extends DefaultHandler
{

  private SAXParserFactory spf;
  private SAXParser sp;
  private XMLReader xr;
  private InputSource inputSource;
  private Context context;
  private int schoolId;

  public StudentPicturesParser(Context context,
      InputSource inputSource, boolean manualSync, int schoolId) throws ParserConfigurationException, SAXException, FileNotFoundException
  {
    spf = null;
    sp = null;
    xr = null;
    tagData = null;
    students = null;
    student = null;
    this.context = context;
    this.schoolId = schoolId;
    spf = SAXParserFactory.newInstance();
    sp = spf.newSAXParser();
    xr = sp.getXMLReader();
    xr.setContentHandler(this);
    this.inputSource = inputSource;
  }

  public void startElement(String s, String localName, String s1, Attributes attributes)
      throws SAXException
  {
    if (localName.equalsIgnoreCase("STU"))
    {
      student = new Student();
    }
    // Clearing at start and end tags keeps only the text of the innermost element in tagData.
    tagData = "";
  }

  public void endElement(String s, String localName, String s1)
      throws SAXException
  {
    if ((localName.equalsIgnoreCase("Fault")) || (localName.equalsIgnoreCase("Fault_String")))
    {
      throw new SAXException(tagData);
    } else if (localName.equalsIgnoreCase("STU")) {
      students.add(student);
    } else if (localName.equalsIgnoreCase("GUID"))
    {
      if(tagData != null) {
        // The key is trimmed before the lookup, because whitespace around the element text would
        // otherwise reach it unchanged.
        student.setStudentId(Student.getStudentId(context, tagData.trim(), schoolId));
      }
    } else if (localName.equalsIgnoreCase("IURL"))
    {
      student.setImageName(tagData);
    }
    tagData = "";
  }

  public void characters(char[] ch, int start, int length)
  {
    tagData += new String(ch, start, length);
  }

  public void parse() throws IOException, SAXException, ADPException
  {
    students = new ArrayList<Student>();
    xr.parse(inputSource);
    // The insert and the picture sync time run on every successful parse, including an empty
    // response. A Fault element throws before either one.
    Student.insertPictures(context, students);
    LastSyncTime.saveLastSyncTime(context, "2012STUPICS", schoolId);
  }

  private String tagData;
  private ArrayList<Student> students;
  private Student student;
}
