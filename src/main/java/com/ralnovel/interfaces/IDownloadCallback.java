/*
 * Callback for download outcomes; requestCode tells which download finished or failed.
 */
package com.ralnovel.interfaces;

public interface IDownloadCallback {

	void onSuccess(String result, String requestCode);
	void onFailure(Exception error, String requestCode);
}
