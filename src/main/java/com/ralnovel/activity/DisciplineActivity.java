package com.ralnovel.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ralnovel.adapter.InfractionAdapter;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.Student;
import com.ralnovel.util.DisciplineMenuOption;

import java.util.ArrayList;

/**
 * Discipline tab: the current student's incidents. A row opens the incident in the hidden
 * Incident Details tab (5); the add button opens a new incident in the hidden Add Incident tab
 * (6). Both come back here with switchTabInActivity(4).
 */
public class DisciplineActivity extends BaseActivity implements View.OnClickListener {

	// Number of incidents sent in the last upload (AddIncidentsXMLBuilder); WriteIncidentDataParser
	// compares the server's count with it.
	public static int SYNCINCIDENTSCOUNT;

	private ListView lvIncidents;
	private Student student;
	private ArrayList<Incident> incidents;
	private InfractionAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menuManager = new DisciplineMenuOption();
		setContentView(R.layout.discipline_list);
		setHeaderTitle(R.string.discipline);

		lvIncidents = (ListView) findViewById(R.id.lvIncidents);
		lvIncidents.setEmptyView(findViewById(R.id.tvIncidentsEmpty));
		lvIncidents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedIncident = incidents.get(position);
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
	 * A reload drops the student's cached discipline so it is read again from the database.
	 * Otherwise the list is only redrawn: the incident tabs change the same cached incidents
	 * (AddIncidentDetailsActivity puts a new one at the front of the list).
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (reloadDS) {
			reloadDS = false;
			try {
				student = ((RalnoVelApp) this.getApplication()).getStudent();
				loadTopBar(student);
				student.setDiscipline(null);
				new LoadIncidentsTask().execute();
			} catch (ADPException e) {
				e.printStackTrace();
			}
		} else if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnAddIncident:
			AddIncidentDetailsActivity.setFromDisciplineMainScreen(true);
			switchTabInActivity(Common.TAB_ADD_INCIDENT_DETAILS);
			break;
		default:
			break;
		}
	}

	private class LoadIncidentsTask extends AsyncTask<String, Void, String> {

		Dialog progressDialog;
		ArrayList<Incident> loadedIncidents;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = getTransparentProgressDialog();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... string) {
			loadedIncidents = student.getDiscipline(DisciplineActivity.this).getIncidents();
			return "";
		}

		@Override
		protected void onPostExecute(String string) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			incidents = loadedIncidents;
			adapter = new InfractionAdapter(DisciplineActivity.this, incidents);
			lvIncidents.setAdapter(adapter);
		}
	}
}
