/*
 * Reads a SAX response to a sync-time update and reports whether the server accepted it.
 * endElement keeps the text of the UPDATETIME element in statusData. parse() then compares that
 * text with two error messages from the app's string resources.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.R;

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

public class UpdateLastSyncTimeParser extends DefaultHandler
{

  private SAXParserFactory spf;
  private SAXParser sp;
  private XMLReader xr;
  private InputSource inputSource;
  private Context context;

  public UpdateLastSyncTimeParser(Context context, InputSource inputSource) throws ParserConfigurationException, SAXException, FileNotFoundException
  {

    spf = null;
    sp = null;
    xr = null;
    tagData = null;
    this.context = context;
    spf = SAXParserFactory.newInstance();
    sp = spf.newSAXParser();
    xr = sp.getXMLReader();
    xr.setContentHandler(this);
    this.inputSource = inputSource;
  }

  public void startElement(String s, String localName, String s1, Attributes attributes)
      throws SAXException
  {
    if (localName.equalsIgnoreCase("UPDATETIME"))
    {
    }
    tagData = "";
  }

  public void endElement(String s, String localName, String qName)
      throws SAXException
  {
    if ((localName.equalsIgnoreCase("Fault")) || (localName.equalsIgnoreCase("Fault_String")))
    {
      throw new SAXException(tagData);
    } else if (localName.equalsIgnoreCase("UPDATETIME"))
    {
      // If several UPDATETIME elements appear, the last one wins.
      statusData = tagData;
    }

    tagData = "";
  }

  public void characters(char[] ch, int start, int length)
  {
    // Chunks are appended because SAX may split one element's text across several calls.
    tagData += new String(ch, start, length);
  }

  public boolean parse() throws IOException, SAXException
  {
    xr.parse(inputSource);

    // This returns false only when the text exactly equals one of the two resource strings. Any
    // other text returns true, and so does a response with no UPDATETIME element, where statusData
    // stays null.
    if (!context.getResources().getString(R.string.invalid_user).equals(statusData) &&
    !context.getResources().getString(R.string.user_already_registered).equals(statusData)) {
        return true;
    } else {
        return false;
    }
  }

  private String tagData;

  String statusData;
}
