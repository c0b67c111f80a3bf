/*
 * Plain holder for three strings named for text, voice and email, each read and written through
 * its own getter and setter without any checks.
 */
package com.ralnovel.datatype;

public class APNotifySpec {

	String Text;
	String Voice;
	String Email;

	public String getText() {
		return Text;
	}

	public void setText(String text) {
		Text = text;
	}

	public String getVoice() {
		return Voice;
	}

	public void setVoice(String Voice) {
		this.Voice = Voice;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		Email = email;
	}

}
