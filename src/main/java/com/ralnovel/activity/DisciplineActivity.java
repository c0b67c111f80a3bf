package com.ralnovel.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovel.adapter.InfractionAdapter;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.Penalty;
import com.ralnovel.datatype.Student;
import com.ralnovel.util.DisciplineMenuOption;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Discipline tab: the current student's penalty totals (what the actions add up to, and what is
 * still pending after the served ones) and incidents. A row opens the incident in the hidden
 * Incident Details tab (5); the add button opens a new incident in the hidden Add Incident tab
 * (6). Both come back here with switchTabInActivity(4).
 */
public class DisciplineActivity extends BaseActivity implements View.OnClickListener {

	// Number of incidents sent in the last upload (AddIncidentsXMLBuilder); WriteIncidentDataParser
	// compares the server's count with it.
	public static int SYNCINCIDENTSCOUNT;

	private ListView lvIncidents;
	private LinearLayout lytPenalties;
	private Student student;
	private ArrayList<Incident> incidents;
	private InfractionAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menuManager = new DisciplineMenuOption();
		setContentView(R.layout.discipline_list);
		setHeaderTitle(R.string.discipline);

		lytPenalties = (LinearLayout) findViewById(R.id.lytPenalties);
		lvIncidents = (ListView) findViewById(R.id.lvIncidents);
		lvIncidents.setEmptyView(findViewById(R.id.tvIncidentsEmpty));
		lvIncidents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same list the adapter shows, because both are assigned
				// together in onPostExecute.
				selectedIncident = incidents.get(position);
				// Tells the details tab it was opened from this list.
				IncidentDetailsActivity.fromDisciplineMainScreen = true;
				switchTabInActivity(Common.TAB_INCIDENT_DETAILS);
			}
		});
		((Button) findViewById(R.id.btnAddIncident)).setOnClickListener(this);
		// Forces onResume to load the data for the first time; onResume clears the flag so later
		// resumes do not reload.
		reloadDS = true;
	}

	/**
	 * A reload drops the student's cached discipline so it is read again from the database; the
	 * incident tabs ask for one with refreshList when an infraction, an action or the incident date
	 * changes, as the rows and totals show them. Otherwise the list is only redrawn: those tabs
	 * change the same cached incidents (AddIncidentDetailsActivity puts a new one at the front of
	 * the list).
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (reloadDS || refreshList) {
			// Both flags are cleared before loading, so a failure is not retried on each resume.
			reloadDS = false;
			refreshList = false;
			try {
				student = ((RalnoVelApp) this.getApplication()).getStudent();
				loadTopBar(student);
				// The cache is dropped before the task starts, so getDiscipline in doInBackground
				// rebuilds it from the database.
				student.setDiscipline(null);
				new LoadIncidentsTask().execute();
			} catch (ADPException e) {
				e.printStackTrace();
			}
		} else if (adapter != null) {
			adapter.notifyDataSetChanged();
			// The totals are recomputed because the incident tabs may have changed the cached
			// incidents' actions.
			showPenalties(Penalty.getTotalAndPendingActions(this, student));
		}
	}

	/**
	 * One row for each penalty the student's actions carry: its total and what is still pending.
	 */
	private void showPenalties(HashMap<Long, Penalty> penalties) {
		lytPenalties.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (Penalty penalty : penalties.values()) {
			// A penalty with nothing total and nothing pending gets no row.
			if (penalty.getTotalAmount() == 0 && penalty.getPendingAmount() == 0) {
				continue;
			}
			// The parent is passed for the layout params only; the row is attached by addView
			// below.
			View row = inflater.inflate(R.layout.infraction_row, lytPenalties, false);
			((TextView) row.findViewById(R.id.tvInfraction)).setText(penalty.getDescription());
			((TextView) row.findViewById(R.id.tvDate)).setText(getString(R.string.penalty_totals,
					amount(penalty.getTotalAmount()), amount(penalty.getPendingAmount())));
			lytPenalties.addView(row);
		}
	}

	/** 2.0 shows as "2", 1.5 as "1.5". */
	private static String amount(double value) {
		// A whole number drops the trailing ".0" that String.valueOf(double) adds.
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAddIncident:
			// Marks the add tab as opened from this screen.
			AddIncidentDetailsActivity.setFromDisciplineMainScreen(true);
			switchTabInActivity(Common.TAB_ADD_INCIDENT_DETAILS);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the incidents and the penalty totals off the UI thread. The fields are assigned on the
	 * UI thread in onPostExecute.
	 */
	private class LoadIncidentsTask extends AsyncTask<String, Void, String> {

		Dialog progressDialog;
		ArrayList<Incident> loadedIncidents;
		HashMap<Long, Penalty> penalties;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = getTransparentProgressDialog();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... string) {
			loadedIncidents = student.getDiscipline(DisciplineActivity.this).getIncidents();
			penalties = Penalty.getTotalAndPendingActions(DisciplineActivity.this, student);
			return "";
		}

		@Override
		protected void onPostExecute(String string) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// Replaced only here on the UI thread, so the click listener never sees a list from an
			// unfinished load.
			incidents = loadedIncidents;
			adapter = new InfractionAdapter(DisciplineActivity.this, incidents);
			lvIncidents.setAdapter(adapter);
			showPenalties(penalties);
		}
	}
}
