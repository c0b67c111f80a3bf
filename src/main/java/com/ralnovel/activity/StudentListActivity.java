/*
 * Shows the current school's students or staff as a searchable, alphabetically indexed list, and
 * hosts the navigation drawer with its notification, sync-all, settings, school-switch and
 * sign-out actions. onResume calls loadUI when reloadStudents is set, and loadUI starts
 * LoadStudentsTask or LoadStaffTask. That task's onPostExecute calls loadStudents or loadStaff,
 * which filter the full list against the search box into the list on screen. Each sync step ends
 * in onSuccess, and that callback starts the next download by its action name until the final
 * sync-time update calls loadUI again. The confirm and selected fields tell shared dialog
 * callbacks which action they answer.
 */
package com.ralnovel.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnovel.adapter.IndexerAdapter;
import com.ralnovel.adapter.StaffIndexerAdapter;
import com.ralnovel.datatype.APNotify;
import com.ralnovel.datatype.AttendanceSettings;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.DisciplineSettings;
import com.ralnovel.datatype.Field;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.ManagerSettings;
import com.ralnovel.datatype.MarkingPeriod;
import com.ralnovel.datatype.NotificationList;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.Rotation;
import com.ralnovel.datatype.RotationDays;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.datatype.ScheduleTime;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.Section;
import com.ralnovel.datatype.Staff;
import com.ralnovel.datatype.Student;
import com.ralnovel.services.CheckMobileDeviceActiveService;
import com.ralnovel.services.GetStudentsFieldDataService;
import com.ralnovel.services.RelationsService;
import com.ralnovel.services.RotationDaysService;
import com.ralnovel.services.SectionSchedulesService;
import com.ralnovel.services.StaffFieldDataService;
import com.ralnovel.services.StaffService;
import com.ralnovel.services.StudentsService;
import com.ralnovel.services.UpdateLastSyncTimeService;
import com.ralnovel.slider.NavDrawerItem;
import com.ralnovel.slider.NavDrawerListAdapter;
import com.ralnovel.util.StudentListMenuOption;
import com.ralnovel.util.Utility;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

/**
 * @category Student_List
 */
@SuppressLint({ "DefaultLocale", "ClickableViewAccessibility" })
public class StudentListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	// The trimmed text of this box is the filter that every reload and every keystroke applies to
	// the full list.
	private EditText edtSearch;
	private ListView studListView;
	// Made visible whenever the list has zero rows after filtering, and hidden before each rebind.
	private LinearLayout emptyView;

	// Last touch position inside the side index, set by touches and moved by scroll gestures.
	// These are static, so all instances of this activity share them.
	private static float sideIndexX;
	private static float sideIndexY;
	// Count of entries in indexList; once createIndex has run it is 26, one per letter.
	private int indexListSize;
	// Pixel height of the side index, measured when window focus changes. displayListItem divides
	// it into equal letter slices.
	private int sideIndexHeight;

	// "A" (any case) selects the admin path with a multi-select grade filter and all students. Any
	// other value selects the teacher path with a section filter.
	private String userType;

	private GestureDetector mGestureDetector;

	private TextView tvStaffHeader;
	private TextView tvStudentHeader;
	private TextView tvNoRecords;
	private LinearLayout sideIndex;

	// Set by processSchoolChange for a pending switch. checkActiveYearChange, the managersettings
	// step, loadUI and onFailure read it and clear it when the switch completes or fails.
	boolean schoolChanged = false;
	private DrawerLayout mDrawerLayout;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private ActionBarDrawerToggle mDrawerToggle;
	private String navMenuTitles[];
	private ArrayList<Integer> navMenuIcons;
	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter adapter;
	
	// Tells onSelect which single-choice dialog answered: SCHOOL_CHANGE for the school picker, 0
	// for the teacher section filter.
	private int selected = 0;
	private final int SCHOOL_CHANGE = 2;
	private Button btnGradeSelector;

	// Grades the user has chosen to show, always a subset of availableGrades, which holds every
	// grade offered by the school settings.
	private ArrayList<String> filteredGrades;
	private ArrayList<String> availableGrades;

	private ListView mDrawerList;
	ImageView menuIcon;
	TextView menuTitle;
	// staffs and students are the filtered lists bound to the adapter, and click positions index
	// them. indexStaffs and indexStudents keep the full lists that filtering starts from.
	private ArrayList<Staff> staffs = null;
	private ArrayList<Staff> indexStaffs = new ArrayList<Staff>();
	private ArrayList<Student> students = null;
	private ArrayList<Student> indexStudents = new ArrayList<Student>();
	// Display names for the full list of the current mode. Filtering assumes names[i] belongs to
	// the entry at index i of indexStudents or indexStaffs.
	private String[] names;

	// One {letter, Boolean} pair per letter A to Z. The Boolean is true when at least one name
	// starts with that letter.
	private ArrayList<Object[]> indexList = null;
	// Position of the chosen row in schools, not a school id; processSchoolChange looks the school
	// up by this position.
	private int changedSchoolId;
	// Action that onConfirm performs when the shared confirmation dialog is accepted: SYNC_ALL,
	// SCHOOL_CHANGE, or 0 for the exit prompt.
	private int confirm = 0;
	private final int SYNC_ALL = 1;
	// Filled when the school picker opens and read by position in processSchoolChange.
	ArrayList<School> schools;
	// Id of the school that was active before a switch. onFailure restores it if the switch's sync
	// fails.
	private int currentSchoolId;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menuManager=new StudentListMenuOption();
		setContentView(R.layout.student_list);
		// studentSelection is the scroll position restored after reloads. reloadStudents set to
		// true makes the following onResume run loadUI and fetch the list.
		studentSelection=0;
		reloadStudents = true;
		signedIn=true;
		// initialize must run before setListeners, because it looks up the views that setListeners
		// attaches to.
		initialize();
		setListeners();
		// The platform action bar is hidden, and the custom title bar below opens the drawer
		// instead.
		ActionBar actionBar = getActionBar();
		if (null != actionBar)
			actionBar.hide();
		menuIcon = (ImageView) findViewById(R.id.showaction);
		menuIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDrawerLayout.openDrawer(mDrawerList);
			}
		});
		menuTitle = (TextView) findViewById(R.id.actionTtitle);
		// If the settings read fails, the exception is only printed and the title stays empty.
		try {
			generalSettings = GeneralSettings.getGeneralSettings(this,
					Utility.getCurrentSchoolId(this));
			mTitle = mDrawerTitle = generalSettings.getCurrentSchool();
			menuTitle.setText(mTitle);
		} catch (Exception ae) {
			ae.printStackTrace();
		}

		// load slide menu items
		navMenuTitles = getResources().getStringArray(
				R.array.nav_drawer_items_student_staff);
		// Icon order must match the R.array.nav_drawer_items_student_staff titles. menuListUI
		// pairs them by index and tags each drawer item with that same index.
		ArrayList<Integer> menuIcons = new ArrayList<Integer>();
		menuIcons.add(R.drawable.student_staff);
		menuIcons.add(R.drawable.send_notification_new);
		menuIcons.add(R.drawable.sync_all);
		menuIcons.add(R.drawable.settings_menu);
		menuIcons.add(R.drawable.switch_school);
		menuIcons.add(R.drawable.logout);
		navMenuIcons = menuIcons;

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_student);
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu_student);
		// menuListUI creates mDrawerToggle, so it has to run before the toggle is attached on the
		// next line.
		menuListUI();
		// attach the drawer toggle as drawer listener
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Only on a fresh start, not after restoring state; item 0 only checks the first row and
		// closes the drawer.
		if (savedInstanceState == null) {
			// on first time display view for first nav item
			displayView(0);
		}
	}

	@Override
	public void onBackPressed() {
		// An open drawer is closed first, so back never leaves the screen while the drawer is
		// showing.
		if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
			mDrawerLayout.closeDrawer(mDrawerList);
		} else {
			super.onBackPressed();
		}
	}

	// Dispatches on the item's tag, not its position. Without notification rights the drawer omits
	// item 1, so position 1 carries tag 2 and starts sync-all.
	private class SlideMenuClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// display view for selected nav drawer item
			displayView(navDrawerItems.get(position).getTag());
		}
	}

	// position is a drawer tag from 0 to 5. Each branch marks the row checked, sets the title from
	// navMenuTitles and closes the drawer, except sign-out.
	private void displayView(int position) {
		switch (position) {
		case 0:
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			setTitle(navMenuTitles[position]);
			mDrawerLayout.closeDrawer(mDrawerList);
			break;
		case 1:
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			setTitle(navMenuTitles[position]);
			mDrawerLayout.closeDrawer(mDrawerList);
			
			// If a separate notification app is installed, its launch intent opens it in a new
			// task and nothing else happens here.
			Intent intent = this.getPackageManager()
					.getLaunchIntentForPackage("com.rediker.adminplusphone");
			if (null != intent) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				// A non-empty result from checkUserExists opens SendNotifications directly.
				// Otherwise the account is fetched through StudentsService when online, or the
				// network error goes to onFailure.
				String APexists = new APNotify()
						.checkUserExists(Utility
								.getCurrentSchoolId(StudentListActivity.this));
				if (APexists != null && APexists.length() > 0) {
					startActivity(new Intent(StudentListActivity.this,
							SendNotifications.class));
				} else {
					if (haveInternet()) {
						try {
							// The notification step in onSuccess reads this flag, clears it and
							// opens SendNotifications instead of updating the sync time.
							Common.updateApnotify = true;
							new StudentsService(this, false)
									.execute(StudentListActivity.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						onFailure(new Exception(getResources().getString(
								R.string.netwrok_error)), "");
					}
				}
			}
			break;
		case 2:
			System.out.println("POS:" + position);
			// A manual sync is refused while auto sync runs. Otherwise confirm is set so that
			// accepting the dialog starts checkUserValidity in onConfirm.
			if (Common.autoSyncInProgress) {
				DisplayAlert(getResources().getString(
						R.string.autosync_msg_manual_sync));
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
			startActivity(new Intent(getBaseContext(), SettingsActivity.class));
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			setTitle(navMenuTitles[position]);
			mDrawerLayout.closeDrawer(mDrawerList);
			break;
		case 4:
			System.out.println("POS:" + position);
			try {
				schools = School.getSchools(StudentListActivity.this);
				generalSettings = GeneralSettings.getGeneralSettings(this,
						Utility.getCurrentSchoolId(this));
				// Marks the single-choice dialog as the school picker for onSelect. The current
				// school, matched by name, is preselected.
				selected = SCHOOL_CHANGE;
				showSingleChoiceItems(getSchoolNames(schools),
						getSelectedSchoolCount(schools,
								generalSettings.getCurrentSchool()), getResources()
								.getString(R.string.selectSchools), false);
				mDrawerList.setItemChecked(position, true);
				mDrawerList.setSelection(position);
				setTitle(navMenuTitles[position]);
				mDrawerLayout.closeDrawer(mDrawerList);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (ADPException e) {
				e.printStackTrace();
			}
			break;
		case 5:
			// Signs out without touching the drawer selection.
			menuSignOutClick();
			break;
		default:
			break;
		}

	}

	// Throws ADPException if the grade lists cannot be read. The button opens the admin grade
	// dialog or the teacher section dialog depending on userType.
	private void initializeGrades() throws ADPException {
		filteredGrades = generalSettings.getFilteredGradeLevelsList();
		availableGrades = generalSettings.getSelectedGradeLevelsList();

		btnGradeSelector.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (userType.equalsIgnoreCase("A"))
					showFilterForAdmin();
				else
					showFilterForTeacher();
			}
		});

	}

	/**
	 * To show teacher's sections to filter
	 */
	protected void showFilterForTeacher() {
		// Resetting selected makes onSelect treat the answer as a section filter, even if the
		// school picker was used earlier.
		selected = 0;
		String[] sections = getSections();
		showSingleChoiceItems(sections, getSelectedSection(sections),
				getResources().getString(R.string.filter_section_header), false);

	}

	// Show Grades as Filter for admin
	protected void showFilterForAdmin() {
		// Flags the grades already filtered, matched without regard to case. Example: available
		// [K, 1, 2] and filtered [2] give flags [false, false, true].
		String[] grades = availableGrades.toArray(new String[availableGrades
				.size()]);
		boolean[] flag = new boolean[availableGrades.size()];
		for (int i = 0; i < filteredGrades.size(); i++) {
			String grade = filteredGrades.get(i);
			for (int j = 0; j < availableGrades.size(); j++) {
				if (grade.equalsIgnoreCase(availableGrades.get(j))) {
					flag[j] = true;
					break;
				}
			}
		}
		showMultipleChoiceItems(grades, flag,
				getResources().getString(R.string.grade_level), false);
	}

	// Returns the index of the stored filter text among the sections, or 0 ("All") when none
	// matches.
	protected int getSelectedSection(String[] sections) {
		int selected = 0;
		for (int i = 0; i < sections.length; i++) {
			if (generalSettings.getFilteredGradeLevels().equals(sections[i])) {
				selected = i;
				break;
			}

		}
		return selected;
	}

	/* returns a array that contains all sections of a teacher */
	private String[] getSections() {
		// Order is "All", then "Homeroom <room>" when the staff member has a non-blank homeroom,
		// then the teacher's sections. The chosen label text itself becomes the stored filter.
		ArrayList<String> sections = new ArrayList<String>();

		sections.add(getResources().getString(R.string.all));
		String homeRoom = Field.getHomeRoomForStaff(this, getUserId_2());
		if (homeRoom != null && !"".equals(homeRoom.trim()))
			sections.add(getResources().getString(R.string.homeroom) + " "
					+ homeRoom);
		sections.addAll(Section.getSectionsForTeacher(this, Staff.getStaffId(this, getUserId_2(),
				Utility.getCurrentSchoolId(this))));
		String[] array = new String[sections.size()];
		for (int i = 0; i < sections.size(); i++) {
			array[i] = sections.get(i);
		}
		return array;
	}

	@Override
	public void onSelect(String[] items, int position) {
		// The same single-choice callback serves both the section filter and the school picker,
		// and selected tells them apart. It is set to SCHOOL_CHANGE when the school picker opens
		// and reset when the section filter opens.
		if (selected != SCHOOL_CHANGE) {
			// The picked label is saved as the filter for the current school, then the students
			// are reloaded through LoadStudentsTask.
			generalSettings.setFilteredGradeLevels(items[position]);
			generalSettings.save(Utility.getCurrentSchoolId(this));
			try {
				getStudentsData();
			} catch (ADPException e) {
				e.printStackTrace();
			}
		} else
			if (!generalSettings.getCurrentSchool().equals(items[position])) {
				if (Common.autoSyncInProgress) {
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
				} else {
					changedSchoolId = position;
					confirm = SCHOOL_CHANGE;
					confirm(getResources().getString(
							R.string.school_change_confirm_msg));
				}
			}
	}


	@Override
	public void onMultiSelect(String[] items, boolean[] flag) {

		// Rebuilds the filter from the flags by position, so flags must stay aligned with
		// availableGrades. Clearing every box saves an empty filter.
		filteredGrades.clear();

		for (int i = 0; i < flag.length; i++) {
			
			if (flag[i]) {
				filteredGrades.add(availableGrades.get(i));
			}
		}
		generalSettings.setFilteredGradeLevels(filteredGrades,
				Utility.getCurrentSchoolId(this));
		try {
			getStudentsData();
		} catch (ADPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Initialize the variable & controls
	 */
	private void initialize() {
		// Only on the first run: the login validity and the warning alarm are both set from the
		// expiry time. The flag is cleared right after, so this happens once.
		if (appIsFirstRun()) {
			Utility.saveLoginValidity(Utility.getExpiryTime(this), this);
			Utility.setWarningAlarm(Utility.getExpiryTime(this), this);
		}
		setFirstRunAsFalse();
		emptyView = (LinearLayout) findViewById(R.id.emptyView);
		emptyView.setVisibility(View.GONE);
		sideIndex = (LinearLayout) findViewById(R.id.sideIndex);
		edtSearch = (EditText) findViewById(R.id.search_box);
		studListView = (ListView) findViewById(R.id.student_ListView);

		studListView.setFastScrollEnabled(true);

		userType = Utility.getUserType(this);

		tvStudentHeader = (TextView) findViewById(R.id.tvStudentHeader);
		tvStaffHeader = (TextView) findViewById(R.id.tvStaffHeader);

		tvNoRecords = (TextView) findViewById(R.id.no_records);

		btnGradeSelector = (Button) findViewById(R.id.grade_btn);

		// The header styling and the grade button follow the persisted staff/student mode; the
		// grade filter is hidden in staff mode.
		if (Utility.isShowStaff(StudentListActivity.this)) {
			btnGradeSelector.setVisibility(View.GONE);
			tvStudentHeader
					.setBackgroundResource(R.drawable.disabled_left_rounded_rectangle);
			tvStaffHeader
					.setBackgroundResource(R.drawable.enabled_right_rounded_rectangle);
		} else {
			tvStaffHeader
					.setBackgroundResource(R.drawable.disabled_right_rounded_rectangle);
			tvStudentHeader
					.setBackgroundResource(R.drawable.enabled_left_rounded_rectangle);
		}
	}

	// apply() writes the flag asynchronously; settings are then marked as collected.
	private void setFirstRunAsFalse() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();
		editor.putBoolean("FIRSTRUN", false);
		editor.apply();

		Utility.setSettingsCollected(this);
	}

	/**
	 * To Load student's data, Async Task
	 * 
	 * @throws ADPException
	 */
	private void getStudentsData() throws ADPException {
		// The query runs off the UI thread. The list on screen is only replaced in the task's
		// onPostExecute.
		new LoadStudentsTask().execute();
	}

	private void getStaffData() {
		new LoadStaffTask().execute();
	}

	// Rebuilds staffs from indexStaffs. An empty search, or the literal "search" in any case,
	// keeps everyone; otherwise it keeps names containing the text, ignoring case. Example: "an"
	// keeps "Brown, Anna" but drops "Li, Bo".
	protected void loadStaff(int textlength, String search) {
		if (staffs != null) {
			staffs.clear();

			if (textlength == 0 || search.equalsIgnoreCase("search")) {
				staffs.addAll(indexStaffs);
			} else {
				for (int i = 0; i < names.length; i++) {
					if (textlength <= names[i].length()) {
						if (names[i].toLowerCase().contains(
								search.toLowerCase())) {
							staffs.add(indexStaffs.get(i));
						}
					}
				}
			}
			// studentGuids is rebuilt in the on-screen order, so its positions match the adapter
			// rows.
			studentGuids = new String[staffs.size()];
			for (int i = 0; i < staffs.size(); i++) {
				studentGuids[i] = staffs.get(i).getGuid();
			}
			try {
				emptyView.setVisibility(View.GONE);
				studListView.setAdapter(new StaffIndexerAdapter(this,
						R.layout.student_row_layout, staffs));
				// Each call binds a fresh adapter, and the saved scroll position is restored.
				studListView.setSelection(studentSelection);
			} catch (ADPException e) {
				e.printStackTrace();
			}
		}
		// Counts adapter rows, so this check runs even when staffs is null. An empty list shows
		// the no-staff message and hides the side index.
		if (studListView.getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			tvNoRecords.setText(R.string.no_staff_records);
			sideIndex.setVisibility(View.GONE);
		} else {
			sideIndex.setVisibility(View.VISIBLE);
		}
	}

	// Clears each student's image name and slot before dropping the list, then requests a
	// collection.
	private void clearStudents() {
		if (students != null) {
			for (int i = 0; i < students.size(); i++) {
				students.get(i).setImageName(null);
				students.set(i, null);
			}
			students = null;
		}
		System.gc();
	}

	private void clearStaff() {
		if (staffs != null) {
			for (int i = 0; i < staffs.size(); i++) {
				staffs.set(i, null);
			}
			staffs = null;
		}
		System.gc();
	}

	private void setListeners() {
		studListView.setOnItemClickListener(this);
		edtSearch.addTextChangedListener(onTextWatcher);
		tvStudentHeader.setOnClickListener(this);
		tvStaffHeader.setOnClickListener(this);

		// The header for the mode already shown is disabled, so tapping it again does nothing.
		if (Utility.isShowStaff(StudentListActivity.this)) {
			tvStaffHeader.setEnabled(false);
		} else {
			tvStudentHeader.setEnabled(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped after sign-out. With reloadStudents set, all list state is reset and loadUI
		// fetches fresh data. Otherwise only the scroll position of the last tapped row is
		// restored.
		if (signedIn) {
			if (reloadStudents) {
				emptyView.setVisibility(View.GONE);
				indexStaffs = new ArrayList<Staff>();
				staffs = null;
				indexStudents = new ArrayList<Student>();
				students = null;
				names = null;
				indexList = null;
				reloadStudents = false;
				try {
					generalSettings = GeneralSettings.getGeneralSettings(this,
							Utility.getCurrentSchoolId(this));
					// the school may have been switched in General settings
					mTitle = mDrawerTitle = generalSettings.getCurrentSchool();
					menuTitle.setText(mTitle);
				} catch (ADPException e) {
					e.printStackTrace();
				}
				loadUI();
			} else
				studListView.setSelection(studentSelection);
		}
		// Rebuilt on every resume, so the drawer reflects the notification rights of the current
		// school.
		menuListUI();
	}

	/**
	 * Load student's to Student List
	 */
	protected void loadStudents(int textlength, String search) {

		if (students != null) {
			students.clear();
			if (textlength == 0 || search.equalsIgnoreCase("search")) {
				students.addAll(indexStudents);
			} else {
				for (int i = 0; names != null && i < names.length; i++) {
					if (textlength <= names[i].length()) {
						if (names[i].toLowerCase().contains(
								search.toLowerCase())) {
							students.add(indexStudents.get(i));
						}
					}
				}
			}
			// studentGuids is rebuilt in the filtered order so that its positions line up with the
			// adapter rows.
			studentGuids = new String[students.size()];
			for (int i = 0; i < students.size(); i++) {
				studentGuids[i] = students.get(i).getGuid();
			}
			try {
				emptyView.setVisibility(View.GONE);
				studListView.setAdapter(new IndexerAdapter(this,
						R.layout.student_row_layout, students));
				studListView.setSelection(studentSelection);
			} catch (ADPException e) {
				e.printStackTrace();
			}
		}
		// An empty result shows the no-records message and hides the side index.
		if (studListView.getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			tvNoRecords.setText(R.string.no_records);
			sideIndex.setVisibility(View.GONE);
		} else {
			sideIndex.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// Only creates the gesture detector that onTouchEvent feeds; both load tasks call it before
	// binding.
	private void loadStudentList() {
		mGestureDetector = new GestureDetector(this,
				new SideIndexGestureListener());
	}

	class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Scroll distances are subtracted to move the tracked finger position. The list only
			// jumps when both coordinates are non-negative and an index has been built.
			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;
			if (sideIndexX >= 0 && sideIndexY >= 0 && indexList != null) {
				displayListItem();
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	/**
	 * Collect the List items for the Side Index
	 */
	private ArrayList<Object[]> createIndex(String str[]) {

		// Walks the 26 letters with a cursor into the sorted names. str must be non-empty, because
		// str[pos] is read before any bounds check. Example: ["Adams", "Allen", "Baker"] marks A
		// (cursor moves to 2) and B, and every other letter false.
		ArrayList<Object[]> tmpIndexList = new ArrayList<Object[]>();
		String indexes[] = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
				"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
				"W", "X", "Y", "Z" };

		int pos = 0;
		for (int i = 0; i < indexes.length; i++) {
			String index = indexes[i];
			String s = str[pos].substring(0, 1);
			Object[] tmpIndexItem = new Object[2];
			tmpIndexItem[0] = index;

			// The first-letter match is case-sensitive here, so names must start with capital
			// letters to be flagged.
			if (pos < str.length && index.equals(s)) {
				pos = updateStrArrayIndex(s, str, pos);
				tmpIndexItem[1] = true;
			} else {
				tmpIndexItem[1] = false;
			}
			tmpIndexList.add(tmpIndexItem);
		}
		return tmpIndexList;
	}

	// Moves pos forward while the first letter matches, ignoring case. It stops at length - 1, so
	// the returned index can always be read.
	private int updateStrArrayIndex(String index, String[] str, int pos) {
		int len = str.length - 1;
		while (pos < len) {
			String s1 = str[pos].substring(0, 1);
			if (index.equalsIgnoreCase(s1)) {
				pos++;
			} else {
				break;
			}
		}
		return pos;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Measured here because the side index has been laid out by the time focus arrives. Old
		// labels are removed first so repeated focus changes do not stack them.
		sideIndexHeight = sideIndex.getHeight();
		sideIndex.removeAllViews();
		if (names != null) {
			indexList = createIndex(names);
			indexListSize = indexList.size();
			if (indexListSize < 1)
				return;
			// This quotient evaluates to 1, so the loop adds one label per index entry, A to Z.
			double sectionHeight = indexListSize / indexListSize;
			for (double i = 1; i <= indexListSize; i = i + sectionHeight) {
				String tmpIndexItem = ((Object[]) indexList.get((int) i - 1))[0]
						.toString();
				TextView tmpTV = new TextView(this);
				tmpTV.setText(tmpIndexItem);
				tmpTV.setGravity(Gravity.CENTER);
				tmpTV.setTextSize(12);
				// Weight 1.0 gives every label an equal share of the height, which is what
				// displayListItem's equal-slice mapping expects.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				tmpTV.setLayoutParams(layoutParams);
				sideIndex.addView(tmpTV);
			}
			sideIndex.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Records the raw touch point and jumps the list. Returning false leaves the
					// event unconsumed.
					sideIndexX = event.getX();
					sideIndexY = event.getY();
					if (indexList != null)
						displayListItem();
					return false;
				}
			});
		}
	}

	/**
	 * Get the SelectedItems from the side index
	 */
	public void displayListItem() {
		// Maps the touch height to a letter slice. Example: a height of 520 px with 26 entries
		// gives 20 px slices, so y = 45 selects entry 2, "C".
		double sectionHeight = (double) sideIndexHeight / indexListSize;
		int itemPosition = (int) (sideIndexY / sectionHeight);
		Object[] indexObj = null;
		if (itemPosition < indexList.size())
			indexObj = (Object[]) indexList.get(itemPosition);
		// Letters flagged false are ignored, so touching a letter with no names leaves the list
		// where it is.
		if (indexObj != null && indexObj[1] != null && (Boolean) indexObj[1]) {
			if (Utility
					.isShowStaff(StudentListActivity.this)) {

				// Scans the filtered list shown on screen, so the found index is an adapter
				// position. The scan stops early once a name sorts after the letter, which assumes
				// the list is in name order.
				for (int i = 0; i < staffs.size(); i++) {

					Staff staffitem = ((Staff) staffs.get(i));
					String str = Staff.getName(
							generalSettings.getSelectedNameView(), staffitem);
					if (str.startsWith(indexObj[0].toString())) {
						studListView.setSelection(i);
						break;
					}
					if (str.compareTo(indexObj[0].toString()) > 0)
						break;
				}
			} else {
				for (int i = 0; i < students.size(); i++) {

					Student studentitem = ((Student) students.get(i));
					String str = Student.getName(
							generalSettings.getSelectedNameView(), studentitem);

					if (str.startsWith(indexObj[0].toString())) {
						studListView.setSelection(i);
						break;
					}
					if (str.compareTo(indexObj[0].toString()) > 0)
						break;
				}
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// The detector is null until the first load finishes, and touches before that are not
		// consumed.
		if(mGestureDetector!=null){
		return mGestureDetector.onTouchEvent(me);
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> view, View v, int position,
			long arg3) {
		// position indexes the filtered list, matching the adapter. The chosen record goes into
		// the app singleton for the tab activity, and studentSelection lets onResume scroll back
		// to it.
		if (anyModuleEnabled()) {
			studentSelection = position;
			if (Utility.isShowStaff(StudentListActivity.this)) {
				Intent staffintent = new Intent(getBaseContext(),
						StaffTabBarActivity.class);
				RalnoVelApp.getInstance().setStaff(staffs.get(position));
				startActivity(staffintent);
			} else {
				Intent tabIntent = new Intent(getBaseContext(),
						TabBarActivity.class);
				RalnoVelApp.getInstance().setStudent(students.get(position));
				startActivity(tabIntent);
			}
		}
		else
		{
			DisplayAlert(getResources().getString(R.string.all_modules_disabled));
		}
	}

	// Staff mode counts only the demographics, attendance and schedule modules; student mode also
	// counts report cards and discipline. A settings read failure yields false, which shows the
	// all-modules-disabled alert.
	private boolean anyModuleEnabled() {
		boolean status=false;
		try
		{
		int schoolId=Utility.getCurrentSchoolId(this);
		DemographicsSettings demographicsettings=DemographicsSettings.getDemographicsSettings(this, schoolId);
		AttendanceSettings attendancesettings=AttendanceSettings.getAttendanceSettings(this, schoolId);
		ReportCardsSettings reportcardsettings=ReportCardsSettings.getReportCardsSettings(this, schoolId);
		ScheduleSettings schedulesettings=ScheduleSettings.getScheduleSettings(this, schoolId);
		DisciplineSettings disciplineSettings=DisciplineSettings.getDisciplineSettings(this, schoolId);
		if(Utility.isShowStaff(this)){
			status = demographicsettings.isEnable() || attendancesettings.isEnable()
					|| schedulesettings.isEnable();
		}
		else{
			status = demographicsettings.isEnable() || attendancesettings.isEnable()
					|| reportcardsettings.isEnable() || schedulesettings.isEnable() || disciplineSettings.isEnable() ;
		}
		}catch (ADPException e) {
			status=false;
			e.printStackTrace();
		}
		return status;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on key-down closes the drawer or asks to exit. confirm is normally 0 at this point,
		// having been reset by onConfirm or onCancel, so accepting reaches the exit branch. Other
		// keys fall through, and other key actions are consumed.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
					mDrawerLayout.closeDrawer(mDrawerList);
				} 
				else 
				{
					confirm(getResources().getString(R.string.exit_msg));
				}
				return true;
			default:
				return false;
			}
		}
		return true;
	}

	// Loads into its own fields. The activity's list fields change only in onPostExecute, on the
	// UI thread.
	private class LoadStudentsTask extends AsyncTask<String, Void, String> {

		/**
		 * Progress dialog
		 */
		Dialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Shown on the UI thread before the background work starts, and dismissed in
			// onPostExecute.
			progressDialog = getTransparentProgressDialog();
			progressDialog.show();

		}

		private ArrayList<Student> loadedStudents;
		private String[] loadedNames;

		@Override
		protected String doInBackground(String... params) {

			// Loads into the task's own fields, so the shown list is only replaced on the UI
			// thread in onPostExecute.
			try {

				if (userType.equalsIgnoreCase("A")) {
					loadedStudents = Student.getStudentsForAdmin(getBaseContext());

				} else {
					loadedStudents = Student.getStudentsForTeacher(getBaseContext(),
							Utility.getCurrentSchoolId(StudentListActivity.this));
				}
			} catch (ADPException e1) {
				e1.printStackTrace();
			}
			// loadedNames stays null when no students are returned.
			if (loadedStudents != null && loadedStudents.size() > 0) {
				// A name view of 0 gives last-first order, 1 gives first-last, and any other value
				// gives first-middle-last.
				if (generalSettings.getSelectedNameView() == 0)
					loadedNames = Student.getNamesLastFirst(StudentListActivity.this);
				else if (generalSettings.getSelectedNameView() == 1)
					loadedNames = Student.getNamesFirstLast(StudentListActivity.this);
				else
					loadedNames = Student
							.getNamesAsFirstMiddleLast(StudentListActivity.this);

			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			// The current search text is reapplied, so a reload keeps the user's filter.
			String search = edtSearch.getText().toString().trim();
			int textlength = search.length();
			// The old list is cleared before the new one is assigned. The full list and names are
			// replaced even when the load returned nothing.
			clearStudents();
			students = loadedStudents;
			indexStudents.clear();
			if (students != null)
				indexStudents.addAll(students);
			names = loadedNames;
			loadStudentList();
			loadStudents(textlength, search);
		}

	}

	private class LoadStaffTask extends AsyncTask<String, Void, String> {

		/**
		 * Progress dialog
		 */
		Dialog progressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = getTransparentProgressDialog();
			progressDialog.show();

		}

		@Override
		protected String doInBackground(String... params) {

			// Unlike the student task, this fills staffs, indexStaffs and names directly on the
			// activity, so onPostExecute only binds. names keeps its earlier value when no staff
			// are returned.
			clearStaff();
			try {
				staffs = Staff.getStaff(StudentListActivity.this);
			} catch (ADPException e1) {
				e1.printStackTrace();
			}
			indexStaffs.clear();
			if (staffs != null && staffs.size() > 0) {
				indexStaffs.addAll(staffs);
				if (generalSettings.getSelectedNameView() == 0)
					names = Staff.getNamesLastFirst(staffs);
				else if (generalSettings.getSelectedNameView() == 1)
					names = Staff.getNamesFirstLast(staffs);
				else
					names = Staff.getNamesAsFirstMiddleLast(staffs);
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			String search = edtSearch.getText().toString().trim();
			int textlength = search.length();
			loadStudentList();
			loadStaff(textlength, search);
		}

	}

	public TextWatcher onTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every edit re-filters the current mode from its full list.
			String search = edtSearch.getText().toString().trim();
			int textlength = search.length();
			if (Utility.isShowStaff(StudentListActivity.this))
				loadStaff(textlength, search);
			else
				loadStudents(textlength, search);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	// Returns the index of the school named currentSchool, or 0 when no name matches; it is used
	// to preselect the picker row.
	protected int getSelectedSchoolCount(ArrayList<School> schools,
			String currentSchool) {
		int selected = 0;
		for (int i = 0; i < schools.size(); i++) {
			if (currentSchool.equals(schools.get(i).getName())) {
				selected = i;
				break;
			}

		}
		return selected;
	}

	private String[] getSchoolNames(ArrayList<School> schools) {
		String[] array = new String[schools.size()];
		for (int i = 0; i < schools.size(); i++) {
			array[i] = schools.get(i).getName();
		}
		return array;
	}

	@Override
	protected void checkActiveYearChange() {
		// Outside a school switch, a school whose data is not synced for the active year sends the
		// user to GeneralSettingsActivity with activeYearChanged set. Otherwise the
		// school-settings download starts the onSuccess chain.
		if (!schoolChanged) {
			if (!School.isDataSyncedForCurrentSchool(this,
					Utility.getCurrentSchoolId(this))) {
				GeneralSettingsActivity.activeYearChanged = true;
				finish();
				startActivity(new Intent(getBaseContext(),
						GeneralSettingsActivity.class));
			} else {
				downloadSchoolSettings();
			}
		} else {
			downloadSchoolSettings();
		}
	}

	@Override
	public void onSuccess(String result, String action) {
		// Each branch handles one finished step and starts the next. The order runs device check,
		// school settings, manager settings, schools, students, staff, and on through attendance,
		// report cards, schedules and discipline, ending with the sync-time update that reloads
		// the list.
		if (action.equals(CheckMobileDeviceActiveService.DEVICEACTIVE)) {
			// "Y" means this device is still active. Any other reply cancels the alarms and shuts
			// the app down.
			if ("Y".equals(result)) {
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
			School.clearCurrentSchool();
			updateModuleSettings();
			downloadManagerSettings();
		} else if (action.equals("managersettings")) {
			// After switching to a school whose data is already synced, the rest of the chain is
			// skipped and only the sync time is updated.
			if (schoolChanged
					&& School.isDataSyncedForCurrentSchool(this,
							Utility.getCurrentSchoolId(this))) {
				updateSyncTime();
			} else
				downloadSchoolsInfo(false);
		}
		else if (action.equals("school")) {
			downloadStudentsInfo(false);
		}
		else if (action.equals("student")) {
			Student.clearIdsAndGuids();
			downloadStaffs(false);
		} else if (action.equals(StaffService.STAFFS)) {
			Staff.clearStaffCodes();
			Staff.clearStaffGuids();
			Staff.clearStaffIds();
			downloadDBCheck(true);
		} else if (action.equals(StaffFieldDataService.STAFFFIELDVALUES)) {
			downloadATCheck(true);
		}else if(action.equals("dbfields")){
			downloadStudentFieldValuesCheck(false);
		}else if (action.equals(GetStudentsFieldDataService.STUDENTFIELDVALUES)) {
			downloadContactsCheck();
		} else if (action.equals(RelationsService.RELATIONS)) {
			downloadContactFields(true);
		} else if(action.equals("getcontactfield"))
		{
			downloadStudentContactsCheck(!studentsUpdated);
		}else if (action.equals("getcontactfielddata")) {
			// Staff field data is fetched only when the selected staff field IDs are non-blank;
			// otherwise the chain moves on to the attendance check.
			if (dbSettings.getSelectedStaffFieldIDs() != null
					&& !"".equals(dbSettings.getSelectedStaffFieldIDs().trim()))
				downloadStaffFieldsData(false);
			else
				downloadATCheck(true);
		} 
		else if (action.equals("attendancecodes")) {
			downloadStudentAttendanceInfo(!studentsUpdated);
		} else if (action.equals("student_attendance")) {
			downloadStaffAttendanceInfo(true);
		} else if (action.equals("staff_attendance")) {
			downloadRCCheck(true);
		} else if (action.equals("coursemarkingperiods")) {
			MarkingPeriod.clearCourseMarkingPeriods();
			downloadSectionInfo(!staffUpdated);
		} else if (action.equals("section_info")) {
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
			// Passes true only when neither students nor sections were updated during this sync.
			downloadNarrativesCheck(studentsUpdated || sectionsUpdated ? false : true);
		}
		else if (action.equals("narratives")) {
			downloadRCCommentsCheck(true);
		} else if (action.equals("rccomments")) {
			downloadSCCheck(false);
		} else if (action.equals("rotationdetail")) {
			Rotation.clearRotations();
			downloadRotationDays(false);
		} else if (action.equals(RotationDaysService.ROTATIONDAYS)) {
			RotationDays.clearRotationDays();
			downloadScheduleTimes(false);
		} else if (action.equals("getscheduletimes")) {
			ScheduleTime.clearScheduleTimes();
			downloadSchedulesCheck(false);
		} else if (action.equals(SectionSchedulesService.SCHEDULES)) {
			downloadDSCheck(true);
		} else if (action.equals("disciplinecodes")) {
			Incident.clearIncidentCodes();
			downloadStudentIncidents(true);
		} else if (action.equals("studentincidents")) {
			uploadIncidentsCheck();
		} else if (action.equals("notification")) {
			if(Common.updateApnotify){
				Common.updateApnotify=false;
				startActivity(new Intent(StudentListActivity.this, SendNotifications.class));
			}else{
				updateSyncTime();
			}
		} else if (action.equals(UpdateLastSyncTimeService.UPDATESYNCTIME)) {
			// The last step of the chain reloads the list with the synced data.
			loadUI();
		}
		else if (action.equals("writeincidentdata")) {
			downloadSectionDetailsCheck();
		}

	}

	/**
	 * Loads the student or staff list and refreshes the slide menu
	 */
	private void loadUI() {
		// Completing a switch marks the new school as synced and clears the flag, so onFailure no
		// longer rolls it back.
		if (schoolChanged) {
			schoolChanged = false;
			School.updateSchoolDataSyncToTrue(this,
					Utility.getCurrentSchoolId(this));
		}
		try {
			if (Utility
					.isShowStaff(StudentListActivity.this))
				getStaffData();
			else {

				getStudentsData();

			}
			// Runs after the load has started and wires the grade button from the current
			// settings; an ADPException from either call is only printed.
			initializeGrades();
		} catch (ADPException e) {
			e.printStackTrace();
			studListView.getEmptyView();
		}
		// Item clicks are re-enabled here because onConfirm disables them for sync-all.
		reloadStudents = false;
		studListView.setOnItemClickListener(this);
		menuListUI();
	}

	public void menuListUI() {
		try {
			// A rights value of "2" builds all six drawer items. Any other value leaves out item 1
			// (notifications), while each item keeps its original tag so displayView still
			// receives the right index.
			final String nsRights=	School.getSchoolRights(getApplicationContext(), Utility.getCurrentSchoolId(this)).getNs_rights();
			if(nsRights.equalsIgnoreCase("2")){
				System.out.println("apnotify allowed");
				// adding nav drawer items to array
				navDrawerItems = new ArrayList<NavDrawerItem>();
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.get(0), 0));
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.get(1), 1));
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.get(2), 2));
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.get(3), 3));
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.get(4), 4));
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons.get(5), 5));
				mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
				adapter = new NavDrawerListAdapter(getApplicationContext(),
						navDrawerItems);
				mDrawerList.setAdapter(adapter);
				mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
						R.string.drawer_open, R.string.drawer_closed) {
					public void onDrawerClosed(View view) {
						// calling onPrepareOptionsMenu() to hide action bar icons
						invalidateOptionsMenu();
					}

					public void onDrawerOpened(View drawerView) {

						// On each open, when the school exists for notifications, the second
						// visible row is greyed out with no click handler if isApnotify is "N".
						// Otherwise it is white and opens displayView(1).
						if (new APNotify()
								.checkSchoolExists(
										Utility.getCurrentSchoolId(getApplicationContext()))
								.equalsIgnoreCase("EXISTS")) {
							APNotify apn = APNotify.getAPDetails(
									getApplicationContext(),
									Utility.getCurrentSchoolId(getApplicationContext()));
							try {
								if(nsRights.equalsIgnoreCase("2")){
								if (apn.getIsApnotify().equalsIgnoreCase("N")) {

									mDrawerList.getChildAt(1).setBackgroundColor(
											Color.parseColor("#6C6C6C"));
									mDrawerList.getChildAt(1).setOnClickListener(
											null);
								} else {
									mDrawerList.getChildAt(1).setBackgroundColor(
											Color.parseColor("#FFFFFF"));
									mDrawerList.getChildAt(1).setEnabled(true);
									mDrawerList.getChildAt(1).setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													displayView(1);
												}
											});
								}
								}else{
									mDrawerList.getChildAt(1).setBackgroundColor(
											Color.parseColor("#FFFFFF"));
									mDrawerList.getChildAt(1).setEnabled(true);
									mDrawerList.getChildAt(1).setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													displayView(1);
												}
											});
									
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						// calling onPrepareOptionsMenu() to hide action bar icons
						invalidateOptionsMenu();
					}
				};
			}else{
				System.out.println("apnotify not allowed");
				// adding nav drawer items to array
				navDrawerItems = new ArrayList<NavDrawerItem>();
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.get(0), 0));
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.get(2), 2));
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.get(3), 3));
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.get(4), 4));
				navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons.get(5), 5));
				mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
				adapter = new NavDrawerListAdapter(getApplicationContext(),
						navDrawerItems);
				mDrawerList.setAdapter(adapter);
				mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
						R.string.drawer_open, R.string.drawer_closed) {
					public void onDrawerClosed(View view) {
					}

					public void onDrawerOpened(View drawerView) {

						// calling onPrepareOptionsMenu() to hide action bar icons
						invalidateOptionsMenu();
					}
				};
			}
		} catch (ADPException e) {
			e.printStackTrace();
		}
		// Attaches the newly built toggle. If the rights lookup threw, the previous toggle is
		// attached again.
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	@Override
	public void onFailure(Exception exception, String result) {
		// Rolls back a failed school switch: settings are cleared, then the title and the saved
		// current school revert to the previous id.
		if (schoolChanged) {
			schoolChanged = false;
			Utility.clearSettings();
			try {
				generalSettings = GeneralSettings.getGeneralSettings(this,
						currentSchoolId);
				mTitle = mDrawerTitle = generalSettings.getCurrentSchool();
				menuTitle.setText(mTitle);
			} catch (ADPException e) {
				e.printStackTrace();
			}
			Utility.saveCurrentSchoolId(this, currentSchoolId);
		}

		// Item clicks come back after a failure, since sync-all turned them off.
		studListView.setOnItemClickListener(this);
		// Exception classes are compared exactly, so a subclass of SocketException not matched by
		// isNetworkException falls through to the generic message.
		if(isNetworkException(exception)){
			DisplayAlert(exception.getMessage());
		}else if (SAXException.class.equals(exception.getClass())) {
			DisplayAlert(getResources().getString(R.string.service_error) + " "
					+ exception.getMessage());
		} else if (ConnectTimeoutException.class.equals(exception.getClass())
				|| SocketTimeoutException.class.equals(exception.getClass())
				|| SocketException.class.equals(exception.getClass())) {
			DisplayAlert(getResources().getString(R.string.server_error_msg));
		} else {
			DisplayAlert(getResources()
					.getString(R.string.unable_process_request));
		}
	}

	@Override
	public void onConfirm() {
		// SYNC_ALL disables list clicks and starts the sync through checkUserValidity.
		// SCHOOL_CHANGE performs the switch. Any other value is the exit prompt: signedIn is
		// cleared so onResume skips reloading, and a "kill" broadcast is sent.
		switch (confirm) {
		case SYNC_ALL:
			confirm = 0;
			studListView.setOnItemClickListener(null);
			checkUserValidity();
			break;
		case SCHOOL_CHANGE:
			confirm = 0;
			processSchoolChange();
			break;
		default:
			signedIn=false;
			sendBroadcast(new Intent("kill"));
			
		}
	}

	private void processSchoolChange() {
		schoolChanged = true;
		// The old id is kept so onFailure can restore it if the new school's sync fails.
		currentSchoolId = Utility.getCurrentSchoolId(this);

		Utility.clearStaticData();
		Utility.saveCurrentSchoolId(this, schools.get(changedSchoolId).getId());
		NotificationList.getInstance().setSyncApnotifySchoolChanged(true);
		// A school with synced data keeps its stored settings after the cached ones are cleared.
		// An unsynced school loses the manager settings and starts with blank grade levels.
		if (schools.get(changedSchoolId).isDataSynced())
			Utility.clearSettings();
		else {
			ManagerSettings.clear();
			generalSettings.setSelectedGradeLevels("");
		}
		generalSettings.setCurrentSchool(schools.get(changedSchoolId).getName());
		generalSettings.setYear(schools.get(changedSchoolId).getYear());
		generalSettings.setSelectedGradeLevels(schools.get(changedSchoolId)
				.getGradeLevels());
		generalSettings.setFilteredGradeLevels(schools.get(changedSchoolId)
				.getGradeLevels());

		try {
			// Settings are then read again for the new current id to refresh the title.
			generalSettings = GeneralSettings.getGeneralSettings(this, Utility.getCurrentSchoolId(this));
			mTitle = mDrawerTitle = generalSettings.getCurrentSchool();
			menuTitle.setText(mTitle);
		} catch (Exception ae) {
			ae.printStackTrace();
		}

		// A synced school with no internet shows its local data at once; in every other case a
		// full sync runs first.
		if (schools.get(changedSchoolId).isDataSynced() && !Utility.haveInternet(this))
			loadUI();
		else
			checkUserValidity();
	}

	@Override
	protected void onCancel() {
		// Resetting confirm means a later back-key prompt is not mistaken for sync-all or a school
		// switch.
		confirm = 0;
	}

	@Override
	public void onClick(View v) {
		// Switching mode resets the scroll and clears the search. The setText call fires the text
		// watcher while the previous mode is still stored, before the new mode's task runs.
		studentSelection = 0;
		edtSearch.setText("");
		switch (v.getId()) {
		case R.id.tvStaffHeader:
			Utility.setShowStaff(StudentListActivity.this, true);
			getStaffData();
			btnGradeSelector.setVisibility(View.GONE);
			tvStudentHeader.setEnabled(true);
			tvStaffHeader.setEnabled(false);

			tvStudentHeader
					.setBackgroundResource(R.drawable.disabled_left_rounded_rectangle);
			tvStaffHeader
					.setBackgroundResource(R.drawable.enabled_right_rounded_rectangle);
			break;

		case R.id.tvStudentHeader:
			Utility.setShowStaff(StudentListActivity.this, false);
			try {
				getStudentsData();
			} catch (ADPException e) {
				e.printStackTrace();
			}
			btnGradeSelector.setVisibility(View.VISIBLE);
			tvStudentHeader.setEnabled(false);
			tvStaffHeader.setEnabled(true);

			tvStaffHeader
					.setBackgroundResource(R.drawable.disabled_right_rounded_rectangle);
			tvStudentHeader
					.setBackgroundResource(R.drawable.enabled_left_rounded_rectangle);

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from showing; the invalidateOptionsMenu calls in
		// the drawer toggle end up here.
		return false;
	}

}
