/*
 * Shows the current student's report card sections in an expandable list. onResume loads only when
 * reloadRC is set, and clears it right away. LoadReportCardsTask then reads the school id, stores
 * that school's report card settings in the shared rcSettings field and fetches the sections, all
 * off the main thread. onPostExecute dismisses the progress dialog and builds a ReportCardAdapter
 * from the sections and settings.
 */
package com.ralnovel.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.ralnovel.adapter.ReportCardAdapter;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.Section;
import com.ralnovel.datatype.Student;
import com.ralnovel.util.ReportCardsMenuOption;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

/**
 * Report cards tab: an expandable list with one group per section of the current student's report
 * card; the child shows ratings, comments, narrative and skills as the report card settings select.
 */
public class ReportCardsActivity extends BaseActivity {

	private ExpandableListView elvReportCards;
	private Student student;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menuManager = new ReportCardsMenuOption();
		setContentView(R.layout.reportcards_list);
		setHeaderTitle(R.string.reportcards);

		elvReportCards = (ExpandableListView) findViewById(R.id.elvReportCards);
		elvReportCards.setEmptyView(findViewById(R.id.tvReportCardsEmpty));
		// Setting reloadRC here makes the first onResume load the report card.
		reloadRC = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (reloadRC) {
			reloadRC = false;
			try {
				student = ((RalnoVelApp) this.getApplication()).getStudent();
				loadTopBar(student);
				new LoadReportCardsTask().execute();
			} catch (ADPException e) {
				e.printStackTrace();
			}
		}
	}

	private class LoadReportCardsTask extends AsyncTask<String, Void, String> {

		Dialog progressDialog;
		/**
		 * Starts empty, so if an ADPException stops the load, the adapter gets an empty list and
		 * the empty view shows.
		 */
		ArrayList<Section> sections = new ArrayList<Section>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = getTransparentProgressDialog();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... string) {
			try {
				// The same school id selects both the settings and the report card, so the two
				// belong together.
				int schoolId = Utility.getCurrentSchoolId(ReportCardsActivity.this);
				rcSettings = ReportCardsSettings.getReportCardsSettings(ReportCardsActivity.this, schoolId);
				sections = student.getReportCard(ReportCardsActivity.this, schoolId).getSections();
			} catch (ADPException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String string) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			elvReportCards.setAdapter(new ReportCardAdapter(ReportCardsActivity.this, sections, rcSettings));
		}
	}
}
