/*
 * Shows an expandable list of relations for picking message recipients, with a "Primary" entry
 * placed ahead of the relations loaded by Relation.getRelationsApnotify. Each time the fragment is
 * shown again, it clears the adapter's shared selection flag, redraws the list and sets the host
 * activity's navigation buttons for this step.
 */
package com.ralnovel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.ralnovel.activity.R;
import com.ralnovel.datatype.NotificationList;
import com.ralnovel.datatype.Relation;

import java.util.ArrayList;

public class RecipientsFragment extends Fragment {
	ExpandableListView expListRcipients;
	Button btnNext, btnSendMsg;
	LinearLayout contcatlayout;
	GradeSelectorExpandableList adapter;
	boolean isFirst = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.generate_message_layout, container, false);
		isFirst = true;
		expListRcipients = (ExpandableListView) view.findViewById(R.id.listExpandable);
		contcatlayout = (LinearLayout) view.findViewById(R.id.IncContactLayout);
		ArrayList<Relation> RelationList = Relation.getRelationsApnotify(getActivity().getApplicationContext());
		Relation relation = new Relation();
		relation.setName("Primary");
		// Inserting at index 0 puts "Primary" ahead of every loaded relation, so the adapter's
		// group positions start with it.
		RelationList.add(0, relation);
		adapter = new GradeSelectorExpandableList(getActivity(), getActivity().getLayoutInflater(), RelationList, expListRcipients);
		expListRcipients.setAdapter(adapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// isSelected is static on GradeSelectorExpandableList, so clearing it affects every
			// instance; notifyDataSetChanged then redraws the rows with the cleared flag.
			GradeSelectorExpandableList.isSelected = false;
			adapter.notifyDataSetChanged();
			((Button) getActivity().findViewById(R.id.btnBack)).setVisibility(View.VISIBLE);
			((Button) getActivity().findViewById(R.id.btnSkiptoRecipients)).setVisibility(View.GONE);
			// These buttons live in the activity layout, not in this fragment's view, so they are
			// looked up through getActivity(); a missing id throws NullPointerException on the
			// cast call.
			Button btnNext = (Button) getActivity().findViewById(R.id.btnNext);
			btnNext.setVisibility(View.VISIBLE);
			Button btnSendMsg = (Button) getActivity().findViewById(R.id.btnSendMsg);
			btnSendMsg.setVisibility(View.GONE);
			((Button) getActivity().findViewById(R.id.btnBackMessage)).setVisibility(View.GONE);
			((Button) getActivity().findViewById(R.id.btnCancel)).setVisibility(View.GONE);
			((Button) getActivity().findViewById(R.id.btnDone)).setVisibility(View.GONE);
			// Next ends visible and Send hidden whether or not either flag is set.
			if (NotificationList.getInstance().iscStudentContact()
					|| NotificationList.getInstance().iscStaff()) {
				btnNext.setVisibility(View.VISIBLE);
				btnSendMsg.setVisibility(View.GONE);
			}
		}
	}
}
