/*
 * Callback with one method that passes a single boolean selection flag.
 */
package com.ralnovel.interfaces;

public interface AdapterCallBack {

	void AllStudentSelection(boolean istrue);
}
