package com.ralnovel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.R;
import com.ralnovel.adapter.NotifyStudentAdapter;
import com.ralnovel.datatype.NotificationList;
import com.ralnovel.datatype.Student;
import com.ralnovel.interfaces.AdapterCallBack;

import java.util.ArrayList;

/**
 * Individual student list of the notification screen: the students of the filtered grades, each
 * with a check box, and a select-all box. The first showing loads the students of the filtered
 * grades; the grade filter icon reloads them through the activity. Leaving the list makes the
 * ticked students the recipients, replacing a choice by grade.
 */
public class RecipientsFrag extends Fragment {

	private ListView studentList;
	private CheckBox selectAll;
	private ArrayList<Student> students = new ArrayList<Student>();
	private boolean shown = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.recipientsfraglayout, container, false);
		studentList = (ListView) view.findViewById(R.id.recipientListStudent);
		selectAll = (CheckBox) view.findViewById(R.id.selectAllStudents);
		selectAll.setOnCheckedChangeListener(selectAllListener);
		return view;
	}

	private CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Drops the ticked students, since the rows are rebuilt all ticked or all cleared to
			// match the box.
			NotificationList.getInstance().setStudentlist(null);
			studentList.setAdapter(new NotifyStudentAdapter(getActivity().getApplicationContext(),
					R.layout.recipientlistitemstudent, students, isChecked, (AdapterCallBack) getActivity()));
		}
	};

	/**
	 * Ticks or clears the select-all box without changing the students' own boxes.
	 */
	public void AllStudentSelection(boolean isSelected) {
		// Detached first, or setChecked would fire selectAllListener, which drops the chosen
		// students and rebuilds every row.
		selectAll.setOnCheckedChangeListener(null);
		selectAll.setChecked(isSelected);
		selectAll.setOnCheckedChangeListener(selectAllListener);
	}

	/**
	 * Takes the students the activity has just put on the list.
	 */
	public void loadStudentFromGrade(ArrayList<Student> students) {
		this.students = students;
		// Marks the students as loaded, so later showings keep this list instead of querying
		// again.
		NotificationList.getInstance().setIndexLoaded(true);
		// A new list starts with nothing ticked, so only the box is cleared; the rows are left as
		// the adapter built them.
		AllStudentSelection(false);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		NotificationList list = NotificationList.getInstance();
		if (!hidden) {
			// Records a real showing, so hiding runs the recipient bookkeeping only after the list
			// was on screen.
			shown = true;
			((Button) getActivity().findViewById(R.id.btnDone)).setVisibility(View.VISIBLE);
			((Button) getActivity().findViewById(R.id.btnCancel)).setVisibility(View.VISIBLE);
			((Button) getActivity().findViewById(R.id.btnBack)).setVisibility(View.GONE);
			((Button) getActivity().findViewById(R.id.btnNext)).setVisibility(View.GONE);
			((Button) getActivity().findViewById(R.id.btnSendMsg)).setVisibility(View.GONE);
			((Button) getActivity().findViewById(R.id.btnSkiptoRecipients)).setVisibility(View.GONE);
			((Button) getActivity().findViewById(R.id.btnBackMessage)).setVisibility(View.GONE);
			// Queries only while nothing is loaded; once loadStudentFromGrade has run, showings
			// reuse the list.
			if (!list.isIndexLoaded()) {
				// Starts empty so that when the query throws, the adapter still gets a list and no
				// students are shown.
				ArrayList<Student> gradeStudents = new ArrayList<Student>();
				try {
					gradeStudents = Student.getStudentsForAdminApnotify(getActivity(), list.getFilteredGradeLevelsList());
				} catch (ADPException e) {
					e.printStackTrace();
				}
				studentList.setAdapter(new NotifyStudentAdapter(getActivity().getApplicationContext(),
						R.layout.recipientlistitemstudent, gradeStudents, (AdapterCallBack) getActivity()));
				loadStudentFromGrade(gradeStudents);
			}
		} else if (shown) {
			shown = false;
			// A null list and an empty one both mean no individual choice.
			boolean chosen = list.getStudentlist() != null && list.getStudentlist().size() > 0;
			list.setcIndividualStudent(chosen);
			// Ticked students replace a choice by grade; with none ticked, the grade choice is
			// kept.
			if (chosen) {
				list.setcGradesStudent(false);
			}
			// Recipients exist while either kind of choice stands.
			list.setcStudentContact(list.iscIndividualStudent() || list.iscGradesStudent());
		}
	}
}
