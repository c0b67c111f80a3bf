/*
 * Runs the demographics settings screen, where the user turns the module on or off and picks
 * student fields, contact relations, contact fields and staff fields for the current school. Each
 * row tap or step opens a multi-choice dialog. The dialog's OK button calls onMultiSelect, which
 * switches on the `selected` field to store the choice in dbSettings and then either opens the
 * next dialog or starts a download. Download results come back through onSuccess, keyed by a type
 * string, and each branch picks the next download or dialog until finalizeDBRefresh ends the
 * chain. The static flags enabledFromSettings and generalSettingChanged, set before this screen
 * starts, decide in onCreate whether a full sync or a refresh runs at once. The instance flags
 * (sync, the *Changed, *Empty and *Now flags, and managerSettingsDone) carry state between these
 * asynchronous steps.
 */
package com.ralnovel.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralnovel.datatype.Contact;
import com.ralnovel.datatype.ContactFieldGlobal;
import com.ralnovel.datatype.ContactFieldLocal;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.Field;
import com.ralnovel.datatype.ManagerSettings;
import com.ralnovel.datatype.Relation;
import com.ralnovel.datatype.School;
import com.ralnovel.datatype.StudentContacts;
import com.ralnovel.interfaces.IDownloadCallback;
import com.ralnovel.services.CheckMobileDeviceActiveService;
import com.ralnovel.services.GetStudentsFieldDataService;
import com.ralnovel.services.RelationsService;
import com.ralnovel.services.StaffFieldDataService;
import com.ralnovel.services.UpdateLastSyncTimeService;
import com.ralnovel.util.SettingsMenuOption;
import com.ralnovel.util.Utility;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

public class DemographicsSettingsActivity extends BaseActivity implements IDownloadCallback {
	/**
	 * Student and staff field lists come from the local store in getSettingDetails and are
	 * reloaded when a "dbfields" result arrives. Their order fixes the order of the dialog items
	 * that getDemographicsFields builds.
	 */
	ArrayList<Field> studentFields;
	ArrayList<Field> staffFields;
	CheckBox cbEnableDemographics;
	ArrayList<Relation> relations;
	/**
	 * Holds the most recently built field or error dialog. onMultiSelect dismisses this dialog, so
	 * it must still be the dialog whose OK button was pressed.
	 */
	AlertDialog alertDialog;
	/**
	 * Records which kind of alert was last shown with a follow-up action (one of the
	 * SERVICE_FAILURE to MODULE_DISABLED values). onAlertOK switches on this field, not on its own
	 * id argument.
	 */
	int alert;
	/**
	 * Tells onMultiSelect which dialog produced the result. Each caller sets it right after
	 * showing a dialog, because the handler reads it only when OK is pressed.
	 */
	int selected;
	/**
	 * Running count of ticked items in the open field dialog. It is seeded from the initial
	 * selection and moved up or down on each tick, and is used only for the over-limit warnings.
	 */
	int count;
	TextView tvEnableDemographicsValue, tvSelectDemoFieldsValue,
			tvShowContactsValue, tvSelectContactFieldsValue,
			tvSelectStaffDemoFieldsValue;
	/**
	 * Set by other screens before this activity starts, and read in onCreate to choose between a
	 * full enable-and-sync flow and a refresh of the stored selections.
	 */
	public static boolean enabledFromSettings = false;
	public static boolean generalSettingChanged = false;
	/**
	 * Values stored in `selected` to route onMultiSelect to the matching case.
	 */
	static final int SELECT_DEMO_FIELDS = 0;
	static final int SELECT_CONTACT_FIELDS = 2;
	static final int SELECT_CONTACT_LOCAL_FIELDS = 3;
	static final int SHOW_CONTACTS = 1;
	static final int SELECT_STAFF_FIELDS = 4;
	/**
	 * Passed as studentOrStaff to pick between studentFields and staffFields. Because STAFF equals
	 * 1, getFieldId(name, 1) looks in the staff list.
	 */
	final int STUDENT = 0;
	final int STAFF = 1;
	/**
	 * GLOBAL and LOCAL are translated to the "G"/"L" markers that
	 * ContactFieldGlobal.getLocalOrGlobal returns.
	 */
	final String GLOBAL = "global";
	final String LOCAL = "local";
	/**
	 * Ids of the four address parts in the student and staff field lists. The dialogs show them as
	 * one address item, and choosing that item expands back to all four ids, in the form
	 * "22,23,24,25".
	 */
	private final String STREET = "22";
	private final String CITY = "23";
	private final String STATE = "24";
	private final String ZIP = "25";
	/**
	 * Ids of the six contact address parts. A global contact field with one of these ids is
	 * collapsed into the single contact address item.
	 */
	private final String LINE1 = "14";
	private final String LINE2 = "15";
	private final String CNT_STREET = "16";
	private final String CNT_CITY = "17";
	private final String CNT_STATE = "18";
	private final String CNT_ZIP = "20";
	/**
	 * Holds both global and local contact fields. getSettingDetails and the "getcontactfield"
	 * result put the global ones first and append the local ones, and each entry tells its kind
	 * through getLocalOrGlobal.
	 */
	ArrayList<ContactFieldGlobal> contactGlobalFields;
	/**
	 * The fields from here to showContacts form a snapshot taken by backupSettings on every row
	 * tap. resetSettings writes the snapshot back into dbSettings after a service failure.
	 */
	private boolean addressEnabled;
	private boolean contactAddressEnabled;
	private String selectedDemographicsFields;
	private String selectedDemographicsFieldIDs;
	private String selectedContactFields;
	private String selectedContactLocalFields;
	private String selectedContactFieldIDs;
	private String selectedContactLocalFieldIDs;
	/**
	 * Colour for enabled text. It is assigned in loadSettings, which onCreate runs before any code
	 * that parses it.
	 */
	String LIGHT_BLUE;
	private String showContacts;
	// Row last tapped: 0 none, 1 student fields, 2 contacts, 3 contact
	// fields, 4 staff fields
	private int clicked_menu = 0;
	/**
	 * Supplies isContactsEnabled, which decides whether the relation and contact steps take part
	 * in the sync chain.
	 */
	ManagerSettings managerSettings;
	/**
	 * True while a full enable-and-sync flow is running. In this mode the dialog handlers move on
	 * to the next step instead of downloading each change. finalizeDBSync and a failed-service OK
	 * clear it.
	 */
	boolean sync = false;
	private PowerManager.WakeLock wakeLock;
	private final int SERVICE_FAILURE = 1;
	private final int INFORMATION = 2;
	private final int UPDATE_SYNC_ERROR = 3;
	private final int CONTACT_FIELDS_REMOVED = 4;
	private final int STAFF_FIELDS_REMOVED = 5;
	private final int DB_FIELDS_REMOVED = 6;
	private final int MODULE_DISABLED = 7;
	/**
	 * Set whenever this screen puts a dialog or alert up, and cleared when the user answers.
	 * onCreate and intitializeOnAppStart check it so they do not open a second download prompt.
	 */
	boolean alertOpened = false;
	/**
	 * The *Changed flags record that an edit added items whose data must be downloaded. The *Empty
	 * flags and staffFieldsEnabledNow record a row tap made while its list was not loaded, so
	 * processManagerSettings downloads that list. managerSettingsDone lets the next edit skip a
	 * fresh checkUserValidity.
	 */
	boolean dbFieldsChanged = false, contactsChanged = false,
			contactFieldsChanged = false, staffFieldsChanged = false,
			dbFieldsEmpty = false, contactFieldsEmpty = false,
			relationsEmpty = false, managerSettingsDone = false,
			contactsEnabledNow = false, staffFieldsEnabledNow = false;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getSettingDetails must run before loadSettings, because loadSettings reads dbSettings.
		// If loading throws ADPException, school stays null, and intitializeOnAppStart then asks
		// to download instead of applying the rights check.
		super.onCreate(savedInstanceState);
		// Keeps the screen on while the chain of dialogs and downloads runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		menuManager = new SettingsMenuOption();
		setContentView(R.layout.demographicssettings);
		setHeaderTitle(R.string.demographics);
		PowerManager pm = (PowerManager) this
				.getSystemService(Context.POWER_SERVICE);
		School school = null;
		try {
			getSettingDetails();
			school = School.getSchoolRights(this,
					Utility.getCurrentSchoolId(this));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		setListners();
		loadSettings();
		intitializeOnAppStart(school);
		// When the module was switched on from another screen, it is enabled here and the full
		// sync flow starts through checkUserValidity.
		if (enabledFromSettings) {
			sync = true;
			dbSettings.setEnable(true);
			checkUserValidity();

		} else if (generalSettingChanged) {
			// On a general settings change, the stored selections are refreshed from the server
			// only if the module is on and no first-run prompt is open. Otherwise the flag is
			// cleared and control passes to the attendance settings screen.
			if (dbSettings.isEnable() && !alertOpened
					) {

				downloadDBFields(false);
			} else {
				generalSettingChanged = false;
				finish();
				navigateToAttendance();
			}

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Closes the screen whenever it comes back into view after the user has logged out.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (isloggedOut()) {
			finish();
		} 
	}

	/**
	 * Sets the static flag on AttendanceSettingsActivity so that the next screen also runs its own
	 * refresh.
	 */
	private void navigateToAttendance() {
		AttendanceSettingsActivity.generalSettingChanged = true;
		startActivity(new Intent(getBaseContext(),
				AttendanceSettingsActivity.class));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Restores the snapshot taken by backupSettings. Staff field selections are not part of the
	 * snapshot, so they keep their current values.
	 */
	private void resetSettings() {
		dbSettings.setSelectedDemographicsFields(selectedDemographicsFields);
		dbSettings
				.setSelectedDemographicsFieldIDs(selectedDemographicsFieldIDs);
		dbSettings.setShowContacts(showContacts);
		dbSettings.setSelectedContactFields(selectedContactFields);
		dbSettings.setSelectedContactFieldIDs(selectedContactFieldIDs);
		dbSettings.setAddressEnabled(addressEnabled);
		dbSettings.setContactAddressEnabled(contactAddressEnabled);
		dbSettings.setSelectedContactLocalFields(selectedContactLocalFields);
		dbSettings
				.setSelectedContactLocalFieldIDs(selectedContactLocalFieldIDs);
	}

	/**
	 * Runs only on first launch. A school whose db rights are "0" gets the module disabled and
	 * saved before moving to attendance settings. Any other case, including an unknown school,
	 * shows the download prompt, which is answered in onConfirm or onCancel.
	 */
	private void intitializeOnAppStart(School school) {
		if (appIsFirstRun()) {
			if (school != null && "0".equals(school.getDb_rights())) {
				dbSettings.setEnable(false);
				dbSettings.save(Utility.getCurrentSchoolId(this));
				startActivity(new Intent(getBaseContext(),
						AttendanceSettingsActivity.class));
			} else {

				if (!alertOpened) {
					confirmDBDownload();
				}

			}

		}
	}

	/**
	 * Marks the prompt as open before showing it, so that onCreate's refresh branch will not start
	 * a download under it.
	 */
	private void confirmDBDownload() {
		alertOpened = true;
		confirm(getResources().getString(R.string.download_db_msg));
	}

	/**
	 * The user accepted the download prompt. The module is enabled and shown as on, and the
	 * selection chain starts with the student field dialog.
	 */
	@Override
	public void onConfirm() {
		alertOpened = false;
		dbSettings.setEnable(true);
		tvEnableDemographicsValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		cbEnableDemographics.setChecked(true);
		enableOtherSettings();
		viewDBFields();
	}

	/**
	 * Opens the first step of the first-run chain. The student field dialog is shown with the
	 * first 20 items ticked and cannot be cancelled. If no student fields are stored, the chain
	 * skips to the relations step.
	 */
	private void viewDBFields() {

		studentFields = Field.getStudentFields(this,
				Utility.getCurrentSchoolId(this));
		if (studentFields != null && studentFields.size() != 0) {
			alertOpened = true;
			String[] fields = getDemographicsFields(STUDENT);
			if (fields.length > 0) {

				showDBFields(fields,
						getDemographicsFieldSelectionForFirstSync(STUDENT),
						getResources().getString(R.string.select_demo_fields_val),
						true);
			} else {
				showDBFieldsError(getResources().getString(R.string.select_demo_fields),
						getResources().getString(R.string.insufficient_rights)
								+ " "
								+ getResources().getString(
										R.string.select_demo_fields),
						true);
			}
			selected = SELECT_DEMO_FIELDS;
		} else {
			viewRelations();
		}
	}

	/**
	 * Ticks the first 20 items and leaves the rest false. For 25 fields, indexes 0–19 are true and
	 * 20–24 are false; for 5 fields, all five are true.
	 */
	private boolean[] getDemographicsFieldSelectionForFirstSync(int type) {
		int count = 0;
		String[] fields = null;
		if (type == STUDENT) {
			fields = getDemographicsFields(STUDENT);
		} else {
			fields = getDemographicsFields(STAFF);
		}

		boolean[] selections = new boolean[fields.length];

		for (int i = 0; i < fields.length; i++) {
			if (count < 20) {
				selections[i] = true;
				count++;
			} else {
				return selections;
			}
		}

		return selections;
	}

	/**
	 * Relations step. With several relations a dialog opens. With one, it is chosen and the flow
	 * continues in the same way onMultiSelect's SHOW_CONTACTS case would. With none, the flow
	 * moves to the staff step.
	 */
	private void viewRelations() {
		if (relations != null && relations.size() != 0) {
			// With a single relation there is nothing to choose, so it is
			// selected directly.
			if (relations.size() == 1) {
				tvShowContactsValue.setText(getResources().getString(
						R.string.currently)
						+ " " + relations.get(0).getName());
				dbSettings.setShowContacts(relations.get(0).getName());
				// The single-relation continuation matches onMultiSelect's SHOW_CONTACTS branch. A
				// sync run goes on to contact fields, staff fields or the data downloads. A first
				// run switches to sync mode and opens contact fields. An edit downloads contact
				// fields when relations were added.
				if (sync) {
					if (managerSettings.isContactsEnabled()
							&& contactGlobalFields != null
							&& contactGlobalFields.size() > 0) {
						loadContactsInfoOnAppStart();
					} else {
						if (staffFields != null && staffFields.size() > 0) {
							viewStaffFields();
						} else {
							downloadStudentDemographicsCheck();
						}
					}
				} else if (appIsFirstRun()) {
					sync = true;
					viewContactFields();
				} else if (contactsChanged) {
					if (managerSettingsDone) {
						managerSettingsDone = false;
						downloadContactFields(false);
					} else {
						checkUserValidity();
					}
				}
			} else {
				loadRelationsInfoOnAppStart();
			}
		} else {
			viewStaffFields();
		}
	}

	/**
	 * Reopens the dialog for the row recorded in clicked_menu, once that row's list has been
	 * downloaded. With clicked_menu 0 it acts as the staff step of the chained flow, and finishes
	 * the refresh when there are no staff fields. The student case uses the first-20 preselection,
	 * not the stored choice.
	 */
	private void viewStaffFields() {
		if (clicked_menu == 1) {
			if (studentFields != null && studentFields.size() != 0) {
				alertOpened = true;
				String[] fields = getDemographicsFields(STUDENT);
				if (fields.length > 0) {
					showDBFields(
							fields,
							getDemographicsFieldSelectionForFirstSync(STUDENT),
							getResources().getString(
									R.string.select_demo_fields_val), true);
				} else {
					showDBFieldsError(getResources().getString(
							R.string.select_demo_fields), getResources()
							.getString(R.string.insufficient_rights)
							+ " "
							+ getResources().getString(
									R.string.select_demo_fields), true);
				}
				selected = SELECT_DEMO_FIELDS;
			} else {
				showDBFieldsError(getResources().getString(
						R.string.select_demo_fields),
						getResources().getString(R.string.insufficient_rights)
								+ " "
								+ getResources().getString(
										R.string.select_demo_fields), true);
			}
		} else if (clicked_menu == 2) {
			if (relations != null && relations.size() != 0) {
				// An empty stored relation choice means contacts are being turned on now.
				// processManagerSettings uses contactsEnabledNow to open the contact field dialog
				// instead of the "fields removed" alert.
				if ("".equals(dbSettings.getShowContacts())) {
					contactsEnabledNow = true;
				}
				String[] fields = getRelations();
				if (fields.length > 0) {
					showMultipleChoiceItems(fields,
							getRelationFieldSelection(dbSettings
									.getShowContacts()), getResources()
									.getString(R.string.show_contacts_val),
							false);
				} else {
					showDBFieldsError(getResources().getString(
							R.string.show_contacts), getResources().getString(
							R.string.insufficient_rights)
							+ " "
							+ getResources().getString(R.string.show_contacts),
							true);
				}
				selected = SHOW_CONTACTS;
			} else {
				showDBFieldsError(getResources().getString(
						R.string.show_contacts),
						getResources().getString(R.string.insufficient_rights)
								+ " "
								+ getResources().getString(
										R.string.show_contacts), true);
			}
		} else if (clicked_menu == 3) {
			if (contactGlobalFields != null && contactGlobalFields.size() != 0) {
				alertOpened = true;
				String[] fields = getContactsFields();
				if (fields.length > 0) {
					showContactFields(fields, getContactFieldSelectionForFirstSync(),
							getResources().getString(
									R.string.select_contact_fields_header),
							true, GLOBAL);
				} else {
					showDBFieldsError(getResources().getString(
							R.string.select_contact_fields),
							getResources().getString(
									R.string.insufficient_rights)
									+ " "
									+ getResources()
											.getString(
													R.string.select_contact_fields),
							true);
				}
				selected = SELECT_CONTACT_FIELDS;
			} else {
				showDBFieldsError(getResources().getString(
						R.string.select_contact_fields),
						getResources().getString(R.string.insufficient_rights)
								+ " "
								+ getResources().getString(
										R.string.select_contact_fields), true);
			}
		} else if (clicked_menu == 4) {
			if (staffFields != null && staffFields.size() != 0) {
				alertOpened = true;
				String[] fields = getDemographicsFields(STAFF);
				if (fields.length > 0) {
					showDBFields(
							fields,
							getDemographicsFieldSelectionForFirstSync(STAFF),
							getResources().getString(
									R.string.select_staff_fields_val), true);
				} else {
					showDBFieldsError(getResources().getString(
							R.string.select_staff_fields),
							getResources().getString(
									R.string.insufficient_rights)
									+ " "
									+ getResources()
											.getString(
													R.string.select_staff_fields),
							true);
				}
				selected = SELECT_STAFF_FIELDS;
			} else {
				showDBFieldsError(getResources().getString(
						R.string.select_staff_fields),
						getResources().getString(R.string.insufficient_rights)
								+ " "
								+ getResources().getString(
										R.string.select_staff_fields), true);
			}
		} else {
			if (staffFields != null && staffFields.size() != 0) {
				alertOpened = true;
				String[] fields = getDemographicsFields(STAFF);
				if (fields.length > 0) {
					showDBFields(
							fields,
							getDemographicsFieldSelectionForFirstSync(STAFF),
							getResources().getString(
									R.string.select_staff_fields_val), true);
				} else {
					showDBFieldsError(getResources().getString(
							R.string.select_staff_fields),
							getResources().getString(
									R.string.insufficient_rights)
									+ " "
									+ getResources()
											.getString(
													R.string.select_staff_fields),
							true);
				}
				selected = SELECT_STAFF_FIELDS;
			} else {
				finalizeDBRefresh();
			}

		}

	}

	/**
	 * Contact field step of the first-run chain. It ticks the first 10 fields and falls through to
	 * the staff step when no contact fields are stored.
	 */
	private void viewContactFields() {
		if (contactGlobalFields != null && contactGlobalFields.size() != 0) {
			alertOpened = true;
			String[] fields = getContactsFields();
			if (fields.length > 0) {
				showContactFields(fields,
						getContactFieldSelectionForFirstSync(), getResources()
								.getString(R.string.select_contact_fields_header),
						true, GLOBAL);
			} else {
				showDBFieldsError(getResources().getString(
						R.string.select_contact_fields),
						getResources().getString(R.string.insufficient_rights)
								+ " "
								+ getResources().getString(
										R.string.select_contact_fields), true);
			}
			selected = SELECT_CONTACT_FIELDS;
		} else {
			viewStaffFields();
		}
	}

	/**
	 * Ticks the first 10 contact items. With 14 items, indexes 0–9 are true and 10–13 are false,
	 * which matches the 10-item limit enforced in onMultiSelect.
	 */
	private boolean[] getContactFieldSelectionForFirstSync() {
		String[] fields = getContactsFields();
		boolean[] selections = new boolean[fields.length];
		int count = 0;
		for (int i = 0; i < fields.length; i++) {
			if (count < 10) {
				selections[i] = true;
				count++;
			} else {
				return selections;
			}
		}

		return selections;
	}

	/**
	 * The user declined the first-run download prompt. The module is saved as disabled and control
	 * moves to attendance settings.
	 */
	@Override
	public void onCancel() {
		alertOpened = false;
		dbSettings.setEnable(false);
		dbSettings.save(Utility.getCurrentSchoolId(this));
		finish();
		startActivity(new Intent(getBaseContext(),
				AttendanceSettingsActivity.class));
	}

	/**
	 * Loads every list and both settings objects for the current school from local storage. Local
	 * contact fields are appended to the global list so that one list serves both kinds. Relations
	 * are loaded without a school id.
	 */
	private void getSettingDetails() throws ADPException {
		studentFields = Field.getStudentFields(getBaseContext(),
				Utility.getCurrentSchoolId(this));
		contactGlobalFields = ContactFieldGlobal.getContactGlobalFields(
				getBaseContext(), Utility.getCurrentSchoolId(this));
		contactGlobalFields
				.addAll(ContactFieldGlobal.getContactLocalFields(
						getBaseContext(), Utility.getCurrentSchoolId(this)));
		relations = Relation.getRelations(getBaseContext());
		staffFields = Field.getStaffFields(this,
				Utility.getCurrentSchoolId(this));
		int schoolID = Utility.getCurrentSchoolId(this);
		dbSettings = DemographicsSettings.getDemographicsSettings(
				getBaseContext(), schoolID);
		managerSettings = ManagerSettings.getManagerSettings(this, schoolID);
	}

	/**
	 * Finds the views and renders the summary texts from dbSettings. Counts come from splitting
	 * the stored names on commas, so "Name,Grade,Address" shows 3; the address counts once because
	 * its label is stored once.
	 */
	private void loadSettings() {
		LIGHT_BLUE = "#8fc6fa";
		tvEnableDemographicsValue = (TextView) findViewById(R.id.tvEnableDemographicsValue);
		tvSelectDemoFieldsValue = (TextView) findViewById(R.id.tvSelectDemoFieldsValue);
		tvShowContactsValue = (TextView) findViewById(R.id.tvShowContactsValue);
		tvSelectContactFieldsValue = (TextView) findViewById(R.id.tvSelectContactFieldsValue);
		tvSelectStaffDemoFieldsValue = (TextView) findViewById(R.id.tvSelectStaffDemoFieldsValue);
		cbEnableDemographics = (CheckBox) findViewById(R.id.cbEnableDemographics);
		if (dbSettings.isEnable()) {
			tvEnableDemographicsValue.setText(getResources().getString(
					R.string.enable_database_module));
			tvEnableDemographicsValue
					.setTextColor(Color.parseColor(LIGHT_BLUE));
			cbEnableDemographics.setChecked(true);
		} else {
			tvEnableDemographicsValue.setText(getResources().getString(
					R.string.enable_database_module));
			tvEnableDemographicsValue.setTextColor(Color.LTGRAY);
			cbEnableDemographics.setChecked(false);
			disableOtherSettings();
		}
		// The student and staff counts are shown only while the module is enabled; otherwise just
		// the "currently" prefix appears.
		if (dbSettings.isEnable()
				&& dbSettings.getSelectedDemographicsFields() != null
				&& !"".equals(dbSettings.getSelectedDemographicsFields())) {
			tvSelectDemoFieldsValue.setText(getResources().getString(
					R.string.currently)
					+ " "
					+ dbSettings.getSelectedDemographicsFields().split(",").length
					+ " " + getResources().getString(R.string.fields));
		} else {
			tvSelectDemoFieldsValue.setText(getResources().getString(
					R.string.currently));
		}
		if (dbSettings.getShowContacts() == null) {
			tvShowContactsValue.setText(getResources().getString(
					R.string.currently));
		} else {
			tvShowContactsValue.setText(getResources().getString(
					R.string.currently)
					+ " " + dbSettings.getShowContacts());
		}
		String contactFields = dbSettings.getSelectedContactFields();
		// Joins global and local contact names with a comma only when both are non-empty. For
		// example, "Phone" and "Email" become "Phone,Email", while "Phone" with no local names
		// stays "Phone".
		if (!"".equals(contactFields) &&
				dbSettings.getSelectedContactLocalFields() != null && !"".equals(dbSettings.getSelectedContactLocalFields())) {
			contactFields = contactFields + ",";
		}
		String localFields = "";
		if (dbSettings.getSelectedContactLocalFields() != null) {
			localFields = dbSettings.getSelectedContactLocalFields();
			contactFields = contactFields + localFields;
		}

		tvSelectContactFieldsValue.setText(contactFields);
		String staffFields = dbSettings.getSelectedStaffFields();
		if (dbSettings.isEnable() && staffFields != null
				&& !"".equals(staffFields)) {
			tvSelectStaffDemoFieldsValue.setText(getResources().getString(
					R.string.currently)
					+ " "
					+ staffFields.split(",").length
					+ " "
					+ getResources().getString(R.string.fields));
		} else {
			tvSelectStaffDemoFieldsValue.setText(getResources().getString(
					R.string.currently));
		}

	}

	/**
	 * A single listener serves every row and the checkbox, and tells them apart by view id.
	 */
	private void setListners() {
		((TableRow) findViewById(R.id.trEnableDemographics))
				.setOnClickListener(onClickListener);
		((TableRow) findViewById(R.id.trSelectDemoFields))
				.setOnClickListener(onClickListener);
		((TableRow) findViewById(R.id.trShowContacts))
				.setOnClickListener(onClickListener);
		((TableRow) findViewById(R.id.trSelectContactFields))
				.setOnClickListener(onClickListener);
		cbEnableDemographics = (CheckBox) findViewById(R.id.cbEnableDemographics);
		cbEnableDemographics.setOnClickListener(onClickListener);
		((TableRow) findViewById(R.id.trSelectStaffDemoFields))
				.setOnClickListener(onClickListener);
	}

	/**
	 * Copies the current selections into the snapshot fields, turning null into "" for every value
	 * except showContacts. resetSettings can therefore write back empty strings where nulls had
	 * been.
	 */
	private void backupSettings() {
		selectedDemographicsFields = dbSettings
				.getSelectedDemographicsFields() == null ? ""
				: dbSettings.getSelectedDemographicsFields();
		selectedDemographicsFieldIDs = dbSettings
				.getSelectedDemographicsFieldIDs() == null ? ""
				: dbSettings.getSelectedDemographicsFieldIDs();
		showContacts = dbSettings.getShowContacts();
		selectedContactFields = dbSettings.getSelectedContactFields() == null ? ""
				: dbSettings.getSelectedContactFields();
		selectedContactFieldIDs = dbSettings.getSelectedContactFieldIDs() == null ? ""
				: dbSettings.getSelectedContactFieldIDs();
		addressEnabled = dbSettings.isAddressEnabled();
		contactAddressEnabled = dbSettings.isContactAddressEnabled();
		selectedContactLocalFields = dbSettings
				.getSelectedContactLocalFields() == null ? ""
				: dbSettings.getSelectedContactLocalFields();
		selectedContactLocalFieldIDs = dbSettings
				.getSelectedContactLocalFieldIDs() == null ? ""
				: dbSettings.getSelectedContactLocalFieldIDs();
	}

	@Override
	public void onMultiSelect(String[] selectedFields, boolean[] selections) {
		alertOpened = false;
		int selectedCount = 0;
		String selFields = "";
		int i, j;
		String selectedFieldIDs = "";
		boolean addressSelected = false;
		switch (selected) {
		case SELECT_DEMO_FIELDS:
			// More than 40 ticks shows an alert and leaves the dialog open, because dismiss is
			// skipped, so the user can untick items.
			if ((getSelectedCount(selections) > 40)) {
				alertOpened = true;
				DisplayAlert(getResources().getString(
						R.string.max_db_fields_alert));

			} else {
				alertDialog.dismiss();
				selectedCount = 0;

				// selectedCount counts every tick for the summary text. The loop below also stops
				// at the shorter of the two arrays.
				for (i = 0; i < selections.length; ++i) {
					if (selections[i] == true) {
						selectedCount++;
					}
				}
				selFields = "";
				selectedFieldIDs = "";
				addressSelected = false;
				// Builds the names and ids together. For example, ticking "Grade" with id 7 and
				// the student address gives names "Grade,<address label>" and ids "7,22,23,24,25",
				// because the address label expands to its four part ids.
				for (j = 0; j < selectedFields.length && j < selections.length; j++) {
					if (selections[j] == true) {
						if (!selFields.equals("")) {
							selFields = selFields + ",";
							selectedFieldIDs = selectedFieldIDs + ",";
						}
						selFields = selFields + selectedFields[j];
						if (getResources().getString(R.string.student_address)
								.equals(selectedFields[j])) {
							dbSettings.setAddressEnabled(true);
							selectedFieldIDs = selectedFieldIDs + STREET + ","
									+ CITY + "," + STATE + "," + ZIP;
							addressSelected = true;
						} else {
							selectedFieldIDs = selectedFieldIDs
									+ getFieldId(selectedFields[j], 0);
						}
					}
				}
				// During an auto sync the summary text and the address flag stay as they are.
				// Further down, the stored selection is also left unchanged and only the
				// manual-sync alert is shown.
				if(!Common.autoSyncInProgress){
				tvSelectDemoFieldsValue.setText(getResources().getString(
						R.string.currently)
						+ " "
						+ Integer.toString(selectedCount)
						+ " "
						+ getResources().getString(R.string.fields));
					if (!addressSelected)
					dbSettings.setAddressEnabled(false);
				}
				// && binds tighter than ||, so a null stored value always enters this block. A
				// non-null value enters only when it differs and the screen is neither on first
				// run nor in sync mode.
				if (dbSettings.getSelectedDemographicsFields() == null
						|| !dbSettings.getSelectedDemographicsFields().equals(
								selFields) && !appIsFirstRun() && !sync) {
					if (Common.autoSyncInProgress) {
						alertOpened = true;
						DisplayAlert(getResources().getString(
								R.string.autosync_msg_manual_sync));
					} else {
					// isNewFieldsAdded returning false means the edit only removed fields. In that
					// case the values of the removed ids are deleted locally and no download is
					// needed. Otherwise, or when nothing was stored, dbFieldsChanged asks for a
					// download.
					if (dbSettings.getSelectedDemographicsFields() != null
							&& !isNewFieldsAdded(
									dbSettings.getSelectedDemographicsFields(),
									selFields)) {
						dbFieldsChanged = false;
					} else {
						dbFieldsChanged = true;
					}

					if (!dbFieldsChanged) {
						Field.deleteSelectedStudentFieldValues(
								DemographicsSettingsActivity.this,
								getRemovedFields(dbSettings
										.getSelectedDemographicsFieldIDs(),
										selectedFieldIDs));

					}
					}

				}
				if(!Common.autoSyncInProgress){
				dbSettings.setSelectedDemographicsFields(selFields);
				dbSettings.setSelectedDemographicsFieldIDs(selectedFieldIDs);

				// Runs after the new names and ids are in dbSettings, so that it sees the updated
				// selection.
				try {
					Field.updateStudentFieldSelections(
							DemographicsSettingsActivity.this,
							Utility.getCurrentSchoolId(this));
				} catch (ADPException e) {
					e.printStackTrace();
				}

				// In sync mode the chain goes on to relations if contacts are enabled. Otherwise
				// it goes to staff fields, or to the data downloads. A first run goes to
				// relations. A plain edit downloads only when fields were added.
				if (sync) {

					if (managerSettings.isContactsEnabled() && relations != null
							&& relations.size() > 0) {
						viewRelations();
					} else {
						if (staffFields != null && staffFields.size() > 0) {
							viewStaffFields();
						} else {
							downloadStudentDemographicsCheck();
						}
					}

				} else if (appIsFirstRun()) {
					viewRelations();
				} else {
					if (dbFieldsChanged) {
						// managerSettingsDone is set by processManagerSettings after it fetched a
						// missing list. Using it once here lets the follow-up download skip
						// another validity check.
						if (managerSettingsDone) {
							managerSettingsDone = false;
							downloadStudentFieldsValues(false);
						} else {
							checkUserValidity();
						}
					}
				}
				}
			}
			break;

		case SELECT_CONTACT_FIELDS:
			// The 10-item limit covers global and local contact ticks together.
			if ((getSelectedCount(selections) > 10)) {
				alertOpened = true;
				DisplayAlert(getResources().getString(
						R.string.max_contact_global_fields_alert));

			} else {
				alertDialog.dismiss();
				selFields = "";
				String selLocalFields = "";
				selectedFieldIDs = "";
				String selectedLocalFieldIDs = "";
				addressSelected = false;
				// Sorts each tick by type into the global or local lists. Global names and ids are
				// joined with ", " and local ones with ",". A label whose type lookup returns ""
				// adds nothing.
				for (i = 0; i < selectedFields.length
						&& i < selections.length; i++) {
					if (selections[i] == true) {
						String fieldType = getContactFieldType(selectedFields[i]);
						if ("G".equals(fieldType) && !selFields.equals("")) {
							selFields = selFields + ", ";
							selectedFieldIDs = selectedFieldIDs + ", ";
						} else if ("L".equals(fieldType)
								&& !selLocalFields.equals("")) {
							selLocalFields = selLocalFields + ",";
							selectedLocalFieldIDs = selectedLocalFieldIDs + ",";
						}

						// The contact address label is typed "G" and expands to its six part ids,
						// "14,15,16,17,18,20", while only the label is added to the global names.
						if (getResources().getString(R.string.contact_address)
								.equals(selectedFields[i])) {
							dbSettings.setContactAddressEnabled(true);
							selectedFieldIDs = selectedFieldIDs + LINE1 + ","
									+ LINE2 + "," + CNT_STREET + "," + CNT_CITY
									+ "," + CNT_STATE + "," + CNT_ZIP;
							selFields = selFields + selectedFields[i];
							addressSelected = true;
						} else {
							if ("G".equals(fieldType)) {
								selectedFieldIDs = selectedFieldIDs
										+ getContactFieldId(selectedFields[i],
												GLOBAL);
								selFields = selFields + selectedFields[i];
							} else if ("L".equals(fieldType)) {
								selectedLocalFieldIDs = selectedLocalFieldIDs
										+ getContactFieldId(selectedFields[i],
												LOCAL);
								selLocalFields = selLocalFields
										+ selectedFields[i];
							}
						}
					}
				}
				if(!Common.autoSyncInProgress){
				if (!addressSelected) {
					dbSettings.setContactAddressEnabled(false);
				}
				}
				// Compares, deletes and stores the global and local lists separately, and sets
				// contactFieldsChanged when either list gained fields.
				processContactGlobalFieldsChange(selFields, selectedFieldIDs,
						selLocalFields, selectedLocalFieldIDs);
				if(!Common.autoSyncInProgress){
				// The summary shows the global names followed by the local ones, with a comma
				// between them only when both are non-empty.
				if (!"".equals(selFields) && !"".equals(selLocalFields)) {
					selFields = selFields + ",";
				}
				selFields = selFields + selLocalFields;
				tvSelectContactFieldsValue.setText(selFields);
				// A first run goes on to the staff step. Sync mode goes to staff fields or the
				// data downloads. A plain edit downloads contact values only when fields were
				// added.
				if (appIsFirstRun()) {
					viewStaffFields();
				} else if (sync) {
					if (staffFields != null && staffFields.size() > 0) {
						viewStaffFields();
					} else {
						downloadStudentDemographicsCheck();
					}
				} else if (contactFieldsChanged) {
					if (managerSettingsDone) {
						managerSettingsDone = false;
						downloadContactFieldsValues(false);
					} else {
						checkUserValidity();
					}
				}
				}
			}
			break;

		// Relation choices have no limit and carry names only. The stored showContacts value is
		// the comma-joined names of the ticked relations.
		case SHOW_CONTACTS:
			selFields = "";
			for (i = 0; i < selectedFields.length && i < selections.length; i++) {
				if (selections[i] == true) {
					if (!selFields.equals("")) {
						selFields = selFields + ",";
					}
					selFields = selFields + selectedFields[i];
				}
			}

			// The change check runs only for a non-null stored value outside first run and sync.
			// When no relation was added, the contacts of the removed relations are deleted
			// locally.
			if (dbSettings.getShowContacts() != null
					&& !dbSettings.getShowContacts().equals(selFields)
					&& !appIsFirstRun() && !sync) {
				if (Common.autoSyncInProgress) {
					alertOpened = true;
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
				} else {
					contactsChanged = isNewFieldsAdded(
							dbSettings.getShowContacts(), selFields);
					if (!contactsChanged) {
						StudentContacts.deleteSelectedContacts(
								DemographicsSettingsActivity.this,
								getRemovedFields(dbSettings.getShowContacts(),
										selFields));
					}
				}

			}
			if(!Common.autoSyncInProgress){

			tvShowContactsValue.setText(getResources().getString(
					R.string.currently)
					+ " " + selFields);

			dbSettings.setShowContacts(selFields);

			// In sync mode the chain goes on to the contact field dialog with the stored
			// selection. A first run switches to sync mode and opens the contact field dialog with
			// the first 10 ticked. A plain edit downloads contact fields if relations were added.
			if (sync) {
				if (managerSettings.isContactsEnabled() && contactGlobalFields != null
						&& contactGlobalFields.size() > 0) {
					loadContactsInfoOnAppStart();
				} else {
					if (staffFields != null && staffFields.size() > 0) {
						viewStaffFields();
					} else {
						downloadStudentDemographicsCheck();
					}
				}
			} else if (appIsFirstRun()) {
				sync = true;
				viewContactFields();
			} else if (contactsChanged) {
				if (managerSettingsDone) {
					managerSettingsDone = false;
					downloadContactFields(false);
				} else {
					checkUserValidity();
				}
			}
			}
			break;
		// Mirrors the student case for staff. It uses the same four address ids, the staff address
		// label and flag, and getFieldId with 1 to look up staff ids.
		case SELECT_STAFF_FIELDS:
			if ((getSelectedCount(selections) > 40)) {
				alertOpened = true;
				DisplayAlert(getResources().getString(
						R.string.max_db_fields_alert));

			} else {
				alertDialog.dismiss();
				selectedCount = 0;

				for (i = 0; i < selections.length; ++i) {
					if (selections[i] == true) {
						selectedCount++;
					}
				}
				selFields = "";
				selectedFieldIDs = "";
				addressSelected = false;
				for (j = 0; j < selectedFields.length && j < selections.length; j++) {
					if (selections[j] == true) {
						if (!selFields.equals("")) {
							selFields = selFields + ",";
							selectedFieldIDs = selectedFieldIDs + ",";
						}
						selFields = selFields + selectedFields[j];
						if (getResources().getString(R.string.staff_address)
								.equals(selectedFields[j])) {
							dbSettings.setStaffAddressEnabled(true);
							selectedFieldIDs = selectedFieldIDs + STREET + ","
									+ CITY + "," + STATE + "," + ZIP;
							addressSelected = true;
						} else {
							selectedFieldIDs = selectedFieldIDs
									+ getFieldId(selectedFields[j], 1);
						}
					}
				}
				if(!Common.autoSyncInProgress){
				tvSelectStaffDemoFieldsValue.setText(getResources().getString(
						R.string.currently)
						+ " "
						+ Integer.toString(selectedCount)
						+ " "
						+ getResources().getString(R.string.fields));
					if (!addressSelected)
					dbSettings.setStaffAddressEnabled(false);
				}
				// As in the student case, a null stored staff selection always enters this block
				// because && binds before ||.
				if (dbSettings.getSelectedStaffFields() == null
						|| !dbSettings.getSelectedStaffFields().equals(selFields)
						&& !appIsFirstRun() && !sync) {
					if (Common.autoSyncInProgress) {
						alertOpened = true;
						DisplayAlert(getResources().getString(
								R.string.autosync_msg_manual_sync));
					} else {
					if (dbSettings.getSelectedStaffFields() != null
							&& !isNewFieldsAdded(
									dbSettings.getSelectedStaffFields(),
									selFields)) {
						staffFieldsChanged = false;
					} else {
						staffFieldsChanged = true;
					}

					if (!staffFieldsChanged) {
						Field.deleteSelectedStaffFieldValues(
								DemographicsSettingsActivity.this,
								getRemovedFields(dbSettings
										.getSelectedStaffFieldIDs(),
										selectedFieldIDs));

					}
					}

				}
				if(!Common.autoSyncInProgress){
				dbSettings.setSelectedStaffFields(selFields);

				dbSettings.setSelectedStaffFieldIDs(selectedFieldIDs);
				try {
					Field.updateStaffFieldSelections(
							DemographicsSettingsActivity.this,
							Utility.getCurrentSchoolId(this));
				} catch (ADPException e) {
					e.printStackTrace();
				}

				// The staff step ends the selection chain. A first run finishes and saves, sync
				// mode starts the data downloads, and a plain edit downloads staff values only
				// when fields were added.
				if (appIsFirstRun()) {
					finalizeDBRefresh();
				} else if (sync) {
					downloadStudentDemographicsCheck();
				} else {
					if (staffFieldsChanged) {
						if (managerSettingsDone) {
							managerSettingsDone = false;
							downloadStaffFieldsData(false);
						} else {
							checkUserValidity();
						}
					}
				}
				}
			}
			break;
		}

	}

	/**
	 * Starts the chain of data downloads. Student values are downloaded if student fields exist
	 * and some are selected. Otherwise the chain moves on to contacts, and later steps continue in
	 * onSuccess.
	 */
	private void downloadStudentDemographicsCheck() {
		if (studentFields != null && studentFields.size() > 0
				&& !"".equals(dbSettings.getSelectedDemographicsFieldIDs())) {
			downloadStudentFieldsValues(false);
		} else {
			downloadContactsDataCheck();
		}
	}

	/**
	 * Next link in the download chain. It downloads contact values when contacts are enabled and
	 * contact fields exist, otherwise staff values when staff fields exist, and otherwise ends the
	 * refresh.
	 */
	private void downloadContactsDataCheck() {
		if (managerSettings.isContactsEnabled() && contactGlobalFields != null
				&& contactGlobalFields.size() > 0) {
			downloadContactFieldsValues(false);
		} else if (staffFields != null && staffFields.size() > 0) {
			downloadStaffFieldsData(false);
		} else {
			finalizeDBRefresh();
		}
	}

	/**
	 * Returns "G" for the contact address label, otherwise the type of the first entry with that
	 * name, or "" when none matches. Global entries come first in the list, so a local field that
	 * shares a global field's name is treated as "G".
	 */
	private String getContactFieldType(String selectedField) {
		String fieldType = "";
		if (selectedField.equals(getResources().getString(
				R.string.contact_address))) {
			fieldType = "G";
		} else {
			if (contactGlobalFields != null) {
				for (int i = 0; i < contactGlobalFields.size(); i++) {
					if (selectedField.equals(contactGlobalFields.get(i)
							.getName())) {
						fieldType = contactGlobalFields.get(i)
								.getLocalOrGlobal();
						break;
					}
				}
			}
		}
		return fieldType;
	}

	/**
	 * Handles the global and local contact lists in two passes with the same shape. alertShown
	 * stops a second manual-sync alert under auto sync. The local pass ORs its result into
	 * contactFieldsChanged, so an addition to either list triggers a download.
	 */
	private void processContactGlobalFieldsChange(String selFields,
			String selectedFieldIDs, String selLocalFields,
			String selectedLocalFieldIDs) {
		boolean alertShown = false;
		if ((dbSettings.getSelectedContactFields() == null || !dbSettings
				.getSelectedContactFields().equals(selFields))
				&& !appIsFirstRun() && !sync) {
			if (Common.autoSyncInProgress) {
				alertShown = true;
				alertOpened = true;
				DisplayAlert(getResources().getString(
						R.string.autosync_msg_manual_sync));
			} else {
			contactFieldsChanged = isNewFieldsAdded(
					dbSettings.getSelectedContactFields(), selFields);
			if (!contactFieldsChanged) {
				ContactFieldGlobal.deleteSelectedFieldValues(
						DemographicsSettingsActivity.this,
						getRemovedFields(
								dbSettings.getSelectedContactFieldIDs(),
								selectedFieldIDs));

			}
			}

		}
		// Under auto sync neither list is stored; the user only sees the alert.
		if(!Common.autoSyncInProgress){
		dbSettings.setSelectedContactFields(selFields);
		dbSettings.setSelectedContactFieldIDs(selectedFieldIDs);
		}

		if ((dbSettings.getSelectedContactLocalFields() == null || !dbSettings
				.getSelectedContactLocalFields().equals(selLocalFields))
				&& !appIsFirstRun() && !sync) {
			if (Common.autoSyncInProgress) {
				if (!alertShown) {
					alertOpened = true;
					DisplayAlert(getResources().getString(
							R.string.autosync_msg_manual_sync));
				}
			} else {
			boolean localFieldsAdded = isNewFieldsAdded(
					dbSettings.getSelectedContactLocalFields(), selLocalFields);
			if (!localFieldsAdded) {
				ContactFieldLocal.deleteSelectedFieldValues(
						DemographicsSettingsActivity.this,
						getRemovedFields(
								dbSettings.getSelectedContactLocalFieldIDs(),
								selectedLocalFieldIDs));
			}
			contactFieldsChanged = contactFieldsChanged || localFieldsAdded;
			}
		}
		if(!Common.autoSyncInProgress){
		dbSettings.setSelectedContactLocalFields(selLocalFields);
		dbSettings.setSelectedContactLocalFieldIDs(selectedLocalFieldIDs);
		try {
			ContactFieldLocal.updateFieldSelections(
					DemographicsSettingsActivity.this,
					Utility.getCurrentSchoolId(this));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		}
	}

	/**
	 * Finds the id by matching both name and kind, so a global and a local field with the same
	 * name stay apart. It returns "", which is appended as an empty id, when nothing matches.
	 */
	private String getContactFieldId(String selectedField, String localOrGlobal) {
		String fieldId = "";
		String fieldType = GLOBAL.equals(localOrGlobal) ? "G" : "L";
		for (int i = 0; i < contactGlobalFields.size(); i++) {
			if (selectedField.equals(contactGlobalFields.get(i).getName())
					&& fieldType.equals(contactGlobalFields.get(i)
							.getLocalOrGlobal())) {
				fieldId = contactGlobalFields.get(i).getId();
				break;
			}
		}
		return fieldId;
	}

	/**
	 * Returns the id of the first field with that name, or "" when none matches. An argument of 1
	 * (STAFF) searches staffFields; any other value searches studentFields.
	 */
	private String getFieldId(String selectedField, int studentOrStaff) {
		String fieldId = "";
		ArrayList<Field> fields = studentOrStaff == STUDENT ? studentFields
				: staffFields;
		for (int i = 0; i < fields.size(); i++) {
			if (selectedField.equals(fields.get(i).getName())) {
				fieldId = fields.get(i).getId();
				break;
			}
		}
		return fieldId;
	}

	/**
	 * Enables and colours the student, relation and contact rows. The staff row is not changed
	 * here.
	 */
	protected void enableOtherSettings() {
		((TableRow) findViewById(R.id.trSelectDemoFields)).setEnabled(true);
		tvSelectDemoFieldsValue
				.setTextColor(Color.parseColor(LIGHT_BLUE));
		((TableRow) findViewById(R.id.trShowContacts)).setEnabled(true);
		tvShowContactsValue.setTextColor(Color.parseColor(LIGHT_BLUE));
		((TableRow) findViewById(R.id.trSelectContactFields)).setEnabled(true);
		tvSelectContactFieldsValue.setTextColor(Color.parseColor(LIGHT_BLUE));

	}

	protected void disableOtherSettings() {
		((TableRow) findViewById(R.id.trSelectDemoFields)).setEnabled(false);
		tvSelectDemoFieldsValue.setTextColor(Color.LTGRAY);
		((TableRow) findViewById(R.id.trShowContacts)).setEnabled(false);
		tvShowContactsValue.setTextColor(Color.LTGRAY);
		((TableRow) findViewById(R.id.trSelectContactFields))
				.setEnabled(false);
		tvSelectContactFieldsValue.setTextColor(Color.LTGRAY);
	}

	/**
	 * Clears locally stored student field values and contacts for the current school. Staff field
	 * values are not touched here.
	 */
	protected void deleteDemographicsData() {
		Field.deleteStudentFieldValues(this, true,
				Utility.getCurrentSchoolId(this));
		Contact.delete(this, Utility.getCurrentSchoolId(this));

	}

	/**
	 * Opens the contact field dialog with the stored selection. Passing true makes it
	 * non-cancellable, so the chain cannot be left half done.
	 */
	private void loadContactsInfoOnAppStart() {
		alertOpened = true;
		String[] fields = getContactsFields();
		if (fields.length > 0) {
			showContactFields(fields, getContactFieldSelection(),
					getResources().getString(R.string.select_contact_fields_header),
					true, GLOBAL);
		} else {
			showDBFieldsError(
					getResources().getString(R.string.select_contact_fields),
					getResources().getString(R.string.insufficient_rights)
							+ " "
							+ getResources().getString(
									R.string.select_contact_fields), true);
		}
		selected = SELECT_CONTACT_FIELDS;
	}

	/**
	 * Opens the relation dialog. On first run the first two relations are ticked; otherwise the
	 * stored choice is used.
	 */
	private void loadRelationsInfoOnAppStart() {
		boolean[] selections = null;
		if (appIsFirstRun()) {
			selections = getRelationsSelectionForFirstSync();
		} else {
			selections = getRelationFieldSelection(dbSettings.getShowContacts());
		}
		alertOpened = true;
		showMultipleChoiceItems(getRelations(), selections, getResources()
				.getString(R.string.show_contacts_val), true);
		selected = SHOW_CONTACTS;
	}

	/**
	 * Ticks the first two relations. With 4 relations, indexes 0 and 1 are true; with one
	 * relation, only index 0 is.
	 */
	private boolean[] getRelationsSelectionForFirstSync() {
		int count = 0;
		String[] fields = null;
		fields = getRelations();
		boolean[] selections = new boolean[fields.length];
		for (int i = 0; i < fields.length; i++) {
			if (count < 2) {
				selections[i] = true;
				count++;
			} else {
				return selections;
			}
		}

		return selections;
	}

	/**
	 * Works from the stored staff names in dbSettings and ticks each label found among them. If
	 * the stored count equals the label count, every item is ticked. For example, three stored
	 * names against three labels tick all three even if a name no longer matches.
	 */
	protected boolean[] getStaffDemographicsFieldSelection(
			String selectedFields) {
		String[] selected = null;
		String fields = dbSettings.getSelectedStaffFields();
		if (fields != null) {
			selected = fields.split(",");
		}
		String[] fields1 = getDemographicsFields(STAFF);
		boolean[] selections = new boolean[fields1.length];
		for (int i = 0; i < fields1.length; i++) {
			selections[i] = Utility.isPresent(selected, fields1[i]);
		}
		if (selected != null && fields1 != null
				&& selected.length == fields1.length) {
			for (int i = 0; i < fields1.length; i++) {
				selections[i] = true;
			}
		}

		return selections;
	}

	/**
	 * Student version of the same rule: labels present in the stored names are ticked, and a
	 * stored count equal to the label count ticks everything.
	 */
	protected boolean[] getDemographicsFieldSelection(String selectedFields) {
		String[] selected = null;
		String fields = dbSettings.getSelectedDemographicsFields();
		if (fields != null) {
			selected = fields.split(",");
		}
		String[] fields1 = getDemographicsFields(STUDENT);
		boolean[] selections = new boolean[fields1.length];
		for (int i = 0; i < fields1.length; i++) {
			selections[i] = Utility.isPresent(selected, fields1[i]);
		}
		if (selected != null && fields1 != null
				&& selected.length == fields1.length) {
			for (int i = 0; i < fields1.length; i++) {
				selections[i] = true;
			}
		}

		return selections;
	}

	/**
	 * Builds the dialog labels and replaces all address-part rows with one address label at the
	 * position of the first such row. The array size is size − (count − 1); for example, 10 fields
	 * including 4 address ids give 7 labels.
	 */
	protected String[] getDemographicsFields(int studentOrStaff) {

		int count = 0;
		ArrayList<Field> fields = studentOrStaff == STUDENT ? studentFields
				: staffFields;
		for (int i = 0; i < fields.size(); i++) {
			String id = fields.get(i).getId();
			if (STREET.equals(id) || CITY.equals(id) || STATE.equals(id)
					|| ZIP.equals(id)) {
				count++;
			}
		}
		String[] result = null;
		boolean alreadyAdded = false;
		if (count > 0) {
			result = new String[fields.size() - (count - 1)];
			int j = 0;
			for (int i = 0; i < fields.size(); i++) {
				String id = fields.get(i).getId();
				if (STREET.equals(id) || CITY.equals(id) || STATE.equals(id)
						|| ZIP.equals(id)) {
					if (!alreadyAdded) {
						if (studentOrStaff == STUDENT) {
							result[j++] = getResources().getString(
									R.string.student_address);
						} else {
							result[j++] = getResources().getString(
									R.string.staff_address);
						}
						alreadyAdded = true;
					}
				} else {
					result[j++] = fields.get(i).getName();
				}
			}
		} else {
			result = new String[fields.size()];
			for (int i = 0; i < fields.size(); i++) {
				result[i] = fields.get(i).getName();
			}
		}

		return result;
	}

	/**
	 * Ticks the contact items whose labels appear in the stored global names joined with the
	 * stored local names.
	 */
	protected boolean[] getContactFieldSelection() {
		String fields = dbSettings.getSelectedContactFields();
		if (dbSettings.getSelectedContactLocalFields() != null
				&& !"".equals(dbSettings.getSelectedContactLocalFields()
						.trim())) {
			fields = fields + "," + dbSettings.getSelectedContactLocalFields();
		}
		String[] selected = fields.split(",");
		String[] fields1 = getContactsFields();

		boolean[] selections = new boolean[fields1.length];

		for (int i = 0; i < fields1.length; i++) {
			selections[i] = Utility.isPresent(selected, fields1[i]);
		}

		return selections;
	}

	/**
	 * Builds the contact labels, collapsing global fields with contact address ids into one label.
	 * For example, 12 entries including 6 global address parts give 7 labels. Local fields are
	 * never collapsed.
	 */
	protected String[] getContactsFields() {
		int count = 0;
		for (int i = 0; i < contactGlobalFields.size(); i++) {
			if (isAddressField(contactGlobalFields.get(i).getId())
					&& "G".equals(contactGlobalFields.get(i)
							.getLocalOrGlobal())) {
				count++;
			}
		}
		String[] result = null;
		boolean alreadyAdded = false;
		if (count > 0) {
			result = new String[contactGlobalFields.size() - (count - 1)];
			int j = 0;
			for (int i = 0; i < contactGlobalFields.size(); i++) {
				if (isAddressField(contactGlobalFields.get(i).getId())
						&& "G".equals(contactGlobalFields.get(i)
								.getLocalOrGlobal())) {
					if (!alreadyAdded) {
						result[j++] = getResources().getString(
								R.string.contact_address);
						alreadyAdded = true;
					}
				} else {
					result[j++] = contactGlobalFields.get(i).getName();
				}
			}
		} else {
			result = new String[contactGlobalFields.size()];
			for (int i = 0; i < contactGlobalFields.size(); i++) {
				result[i] = contactGlobalFields.get(i).getName();
			}
		}
		return result;
	}

	private boolean isAddressField(String id) {
		return LINE1.equals(id) || LINE2.equals(id) || CNT_STREET.equals(id)
				|| CNT_CITY.equals(id) || CNT_STATE.equals(id)
				|| CNT_ZIP.equals(id);
	}

	/**
	 * A stored count equal to the number of relations ticks every item, whether or not each stored
	 * name still matches.
	 */
	protected boolean[] getRelationFieldSelection(String selectedFields) {
		// The stored choice is passed in; a null value selects nothing.
		String[] fields = selectedFields == null ? new String[0]
				: selectedFields.split(",");
		String[] fields1 = getRelations();
		boolean[] selections = new boolean[fields1.length];
		for (int i = 0; i < fields1.length; i++) {
			selections[i] = Utility.isPresent(fields, fields1[i]);
		}
		if (fields.length == fields1.length) {
			for (int i = 0; i < fields1.length; i++) {
				selections[i] = true;
			}
		}

		return selections;
	}

	/**
	 * Returns the relation names in list order. relations must be non-null here.
	 */
	protected String[] getRelations() {
		String[] result = new String[relations.size()];
		for (int i = 0; i < relations.size(); i++) {
			result[i] = relations.get(i).getName();
		}
		return result;
	}

	/**
	 * Takes a snapshot of the selections before any change, so that a service failure can restore
	 * them. clicked_menu is reset and then set per row so that viewStaffFields can reopen the
	 * tapped row's dialog after a download.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			backupSettings();
			clicked_menu = 0;
			switch (v.getId()) {
			// A tap on the row flips the checkbox itself. Enabling starts the full sync flow, and
			// disabling deletes the local demographics data at once.
			case R.id.trEnableDemographics:
				if(Common.autoSyncInProgress){
					alertOpened = true;
					DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
				}else{
				if (cbEnableDemographics.isChecked()) {
					cbEnableDemographics.setChecked(false);
					tvEnableDemographicsValue.setTextColor(Color.LTGRAY);
					dbSettings.setEnable(false);
				} else {
					cbEnableDemographics.setChecked(true);
					tvEnableDemographicsValue
							.setTextColor(Color.parseColor(LIGHT_BLUE));
					dbSettings.setEnable(true);
				}

				if (dbSettings.isEnable()) {
					sync = true;
					checkUserValidity();
					enableOtherSettings();

				} else {
					deleteDemographicsData();
					disableOtherSettings();
				}
				}
				break;
			// A tap on the checkbox has already toggled it, so its new state is read directly.
			// Under auto sync the toggle is undone before the alert.
			case R.id.cbEnableDemographics:
				if(Common.autoSyncInProgress){
					cbEnableDemographics.setChecked(!cbEnableDemographics.isChecked());
					alertOpened = true;
					DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
				}else{
				if (cbEnableDemographics.isChecked()) {
					tvEnableDemographicsValue
							.setTextColor(Color.parseColor(LIGHT_BLUE));
					dbSettings.setEnable(true);
				} else {
					tvEnableDemographicsValue.setTextColor(Color.LTGRAY);
					dbSettings.setEnable(false);
				}

				if (dbSettings.isEnable()) {
					sync = true;
					checkUserValidity();
					enableOtherSettings();
				} else {
					deleteDemographicsData();
					disableOtherSettings();
				}
				}

				break;
			// When the student list is loaded, the dialog opens with the stored choice and a
			// Cancel button. When it is not, dbFieldsEmpty routes the next manager settings result
			// to a download of the field lists.
			case R.id.trSelectDemoFields:
				alertOpened = true;
				clicked_menu = 1;
				if (studentFields != null && studentFields.size() != 0) {
					String[] fields = getDemographicsFields(STUDENT);
					if (fields.length > 0) {
						showDBFields(
								fields,
								getDemographicsFieldSelection(dbSettings
										.getSelectedDemographicsFields()),
								getResources().getString(
										R.string.select_demo_fields_val), false);
					} else {
						showDBFieldsError(getResources().getString(
								R.string.select_demo_fields),
								getResources().getString(
										R.string.insufficient_rights)
										+ " "
										+ getResources().getString(
												R.string.select_demo_fields),
								true);
					}
					selected = SELECT_DEMO_FIELDS;
				} else {
					if(Common.autoSyncInProgress){
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
					}
					// Student fields not loaded
					else{
					dbFieldsEmpty = true;
					checkUserValidity();
					}
				}
				break;
			case R.id.trShowContacts:
				alertOpened = true;
				clicked_menu = 2;
				// When relations exist, the dialog opens with the stored choice. When none are
				// loaded, relationsEmpty makes processManagerSettings download them.
				if (relations != null && relations.size() != 0) {
					if ("".equals(dbSettings.getShowContacts())) {
						contactsEnabledNow = true;
					}
					String[] fields = getRelations();
					if (fields.length > 0) {
						showMultipleChoiceItems(fields,
								getRelationFieldSelection(dbSettings
										.getShowContacts()), getResources()
										.getString(R.string.show_contacts_val),
								false);
					} else {
						showDBFieldsError(getResources().getString(
								R.string.show_contacts), getResources()
								.getString(R.string.insufficient_rights)
								+ " "
								+ getResources().getString(
										R.string.show_contacts), true);
					}

					selected = SHOW_CONTACTS;
				} else {
					if(Common.autoSyncInProgress){
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
					}
					else{
					relationsEmpty = true;
					checkUserValidity();
					}
				}

				break;
			case R.id.trSelectContactFields:
				alertOpened = true;
				clicked_menu = 3;
				// When contact fields exist, the dialog opens with the stored choice. When none
				// are loaded, contactFieldsEmpty makes processManagerSettings download them.
				if (contactGlobalFields != null
						&& contactGlobalFields.size() != 0) {
					String[] fields = getContactsFields();
					if (fields.length > 0) {
						showContactFields(fields, getContactFieldSelection(),
								getResources().getString(
										R.string.select_contact_fields_header),
								false, GLOBAL);
					} else {
						showDBFieldsError(getResources().getString(
								R.string.select_contact_fields),
								getResources().getString(
										R.string.insufficient_rights)
										+ " "
										+ getResources()
												.getString(
														R.string.select_contact_fields),
								true);
					}

					selected = SELECT_CONTACT_FIELDS;
				} else {
					if(Common.autoSyncInProgress){
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
					}
					else{
					contactFieldsEmpty = true;
					checkUserValidity();
					}
				}
				break;
			case R.id.trSelectStaffDemoFields:
				alertOpened = true;
				clicked_menu = 4;
				// When no staff fields are loaded, staffFieldsEnabledNow makes
				// processManagerSettings download the field lists, and the "dbfields" result then
				// opens the staff dialog.
				if (staffFields != null && staffFields.size() != 0) {
					String[] fields = getDemographicsFields(STAFF);
					if (fields.length > 0) {
						showDBFields(
								fields,
								getStaffDemographicsFieldSelection(dbSettings
										.getSelectedStaffFields()), getResources()
										.getString(
												R.string.select_staff_fields_val),
								false);
					} else {
						showDBFieldsError(getResources().getString(
								R.string.select_staff_fields),
								getResources().getString(
										R.string.insufficient_rights)
										+ " "
										+ getResources().getString(
												R.string.select_staff_fields),
								true);
					}

					selected = SELECT_STAFF_FIELDS;
				} else {
					if(Common.autoSyncInProgress){
						alertOpened = true;
						DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
					}
					else{
					staffFieldsEnabledNow = true;
					checkUserValidity();
					}
				}
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menuManager.setMenu(this, menu);
		return true;
	}

	/**
	 * The sync item only saves dbSettings for the current school. Every other item except sign-out
	 * goes to the settings menu manager, and the method always returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.itemSync:
			dbSettings.save(Utility.getCurrentSchoolId(this));
			break;
		case R.id.itemSignOut:
			menuSignOutClick();
			break;
		default:
			menuManager.onMenuClick(this, item);
		}
		return false;
	}

	/**
	 * Handles each finished download by its type string and chooses the next download or dialog.
	 * In the sync flow the order is: field lists, relations, contact fields, then the student,
	 * relation, contact and staff dialogs, and finally the value downloads.
	 */
	@Override
	public void onSuccess(String result, String type) {
		// A "false" result shows an alert whose OK still calls finalizeDBSync. Any other result
		// finalizes at once.
		if (type.equalsIgnoreCase(UpdateLastSyncTimeService.UPDATESYNCTIME)) {
			if ("false".equalsIgnoreCase(result)) {
				alertOpened = true;
				alert = UPDATE_SYNC_ERROR;
				DisplayAlert(getResources().getString(
						R.string.update_sync_time_error_msg));
			} else {
				finalizeDBSync();
			}

		} else if (type.equalsIgnoreCase(CheckMobileDeviceActiveService.DEVICEACTIVE)) {
					if ("Y".equals(result)) {
						checkActiveYearChange();
					}
					else {// if device is inactive
						Utility.cancelAlarms(this);
						try {
							killApp();
						} catch (ADPException e) {
							e.printStackTrace();
						}
					}

		}
		// School settings
		else if (type.equals("schoolsettings")) {
			// The cached school is cleared first, so that later calls read the newly downloaded
			// settings.
			School.clearCurrentSchool();
			updateModuleSettings();
			processSchoolSettingsChanges();
		}
		// Manager Settings
		else if (type.equals("managersettings")) {

			processManagerSettings();

		}
		// Students Fields
		else if (type.equals("dbfields")) {

			// On a general settings change the stored selections are checked against the newly
			// downloaded lists. Values are then downloaded in order: student, relations if
			// contacts are enabled, staff, and otherwise the refresh ends.
			if (generalSettingChanged) {

				studentFields = Field.getStudentFields(this,
						Utility.getCurrentSchoolId(this));
				staffFields = Field.getStaffFields(this,
						Utility.getCurrentSchoolId(this));
				updateSelectedDBFields();
				updateSelectedStaffDBFields();
				if (!"".equals(dbSettings.getSelectedDemographicsFieldIDs())
						&& studentFields != null && studentFields.size() != 0) {
					downloadStudentFieldsValues(false);
				} else if (managerSettings.isContactsEnabled()) {
					downloadRelations(false);
				} else if (!"".equals(dbSettings.getSelectedStaffFieldIDs())
						&& staffFields != null && staffFields.size() != 0) {
					downloadStaffFieldsData(false);
				} else {
					finalizeDBRefresh();
				}
			} else {

				studentFields = Field.getStudentFields(this,
						Utility.getCurrentSchoolId(this));
				staffFields = Field.getStaffFields(this,
						Utility.getCurrentSchoolId(this));
				// In sync mode with contacts enabled the relations are downloaded next, and the
				// student dialog opens only after the contact fields arrive. Sync without
				// contacts, or a tap while the list was empty, opens the student dialog now. A
				// pending staff tap opens the staff dialog.
				if (studentFields != null && studentFields.size() != 0) {
					if (sync && managerSettings.isContactsEnabled()) {
						downloadRelations(false);
					} else if (sync || dbFieldsEmpty) {
						dbFieldsEmpty = false;
						alertOpened = true;
						String[] fields = getDemographicsFields(STUDENT);
						if (fields.length > 0) {
							showDBFields(
									fields,
									getDemographicsFieldSelection(dbSettings
											.getSelectedDemographicsFields()),
									getResources().getString(
											R.string.select_demo_fields_val),
									true);
						} else {
							showDBFieldsError(getResources().getString(
									R.string.select_demo_fields),
									getResources().getString(
											R.string.insufficient_rights)
											+ " "
											+ getResources().getString(
													R.string.select_demo_fields),
									true);
						}

						selected = SELECT_DEMO_FIELDS;
					} else if (staffFieldsEnabledNow) {
						staffFieldsEnabledNow = false;
						alertOpened = true;
						String[] fields = getDemographicsFields(STAFF);
						if (fields.length > 0) {
							showDBFields(
									fields,
									getStaffDemographicsFieldSelection(dbSettings
											.getSelectedStaffFields()),
									getResources().getString(
											R.string.select_staff_fields_val),
									true);
						} else {
							showDBFieldsError(getResources().getString(
									R.string.select_staff_fields),
									getResources().getString(
											R.string.insufficient_rights)
											+ " "
											+ getResources().getString(
													R.string.select_staff_fields),
									true);
						}

						selected = SELECT_STAFF_FIELDS;
					}
				} else if (sync && managerSettings.isContactsEnabled()) {
					downloadRelations(false);
				} else {
					viewStaffFields();
				}
			}

		} else if (type.equals(GetStudentsFieldDataService.STUDENTFIELDVALUES)) {
			// After student values arrive, sync mode continues with contacts. A first run or a
			// general change goes to relations when contacts are enabled, then staff values or the
			// end. Outside these modes, only the sync time is updated.
			if (appIsFirstRun()|| sync || generalSettingChanged) {
				if(sync){
				downloadContactsDataCheck();
			} else if (managerSettings.isContactsEnabled()) {
				downloadRelations(false);
			} else if (generalSettingChanged) {
				if (dbSettings.getSelectedStaffFieldIDs() != null
						&& !"".equals(dbSettings.getSelectedStaffFieldIDs())) {
					downloadStaffFieldsData(false);
				} else {
					finalizeDBRefresh();
				}
			} else {
				updateSyncTime();
			}
			} else {
				updateSyncTime();
			}

		}
		// Relations
		else if (type.equals(RelationsService.RELATIONS)) {
			// With relations present, a general change first drops stored names that no longer
			// exist, and sync mode goes straight to contact fields. Any other case opens the
			// relation dialog. With no relations, sync mode goes to the data downloads; otherwise
			// the stored choice is cleared and staff values or the end follow.
			relations = Relation.getRelations(getBaseContext());
			if (relations != null && relations.size() != 0) {
				if (generalSettingChanged) {
					updateSelectedRelations();
					downloadContactFields(false);
				} else if (sync) {
					downloadContactFields(false);
				} else {
					loadRelationsInfoOnAppStart();
				}
			} else {
				if (sync) {
					downloadStudentDemographicsCheck();
				} else {
					updateSelectedRelations();

					if (dbSettings.getSelectedStaffFieldIDs() != null
							&& !"".equals(dbSettings.getSelectedStaffFieldIDs())) {
						downloadStaffFieldsData(false);
					} else {
						finalizeDBRefresh();
					}
				}
			}
		}
		// Contact Fields
		else if (type.equals("getcontactfield")) {
			// Reloads both kinds of contact fields from local storage in the same
			// global-then-local order as getSettingDetails.
			contactGlobalFields = ContactFieldGlobal.getContactGlobalFields(
					getBaseContext(), Utility.getCurrentSchoolId(this));
			contactGlobalFields
					.addAll(ContactFieldGlobal.getContactLocalFields(
							getBaseContext(), Utility.getCurrentSchoolId(this)));
			if (contactGlobalFields != null
					&& contactGlobalFields.size() != 0) {
				// A general change checks the stored contact ids and downloads contact values only
				// while global ids remain. In sync mode this result opens the student dialog,
				// which starts the selection chain. A plain tap opens the contact dialog.
				if (generalSettingChanged) {
					updateSelectedContactFields();
					if ("".equals(dbSettings.getSelectedContactFieldIDs())) {
						if (dbSettings.getSelectedStaffFieldIDs() != null
								&& !"".equals(dbSettings
										.getSelectedStaffFieldIDs())) {
							downloadStaffFieldsData(false);
						} else {
							finalizeDBRefresh();
						}
					} else {
						downloadContactFieldsValues(false);
					}
				} else if (sync) {
					alertOpened = true;
					String[] fields = getDemographicsFields(STUDENT);
					if (fields.length > 0) {
						showDBFields(
								fields,
								getDemographicsFieldSelection(dbSettings
										.getSelectedDemographicsFields()),
								getResources().getString(
										R.string.select_demo_fields_val), true);
					} else {
						showDBFieldsError(getResources().getString(
								R.string.select_demo_fields),
								getResources().getString(
										R.string.insufficient_rights)
										+ " "
										+ getResources().getString(
												R.string.select_demo_fields),
								true);
					}

					selected = SELECT_DEMO_FIELDS;
				} else {
					loadContactsInfoOnAppStart();
				}
			} else {
				if (sync) {
					downloadStudentDemographicsCheck();
				} else {
					showDBFieldsError(
							getResources().getString(
									R.string.select_contact_fields),
							getResources().getString(
									R.string.insufficient_rights)
									+ " "
									+ getResources().getString(
											R.string.select_contact_fields),
							true);
				}
			}
		}
		// Contact's Field data
		else if (type.equals("getcontactfielddata")) {
			// After contact values arrive, staff values are fetched only in sync or general-change
			// mode and only when staff ids are stored. Otherwise the refresh ends.
			if ((sync || generalSettingChanged)
					&& dbSettings.getSelectedStaffFieldIDs() != null
					&& !"".equals(dbSettings.getSelectedStaffFieldIDs().trim())) {
				downloadStaffFieldsData(false);
			} else {
				finalizeDBRefresh();
			}
		}else if (type.equals(StaffFieldDataService.STAFFFIELDVALUES)) {
			finalizeDBRefresh();
		}

	}

	/**
	 * If the current school's data is not marked as synced, the screen hands over to general
	 * settings with activeYearChanged set. Otherwise it continues by downloading school settings.
	 */
	@Override
	protected void checkActiveYearChange() {
		if (!School
				.isDataSyncedForCurrentSchool(this, Utility
						.getCurrentSchoolId(this))) {
			enabledFromSettings = false;
			GeneralSettingsActivity.activeYearChanged = true;
			finish();
			startActivity(new Intent(getBaseContext(),
					GeneralSettingsActivity.class));
		} else {
			downloadSchoolSettings();
		}
	}

	/**
	 * Refreshes the summary, then acts on the first matching case in priority order. Sync mode
	 * fetches the field lists. A pending change downloads values, or shows a "fields removed"
	 * alert when its ids are now empty. A pending empty-list tap downloads the missing list and
	 * sets managerSettingsDone.
	 */
	private void processManagerSettings() {
		updateSettings();
		if (sync) {
			downloadDBFields(false);
		} else if (dbFieldsChanged) {
			if (!"".equals(dbSettings.getSelectedDemographicsFieldIDs())) {
				downloadStudentFieldsValues(false);
			} else {
				alertOpened = true;
				alert = DB_FIELDS_REMOVED;
				DisplayAlert(getResources().getString(
						R.string.sel_db_fields_removed_msg));
			}
		} else if (contactsChanged || contactFieldsChanged) {
			if (!"".equals(dbSettings.getSelectedContactFieldIDs())) {
				downloadContactFieldsValues(false);
			} else {
				// When contacts were just turned on and no contact fields are chosen yet, the
				// contact field dialog opens instead of the removal alert.
				if (contactsEnabledNow) {
					contactsEnabledNow = false;
					viewContactFields();
				} else {
					alertOpened = true;
					alert = CONTACT_FIELDS_REMOVED;
					DisplayAlert(getResources().getString(
							R.string.sel_contact_fields_removed_msg));
				}
			}
		} else if (staffFieldsChanged) {
			// getSelectedStaffFieldIDs must be non-null here, because it is trimmed before the
			// check.
			if (!"".equals(dbSettings.getSelectedStaffFieldIDs().trim())) {
				downloadStaffFieldsData(false);
			} else {
				alertOpened = true;
				alert = STAFF_FIELDS_REMOVED;
				DisplayAlert(getResources().getString(
						R.string.sel_staff_fields_removed_msg));
			}
		} else if (dbFieldsEmpty) {
			managerSettingsDone = true;
			downloadDBFields(false);
		} else if (relationsEmpty) {
			relationsEmpty = false;
			managerSettingsDone = true;
			downloadRelations(false);
		} else if (contactFieldsEmpty) {
			contactFieldsEmpty = false;
			managerSettingsDone = true;
			downloadContactFields(false);
		} else if (staffFieldsEnabledNow) {
			managerSettingsDone = true;
			downloadDBFields(false);
		}

	}

	/**
	 * Re-renders the student, contact and staff summary texts from dbSettings after manager
	 * settings arrive.
	 */
	private void updateSettings() {
		if (dbSettings.getSelectedDemographicsFields() != null
				&& !"".equals(dbSettings.getSelectedDemographicsFields())) {
			tvSelectDemoFieldsValue.setText(getResources().getString(
					R.string.currently)
					+ " "
					+ dbSettings.getSelectedDemographicsFields().split(",").length
					+ " " + getResources().getString(R.string.fields));

		} else {
			tvSelectDemoFieldsValue.setText(getResources().getString(
					R.string.currently));
		}
		String contactFields = dbSettings.getSelectedContactFields();
		if (!"".equals(contactFields) && !"".equals(dbSettings.getSelectedContactLocalFields())) {
			contactFields = contactFields + ",";
		}
		contactFields = contactFields + dbSettings.getSelectedContactLocalFields();
		tvSelectContactFieldsValue.setText(contactFields);

		if (dbSettings.getSelectedStaffFields() != null
				&& !"".equals(dbSettings.getSelectedStaffFields())) {
			tvSelectStaffDemoFieldsValue.setText(getResources().getString(
					R.string.currently)
					+ " "
					+ dbSettings.getSelectedStaffFields().split(",").length
					+ " " + getResources().getString(R.string.fields));

		} else {
			tvSelectStaffDemoFieldsValue.setText(getResources().getString(
					R.string.currently));
		}

	}

	/**
	 * If the module is no longer enabled, an alert is shown whose OK deletes the local data.
	 * Otherwise the sync and change flags are cleared, and the screen closes when it was opened to
	 * enable the module from settings.
	 */
	private void finalizeDBSync() {
		if (!dbSettings.isEnable()) {
			alertOpened = true;
			alert = MODULE_DISABLED;
			DisplayAlert(getResources().getString(R.string.viewModuleAlert));
		} else {
			sync = false;
			contactsChanged = false;
			contactFieldsChanged = false;
			dbFieldsChanged = false;
			if (enabledFromSettings) {
				enabledFromSettings = false;
				finish();
			}
		}
	}

	/**
	 * An enabled module goes on to fetch manager settings. A disabled one has its rows greyed out
	 * and just updates the sync time.
	 */
	private void processSchoolSettingsChanges() {
		if (dbSettings.isEnable()) {
			downloadManagerSettings();
		} else {
			tvEnableDemographicsValue.setTextColor(Color.LTGRAY);
			cbEnableDemographics.setChecked(false);
			disableOtherSettings();
			updateSyncTime();
		}
	}

	/**
	 * Keeps, in stored order, only the global ids that still exist with kind "G", and rebuilds the
	 * names; address ids collapse into one label while each id is kept. For example, stored
	 * "14,15,16,30" with 30 gone and the rest still listed becomes ids "14,15,16" and names
	 * "<contact address>". trim also handles the ", " separator that onMultiSelect writes.
	 */
	private void updateSelectedContactFields() {
		if(dbSettings.getSelectedContactFieldIDs() != null){
		String[] ids = dbSettings.getSelectedContactFieldIDs().split(",");
		String ContactFields = "";
		String ContactFieldIDs = "";
		if (contactGlobalFields != null && ids != null) {
			boolean addressAlreadySelected = false;
			for (int i = 0; i < ids.length; i++) {
				for (int j = 0; j < contactGlobalFields.size(); j++) {
					if ((ids[i].trim()).equals(contactGlobalFields.get(j)
							.getId()) && "G".equals(contactGlobalFields.get(j)
									.getLocalOrGlobal())) {
						if (!"".equals(ContactFieldIDs)) {
							ContactFieldIDs = ContactFieldIDs + ",";
						}
						if (isContactAddressFieldID(ids[i].trim())) {
							if (!addressAlreadySelected) {
								if (!"".equals(ContactFields)) {
									ContactFields = ContactFields + ",";
								}
								ContactFields = ContactFields
										+ getResources().getString(
												R.string.contact_address);
								addressAlreadySelected = true;
							}

						} else {
							if (!"".equals(ContactFields)) {
								ContactFields = ContactFields + ",";
							}
							ContactFields = ContactFields
									+ contactGlobalFields.get(j).getName();
						}
						ContactFieldIDs = ContactFieldIDs
								+ contactGlobalFields.get(j).getId();
						break;
					}
				}

			}
		}
		dbSettings.setSelectedContactFieldIDs(ContactFieldIDs);
		dbSettings.setSelectedContactFields(ContactFields);
		}
		
		// Same pass for local ids, limited to kind "L" and without any address collapsing.
		if(dbSettings.getSelectedContactLocalFieldIDs() != null){
		String[] ids = dbSettings.getSelectedContactLocalFieldIDs().split(",");
		String ContactFields = "";
		String ContactFieldIDs = "";
		if (contactGlobalFields != null && ids != null) {
			for (int i = 0; i < ids.length; i++) {
				for (int j = 0; j < contactGlobalFields.size(); j++) {
					if ((ids[i].trim()).equals(contactGlobalFields.get(j)
							.getId()) && "L".equals(contactGlobalFields.get(j)
									.getLocalOrGlobal())) {
						if (!"".equals(ContactFieldIDs)) {
							ContactFieldIDs = ContactFieldIDs + ",";
						}
							if (!"".equals(ContactFields)) {
								ContactFields = ContactFields + ",";
							}
							ContactFields = ContactFields
									+ contactGlobalFields.get(j).getName();
						ContactFieldIDs = ContactFieldIDs
								+ contactGlobalFields.get(j).getId();
						break;
					}
				}

			}
		}
		dbSettings.setSelectedContactLocalFieldIDs(ContactFieldIDs);
		dbSettings.setSelectedContactLocalFields(ContactFields);
		}
		// Shows the rebuilt global names and local names joined in the same way as onMultiSelect's
		// summary.
		String selectedFields = dbSettings.getSelectedContactFields();
		if (!"".equals(selectedFields) && !"".equals(dbSettings.getSelectedContactLocalFields())) {
			selectedFields = selectedFields + ",";
		}
		selectedFields = selectedFields + dbSettings.getSelectedContactLocalFields();
		tvSelectContactFieldsValue.setText(selectedFields);
	}

	private boolean isContactAddressFieldID(String id) {
		return (id.equals(LINE1) || id.equals(LINE2) || id.equals(CNT_STREET)
				|| id.equals(CNT_CITY) || id.equals(CNT_STATE) || id
					.equals(CNT_ZIP));
	}

	/**
	 * Keeps only the stored relation names that still exist, in stored order, and writes the
	 * result back. It stores "" when none remain.
	 */
	private void updateSelectedRelations() {
		if(dbSettings.getShowContacts() != null){
		String[] ids = dbSettings.getShowContacts().split(",");
		String selectedFields = "";
		if (relations != null && ids != null) {
			for (int i = 0; i < ids.length; i++) {
				for (int j = 0; j < relations.size(); j++) {
					if ((ids[i].trim()).equals(relations.get(j).getName())) {
						if (!"".equals(selectedFields)) {
							selectedFields = selectedFields + ",";
						}
						selectedFields = selectedFields + relations.get(j).getName();
						break;
					}
				}
			}
		}
		dbSettings.setShowContacts(selectedFields);
		tvShowContactsValue.setText(getResources().getString(
				R.string.currently)
				+ " " + dbSettings.getShowContacts());
		}
	}

	/**
	 * Keeps the stored student ids that still exist, in stored order, and collapses address ids
	 * into one label. The summary count is taken from the rebuilt names, so four address ids count
	 * as one field.
	 */
	private void updateSelectedDBFields() {
		if(dbSettings.getSelectedDemographicsFieldIDs() != null){
		String[] ids = dbSettings.getSelectedDemographicsFieldIDs().split(",");
		String fieldsNames = "";
		String fieldIDs = "";
		if (studentFields != null && ids != null) {
			boolean addressAlreadySelected = false;
			for (int i = 0; i < ids.length; i++) {
				for (int j = 0; j < studentFields.size(); j++) {
					if ((ids[i].trim()).equals(studentFields.get(j).getId())) {
						if (!"".equals(fieldIDs)) {
							fieldIDs = fieldIDs + ",";
						}
						if (isDBAddressFieldID(ids[i].trim())) {
							if (!addressAlreadySelected) {
								if (!"".equals(fieldsNames)) {
									fieldsNames = fieldsNames + ",";
								}
								fieldsNames = fieldsNames
										+ getResources().getString(
												R.string.student_address);
								addressAlreadySelected = true;
							}

						} else {
							if (!"".equals(fieldsNames)) {
								fieldsNames = fieldsNames + ",";
							}
							fieldsNames = fieldsNames
									+ studentFields.get(j).getName();
						}
						fieldIDs = fieldIDs + studentFields.get(j).getId();
						break;
					}
				}

			}
		}
		dbSettings.setSelectedDemographicsFieldIDs(fieldIDs);
		dbSettings.setSelectedDemographicsFields(fieldsNames);
		tvSelectDemoFieldsValue.setText(getResources().getString(
				R.string.currently)
				+ " "
				+ dbSettings.getSelectedDemographicsFields().split(",").length
				+ " " + getResources().getString(R.string.fields));
		}
	}

	/**
	 * Staff version of the same reconciliation, using the staff address label.
	 */
	private void updateSelectedStaffDBFields() {
		if(dbSettings.getSelectedStaffFieldIDs() != null){	
		String[] ids = dbSettings.getSelectedStaffFieldIDs().split(",");
		String fieldsNames = "";
		String fieldIDs = "";
		if (staffFields != null && ids != null) {
			boolean addressAlreadySelected = false;
			for (int i = 0; i < ids.length; i++) {
				for (int j = 0; j < staffFields.size(); j++) {
					if ((ids[i].trim()).equals(staffFields.get(j).getId())) {
						if (!"".equals(fieldIDs)) {
							fieldIDs = fieldIDs + ",";
						}
						if (isDBAddressFieldID(ids[i].trim())) {
							if (!addressAlreadySelected) {
								if (!"".equals(fieldsNames)) {
									fieldsNames = fieldsNames + ",";
								}
								fieldsNames = fieldsNames
										+ getResources().getString(
												R.string.staff_address);
								addressAlreadySelected = true;
							}

						} else {
							if (!"".equals(fieldsNames)) {
								fieldsNames = fieldsNames + ",";
							}
							fieldsNames = fieldsNames
									+ staffFields.get(j).getName();
						}
						fieldIDs = fieldIDs + staffFields.get(j).getId();
						break;
					}
				}

			}
		}
		dbSettings.setSelectedStaffFieldIDs(fieldIDs);
		dbSettings.setSelectedStaffFields(fieldsNames);
		tvSelectStaffDemoFieldsValue.setText(getResources().getString(
				R.string.currently)
				+ " "
				+ dbSettings.getSelectedStaffFields().split(",").length
				+ " " + getResources().getString(R.string.fields));
		}
	}

	private boolean isDBAddressFieldID(String id) {
		return (id.equals(STREET) || id.equals(CITY) || id.equals(STATE) || id
				.equals(ZIP));
	}

	/**
	 * Ends a refresh chain. A first run saves the settings and moves to attendance settings. A
	 * general change clears its flag and passes the refresh on to attendance. Any other case
	 * updates the sync time.
	 */
	private void finalizeDBRefresh() {
		if (appIsFirstRun()) {
			dbSettings.save(Utility.getCurrentSchoolId(this));
			finish();
			startActivity(new Intent(getBaseContext(),
					AttendanceSettingsActivity.class));
		} else if (generalSettingChanged) {
			generalSettingChanged = false;
			finish();
			navigateToAttendance();
		} else {
			updateSyncTime();
		}
	}

	/**
	 * Back saves dbSettings before closing. Edits stay in memory until one of the save calls in
	 * this screen runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			dbSettings.save(Utility.getCurrentSchoolId(this));
			finish();

			return true;
		}
		return false;
	}

	/**
	 * Clears the change flags so that a later OK will not download, then picks the message.
	 * Exception classes are compared exactly, so a subclass of the listed timeout or socket types
	 * gets the generic message.
	 */
	@Override
	public void onFailure(Exception ex, String type) {
		alert = SERVICE_FAILURE;
		alertOpened = true;
		dbFieldsChanged = false;
		contactsChanged = false;
		contactFieldsChanged = false;
		if (isNetworkException(ex)) {
			DisplayAlert(ex.getMessage());

		} else if (SAXException.class.equals(ex.getClass())) {
			DisplayAlert(getResources().getString(R.string.service_error) + " "
					+ ex.getMessage());
		} else if (ConnectTimeoutException.class.equals(ex.getClass())
				|| SocketTimeoutException.class.equals(ex.getClass())
				|| SocketException.class.equals(ex.getClass())) {
			DisplayAlert(getResources().getString(R.string.server_error_msg));
		} else {
			DisplayAlert(getResources().getString(R.string.unable_process_request));
		}

	}

	/**
	 * Acts on the `alert` field, which records the last alert with a follow-up action.
	 */
	@Override
	public void onAlertOK(int id) {
		alertOpened = false;
		switch (alert) {
		// After a service failure the snapshot is restored and re-rendered, and a sync in progress
		// leaves the module off. A screen opened from settings or by a general change marks the
		// school as synced and closes; on first run the user is sent back to the initial login
		// screen.
		case SERVICE_FAILURE:
			alert = 0;
			resetSettings();
			loadSettings();
			if (sync) {
				dbSettings.setEnable(false);
				tvEnableDemographicsValue.setTextColor(Color.LTGRAY);
				cbEnableDemographics.setChecked(false);
				disableOtherSettings();
				sync = false;
			} 

			if (enabledFromSettings || generalSettingChanged) {
				enabledFromSettings = false;
				generalSettingChanged = false;
				GeneralSettingsActivity.activeYearChanged = false;
				School.updateSchoolDataSyncToTrue(this,
						Utility.getCurrentSchoolId(this));
				finish();
			} else {
				if (appIsFirstRun()) {
					finish();
					startActivity(new Intent(getBaseContext(),
							InitialLoginActivity.class));
				}
			}
			resetFlags();
			break;
		case INFORMATION:
			alert = 0;
			break;
		case UPDATE_SYNC_ERROR:
			alert = 0;
			finalizeDBSync();
			break;
		// Each "selected fields removed" alert ends the refresh once the user accepts it.
		case CONTACT_FIELDS_REMOVED:
		case STAFF_FIELDS_REMOVED:
		case DB_FIELDS_REMOVED:
			alert = 0;
			finalizeDBRefresh();
			break;
		// The module was found disabled after sync, so its local data is deleted and the sync
		// state cleared.
		case MODULE_DISABLED:
			deleteDemographicsData();
			sync = false;
			contactsChanged = false;
			contactFieldsChanged = false;
			dbFieldsChanged = false;
			if (enabledFromSettings) {
				enabledFromSettings = false;
				finish();
			} 
			break;
		}

	}

	/**
	 * Clears the step flags after a failure. staffFieldsChanged and staffFieldsEnabledNow are left
	 * as they are.
	 */
	private void resetFlags() {
		dbFieldsChanged = false;
		contactsChanged = false;
		contactFieldsChanged = false;
		dbFieldsEmpty = false;
		contactFieldsEmpty = false;
		relationsEmpty = false;
		managerSettingsDone = false;
		contactsEnabledNow = false;
	}

	/**
	 * Builds a multi-choice dialog whose tick array is updated in place. The neutral OK button is
	 * given a no-op listener so that it exists, and after show it is given a view listener
	 * instead, which keeps the dialog open until onMultiSelect dismisses it. opendcde true removes
	 * Cancel and blocks back-key dismissal.
	 */
	private void showDBFields(final String[] selectedItem,
			final boolean[] selection, String caption, boolean opendcde) {
		count = getSelectedCount(selection);
		final String[] selectedFields = selectedItem;
		final boolean[] selections = selection;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(caption);
		builder.setMultiChoiceItems(selectedItem, selection,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						if (isChecked) {
							count++;
						} else {
							count--;
						}
						// Ticking past 40 only warns. The tick is still recorded, and
						// onMultiSelect enforces the limit when OK is pressed.
						if (isChecked && count > 40) {
							DisplayAlert(getResources().getString(
									R.string.max_db_fields_alert));
						}
						selections[which] = isChecked;
					}
				});
		builder.setNeutralButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		if (opendcde) {
			builder.setCancelable(false);
		} else {
			builder.setPositiveButton(
					getResources().getString(R.string.cancel), null);
		}
		alertDialog = builder.create();
		alertDialog.show();
		Button positiveButton = alertDialog
				.getButton(AlertDialog.BUTTON_NEUTRAL);
		positiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing ticked, OK shows an alert and leaves the dialog open.
				int result = getCountofSelections(selections);
				if (result > 0) {
					onMultiSelect(selectedFields, selections);
				} else {
					DisplayAlert(getResources().getString(
							R.string.no_option_selected_msg));
				}

			}
		});
	}

	/**
	 * Error dialog for a list that has no entries to choose from. It is stored in alertDialog, and
	 * its OK simply dismisses it.
	 */
	private void showDBFieldsError(String caption, String errorMsg,
			boolean opendcde) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(caption);
		builder.setMessage(errorMsg);
		builder.setNeutralButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		if (opendcde) {
			builder.setCancelable(false);
		} else {
			builder.setPositiveButton(
					getResources().getString(R.string.cancel), null);
		}
		alertDialog = builder.create();
		alertDialog.show();
		Button positiveButton = alertDialog
				.getButton(AlertDialog.BUTTON_NEUTRAL);
		positiveButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

	}

	/**
	 * Same dialog as showDBFields for contact fields. It warns past 10 ticks for GLOBAL and past 5
	 * for any other type; every call in this screen passes GLOBAL.
	 */
	private void showContactFields(final String[] selectedItem,
			final boolean[] selection, String caption, boolean opendcde,
			final String type) {
		count = getSelectedCount(selection);
		final String[] selectedFields = selectedItem;
		final boolean[] selections = selection;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(caption);
		builder.setMultiChoiceItems(selectedItem, selection,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						if (isChecked) {
							count++;
						} else {
							count--;
						}
						if (GLOBAL.equals(type)) {
							if (isChecked && count > 10) {
								DisplayAlert(getResources().getString(
										R.string.max_contact_global_fields_alert));
							}

						} else {
							if (isChecked && count > 5) {
								DisplayAlert(getResources()
										.getString(
												R.string.max_contact_local_fields_alert));
							}
						}

						selections[which] = isChecked;
					}
				});
		builder.setNeutralButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		if (opendcde) {
			builder.setCancelable(false);
		} else {
			builder.setPositiveButton(
					getResources().getString(R.string.cancel), null);
		}
		alertDialog = builder.create();
		alertDialog.show();
		Button positiveButton = alertDialog
				.getButton(AlertDialog.BUTTON_NEUTRAL);
		positiveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int result = getCountofSelections(selections);
				if (result > 0) {
					onMultiSelect(selectedFields, selections);
				} else {
					DisplayAlert(getResources().getString(
							R.string.no_option_selected_msg));
				}

			}
		});
	}

}
