/*
 * Holds three strings that start empty; each setter appends its argument to the current value
 * instead of replacing it, so repeated calls build up the text.
 */
package com.ralnovel.datatype;

public class APnotifyUnsubscribe {

	String Signature = "";
	String DisclaimerText = "";
	String EmailAdress = "";

	public String getSignature() {
		return Signature;
	}

	public void setSignature(String value) {
		// A second call adds to the first, and a null argument appends the four characters "null"
		// through Java string concatenation.
		Signature = getSignature() + value;
	}

	public String getDisclaimerText() {
		return DisclaimerText;
	}

	public void setDisclaimerText(String value) {
		DisclaimerText = getDisclaimerText() + value;
	}

	public String getEmailAdress() {
		return EmailAdress;
	}

	public void setEmailAdress(String value) {
		EmailAdress = getEmailAdress() + value;
	}
}
