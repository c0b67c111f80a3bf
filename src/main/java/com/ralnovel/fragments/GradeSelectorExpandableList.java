package com.ralnovel.fragments;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.R;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.NotificationList;
import com.ralnovel.datatype.Relation;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

/**
 * Recipients step: group 0 lists the school's grade levels, each with a check box, for sending to
 * the students and contacts of those grades; group 1 is staff, with its check box in the header.
 * Every choice is written to NotificationList at once. Students chosen one by one come from the
 * individual student list (RecipientsFrag) instead. The relations passed in are not listed here,
 * because the contacts step (ContactFrag) offers the choice of relationships.
 */
class GradeSelectorExpandableList extends BaseExpandableListAdapter {

	private static final int GROUP_GRADES = 0;
	private static final int GROUP_STAFF = 1;

	/**
	 * False makes the next notifyDataSetChanged clear the grade and staff choices, so the rows
	 * start unselected; the first tick sets it again.
	 */
	static boolean isSelected;

	private LayoutInflater inflater;
	private ExpandableListView listView;
	private ArrayList<String> grades;
	private boolean[] gradeChecked;
	private boolean staffChecked;

	GradeSelectorExpandableList(Activity activity, LayoutInflater inflater, ArrayList<Relation> relations, ExpandableListView listView) {
		this.inflater = inflater;
		this.listView = listView;
		// Starts empty, so if the settings cannot be read the grade group has no rows and
		// gradeChecked still matches its size.
		grades = new ArrayList<String>();
		try {
			grades = GeneralSettings.getGeneralSettings(activity, Utility.getCurrentSchoolId(activity)).getSelectedGradeLevelsList();
		} catch (ADPException e) {
			e.printStackTrace();
		}
		// One flag per grade, at the same index as in grades. Both must keep the same length.
		gradeChecked = new boolean[grades.size()];
	}

	@Override
	public void notifyDataSetChanged() {
		if (!isSelected) {
			// Clearing drops this adapter's ticks and the matching NotificationList flags
			// together, so the rows and the stored choice agree.
			gradeChecked = new boolean[grades.size()];
			staffChecked = false;
			NotificationList list = NotificationList.getInstance();
			list.setcGradesStudent(false);
			list.setcStaff(false);
			list.setcIndividualStaff(false);
			// Student contacts stay chosen only if individual students are chosen.
			list.setcStudentContact(list.iscIndividualStudent());
		}
		super.notifyDataSetChanged();
		// The grade group is expanded again after each refresh.
		listView.expandGroup(GROUP_GRADES);
	}

	@Override
	public int getGroupCount() {
		return 2;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Staff has no children; its only choice is the check box in its header.
		return groupPosition == GROUP_GRADES ? grades.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupPosition == GROUP_GRADES ? grades : null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// groupPosition is ignored because only the grade group has children.
		return grades.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gradeselector_group, parent, false);
		}
		TextView title = (TextView) convertView.findViewById(R.id.gsGroupTitle);
		CheckBox staffCheck = (CheckBox) convertView.findViewById(R.id.gsStaffCheck);
		// The old listener is removed before setChecked, so restoring a recycled view does not
		// fire it and set isSelected.
		staffCheck.setOnCheckedChangeListener(null);

		if (groupPosition == GROUP_GRADES) {
			title.setText(R.string.recipients_by_grade);
			staffCheck.setVisibility(View.GONE);
		} else {
			title.setText(R.string.recipients_staff);
			staffCheck.setVisibility(View.VISIBLE);
			staffCheck.setChecked(staffChecked);
			staffCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					isSelected = true;
					staffChecked = isChecked;
					NotificationList.getInstance().setcStaff(isChecked);
					// Ticking staff as a group drops any choice of individual staff.
					NotificationList.getInstance().setcIndividualStaff(false);
				}
			});
		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gradeselector_child, parent, false);
		}
		CheckBox gradeCheck = (CheckBox) convertView.findViewById(R.id.gsGradeCheck);
		// The listener is removed for the same reason as in the group view. It is replaced on each
		// bind, so it writes to this row's index.
		gradeCheck.setOnCheckedChangeListener(null);
		gradeCheck.setText(grades.get(childPosition));
		gradeCheck.setChecked(gradeChecked[childPosition]);
		gradeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				isSelected = true;
				gradeChecked[childPosition] = isChecked;
				selectGrades();
			}
		});
		return convertView;
	}

	/**
	 * Stores the ticked grades. Any ticked grade makes this a send by grade, replacing a choice
	 * of individual students.
	 */
	private void selectGrades() {
		ArrayList<String> selected = new ArrayList<String>();
		for (int i = 0; i < grades.size(); i++) {
			if (gradeChecked[i]) {
				selected.add(grades.get(i));
			}
		}
		NotificationList list = NotificationList.getInstance();
		list.setSelectedGrades(selected);
		// Unticking every grade clears the grade choice but leaves a choice of individual students
		// as it was.
		if (selected.size() > 0) {
			list.setcGradesStudent(true);
			list.setcIndividualStudent(false);
		} else {
			list.setcGradesStudent(false);
		}
		// Contacts are included whenever students are chosen, by grade or one by one.
		list.setcStudentContact(list.iscGradesStudent() || list.iscIndividualStudent());
	}
}
