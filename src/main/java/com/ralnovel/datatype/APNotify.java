/*
 * Holds one school's notification settings and stores them in three SQLite tables: a main row of
 * connection, message, contact-field and unsubscribe settings, email rows for the school's
 * addresses, and spec rows for the STUDENT, STAFF and CONTACT categories. saveData is the write
 * path. It derives the enable flag from the school's rights, then checks each table on its own and
 * either updates the school's existing rows or inserts new ones. The static methods getAPDetails,
 * getAPSpecs and getAPEmails rebuild an object, a spec or a list from those tables, while the
 * delete helpers and the two single-column updaters issue raw SQL directly. saveData, its helpers
 * and the existence checks reach the database through the context field; the static methods and
 * the two column updaters take a Context argument instead.
 */
package com.ralnovel.datatype;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralnovel.activity.ADPException;
import com.ralnovel.interfaces.ISettings;
import com.ralnovel.util.DBHelper;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

public class APNotify implements ISettings {
	/**
	 * The main table is kept at one row per school because both insert paths first check whether a
	 * row exists. The emails table holds zero or more rows per school, and the specs table holds
	 * up to one row per category per school.
	 */
	private static final String TABLE_APNOTIFY_MAIN = "APNotify_main";
	private static final String TABLE_APNOTIFY_MAILS = "APNotify_Emails";
	private static final String TABLE_APNOTIFY_SPECS = "APNotify_Specs";

    /**
     * Context that saveData, its helpers, insertMainSettings and the existence checks pass to
     * DBHelper.getSQLiteDatabase; updateAPSpecs and updateAPTextMessage use their own Context
     * parameter, which shadows this field.
     */
    private Context context;
	private static final String SCHOOL_ID = "schoolid" ;
	private static final String ENABLE_APNOTIFY = "enable_apnotify"; 
	private static final String PRIMARYURL = "primaryurl";
	private static final String ALTURL = "alturl";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String DIDSHORTCODE = "didshortcode";
	private static final String CALLERID = "callerid";
	private static final String INTERNATIONALSCHOOL = "intschool";
	private static final String PHONEPREFIX = "phoneprefix";
	private static final String TEXTMESSAGE = "textmsg";
	private static final String VOICEMESSAGE = "voicemsg";
	private static final String EMAILMESSAGE = "emailmsg";
	private static final String VOICEMESSAGETYPE = "voicemsgtype";
	private static final String EMAILDISPLAYNAME = "emaildispname";
	private static final String EMAILSUBJECT = "emailsubject";
	private static final String STUDENTPHONEFIELD = "stuphonefld";
	private static final String STUDENTMOBILEFIELD = "stumobilefld";
	private static final String STUDENTEMAILFIELD = "stuemailfld";
	private static final String STAFFPHONEFIELD = "stfphonefld";
	private static final String STAFFMOBILEFIELD = "stfmobilefld";
	private static final String STAFFSCHOOLEMAILID = "stfschemailfld";
	private static final String STAFFOWNEMAILID = "stfownemailfld";
	private static final String UN_DISCLAIMERTEXT = "unsubscribedisclaimertext";
	private static final String UN_SIGNATURE = "unsubscribesignature";
	private static final String UN_EMAIL = "unsubscribeemail";
	
	/**
	 * Columns of the emails and specs tables; the specs table also reuses the schoolid and
	 * username columns.
	 */
	private static final String EMAILID = "emailid";
	private static final String SPECCATEGORY = "spec_category";
	private static final String STEXT = "text";
	private static final String SVOICE = "voice";
	private static final String SEMAIL = "email";

	


	/**
	 * Value of the enable_apnotify column as read back by getAPDetails; saveData stores Y or N
	 * there, and insertMainSettings stores whatever string it is given.
	 */
	String isApnotify;
	String schoolId;
	String PrimaryUrl;
	String AltUrl;
	String UserName;
	String Password;
	String DIDShortcode;
	String CallerID;
	String IntSchool;
	String PhonePrefix;
	String TextMsg;
	String VoiceMsg;
	String EmailMsg;
	String VoiceMsgType;
	String EmailDispName;
	String EmailSubject;
	String StuPhoneFld;
	String StuMobileFld;
	String StuEmailFld;
	String StfPhoneFld;
	String StfMobileFld;
	String StfSchEmailFld;
	String StfOwnEmailFld;
	/**
	 * Addresses that saveData writes to the emails table, one row each. setUsermail and the String
	 * overload of setCntSpec both append to this list and nothing removes entries, so it only
	 * grows over the object's life.
	 */
	ArrayList<String> usermail=new ArrayList<String>();
	/**
	 * Text, voice and email settings for the CONTACT, STUDENT and STAFF rows of the specs table.
	 */
	APNotifySpec CntSpec;
	APNotifySpec StuSpec;
	APNotifySpec StfSpec;
	APnotifyUnsubscribe Unsubscribe;
	String SelectedUSerFrom;

	/**
	 * The three spec holders and the unsubscribe holder are created here so that insertMain,
	 * insertSpecs, updateMain and updateApSpecsTable can read them without null checks; setting
	 * one of them to null through a setter makes those reads throw.
	 */
	public APNotify() {
		this.Unsubscribe= new APnotifyUnsubscribe();
		this.CntSpec= new APNotifySpec();
		this.StfSpec= new APNotifySpec();
		this.StuSpec= new APNotifySpec();
	}


	public String getIsApnotify() {
		return isApnotify;
	}
	public void setIsApnotify(String isApnotify) {
		this.isApnotify = isApnotify;
	}
	public String getSchoolId() {
		return schoolId;
	}
	public void setSchoolId(String schoolId) {
		this.schoolId = schoolId;
	}
	public String getAltUrl() {
		return AltUrl;
	}
	public void setAltUrl(String AltUrl) {
		this.AltUrl = AltUrl;
	}

	public String getEmailSubject() {
		return EmailSubject;
	}
	public void setEmailSubject(String emailSubject) {
		EmailSubject = emailSubject;
	}

	/*------Start of FIELDS Phone/Mobile/Email SETTING------*/

	/*------------Student Field----------*/
	public String getStuPhoneFld() {
		return StuPhoneFld;
	}
	public void setStuPhoneFld(String StuPhoneFld) {
		this.StuPhoneFld = StuPhoneFld;
	}

	public String getStuMobileFld() {
		return StuMobileFld;
	}
	public void setStuMobileFld(String StuMobileFld) {
		this.StuMobileFld = StuMobileFld;
	}

	/*--------------Staff Field---------------*/
	public String getStfPhoneFld() {
		return StfPhoneFld;
	}
	public void setStfPhoneFld(String StfPhoneFld) {
		this.StfPhoneFld = StfPhoneFld;
	}

	public String getStfMobileFld() {
		return StfMobileFld;
	}
	public void setStfMobileFld(String StfMobileFld) {
		this.StfMobileFld = StfMobileFld;
	}



	/*---------------Student Email Field setting----*/
	public String getStuEmailFld() {
		return StuEmailFld;
	}
	public void setStuEmailFld(String StuEmailFld) {
		this.StuEmailFld = StuEmailFld;
	}

	/*---------------Staff Email Field setting----*/
	public String getStfSchEmailFld() {
		return StfSchEmailFld;
	}
	public void setStfSchEmailFld(String StfSchEmailFld) {
		this.StfSchEmailFld = StfSchEmailFld;
	}
	public String getStfOwnEmailFld() {
		return StfOwnEmailFld;
	}
	public void setStfOwnEmailFld(String StfOwnEmailFld) {
		this.StfOwnEmailFld = StfOwnEmailFld;
	}



	/*-----End of FIELDS Phone/Mobile/Email SETTING-----*/




	public String getPrimaryUrl() {
		return PrimaryUrl;
	}
	public void setPrimaryUrl(String PrimaryUrl) {
		this.PrimaryUrl = PrimaryUrl;
	}

	public String getUserName() {
		return UserName;
	}
	public void setUserName(String UserName) {
		this.UserName = UserName;
	}

	public String getPassword() {
		return Password;
	}
	public void setPassword(String Password) {
		this.Password = Password;
	}

	public String getDIDShortcode() {
		return DIDShortcode;
	}
	public void setDIDShortcode(String DIDShortcode) {
		this.DIDShortcode = DIDShortcode;
	}

	public String getCallerID() {
		return CallerID;
	}
	public void setCallerID(String CallerID) {
		this.CallerID = CallerID;
	}

	public String getIntSchool() {
		return IntSchool;
	}
	public void setIntSchool(String IntSchool) {
		this.IntSchool = IntSchool;
	}

	public String getPhonePrefix() {
		return PhonePrefix;
	}
	public void setPhonePrefix(String PhonePrefix) {
		this.PhonePrefix = PhonePrefix;
	}

	public String getTextMsg() {
		return TextMsg;
	}
	/**
	 * Appends to the current text instead of replacing it: setTextMsg("Hi") followed by
	 * setTextMsg(" all") leaves "Hi all". Only a null current value is replaced outright, so a new
	 * APNotify is needed to start from scratch. If text already exists, a null argument is
	 * appended as the four characters null.
	 */
	public void setTextMsg(String TextMsg) {
		if(getTextMsg()!=null){
			this.TextMsg = getTextMsg() + TextMsg;
		}else{
			this.TextMsg = TextMsg;
		}

	}

	public String getVoiceMsg() {
		return VoiceMsg;
	}
	/**
	 * Follows the same append rule as setTextMsg: the new text is added to the end of any existing
	 * voice message.
	 */
	public void setVoiceMsg(String VoiceMsg) {
		if(getVoiceMsg()!=null){
			this.VoiceMsg = getVoiceMsg() + VoiceMsg;
		}else{
			this.VoiceMsg = VoiceMsg;
		}
	}

	public String getEmailMsg() {
		return EmailMsg;
	}
	/**
	 * Follows the same append rule as setTextMsg, applied to the email message.
	 */
	public void setEmailMsg(String EmailMsg) {
		if(getEmailMsg()!=null){
			this.EmailMsg = getEmailMsg() + EmailMsg;
		}else{
			this.EmailMsg = EmailMsg;
		}
	}

	public String getVoiceMsgType() {
		return VoiceMsgType;
	}
	public void setVoiceMsgType(String VoiceMsgType) {
		this.VoiceMsgType = VoiceMsgType;
	}

	public String getEmailDispName() {
		return EmailDispName;
	}
	public void setEmailDispName(String EmailDispName) {
		this.EmailDispName = EmailDispName;
	}

	public ArrayList<String> getUsermail() {
		return usermail;
	}
	/**
	 * Adds one address to the end of the list. Earlier entries are kept and duplicates are not
	 * filtered, so adding the same address twice later writes two email rows.
	 */
	public void setUsermail(String usermail) {
		this.usermail.add(usermail);
	}
	
	/**
	 * This String overload appends to the address list exactly as setUsermail does; CntSpec is not
	 * touched.
	 */
	public void setCntSpec(String usermail) {
		this.usermail.add(usermail);
	}
	
	public APnotifyUnsubscribe getUnsubscribe() {
		return Unsubscribe;
	}
	public void setUnsubscribe(APnotifyUnsubscribe unsubscribe) {
		Unsubscribe = unsubscribe;
	}

	public APNotifySpec getCntSpec() {
		return CntSpec;
	}
	public void setCntSpec(APNotifySpec cntSpec) {
		CntSpec = cntSpec;
	}

	public APNotifySpec getStfSpec() {
		return StfSpec;
	}
	public void setStfSpec(APNotifySpec stfSpec) {
		StfSpec = stfSpec;
	}

	public APNotifySpec getStuSpec() {
		return StuSpec;
	}
	public void setStuSpec(APNotifySpec stuSpec) {
		StuSpec = stuSpec;
	}
	

	/**
	 * True when the main table has at least one row for the school. The id is joined into the text
	 * as an integer, so school 7 gives SELECT * FROM APNotify_main WHERE schoolid = 7.
	 */
	private boolean settingExistsForSchool(int schoolId) {
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);

		String query = "SELECT * FROM "+TABLE_APNOTIFY_MAIN+" WHERE "+SCHOOL_ID+" = "+schoolId;

		Cursor cursor = sqLiteDatabase.rawQuery(query, null);
		cursor.moveToFirst();

		boolean exists = false;
		if (cursor.getCount() > 0) {
			exists = true;
		}

		cursor.close();

		return exists;
	}

	/**
	 * The same check against any named table. saveData runs it once per table, so a school can
	 * have a main row but still take the insert path for its email or spec rows.
	 */
	private boolean settingExistsForSchool(int schoolId, String tableName) {
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);

		String query = "SELECT * FROM "+tableName+" WHERE "+SCHOOL_ID+" = "+schoolId;

		Cursor cursor = sqLiteDatabase.rawQuery(query, null);
		cursor.moveToFirst();

		boolean exists = false;
		if (cursor.getCount() > 0) {
			exists = true;
		}

		cursor.close();

		return exists;
	}


	/**
	 * Writes apNotify's values under intSchoolId; the receiver only supplies the context. The
	 * tables are written in a fixed order (main, emails, specs), and each one gets its own
	 * existence check.
	 */
	public void saveData( APNotify apNotify, int intSchoolId){
		try{
			  
			String enableApnotify="";
			
			// The rights value is compared without regard to case: "2" enables the feature and any
			// other value disables it, so "2" gives Y and "1" gives N.
			if(School.getSchoolRights(this.context,intSchoolId).getNs_rights().equalsIgnoreCase("2")){
				 enableApnotify="Y";	  
			}else{
				 enableApnotify="N";
			}
			
			if (settingExistsForSchool(intSchoolId, TABLE_APNOTIFY_MAIN)) {
				updateMain(apNotify,intSchoolId,enableApnotify);
			} else {
				insertMain(apNotify,intSchoolId,enableApnotify);
			}
			
			if(settingExistsForSchool(intSchoolId, TABLE_APNOTIFY_MAILS)){
				updateEmails(apNotify,intSchoolId);
			}else{
				insertEmails(apNotify,intSchoolId);
			}
			
			if(settingExistsForSchool(intSchoolId, TABLE_APNOTIFY_SPECS)){
				updateApSpecsTable(apNotify,intSchoolId);
			}else{
				insertSpecs(apNotify,intSchoolId);
			}
			
		}catch(ADPException adpException){
			// An ADPException raised in the block is printed and not rethrown, so the caller gets
			// no failure signal. Any table not yet reached when it is thrown keeps its previous
			// rows.
			adpException.printStackTrace();
		}
	}
	
	/**
	 * Builds the full main row, including the school id, the derived enable flag and the three
	 * unsubscribe fields. A getter that returns null is stored as SQL NULL.
	 */
	private void insertMain( APNotify apNotify, int intSchoolId,String enable_ApNotify){
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		ContentValues contentValues = new ContentValues();
		contentValues.put( SCHOOL_ID, intSchoolId);
		contentValues.put( ENABLE_APNOTIFY, enable_ApNotify);
		contentValues.put(PRIMARYURL, apNotify.getPrimaryUrl());
		contentValues.put(ALTURL, apNotify.getAltUrl());
		contentValues.put(USERNAME,apNotify.getUserName());
		contentValues.put(PASSWORD,apNotify.getPassword());
		contentValues.put(DIDSHORTCODE, apNotify.getDIDShortcode());
		contentValues.put(CALLERID, apNotify.getCallerID());
		contentValues.put(INTERNATIONALSCHOOL, apNotify.getIntSchool());
		contentValues.put(PHONEPREFIX, apNotify.getPhonePrefix());
		contentValues.put(TEXTMESSAGE, apNotify.getTextMsg());
		contentValues.put(VOICEMESSAGE, apNotify.getVoiceMsg());
		contentValues.put( EMAILMESSAGE, apNotify.getEmailMsg());
		contentValues.put(VOICEMESSAGETYPE,  apNotify.getVoiceMsgType());
		contentValues.put(EMAILDISPLAYNAME,  apNotify.getEmailDispName());
		contentValues.put(EMAILSUBJECT,  apNotify.getEmailSubject());
		contentValues.put(STUDENTPHONEFIELD,  apNotify.getStuPhoneFld());
		contentValues.put(STUDENTMOBILEFIELD,  apNotify.getStuMobileFld());
		contentValues.put(STAFFPHONEFIELD, apNotify.getStfPhoneFld());
		contentValues.put(STAFFMOBILEFIELD, apNotify.getStfMobileFld());
		contentValues.put(STUDENTEMAILFIELD, apNotify.getStuEmailFld());
		contentValues.put(STAFFSCHOOLEMAILID, apNotify.getStfSchEmailFld());
		contentValues.put(STAFFOWNEMAILID, apNotify.getStfOwnEmailFld());
		//Inserting usubscribe detail
		contentValues.put(UN_SIGNATURE, apNotify.Unsubscribe.getSignature());
		contentValues.put(UN_DISCLAIMERTEXT, apNotify.Unsubscribe.getDisclaimerText());
		contentValues.put(UN_EMAIL, apNotify.Unsubscribe.getEmailAdress());
		sqLiteDatabase.insert(TABLE_APNOTIFY_MAIN, null,contentValues);
	}
	
	 /**
	  * Writes only the school id and the enable flag. It inserts a row when checkSchoolExists
	  * reports NOT_EXISTS and otherwise updates just the flag, so every other column of an
	  * existing row keeps its value.
	  */
	 public void insertMainSettings(String EnableApNotify,int SchoolId) {           
    	 	SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		   	ContentValues values = new ContentValues();
		   	values.put(SCHOOL_ID,SchoolId);
		   	values.put(ENABLE_APNOTIFY,EnableApNotify);
 			if(checkSchoolExists(SchoolId).equalsIgnoreCase("NOT_EXISTS")) {                
 					sqLiteDatabase.insert(TABLE_APNOTIFY_MAIN,null,values);
 				
 			}else {      
 				sqLiteDatabase.update(TABLE_APNOTIFY_MAIN,values,SCHOOL_ID +" = "+SchoolId, null);     
 			}
 	 }
	       
 	 public String checkSchoolExists(int SchoolId){
 		 SQLiteDatabase mSQLiteDatabase = DBHelper.getSQLiteDatabase(context);
 		 // The CASE expression turns the row count into one of two strings, so the query returns
 		 // exactly one row: a count of 0 gives NOT_EXISTS and a count of 2 gives EXISTS.
 		 String checkRecord="select case (select count(*) from APNotify_main where schoolid='"+SchoolId+"') WHEN 0 THEN 'NOT_EXISTS' ELSE 'EXISTS' END;";
 			Cursor cursor = mSQLiteDatabase.rawQuery(checkRecord, null);
 			// The loop keeps the value of the last row read. The string stays empty only if the
 			// cursor yields no row.
 			String checkschool = new String();
 			if (cursor != null && cursor.moveToFirst()) {
 				do {
 					checkschool = cursor.getString(0);
 				} while (cursor.moveToNext());
 			}
 			cursor.close();
 			return checkschool;
 	 }
 	 
 	 public String checkUserExists(int SchoolId){
  		 SQLiteDatabase mSQLiteDatabase = DBHelper.getSQLiteDatabase(context);
  		 // Reads the username column of the school's main rows. With several rows the last one
  		 // read wins, with no rows the empty string is returned, and a NULL username comes back as
  		 // null.
  		 String checkRecord="select username from APNotify_main where schoolid='"+SchoolId+"' ;";
  			Cursor cursor = mSQLiteDatabase.rawQuery(checkRecord, null);
  			String checkschool = new String();
  			if (cursor != null && cursor.moveToFirst()) {
  				do {
  					checkschool = cursor.getString(0);
  				} while (cursor.moveToNext());
  			}
  			cursor.close();
  			return checkschool;
  	 }
    
	
	/**
	 * Inserts one row per address, each carrying the school id and the username. The same
	 * ContentValues is reused and only emailid is overwritten on each pass, so ["a@x", "b@x"]
	 * gives two rows that differ only in emailid. An empty list inserts nothing.
	 */
	private void insertEmails(APNotify apNotify, int intSchoolId){
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		ContentValues contentValues = new ContentValues();
		
		contentValues.put( SCHOOL_ID, intSchoolId);
		contentValues.put(USERNAME,apNotify.getUserName());
		int size = apNotify.getUsermail().size();
		for (int i = 0; i < size; i++) {
			contentValues.put(EMAILID,apNotify.getUsermail().get(i));
			sqLiteDatabase.insert(TABLE_APNOTIFY_MAILS, null,contentValues);
		}
	}
	
	private void updateEmails(APNotify apNotify, int intSchoolId) {
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		// This statement runs against the main table and sets schoolid to the value it is matched
		// on, so every key keeps its current value.
		String updateParent = "Update "+TABLE_APNOTIFY_MAIN+
				" SET "+SCHOOL_ID +" ="+intSchoolId+" WHERE "+SCHOOL_ID+" = ?";

		sqLiteDatabase.execSQL(updateParent, new Object[] { intSchoolId });

		ContentValues contentValues = new ContentValues();
		
		// The school's existing rows are removed first, then one row is written per address.
		String whereClause = SCHOOL_ID +" = " + intSchoolId ;
		// Because the rows are deleted before the inserts, an empty address list leaves the school
		// with no email rows. The next saveData then takes the insert path for this table.
		sqLiteDatabase.delete(TABLE_APNOTIFY_MAILS, whereClause, null);
		contentValues.put( SCHOOL_ID, intSchoolId);
		contentValues.put(USERNAME,apNotify.getUserName());
		int size = apNotify.getUsermail().size();
		for (int i = 0; i < size; i++) {
			contentValues.put(EMAILID,apNotify.getUsermail().get(i));
			sqLiteDatabase.insert(TABLE_APNOTIFY_MAILS, null, contentValues);
		}
	}

	/**
	 * Inserts the STUDENT, STAFF and CONTACT rows in that order. Every key of the shared
	 * ContentValues is overwritten before each insert, so no value carries over from the previous
	 * category.
	 */
	private void insertSpecs(APNotify apNotify, int intSchoolId){
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		ContentValues contentValues = new ContentValues();
		
		contentValues.put( SCHOOL_ID, intSchoolId);
		contentValues.put(USERNAME,apNotify.getUserName());
		contentValues.put(SPECCATEGORY,"STUDENT");
		contentValues.put(STEXT,apNotify.StuSpec.getText());
		contentValues.put(SVOICE,apNotify.StuSpec.getVoice());
		contentValues.put(SEMAIL,apNotify.StuSpec.getEmail());
		sqLiteDatabase.insert(TABLE_APNOTIFY_SPECS, null,contentValues);
		
		contentValues.put( SCHOOL_ID, intSchoolId);
		contentValues.put(USERNAME,apNotify.getUserName());
		contentValues.put(SPECCATEGORY,"STAFF");
		contentValues.put(STEXT,apNotify.StfSpec.getText());
		contentValues.put(SVOICE,apNotify.StfSpec.getVoice());
		contentValues.put(SEMAIL,apNotify.StfSpec.getEmail());
		sqLiteDatabase.insert(TABLE_APNOTIFY_SPECS, null,contentValues);
		
		//CONTACT TABLE SPECIFICATION 
		contentValues.put( SCHOOL_ID, intSchoolId);
		contentValues.put(USERNAME,apNotify.getUserName());
		contentValues.put(SPECCATEGORY,"CONTACT");
		contentValues.put(STEXT,apNotify.CntSpec.getText());
		contentValues.put(SVOICE,apNotify.CntSpec.getVoice());
		contentValues.put(SEMAIL,apNotify.CntSpec.getEmail());
		sqLiteDatabase.insert(TABLE_APNOTIFY_SPECS, null,contentValues);
	}
	
	private void updateApSpecsTable(APNotify apNotify, int intSchoolId) {
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		// Sets schoolid to the value it is already matched on, the same as in updateMain, so the
		// spec rows keep their keys.
		String updateParent = "Update "+TABLE_APNOTIFY_SPECS+
				" SET "+SCHOOL_ID +" ="+intSchoolId+" WHERE "+SCHOOL_ID+" = ?";

		sqLiteDatabase.execSQL(updateParent, new Object[] { intSchoolId });

		ContentValues contentValues = new ContentValues();
		
		// Each where clause targets one category of this school. update never inserts, so if a
		// category's row is missing it stays missing, even though saveData took this path because
		// at least one spec row existed.
		String whereClauseStudent = SCHOOL_ID +" = " + intSchoolId +
				" and "+SPECCATEGORY+"='STUDENT'";
		String whereClauseStaff = SCHOOL_ID +" = " + intSchoolId +
				" and "+SPECCATEGORY+" ='STAFF'";
		String whereClauseContact = SCHOOL_ID +" = " + intSchoolId +
				" and "+SPECCATEGORY+" ='CONTACT'";
		
		contentValues.put( SCHOOL_ID, intSchoolId);
		contentValues.put(USERNAME,apNotify.getUserName());
		contentValues.put(SPECCATEGORY,"STUDENT");
		contentValues.put(STEXT,apNotify.StuSpec.getText());
		contentValues.put(SVOICE,apNotify.StuSpec.getVoice());
		contentValues.put(SEMAIL,apNotify.StuSpec.getEmail());
		sqLiteDatabase.update(TABLE_APNOTIFY_SPECS,contentValues,whereClauseStudent, null);
		
		contentValues.put( SCHOOL_ID, intSchoolId);
		contentValues.put(USERNAME,apNotify.getUserName());
		contentValues.put(SPECCATEGORY,"STAFF");
		contentValues.put(STEXT,apNotify.StfSpec.getText());
		contentValues.put(SVOICE,apNotify.StfSpec.getVoice());
		contentValues.put(SEMAIL,apNotify.StfSpec.getEmail());
		sqLiteDatabase.update(TABLE_APNOTIFY_SPECS,contentValues,whereClauseStaff, null);
		
		//CONTACT TABLE SPECIFICATION 
		contentValues.put( SCHOOL_ID, intSchoolId);
		contentValues.put(USERNAME,apNotify.getUserName());
		contentValues.put(SPECCATEGORY,"CONTACT");
		contentValues.put(STEXT,apNotify.CntSpec.getText());
		contentValues.put(SVOICE,apNotify.CntSpec.getVoice());
		contentValues.put(SEMAIL,apNotify.CntSpec.getEmail());
		sqLiteDatabase.update(TABLE_APNOTIFY_SPECS,contentValues,whereClauseContact, null);
	}

	/**
	 * Rewrites every main column except schoolid. The enable flag comes from saveData's rights
	 * check, not from apNotify.
	 */
	private void updateMain( APNotify apNotify,int intSchoolId, String enable_ApNotify) {
		SQLiteDatabase sqLiteDatabase = DBHelper.getSQLiteDatabase(context);
		String updateParent = "Update "+TABLE_APNOTIFY_MAIN+
				" SET "+SCHOOL_ID +" ="+intSchoolId+" WHERE "+SCHOOL_ID+" = ?";

		// Sets schoolid to the same value it is matched on, so the where clause below still finds
		// the same rows.
		sqLiteDatabase.execSQL(updateParent, new Object[] { intSchoolId });

		ContentValues contentValues = new ContentValues();
		
		contentValues.put(ENABLE_APNOTIFY, enable_ApNotify);
		contentValues.put(PRIMARYURL, apNotify.getPrimaryUrl());
		contentValues.put(ALTURL, apNotify.getAltUrl());
		contentValues.put(USERNAME,apNotify.getUserName());
		contentValues.put(PASSWORD,apNotify.getPassword());
		contentValues.put(DIDSHORTCODE, apNotify.getDIDShortcode());
		contentValues.put(CALLERID, apNotify.getCallerID());
		contentValues.put(INTERNATIONALSCHOOL, apNotify.getIntSchool());
		contentValues.put(PHONEPREFIX, apNotify.getPhonePrefix());
		contentValues.put(TEXTMESSAGE, apNotify.getTextMsg());
		contentValues.put(VOICEMESSAGE, apNotify.getVoiceMsg());
		contentValues.put( EMAILMESSAGE, apNotify.getEmailMsg());
		contentValues.put(VOICEMESSAGETYPE,  apNotify.getVoiceMsgType());
		contentValues.put(EMAILDISPLAYNAME,  apNotify.getEmailDispName());
		contentValues.put(EMAILSUBJECT,  apNotify.getEmailSubject());
		contentValues.put(STUDENTPHONEFIELD,  apNotify.getStuPhoneFld());
		contentValues.put(STUDENTMOBILEFIELD,  apNotify.getStuMobileFld());
		contentValues.put(STAFFPHONEFIELD, apNotify.getStfPhoneFld());
		contentValues.put(STAFFMOBILEFIELD, apNotify.getStfMobileFld());
		contentValues.put(STUDENTEMAILFIELD, apNotify.getStuEmailFld());
		contentValues.put(STAFFSCHOOLEMAILID, apNotify.getStfSchEmailFld());
		contentValues.put(STAFFOWNEMAILID, apNotify.getStfOwnEmailFld());
		//Updating usubscribe details
		String SignatureText=apNotify.Unsubscribe.getSignature();
		
		
		contentValues.put(UN_SIGNATURE, apNotify.Unsubscribe.getSignature());
		contentValues.put(UN_DISCLAIMERTEXT, apNotify.Unsubscribe.getDisclaimerText());
		contentValues.put(UN_EMAIL, apNotify.Unsubscribe.getEmailAdress());
		
		// The match is by school id alone, so every main row of that school gets the same values.
		String whereClause = SCHOOL_ID +" = " + intSchoolId;
		sqLiteDatabase.update(TABLE_APNOTIFY_MAIN,contentValues,whereClause, null);
	}	


	@Override
	public void load(int intSchoolId) throws Exception {
		
	}

	@Override
	public void save(int intSchoolId) {
		
	}
	
	/*
	 * API to get APNotify details of particular school
	 */
	public static APNotify getAPDetails(Context context, int intSchoolId) {
		// Stays null, and is returned as null, when the school has no main row.
		APNotify apNotify = null;
		String ApNotifyQuery = "SELECT "+ DBHelper.getFieldNames(
				SCHOOL_ID,
				ENABLE_APNOTIFY,
				PRIMARYURL,
				ALTURL,
				USERNAME,
				PASSWORD,
				DIDSHORTCODE,
				CALLERID,
				INTERNATIONALSCHOOL,
				PHONEPREFIX,
				TEXTMESSAGE,
				VOICEMESSAGE,
				EMAILMESSAGE,
				VOICEMESSAGETYPE,
				EMAILDISPLAYNAME,
				EMAILSUBJECT,
				STUDENTPHONEFIELD,
				STUDENTMOBILEFIELD,
				STAFFPHONEFIELD,
				STAFFMOBILEFIELD,
				STUDENTEMAILFIELD,
				STAFFSCHOOLEMAILID,
				STAFFOWNEMAILID,
				UN_SIGNATURE,
				UN_DISCLAIMERTEXT,
				UN_EMAIL
				)+ " FROM "+TABLE_APNOTIFY_MAIN+" WHERE "+SCHOOL_ID+" = "+intSchoolId;

		SQLiteDatabase mSQLiteDatabase = DBHelper.getSQLiteDatabase(context);
		Cursor cursor = mSQLiteDatabase.rawQuery(ApNotifyQuery, null);
		if (cursor.moveToFirst()) {
			do {
				// A new APNotify is built for each row, so the appending message setters start
				// from null and hold exactly the stored text. If there are several rows, the
				// object from the last one is returned.
				apNotify = new APNotify();
				APnotifyUnsubscribe Unsubscribe= new APnotifyUnsubscribe();
				// schoolid is read as an int and turned into its decimal text, so 7 becomes "7".
				apNotify.setSchoolId(String.valueOf(cursor.getInt(cursor.getColumnIndex(SCHOOL_ID))));
				apNotify.setIsApnotify(cursor.getString(cursor.getColumnIndex(ENABLE_APNOTIFY)));
				apNotify.setPrimaryUrl(cursor.getString(cursor.getColumnIndex(PRIMARYURL)));
				apNotify.setAltUrl(cursor.getString(cursor.getColumnIndex(ALTURL)));
				apNotify.setUserName(cursor.getString(cursor.getColumnIndex(USERNAME)));
				apNotify.setPassword(cursor.getString(cursor.getColumnIndex(PASSWORD)));
				apNotify.setCallerID(cursor.getString(cursor.getColumnIndex(CALLERID)));
				apNotify.setDIDShortcode(cursor.getString(cursor.getColumnIndex(DIDSHORTCODE)));
				apNotify.setIntSchool(cursor.getString(cursor.getColumnIndex(INTERNATIONALSCHOOL)));
				apNotify.setPhonePrefix(cursor.getString(cursor.getColumnIndex(PHONEPREFIX)));
				apNotify.setVoiceMsg(cursor.getString(cursor.getColumnIndex(VOICEMESSAGE)));
				apNotify.setEmailMsg(cursor.getString(cursor.getColumnIndex(EMAILMESSAGE)));
				apNotify.setVoiceMsgType(cursor.getString(cursor.getColumnIndex(VOICEMESSAGETYPE)));
				apNotify.setEmailDispName(cursor.getString(cursor.getColumnIndex(EMAILDISPLAYNAME)));
				apNotify.setEmailSubject(cursor.getString(cursor.getColumnIndex(EMAILSUBJECT)));
				apNotify.setStuPhoneFld(cursor.getString(cursor.getColumnIndex(STUDENTPHONEFIELD)));
				apNotify.setStuMobileFld(cursor.getString(cursor.getColumnIndex(STUDENTMOBILEFIELD)));
				apNotify.setStfPhoneFld(cursor.getString(cursor.getColumnIndex(STAFFPHONEFIELD)));
				apNotify.setStfMobileFld(cursor.getString(cursor.getColumnIndex(STAFFMOBILEFIELD)));
				apNotify.setStuEmailFld(cursor.getString(cursor.getColumnIndex(STUDENTEMAILFIELD)));
				apNotify.setStfSchEmailFld(cursor.getString(cursor.getColumnIndex(STAFFSCHOOLEMAILID)));
				apNotify.setStfOwnEmailFld(cursor.getString(cursor.getColumnIndex(STAFFOWNEMAILID)));
				apNotify.setTextMsg(cursor.getString(cursor.getColumnIndex(TEXTMESSAGE)));
				//Retriving unsubscribe details
				Unsubscribe.setSignature(cursor.getString(cursor.getColumnIndex(UN_SIGNATURE)));
				Unsubscribe.setDisclaimerText(cursor.getString(cursor.getColumnIndex(UN_DISCLAIMERTEXT)));
				Unsubscribe.setEmailAdress(cursor.getString(cursor.getColumnIndex(UN_EMAIL)));
				// The freshly filled unsubscribe holder replaces the one the constructor created.
				apNotify.setUnsubscribe(Unsubscribe);

			} while (cursor.moveToNext());
		}
		cursor.close();
		return apNotify;
	}
	
	/**
	 * Deletes every spec row of the school. moveToFirst makes the cursor run the statement; a
	 * DELETE yields no rows, so the loop body is never reached and the method returns null.
	 */
	public static APNotifySpec deleteAPSpecs(Context context,int intSchoolId ){
		String APSpecsquery="Delete from APNotify_Specs where schoolid = "+intSchoolId;
		SQLiteDatabase mSQLiteDatabase1 = DBHelper.getSQLiteDatabase(context);
		APNotifySpec apNotifySpec = null;
		Cursor cursor = mSQLiteDatabase1.rawQuery(APSpecsquery, null);
		
		if(cursor.moveToFirst()){
		do {
			
		}while(cursor.moveToNext());
		}
		cursor.close();
		return apNotifySpec;
	}
	
	/**
	 * Uses the same pattern as deleteAPSpecs but clears the whole main table for all schools, and
	 * returns null.
	 */
	public static APNotifySpec deleteAPMAIN(Context context){
		String APMainquery="Delete from APNotify_main";
		SQLiteDatabase mSQLiteDatabase1 = DBHelper.getSQLiteDatabase(context);
		APNotifySpec apNotifySpec = null;
		Cursor cursor = mSQLiteDatabase1.rawQuery(APMainquery, null);
		
		if(cursor.moveToFirst()){
		do {
			
		}while(cursor.moveToNext());
		}
		cursor.close();
		
		return apNotifySpec;
	}
	
	/**
	 * Uses the same pattern and clears the whole emails table for all schools, and returns null.
	 */
	public static APNotifySpec deleteAPemails(Context context){
		String APEmailQuery="Delete from APNotify_Emails";
		SQLiteDatabase mSQLiteDatabase1 = DBHelper.getSQLiteDatabase(context);
		APNotifySpec apNotifySpec = null;
		Cursor cursor = mSQLiteDatabase1.rawQuery(APEmailQuery, null);
		
		if(cursor.moveToFirst()){
		do {
			
		}while(cursor.moveToNext());
		}
		cursor.close();
		
		return apNotifySpec;
	}
	
	//Method to get APNotifySpec details of a spec category
	public static APNotifySpec getAPSpecs(Context context, String SpecCategory) {
		// Returns null when no row has the category. The match is not limited to one school, so
		// when several schools have a row for the category, the last one read is returned.
		APNotifySpec apNotifySpec = null;
		String APSpecsquery = "SELECT "+ DBHelper.getFieldNames(
				SCHOOL_ID,
				USERNAME,
				SPECCATEGORY,
				STEXT,
				SVOICE,
				SEMAIL
				)+" FROM "+TABLE_APNOTIFY_SPECS;
	SQLiteDatabase mSQLiteDatabase1 = DBHelper.getSQLiteDatabase(context);
	// Single quotes in the category are doubled, so O'Brien becomes 'O''Brien', and String.valueOf
	// turns a null category into the text null.
	String where = " WHERE "+SPECCATEGORY+" = '"+String.valueOf(SpecCategory).replace("'", "''")+"'";
	String SpecQuery=APSpecsquery+where;
	Cursor cursor = mSQLiteDatabase1.rawQuery(SpecQuery, null);
	if(cursor.moveToFirst()){
		do {
			apNotifySpec = new APNotifySpec();
			apNotifySpec.setText(cursor.getString(cursor.getColumnIndex(STEXT)));
			apNotifySpec.setVoice(cursor.getString(cursor.getColumnIndex(SVOICE)));
			apNotifySpec.setEmail(cursor.getString(cursor.getColumnIndex(SEMAIL)));
		} while (cursor.moveToNext());
	}
	cursor.close();
	return apNotifySpec;
	}
	
	//Method to get all APNotify Emails
		public static ArrayList<String> getAPEmails(Context context) {
			// Returns the addresses of every school in the order the cursor yields them, or an
			// empty list when the table is empty.
			ArrayList<String> list = new ArrayList<String>();
			String APSpecsquery = "SELECT "+ DBHelper.getFieldNames(
							SCHOOL_ID,
							EMAILID
					)+" FROM "+TABLE_APNOTIFY_MAILS;
			SQLiteDatabase mSQLiteDatabase3 = DBHelper.getSQLiteDatabase(context);
			String SpecQuery=APSpecsquery;
			Cursor cursor = mSQLiteDatabase3.rawQuery(SpecQuery, null);
			if(cursor.moveToFirst()){
				do {
					list.add(cursor.getString(cursor.getColumnIndex(EMAILID)));
				} while (cursor.moveToNext());
			}
			cursor.close();
			return list;
		}
		
		public String updateAPSpecs(Context context, String Column, String value, String TableName){
			
			
			// Column goes into the statement as written, while the value and the category passed
			// as TableName have their quotes doubled. For example, Column text, value it's and
			// TableName STAFF give SET text='it''s' where spec_category ='STAFF' and
			// schoolid='<current id>', with the school taken from Utility.getCurrentSchoolId.
			String APSpecsquery="UPDATE APNotify_Specs SET "+Column+"='"+String.valueOf(value).replace("'", "''")+"' where "+SPECCATEGORY+" ='"+String.valueOf(TableName).replace("'", "''")+"'"+" and schoolid='"+Utility.getCurrentSchoolId(context)+"'";
			SQLiteDatabase mSQLiteDatabase1 = DBHelper.getSQLiteDatabase(context);
			Cursor cursor = mSQLiteDatabase1.rawQuery(APSpecsquery, null);
			String MultipleName = new String();
			if (cursor != null && cursor.moveToFirst()) {
	            do {
	            	MultipleName = cursor.getString(0);
	            } while (cursor.moveToNext());
	        }
			cursor.close();
			// An UPDATE yields no rows, so after the cursor runs the statement this returns the
			// empty string.
			return MultipleName;
		}
		
		public void updateAPTextMessage(Context context, String append, String value, int schoolid){
			
			
			// Has the same shape as updateAPSpecs but targets the main table: append names the
			// column, value has its quotes doubled, and the row is chosen by the schoolid
			// argument.
			String APSpecsquery="UPDATE APNotify_main SET "+append+"='"+String.valueOf(value).replace("'", "''")+"' where "+"schoolid"+" ='"+schoolid+"'";
			SQLiteDatabase mSQLiteDatabase1 = DBHelper.getSQLiteDatabase(context);
			try{
				Cursor cursor = mSQLiteDatabase1.rawQuery(APSpecsquery, null);
				ArrayList<String> list = new ArrayList<String>();
				if (cursor != null && cursor.moveToFirst()) {
					do {
						list.add(cursor.getString(cursor.getColumnIndex("value")));
					} while (cursor.moveToNext());
				}
				cursor.close();

			}catch(Exception e){
				// Any exception raised while running the cursor is printed and not rethrown, so
				// the caller cannot tell whether the update took effect.
				e.printStackTrace();
			}
		}
}
