/*
 * Builds the screen where the text, voice and email content of a notification is composed, along
 * with a microphone recorder and a running timer. onCreateView wires the views and listeners.
 * onResume and onHiddenChanged reload saved text from the default SharedPreferences and the sender
 * list from APNotify, and updateFieldValues installs focus listeners that push edited text to
 * APNotify.updateAPTextMessage. Choices such as message types, voice source and the chosen record
 * ID go to the object returned by NotificationList.getInstance(), and several host-activity
 * buttons are clicked or shown from here. Recording and playback share one static file path, and
 * stopClicked ends whichever of the two is active.
 */
package com.ralnovel.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnovel.activity.R;
import com.ralnovel.datatype.APNotify;
import com.ralnovel.datatype.NotificationList;
import com.ralnovel.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment with three collapsible panels (text, voice, email), each opened by its header and by a
 * message-type checkbox; the voice panel also holds the recorder controls.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MessageFragment extends Fragment {

	TextView hTextView;
	/**
	 * The recorder, player, file path and three recorder buttons are static, so every instance of
	 * this fragment shares them; onDestroy releases and nulls the recorder and player so a later
	 * instance does not reuse released objects.
	 */
	public static MediaRecorder mediaRecorder;
	private static MediaPlayer mediaPlayer;
	private static String audioFilePath;
	private static Button recordButton;
	private static Button playButton;
	private static Button stopButton;
	/**
	 * Set at the start of recordAudio and cleared on setup failure or in stopClicked; stopClicked
	 * uses it to decide whether Stop ends a recording or a playback.
	 */
	private boolean isRecording = false;
	/**
	 * Starts at 1 and is overwritten with the current school id whenever updateFieldValues finds
	 * APNotify details.
	 */
	int txtSchoolid=1;
	CheckBox textCheck,voiceCheck,emailCheck;
	/**
	 * Set in onCreateView so the next onResume selects the enter-text voice option once and then
	 * clears it; later resumes keep the user's choice.
	 */
	boolean isVoiceMessage=false;

	Fragment messagefragment;
	APNotify apNotify;
	EditText txtMessage,voiceTextMessageField,displayName,emailSubject,emailText;
	TextView emailSignature;
	RelativeLayout textBtnLayout,voiceBtnLayout,mailBtnLayout;
	LinearLayout textLayout,voiceLayout,mailLayout,textMessageLayout,voiceMessageLayout,emailMessageLayout;
	ImageView textArrow,voiceArrow,emailArrow;
	Button selectVoice,selectedVoiceDel;
	TextView vSelectedText,tv_download,tv_releaseNotes;
	RadioButton rText,rVoice,rRecord;
	/**
	 * Static, so fromUser and the adapter refreshes act on the spinner of the most recently
	 * created view.
	 */
	static Spinner userEmails;
	/**
	 * Backing list of the spinner's adapter; list and adapter are rebuilt together, so a spinner
	 * position indexes this same list in onItemSelected.
	 */
	ArrayList<String> apNotifyMails;
	/**
	 * Public and static; holds the sender address last picked in the spinner, or the first address
	 * when the email header is opened.
	 */
	public static String fromUser;
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		final View view = inflater.inflate(
				R.layout.apnotify_message_layout, container, false);
		
		isVoiceMessage=true;
		// The same preferences object is used at the end of this method to restore the saved text
		// message.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sp.getAll();
		
		textBtnLayout=(RelativeLayout)view.findViewById(R.id.textBtnClick);
		voiceBtnLayout=(RelativeLayout)view.findViewById(R.id.voiceBtnClick);
		mailBtnLayout=(RelativeLayout)view.findViewById(R.id.emailBtnClick);
		txtMessage=(EditText)view.findViewById(R.id.enterTextMessage);
		textLayout=(LinearLayout)view.findViewById(R.id.textLayout);
		voiceLayout=(LinearLayout)view.findViewById(R.id.voiceLayout);
		mailLayout=(LinearLayout)view.findViewById(R.id.emailLayout);
		textMessageLayout=(LinearLayout)view.findViewById(R.id.textfragLayout);
		voiceMessageLayout=(LinearLayout)view.findViewById(R.id.voicefragLayout);
		emailMessageLayout=(LinearLayout)view.findViewById(R.id.emailfragLayout);
		textArrow=(ImageView)view.findViewById(R.id.textarrow);
		voiceArrow=(ImageView)view.findViewById(R.id.voicearrow);
		emailArrow=(ImageView)view.findViewById(R.id.emailarrow);
		
		// One shared listener serves all three headers and switches on the clicked view's id.
		textBtnLayout.setOnClickListener(onClickListener);
		voiceBtnLayout.setOnClickListener(onClickListener);
		mailBtnLayout.setOnClickListener(onClickListener);
		
		displayName=(EditText)view.findViewById(R.id.emailName);
		emailSubject=(EditText)view.findViewById(R.id.emailSubject);
		emailText=(EditText)view.findViewById(R.id.emailText);
		emailSignature=(TextView)view.findViewById(R.id.emailSignature);
		userEmails=(Spinner)view.findViewById(R.id.fromEmail);
		
		
		voiceTextMessageField=(EditText)view.findViewById(R.id.enterText);
		selectVoice=(Button)view.findViewById(R.id.voicebtn);
		selectedVoiceDel=(Button)view.findViewById(R.id.voicebtnDel);
		vSelectedText=(TextView)view.findViewById(R.id.selectVoiceFileText);
		
		rText=(RadioButton)view.findViewById(R.id.radioEnterText);
		rVoice=(RadioButton)view.findViewById(R.id.radioSelectVoice);
		rRecord=(RadioButton)view.findViewById(R.id.radioRecordVoice);
		
		// The radios use their own listener, separate from the checkbox listener attached below.
		rText.setOnCheckedChangeListener(onClickListnerRadio);
		rVoice.setOnCheckedChangeListener(onClickListnerRadio);
		rRecord.setOnCheckedChangeListener(onClickListnerRadio);
		
		textCheck=(CheckBox)view.findViewById(R.id.texttypeCheck);
		voiceCheck=(CheckBox)view.findViewById(R.id.voicetypeCheck);
		emailCheck=(CheckBox)view.findViewById(R.id.emailtypeCheck);
		
		textCheck.setOnCheckedChangeListener(onChangeListener);
		voiceCheck.setOnCheckedChangeListener(onChangeListener);
		emailCheck.setOnCheckedChangeListener(onChangeListener);
		
		// Setting a checkbox fires onChangeListener when its state changes, which records the type
		// in NotificationList and may open a panel; the panels are hidden again further down.
		try {
			if(NotificationList.getInstance().ismText() ) {
				textCheck.setChecked(true);
			}else{
				textCheck.setChecked(false);
			}
			if(NotificationList.getInstance().ismVoice()){
				voiceCheck.setChecked(true);
			}else{
				voiceCheck.setChecked(false);
			}
			if(NotificationList.getInstance().ismEmail()){
				emailCheck.setChecked(true);
			}else{
				emailCheck.setChecked(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		recordButton = (Button) view.findViewById(R.id.recordButton);
		playButton = (Button) view.findViewById(R.id.playButton);
		stopButton = (Button) view.findViewById(R.id.stopButton);
		 hTextView = (TextView) view.findViewById(R.id.idTextView);
		 tv_releaseNotes=(TextView) view.findViewById(R.id.tv_releaseNotes);
		 tv_download=(TextView) view.findViewById(R.id.tv_download);
		 TextView apRequirement=(TextView) view.findViewById(R.id.tv_apprequirement_main);
		 // The requirements string is wrapped in a list item for Html.fromHtml; from Android N the
		 // flags turn list separators into line breaks in compact mode, and older versions use the
		 // single-argument form.
		 String apRequirements = "<li>&nbsp;"+getResources().getString(R.string.apprequirements)+"</li>";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				apRequirement.setText(Html.fromHtml(apRequirements, Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST|Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM|Html.FROM_HTML_MODE_COMPACT));
			} else {
				apRequirement.setText(Html.fromHtml(apRequirements));
			}
		 
		 tv_releaseNotes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					// Opens the release-notes address from a string resource in whatever app
					// handles ACTION_VIEW.
					i.setData(Uri.parse(getResources().getString(R.string.releasenote_url)));
					startActivity(i);
				}
			});
		 tv_download.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					navigateToApnotify();
				}
			});
		 
		// Hides all three panels after the checkbox sync above, so the screen opens collapsed
		// whatever types are selected.
		textMessageLayout.setVisibility(View.GONE);
		voiceMessageLayout.setVisibility(View.GONE);
		emailMessageLayout.setVisibility(View.GONE);
		
		textBtnLayout.setBackgroundResource(R.drawable.layout_header);
		
		// This listener is replaced when updateFieldValues finds the voice text different from the
		// stored voice message.
		voiceTextMessageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				try {
					voiceTextMessageField.getText().toString().length();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		selectVoice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
				// The voice file list is opened by clicking a button owned by the host activity;
				// if the lookup or click throws, the exception is only printed.
				Button button = (Button)getActivity().findViewById(R.id.btnVoiceList);
				button.performClick();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		selectedVoiceDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Deleting clears the label and sets the record ID in NotificationList to
					// null; when no file is shown it does nothing.
					String recordText=vSelectedText.getText().toString();
					if(recordText!=null && recordText.length()>0){
						vSelectedText.setText("");
						NotificationList.getInstance().setRecordID(null);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Without the microphone feature all three recorder buttons stay disabled; with it only
		// Record starts enabled.
		if (!hasMicrophone()) {
			stopButton.setEnabled(false);
			playButton.setEnabled(false);
			recordButton.setEnabled(false);
		} else {
			playButton.setEnabled(false);
			stopButton.setEnabled(false);
		}
		// One task instance is shared by the record and stop handlers, so Stop cancels the timer
		// that Record started.
		final TimeCounterTask task = new TimeCounterTask();
		recordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Record is hidden before recording starts; if setup fails, recordAudio shows
					// it again and its IOException skips starting the timer.
					recordButton.setVisibility(View.GONE);
					recordAudio(v);
					// The counter takes its start time at construction, so the displayed time
					// counts from this click.
					TimeCounter counter = new TimeCounter();
					task.execute(counter);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stopClicked(view);
				// cancel(true) interrupts the background thread while it sleeps, which ends its
				// loop.
				task.cancel(true);
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					playAudio(view);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

		// Recording and playback both use this one file at the external storage root, so each new
		// recording overwrites the previous one.
		audioFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/myaudio.wav";
		
		userEmails.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int selectedItemPosition, long selectedId) {
				// Reads from apNotifyMails, the list the adapter was built from, so the selected
				// position matches its entry.
				fromUser = (String) apNotifyMails.get(selectedItemPosition);
				System.out.println(fromUser);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
			
		// Loads the stored message details for the current school; the same call is repeated on
		// resume, on showing and on each header or type change, so each use reads the school id
		// current at that moment.
		apNotify = APNotify.getAPDetails(getActivity().getApplicationContext(),Utility.getCurrentSchoolId(getActivity()));
		// Saved text has its single quotes doubled; replacing each pair with one quote gives the
		// text as typed, e.g. stored "it''s" becomes "it's".
		if(sp.getString("textmsg", "").length()>0){
			String txtmsg = sp.getString("textmsg", "");
			String txtmsgMod = txtmsg.replace("''", "'");
			
			txtMessage.setText(txtmsgMod);
		}
		return view;
	}
	
	/**
	 * Starts the app with a fixed package name when it is installed, and otherwise opens that
	 * package's store listing.
	 */
	private void navigateToApnotify() {
		try {
			// getLaunchIntentForPackage returns null when no launchable app with this package is
			// installed, which selects the store branch.
			Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage("com.rediker.adminplusphone");

			if (launchIntent != null) {
			    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        startActivity(launchIntent);//null pointer check in case package name was not found

			} else {
				// NEW_TASK is added to both intents; any failure to start either activity, such as
				// no app for the store link, is only printed.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Try Google play
				intent.setData(Uri.parse("market://details?id=com.rediker.adminplusphone"));

				startActivity(intent);
			}
		  }catch(Exception e){
			  e.printStackTrace();
		  }
	}

	@Override
	public void onResume() {
		super.onResume();
		// performClick checks rText if it is not already checked, which fires onClickListnerRadio
		// and sets the voice type to "text".
		if(isVoiceMessage){
			rText.performClick();
			isVoiceMessage=false;
		}
		try {
			// Restores the saved text and voice text, each only when its preference is non-empty,
			// so an empty preference leaves the field as it is.
			apNotify = APNotify.getAPDetails(getActivity().getApplicationContext(),Utility.getCurrentSchoolId(getActivity()));
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			if(sp.getString("textmsg", "").length()>0){
				String txtmsg = sp.getString("textmsg", "");
				String txtmsgMod = txtmsg.replace("''", "'");
				
				txtMessage.setText(txtmsgMod);
			}
			if(sp.getString("voicetxtmsg", "").length()>0){
				String txtmsg = sp.getString("voicetxtmsg", "");
				String txtmsgMod = txtmsg.replace("''", "'");
				
				voiceTextMessageField.setText(txtmsgMod);
			}
			apNotifyMails= APNotify.getAPEmails(getActivity().getApplicationContext());
			 // A new adapter over a freshly fetched sender list replaces the old one, keeping
			 // apNotifyMails and the spinner in step.
			 ArrayAdapter adapter = new ArrayAdapter(getActivity().getApplicationContext(), R.layout.spn_layout, apNotifyMails);
			 adapter.setDropDownViewResource(R.layout.spnlayout);
			 userEmails.setAdapter(adapter);
			
			// Name (key "emailmsgname"), subject ("emailmsgsub"), body and signature are restored
			// only when the saved body is non-empty; a saved subject with an empty body is not
			// shown.
			if(sp.getString("emailmsg", "").length()>0){
				String txtmsg = sp.getString("emailmsgname", "");
				String txtmsgMod = txtmsg.replace("''", "'");
				
				displayName.setText(txtmsgMod);
				
				txtmsg = sp.getString("emailmsgsub", "");
				txtmsgMod = txtmsg.replace("''", "'");
				emailSubject.setText(txtmsgMod);
				
				txtmsg = sp.getString("emailmsg", "");
				txtmsgMod = txtmsg.replace("''", "'");
				emailText.setText(txtmsgMod);
				
				txtmsg = sp.getString("emailmsgsign", "");
				txtmsgMod = txtmsg.replace("''", "'");
				emailSignature.setText(txtmsgMod);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		// Released and nulled so the static fields do not hold native media resources past this
		// fragment's life.
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		isRecording = false;
		super.onDestroy();
	}
	
	/**
	 * Called when a fragment transaction shows or hides this fragment.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Clearing focus fires each field's focus listener, so edits are pushed to APNotify before
		// the fragment is hidden or its fields are reloaded.
		txtMessage.clearFocus();
		voiceTextMessageField.clearFocus();
		emailText.clearFocus();
		emailSubject.clearFocus();
		displayName.clearFocus();
		// When shown, the host activity's buttons are set for this step: Back, Send and Next
		// hidden, Skip-to-recipients and Back-message shown.
		if (!hidden) {
			try {	
				updateFieldValues();
				Button btnback = (Button)getActivity().findViewById(R.id.btnBack);
				btnback.setVisibility(View.GONE);
				
				Button btnSkipToRecipients = (Button)getActivity().findViewById(R.id.btnSkiptoRecipients);
				btnSkipToRecipients.setVisibility(View.VISIBLE);
				
				Button btnSend = (Button)getActivity().findViewById(R.id.btnSendMsg);
				btnSend.setVisibility(View.GONE);
				
				Button btnBkMsg = (Button)getActivity().findViewById(R.id.btnBackMessage);
				btnBkMsg.setVisibility(View.VISIBLE);
				
				Button btnNext = (Button)getActivity().findViewById(R.id.btnNext);
				btnNext.setVisibility(View.GONE);
				// Checkbox state is copied from NotificationList; each state change fires
				// onChangeListener, and since a newly checked type hides the other panels, the
				// last type to change to checked, in text, voice, email order, keeps its panel
				// open.
				if(NotificationList.getInstance().ismText() ) {
					textCheck.setChecked(true);
				}else{
					textCheck.setChecked(false);
				}
				if(NotificationList.getInstance().ismVoice()){
					voiceCheck.setChecked(true);
				}else{
					voiceCheck.setChecked(false);
				}
				if(NotificationList.getInstance().ismEmail()){
					emailCheck.setChecked(true);
				}else{
					emailCheck.setChecked(false);
				}
				apNotify = APNotify.getAPDetails(getActivity().getApplicationContext(),Utility.getCurrentSchoolId(getActivity()));
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
				// Same reload as onResume: saved texts, a fresh sender adapter and, when an email
				// body is saved, the email fields.
				if(sp.getString("textmsg", "").length()>0){
					String txtmsg = sp.getString("textmsg", "");
					String txtmsgMod = txtmsg.replace("''", "'");
					
					txtMessage.setText(txtmsgMod);
				}
				if(sp.getString("voicetxtmsg", "").length()>0){
					String txtmsg = sp.getString("voicetxtmsg", "");
					String txtmsgMod = txtmsg.replace("''", "'");
					
					voiceTextMessageField.setText(txtmsgMod);
				}
				apNotifyMails= APNotify.getAPEmails(getActivity().getApplicationContext());
				 ArrayAdapter adapter = new ArrayAdapter(getActivity().getApplicationContext(), R.layout.spn_layout, apNotifyMails);
				 adapter.setDropDownViewResource(R.layout.spnlayout);
				 userEmails.setAdapter(adapter);
				
				if(sp.getString("emailmsg", "").length()>0){
					String txtmsg = sp.getString("emailmsgname", "");
					String txtmsgMod = txtmsg.replace("''", "'");
					
					displayName.setText(txtmsgMod);
					
					txtmsg = sp.getString("emailmsgsub", "");
					txtmsgMod = txtmsg.replace("''", "'");
					emailSubject.setText(txtmsgMod);
					
					txtmsg = sp.getString("emailmsg", "");
					txtmsgMod = txtmsg.replace("''", "'");
					emailText.setText(txtmsgMod);
					
					txtmsg = sp.getString("emailmsgsign", "");
					txtmsgMod = txtmsg.replace("''", "'");
					emailSignature.setText(txtmsgMod);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Doubles each single quote in v's text (for example "it's" becomes "it''s"), sends it to
	 * APNotify under "textmsg" for the given school, and stores the same string under the
	 * preference key "textmsg", which onResume and onHiddenChanged read back.
	 */
	public void textMsg(Context context,TextView v, APNotify apNotify,int schoolid){
		String txtMsgString = v.getText().toString();
		try {
			txtMsgString = apNotify.getTextMsg();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		txtMsgString=v.getText().toString().replace("'", "''");
		
		apNotify.updateAPTextMessage(context, "textmsg", txtMsgString, schoolid);
		
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("textmsg", txtMsgString);
			// apply queues an asynchronous write; commit then writes synchronously, and its
			// boolean is used only to log whether saving succeeded.
			editor.apply();
			boolean result = editor.commit();
			if(result){
				Log.d("Textmsg SP : ", "saved");
			}else{
				Log.d("Textmsg SP : ", "not saved");
			}
		} catch (Exception exception) {
			// A failure here is only logged; the APNotify update above has already been made.
			Log.d("Error", "Error in creating shared preference." +exception.getMessage().toString());
		}
	}
	
	/**
	 * Same steps as textMsg for the email body: APNotify key "emailmsg" and preference key
	 * "emailmsg". A non-empty saved value here also gates restoring the other email fields.
	 */
	public void EmailMsg(Context context,TextView v, APNotify apNotify, int schoolid){
		String txtMsgString = v.getText().toString();
		try {
			txtMsgString = apNotify.getEmailMsg();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		txtMsgString=v.getText().toString().replace("'", "''");
		
		apNotify.updateAPTextMessage(context, "emailmsg", txtMsgString, schoolid);
		
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("emailmsg", txtMsgString);
			editor.apply();
			boolean result = editor.commit();
			if(result){
				Log.d("Emailmsg SP : ", "saved");
			}else{
				Log.d("Emailmsg SP : ", "not saved");
			}
		} catch (Exception exception) {
			Log.d("Error", "Error in creating shared preference." +exception.getMessage().toString());
		}
	}
	
	/**
	 * Email subject: APNotify key "emailsubject", but preference key "emailmsgsub", which is the
	 * key the restore code reads.
	 */
	public void EmailSubject(Context context,TextView v, APNotify apNotify, int schoolid){
		String txtMsgString = v.getText().toString();
		try {
			txtMsgString = apNotify.getTextMsg();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		txtMsgString=v.getText().toString().replace("'", "''");
		
		apNotify.updateAPTextMessage(context, "emailsubject", txtMsgString, schoolid);
		
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("emailmsgsub", txtMsgString);
			editor.apply();
			boolean result = editor.commit();
			if(result){
				Log.d("EmailSub SP : ", "saved");
			}else{
				Log.d("EmailSub SP : ", "not saved");
			}
		} catch (Exception exception) {
			Log.d("Error", "Error in creating shared preference." +exception.getMessage().toString());
		}
	}
	
	/**
	 * Voice text: APNotify key "voicemsg", preference key "voicetxtmsg", which the restore code
	 * reads into the voice text field.
	 */
	public void voiceMsg(Context context,TextView v, APNotify apNotify,int schoolid){
		String txtMsgString = v.getText().toString();
		try {
			txtMsgString = apNotify.getVoiceMsg();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		txtMsgString=v.getText().toString().replace("'", "''");
		
		apNotify.updateAPTextMessage(context, "voicemsg", txtMsgString, schoolid);
		
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("voicetxtmsg", txtMsgString);
			editor.apply();
			boolean result = editor.commit();
			if(result){
				Log.d("Voicemsg SP : ", "saved");
			}else{
				Log.d("Voicemsg SP : ", "not saved");
			}
		} catch (Exception exception) {
			Log.d("Error", "Error in creating shared preference." +exception.getMessage().toString());
		}
	}
	
	/**
	 * Display name: APNotify key "emaildispname", preference key "emailmsgname".
	 */
	public void EmailDisName(Context context,TextView v, APNotify apNotify,int schoolid) {
		String txtMsgString = v.getText().toString();
		try {
			txtMsgString = apNotify.getTextMsg();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		txtMsgString=v.getText().toString().replace("'", "''");
		
		apNotify.updateAPTextMessage(context, "emaildispname", txtMsgString, schoolid);
		
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("emailmsgname", txtMsgString);
			editor.apply();
			boolean result = editor.commit();
			if(result){
				Log.d("EmailDisname SP : ", "saved");
			}else{
				Log.d("EmailDisname SP : ", "not saved");
			}
		} catch (Exception exception) {
			Log.d("Error", "Error in creating shared preference." +exception.getMessage().toString());
		}
	}

	/**
	 * Clears focus on four fields so that their current listeners fire first, then reloads
	 * APNotify. When details exist, it installs focus listeners that send each field's
	 * quote-doubled text to updateAPTextMessage. setOnFocusChangeListener replaces the previous
	 * listener, so each call swaps in new ones.
	 */
	public void updateFieldValues() {
		voiceTextMessageField.clearFocus();
		emailText.clearFocus();
		emailSubject.clearFocus();
		displayName.clearFocus();
		
		apNotify = APNotify.getAPDetails(getActivity().getApplicationContext(),Utility.getCurrentSchoolId(getActivity()));
		if (apNotify != null) {
			// Each listener below captures this value, so it keeps writing for the school that was
			// current when it was installed.
			final int schoolid = Utility.getCurrentSchoolId(getActivity());
			txtSchoolid = schoolid;
			String txtmsg = "";
			txtmsg = txtMessage.getText().toString();
			String txtmsgnew = "";
			try {
				txtmsgnew = apNotify.getTextMsg();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			// The text listener is replaced only when the field differs from the stored text,
			// ignoring case; otherwise the earlier listener stays.
			if (!txtmsg.equalsIgnoreCase(txtmsgnew)) {
				txtMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						System.out.println("Focus Changed");
						String txtmsg = "";
						String txtmsgMod = "";
						txtmsg = txtMessage.getText().toString();
						txtmsgMod=txtmsg.replace("'", "''");
						apNotify.updateAPTextMessage(getActivity().getApplicationContext(), "textmsg",txtmsgMod,schoolid);
						
					}
				});
			}
			
			txtmsg = voiceTextMessageField.getText().toString();
			txtmsgnew="";
			txtmsgnew = apNotify.getVoiceMsg();
			if (!txtmsg.equalsIgnoreCase(txtmsgnew)) {
				voiceTextMessageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						try {
							String txtmsg = "";
							String txtmsgMod = "";
							int length = voiceTextMessageField.getText().toString().length();
							// Empty text is skipped, so clearing the voice field does not
							// overwrite the stored voice message.
							if(length>0){
								txtmsg = voiceTextMessageField.getText().toString();
								txtmsgMod=txtmsg.replace("'", "''");
								apNotify.updateAPTextMessage(getActivity().getApplicationContext(), "voicemsg",txtmsgMod,schoolid);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
			
			
			// The display-name and subject listeners are installed on every call, without
			// comparing against stored values.
			displayName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					String txtmsg = "";
					String txtmsgMod = "";
					txtmsg = displayName.getText().toString();
					txtmsgMod=txtmsg.replace("'", "''");
					apNotify.updateAPTextMessage(getActivity().getApplicationContext(), "emaildispname",txtmsgMod,schoolid);
				}
			});
			
			emailSubject.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					String txtmsg = "";
					String txtmsgMod = "";
					txtmsg = emailSubject.getText().toString();
					txtmsgMod=txtmsg.replace("'", "''");
					apNotify.updateAPTextMessage(getActivity().getApplicationContext(), "emailsubject",txtmsgMod,schoolid);
				}
			});
			
			txtmsg = emailText.getText().toString();
			txtmsgnew="";
			txtmsgnew = apNotify.getEmailMsg();
			// The body listener is replaced only when the field differs, ignoring case, from the
			// stored email message.
			if (!txtmsg.equalsIgnoreCase(txtmsgnew)) {
				emailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						String txtmsg = "";
						String txtmsgMod = "";
						txtmsg = emailText.getText().toString();
						txtmsgMod=txtmsg.replace("'", "''");
						apNotify.updateAPTextMessage(getActivity().getApplicationContext(), "emailmsg",txtmsgMod,schoolid);	
					}
				});
				}
		}
	}
	
	/**
	 * Every header is first reset to the unselected background with its arrow at 270 degrees. The
	 * clicked header then hides the other two panels, toggles its own, and gets the selected
	 * background and a 0-degree arrow. It stays marked selected even when its panel was just
	 * collapsed.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			apNotify = APNotify.getAPDetails(getActivity().getApplicationContext(),Utility.getCurrentSchoolId(getActivity()));
			textBtnLayout.setBackgroundResource(R.drawable.layout_header);
			voiceBtnLayout.setBackgroundResource(R.drawable.layout_header);
			mailBtnLayout.setBackgroundResource(R.drawable.layout_header);
			textArrow.setRotation(270);
			voiceArrow.setRotation(270);
			emailArrow.setRotation(270);
			switch (v.getId()) {
			case R.id.textBtnClick:
				voiceMessageLayout.setVisibility(View.GONE);
				emailMessageLayout.setVisibility(View.GONE);
				if(textMessageLayout.getVisibility()==View.VISIBLE)
					textMessageLayout.setVisibility(View.GONE);
				else
					textMessageLayout.setVisibility(View.VISIBLE);
				textBtnLayout.setBackgroundResource(R.drawable.layout_header_selected);
				textArrow.setRotation(0);
				break;
				
			case R.id.voiceBtnClick:
				textMessageLayout.setVisibility(View.GONE);
				emailMessageLayout.setVisibility(View.GONE);
				if(voiceMessageLayout.getVisibility()==View.VISIBLE)
					voiceMessageLayout.setVisibility(View.GONE);
				else
					voiceMessageLayout.setVisibility(View.VISIBLE);
				voiceBtnLayout.setBackgroundResource(R.drawable.layout_header_selected);
				voiceArrow.setRotation(0);
				break;
				
			case R.id.emailBtnClick:
				textMessageLayout.setVisibility(View.GONE);
				voiceMessageLayout.setVisibility(View.GONE);
				if(emailMessageLayout.getVisibility()==View.VISIBLE)
					emailMessageLayout.setVisibility(View.GONE);
				else
					emailMessageLayout.setVisibility(View.VISIBLE);
				mailBtnLayout.setBackgroundResource(R.drawable.layout_header_selected);
				emailArrow.setRotation(0);
				// Opening the email header fetches the sender list again and rebuilds the spinner.
				apNotifyMails= APNotify.getAPEmails(getActivity().getApplicationContext());
				 ArrayAdapter adapter = new ArrayAdapter(getActivity().getApplicationContext(), R.layout.spn_layout, apNotifyMails);
				 try {
					 adapter.setDropDownViewResource(R.layout.spnlayout);
					 userEmails.setAdapter(adapter);
				} catch (Exception e) {
					e.printStackTrace();
				}
				 // The first address, when there is one, becomes the static fromUser.
				 if (!apNotifyMails.isEmpty()) {
					 fromUser = (String) apNotifyMails.get(0);
					System.out.println(fromUser);
				 }
				break;
			default:
				break;
			}
			
		}
	};
	
	/**
	 * Branches on the view's tag: views tagged "voice" get the same radio handling as
	 * onClickListnerRadio, and views tagged "msgType" turn message types on or off.
	 */
	private CompoundButton.OnCheckedChangeListener onChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(final CompoundButton buttonView,
				boolean isChecked) {
			// Hides the soft keyboard on every change, using the toggled view's window token.
			InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(buttonView.getWindowToken(), 0);
			if (buttonView.getTag().toString().equalsIgnoreCase("voice")) {
				selectVoice.setEnabled(true);
				voiceTextMessageField.setEnabled(true);
				rVoice.setChecked(false);
				rText.setChecked(false);
				switch(buttonView.getId()){
				case R.id.radioEnterText:
					if(isChecked){
						NotificationList.getInstance().setVoiceSelected(true);
						NotificationList.getInstance().setVoiceTypeSelection("text");
						rText.setChecked(true);
						rRecord.setChecked(false);
						vSelectedText.setTextColor(Color.parseColor("#FFFFFF"));
						voiceTextMessageField.setTextColor(Color.parseColor("#000000"));
						voiceTextMessageField.setHint("Enter text Message");
						selectVoice.setEnabled(false);
					}else{
						NotificationList.getInstance().setVoiceSelected(false);
					}
					
					break;
				case R.id.radioSelectVoice:
					if(isChecked){
						NotificationList.getInstance().setVoiceSelected(true);
						NotificationList.getInstance().setVoiceTypeSelection("voice");
						rVoice.setChecked(true);
						rRecord.setChecked(false);
						vSelectedText.setTextColor(Color.parseColor("#000000"));
						voiceTextMessageField.setTextColor(Color.parseColor("#FFFFFF"));
						voiceTextMessageField.setEnabled(false);
					}else{
						NotificationList.getInstance().setVoiceSelected(false);
					}
					
					break;
				case R.id.radioRecordVoice:
					if(isChecked){
						NotificationList.getInstance().setVoiceSelected(true);
						NotificationList.getInstance().setVoiceTypeSelection("record");
						rText.setChecked(false);
						rVoice.setChecked(false);
						rRecord.setChecked(true);
					}else{
						NotificationList.getInstance().setVoiceSelected(false);
					}
					
					break;
				}
			}else {
				if (buttonView.getTag().toString()
						.equalsIgnoreCase("msgType")) {
				apNotify = APNotify.getAPDetails(getActivity().getApplicationContext(),Utility.getCurrentSchoolId(getActivity()));
				switch (buttonView.getId()) {

				// Checking a type sets its flag in NotificationList, shows its panel and hides the
				// other two; unchecking clears the flag and hides only its own panel.
				case R.id.voicetypeCheck:
					if (isChecked) {
						NotificationList.getInstance().setmVoice(true);
						voiceMessageLayout.setVisibility(View.VISIBLE);
						textMessageLayout.setVisibility(View.GONE);
						emailMessageLayout.setVisibility(View.GONE);
					} else {
						voiceMessageLayout.setVisibility(View.GONE);
						NotificationList.getInstance().setmVoice(false);
					}
					break;
				case R.id.texttypeCheck:
					if (isChecked) {
						NotificationList.getInstance().setmText(true);
						textMessageLayout.setVisibility(View.VISIBLE);
						voiceMessageLayout.setVisibility(View.GONE);
						emailMessageLayout.setVisibility(View.GONE);
					} else {
						textMessageLayout.setVisibility(View.GONE);
						NotificationList.getInstance().setmText(false);
					}
					break;
				case R.id.emailtypeCheck:
					if (isChecked) {
						emailMessageLayout.setVisibility(View.VISIBLE);
						voiceMessageLayout.setVisibility(View.GONE);
						textMessageLayout.setVisibility(View.GONE);
						NotificationList.getInstance().setmEmail(true);
					} else {
						emailMessageLayout.setVisibility(View.GONE);
						NotificationList.getInstance().setmEmail(false);
					}
					break;
				default:
					break;
				}
				}
			}
		}
	};
	
	/**
	 * Keeps the three voice-source radios exclusive by hand. setChecked on a different radio fires
	 * this listener for that radio, so unchecking the previously checked one runs its case with
	 * isChecked false, calling setVoiceSelected(false) before the outer case sets it back to true.
	 */
	private CompoundButton.OnCheckedChangeListener onClickListnerRadio = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			selectVoice.setEnabled(true);
			voiceTextMessageField.setEnabled(true);
			rVoice.setChecked(false);
			rText.setChecked(false);
			switch(buttonView.getId()){
			case R.id.radioEnterText:
				// Entering text disables the voice-file button and swaps the colours of the file
				// label and the text field.
				if(isChecked){
					rRecord.setChecked(false);
					NotificationList.getInstance().setVoiceSelected(true);
					NotificationList.getInstance().setVoiceTypeSelection("text");
					rText.setChecked(true);
					vSelectedText.setTextColor(Color.parseColor("#FFFFFF"));
					voiceTextMessageField.setTextColor(Color.parseColor("#000000"));
					voiceTextMessageField.setHint("Enter text Message");
					selectVoice.setEnabled(false);
				}else{
					NotificationList.getInstance().setVoiceSelected(false);
				}
				
				break;
			// Choosing a voice file disables the text field and swaps the two colours the other
			// way.
			case R.id.radioSelectVoice:
				if(isChecked){
					rRecord.setChecked(false);
					NotificationList.getInstance().setVoiceSelected(true);
					NotificationList.getInstance().setVoiceTypeSelection("voice");
					rVoice.setChecked(true);
					vSelectedText.setTextColor(Color.parseColor("#000000"));
					voiceTextMessageField.setTextColor(Color.parseColor("#FFFFFF"));
					voiceTextMessageField.setEnabled(false);
				}else{
					NotificationList.getInstance().setVoiceSelected(false);
				}
				
				break;
			// Recording changes no colours, so both the file button and the text field stay
			// enabled after the reset at the top.
			case R.id.radioRecordVoice:
				if(isChecked){
					NotificationList.getInstance().setVoiceSelected(true);
					NotificationList.getInstance().setVoiceTypeSelection("record");
					rText.setChecked(false);
					rVoice.setChecked(false);
					rRecord.setChecked(true);
				}else{
					NotificationList.getInstance().setVoiceSelected(false);
				}
				
				break;
			}
		}
	};

	/**
	 * performClick runs the activity's hidden list button handler synchronously; the record ID in
	 * NotificationList is read afterwards and shown in the label, where null appears as empty
	 * text.
	 */
	public void getrecordidFrag(View view){
		Button voice = (Button)getActivity().findViewById(R.id.btnVoiceListhide);
		voice.performClick();
		String recordID=NotificationList.getInstance().getRecordID();
		vSelectedText.setText(recordID);
		System.out.println("RecordId:1:"+recordID);
	}

	/**
	 * Asks the PackageManager whether the device declares the microphone feature.
	 */
	protected boolean hasMicrophone() {
		PackageManager pmanager = this.getActivity().getPackageManager();
		return pmanager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
	}

	/**
	 * Sets the recording state and button state before the recorder exists, so stopClicked treats
	 * any later stop as ending a recording. A setup error releases the recorder, restores the
	 * buttons and is rethrown as an IOException.
	 */
	public void recordAudio(View view) throws IOException {
		isRecording = true;
		stopButton.setEnabled(true);
		playButton.setEnabled(false);
		recordButton.setEnabled(false);
		stopButton.setVisibility(View.VISIBLE);
		try {
			// Stored in the static field so that stopClicked and onDestroy can reach it.
			mediaRecorder = new MediaRecorder();
			// MediaRecorder needs this order: source, output format, encoder, output file,
			// prepare, and only then start.
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			mediaRecorder.setOutputFile(audioFilePath);
			mediaRecorder.prepare();
		} catch (Exception e) {
			e.printStackTrace();
			if (mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
			isRecording = false;
			stopButton.setEnabled(false);
			recordButton.setEnabled(true);
			recordButton.setVisibility(View.VISIBLE);
			throw new IOException(e);
		}
		// Reached only after a successful prepare.
		mediaRecorder.start();
	}

	/**
	 * Uses isRecording to choose what to stop. Ending a recording stops and releases the recorder,
	 * leaving Record disabled and Play enabled. Ending playback releases the player and re-enables
	 * Record.
	 */
	public void stopClicked(View view) {
		stopButton.setEnabled(false);
		playButton.setEnabled(true);
		playButton.setVisibility(View.VISIBLE);
		if (isRecording) {
			recordButton.setEnabled(false);
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				// No audio was captured yet, so there is nothing to finalise.
				e.printStackTrace();
			}
			mediaRecorder.release();
			mediaRecorder = null;
			isRecording = false;
		} else {
			// release also ends playback, so no separate stop call is made.
			mediaPlayer.release();
			mediaPlayer = null;
			recordButton.setEnabled(true);
		}
	}

	/**
	 * Prepares the saved file synchronously and starts it; Play becomes invisible and Stop is
	 * shown until stopClicked releases the player. No completion listener is set, so the buttons
	 * change only when Stop is pressed.
	 */
	public void playAudio(View view) throws IOException {
		playButton.setEnabled(false);
		recordButton.setEnabled(false);
		stopButton.setEnabled(true);
		playButton.setVisibility(View.INVISIBLE);
		stopButton.setVisibility(View.VISIBLE);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setDataSource(audioFilePath);
		mediaPlayer.prepare();
		mediaPlayer.start();
	}

	/**
	 * Background timer: the TimeCounter passed to execute is polled every 500 ms, and each elapsed
	 * value is published to the UI thread for display.
	 */
	public class TimeCounterTask extends AsyncTask<TimeCounter, Long, Void> {
		@Override
		protected Void doInBackground(TimeCounter... params) {

			TimeCounter c = params[0];

			// The loop's only exit is an interrupt during sleep, which cancel(true) from the Stop
			// handler causes.
			while (true) {
				publishProgress(c.countTime());

				try
				{
					Thread.sleep(500);
				}
				catch(InterruptedException e)
				{
					break;
				}

			}

			return null;
		}

		/**
		 * Runs on the UI thread with the elapsed milliseconds published by doInBackground.
		 */
		@Override
		protected void onProgressUpdate(Long... values) {
			super.onProgressUpdate(values);
			// Converts milliseconds to whole seconds and splits them up; for example 3,723,500 ms
			// gives 3723 s, shown as "00 days 01:02:03".
			Long l = values[0]/1000;
			int days = (int) (l / (60 * 60 * 24));
			int hours = (int) ((l / (60 * 60)) % 24);
			int min = (int) ((l / 60) % 60);
			int sec = (int) (l % 60);
			// %02d pads each part to two digits; days has no cap, so a count past 99 days takes
			// more digits.
			String totalTimeCount = String.format("%02d days %02d:%02d:%02d", days,hours,min,sec);
			hTextView.setText(totalTimeCount);

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}
		/**
		 * AsyncTask calls this only when doInBackground returns without the task being cancelled;
		 * after cancel, onCancelled runs instead.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);


			playButton.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Measures wall-clock milliseconds since the instance was created; countTime called 1,500 ms
	 * later returns 1500.
	 */
	public static class TimeCounter {
		private long startTime = new Date().getTime();
		public long countTime() {
			long curr = new Date().getTime();
			return curr - startTime;
		}
	}
	
	
}
