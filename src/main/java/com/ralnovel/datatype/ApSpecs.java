/*
 * Keeps one shared set of yes/no flags saying which email, voice and text options are enabled for
 * three recipient groups: rows whose category is STUDENT, STAFF, or anything else, which fill the
 * cnct flags. getTextMsgType, getVoiceMsgType and getEmailMsgType each read APNotify_Specs and set
 * only their own channel's flags from single digit characters through setState. All three return
 * the instance from getInstance, so flags set by one call stay in place until a later call
 * overwrites them, and a group with no row keeps its earlier value or the default false.
 */
package com.ralnovel.datatype;

import android.content.Context;
import android.database.Cursor;

import com.ralnovel.util.DBHelper;

public class ApSpecs {

	private static final String TABLE_APNOTIFY_SPECS = "APNotify_Specs";

	/**
	 * Every loader writes into and returns this one object, so callers share the same flags.
	 */
	private static ApSpecs mInstance = null;

	// Email////////////////////////////////////////////////////////////

	private boolean cnctEmailPrimary;
	/**
	 * Each flag in these groups is set from one character position of its channel's column by the
	 * matching loader.
	 */
	private boolean cnctEmailAlternate;
	private boolean stfEmailPrimary;
	private boolean stfEmailAlternate;
	private boolean stuEmailPrimary;

	// voice////////////////////////////////////////////////////////////
	private boolean cnctVoicePhone;
	private boolean cnctVoiceHome;
	private boolean cnctVoiceMobile;
	private boolean stfVoiceHome;
	private boolean stfVoiceMobile;
	private boolean stuVoiceHome;
	private boolean stuVoiceMobile;

	// text////////////////////////////////////////////////////////////
	private boolean cnctTextMobile;
	private boolean stfTextMobile;
	private boolean stuTextMobile;

	/**
	 * Creates the instance on first use; later calls return the same object with whatever flags
	 * earlier loads left.
	 */
	public static ApSpecs getInstance() {
		if (mInstance == null) {
			mInstance = new ApSpecs();
		}
		return mInstance;
	}

	public boolean isCnctEmailAlternate() {
		return cnctEmailAlternate;
	}

	public void setCnctEmailAlternate(boolean cnctEmailAlternate) {
		this.cnctEmailAlternate = cnctEmailAlternate;
	}

	public boolean isCnctEmailPrimary() {
		return cnctEmailPrimary;
	}

	public void setCnctEmailPrimary(boolean cnctEmailPrimary) {
		this.cnctEmailPrimary = cnctEmailPrimary;
	}

	public boolean isCnctVoicePhone() {
		return cnctVoicePhone;
	}

	public void setCnctVoicePhone(boolean cnctVoicePhone) {
		this.cnctVoicePhone = cnctVoicePhone;
	}

	public boolean isCnctVoiceHome() {
		return cnctVoiceHome;
	}

	public void setCnctVoiceHome(boolean cnctVoiceHome) {
		this.cnctVoiceHome = cnctVoiceHome;
	}

	public boolean isCnctVoiceMobile() {
		return cnctVoiceMobile;
	}

	public void setCnctVoiceMobile(boolean cnctVoiceMobile) {
		this.cnctVoiceMobile = cnctVoiceMobile;
	}

	public boolean isCnctTextMobile() {
		return cnctTextMobile;
	}

	public void setCnctTextMobile(boolean cnctTextMobile) {
		this.cnctTextMobile = cnctTextMobile;
	}

	public boolean isStfEmailAlternate() {
		return stfEmailAlternate;
	}

	public void setStfEmailAlternate(boolean stfEmailAlternate) {
		this.stfEmailAlternate = stfEmailAlternate;
	}

	public boolean isStfEmailPrimary() {
		return stfEmailPrimary;
	}

	public void setStfEmailPrimary(boolean stfEmailPrimary) {
		this.stfEmailPrimary = stfEmailPrimary;
	}

	public boolean isStfVoiceHome() {
		return stfVoiceHome;
	}

	public void setStfVoiceHome(boolean stfVoiceHome) {
		this.stfVoiceHome = stfVoiceHome;
	}

	public boolean isStfVoiceMobile() {
		return stfVoiceMobile;
	}

	public void setStfVoiceMobile(boolean stfVoiceMobile) {
		this.stfVoiceMobile = stfVoiceMobile;
	}

	public boolean isStfTextMobile() {
		return stfTextMobile;
	}

	public void setStfTextMobile(boolean stfTextMobile) {
		this.stfTextMobile = stfTextMobile;
	}

	public boolean isStuEmailPrimary() {
		return stuEmailPrimary;
	}

	public void setStuEmailPrimary(boolean stuEmailPrimary) {
		this.stuEmailPrimary = stuEmailPrimary;
	}

	public boolean isStuVoiceHome() {
		return stuVoiceHome;
	}

	public void setStuVoiceHome(boolean stuVoiceHome) {
		this.stuVoiceHome = stuVoiceHome;
	}

	public boolean isStuVoiceMobile() {
		return stuVoiceMobile;
	}

	public void setStuVoiceMobile(boolean stuVoiceMobile) {
		this.stuVoiceMobile = stuVoiceMobile;
	}

	public boolean isStuTextMobile() {
		return stuTextMobile;
	}

	public void setStuTextMobile(boolean stuTextMobile) {
		this.stuTextMobile = stuTextMobile;
	}

	/**
	 * Sets only the mobile text flag of each group from the first character of that row's text
	 * column.
	 */
	public static ApSpecs getTextMsgType(Context context, String tblName) {
		Cursor cursor;
		String query;
		ApSpecs message = getInstance();
		// With rows sorted by category descending, a later row that lands in the same branch
		// overwrites the flag set by an earlier one.
		query = "SELECT " + DBHelper.getFieldNames("spec_category", tblName)
				+ " FROM " + TABLE_APNOTIFY_SPECS
				+ " ORDER BY spec_category DESC";
		cursor = DBHelper.getSQLiteDatabase(context).rawQuery(query, null);
		// With no rows, the singleton is returned unchanged.
		if (cursor.moveToFirst()) {
			message = ApSpecs.getInstance();
			do {
				if (cursor.getString(cursor.getColumnIndex("spec_category"))
						.equalsIgnoreCase("STUDENT")) {
					// The STUDENT branch reads result column 1 by position while the other
					// branches look up "text" by name, so the two agree only when getFieldNames
					// places the text column second; example: "1" gives 1 and true, "0" gives
					// false.
					message.setStuTextMobile(setState(Character
							.getNumericValue(cursor.getString(1).charAt(0))));
				} else if (cursor.getString(
						cursor.getColumnIndex("spec_category")).equalsIgnoreCase(
						"STAFF")) {
					message.setStfTextMobile(setState(Character
							.getNumericValue(cursor.getString(
									cursor.getColumnIndex("text")).charAt(0))));

				} else {
					message.setCnctTextMobile(setState(Character
							.getNumericValue(cursor.getString(
									cursor.getColumnIndex("text")).charAt(0))));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return message;
	}

	/**
	 * Reads the voice column: position 0 sets the mobile flag and position 1 the home flag for
	 * every group, and position 2 sets the phone flag only for the catch-all group.
	 */
	public static ApSpecs getVoiceMsgType(Context context, String tblName) {
		Cursor cursor;
		String query;
		String msgCategory;
		ApSpecs voiceMsg = getInstance();

		query = "SELECT " + DBHelper.getFieldNames("spec_category", tblName)
				+ " FROM " + TABLE_APNOTIFY_SPECS
				+ " ORDER BY spec_category DESC";
		cursor = DBHelper.getSQLiteDatabase(context).rawQuery(query, null);

		if (cursor.moveToFirst()) {
			voiceMsg = ApSpecs.getInstance();
			do {

				// A null category makes equalsIgnoreCase throw, so every row needs a spec_category
				// value.
				msgCategory = cursor.getString(cursor
						.getColumnIndex("spec_category"));

				if (msgCategory.equalsIgnoreCase("STUDENT")) {
					voiceMsg.setStuVoiceMobile(setState(Character.getNumericValue(cursor
							.getString(cursor.getColumnIndex("voice"))
							.charAt(0))));
					voiceMsg.setStuVoiceHome(setState(Character
							.getNumericValue(cursor.getString(
									cursor.getColumnIndex("voice")).charAt(1))));
				} else if (msgCategory.equalsIgnoreCase("STAFF")) {
					voiceMsg.setStfVoiceMobile(setState(Character.getNumericValue(cursor
							.getString(cursor.getColumnIndex("voice"))
							.charAt(0))));
					voiceMsg.setStfVoiceHome(setState(Character
							.getNumericValue(cursor.getString(
									cursor.getColumnIndex("voice")).charAt(1))));
				} else {
					// Example: a voice value "101" on a non-STUDENT, non-STAFF row gives mobile
					// true, home false and phone true; a value shorter than three characters
					// throws StringIndexOutOfBoundsException.
					voiceMsg.setCnctVoiceMobile(setState(Character.getNumericValue(cursor
							.getString(cursor.getColumnIndex("voice"))
							.charAt(0))));
					voiceMsg.setCnctVoiceHome(setState(Character
							.getNumericValue(cursor.getString(
									cursor.getColumnIndex("voice")).charAt(1))));
					voiceMsg.setCnctVoicePhone((setState(Character
							.getNumericValue(cursor.getString(
									cursor.getColumnIndex("voice")).charAt(2)))));
				}

			} while (cursor.moveToNext());
		}
		cursor.close();
		return voiceMsg;
	}

	/**
	 * Reads the email column: STUDENT uses only position 0 for its primary flag, while STAFF and
	 * the catch-all group use position 0 for primary and position 1 for alternate.
	 */
	public static ApSpecs getEmailMsgType(Context context, String tblName) {
		Cursor cursor;
		String query;
		String msgCategory;
		ApSpecs emailSpecs = getInstance();

		query = "SELECT " + DBHelper.getFieldNames("spec_category", tblName)
				+ " FROM " + TABLE_APNOTIFY_SPECS
				+ " ORDER BY spec_category DESC";
		cursor = DBHelper.getSQLiteDatabase(context).rawQuery(query, null);

		if (cursor.moveToFirst()) {
			emailSpecs = ApSpecs.getInstance();
			do {
				msgCategory = cursor.getString(cursor
						.getColumnIndex("spec_category"));
				if (msgCategory.equalsIgnoreCase("STUDENT")) {
					emailSpecs.setStuEmailPrimary(setState(Character.getNumericValue(cursor
							.getString(cursor.getColumnIndex("email"))
							.charAt(0))));
				} else if (msgCategory.equals("STAFF")) {
					emailSpecs.setStfEmailPrimary(setState(Character.getNumericValue(cursor
							.getString(cursor.getColumnIndex("email"))
							.charAt(0))));
					emailSpecs.setStfEmailAlternate(setState(Character.getNumericValue(cursor
							.getString(cursor.getColumnIndex("email"))
							.charAt(1))));
				} else {

					emailSpecs.setCnctEmailPrimary(setState(Character.getNumericValue(cursor
							.getString(cursor.getColumnIndex("email"))
							.charAt(0))));
					emailSpecs.setCnctEmailAlternate(setState(Character.getNumericValue(cursor
							.getString(cursor.getColumnIndex("email"))
							.charAt(1))));
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return emailSpecs;
	}

	/**
	 * Maps 1 to true and every other value to false, including -1, which Character.getNumericValue
	 * returns for a character with no numeric value, and 10 for a letter such as 'a'.
	 */
	private static boolean setState(int value) {
		if (value == 1) {
			return true;
		} else if (value == 0) {
			return false;

		} else {
			return false;
		}
	}
}
