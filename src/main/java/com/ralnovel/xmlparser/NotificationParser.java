/*
 * Reads notification settings into a single APNotify and saves it when the APNotify element
 * closes. startElement stores the current qName, and for StuSpec, StfSpec, CntSpec, UserEmail and
 * Unsubscribe it also records that section in mainTag. characters sends each text value by section
 * and tag into an APNotifySpec, an APnotifyUnsubscribe or APNotify itself. endElement attaches the
 * finished section object. parse() runs the reader and then writes sync times. A Fault or
 * Fault_String end tag throws a SAXException.
 */
package com.ralnovel.xmlparser;

import android.content.Context;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.BaseActivity;
import com.ralnovel.activity.Common;
import com.ralnovel.datatype.APNotify;
import com.ralnovel.datatype.APNotifySpec;
import com.ralnovel.datatype.APnotifyUnsubscribe;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.LastSyncTime;
import com.ralnovel.datatype.Student;
import com.ralnovel.util.Utility;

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

public class NotificationParser extends DefaultHandler {
	private SAXParserFactory spf = null;
	private SAXParser sp = null;
	private XMLReader xr = null;
	private InputSource inputSource;
	/**
	 * mainTag names the open section, or is empty outside one. tagname holds the qName of the
	 * latest start tag and is cleared at each end tag, so text after a close matches no field.
	 */
	String mainTag="",tagname;
	private String tagData = null;
	Boolean mailFetch = false;
	private ArrayList<Student> students = null;
	/**
	 * One instance is filled over the whole document. Fields set in characters stay until
	 * WriteToDB saves them.
	 */
	APNotify notifydata=new APNotify();
	/**
	 * A new spec object is made at each StuSpec, StfSpec or CntSpec start, so each section gets
	 * its own spec object.
	 */
	APNotifySpec specObj;
	APnotifyUnsubscribe UnsubObj;
	private Context context;
	private boolean manualSync;
	private int schoolId;
	public NotificationParser(Context context, InputSource inputSource,
			boolean manualSync, int schoolId)
			throws ParserConfigurationException, SAXException,
			FileNotFoundException {
		this.context = context;
		this.manualSync = manualSync;
		this.schoolId = schoolId;

		spf = SAXParserFactory.newInstance();
		sp = spf.newSAXParser();

		xr = sp.getXMLReader();
		try {
			// do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// the reader does not support switching these off
		}
		xr.setContentHandler(this);

		this.inputSource = inputSource;
	}

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startElement(String uri, String localName, String tagname,
			Attributes attributes) throws SAXException 
	{
		// Start tags and characters match on qName, while the Fault, APNotify and Unsubscribe
		// checks in endElement use localName.
		this.tagname = tagname;
		
		if (tagname.equalsIgnoreCase("StuSpec") || tagname.equalsIgnoreCase("StfSpec") || tagname.equalsIgnoreCase("CntSpec") || tagname.equalsIgnoreCase("UserEmail"))
		{
			mainTag = tagname;	
			// UserEmail gets no spec object, because its EmailId text goes straight into APNotify.
			if(!tagname.equalsIgnoreCase("UserEmail"))
				specObj=new APNotifySpec();
		}
		
		if(tagname.equalsIgnoreCase("Unsubscribe"))
		{
			mainTag = tagname;
			UnsubObj=new APnotifyUnsubscribe();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// WriteToDB runs at the APNotify end tag with whatever notifydata holds then, so every
		// section must close before it.
		if (localName.equalsIgnoreCase("Fault")
				|| localName.equalsIgnoreCase("Fault_String"))
			throw new SAXException(tagData);
		
		else if (localName.equalsIgnoreCase("APNotify"))
			WriteToDB();
		else if (qName.equalsIgnoreCase("StuSpec") || qName.equalsIgnoreCase("StfSpec") || qName.equalsIgnoreCase("CntSpec") || qName.equalsIgnoreCase("UserEmail")) {
			
			// UserEmail has nothing to attach here, because characters has already written its
			// value.
			if(qName.equalsIgnoreCase("StuSpec"))
				notifydata.setStuSpec(specObj);
			
			if(qName.equalsIgnoreCase("StfSpec"))
				notifydata.setStfSpec(specObj);
			
			if(qName.equalsIgnoreCase("CntSpec"))
				notifydata.setCntSpec(specObj);
			
			// Clearing the section sends later text to the top-level APNotify tags.
			mainTag = "";
		}
		else if (localName.equalsIgnoreCase("Unsubscribe"))
		{
			// Set Unsubscribe_obj
			notifydata.setUnsubscribe(UnsubObj);	
			mainTag = "";
		}
		tagData = "";
		// With tagname empty, text between an end tag and the next start tag matches none of the
		// names in characters.
		tagname = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text is routed first by section (case-insensitive) and then by exact, case-sensitive tag
		// name.
		String converted =(new String(ch, start, length));
		if(mainTag.equalsIgnoreCase("UserEmail"))
		{
			if(tagname.equals("EmailId"))
				notifydata.setUsermail(converted);
			
		}
		else if(mainTag.equalsIgnoreCase("StuSpec") || mainTag.equalsIgnoreCase("StfSpec") || mainTag.equalsIgnoreCase("CntSpec") )
		{
			// StuSpec, StfSpec and CntSpec use the same three child tags, and the spec object
			// created at the section start receives them.
			if(tagname.equals("Email"))
				specObj.setEmail(converted);
			else if(tagname.equals("Text"))
				specObj.setText(converted);
			else if(tagname.equals("Voice"))
				specObj.setVoice(converted);
		}
		else
		{
			// Outside any section, Unsubscribe children go to UnsubObj and every other known tag
			// sets a top-level APNotify field. Unknown tags are ignored.
			if(mainTag.equalsIgnoreCase("Unsubscribe"))
			{
				if(tagname.equals("Signature"))
				  UnsubObj.setSignature(converted);
				else if(tagname.equals("DisclaimerText"))
					UnsubObj.setDisclaimerText(converted);
				else if(tagname.equals("EmailAdress"))
					UnsubObj.setEmailAdress(converted);
			}
			else if(tagname.equals("PrimaryUrl"))
				notifydata.setPrimaryUrl(converted);
			else if(tagname.equals("AltUrl"))
				notifydata.setAltUrl(converted);
			else if(tagname.equals("EmailDispName"))
				notifydata.setEmailDispName(converted);
			
			else if(tagname.equals("UserName"))
				notifydata.setUserName(converted);
			else if(tagname.equals("Password"))
				notifydata.setPassword(converted);
			
			else if(tagname.equals("DIDShortcode"))
				notifydata.setDIDShortcode(converted);
			else if(tagname.equals("CallerID"))
				notifydata.setCallerID(converted);
			
			else if(tagname.equals("IntSchool"))
				notifydata.setIntSchool(converted);
			else if(tagname.equals("PhonePrefix"))
				notifydata.setPhonePrefix(converted);
			
			else if(tagname.equals("TextMsg"))
				notifydata.setTextMsg(converted);
			else if(tagname.equals("VoiceMsg"))
				notifydata.setVoiceMsg(converted);
			else if(tagname.equals("EmailMsg"))
				notifydata.setEmailMsg(converted);
			else if(tagname.equals("VoiceMsgType"))
				notifydata.setVoiceMsgType(converted);
			else if(tagname.equals("EmailSubject"))
				notifydata.setEmailSubject(converted);
			
			else if(tagname.equals("StuPhoneFld"))
				notifydata.setStuPhoneFld(converted);
			else if(tagname.equals("StuMobileFld"))
				notifydata.setStuMobileFld(converted);
			else if(tagname.equals("StfPhoneFld"))
				notifydata.setStfPhoneFld(converted);
			else if(tagname.equals("StfMobileFld"))
				notifydata.setStfMobileFld(converted);
			
			else if(tagname.equals("StuEmailFld"))
				notifydata.setStuEmailFld(converted);
			else if(tagname.equals("StfSchEmailFld"))
				notifydata.setStfSchEmailFld(converted);
			else if(tagname.equals("StfOwnEmailFld"))
				notifydata.setStfOwnEmailFld(converted);
		}
	}

	/**
	 * Saves through a new APNotify and reloads the current school id from Utility. This overwrites
	 * the schoolId passed to the constructor, and parse() then uses the new value for its own
	 * writes.
	 */
	public void WriteToDB()
	{
		APNotify notify=new APNotify();
		schoolId = Utility.getCurrentSchoolId(context);
		notify.saveData(notifydata, schoolId);
	}
	
	public void parse() throws IOException, SAXException, ADPException {
		students = new ArrayList<Student>();
		xr.parse(this.inputSource);

		if (students.size() > 0)
			BaseActivity.studentsUpdated = true;

		if (manualSync && students.size() > 0)
			Student.deleteSelectedGrades(context, students.get(0).getGrade(), schoolId);
		if (students.size() > 0)
			Student.save(context, students, schoolId);
		// The 2012GS sync time is saved on every parse that finishes, whatever manualSync is.
		LastSyncTime.saveLastSyncTime(context, "2012GS", schoolId);

		// During an auto sync the sync settings are read, otherwise the general settings.
		// Whichever is used decides whether the student pictures sync time is also written.
		GeneralSettings gs = Common.autoSyncInProgress ? GeneralSettings.getSyncSettings(context, schoolId) : GeneralSettings.getGeneralSettings(context, schoolId);

		if (gs.isShowStudentPictures()) {
			LastSyncTime.saveLastSyncTime(context, "2012STUPICS", schoolId);
		}
	}
}
