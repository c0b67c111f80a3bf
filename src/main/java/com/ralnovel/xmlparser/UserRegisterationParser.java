/*
 * Reads a SAX registration response and stores the user's details in the default SharedPreferences
 * and through Utility. endElement acts on each closing tag as it arrives, saving the code lifetime
 * and the settings flag at once. The user name is held in a field until parse() finishes and
 * saveUserData writes it. parse() returns the REG text, or null when the response has none.
 */
package com.ralnovel.xmlparser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralnovel.activity.BaseActivity;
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

public class UserRegisterationParser extends DefaultHandler
{

  private SAXParserFactory spf;
  private SAXParser sp;
  private XMLReader xr;
  private InputSource inputSource;
  private Context context;

  public UserRegisterationParser(Context context, InputSource inputSource) throws ParserConfigurationException, SAXException, FileNotFoundException
  {

    spf = null;
    sp = null;
    xr = null;
    tagData = null;
    userName = "";
    userType = "";
    userId = "";
    this.context = context;
    spf = SAXParserFactory.newInstance();
    sp = spf.newSAXParser();
    xr = sp.getXMLReader();
    xr.setContentHandler(this);
    preferences = PreferenceManager.getDefaultSharedPreferences(context);
    this.inputSource = inputSource;

  }

  public void startElement(String s, String localName, String s1, Attributes attributes)
      throws SAXException
  {
    tagData = "";
  }

  public void endElement(String s, String localName, String qName)
      throws SAXException
  {
    if ((localName.equalsIgnoreCase("Fault")) || (localName.equalsIgnoreCase("Fault_String")))
    {
      throw new SAXException(tagData);
    } else if (localName.equalsIgnoreCase("REG"))
    {
      statusData = tagData;
    } else if (localName.equalsIgnoreCase("APUSERNAME"))
    {
      userName = tagData;
    } else if (localName.equalsIgnoreCase("EXPIRYTIME")) {
        int codeLifetime;
        try {
            codeLifetime = Integer.valueOf(tagData);
            // The lifetime is split with integer division, so 3600 gives 1800 for both expiry and
            // grace time, and 7 gives 3 for each. Text that is non-numeric or has surrounding
            // whitespace is logged, and nothing is saved.
            Utility.saveExpiryTime(codeLifetime / 2, context);
            Utility.saveGraceTime(codeLifetime / 2, context);
        } catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
    } else if (localName.equalsIgnoreCase("APPSETTINGS")) {
      // Only Y, in any case, counts as true. Empty or any other text stores false.
      if ("Y".equalsIgnoreCase(tagData)) {
        Utility.setSettingsSavedOnServer(context, true);
      } else {
        Utility.setSettingsSavedOnServer(context, false);
      }
    }
    tagData = "";
  }

  private void saveUserData()
  {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("username", userName);
    editor.putString("user_type", userType);

    // The user id is written only for type T. If encryption throws, an empty string is stored in
    // its place.
    if (userType.equalsIgnoreCase("T"))
    {
      String encryptedUserId="";
      try {
        encryptedUserId = BaseActivity.encrypt(userId);
      } catch (Exception e) {
        e.printStackTrace();
      }
      editor.putString("user_id", encryptedUserId);
    }

    // apply() commits the edits in memory at once and writes them to disk in the background.
    editor.apply();
  }

  public void characters(char[] ch, int start, int length)
  {
    tagData += new String(ch, start, length);
  }

  public String parse() throws IOException, SAXException
  {
    xr.parse(inputSource);
    // User data is saved only after a complete parse, so a Fault element leaves the stored
    // preferences untouched.
    saveUserData();
    return statusData;
  }

  private String tagData;

  String statusData;
  SharedPreferences preferences;
  String userName;
  String userType;
  String userId;
}
