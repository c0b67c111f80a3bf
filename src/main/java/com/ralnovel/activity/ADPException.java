/*
 * Checked exception that passes an optional message and cause straight to the matching Exception
 * constructors.
 */
package com.ralnovel.activity;

public class ADPException extends Exception {

	private static final long serialVersionUID = 1L;

	public ADPException() {
	}

	public ADPException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ADPException(String detailMessage) {
		super(detailMessage);
	}

	public ADPException(Throwable throwable) {
		super(throwable);
	}
}
