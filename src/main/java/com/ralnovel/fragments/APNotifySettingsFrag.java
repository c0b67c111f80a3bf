/*
 * Lets the user view and edit which notification channels are on for each recipient type (student,
 * staff or contact), stored as flag strings for text, voice and email. A radio click loads that
 * type's strings through APNotify.getAPSpecs and copies each character onto a checkbox. A checkbox
 * click flips one character of the cached string, saves it through updateAPSpecs and reloads the
 * type so the boxes show the stored state. The cached strings tValue, vValue and eValue are shared
 * between loading and saving, so a load must come before any checkbox edit; onResume does this by
 * clicking the student button.
 */
package com.ralnovel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ralnovel.activity.R;
import com.ralnovel.datatype.APNotify;
import com.ralnovel.datatype.APNotifySpec;
import com.ralnovel.util.Utility;

public class APNotifySettingsFrag extends Fragment implements View.OnClickListener {
	CheckBox tMobile, vMobile, vHousehold, vOfficePh, ePrimary, eAlternate;
	RadioGroup apSpecs;
	RadioButton sStudent, sStaff, sContact;
	APNotifySpec apNotifySpecs; 
	APNotify apNotify;
	char tVal,vMob, vHou,vOff,ePri,eAlt;
	/**
	 * Flag strings last loaded by generalSelection (and by contactSpecs for voice);
	 * changeSelection edits a copy of one of them, so they must belong to the currently selected
	 * recipient type.
	 */
	String tValue,vValue, eValue;
	LinearLayout officePhlayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.apnsettingslayout, container, false);
		
		apSpecs = (RadioGroup)v.findViewById(R.id.apspecs);
		
		sStudent = (RadioButton)v.findViewById(R.id.specStudent);
		sStaff = (RadioButton)v.findViewById(R.id.specStaff);
		sContact = (RadioButton)v.findViewById(R.id.specContact);
		
		// Student is the default type; the group is also told to check it so its checked id
		// matches.
		sStudent.setChecked(true);
		
		tMobile = (CheckBox)v.findViewById(R.id.tmobile);
		vMobile = (CheckBox)v.findViewById(R.id.vmobile);
		vHousehold = (CheckBox)v.findViewById(R.id.vhouse);
		vOfficePh = (CheckBox)v.findViewById(R.id.voffice);
		ePrimary = (CheckBox)v.findViewById(R.id.eprimary);
		eAlternate = (CheckBox)v.findViewById(R.id.ealternate);
		officePhlayout = (LinearLayout)v.findViewById(R.id.officelayout);
		
		apSpecs.check(sStudent.getId());
		
		apSpecs.setSelected(true);
		
		// Radio buttons and checkboxes share this fragment as listener, and onClick tells them
		// apart by the view tag ("Radio" or "Check"), so each of these views needs one of those
		// tags in the layout.
		sStudent.setOnClickListener(this);
		sStaff.setOnClickListener(this);
		sContact.setOnClickListener(this);
		
		
		tMobile.setOnClickListener(this);
		vMobile.setOnClickListener(this);
		vHousehold.setOnClickListener(this);
		vOfficePh.setOnClickListener(this);
		ePrimary.setOnClickListener(this);
		eAlternate.setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// On being shown, sets the activity's shared navigation buttons for this step: back and
		// skip-to-recipients visible; send, back-to-message and next hidden.
		if(!hidden)
		{
			Button btnBack = (Button)getActivity().findViewById(R.id.btnBack);
			btnBack.setVisibility(View.VISIBLE);
			Button btnBackMsg = (Button)getActivity().findViewById(R.id.btnBackMessage);
			btnBackMsg.setVisibility(View.GONE);
			
			Button btnSkipto = (Button)getActivity().findViewById(R.id.btnSkiptoRecipients);
			btnSkipto.setVisibility(View.VISIBLE);
			
			Button btnSendMsg = (Button)getActivity().findViewById(R.id.btnSendMsg);
			btnSendMsg.setVisibility(View.GONE);
			Button btnSkiptorecipientsBtn = (Button)getActivity().findViewById(R.id.btnSkiptoRecipients);
			btnSkiptorecipientsBtn.setVisibility(View.VISIBLE);
			
			Button btnNext = (Button)getActivity().findViewById(R.id.btnNext);
			btnNext.setVisibility(View.GONE);
			
		}
	}
	
	@Override
	public void onResume() {
		try {
			// Clicking the student button runs onClick, which clears the boxes and reloads the
			// student flags each time the fragment resumes; any exception is only printed.
			sStudent.performClick();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onResume();
	}
	
	@Override
	public void onClick(View view)
	{
		String spec = "";
		// Every click first hides the office phone row and shows the alternate email box; the spec
		// method called afterwards, directly or through changeSelection, sets the visibility for
		// the selected type again.
		vOfficePh.setVisibility(View.GONE);
		officePhlayout.setVisibility(View.GONE);
		eAlternate.setVisibility(View.VISIBLE);
		// Fetched on every click because changeSelection saves through this instance.
		apNotify = APNotify.getAPDetails(getActivity().getApplicationContext(), Utility.getCurrentSchoolId(getActivity().getApplicationContext()));
		if(view.getTag().equals("Radio"))
		{
			// Runs while alternate email is still visible (set just above), so that box is cleared
			// too before the student branch hides it.
			resetChecked();
			switch(view.getId())
			{
				case R.id.specStudent:
					eAlternate.setVisibility(View.GONE);
					studentSpecs();
					
					break;
				case R.id.specStaff:
					staffSpecs();
					break;
				case R.id.specContact:
					contactSpecs();
					break;
			}
		}
		else if(view.getTag().equals("Check"))
		{
			// The spec name sent with the update comes from whichever radio button is checked; it
			// stays empty if none is.
			if(sStudent.isChecked())
			{
				spec = "STUDENT";
			}
			else if(sStaff.isChecked())
			{
				spec = "STAFF";
			}
			else if(sContact.isChecked())
			{
				spec = "CONTACT";
			}
			
			switch(view.getId())
			{
				// Each case passes the flag position within its channel string: text mobile 0;
				// voice mobile 0, household 1, office 2; email primary 0, alternate 1.
				case R.id.tmobile:
					
					changeSelection(tMobile,0, tValue,"TEXT", spec);
					
					break;
				case R.id.vhouse:
					changeSelection(vHousehold,1, vValue,"VOICE", spec);
					
					break;
				case R.id.vmobile:
					changeSelection(vMobile,0, vValue,"VOICE", spec);
					
					break;
				case R.id.voffice:
					changeSelection(vOfficePh,2, vValue,"VOICE", spec);
					
					break;
				case R.id.eprimary:
					changeSelection(ePrimary,0, eValue,"EMAIL", spec);
					
					break;
				case R.id.ealternate:
					changeSelection(eAlternate,1, eValue,"EMAIL", spec);
					
					break;
					
			}
		}
		
	}
	
	
	public void studentSpecs()
	{
		apNotifySpecs = APNotify.getAPSpecs(getActivity().getApplicationContext(), "STUDENT");
		eAlternate.setVisibility(View.GONE);
		generalSelection(apNotifySpecs);
	}
	
	public void staffSpecs()
	{
		apNotifySpecs = APNotify.getAPSpecs(getActivity().getApplicationContext(), "STAFF");
		generalSelection(apNotifySpecs);
	}
	
	public void contactSpecs()
	{
		// Only the contact type shows the office phone row and reads the third voice flag; for
		// example, voice "011" leaves mobile off and checks household and office.
		vOfficePh.setVisibility(View.VISIBLE);
		officePhlayout.setVisibility(View.VISIBLE);
		apNotifySpecs = APNotify.getAPSpecs(getActivity().getApplicationContext(), "CONTACT");
		vValue =apNotifySpecs.getVoice();
		generalSelection(apNotifySpecs);
		checkboxSate(Character.getNumericValue(vValue.charAt(2)), vOfficePh);
	}
	
	public void resetChecked()
	{
		tMobile.setChecked(false);
		vMobile.setChecked(false);
		vHousehold.setChecked(false);
		vOfficePh.setChecked(false);
		ePrimary.setChecked(false);
		// A hidden alternate email box keeps its checked state.
		if(eAlternate.getVisibility() == View.VISIBLE)
		{
		eAlternate.setChecked(false);
		}
	}
	
	public void checkboxSate(int i, CheckBox cbSettings)
	{
		// Any value other than 0 checks the box, including -1, which Character.getNumericValue
		// returns for a character that is not a digit.
		if(i == 0)
		{
			cbSettings.setChecked(false);
		}
		else
		{
			cbSettings.setChecked(true);
		}
	}
	
	public void stateSlectedText()
	{
		// Writes the three cached flag strings to standard output.
		System.out.println("SPECS:TEXT:"+tValue);
		System.out.println("SPECS:VOICE:"+vValue);
		System.out.println("SPECS:EMAIL:"+eValue);
	}
	
	// Each spec string holds one '0'/'1' flag per channel position
	public void generalSelection(APNotifySpec specs)
	{
		// Reads position 0 of text and email and positions 0 and 1 of voice, so each string must
		// be long enough for the positions read or charAt throws.
		tValue = specs.getText();
		checkboxSate(Character.getNumericValue(tValue.charAt(0)), tMobile);
		vValue =specs.getVoice();
		checkboxSate(Character.getNumericValue(vValue.charAt(0)), vMobile);
		checkboxSate(Character.getNumericValue(vValue.charAt(1)), vHousehold);
		eValue=specs.getEmail();
		checkboxSate(Character.getNumericValue(eValue.charAt(0)), ePrimary);
		// The second email flag is applied only while the alternate box is visible, so for
		// students that box keeps whatever state it had.
		if(eAlternate.getVisibility() == View.VISIBLE)
		{
			checkboxSate(Character.getNumericValue(eValue.charAt(1)), eAlternate);
		}
	}
	
	public void changeSelection(CheckBox tMobile,int i, String tvalue,String notifyType, String spec)
	{
		String apValue = "";
		// The checkbox has already toggled when onClick runs, so its new state is written; for
		// example, vValue "100" with household (position 1) now checked becomes "110".
		if(tMobile.isChecked())
		{
			StringBuilder s = new StringBuilder(tvalue);
			s.setCharAt(i, '1');
			apValue = s.toString();
		}
		else
		{
			StringBuilder s = new StringBuilder(tvalue);
			s.setCharAt(i, '0');
			apValue = s.toString();
		}
		
		// The channel name is passed in lower case to updateAPSpecs; a notifyType other than these
		// three saves nothing but still reloads.
		if(notifyType.equalsIgnoreCase("VOICE"))
		{
			apNotify.updateAPSpecs(getActivity().getApplicationContext(), "voice", apValue, spec);
		}
		else if(notifyType.equalsIgnoreCase("TEXT"))
		{
			apNotify.updateAPSpecs(getActivity().getApplicationContext(), "text", apValue, spec);
		}
		else if(notifyType.equalsIgnoreCase("EMAIL"))
		{
			apNotify.updateAPSpecs(getActivity().getApplicationContext(), "email", apValue, spec);
		}
		
		// Reloading the selected type rereads the saved flags, refreshing both the checkboxes and
		// the cached strings used by the next edit.
		if(sStudent.isChecked())
		{
		studentSpecs();
		}
		else if(sStaff.isChecked())
		{
		staffSpecs();
		}
		else if(sContact.isChecked())
		{
		contactSpecs();
		}
	}
	
}
