/*
 * Collects the recipient choices for a message: whether students, contacts and staff are included,
 * which household group of contacts, and whether all, primary or relationship-filtered contacts
 * receive it. The listeners write each choice straight into the NotificationList singleton, and
 * the fragment keeps little state of its own. The contact checkbox also shows or hides the contact
 * options panel, and the relationship list appears only for the relationship option. When the
 * fragment is shown, onHiddenChanged copies the singleton's flags back onto the checkboxes,
 * applies the default radio picks once and sets the activity's navigation buttons.
 */
package com.ralnovel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.ralnovel.activity.R;
import com.ralnovel.adapter.relationshipAdapter;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.NotificationList;
import com.ralnovel.datatype.Relation;

import java.util.ArrayList;

public class ContactFrag extends Fragment{

	RadioButton cHousehold, cNonHousehold, cBoth,allContacts,primaryContacts,relationshipContacts;
	ListView cRelations;
	RadioGroup contactListing,relationContactListing;
	CheckBox checkStudent,checkContact, checkStaff;
	RelativeLayout contactElements;
	RadioButton contactHouseHold, contactNonHouseHold, contactBoth;
	/**
	 * True from onCreateView until the first time the fragment is shown, which uses it to click
	 * the default radio buttons once.
	 */
	Boolean isContact=false;
	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			
		
		View v = inflater.inflate(R.layout.contactlayout, container, false);
		
		contactListing = (RadioGroup) v.findViewById(R.id.contactGroup);
		contactHouseHold = (RadioButton)v.findViewById(R.id.cHousehold);
		contactNonHouseHold = (RadioButton)v.findViewById(R.id.cNonHousehold);
		contactBoth = (RadioButton)v.findViewById(R.id.cBoth);
		checkStudent=(CheckBox)v.findViewById(R.id.checkStudentBtn);
		checkContact=(CheckBox)v.findViewById(R.id.checkContactBtn);
		checkStaff=(CheckBox)v.findViewById(R.id.checkStaff);
		contactElements=(RelativeLayout)v.findViewById(R.id.contactElements);
		
		// These defaults are set before the group listeners are attached, so they write nothing to
		// NotificationList; the first onHiddenChanged then clicks household and all contacts,
		// which does write the values.
		contactBoth.setChecked(true);
		allContacts = (RadioButton)v.findViewById(R.id.allContacts);
		primaryContacts = (RadioButton)v.findViewById(R.id.primaryContacts);
		relationshipContacts = (RadioButton)v.findViewById(R.id.relationshipContacts);
		
		relationshipContacts.setChecked(true);
		cRelations = (ListView)v.findViewById(R.id.listRelationship);
		
		// Listeners are attached before the setChecked calls below, so checking the boxes fires
		// the listener, which stores true for student and contact and shows the contact panel.
		checkStudent.setOnCheckedChangeListener(onChangeListener);
		checkContact.setOnCheckedChangeListener(onChangeListener);
		checkStaff.setOnCheckedChangeListener(onChangeListener);
		
		if(NotificationList.getInstance().iscStudentContact())
		{
		 checkContact.setChecked(true);
		 checkStudent.setChecked(true);
		}
		checkContact.setButtonDrawable(R.drawable.checkselctorsmall);
		checkStudent.setButtonDrawable(R.drawable.checkselctorsmall);
		isContact=true;
		
		contactListing.getCheckedRadioButtonId();
		
		contactListing = (RadioGroup) v.findViewById(R.id.contactGroup);
		
		// The two radio groups each write their choice to NotificationList as a fixed string key.
		contactListing.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				
				int id = group.getCheckedRadioButtonId();
				
				if (id == R.id.cHousehold) {
				    // Do For HouseHold
					
					NotificationList.getInstance().setContactType("HouseHoldIds");
					
				} else if(id == R.id.cNonHousehold) {
				    // For NonHouseHold contact
					NotificationList.getInstance().setContactType("NonHouseHoldIds");
				} else {
					// Any checked id other than the two above, including cBoth, maps to both
					// contact groups.
					NotificationList.getInstance().setContactType("BothIds");
				}
				
				
				RadioButton selected = (RadioButton)group.findViewById(checkedId);
				
				selected.setButtonDrawable(R.drawable.radiogrp);
				if(selected.isChecked()==true)
				{
					selected.setButtonDrawable(R.drawable.radiogrp);
				}
				
			}
			
			
		});
		
		
		relationContactListing = (RadioGroup) v.findViewById(R.id.contactGroupRelations);
		
		relationContactListing.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				
				// The relationship list is hidden first and shown again only when the relationship
				// option is the one checked.
				cRelations.setVisibility(View.GONE);
				int id = group.getCheckedRadioButtonId();
				
				if (id == R.id.allContacts) {
					NotificationList.getInstance().setRelationshipContactType("AllContacts");
					
				} else if(id == R.id.primaryContacts) {
					NotificationList.getInstance().setRelationshipContactType("PrimaryContacts");
				} 
				else if(id == R.id.relationshipContacts)
				{
					NotificationList.getInstance().setRelationshipContactType("RelationshipContacts");
					cRelations.setVisibility(View.VISIBLE);
				}
				
				
				RadioButton selected = (RadioButton)group.findViewById(checkedId);
				
				selected.setButtonDrawable(R.drawable.radiogrp);
				if(selected.isChecked()==true)
				{
					selected.setButtonDrawable(R.drawable.radiogrp);
				}
				
			}
			
			
		});
		
		// A "Select All" row is inserted at position 0, shifting every real relation down by one.
		ArrayList<Relation> relations = DemographicsSettings.getRelationsApnotify(getActivity().getApplicationContext());
		Relation r = new Relation();
		r.setName("Select All");
		relations.add(0, r);
		cRelations.setAdapter(new relationshipAdapter(getActivity().getApplicationContext(), R.layout.relationshipchild, relations,cRelations));
		return v;
	}

	

	/**
	 * Shared by the three checkboxes and also fired by setChecked calls that change state, so
	 * onCreateView and onHiddenChanged update NotificationList through it as well.
	 */
	private CompoundButton.OnCheckedChangeListener onChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView,
		  boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.checkStudentBtn:
				NotificationList.getInstance().setcStudent(isChecked);
				break;
			case R.id.checkContactBtn:
				
				NotificationList.getInstance().setContact(isChecked);
				if(isChecked)
				{
					contactElements.setVisibility(View.VISIBLE);
				}
				else
				{
					contactElements.setVisibility(View.GONE);
				}
				break;
			case R.id.checkStaff:
				NotificationList.getInstance().setcStaff(isChecked);
				break;
			
		     }
		}
	}; 
	
	
	/**
	 * Rebuilds the relation list the same way onCreateView does, with "Select All" first, and
	 * replaces the adapter on the given list, passing state through to the adapter constructor.
	 */
	public void selectAllRelations(Context context, Boolean state, ListView view)
	{
		ArrayList<Relation> relations = DemographicsSettings.getRelationsApnotify(context);
		Relation r = new Relation();
		r.setName("Select All");
		relations.add(0, r);
		if(state)
		{
			view.setAdapter(new relationshipAdapter(context, R.layout.relationshipchild, relations,true,view));
		}
		else
		{
			view.setAdapter(new relationshipAdapter(context, R.layout.relationshipchild, relations,false,view));
		}
	
	}
			@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		
		if(!hidden)
		{
			// Runs once after the view is created: performClick checks household and all contacts
			// and fires both group listeners, storing HouseHoldIds and AllContacts and hiding the
			// relationship list.
			if(isContact)
			{
				isContact=false;
				contactHouseHold.performClick();
				allContacts.performClick();
			}
			// In student-contact mode the contact box is only ever checked here, never cleared;
			// otherwise it is cleared, which, if it was checked, also stores false for contact
			// through the listener.
			if(NotificationList.getInstance().iscStudentContact())
			{
				if(NotificationList.getInstance().isContact())
				{
					checkContact.setChecked(true);
				}
					
			}
			else
			{
				checkContact.setChecked(false);
			}
			
			// Panel visibility is set from the box directly because setChecked fires the listener
			// only when the state actually changes.
			if(checkContact.isChecked())
			{
				contactElements.setVisibility(View.VISIBLE);
			}
			else
			{
				contactElements.setVisibility(View.GONE);
			}
			if(NotificationList.getInstance().iscStudentContact())
			{
				if(NotificationList.getInstance().iscStudent())
				{
					checkStudent.setChecked(true);
				}
				
			}
			
			else
			{
				checkStudent.setChecked(false);
			}
			
			
			// Student and contact boxes can be edited only in student-contact mode, while staff
			// simply mirrors the stored staff flag.
			if(NotificationList.getInstance().iscStudentContact())
			{
				checkContact.setEnabled(true);
				checkStudent.setEnabled(true);
			}
			
			else
			{
				checkContact.setEnabled(false);
				checkStudent.setEnabled(false);
			}
			checkStaff.setChecked(NotificationList.getInstance().iscStaff());
			
				// Shows back and next and hides skip-to-recipients, send and back-to-message for
				// this step.
				Button btnBack = (Button)getActivity().findViewById(R.id.btnBack);
				btnBack.setVisibility(View.VISIBLE);
				Button btnSkipto = (Button)getActivity().findViewById(R.id.btnSkiptoRecipients);
				btnSkipto.setVisibility(View.GONE);
				Button btnNext = (Button)getActivity().findViewById(R.id.btnNext);
				btnNext.setVisibility(View.VISIBLE);
				Button btnSendMsg = (Button)getActivity().findViewById(R.id.btnSendMsg);
				btnSendMsg.setVisibility(View.GONE);
				Button btnBackMsg = (Button)getActivity().findViewById(R.id.btnBackMessage);
				btnBackMsg.setVisibility(View.GONE);
				
		}
	}
	/**
	 * These lifecycle overrides only call the Fragment implementation; the view is refreshed in
	 * onHiddenChanged instead.
	 */
	public void onPause()
	{
		super.onPause();
	}
	public void onStart()
	{
		super.onStart();
	}
	public void onResume()
	{
		super.onResume();
	}
	
}
