/*
 * Drives a multi-step screen for composing text, voice and e-mail notifications and sending them
 * to students, staff and contacts. Clicks show one fragment at a time out of a fixed set hosted in
 * the layout. Choices build up in the NotificationList singleton, which later steps read back. On
 * a confirmed send, sendMessageTask runs in the background: it resolves recipients, sendMsgList
 * loads their numbers and addresses into NotificationList, and sendMessage merges them per channel
 * into CSV. textXml, voiceXml or emailXml then wrap that CSV in an XML order that postData posts
 * to a server URL. Outcome flags and job IDs shared in activity fields choose the closing dialog,
 * and onAlertOK clears them; onSuccess also chains the steps of a full data sync.
 */
package com.ralnovel.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnovel.adapter.NotifyStaffAdapter;
import com.ralnovel.adapter.NotifyStudentAdapter;
import com.ralnovel.datatype.APNotify;
import com.ralnovel.datatype.ApSpecs;
import com.ralnovel.datatype.Contact;
import com.ralnovel.datatype.ContactFieldGlobal;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.Field;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.MarkingPeriod;
import com.ralnovel.datatype.NotificationList;
import com.ralnovel.datatype.Relation;
import com.ralnovel.datatype.Rotation;
import com.ralnovel.datatype.RotationDays;
import com.ralnovel.datatype.ScheduleTime;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.Section;
import com.ralnovel.datatype.Staff;
import com.ralnovel.datatype.Student;
import com.ralnovel.fragments.JobStatusFrag;
import com.ralnovel.fragments.MessageFragment;
import com.ralnovel.fragments.RecipientsFrag;
import com.ralnovel.interfaces.AdapterCallBack;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.services.CheckMobileDeviceActiveService;
import com.ralnovel.services.GetStudentsFieldDataService;
import com.ralnovel.services.NotificationService;
import com.ralnovel.services.RelationsService;
import com.ralnovel.services.RotationDaysService;
import com.ralnovel.services.SectionSchedulesService;
import com.ralnovel.services.StaffFieldDataService;
import com.ralnovel.services.StaffService;
import com.ralnovel.services.StudentsService;
import com.ralnovel.services.UpdateLastSyncTimeService;
import com.ralnovel.slider.NavDrawerItem;
import com.ralnovel.slider.NavDrawerListAdapter;
import com.ralnovel.util.ApNotifyMenuOption;
import com.ralnovel.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.CDATASection;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Hosts every fragment of the send flow and is its own click, download and adapter callback. The
 * fields below hold the UI references and the state that one send shares between the background
 * thread and the result dialog.
 */
@SuppressLint("SimpleDateFormat")
public class SendNotifications extends FragmentBaseActivity implements
		View.OnClickListener, IDownloadCallback, AdapterCallBack {
	/**
	 * Step buttons of the flow. onCreate registers this activity as the click listener of each one
	 * except btnVoiceList's siblings it also binds, and onClick tells them apart by view id.
	 */
	Button btnMessages;
	Button btnSkiptoReci;
	Button btnBack;
	Button btnBackMessage;
	Button btnSendMsg;
	Button btnVoiceList;
	Button btnVoiceListhide;
	Button btnNext;
	Button btnCancel;
	Button btnDone;
	/**
	 * Image buttons whose ids onClick matches in the branch for views tagged "apnotify", the same
	 * branch that handles the settings icon.
	 */
	ImageView btnIndividual;
	ImageView dummyFrag;
	ImageView filetrStudents;

	/**
	 * Fragments of the flow, all declared in the layout. onClick and the job-status drawer item
	 * look each one up again by id before every transaction instead of keeping the first lookup.
	 */
	Fragment messagefragment;
	Fragment settingsFragment;
	Fragment rFragmentView;
	Fragment vListFragment;
	Fragment contactFragment;
	Fragment individualStudentFragment;
	Fragment dummyFragment;
	Fragment sendFragment;
	/**
	 * CurrentFragment and lastFragment form a one-step history for btnBack: back shows
	 * lastFragment, then moves both one screen further toward the message screen.
	 */
	Fragment CurrentFragment;
	Fragment lastFragment;
	Fragment jobStatusFragment;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	protected GeneralSettings generalSettings;
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private String[] navMenuTitles;
	private ArrayList<Integer> navMenuIcons;
	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter adapter;

	/**
	 * _alert is reused for almost every dialog and is the builder that onAlertOK(0) gives a cancel
	 * listener; _alertSend is the send confirmation that onAlertOK(1) targets.
	 */
	private AlertDialog.Builder _alert;
	private AlertDialog.Builder _alertSend;

	/**
	 * availableGrades lists the grade levels offered by the filter dialog; filteredGrades is the
	 * checked subset, which onMultiSelect clears and refills in place.
	 */
	private ArrayList<String> availableGrades;
	private ArrayList<String> filteredGrades;
	/**
	 * Set to this activity at the end of onCreate and given to every NotifyStudentAdapter as its
	 * row callback.
	 */
	private SendNotifications studentCallBack;
	ImageView menuIcon;
	ImageView settingsIcon;

	APNotify apNotify;
	Context ctx;
	private String userType;

	/**
	 * Records what the shared confirm dialog is asking about: SYNC_ALL after the sync-all drawer
	 * item, 0 otherwise. onConfirm branches on it and onCancel resets it to 0.
	 */
	private int confirm = 0;
	private final int SYNC_ALL = 1;

	// Students

	private ArrayList<Student> students = null;
	/**
	 * students and staffs hold the latest loaded or resolved lists; indexStudents and indexStaffs
	 * are refilled from them after each load and stay empty when a load returns nothing.
	 */
	private ArrayList<Student> indexStudents = new ArrayList<Student>();
	private ArrayList<Staff> staffs = null;
	private ArrayList<Staff> indexStaffs = new ArrayList<Staff>();
	
	/**
	 * Each send makes a new sendMessageTask, because one AsyncTask instance can execute only once.
	 */
	private sendMessageTask mTask=null;
	/**
	 * Outcome flags of one send. sendMessageTask.onPreExecute clears them on the main thread, the
	 * background send sets them, onPostExecute reads them, and onAlertOK clears them again when a
	 * dialog's OK is pressed.
	 */
	private boolean isNoRecipients=false;
	private boolean isUserError=false;
	private boolean isException=false;
	private boolean isSent=false;
	private boolean isUrlError=false;
	/**
	 * isAlternateConnecting is set by the testURLConnection probe and, when true, makes the URL
	 * and user error dialogs name the alternate URL; isUrlConnecting is the result of
	 * voiceListTask.
	 */
	private boolean isAlternateConnecting=false;
	private boolean isUrlConnecting=false;
	/**
	 * Text of the UNEXPECTED ERROR dialog; textXml, voiceXml and emailXml set it for local checks,
	 * and postDataContent copies the server's Exception element into it.
	 */
	String exception="";

	/**
	 * Order IDs returned by the server for each channel. A non-empty value adds that channel's
	 * line to the success dialog; for example textSent "101" and emailSent "102" give two lines
	 * separated by a blank line.
	 */
	private String emailSent="";
	private String textSent="";
	private String voiceSent="";
	
	/**
	 * Binds views and listeners, reads the grade filter of the current school into
	 * NotificationList, and builds the six-item navigation drawer with its toggle.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sendnotification_layout);
		menuManager = new ApNotifyMenuOption();
		ctx = getApplicationContext();
		userType = Utility.getUserType(SendNotifications.this);

		btnMessages = (Button) findViewById(R.id.btnMessages);
		btnSkiptoReci = (Button) findViewById(R.id.btnSkiptoRecipients);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBackMessage = (Button) findViewById(R.id.btnBackMessage);

		btnSendMsg = (Button) findViewById(R.id.btnSendMsg);
		btnVoiceList = (Button) findViewById(R.id.btnVoiceList);
		btnVoiceListhide = (Button) findViewById(R.id.btnVoiceListhide);
		btnNext = (Button) findViewById(R.id.btnNext);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnDone = (Button) findViewById(R.id.btnDone);

		btnIndividual = (ImageView) findViewById(R.id.individualStudentList);
		dummyFrag = (ImageView) findViewById(R.id.dummyFrag);
		filetrStudents = (ImageView) findViewById(R.id.filetrStudents);

		// Only Skip to Recipients and Back Message are shown at start; Send, Next and Back stay
		// hidden here.
		btnSendMsg.setVisibility(TextView.GONE);

		btnNext.setVisibility(TextView.GONE);

		btnMessages.setOnClickListener(this);
		btnSkiptoReci.setOnClickListener(this);
		btnSendMsg.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		btnBackMessage.setOnClickListener(this);
		btnVoiceList.setOnClickListener(this);
		btnVoiceListhide.setOnClickListener(this);

		btnIndividual.setOnClickListener(this);
		dummyFrag.setOnClickListener(this);
		filetrStudents.setOnClickListener(this);

		btnDone.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		btnSkiptoReci.setVisibility(View.VISIBLE);
		btnBack.setVisibility(View.GONE);
		btnBackMessage.setVisibility(View.VISIBLE);
		menuIcon = (ImageView) findViewById(R.id.showaction);
		settingsIcon = (ImageView) findViewById(R.id.settingsaction);

		// The menu icon opens the drawer directly; the drawer list's own listener then handles the
		// item chosen.
		menuIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});
		settingsIcon.setOnClickListener(this);
		// The soft keyboard stays hidden when the screen opens, even though the message screen has
		// text fields.
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		GeneralSettings generalSettings = null;
		try {
			generalSettings = GeneralSettings.getGeneralSettings(
					SendNotifications.this, Utility
							.getCurrentSchoolId(SendNotifications.this));
		} catch (ADPException e1) {
			e1.printStackTrace();
		}
		// filteredGrades is what the user last filtered to and availableGrades what the filter can
		// offer; both come from the current school's general settings.
		filteredGrades = generalSettings.getFilteredGradeLevelsList();
		availableGrades = generalSettings.getSelectedGradeLevelsList();
		NotificationList.getInstance().setFilteredGradeLevels(filteredGrades);
		// The filtered grades go into NotificationList at every creation of the screen, and its
		// index-loaded flag is reset to false.
		NotificationList.getInstance().setIndexLoaded(false);

		mTitle = mDrawerTitle = "Send Notifications";

		// load slide menu items and icons
		navMenuTitles = getResources().getStringArray(
				R.array.nav_drawer_items_apnotify);

		// Icons are listed in the same order as nav_drawer_items_apnotify, because item i pairs
		// navMenuTitles[i] with navMenuIcons.get(i), and displayView switches on those same
		// positions 0 to 5.
		ArrayList<Integer> navMenuItems = new ArrayList<Integer>();
		navMenuItems.add(R.drawable.student_staff);
		navMenuItems.add(R.drawable.sync_notify);
		navMenuItems.add(R.drawable.sync_all);
		navMenuItems.add(R.drawable.reports);
		navMenuItems.add(R.drawable.settings_menu);
		navMenuItems.add(R.drawable.logout);

		navMenuIcons = navMenuItems;

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_apnotify);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu_apnotify);
		navDrawerItems = new ArrayList<NavDrawerItem>();
		// adding nav drawer items to array
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons
				.get(0), 0));

		navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons
				.get(1), 1));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons
				.get(2), 2));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons
				.get(3), 3));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons
				.get(4), 4));
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons
				.get(5), 5));

		// Item clicks reach displayView through SlideMenuClickListener, with the clicked position
		// unchanged.
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
		adapter = new NavDrawerListAdapter(getApplicationContext(),
				navDrawerItems);
		mDrawerList.setAdapter(adapter);

		// drawer toggle that refreshes the options menu on open and close
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 
		R.string.drawer_open, R.string.drawer_closed) {
			public void onDrawerClosed(View view) {
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}

			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}
		};
		// The toggle is the drawer listener, so opening or closing the drawer calls
		// invalidateOptionsMenu and with it onPrepareOptionsMenu.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		studentCallBack = SendNotifications.this;
	}
	
	/**
	 * Forwards a select-all or clear-all to the RecipientsFrag at indiviualFragment; a failed cast
	 * or lookup is caught and printed, leaving the selection as it was.
	 */
	@Override
	public void AllStudentSelection(boolean isSelected) {
		try {
			RecipientsFrag recFragment = ((RecipientsFrag) getSupportFragmentManager()
					.findFragmentById(R.id.indiviualFragment));

			recFragment.AllStudentSelection(isSelected);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements
			ListView.OnItemClickListener {
		/**
		 * Passes the clicked list position to displayView, which treats it as the drawer item
		 * index built in onCreate.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// display view for selected nav drawer item
			displayView(position);
		}
	}

	/**
	 * Diplaying fragment view for selected nav drawer list item
	 * */
	private void displayView(int position) {
		// By position: 0 hands drafts to MessageFragment and opens StudentListActivity, 1 runs
		// NotificationService, 2 asks to confirm a full sync, 3 shows the job status fragment, 4
		// opens SettingsActivity and 5 signs out and finishes. Each case also checks the item,
		// sets the title and closes the drawer.
		switch (position) {
		case 0:			
			// The on-screen message fields go through savealldatainsp before StudentListActivity
			// starts, the same step a back press takes.
			savealldatainsp();
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			setTitle(navMenuTitles[position]);
			mDrawerLayout.closeDrawer(mDrawerList);	
			startActivity(new Intent(getBaseContext(), StudentListActivity.class));
			break;
		case 1:
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			setTitle(navMenuTitles[position]);
			mDrawerLayout.closeDrawer(mDrawerList);
			try {
				// The sync flag is set before NotificationService starts; its "notification"
				// result comes back through onSuccess, which then calls updateSyncTime.
				NotificationList.getInstance().setSyncApnotify(true);
				new NotificationService(SendNotifications.this, false).execute(SendNotifications.this);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} 
			break;
		case 2:
			System.out.println("POS:Sync All" + position);
			// A running automatic sync blocks a manual one with a warning. Otherwise confirm
			// becomes SYNC_ALL before the dialog opens, so onConfirm knows the answer belongs to a
			// full sync.
			if (Common.autoSyncInProgress) {
				DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
			} else {
				confirm = SYNC_ALL;
				confirm(getResources().getString(R.string.syncall_confirm_msg));
			}
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			setTitle(navMenuTitles[position]);
			mDrawerLayout.closeDrawer(mDrawerList);
			break;
		case 3:
			System.out.println("POS:" + position);
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			setTitle(navMenuTitles[position]);
			mDrawerLayout.closeDrawer(mDrawerList);
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			messagefragment = fragmentManager
					.findFragmentById(R.id.msgFragment);
			settingsFragment = fragmentManager
					.findFragmentById(R.id.settingsFragment);
			rFragmentView = fragmentManager.findFragmentById(R.id.rFragment);
			vListFragment = fragmentManager
					.findFragmentById(R.id.voiceListFragment);
			contactFragment = fragmentManager
					.findFragmentById(R.id.contactFragment);
			individualStudentFragment = fragmentManager
					.findFragmentById(R.id.indiviualFragment);
			dummyFragment = fragmentManager.findFragmentById(R.id.dummyfragment);
			sendFragment = fragmentManager.findFragmentById(R.id.sendFragment);
			jobStatusFragment = fragmentManager
					.findFragmentById(R.id.jobStatusFragment);
			settingsIcon.setVisibility(View.VISIBLE);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			// The screen that was showing becomes lastFragment, so btnBack returns to it from job
			// status.
			lastFragment = CurrentFragment;
			CurrentFragment = jobStatusFragment;
			btnBack.setVisibility(View.VISIBLE);
			btnDone.setVisibility(View.GONE);
			btnCancel.setVisibility(View.GONE);
			btnSendMsg.setVisibility(View.GONE);
			btnSkiptoReci.setVisibility(View.GONE);
			btnBackMessage.setVisibility(View.GONE);
			btnNext.setVisibility(View.GONE);
			btnVoiceList.setVisibility(View.GONE);
			// Every fragment is hidden in the same transaction before job status is shown, so only
			// one screen is visible after the commit.
			fragmentTransaction.hide(messagefragment);
			fragmentTransaction.hide(settingsFragment);
			fragmentTransaction.hide(rFragmentView);
			fragmentTransaction.hide(vListFragment);
			fragmentTransaction.hide(contactFragment);
			fragmentTransaction.hide(individualStudentFragment);
			fragmentTransaction.hide(dummyFragment);
			fragmentTransaction.hide(sendFragment);
			fragmentTransaction.show(jobStatusFragment);
			fragmentTransaction.commit();
			break;
		case 4:
			System.out.println("POS:" + position);
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			setTitle(navMenuTitles[position]);
			mDrawerLayout.closeDrawer(mDrawerList);
			startActivity(new Intent(getBaseContext(), SettingsActivity.class));
			break;
		case 5:
			System.out.println("POS:" + position);
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			setTitle(navMenuTitles[position]);
			mDrawerLayout.closeDrawer(mDrawerList);
			// Sign-out runs before finish, so this activity closes as soon as the sign-out call
			// returns.
			menuSignOutClick();
			finish();
			break;
		}
	}

	/**
	 * The first back press closes an open drawer. Otherwise the message fields go through
	 * savealldatainsp before the default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(mDrawerList))
			mDrawerLayout.closeDrawer(mDrawerList);
		else {
			savealldatainsp();
			super.onBackPressed();
		}
	}
	
	/**
	 * Runs MessageFragment's helpers over the on-screen fields of each enabled message type only.
	 * A new MessageFragment is created just to call them, and each helper gets the application
	 * context, one field, the school's APNotify and the school id.
	 */
	private void savealldatainsp()
	{
		MessageFragment MesFra = new MessageFragment();
		final int schoolId = Utility.getCurrentSchoolId(SendNotifications.this);
		apNotify = APNotify.getAPDetails(SendNotifications.this,schoolId);
		NotificationList list = NotificationList.getInstance();
		// text message
		if(list.ismText()){
			// Text type: the helper receives the text message field.
			TextView tv = (TextView)findViewById(R.id.enterTextMessage);
			MesFra.textMsg(ctx, tv,apNotify,schoolId);
		}
		// voice message
		if(list.ismVoice()){
			TextView tv = (TextView)findViewById(R.id.enterText);
			MesFra.voiceMsg(ctx, tv,apNotify,schoolId);
		}
		// email message
		if(list.ismEmail()){
			TextView tv = (TextView)findViewById(R.id.emailSubject);
			MesFra.EmailSubject(ctx, tv,apNotify,schoolId);
			tv = (TextView)findViewById(R.id.emailText);
			MesFra.EmailMsg(ctx, tv,apNotify,schoolId);
			tv = (TextView)findViewById(R.id.emailName);
			MesFra.EmailDisName(ctx, tv,apNotify,schoolId);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Hides the keyboard, looks up all nine fragments, and opens one transaction that hides them
	 * all. Each case then shows the one screen it needs and commits. Cases that only show a dialog
	 * never commit, so the hides are dropped and the current screen stays as it was.
	 */
	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		FragmentManager fragmentManager = getSupportFragmentManager();
		messagefragment = fragmentManager.findFragmentById(R.id.msgFragment);
		settingsFragment = fragmentManager
				.findFragmentById(R.id.settingsFragment);
		rFragmentView = fragmentManager.findFragmentById(R.id.rFragment);
		vListFragment = fragmentManager.findFragmentById(R.id.voiceListFragment);
		contactFragment = fragmentManager
				.findFragmentById(R.id.contactFragment);
		individualStudentFragment = fragmentManager
				.findFragmentById(R.id.indiviualFragment);
		dummyFragment = fragmentManager
				.findFragmentById(R.id.dummyfragment);
		sendFragment = fragmentManager.findFragmentById(R.id.sendFragment);
		jobStatusFragment = fragmentManager
				.findFragmentById(R.id.jobStatusFragment);
		settingsIcon.setVisibility(View.VISIBLE);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager()
				.beginTransaction();

		fragmentTransaction.hide(messagefragment);
		fragmentTransaction.hide(settingsFragment);
		fragmentTransaction.hide(rFragmentView);
		fragmentTransaction.hide(vListFragment);
		fragmentTransaction.hide(contactFragment);
		fragmentTransaction.hide(individualStudentFragment);
		fragmentTransaction.hide(dummyFragment);
		fragmentTransaction.hide(sendFragment);
		fragmentTransaction.hide(jobStatusFragment);
		fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit);

		// Views tagged "apnotify" use the first switch; every other view, including all the step
		// buttons, uses the second.
		if (v.getTag().toString().equalsIgnoreCase("apnotify")) {

			switch (v.getId()) {
			case R.id.individualStudentList:
				fragmentTransaction.show(individualStudentFragment);
				fragmentTransaction.commit();
				break;
			case R.id.dummyFrag:
				fragmentTransaction.show(messagefragment);
				fragmentTransaction.commit();
				break;
			case R.id.filetrStudents:
				// The grade filter only opens a dialog and commits nothing; the dialog's answer
				// arrives in onMultiSelect.
				showFilterForAdmin();
				break;					
			case R.id.settingsaction:
				// The settings icon hides while settings show; the next onClick makes it visible
				// again before anything else.
				settingsIcon.setVisibility(View.GONE);
				lastFragment = CurrentFragment;
				fragmentTransaction.show(settingsFragment);
				fragmentTransaction.commit();
				break;

			}
		} else {

			switch (v.getId()) {

			// Messages makes the message screen both the current and the previous screen, so
			// btnBack from there stays on it.
			case R.id.btnMessages:
				lastFragment = messagefragment;
				CurrentFragment = lastFragment;
				fragmentTransaction.show(lastFragment);
				fragmentTransaction.commit();

				break;
			case R.id.btnSkiptoRecipients:
				
				// Before moving to recipients the message fields go through the same helpers as
				// savealldatainsp, and isMessageWrite is worked out so an empty message stops the
				// step with a prompt.
				MessageFragment MesFra = new MessageFragment();
				final int schoolId = Utility.getCurrentSchoolId(SendNotifications.this);
				apNotify = APNotify.getAPDetails(SendNotifications.this,schoolId);
				NotificationList list = NotificationList.getInstance();
		    	// The checks below are applied in order, and a later check overwrites
		    	// isMessageWrite. When e-mail is enabled, its body decides. When voice is enabled,
		    	// the voice input decides ("text" needs typed text, "voice" needs a recording id,
		    	// "record" a recording made).
		    	boolean isMessageWrite = false;
		    	
				// text message
				if(list.ismText()){
					TextView tv = (TextView)findViewById(R.id.enterTextMessage);
					MesFra.textMsg(ctx, tv,apNotify,schoolId);
					// The text type counts as written when its field holds at least one character,
					// spaces included.
					if(tv.length()>0){
						isMessageWrite=true;
					}
				}
				// voice message
				if(list.ismVoice()){
					TextView tv = (TextView)findViewById(R.id.enterText);
					MesFra.voiceMsg(ctx, tv,apNotify,schoolId);
				}
				// email message
				if(list.ismEmail()){
					TextView tv = (TextView)findViewById(R.id.emailSubject);
					MesFra.EmailSubject(ctx, tv,apNotify,schoolId);
					TextView emailTv = (TextView)findViewById(R.id.emailText);
					MesFra.EmailMsg(ctx, emailTv,apNotify,schoolId);
					tv = (TextView)findViewById(R.id.emailName);
					MesFra.EmailDisName(ctx, tv,apNotify,schoolId);
					
					// Example: text and e-mail both enabled, text typed, e-mail body empty. The
					// text check sets true, this line sets false, and the step is refused.
					if(list.ismEmail()){
						isMessageWrite = emailTv.length()>0;
					}
				}
				boolean isMsgTypeSelected = false;
				
				// checking text type
				String typeSelected = NotificationList.getInstance().getVoiceTypeSelection();
				EditText enterText = (EditText)findViewById(R.id.enterText);
				
				// With voice enabled but typeSelected null or not one of the three values,
				// isMessageWrite keeps whatever the text and e-mail checks gave.
				if(list.ismVoice())
				{
					if(typeSelected!=null)
					{
						if(typeSelected.equalsIgnoreCase("text"))
						{
							isMessageWrite = enterText.getText().toString().length()>0 ? true:false;    							
						}
						else if(typeSelected.equalsIgnoreCase("voice"))
						{
							isMessageWrite = list.getRecordID()!=null && list.getRecordID().length()>0 ? true:false;
						}
						else if(typeSelected.equalsIgnoreCase("record"))
						{
							// For "record", the recording counts only when recordedMessage could
							// open and read the file; it returns null otherwise.
							isMessageWrite = recordedMessage() != null;
						}
					}
						
				}				
				
				
				
				// A missing message type is reported before missing text. Only when both checks
				// pass does the recipients screen show, with the message screen as its back
				// target.
				isMsgTypeSelected = list.ismVoice() ||list.ismText()|| list.ismEmail() ? true: false;			
				if(!isMsgTypeSelected){
					_alert = new AlertDialog.Builder(SendNotifications.this);
					_alert.setMessage(R.string.no_option_selected_msg)
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {			
							onAlertOK(0);
						}
					});
					_alert.create().show();
				}
				else if(!isMessageWrite){
					_alert = new AlertDialog.Builder(SendNotifications.this);
					_alert.setMessage("Please enter the Message Text.")
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {			
							onAlertOK(0);
						}
					});
					_alert.create().show();
				}				
				else{			
					CurrentFragment = rFragmentView;
					lastFragment = messagefragment;
					fragmentTransaction.show(rFragmentView);
					fragmentTransaction.commit();
				}
				
				break;
			// With no history the message screen is the default. After lastFragment shows, the
			// pair moves one step back along message, recipients, contacts, send. Example: on the
			// send screen lastFragment is contactFragment; back shows contacts and sets
			// lastFragment to rFragmentView.
			case R.id.btnBack:
				if (lastFragment == null) {
					lastFragment = messagefragment;
				}
				fragmentTransaction.show(lastFragment);
				fragmentTransaction.commit();
				if (lastFragment == messagefragment) {
					lastFragment = messagefragment;
					CurrentFragment = lastFragment;
				} else if (lastFragment == rFragmentView) {
					// Leaving recipients with neither contacts nor students chosen also clears the
					// student-contact choice, so an unfinished recipient choice does not carry
					// over.
					if (NotificationList.getInstance().isContact() == false
							&& !NotificationList.getInstance().iscStudent()) {
						NotificationList.getInstance().setcStudentContact(false);
					}
					CurrentFragment = rFragmentView;
					lastFragment = messagefragment;
				} else if (lastFragment == contactFragment) {
					CurrentFragment = contactFragment;
					lastFragment = rFragmentView;
				} else if (lastFragment == sendFragment) {
					CurrentFragment = sendFragment;
					lastFragment = contactFragment;
				}

				break;

			// Back Message acts as a system back press only while the message screen is visible;
			// otherwise the click does nothing and the uncommitted hides are dropped.
			case R.id.btnBackMessage:
				if (messagefragment.isVisible()) {
					onBackPressed();
				}
				break;

			// Send asks for confirmation first. On Yes, the recipient choice decides whether a new
			// sendMessageTask runs or a dialog says what is missing; No calls onAlertOK(1).
			case R.id.btnSendMsg:
				try {
					_alertSend = new AlertDialog.Builder(SendNotifications.this);
					_alertSend.setTitle("Send Message");
					_alertSend.setMessage(R.string.send_message);
					_alertSend.setCancelable(false);
					_alertSend.setPositiveButton(getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try {
								
								NotificationList list = NotificationList.getInstance();						
																			
								
								// None of students, contacts or staff is chosen.
								if(!list.iscStudent() && !list.isContact() && !list.iscStaff()){
									
								 	_alert = new AlertDialog.Builder(SendNotifications.this);
									_alert.setMessage(R.string.no_recipient_selected)
									.setCancelable(false)
									.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface arg0, int arg1) {
											onAlertOK(0);
										}
									});
									_alert.create().show();
								}
								else if(list.iscStudentContact()){
						    	
						    		// With student contacts on, AllContacts and PrimaryContacts
						    		// send straight away, and RelationshipContacts needs at least
						    		// one chosen relationship. When neither holds, the send still
						    		// goes ahead if students themselves are chosen; only otherwise
						    		// does the relationship prompt appear.
						    		if(list.getRelationshipContactType().equalsIgnoreCase("AllContacts") || list.getRelationshipContactType().equalsIgnoreCase("PrimaryContacts")){
						    			
						    			mTask = new sendMessageTask();
										mTask.execute();						    			
						    		}
						    		else if(list.getRelationshipContactType().equalsIgnoreCase("RelationshipContacts")
						    				&& list.getSelRelationshipList()!=null && list.getSelRelationshipList().size()>0){
										
										mTask = new sendMessageTask();
										mTask.execute();
									}
					    			else if(list.iscStudent()){
										
										mTask = new sendMessageTask();
										mTask.execute();
									}
									else{											
										_alert = new AlertDialog.Builder(SendNotifications.this);
										_alert.setMessage("Please select at least one relationship by contacts.")
										.setCancelable(false)
										.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface arg0, int arg1) {
												onAlertOK(0);											
											}
										});
										
										_alert.create().show();
									}
								
								}		    	
								else{
									
									mTask = new sendMessageTask();
									mTask.execute();
								}
									
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						} // SEND
					});
					
					// Declining resets the send flags through onAlertOK(1), which also gives
					// _alertSend a cancel listener.
					_alertSend.setNegativeButton(getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							onAlertOK(1);
						}
					});

					_alertSend.create().show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			// The voice list shows alone; btnVoiceListhide hides it again and brings back the
			// message screen in one transaction.
			case R.id.btnVoiceList:
				fragmentTransaction.show(vListFragment);
				fragmentTransaction.commit();
				break;
			case R.id.btnVoiceListhide:
				fragmentTransaction.hide(vListFragment);
				fragmentTransaction.show(messagefragment);
				fragmentTransaction.commit();
				break;
			// Done returns to the recipients screen without touching the history fields.
			case R.id.btnDone:
				fragmentTransaction.show(rFragmentView);
				fragmentTransaction.commit();
				break;
			// Cancel shows the recipients screen and resets the history to the message screen; the
			// two println calls only log the current student selection.
			case R.id.btnCancel:
				ArrayList<Student> studentlist = NotificationList.getInstance()
						.getStudentlist();
				System.out.println(studentlist);
				ArrayList<Boolean> temppos = NotificationList.getInstance()
						.getSelStuPos();
				System.out.println(temppos);

				lastFragment = messagefragment;
				CurrentFragment = lastFragment;
				fragmentTransaction.show(rFragmentView);
				fragmentTransaction.commit();
				break;
			// Next has two meanings. On the contacts screen it moves to the send screen when any
			// recipient group is on; on any other screen it checks the recipients screen and moves
			// to contacts.
			case R.id.btnNext:
				NotificationList ilist = NotificationList.getInstance();
				if (contactFragment.isVisible()) {
					if (ilist.iscStudent() == false && ilist.isContact() == false
							&& ilist.iscStaff() == false) {
						_alert = new AlertDialog.Builder(SendNotifications.this);
						_alert.setMessage("Please select at least one option to send the message.")
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								onAlertOK(0);
							}
						});
						_alert.create().show();
					} else {
						CurrentFragment = sendFragment;
						lastFragment = contactFragment;
						fragmentTransaction.show(sendFragment);
						fragmentTransaction.commit();
					}
				} else {
					// bool is true only when some group has a usable choice. The student check
					// runs after the staff check and replaces its result. Example: all staff
					// chosen gives true, but grade students with no grades picked then sets it
					// back to false.
					ArrayList<String> tempGrades = ilist.getSelectedGrades();
					boolean bool = false;
					if (ilist.iscStaff()) {

						if (ilist.iscIndividualStaff()) {
							ArrayList<Boolean> tempStfPos = NotificationList
									.getInstance().getSelStaffPos();
							int count = 0;
							if (tempStfPos != null && tempStfPos.size() > 0) {
								// Counts true entries among the first NotifyStaffAdapter.sCount
								// positions of the staff selection list; one or more lets
								// individual staff pass.
								for (int i = 0; i < NotifyStaffAdapter.sCount; i++) {
									if (tempStfPos.get(i)) {
										count++;
									}
								}
							}
							if (count > 0) {
								bool = true;
							}
						} else {
							bool = true;
						}
					}

					if (ilist.iscStudentContact()) {
						if (ilist.iscGradesStudent()) {

							if (tempGrades != null && tempGrades.size() > 0) {
								bool = true;
							} else {
								bool = false;
							}

							// Grades are read again and the contact flag is turned on only when
							// some grade is picked, so grade mode with no grades also turns
							// contacts off.
							tempGrades = ilist.getSelectedGrades();

							if (tempGrades != null && tempGrades.size() > 0) {
								ilist.setContact(true);
							} else {
								ilist.setContact(false);
							}

						} else if (ilist.iscIndividualStudent()) {
							ArrayList<Boolean> tempStuPos = NotificationList
									.getInstance().getSelStuPos();
							int count = 0;
							if (tempStuPos != null && tempStuPos.size() > 0) {
								// Same count as for staff, over the first
								// NotifyStudentAdapter.sCount student positions; zero selected
								// students makes bool false.
								for (int i = 0; i < NotifyStudentAdapter.sCount; i++) {
									if (tempStuPos.get(i)) {
										count++;
									}
								}
							}
							bool = count > 0;
						}
					}

					// A passing check moves to contacts with recipients as the back target; a
					// failing one shows a prompt and commits nothing.
					if (bool) {

						CurrentFragment = contactFragment;
						lastFragment = rFragmentView;
						fragmentTransaction.show(contactFragment);
						fragmentTransaction.commit();
					} else {
						_alert = new AlertDialog.Builder(SendNotifications.this);
						_alert.setMessage("Please select at least one option to send the notification.")
						.setCancelable(false)
						.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								onAlertOK(0);
							}
						});
						_alert.create().show();
					}
				}

				break;
			}
		}

	}

	/**
	 * The options menu is built by menuManager, created at the start of onCreate.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuManager.setMenu(this, menu);
		return true;
	}

	/*
	 * Called whenever we call invalidateOptionsMenu()
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mDrawerLayout.isDrawerOpen(mDrawerList);
		// These four items hide on every invalidate, including each drawer open and close; the
		// drawer offers the same actions.
		menu.findItem(R.id.itemSettings).setVisible(false);
		menu.findItem(R.id.itemSignout).setVisible(false);
		menu.findItem(R.id.itemSyncAll).setVisible(false);
		menu.findItem(R.id.itemSync).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Every option item goes to the drawer toggle, which handles the home button; its return value
	 * tells the framework whether the item was consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return mDrawerToggle.onOptionsItemSelected(item);
	}

	/**
	 * Any confirmation other than sync-all clears signedIn and sends a "kill" broadcast. For
	 * sync-all, confirm goes back to 0 first so a later dialog does not inherit it, and
	 * checkUserValidity starts the sync.
	 */
	@Override
	public void onConfirm() {
		if (confirm != SYNC_ALL)
		{
			signedIn = false;
			sendBroadcast(new Intent("kill"));

		} else {
			confirm = 0;
			checkUserValidity();
		}
	}

	/**
	 * Cancelling any confirm dialog forgets which action it was about.
	 */
	@Override
	protected void onCancel() {
		confirm = 0;
	}

	/**
	 * Full-screen translucent dialog with no title that the user cannot dismiss; each task shows
	 * one in onPreExecute and dismisses it in onPostExecute.
	 */
	protected Dialog getTransparentProgressDialog() {
		Dialog dialog = new Dialog(SendNotifications.this, android.R.style.Theme_Translucent);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.custom_progress_dialog);
		dialog.setCancelable(false);
		return dialog;
	}

	// Students

	private class LoadStudentsTask extends AsyncTask<String, Void, String> {

		Dialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = getTransparentProgressDialog();
			progressDialog.show();
		}

		/**
		 * Reloads students off the main thread: user type "A" (case ignored) gets students of the
		 * selected grades, any other type gets the current school's teacher list. onPostExecute
		 * puts the result in a new NotifyStudentAdapter and passes it to RecipientsFrag.
		 */
		@Override
		protected String doInBackground(String... params) {
			// The old list is emptied before loading, so students is null if the load throws.
			clearStudents();
			try {
				if (userType.equalsIgnoreCase("A")) {
					students = Student.getStudentsForAdminApnotify(
							getBaseContext(), NotificationList.getInstance()
									.getSelectedGrades());
				} else {
					students = Student.getStudentsForTeacher(getBaseContext(),
							Utility.getCurrentSchoolId(SendNotifications.this));
				}
			} catch (ADPException e) {
				e.printStackTrace();
			}
			// indexStudents is refilled only with a non-empty result; a null or empty load leaves
			// it empty.
			indexStudents.clear();
			if (students != null && students.size() > 0)
				indexStudents.addAll(students);

			return "";
		}

		@Override
		protected void onPostExecute(String s) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			ListView lview;

			lview = (ListView) findViewById(R.id.recipientListStudent);
			lview.setAdapter(new NotifyStudentAdapter(getApplicationContext(),
					R.layout.recipientlistitemstudent, students, studentCallBack));
			try {
				RecipientsFrag recFragment = ((RecipientsFrag) getSupportFragmentManager()
						.findFragmentById(R.id.indiviualFragment));
				// RecipientsFrag gets the same list as the adapter; a failed lookup or cast is
				// caught and printed.
				recFragment.loadStudentFromGrade(students);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads all staff into staffs and indexStaffs in the background; onPostExecute only dismisses
	 * the progress dialog and logs both lists.
	 */
	private class LoadStaffTask extends AsyncTask<String, Void, String> {

		Dialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = getTransparentProgressDialog();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			clearStaff();

			try {
				staffs = Staff.getStaff(SendNotifications.this);
			} catch (ADPException e) {
				e.printStackTrace();
			}
			indexStaffs.clear();
			if (staffs != null && staffs.size() > 0)
				indexStaffs.addAll(staffs);

			return "";
		}

		@Override
		protected void onPostExecute(String s) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			for (int i = 0; i < staffs.size(); i++)
				System.out.println("STAFFS:" + staffs.get(i));
			for (int i = 0; i < indexStaffs.size(); i++)
				System.out.println("STAFFS:A:" + indexStaffs.get(i));

		}
	}

	/**
	 * Runs one send. onPreExecute clears the outcome flags and job IDs on the main thread,
	 * doInBackground resolves recipients and posts the orders, and onPostExecute turns the flags
	 * into one dialog.
	 */
	private class sendMessageTask extends AsyncTask<String, Void, String> {

		Dialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isSent = false;
			isNoRecipients = false;
			isUserError = false;
			isException = false;
			isUrlError = false;
			emailSent = "";
			textSent = "";
			voiceSent = "";
			progressDialog = getTransparentProgressDialog();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// students and staffs become fresh empty lists, so a group that is not chosen adds
			// nothing when sendMessage reads these fields.
			ArrayList<Contact> contacts = new ArrayList<Contact>();
			students = new ArrayList<Student>();
			staffs = new ArrayList<Staff>();
			try {
				NotificationList list = NotificationList.getInstance();
				// Students: individual mode takes the hand-picked list, grade mode loads students
				// for the selected grades, and grade mode with no grades flags no recipients.
				if (NotificationList.getInstance().iscStudent()) {
					if (list.iscIndividualStudent()) {
						students = list.getStudentlist();
					} else {
						ArrayList<String> selectedGrades = list.getSelectedGrades();
						if (selectedGrades != null && selectedGrades.size() > 0) {
							students = Student.getStudentsForAdminApnotify(getBaseContext(), selectedGrades);
						} else {
							prepareLooper();
							isNoRecipients = true;
						}
					}
				}
				// Staff: individual mode takes the picked list; otherwise all staff load, and an
				// empty or null result flags no recipients.
				if (NotificationList.getInstance().iscStaff()) {
					if (list.iscIndividualStaff()) {
						staffs = list.getStafflist();
					} else {
						staffs = Staff.getStaff(SendNotifications.this);
						if (staffs == null || staffs.size() == 0) {
							prepareLooper();
							isNoRecipients = true;
						}
					}
				}
				// Contacts come from students the same way: the picked students, or all students
				// of the selected grades, go to contactSendersList, which also stores them as the
				// selected contacts.
				if (NotificationList.getInstance().isContact()) {
					if (list.iscIndividualStudent()) {
						ArrayList<Student> studentlist = list.getStudentlist();
						contacts = contactSendersList(ctx, studentlist);
					} else {
						ArrayList<String> selectedGrades = list.getSelectedGrades();
						if (selectedGrades != null && selectedGrades.size() > 0) {
							ArrayList<Student> gradeStudents = Student.getStudentsForAdminApnotify(getBaseContext(), selectedGrades);
							contacts = contactSendersList(ctx, gradeStudents);
						} else {
							prepareLooper();
							isNoRecipients = true;
						}
					}
				}
				// APNotify is read again for the current school so the send uses the latest stored
				// messages and server settings.
				apNotify = APNotify.getAPDetails(ctx, Utility.getCurrentSchoolId(SendNotifications.this));
				sendMessage(apNotify, students, staffs, contacts);
				System.out.println("STEP 1");
			} catch (ADPException e) {
				e.printStackTrace();
			}
			// The index copies are refilled from whatever the send resolved, and an empty or null
			// result leaves them empty.
			indexStudents.clear();
			if (students != null && students.size() > 0)
				indexStudents.addAll(students);
			indexStaffs.clear();
			if (staffs != null && staffs.size() > 0)
				indexStaffs.addAll(staffs);
			// After a URL or user error the alternate URL is probed. doInBackground is called
			// directly here, on this thread, so isAlternateConnecting is already set when
			// onPostExecute reads it.
			if ((isUrlError || isUserError) && apNotify != null) {
				new testURLConnection().doInBackground(apNotify.getAltUrl());
			}

			return "";
		}

		@Override
		protected void onPostExecute(String s) {
			System.out.println("STEP 8");
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// clear the saved message drafts
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(SendNotifications.this).edit();
			editor.putString("textmsg", "");
			editor.putString("voicetxtmsg", "");
			editor.putString("emailmsg", "");
			editor.putString("emailmsgsub", "");
			editor.putString("emailmsgsign", "");
			editor.putString("emailmsgname", "");
			editor.apply();
			editor.apply();

			// Exactly one dialog shows, chosen by the first flag set in the order isSent,
			// isNoRecipients, isUrlError, isUserError, isException; with none set the no-records
			// warning shows. A success on one channel therefore hides a no-recipient result on
			// another.
			_alert = new AlertDialog.Builder(SendNotifications.this);
			if (isSent) {
				String msg = "";
				// Lines are joined with a blank line between them in text, voice, e-mail order.
				// Example: voiceSent "7" alone gives only the voice line, with no leading blank
				// line.
				if (textSent.length() > 0) {
					msg = "Text message has been submitted successfully as Job ID: #" + textSent;
				}
				if (voiceSent.length() > 0) {
					if (msg.length() > 0) {
						msg = msg + "\n\nVoice message has been submitted successfully as Job ID: #" + voiceSent;
					} else {
						msg = "Voice message has been submitted successfully as Job ID: #" + voiceSent;
					}
				}
				if (emailSent.length() > 0) {
					if (msg.length() > 0) {
						msg = msg + "\n\nE-Mail message has been submitted successfully as Job ID: #" + emailSent;
					} else {
						msg = "E-Mail message has been submitted successfully as Job ID: #" + emailSent;
					}
				}
				_alert.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onAlertOK(0);
					}
				});

				// After a success the message fields and type checks on screen are cleared, to
				// match the drafts cleared in preferences above.
				EditText textMessage = (EditText) findViewById(R.id.enterTextMessage);
				EditText voiceText = (EditText) findViewById(R.id.enterText);
				EditText emailName = (EditText) findViewById(R.id.emailName);
				EditText emailSubject = (EditText) findViewById(R.id.emailSubject);
				EditText emailText = (EditText) findViewById(R.id.emailText);
				TextView emailSignature = (TextView) findViewById(R.id.emailSignature);
				TextView voiceFileText = (TextView) findViewById(R.id.selectVoiceFileText);
				textMessage.setText("");
				voiceText.setText("");
				emailName.setText("");
				emailSubject.setText("");
				emailText.setText("");
				emailSignature.setText("");
				voiceFileText.setText("");

				// Unchecking the three type boxes and the voice selection means the next send
				// needs a type chosen again.
				CheckBox textCheck = (CheckBox) findViewById(R.id.texttypeCheck);
				CheckBox voiceCheck = (CheckBox) findViewById(R.id.voicetypeCheck);
				CheckBox emailCheck = (CheckBox) findViewById(R.id.emailtypeCheck);
				RadioButton selectVoice = (RadioButton) findViewById(R.id.radioSelectVoice);
				textCheck.setChecked(false);
				voiceCheck.setChecked(false);
				emailCheck.setChecked(false);
				selectVoice.setChecked(false);
			} else if (isNoRecipients) {
				_alert.setTitle("WARNING");
				_alert.setMessage(R.string.no_records_found)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onAlertOK(0);
					}
				});
			} else if (isUrlError) {
				String msg = getResources().getString(R.string.error_url_apnotify);
				if (apNotify != null) {
					if (isAlternateConnecting) {
						msg = msg + "\n\nNotification Service Alternate URL is used: " + apNotify.getAltUrl();
					}
				}
				_alert.setTitle("WARNING");
				_alert.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onAlertOK(0);
					}
				});
			} else if (isUserError) {
				String msg = getResources().getString(R.string.error_user_apnotify);
				if (apNotify != null) {
					if (isAlternateConnecting) {
						msg = msg + "\n\nNotification Service Alternate URL is used: " + apNotify.getAltUrl();
					}
				}
				_alert.setTitle("WARNING");
				_alert.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onAlertOK(0);
					}
				});
			} else if (isException) {
				_alert.setTitle("UNEXPECTED ERROR");
				_alert.setMessage(exception)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onAlertOK(0);
					}
				});
			} else {
				_alert.setTitle("WARNING");
				_alert.setMessage(R.string.no_records_found)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						onAlertOK(0);
					}
				});
			}
			_alert.create().show();
			// Selected contacts are dropped after every send, whatever the result, so the next
			// send resolves contacts again.
			NotificationList.getInstance().setSelectedContacts(null);
		}
	}

	/**
	 * Drops each student's image name and list slot before nulling the list, then asks for garbage
	 * collection; on any exception the list is still set to null.
	 */
	private void clearStudents() {
		try {

			if (students != null) {
				for (int i = 0; i < students.size(); i++) {
					students.get(i).setImageName(null);
					students.set(i, null);
				}
				students = null;
			}
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			students = null;
		}
	}

	/**
	 * Empties every slot, nulls the list and asks for garbage collection; a null list only gets
	 * the gc request.
	 */
	private void clearStaff() {

		if (staffs != null) {
			for (int i = 0; i < staffs.size(); i++) {
				staffs.set(i, null);
			}
			staffs = null;
		}
		System.gc();
	}

	/**
	 * The boolean is passed on to StudentsService unchanged, with this activity as its download
	 * callback.
	 */
	protected void downloadStudentsInfo(boolean updteTime) {
		new StudentsService(SendNotifications.this, updteTime).execute(SendNotifications.this);
	}

	/**
	 * Each finished download reports its action here, and the matching branch starts the next one,
	 * so a sync runs one download at a time. Several branches first clear cached codes, ids or
	 * guids of the data just downloaded. The "notification" action leads to updateSyncTime, whose
	 * result refreshes the message screen.
	 */
	@Override
	public void onSuccess(String response, String action) {
		// An answer of exactly "Y" goes on to the active-year check; any other answer cancels the
		// alarms and kills the app.
		if (action.equals(CheckMobileDeviceActiveService.DEVICEACTIVE)) {
			if ("Y".equals(response)) {
				checkActiveYearChange();
			} else {
				Utility.cancelAlarms(this);
				try {
					killApp();
				} catch (ADPException e) {
					e.printStackTrace();
				}
			}
		} else if (action.equals("schoolsettings")) {

			// School settings clear the current school before module settings are updated and
			// manager settings are downloaded.
			School.clearCurrentSchool();
			updateModuleSettings();
			downloadManagerSettings();

		} else if (action.equals("managersettings"))

		{
			downloadSchoolsInfo(false);
		}

		else if (action.equals("school")) {
			downloadStudentsInfo(false);
		}

		else if (action.equals("student")) {
			// Student ids and guids are cleared once the student download reports, before staff
			// download starts.
			Student.clearIdsAndGuids();
			downloadStaffs(false);
		}

		else if (action.equals(StaffService.STAFFS)) {
			// Staff codes, guids and ids are cleared once the staff download reports, before the
			// next check runs.
			Staff.clearStaffCodes();
			Staff.clearStaffGuids();
			Staff.clearStaffIds();
			downloadDBCheck(true);
		}

		else if (action.equals(StaffFieldDataService.STAFFFIELDVALUES)) {
			downloadATCheck(true);
		}

		else if (action.equals("dbfields")) {
			downloadStudentFieldValuesCheck(false);
		}

		else if (action.equals(GetStudentsFieldDataService.STUDENTFIELDVALUES)) {

			downloadContactsCheck();

		}

		else if (action.equals(RelationsService.RELATIONS)) {
			downloadContactFields(true);
		}

		else if (action.equals("getcontactfield")) {
			downloadStudentContactsCheck(!studentsUpdated);
		}

		else if (action.equals("getcontactfielddata")) {

			// Contact field data leads to staff field data only when dbSettings has staff field
			// ids. When they are null or blank the staff field step is skipped and downloadATCheck
			// runs, the same step that follows staff field data.
			if (dbSettings.getSelectedStaffFieldIDs() == null
					|| "".equals(dbSettings.getSelectedStaffFieldIDs().trim()))
				downloadATCheck(true);
			else
				downloadStaffFieldsData(false);

		}

		else if (action.equals("attendancecodes")) {
			downloadStudentAttendanceInfo(!studentsUpdated);
		}

		else if (action.equals("student_attendance")) {
			downloadStaffAttendanceInfo(true);
		}

		else if (action.equals("staff_attendance")) {
			downloadRCCheck(true);
		}

		else if (action.equals("coursemarkingperiods")) {
			MarkingPeriod.clearCourseMarkingPeriods();
			downloadSectionInfo(!staffUpdated);
		}

		else if (action.equals("section_info")) {
			Section.clearSectionInfoIds();
			downloadSectionGradesInfo(false);
		} else if (action.equals("sectiongrades")) {
			downloadSkillMarkingPeriodsCheck(true);
		} else if (action.equals("skillmarkingperiods")) {
			MarkingPeriod.clearSkillMarkingPeriods();
			downloadSkillsInfoCheck(true);
		} else if (action.equals("rcskills")) {
			downloadSkillGrades(false);
		} else if (action.equals("rcskillgrades")) {
			downloadNarrativesCheck(!studentsUpdated
					&& !sectionsUpdated);
		}

		else if (action.equals("narratives")) {
			downloadRCCommentsCheck(true);
		} else if (action.equals("rccomments")) {
			downloadSCCheck(false);
		}

		else if (action.equals("rotationdetail")) {
			Rotation.clearRotations();
			downloadRotationDays(false);
		}

		else if (action.equals(RotationDaysService.ROTATIONDAYS)) {
			RotationDays.clearRotationDays();
			downloadScheduleTimes(false);
		}

		else if (action.equals("getscheduletimes")) {
			ScheduleTime.clearScheduleTimes();
			downloadSchedulesCheck(false);
		}

		else if (action.equals(SectionSchedulesService.SCHEDULES)) {
			downloadDSCheck(true);
		}

		else if (action.equals("disciplinecodes")) {
			Incident.clearIncidentCodes();

			downloadStudentIncidents(true);
		}

		else if (action.equals("studentincidents")) {
			uploadIncidentsCheck();
		}

		else if (action.equals("notification")) {
			updateSyncTime();
		}

		else if (action.equals(UpdateLastSyncTimeService.UPDATESYNCTIME)) {
			// The final step calls the message fragment's onResume directly, so it reloads after
			// the sync without a lifecycle change.
			System.out.println("UI Reloaded");			
			messagefragment = getSupportFragmentManager().findFragmentById(
					R.id.msgFragment);
			messagefragment.onResume();

		}
		
		else if(action.equals("writeincidentdata")) {
			downloadSectionDetailsCheck();
		}

	}

	/**
	 * Builds the grade filter: items are availableGrades, and an item starts checked when
	 * filteredGrades has a case-insensitive match. Example: available [K, 1, 2] with filtered
	 * ["k"] gives checks [true, false, false]. The answer comes back through onMultiSelect.
	 */
	protected void showFilterForAdmin() {

		String[] items = new String[availableGrades.size()];
		items = availableGrades.toArray(items);
		boolean[] checkedItems = new boolean[availableGrades.size()];
		for (int i = 0; i < filteredGrades.size(); i++) {
			String grade = filteredGrades.get(i);
			for (int j = 0; j < availableGrades.size(); j++) {
				if (grade.equalsIgnoreCase(availableGrades.get(j))) {
					checkedItems[j] = true;
					break;
				}
			}
		}

		showMultipleChoiceItems(items, checkedItems,
				getResources().getString(R.string.grade_level), false);
	}

	@Override
	public void onFailure(Exception e, String action) {
	}

	/**
	 * Counts checked entries: [true, false, true] gives 2, and an empty array gives 0.
	 */
	@Override
	public int getCountofSelections(boolean[] checkedItems) {
		int selected = 0;
		for (int i = 0; i < checkedItems.length; i++) {
			if (checkedItems[i]) {
				selected += 1;
			}
		}
		return selected;
	}

	/**
	 * Posts the text to alertViewHandler so the dialog is built on the handler's thread, which
	 * lets code running off the main thread call this.
	 */
	@SuppressLint("HandlerLeak")
	public void DisplayAlert(String msg) {
		final Message message = Message.obtain(alertViewHandler);
		message.obj = msg;
		alertViewHandler.sendMessage(message);
	}

	/**
	 * Reuses _alert when one exists, so its earlier title stays; only a newly made builder gets
	 * the WARNING title.
	 */
	private Handler alertViewHandler = new Handler() {
		public void handleMessage(Message msg) {
			final String message = (String) msg.obj;
			if (_alert == null) {
				_alert = new AlertDialog.Builder(SendNotifications.this);
				_alert.setTitle("WARNING");
			}
			_alert.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					onAlertOK(0);
				}
			});
			_alert.create().show();
		}
	};

	/**
	 * Clears all send flags, isAlternateConnecting and the job IDs so the next send starts clean,
	 * then gives the builder named by index a cancel listener.
	 */
	@Override
	public void onAlertOK(int index) {
		isSent=false;
		isNoRecipients=false;
		isUserError=false;
		isException=false;
		isUrlError=false;
		isAlternateConnecting=false;
		emailSent="";
		textSent="";
		voiceSent="";
		// 0 is for dialogs built with _alert, 1 for the send confirmation in _alertSend; any other
		// index only clears the flags.
		switch(index)
		{
			case 0:
				_alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    		
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    				dialog.dismiss();	    			
	    			}
	    		});
	    		break;
			case 1:
				_alertSend.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    		
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    				dialog.dismiss();	    			
	    			}
				});
				break;
		}
	}

	/**
	 * Rebuilds filteredGrades from the checks by position, stores it as the selected grades and
	 * reloads students. Example: checks [false, true] over [K, 1] leave filteredGrades as [1].
	 */
	@Override
	public void onMultiSelect(String[] items, boolean[] checkedItems) {
		filteredGrades.clear();
		for (int i = 0; i < checkedItems.length; i++) {
			if (checkedItems[i]) {
				filteredGrades.add(availableGrades.get(i));
			}
		}

		try {
			RecipientsFrag recFragment = ((RecipientsFrag) getSupportFragmentManager()
					.findFragmentById(R.id.indiviualFragment));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The same list object becomes the selected grades, so LoadStudentsTask reads the new
		// filter when it asks NotificationList.
		NotificationList.getInstance().setSelectedGrades(filteredGrades);

		try {
			getStudentsData();
		} catch (ADPException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Only starts LoadStudentsTask; the result arrives later in its onPostExecute.
	 */
	private void getStudentsData() throws ADPException {

		new LoadStudentsTask().execute();

	}

	/**
	 * For each enabled type, collects the recipient lists that sendMsgList stored in
	 * NotificationList, keeps only the kinds the channel settings allow, and merges them through a
	 * HashSet so a map with the same entries appears once. The merged list becomes CSV and then
	 * the channel's XML order. A type with nothing to send flags no recipients but does not stop
	 * the other types.
	 */
	public void sendMessage(APNotify apNotify,
			ArrayList<Student> clist, ArrayList<Staff> stafflist,
			ArrayList<Contact> tcontlist) {
		System.out.println("STEP 2");
		sendMsgList(apNotify, clist, stafflist, tcontlist);
		// the channel preferences (APNotify_Specs) that sendMsgList has just loaded decide which
		// numbers and addresses each channel takes
		ApSpecs spec = ApSpecs.getInstance();
		System.out.println("STEP 3");
		try {
			
			// Text uses mobile numbers only, from students, staff and contacts.
			if(NotificationList.getInstance().ismText()){
				Set<HashMap<String, String>> textSet = new HashSet<HashMap<String, String>>();
				
				if(NotificationList.getInstance().iscStudent()){
					// A chosen student group with no resolved students flags no recipients for
					// this type.
					boolean isSty = (students!=null) & (students.size()>0)  ? true:false;
					if(isSty){
						ArrayList<HashMap<String, String>> textlist = NotificationList.getInstance().getStudentMobile();
						if(textlist!=null && spec.isStuTextMobile()){
							textSet.addAll(textlist);
						}
					}
					else{
						prepareLooper();
						isNoRecipients=true;
					}						
				}
				
				if(NotificationList.getInstance().iscStaff()){
					boolean isStf = (staffs!=null) & (staffs.size()>0)  ? true:false;
					if(isStf){
						ArrayList<HashMap<String, String>> textlist = NotificationList.getInstance().getStaffMobile();
						if(textlist!=null && spec.isStfTextMobile()){
							textSet.addAll(textlist);
						}
					}
					else{
						prepareLooper();
						isNoRecipients=true;
					}						
				}
				
				if(NotificationList.getInstance().isContact()){
					ArrayList<HashMap<String, String>> textlist = NotificationList.getInstance().getContactMobile();
					if(textlist!=null && spec.isCnctTextMobile()){
						textSet.addAll(textlist);
					}
				}
				
				// The CSV goes out only with two or more lines, the header and at least one
				// recipient. Example: "PhoneNumber,Name\n5551234567,S1\n" has two newlines, so
				// nCount is 2 and textXml runs; a header alone gives 1.
				if(textSet.size()>0){
					ArrayList<HashMap<String, String>> textlist = new ArrayList<HashMap<String, String>>(textSet);
					
					// International schools go through sendersListInternational, which adds the
					// phone prefix; others keep only 10-digit numbers.
					String csvString = isInternationalSchool() ? sendersListInternational(textlist, "text"): sendersListNotInternational(textlist, "text");
					// count the CSV lines (header plus recipients)
					int nCount = 0, index=0;	    			
	    			// Counts newlines by searching again from just past each one found; indexOf
	    			// gives -1 once none remain, which ends the loop.
	    			while (index != -1){
	    				index = csvString.indexOf("\n", index);
	    				if(index!=-1){
	    					nCount++;
	    					index++;
	    				}
	    			}
					System.out.println("CHAZ:"+nCount);
					if(NotificationList.getInstance().ismText() && csvString.length()!=0 &&  nCount >=2){
						
						textXml(csvString);
					}
				}
				else{
					prepareLooper();
					isNoRecipients=true;
				}					
					System.out.println("STEP 4");
				}
			
			// Voice takes mobile and home numbers for students and staff, and mobile, office and
			// home numbers for contacts, each kind only when its channel setting is on.
			if(NotificationList.getInstance().ismVoice()){
				Set<HashMap<String, String>> voiceSet = new HashSet<HashMap<String, String>>();
				
				if(NotificationList.getInstance().iscStudent()){
					boolean isSty = (students!=null) & (students.size()>0)  ? true:false;
					if(isSty){
						ArrayList<HashMap<String, String>> textlist = NotificationList.getInstance().getStudentMobile();
						ArrayList<HashMap<String, String>> homelist = NotificationList.getInstance().getStudentHomePhone();
						if(textlist!=null && spec.isStuVoiceMobile()){
							voiceSet.addAll(textlist);
						}
						
						if(homelist!=null && spec.isStuVoiceHome()){
							voiceSet.addAll(homelist);
						}
					}
					else{
						prepareLooper();
						isNoRecipients=true;
					}
					
				}
				
				if(NotificationList.getInstance().iscStaff()){
					boolean isStf = (staffs!=null) & (staffs.size()>0)  ? true:false;
					if(isStf){
						ArrayList<HashMap<String, String>> textlist = NotificationList.getInstance().getStaffMobile();
						ArrayList<HashMap<String, String>> homelist = NotificationList.getInstance().getStaffHomePhone();
						if(textlist!=null && spec.isStfVoiceMobile()){
							voiceSet.addAll(textlist);
						}
							
						if(homelist!=null && spec.isStfVoiceHome()){
							voiceSet.addAll(homelist);
						}
					}
					else{
						prepareLooper();
						isNoRecipients=true;
					}					
				}
				
				if(NotificationList.getInstance().isContact()){
					ArrayList<HashMap<String, String>> textlist = NotificationList.getInstance().getContactMobile();
					ArrayList<HashMap<String, String>> offlist = NotificationList.getInstance().getContactOfficePhone();
					ArrayList<HashMap<String, String>> altlist = NotificationList.getInstance().getContactHomePhone();
					if(textlist!=null && spec.isCnctVoiceMobile()){
						voiceSet.addAll(textlist);
					}
						
					if(offlist!=null && spec.isCnctVoicePhone()){
						voiceSet.addAll(offlist);
					}
						
					if(altlist!=null && spec.isCnctVoiceHome()){
						voiceSet.addAll(altlist);
					}
				}
				
				if(voiceSet.size()>0){
					ArrayList<HashMap<String, String>> voicelist = new ArrayList<HashMap<String, String>>(voiceSet);					
					// Voice numbers are formatted with type "text", so the CSV header is
					// PhoneNumber, the same as for text.
					String csvString = isInternationalSchool() ? sendersListInternational(voicelist, "text"): sendersListNotInternational(voicelist, "text");
					int nCount = 0, index=0;	    			
	    			while (index != -1){
	    				index = csvString.indexOf("\n", index);
	    				if(index!=-1){
	    					nCount++;
	    					index++;
	    				}
	    			}
					System.out.println("CHAZ:"+nCount);
					if(NotificationList.getInstance().ismVoice() && csvString.length()!=0 &&  nCount >=2){						
						voiceXml(csvString);
					}
				}
				else{
					prepareLooper();
					isNoRecipients=true;
				}
				System.out.println("STEP 4");

			}
			// E-mail takes the primary student address, the office and own staff addresses, and
			// the primary and alternate contact addresses, each only when its setting is on.
			if(NotificationList.getInstance().ismEmail()){
				
				Set<HashMap<String, String>> emailSet = new HashSet<HashMap<String, String>>();
				
				if(NotificationList.getInstance().iscStudent()){
					ArrayList<HashMap<String, String>> studentEmailList = NotificationList.getInstance().getStudentEmail();
					
					if(studentEmailList!=null && spec.isStuEmailPrimary()){
						emailSet.addAll(studentEmailList);
					}
				}
					
				if(NotificationList.getInstance().iscStaff()){
					ArrayList<HashMap<String, String>> staffEmailOfficeList = NotificationList.getInstance().getStaffEmailOffice();
					ArrayList<HashMap<String, String>> staffEmailOwnList = NotificationList.getInstance().getStaffEmailOwn();
					
					if(staffEmailOfficeList!=null && spec.isStfEmailPrimary()){
						emailSet.addAll(staffEmailOfficeList);
					}
						
					if(staffEmailOwnList!=null && spec.isStfEmailAlternate()){
						emailSet.addAll(staffEmailOwnList);
					}
				}
					
				if(NotificationList.getInstance().isContact()){
					ArrayList<HashMap<String, String>> contactEmailPrimary = NotificationList.getInstance().getContactEmailPrimary();
					ArrayList<HashMap<String, String>> contactEmailAlternate = NotificationList.getInstance().getContactEmailAlternate();
					
					if(contactEmailPrimary!=null && spec.isCnctEmailPrimary()){
						emailSet.addAll(contactEmailPrimary);
					}
						
					if(contactEmailAlternate!=null && spec.isCnctEmailAlternate()){
						emailSet.addAll(contactEmailAlternate);
					}
				}
				if(emailSet.size()>0){
										
					ArrayList<HashMap<String, String>> emailList = new ArrayList<HashMap<String, String>>(emailSet);
					
					// Addresses skip the phone checks; only empty values are dropped.
					String csvString = sendersListEmail(emailList, "email");
					int nCount = 0, index=0;	    			
	    			while (index != -1){
	    				index = csvString.indexOf("\n", index);
	    				if(index!=-1){
	    					nCount++;
	    					index++;
	    				}
	    			}
					System.out.println("CHAZ:"+nCount);
					
					// E-mail needs only the line count. With fewer than two lines it flags no
					// recipients even when the set was not empty, for example when every address
					// was blank. A posted e-mail order clears a no-recipient flag set earlier by
					// text or voice.
					if(NotificationList.getInstance().ismEmail() && nCount >=2){	
						emailXml(csvString);
						isNoRecipients=false;
					}
					else{
						prepareLooper();
						isNoRecipients=true;	
					}					
				}
				else{
					prepareLooper();
					isNoRecipients=true;
				}					
			}
		} catch (Exception e) {
			// Any exception while building the orders marks the send as having no recipients, the
			// case onPostExecute checks second.
			prepareLooper();
			isNoRecipients=true;
			e.printStackTrace();
		}

	}

	/**
	 * Loads the numbers and addresses of the chosen recipients into NotificationList, one list per
	 * kind. The flags checked below are read from msgEmail, the ApSpecs loaded with type "email".
	 * Any exception is caught and printed, leaving the lists loaded so far in place.
	 */
	public void sendMsgList(APNotify apNotify,
			ArrayList<Student> clist, ArrayList<Staff> stafflist,
			ArrayList<Contact> tcontlist) {
		try {
			Field field = new Field();
			ApSpecs msgText = ApSpecs.getTextMsgType(SendNotifications.this,
					"text");
			ApSpecs msgVoice = ApSpecs.getVoiceMsgType(SendNotifications.this,
					"voice");
			ApSpecs msgEmail = ApSpecs.getEmailMsgType(SendNotifications.this,
					"email");
			
			// Students: a null list or an unchosen student group skips this whole part.
			if (clist != null && NotificationList.getInstance().iscStudent()) {
				if (msgEmail.isStuTextMobile() || msgEmail.isStuVoiceMobile()) {
					
					String mobilefieldIDstring = apNotify.getStuMobileFld();
					if(mobilefieldIDstring!=null){
						// Field ids from APNotify are offset by 20 before lookup: a stored id of
						// "3" queries field "23". A null mobile field id skips the student mobile
						// lookup.
						int mobilefieldID = Integer.parseInt(mobilefieldIDstring)+20;				
						ArrayList<HashMap<String, String>> studentMobile = field.getStudentFieldValues(clist, SendNotifications.this, String.valueOf(mobilefieldID));
						NotificationList.getInstance().setStudentMobile(studentMobile);
					}	
					
				}
				
				// Home phone parses its field id without a null check, unlike mobile above.
				if (msgEmail.isStuVoiceHome()) {
					String phonefieldIDstring = apNotify.getStuPhoneFld();
					int phonefieldID = Integer.parseInt(phonefieldIDstring)+20;
					ArrayList<HashMap<String, String>> studentHomePhone = field.getStudentFieldValues(clist, SendNotifications.this, String.valueOf(phonefieldID));
					NotificationList.getInstance().setStudentHomePhone(studentHomePhone);
				}

		    	if(msgEmail.isStuEmailPrimary()){
		    		String emailfieldIDstring = apNotify.getStuEmailFld();
		    		int emailFieldID = Integer.parseInt(emailfieldIDstring)+20;
			    	ArrayList<HashMap<String, String>> studentEmail = field.getStudentFieldValues(clist, SendNotifications.this, String.valueOf(emailFieldID));
			    	NotificationList.getInstance().setStudentEmail(studentEmail);
		    	}
			}
			
		    // Staff lists are looked up the same way, with the office address from the school
		    // e-mail field and the alternate from the own e-mail field.
		    if(stafflist!=null && NotificationList.getInstance().iscStaff()){
		    	if(msgEmail.isStfTextMobile() || msgEmail.isStfVoiceMobile()){
		    		String mobilefieldIDstring = apNotify.getStfMobileFld();
		    		int mobilefieldID = Integer.parseInt(mobilefieldIDstring)+20;
			    	ArrayList<HashMap<String, String>> staffMobile = field.getStaffFieldValues(stafflist, SendNotifications.this, String.valueOf(mobilefieldID));
			    	NotificationList.getInstance().setStaffMobile(staffMobile);
		    	}
		    	
		    	if(msgEmail.isStfVoiceHome()){
		    		String phonefieldIDstring = apNotify.getStfPhoneFld();
		    		if(phonefieldIDstring!=null){
		    			int phonefieldID = Integer.parseInt(phonefieldIDstring)+20;
		    			ArrayList<HashMap<String, String>> staffHomePhone = field.getStaffFieldValues(stafflist, SendNotifications.this, String.valueOf(phonefieldID));
		    			NotificationList.getInstance().setStaffHomePhone(staffHomePhone);
		    		}
		    	}
		    	
		    	if(msgEmail.isStfEmailPrimary()){
		    		String emailfieldIDstring = apNotify.getStfSchEmailFld();
		    		int emailfieldID = Integer.parseInt(emailfieldIDstring)+20;
			    	ArrayList<HashMap<String, String>> staffEmailOffice = field.getStaffFieldValues(stafflist, SendNotifications.this, String.valueOf(emailfieldID));
			    	NotificationList.getInstance().setStaffEmailOffice(staffEmailOffice);
		    	}
		    	
		    	if(msgEmail.isStfEmailAlternate()){
		    		String emailfieldIDstring = apNotify.getStfOwnEmailFld();
		    		int emailfieldID = Integer.parseInt(emailfieldIDstring)+20;
			    	ArrayList<HashMap<String, String>> staffEmailOwn = field.getStaffFieldValues(stafflist, SendNotifications.this, String.valueOf(emailfieldID));
			    	NotificationList.getInstance().setStaffEmailOwn(staffEmailOwn);
		    	}
		    }
		    
		    // Contact values come from getSelectedContacts, which contactSendersList sets;
		    // tcontlist only has to be non-null.
		    if(tcontlist!=null && NotificationList.getInstance().isContact()){
		    	ArrayList<Contact>  selContacts = NotificationList.getInstance().getSelectedContacts();
				if(selContacts!=null && NotificationList.getInstance().isContact()){
					
					ContactFieldGlobal fieldTextMobile = new ContactFieldGlobal();
					if(msgEmail.isCnctTextMobile() || msgEmail.isCnctVoiceMobile()){
						
						// Each selected contact's guid becomes a contact id with app id 1, and
						// those ids, as strings, are queried by field key, here "22_Mobile".
						ArrayList<String> idList = new ArrayList<String>();
						
						for(int i=0;i<selContacts.size();i++){
			    	    	int appId = 1;
			    	    	String guid = selContacts.get(i).getGuid();
			    	    	Contact lView = selContacts.get(i);
			    	    	long Enroll = Contact.getContactId(SendNotifications.this, guid, appId);
			    	    	idList.add(Long.toString(Enroll));
			    	    }
						
			    		// The mobile list serves both text and voice, which is why either setting
			    		// loads it.
			    		ArrayList<HashMap<String, String>> contactMobile = fieldTextMobile.getContactFieldValues(idList, SendNotifications.this,"22_Mobile");
		    			NotificationList.getInstance().setContactMobile(contactMobile);
					}
					
					if(msgEmail.isCnctVoiceHome()){
						ArrayList<String> idList = new ArrayList<String>();
						
						for(int i=0;i<selContacts.size();i++){
			    	    	int appId = 1;
			    	    	String guid = selContacts.get(i).getGuid();
			    	    	Contact lView = selContacts.get(i);
			    	    	long Enroll = Contact.getContactId(SendNotifications.this, guid, appId);
			    	    	idList.add(Long.toString(Enroll));
			    	    }
						
				    	ArrayList<HashMap<String, String>> contactHomePhone = fieldTextMobile.getContactFieldValues(idList, SendNotifications.this,"22_HomePhone");
		    			NotificationList.getInstance().setContactHomePhone(contactHomePhone);
					}		    		
		    		
				    if(msgEmail.isCnctVoicePhone()){
				    	ArrayList<String> idList = new ArrayList<String>();
						
						for(int i=0;i<selContacts.size();i++){
			    	    	int appId = 1;
			    	    	String guid = selContacts.get(i).getGuid();
			    	    	Contact lView = selContacts.get(i);
			    	    	long Enroll = Contact.getContactId(SendNotifications.this, guid, appId);
			    	    	idList.add(Long.toString(Enroll));
			    	    }
						
			    		ArrayList<HashMap<String, String>> contactOfficePhone = fieldTextMobile.getContactFieldValues(idList, SendNotifications.this,"22_OfficePhone");
			    		NotificationList.getInstance().setContactOfficePhone(contactOfficePhone);
					}
						
					if(msgEmail.isCnctEmailPrimary()){
						
						ArrayList<String> idList = new ArrayList<String>();
						
						for(int i=0;i<selContacts.size();i++){
			    	    	int appId = 1;
			    	    	String guid = selContacts.get(i).getGuid();
			    	    	Contact lView = selContacts.get(i);
			    	    	long Enroll = Contact.getContactId(SendNotifications.this, guid, appId);
			    	    	idList.add(Long.toString(Enroll));
			    	    }
						
			    		ArrayList<HashMap<String, String>> contactEmailPrimary = fieldTextMobile.getContactFieldValues(idList, SendNotifications.this,"25_HomeEmail");
			    		NotificationList.getInstance().setContactEmailPrimary(contactEmailPrimary);
					}
						
					if(msgEmail.isCnctEmailAlternate()){
						ArrayList<String> idList = new ArrayList<String>();
						
						for(int i=0;i<selContacts.size();i++){
			    	    	int appId = 1;
			    	    	String guid = selContacts.get(i).getGuid();
			    	    	Contact lView = selContacts.get(i);
			    	    	long Enroll = Contact.getContactId(SendNotifications.this, guid, appId);
			    	    	idList.add(Long.toString(Enroll));
			    	    }
						
			    		ArrayList<HashMap<String, String>> contactEmailAlternate = fieldTextMobile.getContactFieldValues(idList, SendNotifications.this,"25_OfficeEmail");
			    		NotificationList.getInstance().setContactEmailAlternate(contactEmailAlternate);
					}
				}
		    }
	    }catch (Exception e) {
			e.printStackTrace();
		}	    
	}

	/**
	 * Returns the phone prefix for international schools, with a leading + replaced by 011: "+44"
	 * becomes "01144". Other schools get an empty prefix.
	 */
	public String getPrefix()	{
		apNotify = APNotify.getAPDetails(SendNotifications.this,Utility.getCurrentSchoolId(this));
		String prefix ="";
		if(isInternationalSchool()){
			prefix = apNotify.getPhonePrefix();
			// Only the first character is checked; a prefix without + is used as stored.
			if(prefix!=null && prefix.length()>0 && prefix.charAt(0)=='+'){
				String code = apNotify.getPhonePrefix();
				prefix = code.replaceFirst("\\+", "011");
			}
	    }
		else{
			prefix="";
		}
		return  prefix;
	}
	/**
	 * Reads APNotify again on every call and is true only when the international flag is "1", case
	 * ignored.
	 */
	public boolean isInternationalSchool() {
		apNotify = APNotify.getAPDetails(SendNotifications.this,
				Utility.getCurrentSchoolId(this));
		String intSchool = apNotify.getIntSchool();
		return intSchool.equalsIgnoreCase("1")?true:false;
	}
	/**
	 * Writes a CSV with a header chosen by Msgtype, then one line per map entry: value first, key
	 * as the Name column. Commas are removed from the value, and an entry is kept only when the
	 * value has exactly 10 digits.
	 */
	public String sendersListNotInternational(ArrayList<HashMap<String, String>> alist, String Msgtype) {
		
		String  headerText = "" ;
		
		if(Msgtype.equalsIgnoreCase("email")){
			headerText = "EmailAddress" + "," + "Name" + "\n";
		}
		else if(Msgtype.equalsIgnoreCase("text")){
			headerText = "PhoneNumber" + "," + "Name" + "\n";
		}
		else{
			headerText = "PhoneNumber" + "," + "Name" + "\n";			
		}
		
		for (int i = 0; i < alist.size(); i++) {
			HashMap<String, String> hMap = new HashMap<String, String>();
			hMap = alist.get(i);
			Iterator<String> itr= hMap.keySet().iterator();
			while(itr.hasNext()){
				String key ="";
				try{
					key = itr.next();
				}
				catch(Exception eval){
					eval.printStackTrace();
				}
				
				// Removing commas keeps a value from adding a column to its CSV line.
				String value = hMap.get(key).replace(",", "");
				String filteredValue = value.replaceAll("\\D+","");
				// Example: "(555) 123-4567" has 10 digits and is written as typed, punctuation
				// included; "1 555 123 4567" has 11 and is dropped.
				if(filteredValue.length()>0 && filteredValue.length()==10) {
					
					// A leading + becomes 011 and everything but digits is removed: "+555 123
					// 4567" becomes "0115551234567".
					if(value.charAt(0)=='+'){
	                    String code = value;
	                    value = code.replaceFirst(Pattern.quote(String.valueOf(value.charAt(0))), "011");
	                    value = value.replaceAll("\\D+","");                    
					}
					headerText = headerText + value + "," + key + "\n";
				}
				
			}			
		}
		return headerText;
	}

	/**
	 * Same layout for e-mail addresses. Commas are removed from the address and turned into
	 * semicolons in the name, so neither adds a column: a key "Last, First" is written as "Last;
	 * First". Empty addresses are skipped.
	 */
	public String sendersListEmail(ArrayList<HashMap<String, String>> alist,String Msgtype) {
		
		String  headerText = "" ;
		
		if(Msgtype.equalsIgnoreCase("email")){
			headerText = "EmailAddress" + "," + "Name" + "\n";
		}
		else if(Msgtype.equalsIgnoreCase("text")){
			headerText = "PhoneNumber" + "," + "Name" + "\n";
		}
		else{
			headerText = "PhoneNumber" + "," + "Name" + "\n";			
		}
		
		for (int i = 0; i < alist.size(); i++) {
			HashMap<String, String> hMap = new HashMap<String, String>();
			hMap = alist.get(i);
			
			Set<String> stuSet = hMap.keySet(); // Key
			Iterator<String> value = stuSet.iterator();

			while (value.hasNext()) {
				String key = value.next();
				String valueOf = hMap.get(key).replace(",", "");
				key = key.replace(",", ";");
				if(valueOf.length()>0){
					headerText = headerText + valueOf + "," + key + "\n";
				}
			}
		}
		return headerText;
	}

	/**
	 * International form: any value with at least one digit is kept. A value starting with + has
	 * its first run of non-digits replaced by 011 and then keeps only digits; any other value gets
	 * the school prefix in front as typed. Any exception returns the CSV built so far.
	 */
	public String sendersListInternational(ArrayList<HashMap<String, String>> alist, String Msgtype){
		String  headerText = "" ;
		
		try {
			if(Msgtype.equalsIgnoreCase("email")){
				headerText = "EmailAddress" + "," + "Name" + "\n";
			}
			else if(Msgtype.equalsIgnoreCase("text")){
				headerText = "PhoneNumber" + "," + "Name" + "\n";
			}
			else{
				headerText = "PhoneNumber" + "," + "Name" + "\n";			
			}
			
			// The literal text "null" from settings counts as no prefix.
			String prefix = getPrefix();
			prefix = (prefix!=null && !prefix.equalsIgnoreCase("null")) ? prefix:"";
						
			for (int i = 0; i < alist.size(); i++) {
				HashMap<String, String> hMap = new HashMap<String, String>();
				hMap = alist.get(i);
				
				Set<String> stuSet = hMap.keySet(); // Key
				Iterator<String> value = stuSet.iterator();
				while (value.hasNext()) {
					String key = value.next();
					String valueOf = hMap.get(key).replace(",", "");
					String filteredValue =  valueOf.replaceAll("\\D+","");
					if(filteredValue.length()>0) {
						
						// Example: "+12 345" becomes "01112 345" and then "01112345".
						if(valueOf.charAt(0)=='+'){
		                    String code = valueOf;
		                    valueOf = code.replaceFirst("\\D"+String.valueOf(valueOf.charAt(0)), "011");
		                    valueOf = valueOf.replaceAll("\\D+","");                    
						}
						else{
							// Example: prefix "01144" and value "2079460000" give
							// "011442079460000"; spaces or dashes in the value are kept.
							valueOf = prefix + valueOf;
						}						
						
						headerText = headerText + valueOf + "," + key + "\n";
					}
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	    
		
		return headerText;
	}

	/**
	 * Turns students into contacts. Students whose household id value is non-empty are kept, and
	 * contacts are gathered per student through a HashSet so the same contact appears once. The
	 * relationship type picks primary contacts, contacts of chosen relationships, or contacts of
	 * every relationship set up in demographics; the contact type picks household, non-household
	 * or both. The result is stored as the selected contacts.
	 */
	public ArrayList<Contact> contactSendersList(Context context,ArrayList<Student> alist) {
		ArrayList<String> slist = new ArrayList<String>();
		ArrayList<Student> tstudentlist = new ArrayList<Student>();
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		if (NotificationList.getInstance().isContact()) {
			// A student whose household id value is empty adds no contacts.
			for (int i = 0; i < alist.size(); i++) {
				String housVal = alist.get(i).getHouseholdIds();
				if (housVal.length() > 0) {
					slist.add(housVal);
					tstudentlist.add(alist.get(i));
				}
			}

			// Primary mode replaces the selected contacts with the new set only.
			if (NotificationList.getInstance().getRelationshipContactType().equalsIgnoreCase("PrimaryContacts")) {
				System.out.println("Primary contacts");
				if (NotificationList.getInstance().getContactType().equalsIgnoreCase("HouseHoldIds")) {
					Set<Contact> tContactSet = new HashSet<Contact>();
					for (int i = 0; i < tstudentlist.size(); i++) {
						tContactSet.addAll(Contact.getPrimaryConatcts(tstudentlist.get(i), context,"HouseHoldIds"));
					}
					contacts = new ArrayList<Contact>(tContactSet);
					NotificationList.getInstance().setSelectedContacts(contacts);
				} else if (NotificationList.getInstance().getContactType().equalsIgnoreCase("NonHouseHoldIds")) {
					Set<Contact> tContactSet = new HashSet<Contact>();
					for (int i = 0; i < tstudentlist.size(); i++) {
						tContactSet.addAll(Contact.getPrimaryConatcts(tstudentlist.get(i), context, "NonHouseHoldIds"));
					}
					contacts = new ArrayList<Contact>(tContactSet);
					NotificationList.getInstance().setSelectedContacts(contacts);
				} else {
					Set<Contact> tContactSet = new HashSet<Contact>();
					for (int i = 0; i < tstudentlist.size(); i++) {
						tContactSet.addAll(Contact.getPrimaryConatcts(tstudentlist.get(i), context,"BothIds"));
					}
					contacts = new ArrayList<Contact>(tContactSet);
					NotificationList.getInstance().setSelectedContacts(contacts);
				}
				
				
			} else if (NotificationList.getInstance().getRelationshipContactType().equalsIgnoreCase("RelationshipContacts")) {
				// Relationship mode needs a non-null relationship list; when it is null, no
				// contacts are looked up and the list stays empty.
				List<String> relshipList = NotificationList.getInstance()
						.getSelRelationshipList();
				// result stays null when the list is empty, and that null is what the lookups
				// receive.
				String result = null;
				if (relshipList != null) {
					if (relshipList.size() > 0) {
						relshipList.toString().replace("[", "").replace("]", "")
								.replace(", ", ",");
						// Builds a quoted list for the lookup: ["A", "B"] prints as "[A, B]",
						// which becomes "'A','B'".
						result = relshipList.toString().replace("[", "'")
								.replace("]", "'").replace(", ", "','");
					}
					if (NotificationList.getInstance().getContactType()
							.equalsIgnoreCase("HouseHoldIds")) {
						Set<Contact> tContactSet = new HashSet<Contact>();
						for (int i = 0; i < tstudentlist.size(); i++) {

							tContactSet.addAll(Contact
									.getContactsHouseHoldIds(tstudentlist.get(i),
											context, "HouseHoldIds", result));
						}
						contacts = new ArrayList<Contact>(tContactSet);
						// In relationship modes contacts already selected are added after the new
						// ones, without removing duplicates.
						ArrayList<Contact> tselcontacts = NotificationList.getInstance().getSelectedContacts();
						if(tselcontacts!=null){
							contacts.addAll(tselcontacts);
						}
						NotificationList.getInstance().setSelectedContacts(contacts);
					} else if (NotificationList.getInstance().getContactType().equalsIgnoreCase("NonHouseHoldIds")) {
						Set<Contact> tContactSet = new HashSet<Contact>();

						for (int i = 0; i < tstudentlist.size(); i++) {
							tContactSet.addAll(Contact.getContactsHouseHoldIds(tstudentlist.get(i), context, "NonHouseHoldIds", result));
						}
						contacts = new ArrayList<Contact>(tContactSet);
						ArrayList<Contact> tselcontacts = NotificationList.getInstance().getSelectedContacts();
						if(tselcontacts!=null){
							contacts.addAll(tselcontacts);
						}
						NotificationList.getInstance().setSelectedContacts(contacts);
					} else {
						Set<Contact> tContactSet = new HashSet<Contact>();
						for (int i = 0; i < tstudentlist.size(); i++) {
							tContactSet.addAll(Contact.getContactsHouseHoldIds(tstudentlist.get(i), context, "BothIds", result));
						}
						contacts = new ArrayList<Contact>(tContactSet);
						ArrayList<Contact> tselcontacts = NotificationList.getInstance().getSelectedContacts();
						if(tselcontacts!=null){
							contacts.addAll(tselcontacts);
						}
						NotificationList.getInstance().setSelectedContacts(contacts);
					}
				}
			} else {
				
				// With any other relationship type, all relationship names from demographics are
				// quoted the same way.
				List<Relation> relationList = DemographicsSettings.getRelationsApnotify(context);
				ArrayList<String> relslistStrings = new ArrayList<String>();
				if (relationList != null && relationList.size() > 0) {
					for (int i = 0; i < relationList.size(); i++) {
						relslistStrings.add(relationList.get(i).getName());
					}
				}
				
				String result = null;
				
				if (relslistStrings.size() > 0) {
					relslistStrings.toString().replace("[", "").replace("]", "").replace(", ", ",");
					result = relslistStrings.toString().replace("[", "'").replace("]", "'").replace(", ", "','");
				}
				
				if (NotificationList.getInstance().getContactType().equalsIgnoreCase("HouseHoldIds")) {
					Set<Contact> tContactSet = new HashSet<Contact>();
					for (int i = 0; i < tstudentlist.size(); i++) {
						tContactSet.addAll(Contact.getContactsHouseHoldIds(tstudentlist.get(i), context, "HouseHoldIds", result));
					}
					contacts = new ArrayList<Contact>(tContactSet);
					ArrayList<Contact> tselcontacts = NotificationList.getInstance().getSelectedContacts();
					if(tselcontacts!=null){
						contacts.addAll(tselcontacts);
					}
					NotificationList.getInstance().setSelectedContacts(contacts);
				} else if (NotificationList.getInstance().getContactType().equalsIgnoreCase("NonHouseHoldIds")) {
					Set<Contact> tContactSet = new HashSet<Contact>();

					for (int i = 0; i < tstudentlist.size(); i++) {
						tContactSet.addAll(Contact.getContactsHouseHoldIds(tstudentlist.get(i), context,"NonHouseHoldIds", result));
					}
					contacts = new ArrayList<Contact>(tContactSet);
					ArrayList<Contact> tselcontacts = NotificationList.getInstance().getSelectedContacts();
					if(tselcontacts!=null){
						contacts.addAll(tselcontacts);
					}
					NotificationList.getInstance().setSelectedContacts(contacts);
				} else {
					Set<Contact> tContactSet = new HashSet<Contact>();
					for (int i = 0; i < tstudentlist.size(); i++) {
						tContactSet.addAll(Contact.getContactsHouseHoldIds(tstudentlist.get(i), context,"BothIds", result));
					}
					contacts = new ArrayList<Contact>(tContactSet);
					ArrayList<Contact> tselcontacts = NotificationList.getInstance().getSelectedContacts();

					if(tselcontacts!=null){
						contacts.addAll(tselcontacts);
					}
					NotificationList.getInstance().setSelectedContacts(contacts);
				}
			}

		} else {
			// With contacts not chosen, no recipients is flagged and the empty list is returned.
			prepareLooper();
			isNoRecipients=true;
		}
		return contacts;
	}

	/**
	 * Builds and posts an SMS order of type "ML" from the recipient CSV.
	 */
	public void textXml(String recipients)
	{	
		System.out.println("STEP 5");
		apNotify = APNotify.getAPDetails(SendNotifications.this,Utility.getCurrentSchoolId(this));
		try {
	           
			// Sets the process-wide default time zone to America/New_York before the formatters
			// are made, so Date, Time and the list name all use that zone.
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			TimeZone timeZone = TimeZone.getDefault();
			Date todaysDate = new Date();
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");	    	
			String date = dateFormat.format(todaysDate);
			
			dateFormat = new SimpleDateFormat("HH:mm");
			String time = dateFormat.format(todaysDate);

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	 
			// root elements
			Document doc = docBuilder.newDocument();
			// The order is one Orders root holding one Order; its children are added in the
			// sequence they appear below.
			Element rootElement = doc.createElement("Orders");
			doc.appendChild(rootElement);
	 
			// Order element
			Element order = doc.createElement("Order");
			rootElement.appendChild(order);
			order.setAttribute("Type","ML");												
			
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(SendNotifications.this);
			String username = sharedPreferences.getString("username", "");
		
			// Project element
			Element project = doc.createElement("Project");
			order.appendChild(project);
			project.appendChild(doc.createTextNode("SMS"+ " " + date + " " + time + " " + username));
			
			Element billCode = doc.createElement("BillCode");
			order.appendChild(billCode);
			
	 	   // The bill code keeps this literal when the school lookup throws.
	 	   String billCodeStr = "123456";
	 	   try {
	 		   
	 		  billCodeStr = School.getSchoolRights(
	 				   getApplicationContext(),Utility.getCurrentSchoolId(getApplicationContext()))
	 					.getSchool_no();
			} catch (ADPException e) {
				e.printStackTrace();
			}
			billCode.appendChild(doc.createTextNode(billCodeStr));
										
			// date element
	    	Element datenode = doc.createElement("Date");
			order.appendChild(datenode);
			datenode.appendChild(doc.createTextNode(date));	
			
			// time element
	    	Element timenode = doc.createElement("Time");
			order.appendChild(timenode);
			timenode.appendChild(doc.createTextNode(time));
			
	    	Element shortCode = doc.createElement("ShortCode");
	    	order.appendChild(shortCode);
	    	shortCode.appendChild(doc.createTextNode(apNotify.getDIDShortcode()));
	    	
	    	Element stoptime = doc.createElement("StopTime");
	    	order.appendChild(stoptime);
	    	stoptime.appendChild(doc.createTextNode("23:50"));
	    		    	
	    	// restart element
			Element restart = doc.createElement("Restart");
			order.appendChild(restart);
			restart.appendChild(doc.createTextNode("No"));
			
			// restart time element
			Element restarttime = doc.createElement("RestartTime");
			order.appendChild(restarttime);
			restarttime.appendChild(doc.createTextNode(""));
			    	
			    	// In this pattern "mm" and "ss" are minute and second, and the trailing "m"
			    	// and "s" repeat them unpadded: at 09:05:07 the time part reads 09050757.
			    	DateFormat dateF = new SimpleDateFormat("yyyyMMddHHmmssms");					    			
				Date listNametodaysDate = new Date();
				String listName = dateF.format(listNametodaysDate);
			    	
				// List name
				Element listnameNode = doc.createElement("ListName");
				order.appendChild(listnameNode);
		    	listnameNode.appendChild(doc.createTextNode(listName+"_"+username+"_"+"Text.csv"));
		    	
			    // list binary
			    Element listbinaryNode = doc.createElement("ListBinary");
				order.appendChild(listbinaryNode);
				String listOfNos = recipients;
			    // The CSV travels base64-encoded inside ListBinary.
			    listbinaryNode.appendChild(doc.createTextNode(base64Val(listOfNos)));
			    									
			   
			    Element smsHeader = doc.createElement("SMSHeader");
			    order.appendChild(smsHeader);
			    smsHeader.appendChild(doc.createTextNode("PhoneNumber"));						        			
			        						        				        								       
				Element listID = doc.createElement("ListID");
				order.appendChild(listID);
		    	listID.appendChild(doc.createTextNode(""));
		    	
		    	Element messageID = doc.createElement("MessageID");
				order.appendChild(messageID);
		    	messageID.appendChild(doc.createTextNode(""));
		    	
		    	Element dedup = doc.createElement("Dedup");
				order.appendChild(dedup);
				dedup.appendChild(doc.createTextNode("Yes"));
			    			        					        				        				
				Element messageFile = doc.createElement("MessageFile");
				order.appendChild(messageFile);
				messageFile.appendChild(doc.createTextNode(""));
				    	
				// message text
				String msgBytes= apNotify.getTextMsg().replaceAll("&", "and").toString();
						
				// "&" in the stored message becomes "and" above; a message that is exactly one
				// newline becomes a single space.
				if(msgBytes.equalsIgnoreCase("\n")){
					msgBytes = " ";
				}
						
				Element messageBinary = doc.createElement("Message");
				// The message goes into a CDATA section, so other markup characters are not
				// escaped.
				CDATASection textMsg = doc.createCDATASection(msgBytes); // Text message
				order.appendChild(messageBinary);
				messageBinary.appendChild(textMsg);
				
				Element overType = doc.createElement("OverType");
				order.appendChild(overType);
				overType.appendChild(doc.createTextNode("multiple"));
				
				Element proofs = doc.createElement("Proofs");
				order.appendChild(proofs);
						
				Element proof = doc.createElement("Proof");
				proofs.appendChild(proof);
				proof.appendChild(doc.createTextNode(""));
				    	    				    			
				Element autoLaunch = doc.createElement("AutoLaunch");
				order.appendChild(autoLaunch);
				autoLaunch.appendChild(doc.createTextNode("Yes"));
				    			
						    			
				// write the content into an xml string
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				// Transformer stays null if configuration fails; the transform below is then not
				// guarded.
				Transformer transformer = null;
				try {
					transformer = transformerFactory.newTransformer();
				} catch (TransformerConfigurationException e) {
					e.printStackTrace();
				}
				DOMSource doutput = new DOMSource(doc.getDocumentElement());
				ByteArrayOutputStream aStream1 = new ByteArrayOutputStream();
				StreamResult rotfilestreamResult = new StreamResult(aStream1);
	 
				try {
					transformer.transform(doutput, rotfilestreamResult);
				} catch (TransformerException e) {
					e.printStackTrace();
				} 
	 
				// The serialized order is held in memory and sent as the XMLPost form value.
				String xmlString = aStream1.toString();
				
				// The UTF-8 declaration is removed, so the post starts at the Orders element.
				xmlString = xmlString.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
				// An empty message stops the post and sets the prompt as an unexpected-error text.
				int msgLength =msgBytes.length();
				if(msgLength==0){
					isException=true;
					isNoRecipients=false;
					isUserError=false;
					exception ="Please enter the Message Text.";
				}
				else{
					postData(xmlString, "Text", recipients);
				}		    			   	
			    			
			 	    	
		} catch (DOMException e1) {
			e1.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds and posts a voice order of type "VL": call settings, caller id, recipient CSV, empty
	 * hot keys and two Document entries whose content depends on the voice type.
	 */
	public void voiceXml(String recipients)
	{
		apNotify = APNotify.getAPDetails(SendNotifications.this,Utility.getCurrentSchoolId(this));
        try {
           
 
    		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    		TimeZone timeZone = TimeZone.getDefault();
    		Date todaysDate = new Date();
    		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");	    	
    		String date = dateFormat.format(todaysDate);
    		
    		dateFormat = new SimpleDateFormat("HH:mm");
    		String time = dateFormat.format(todaysDate);
 
    		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
 
    		// root elements
    		Document doc = docBuilder.newDocument();
    		Element rootElement = doc.createElement("Orders");
    		doc.appendChild(rootElement);
 
    		// Order element
    		Element order = doc.createElement("Order");
    		rootElement.appendChild(order);
    		// Uses the same time zone, project, bill code, date and time steps as textXml.
    		order.setAttribute("Type","VL");
    		
    		
    		SharedPreferences sharedPreferences = PreferenceManager
    				.getDefaultSharedPreferences(SendNotifications.this);
    		String username = sharedPreferences.getString("username", "");
    	
       	// Project element
       	Element project = doc.createElement("Project");
   		order.appendChild(project);
   		project.appendChild(doc.createTextNode("Voice Message"+ " " + date + " " + time + " " + username));
    	
	   	Element billCode = doc.createElement("BillCode");
		order.appendChild(billCode);
		
 	   String billCodeStr = "123456";
 	   try {
 		  billCodeStr = School.getSchoolRights(
 				   getApplicationContext(),Utility.getCurrentSchoolId(getApplicationContext()))
 					.getSchool_no();
		} catch (ADPException e) {
			e.printStackTrace();
		}
		billCode.appendChild(doc.createTextNode(billCodeStr));
	

		// date element
    	Element datenode = doc.createElement("Date");
		order.appendChild(datenode);
		datenode.appendChild(doc.createTextNode(date));	
		
		// time element
    	Element timenode = doc.createElement("Time");
		order.appendChild(timenode);
		timenode.appendChild(doc.createTextNode(time));
    	
    	Element stoptime = doc.createElement("StopTime");
    	order.appendChild(stoptime);
    	stoptime.appendChild(doc.createTextNode("23:50"));
		
    	// restart element
		Element restart = doc.createElement("Restart");
		order.appendChild(restart);
		restart.appendChild(doc.createTextNode("No"));
		
		// restart time element
		Element restarttime = doc.createElement("RestartTime");
		order.appendChild(restarttime);
		// Unlike textXml, RestartTime is set to the same value as StopTime.
		restarttime.appendChild(doc.createTextNode("23:50"));
		
// Redials	    	
    	Element redial = doc.createElement("NumberOfRedials");
    	order.appendChild(redial);
    	redial.appendChild(doc.createTextNode("0"));    	
	    	
// Resends	    	
    	Element resends = doc.createElement("NumberOfResends");
    	order.appendChild(resends);
    	resends.appendChild(doc.createTextNode("0"));
    	
// Resend Interval	    	
    	Element resnedInterval = doc.createElement("ResendInterval");
    	order.appendChild(resnedInterval);
    	resnedInterval.appendChild(doc.createTextNode("Immediate"));
    	
// Caller ID
    	
    	Element callerId = doc.createElement("CallerID");
    	order.appendChild(callerId);
    	String strPhone = apNotify.getCallerID();
    	// The caller id keeps digits only: "(555) 123-4567" becomes "5551234567".
    	strPhone = strPhone.replaceAll("\\D+","");
    	callerId.appendChild(doc.createTextNode(strPhone));    	

// List ID    			    	
    	Element listID = doc.createElement("ListID");
    	order.appendChild(listID);
    	listID.appendChild(doc.createTextNode(""));
    			// List name
    			    			    		
	    	Element listnameNode = doc.createElement("ListName");
    		order.appendChild(listnameNode);
	    	
			DateFormat dateF = new SimpleDateFormat("yyyyMMddHHmmssms");					    			
			Date listNametodaysDate = new Date();
			String listName = dateF.format(listNametodaysDate);
    				    	
    		listnameNode.appendChild(doc.createTextNode(listName+"_"+username+"_"+"Voice.csv"));
    				    	
    			    // list binary
    		Element listbinaryNode = doc.createElement("ListBinary");
    		order.appendChild(listbinaryNode);
    		String listOfNos = recipients;
    		// The CSV is base64-encoded the same way as for text.
    		listbinaryNode.appendChild(doc.createTextNode(base64Val(listOfNos)));
    			    									
    			    //List header
    		Element voiceHeader = doc.createElement("VoiceHeader");
    		order.appendChild(voiceHeader);
    		voiceHeader.appendChild(doc.createTextNode("PhoneNumber"));		
  			    			        			
//Hot Keys 	    	
    		
    		Element hotOne = doc.createElement("HotOne");
    		order.appendChild(hotOne);
    		hotOne.appendChild(doc.createTextNode(""));
    	    	
    		Element hotTwo = doc.createElement("HotTwo");
    		order.appendChild(hotTwo);
    		hotTwo.appendChild(doc.createTextNode(""));
    	    	
    		Element hotThree = doc.createElement("HotThree");
    		order.appendChild(hotThree);
    		hotThree.appendChild(doc.createTextNode(""));
    	    	
    		Element hotFour = doc.createElement("HotFour");
    		order.appendChild(hotFour);
    		hotFour.appendChild(doc.createTextNode(""));
    		
    		Element hotFive = doc.createElement("HotFive");
    		order.appendChild(hotFive);
    		hotFive.appendChild(doc.createTextNode(""));
    		
    		Element hotSix = doc.createElement("HotSix");
    		order.appendChild(hotSix);
    		hotSix.appendChild(doc.createTextNode(""));
    		
    		Element hotSeven = doc.createElement("HotSeven");
    		order.appendChild(hotSeven);
    		hotSeven.appendChild(doc.createTextNode(""));
    		
    		Element hotEight = doc.createElement("HotEight");
    		order.appendChild(hotEight);
    		hotEight.appendChild(doc.createTextNode(""));
    		
    		Element hotNine = doc.createElement("HotNine");
    		order.appendChild(hotNine);
    		hotNine.appendChild(doc.createTextNode(""));
    		
    		Element hotZero = doc.createElement("HotZero");
    		order.appendChild(hotZero);
    		hotZero.appendChild(doc.createTextNode(""));
    		
    		Element hotStar = doc.createElement("HotStar");
    		order.appendChild(hotStar);
    		hotStar.appendChild(doc.createTextNode(""));
    		
    		Element hotPound = doc.createElement("HotPound");
    		order.appendChild(hotPound);
    		hotPound.appendChild(doc.createTextNode(""));
    		
    		
// autolaunch	    	
    		Element autoLaunch = doc.createElement("AutoLaunch");
    		order.appendChild(autoLaunch);
    		autoLaunch.appendChild(doc.createTextNode("Yes"));
    			
// thrtype	    	
    		Element thrtype = doc.createElement("ThrType");
    		order.appendChild(thrtype);
    		thrtype.appendChild(doc.createTextNode(""));
    			
// thrnum	    	
    		Element thrnum = doc.createElement("ThrNum");
    		order.appendChild(thrnum);
    		thrnum.appendChild(doc.createTextNode(""));
// Document	    	
    		Element documents = doc.createElement("Documents");
    		order.appendChild(documents);
    				
    		Element doc1 = doc.createElement("Document");
    		documents.appendChild(doc1);
    			 
    			
    		Element doc1type = doc.createElement("DocumentType");
    		doc1.appendChild(doc1type);
    		doc1type.appendChild(doc.createTextNode("Live"));
    	    				    	
    	    String  messagedate = "";
    	    String filename = "_"+"Message.txt";
    	    String documentid = "";
    	    String docName = "_"+"Live.txt";
	    	    
		    String textVoice = NotificationList.getInstance().getVoiceTypeSelection();
		    
		    // "text" sends the voice text base64-encoded; "voice" sends only the stored recording
		    // id, with empty names and content; "record" sends the recording file's base64; any
		    // other value is treated as "text". With no selection both documents keep "_Live.txt"
		    // and "_Message.txt" and empty content.
		    if(textVoice!=null){
				if(textVoice.equalsIgnoreCase("text")){
					documentid = "";
					filename = listName+"_"+username+"_"+"Message.txt";
					messagedate = base64Val(apNotify.getVoiceMsg());
					docName = listName+"_"+username+"_"+"Live.txt";
				}
				else if(textVoice.equalsIgnoreCase("voice"))	{
					// The recording id from NotificationList becomes the DocumentID of both
					// documents.
					documentid = NotificationList.getInstance().getRecordID();
					filename="";
					messagedate = "";
					docName = "";
							    	   	        	
				}
				else if(textVoice.equalsIgnoreCase("record"))	{
					messagedate = recordedMessage();
					filename = listName+"_"+username+"_"+"Message.txt";
					documentid = "";
					docName = listName+"_"+username+"_"+"Live.txt";
				}
				else{
					messagedate = base64Val(apNotify.getVoiceMsg());
					docName = listName+"_"+username+"_"+"Live.txt";
					filename = listName+"_"+username+"_"+"Message.txt";
					documentid = "";
				}
		    }
		    
	    	    	    						    	
    		// Both documents get the same id and content; they differ only in type and name.
    		Element doc1id = doc.createElement("DocumentID");
    		doc1.appendChild(doc1id);
    		doc1id.appendChild(doc.createTextNode(documentid));
    			    				 
    		Element doc1name = doc.createElement("DocumentName");
			doc1.appendChild(doc1name);
    		doc1name.appendChild(doc.createTextNode(docName));
    			    	
    		Element doc1binary = doc.createElement("DocumentBinary");
    		doc1.appendChild(doc1binary);
    		doc1binary.appendChild(doc.createTextNode(messagedate));
    			    	    			    			    			    
// Document 2
    		Element doc2 = doc.createElement("Document");
    		documents.appendChild(doc2);
		    	
    		Element doc2type = doc.createElement("DocumentType");
    		doc2.appendChild(doc2type);
    		doc2type.appendChild(doc.createTextNode("Message"));
		    	
    		Element doc2id = doc.createElement("DocumentID");
    		doc2.appendChild(doc2id);
    		doc2id.appendChild(doc.createTextNode(documentid));
    					    				 
    		Element doc2name = doc.createElement("DocumentName");
		    doc2.appendChild(doc2name);
			doc2name.appendChild(doc.createTextNode(filename));
					    	
			Element doc2binary = doc.createElement("DocumentBinary");
			doc2.appendChild(doc2binary);
			doc2binary.appendChild(doc.createTextNode(messagedate));       			    			    			
			    			    			
    			// write the content into an xml string
    			TransformerFactory transformerFactory = TransformerFactory.newInstance();
    			Transformer transformer = null;
    			try {
    				transformer = transformerFactory.newTransformer();
    			} catch (TransformerConfigurationException e) {
    				e.printStackTrace();
    			}
    			DOMSource doutput = new DOMSource(doc.getDocumentElement());
    			ByteArrayOutputStream aStream1 = new ByteArrayOutputStream();
    			StreamResult rotfilestreamResult = new StreamResult(aStream1);
 
    			try {
    				transformer.transform(doutput, rotfilestreamResult);
    			} catch (TransformerException e) {
    				e.printStackTrace();
    			} 
 
    			// The order is printed in full and, unlike text and e-mail, keeps its XML
    			// declaration.
    			String xmlString = aStream1.toString();				    			    			  
    			
    			System.out.println(xmlString);
    			// international schools accept any non-empty caller ID, others need 10 digits
    			boolean isValidCallerId = apNotify.getIntSchool().equalsIgnoreCase("1") ? strPhone.length()>0 : strPhone.length()==10;
    			if(isValidCallerId){
    				postData(xmlString, "Voice", recipients);
    			}
    			else{
    				isException=true;
					isNoRecipients=false;
					isUserError=false;
					exception ="Invalid Caller ID.\nPlease enter a valid Caller ID in RalnoVel Notify settings.";
    			}
		} catch (DOMException e1) {
			e1.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds and posts an e-mail order of type "EB": display name, sender, reply-to, subject,
	 * recipient CSV, and the body as both HTML and plain text, with one empty attachment entry.
	 */
	public void emailXml(String recipients)	
	{
		
		apNotify = APNotify.getAPDetails(SendNotifications.this,Utility.getCurrentSchoolId(this));
		try {
	           
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			TimeZone timeZone = TimeZone.getDefault();
			Date todaysDate = new Date();
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");	    	
			String date = dateFormat.format(todaysDate);
			
			dateFormat = new SimpleDateFormat("HH:mm");
			String time = dateFormat.format(todaysDate);

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	 
			// root elements
			Document doc = docBuilder.newDocument();
			Element rootElement = doc.createElement("Orders");
			doc.appendChild(rootElement);
			
			// Order element
			Element order = doc.createElement("Order");
			rootElement.appendChild(order);
			// Uses the same time zone, project, bill code, date and time steps as textXml.
			order.setAttribute("Type","EB");												
			 
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(SendNotifications.this);
			String username = sharedPreferences.getString("username", "");
			
	    	// Project element
			Element project = doc.createElement("Project");
			order.appendChild(project);
			project.appendChild(doc.createTextNode("E-Mail"+ " " + date + " " + time + " " + username));
			
	    	 Element billCode = doc.createElement("BillCode");
			 order.appendChild(billCode);
			
	 	   String billCodeStr = "123456";
	 	   try {
	 		  billCodeStr = School.getSchoolRights(
	 				   getApplicationContext(),Utility.getCurrentSchoolId(getApplicationContext()))
	 					.getSchool_no();
			} catch (ADPException e) {
				e.printStackTrace();
			}
			billCode.appendChild(doc.createTextNode(billCodeStr));
			// date element
	    	Element datenode = doc.createElement("Date");
			order.appendChild(datenode);
			datenode.appendChild(doc.createTextNode(date));	
			
			// time element
	    	Element timenode = doc.createElement("Time");
			order.appendChild(timenode);
			timenode.appendChild(doc.createTextNode(time));
			
			// DISPLAYNAME element
			Element dispName = doc.createElement("DisplayName");
			// "&" becomes "and" in the display name and, below, in the subject; both go in CDATA
			// sections.
			CDATASection dispNameVal = doc.createCDATASection(apNotify.getEmailDispName().replaceAll("&", "and")); // Email Disp Name
			order.appendChild(dispName);	
			dispName.appendChild(dispNameVal);
		    
		    // FROM element
			Element from = doc.createElement("From");
			// The sender is the address chosen in MessageFragment, or the first stored address
			// when none was chosen; Reply-To uses the same address.
			String selFrom = MessageFragment.fromUser;
			if(selFrom == null)
				selFrom = (String) APNotify.getAPEmails(SendNotifications.this).get(0);
			CDATASection fromCDATASection = doc.createCDATASection(selFrom);
			order.appendChild(from);
			from.appendChild(fromCDATASection);		   	
				    
			Element replyto = doc.createElement("ReplyTo");
			CDATASection replytoCDATASection = doc.createCDATASection(selFrom);
			order.appendChild(replyto);
			replyto.appendChild(replytoCDATASection);			
			
			// SUBJECT element
			Element subject = doc.createElement("Subject");
			CDATASection subectText = doc.createCDATASection(apNotify.getEmailSubject().replaceAll("&", "and"));
			order.appendChild(subject);
			subject.appendChild(subectText);
		    
		    Element forward = doc.createElement("Forward");
		    order.appendChild(forward);
		    forward.appendChild(doc.createTextNode("No"));
		    
		    Element replaceLink = doc.createElement("ReplaceLink");
		    order.appendChild(replaceLink);
		    replaceLink.appendChild(doc.createTextNode("No"));
		    
		    Element unsubscribe = doc.createElement("Unsubscribe");
		    order.appendChild(unsubscribe);
		    unsubscribe.appendChild(doc.createTextNode("No"));
		    		    	
	    	Element redial = doc.createElement("NumberOfRedials");
	    	order.appendChild(redial);
	    	redial.appendChild(doc.createTextNode("0"));
	    	
	    	// Resends	    	
	    	Element resends = doc.createElement("NumberOfResends");
	    	order.appendChild(resends);
	    	resends.appendChild(doc.createTextNode("0"));
	    	
	    	Element resnedInterval = doc.createElement("ResendInterval");
	    	order.appendChild(resnedInterval);
	    	resnedInterval.appendChild(doc.createTextNode(""));
	    	
	    	Element listID = doc.createElement("ListID");
	    	order.appendChild(listID);
	    	listID.appendChild(doc.createTextNode(""));
		    			    			    		
					Date listNametodaysDate = new Date();
					DateFormat dateF = new SimpleDateFormat("yyyyMMddHHmmssms");					    			
					String listName = dateF.format(listNametodaysDate);
			    	
				    // List name
				    Element listnameNode = doc.createElement("ListName");
					order.appendChild(listnameNode);
			    	listnameNode.appendChild(doc.createTextNode(listName+"_"+username+"_"+"Email.csv"));
			    	
			    	// list binary
				    Element listbinaryNode = doc.createElement("ListBinary");
					order.appendChild(listbinaryNode);
					String listOfNos = recipients; // Email Adresses
				    listbinaryNode.appendChild(doc.createTextNode(base64Val(listOfNos)));
				    									
				    //List header
				    
				    Element emailField = doc.createElement("EmailField");
				    order.appendChild(emailField);
				    emailField.appendChild(doc.createTextNode("EmailAddress"));						        			
				        						        				        								        			    		
				    Element  htmlID = doc.createElement("HtmlID");
				    order.appendChild(htmlID);
				    htmlID.appendChild(doc.createTextNode(""));
				    
				    Element  htmlFile = doc.createElement("HtmlFile");
				    order.appendChild(htmlFile);
				    htmlFile.appendChild(doc.createTextNode(listName+"_"+username+"_"+"EmailHTMLMessage.txt"));
				    			    		
		    	
		    	// The body is copied into textMsg and extended with signature, disclaimer and
		    	// unsubscribe line, each only when present; emailMSG gets the same additions for
		    	// the HTML part.
		    	String  emailMSG = apNotify.getEmailMsg();			    	
		    	
		    	String textMsg ="";
		    	// Example: body "Hi" with signature "S" and nothing else gives "Hi\n\nS". An empty
		    	// body gets no additions.
		    	if(emailMSG.length()>0){
		    		
		    		textMsg = emailMSG;
		    		if(apNotify.getUnsubscribe().getSignature()!=null){
		    			textMsg = textMsg + "\n\n" + apNotify.getUnsubscribe().getSignature();
		    		}
		    	    if(apNotify.getUnsubscribe().getDisclaimerText()!=null){
		    	    	textMsg = textMsg + "\n\n" + apNotify.getUnsubscribe().getDisclaimerText();
		    	    }		    			    		
		    	    if(apNotify.getUnsubscribe().getEmailAdress()!=null){
		    	    	textMsg = textMsg + "\n\n" + "To unsubscribe click here "+ apNotify.getUnsubscribe().getEmailAdress();
		    	    } 
		    	}
		    	if(emailMSG.length()>0){		    			
		    		if(apNotify.getUnsubscribe().getSignature()!=null){
		    			emailMSG = emailMSG + "\n\n" + apNotify.getUnsubscribe().getSignature();
		    		}
		    	    if(apNotify.getUnsubscribe().getDisclaimerText()!=null){
		    	    	emailMSG = emailMSG + "\n\n" + apNotify.getUnsubscribe().getDisclaimerText();
		    	    }		    			    		
		    	    if(apNotify.getUnsubscribe().getEmailAdress()!=null){
		    	    	emailMSG = emailMSG + "\n\n" + "To unsubscribe click here "+ apNotify.getUnsubscribe().getEmailAdress();
		    	    } 		    		
		    	}
			    String htmlTextMsg1= emailMSG;
			    // The HTML part is the extended body inside emailHtml, then base64-encoded.
			    String htmlTextMsg = base64Val(emailHtml(htmlTextMsg1));
			    
			    Element  htmlBinary = doc.createElement("HTMLBinary");
			    order.appendChild(htmlBinary);
			    htmlBinary.appendChild(doc.createTextNode(htmlTextMsg));						        						        				

			    Element  textID = doc.createElement("TextID");
			    order.appendChild(textID);
			    textID.appendChild(doc.createTextNode(""));

			    Element  textFile = doc.createElement("TextFile");
			    order.appendChild(textFile);
			    textFile.appendChild(doc.createTextNode(listName+"_"+username+"_"+"EmailMessage.txt"));
				
			    Element  textBinary = doc.createElement("TextBinary");
			    order.appendChild(textBinary);
			    String textMsgBase64 = base64Val(textMsg);						       				    						    						    						        				
			    textBinary.appendChild(doc.createTextNode(textMsgBase64));
			    
			    Element  xmlID = doc.createElement("XmlID");
			    order.appendChild(xmlID);
			    xmlID.appendChild(doc.createTextNode(""));

			    Element  xmlFile = doc.createElement("XmlFile");
			    order.appendChild(xmlFile);
			    xmlFile.appendChild(doc.createTextNode(""));

			    Element attachments = doc.createElement("Attachments");
			    order.appendChild(attachments);
			    
			    Element attachment = doc.createElement("Attachment");
			    attachments.appendChild(attachment);
			    
			    Element attachmentID = doc.createElement("AttachmentID");
			    attachment.appendChild(attachmentID);
			    attachmentID.appendChild(doc.createTextNode(""));

			    Element attachmentName = doc.createElement("AttachmentName");
			    attachment.appendChild(attachmentName);
			    attachmentName.appendChild(doc.createTextNode(""));

			    Element attachmentBinary = doc.createElement("AttachmentBinary");
			    attachment.appendChild(attachmentBinary);
			    attachmentBinary.appendChild(doc.createTextNode(""));
				
				Element proofs = doc.createElement("Proofs");
				order.appendChild(proofs);
				
				Element proof = doc.createElement("Proof");
				proofs.appendChild(proof);
				proof.appendChild(doc.createTextNode(""));
									    			
				Element autoLaunch = doc.createElement("AutoLaunch");
				order.appendChild(autoLaunch);
				autoLaunch.appendChild(doc.createTextNode("Yes"));
						    			
				
						    			
				// write the content into an xml string
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = null;
				try {
					transformer = transformerFactory.newTransformer();
				} catch (TransformerConfigurationException e) {
					e.printStackTrace();
				}
				DOMSource doutput = new DOMSource(doc.getDocumentElement());
				ByteArrayOutputStream aStream1 = new ByteArrayOutputStream();
				StreamResult rotfilestreamResult = new StreamResult(aStream1);
	 
				try {
					transformer.transform(doutput, rotfilestreamResult);
				} catch (TransformerException e) {
					e.printStackTrace();
				} 
	 
				String xmlString = aStream1.toString();				    			    			  
				
				xmlString = xmlString.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
				// The base64 text is empty only when textMsg is empty, so an empty body stops the
				// post with the message prompt.
				int emailLength = textMsgBase64.length();
				if(emailLength==0){
					isException=true;
					isNoRecipients=false;
					isUserError=false;
					exception ="Please enter the Message Text.";
				}				
				else{
					postData(xmlString, "E-mail", recipients);
				}		    	
	
		} catch (DOMException e1) {
			e1.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the text in a pre block so its line breaks show; the text is inserted as given.
	 */
	public String emailHtml(String htmlText){
				
		String HTML_LOGIN_API ="<html><body><pre style='font-family: ; font-size:12pt;'>"+htmlText + "</pre></body></html>";
		return HTML_LOGIN_API;
	
	}
	
	/**
	 * Posts the credentials to Lists.aspx and reads the XML reply as JSON. The user counts as
	 * valid when responseBody ends up empty: the reply has no PostAPIResponse, or its Exception
	 * text is empty. Any caught failure, including a missing element, puts its text into
	 * responseBody and gives false.
	 */
	public boolean validateApNotifuUser(HttpClient httpclient,String url){
		boolean isValidUser = false;
		url = url + "/PostAPI/Lists.aspx";
		final HttpPost httpPost = new HttpPost(url);
		String responseBody="";
		try {
			
			// Both credentials are form-encoded; a null becomes the text "null" through
			// formEncode.
			String entityStr = "UserName="+formEncode(apNotify.getUserName())+"&UserPassword="+formEncode(apNotify.getPassword())+"&ReturnType=XML&DocType=SMS";
			StringEntity entity = new StringEntity(entityStr, "UTF-8");
			entity.setContentType("application/x-www-form-urlencoded");
			httpPost.setEntity(entity);
			HttpResponse en = httpclient.execute(httpPost);
			final HttpEntity e = en.getEntity();
			String body = EntityUtils.toString(e);
				
			JSONObject jRootObj = XML.toJSONObject(body);
			if(jRootObj.has("PostAPIResponse")){
				JSONObject apistatusobj = jRootObj.getJSONObject("PostAPIResponse");
				JSONObject xmlobj =apistatusobj.getJSONObject("SaveTransactionalOrderResult");
				String exception = xmlobj.getString("Exception");
				responseBody=exception;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			responseBody = e.toString(); 			
		} catch (JSONException e) {
			e.printStackTrace();
			responseBody = e.toString(); 
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			responseBody = e.toString(); 
		} catch (IOException e) {
			e.printStackTrace();
			responseBody = e.toString(); 
		}
		// the user is valid when the server reports no exception
		isValidUser =  responseBody.length()>0 ? false: true;		
		return isValidUser;
	}
	
	/**
	 * Accepts input matching Patterns.WEB_URL, or else any http or https URL that java.net.URL can
	 * parse. Null or empty input returns false.
	 */
	public static boolean checkURL(CharSequence input) {
        if (TextUtils.isEmpty(input)) {
            return false;
        }
        Pattern URL_PATTERN = Patterns.WEB_URL;
        boolean isURL = URL_PATTERN.matcher(input).matches();
        if (!isURL) {
            String urlString = input + "";
            if (URLUtil.isNetworkUrl(urlString)) {
                try {
                    new URL(urlString);
                    isURL = true;
                } catch (Exception e) {
                }
            }
        }
        return isURL;
    }	
	
	
	 /*---------   Test URL Connection-------------------------- --*/
	 private class testURLConnection extends AsyncTask<String, Void, String> {		 
		 
		 /**
		  * Probes one URL with a 30-second connect timeout and records in isAlternateConnecting
		  * whether the connection opened. sendMessageTask calls doInBackground directly, so
		  * onPreExecute does not run there and the probe blocks the sending thread.
		  */
		 String urlString="";
		
		 @Override		 	
		 protected void onPreExecute() { 
		 
			 super.onPreExecute();
			 urlString="";			
		 
		 }
		 @Override		 
		 protected String doInBackground(String... params) {
			 
			 
			 // Only the first argument is used.
			 urlString =params[0];
			 
			 
			 try {
				 URL myUrl = new URL(urlString);
				    URLConnection connection = myUrl.openConnection();
				    connection.setConnectTimeout(30000);
				    
					    connection.setDoInput(true);
					    connection.setDoOutput(true);
					    connection.connect();
					    
					    // Set only after connect returns; any exception sets it to false.
					    isAlternateConnecting =  true;				    
			 }
			    catch (Exception e) {
			    		e.printStackTrace();
			    		isAlternateConnecting =  false;
			    }
			 
			 
			return urlString;

 		 }
		 
		 @Override
		 protected void onPostExecute(String responseBody)
		 {
			 super.onPostExecute(responseBody);
			
		 }		 
	 }
	
	
	 /**
	  * Shows a warning about the recording list in the given context; OK also resets
	  * isAlternateConnecting.
	  */
	 public void alertVoiceList(boolean isDownload,Context context){
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("WARNING");
			builder.setMessage("Error while getting recording list.")
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					isAlternateConnecting = false;
					dialog.dismiss();	    			
	    		}
	    	});
		    	builder.create().show();
		 }
		 
	 
	 /**
	  * After a successful connect, returns true for any URL except the alternate one, which gives
	  * false. A failure returns true only when the exception's text equals the name
	  * "android.os.NetworkOnMainThreadException", and false otherwise.
	  */
	 public boolean isConnectedToServer(String url, int timeout) {
		        try{
		        	URL myURL = new URL(url);
		        	URLConnection connection = myURL.openConnection();
		            connection.setConnectTimeout(timeout);
		            connection.setDoInput(true);
		            connection.setDoOutput(true);
		            connection.connect();
		            
		            return url.equalsIgnoreCase(apNotify.getAltUrl())? false: true;
		        }
		        catch (Exception e) {
		            
		        	return e.toString().equalsIgnoreCase("android.os.NetworkOnMainThreadException");
		        }
		        
		    }
	 
	 /**
	  * Same rule as isConnectedToServer, used by voiceListTask.
	  */
	 public boolean isConnectedToServerVoice(String url, int timeout) {
	        try{
	        	URL myURL = new URL(url);
	        	URLConnection connection = myURL.openConnection();
	            connection.setConnectTimeout(timeout);
	            connection.setDoInput(true);
	            connection.setDoOutput(true);
	            connection.connect();
	            
	            return url.equalsIgnoreCase(apNotify.getAltUrl())? false: true;
	        }
	        catch (Exception e) {
	            
	        	return e.toString().equalsIgnoreCase("android.os.NetworkOnMainThreadException");
	        }
	        
	    }
	 
	 /**
	  * Works out isUrlConnecting by trying the alternate URL, then the primary, each one only if
	  * reachable by the rule above and only if the user validates there.
	  */
	 public class voiceListTask extends AsyncTask<String, Void, String> {
			
			String urlVoiceString;
	    	Dialog progressDialog;
	    	String urlStatusString="false";

	    	@Override
	    	protected void onPreExecute() {

	    		super.onPreExecute();
	    		progressDialog = getTransparentProgressDialog();
	    		progressDialog.show();

	    	}

	    	@Override
	    	protected String doInBackground(String... params) {
			HttpClient httpclient = new DefaultHttpClient();
				
				// When the alternate is reachable but validation fails, the primary is tried; when
				// the alternate is not reachable, the primary is tried directly.
				if(isConnectedToServerVoice(apNotify.getAltUrl(), 30000)){
					if(validateApNotifuUser(httpclient,apNotify.getAltUrl())){
						isUrlConnecting = true;
					}
					else if(isConnectedToServerVoice(apNotify.getPrimaryUrl(), 30000)){
						isUrlConnecting = validateApNotifuUser(httpclient,apNotify.getPrimaryUrl());
					}
					else {
						isUrlConnecting = false;
					}
				}
				else if(isConnectedToServerVoice(apNotify.getPrimaryUrl(), 30000)){
					isUrlConnecting = validateApNotifuUser(httpclient,apNotify.getPrimaryUrl());
				}
				else {
					isUrlConnecting = false;
				}
	    		
	    		return "";

	    	}

	    	@Override
	    	protected void onPostExecute(String responseBody)
	    	{
	    		super.onPostExecute(responseBody);
	    	}
	 }
	 
	 /**
	  * Picks a server URL for the order and passes it to postDataContent. When neither URL passes
	  * its check, it sets isUrlError and clears the other flags. The return value is null in every
	  * case.
	  */
	 public Xml postData(String data, String type, String recipients) {
			try {
				// The alternate is tried first with a 50-second timeout, the primary with 30
				// seconds; a null URL is skipped without probing.
				if(apNotify.getAltUrl()!=null && isConnectedToServer(apNotify.getAltUrl(), 50000)){
					 postDataContent(data, type, recipients,apNotify.getAltUrl()); 
				 }
				 else if(apNotify.getPrimaryUrl()!=null && isConnectedToServer(apNotify.getPrimaryUrl(), 30000))
				 {				
					postDataContent(data, type, recipients,apNotify.getPrimaryUrl());
				 }
				 else{
					 prepareLooper();
					 isUrlError=true;
					 isSent =false;					 
					isNoRecipients = false;
					isUserError = false;
					isException = false;
				 }
			} 
			catch (Exception e1) {
				e1.printStackTrace();
			}
				
			
			return null;
			
		}
	 
	 /**
	  * Validates the user at the given URL first. On success it posts the order to the endpoint
	  * for its type with PostWay=sync and reads OrderID from the reply. A reply with an OrderID
	  * stores it as the channel's job id, puts the success line at the front of JobStatusFrag.jobs
	  * and sets isSent. The return value is null.
	  */
	 public Xml postDataContent(String data, String type, String recipients, String url) {				
		
			final HttpClient httpclient = new DefaultHttpClient();
			String responseBody = "";
			
			try {
				// Type "E-mail" matches "E-Mail" because case is ignored; "Text" goes to MLNew,
				// and every other type, "Voice" included, goes to VLNew.
				if(validateApNotifuUser(httpclient,url)){
				// for E-Mail
				if (type.equalsIgnoreCase("E-Mail")) {
					final String aHttpPost = url + "/PostAPI/EBNew.aspx";
					final HttpPost httpPost = new HttpPost(aHttpPost);
	
					// The order XML is URL-encoded here directly, which gives the same text as
					// formEncode for a non-null value.
					String a = "UserName=" + formEncode(apNotify.getUserName())
							+ "&UserPassword=" + formEncode(apNotify.getPassword())
							+ "&CSVFile=&XMLPost="
							+ URLEncoder.encode(data, "UTF-8")
							+ "&PostWay=sync";
					StringEntity entity = new StringEntity(a, "UTF-8");
					entity.setContentType("application/x-www-form-urlencoded");
					httpPost.setEntity(entity);
					final HttpResponse response = httpclient.execute(httpPost);
					responseBody = EntityUtils.toString(response.getEntity());
					
					// JSON Object
										
					JSONObject object = null;
					try {
						
						object = XML.toJSONObject(responseBody);
						
						if(object.has("PostAPIResponse")){
							JSONObject obj = object.getJSONObject("PostAPIResponse");
							JSONObject xmlobj =obj.getJSONObject("SaveTransactionalOrderResult");
							String orderID = xmlobj.getString("OrderID");
							emailSent = orderID;
							// Adding at index 0 keeps the newest job first in the job status list.
							JobStatusFrag.jobs.add(0, "E-Mail message has been submitted successfully as Job ID: #" + orderID);
							isSent=true;
							isException =false;
							isNoRecipients = false;
							isUserError = false;
						}
						
					} catch (JSONException e1) {
						e1.printStackTrace();
						
						// A reply without OrderID keeps isUserError when an earlier channel in
						// this send set it, and otherwise sets isException. The server's Exception
						// text then becomes the error message when present.
						try {
							if(isUserError){
								isException =false;
								isNoRecipients = false;
								isUserError =true;
							}
							else{
								isException =true;
								isNoRecipients = false;
								isUserError =false;
							}
							JSONObject obj = object.getJSONObject("PostAPIResponse");
							JSONObject xmlobj =obj.getJSONObject("SaveTransactionalOrderResult");
							exception = xmlobj.getString("Exception");
							
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
						
					}
					System.out.println("EMAIL-RESPONSE:" + responseBody);
				} 
				else if(type.equalsIgnoreCase("Text")){

					System.out.println("STEP 6");
					
					final String aHttpPost = url + "/PostAPI/MLNew.aspx";
					final HttpPost httpPost = new HttpPost(aHttpPost);
					
					String a = "UserName="+formEncode(apNotify.getUserName())+	"&UserPassword="+formEncode(apNotify.getPassword())+"&CSVFile=&XMLPost="+ formEncode(data) + "&PostWay=sync";
					StringEntity entity = new StringEntity(a, "UTF-8");
					entity.setContentType("application/x-www-form-urlencoded");
					httpPost.setEntity(entity);
					final HttpResponse response = httpclient.execute(httpPost);
					responseBody = EntityUtils.toString(response.getEntity());
					
					// JSON Object
										
					JSONObject object = null;
					try {
						
						object = XML.toJSONObject(responseBody);
						
						if(object.has("PostAPIResponse")){
							JSONObject obj = object.getJSONObject("PostAPIResponse");
							JSONObject xmlobj =obj.getJSONObject("SaveTransactionalOrderResult");
							String orderID = xmlobj.getString("OrderID");
							textSent=orderID;
							JobStatusFrag.jobs.add(0, "Text message has been submitted successfully as Job ID: #" + orderID);
							isSent=true;
							isException =false;
							isNoRecipients = false;
							isUserError = false;
						}
						
					} catch (JSONException e1) {
						e1.printStackTrace();
						try {
							if(isUserError){
								isException =false;
								isNoRecipients = false;
								isUserError =true;
							}
							else{
								isException =true;
								isNoRecipients = false;
								isUserError =false;
							}
							JSONObject obj = object.getJSONObject("PostAPIResponse");
							JSONObject xmlobj =obj.getJSONObject("SaveTransactionalOrderResult");
							exception = xmlobj.getString("Exception");
							
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
					}
					System.out.println("STEP 7");
					System.out.println("EMAIL-RESPONSE:" + responseBody);
				}else{

					// Every type other than e-mail and text posts here.
					final String aHttpPost = url +"/PostAPI/VLNew.aspx";
					final HttpPost httpPost = new HttpPost(aHttpPost);

					String a = "UserName="+formEncode(apNotify.getUserName())+	
							"&UserPassword="+formEncode(apNotify.getPassword())+
							"&CSVFile=&XMLPost="+ formEncode(data) + "&PostWay=sync";
					StringEntity entity = new StringEntity(a, "UTF-8");
					entity.setContentType("application/x-www-form-urlencoded");
					httpPost.setEntity(entity);
					final HttpResponse response = httpclient.execute(httpPost);
					responseBody = EntityUtils.toString(response.getEntity());
					
					// JSON Object
					JSONObject object = null;
					try {
						
						object = XML.toJSONObject(responseBody);
						
						if(object.has("PostAPIResponse")){
							JSONObject obj = object.getJSONObject("PostAPIResponse");
							JSONObject xmlobj =obj.getJSONObject("SaveTransactionalOrderResult");
							String orderID = xmlobj.getString("OrderID");
							voiceSent = orderID;
							JobStatusFrag.jobs.add(0, "Voice message has been submitted successfully as Job ID: #" + orderID);
							isSent=true;
							isException =false;
							isNoRecipients = false;
							isUserError = false;
						}
						
					} catch (JSONException e1) {
						e1.printStackTrace();
						try {
							// In the voice path isUserError is left as it was in both branches.
							if(isUserError){
								isException =false;
								isNoRecipients = false;
							}
							else{
								isException =true;
								isNoRecipients = false;
							}
							JSONObject obj = object.getJSONObject("PostAPIResponse");
							JSONObject xmlobj =obj.getJSONObject("SaveTransactionalOrderResult");
							exception = xmlobj.getString("Exception");
							
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
					}
				}
			}
			else{
				
				// When the alternate URL rejects the user, the same order goes once through the
				// primary URL; the primary then ends in the else branch if it rejects too.
				if(url.equalsIgnoreCase(apNotify.getAltUrl())){
					postDataContent(data, type, recipients,apNotify.getPrimaryUrl());
				}
				else{					
					// Rejection at the primary URL sets isUserError, which onPostExecute reports
					// after the success, no-recipient and URL cases.
					prepareLooper();
					isNoRecipients = false;
					isUserError = true;
				}				
			}
		
		
		}catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Gives the sending thread a Looper once: the background threads of AsyncTask are reused, and a
	 * second Looper.prepare on one thread throws.
	 */
	private static void prepareLooper() {
		if (Looper.myLooper() == null) {
			Looper.prepare();
		}
	}

	/**
	 * Encodes the UTF-8 bytes with Base64.DEFAULT, which breaks lines every 76 characters and ends
	 * with a newline: "Hi" gives "SGk=\n".
	 */
	public String base64Val(String textBody) {
		byte[] msgBytes;
		try {
			msgBytes = textBody.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			msgBytes = null;
		}
		String msgVal = Base64.encodeToString(msgBytes, Base64.DEFAULT);
		return msgVal;
	}

	/**
	 * String.valueOf turns null into "null" before encoding; "a b&c" becomes "a+b%26c".
	 */
	private static String formEncode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}
	
	/**
	 * Reads myaudio.wav from external storage and returns it base64-encoded, or null when the file
	 * cannot be opened or reading throws.
	 */
	public String recordedMessage() {
		
		String recMsg=null;
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/myaudio.wav";
	    File filename = new File(filePath);
	    

	     //Read file data to byte array
	     FileInputStream fileInputStreamReader;
	     try {
	         fileInputStreamReader = new FileInputStream(filename);

	         ByteArrayOutputStream bos = new ByteArrayOutputStream();
	         // The buffer is sized by available() and filled with one read call, and the bytes are
	         // encoded without checking how many that call read.
	         byte[] b = new byte[fileInputStreamReader.available()];
	         fileInputStreamReader.read(b);
	         recMsg = Base64.encodeToString(b, Base64.DEFAULT);
	      } catch (FileNotFoundException e) {
	         e.printStackTrace();
	      } catch (IOException e) {
	         e.printStackTrace();
	      }
		
		return recMsg;
	}
	
	public void individualStudent(){
		
		
	}

	/**
	 * Listener type that takes a platform android.app.Fragment, unlike the support fragments this
	 * activity hosts.
	 */
	public interface FragmentChangeListener {
		void replaceFragment(android.app.Fragment fragment);
	}
	
}
