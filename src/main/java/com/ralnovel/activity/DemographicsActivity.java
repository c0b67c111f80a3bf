/*
 * Shows the demographic fields of the selected student or staff member, and a student's contacts,
 * as rows built into table layouts from locally stored data, and hosts a slide-out menu for
 * notifications, sync, sync all, settings and sign out. Data is read by two background tasks whose
 * results go to init and initContacts on the UI thread. A sync runs as a chain: each finished step
 * reports to onSuccess by task name, and the branch taken starts the next step; manualSync selects
 * shorter branches. Address display depends on shared index and address fields, so the index scan
 * must run before the address is composed and the rows are drawn. onResume loads data only while
 * reloadDB is true.
 */
package com.ralnovel.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovel.datatype.APNotify;
import com.ralnovel.datatype.Contact;
import com.ralnovel.datatype.ContactFieldGlobal;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.Field;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.ManagerSettings;
import com.ralnovel.datatype.MarkingPeriod;
import com.ralnovel.datatype.Rotation;
import com.ralnovel.datatype.RotationDays;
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
import com.ralnovel.util.Utility;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.conn.ConnectTimeoutException;
import org.xml.sax.SAXException;

/**
 * Uses state inherited from BaseActivity, such as generalSettings, dbSettings, reloadDB,
 * studentGuids and studentSelection, and overrides its callbacks for sync results, alerts,
 * confirmation and moving to the next or previous record.
 */
@SuppressLint("DefaultLocale")
public class DemographicsActivity extends BaseActivity 
{
	/**
	 * The custom top bar's menu icon and title, used because onCreate hides the platform
	 * ActionBar.
	 */
	ImageView menuIcon;
	TextView menuTitle;
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	private TableLayout dgTableSubLayout;
	private Staff staff;
	private Student student;
	/**
	 * Stored in alert by checkModuleEnabled so that onAlertOK can tell its alert apart from any
	 * other alert, which leaves alert at 0.
	 */
	private final int MODULE_DISABLED = 1;
	private int alert = 0;
	/**
	 * Holds the Field for the row init is drawing; click listeners capture final locals, not this
	 * field.
	 */
	private Field field;

	/**
	 * Positions of the address fields in the current field list, set by setAddressIDs. They are
	 * assigned only on a match, so an ID missing from a list leaves the earlier value, or 0.
	 */
	private int DB_STREET_INDEX;
	private int DB_CITY_INDEX;
	private int DB_STATE_INDEX;
	private int DB_ZIP_INDEX;
	
	/**
	 * Address parts shared by the set*Address and display*Address methods. The set method must run
	 * first, because the display methods read these fields and the composed address.
	 */
	private String street ="";
	private String state ="";
	private String city = "";
	private String zip ="";
	private String line1 = "";
	private String line2 = "";

	/**
	 * Field IDs that setAddressIDs compares with Field.getId to find the street, city, state and
	 * zip of a student or staff member.
	 */
	private final String STREET = "22";
	private final String CITY = "23";
	private final String STATE = "24";
	private final String ZIP = "25";
	/**
	 * Contact field IDs for the two extra address lines; the CNT_ constants below give the contact
	 * street, city, state and zip.
	 */
	private final String LINE1 = "14";
	private final String LINE2 = "15";
	
	private final String CNT_STREET = "16";
	private final String CNT_CITY = "17";
	private final String CNT_STATE = "18";
	private final String CNT_ZIP = "20";
	
	/**
	 * Positions within one contact's field list, recomputed by setContactAddressIDs for each
	 * contact before its rows are drawn.
	 */
	private int CNT_STREET_INDEX;
	private int CNT_CITY_INDEX;
	private int CNT_STATE_INDEX;
	private int CNT_ZIP_INDEX;
	private int CNT_LINE1_INDEX;
	private int CNT_LINE2_INDEX;
	
	/**
	 * Composed address text shown in the address row, or "" when every part is blank.
	 */
	private String address;

	/**
	 * True only for the menu's Sync entry. onSuccess then takes the demographics-only branches,
	 * and processManualSync resets it when the chain ends.
	 */
	private boolean manualSync = false;

	// slide menu items
		private String[] navMenuTitles;
		/**
		 * Drawer entries, each tagged with its index into navMenuTitles; the tag, not the row
		 * position, decides the action.
		 */
		private ArrayList<NavDrawerItem> navDrawerItems;
		private NavDrawerListAdapter adapter;
		
		private ArrayList<Integer> navMenuIcons;
	
	/**
	 * Loads general settings, finds the table and demographics settings, then builds the menu. If
	 * the general settings throw, initialize and leftMenu are skipped and only the stack trace is
	 * printed.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before setContentView so that the layout inflates with this theme.
		this.setTheme(R.style.PopupActivity);
		setContentView(R.layout.demographics);

		try {
			generalSettings = GeneralSettings.getGeneralSettings(this, Utility.getCurrentSchoolId(this));
			initialize();
			leftMenu(savedInstanceState);
		} catch (ADPException e) {
			e.printStackTrace();
		}
		// Set in every case so that the onResume that follows loads the record's data.
		reloadDB = true;

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	/*Slide menu drawer*/
	public void leftMenu(Bundle savedInstanceState)
	{
		menuIcon = (ImageView) findViewById(R.id.showaction);
		menuIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) 
			{
				// mDrawerLayout and mDrawerList are assigned in menuList, which runs before any
				// click can arrive.
				mDrawerLayout.openDrawer(mDrawerList);
				
			}
		});
		
		menuTitle = (TextView) findViewById(R.id.actionTtitle);
		menuTitle.setText("Demographics");
		
        menuList();
        
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_closed) {

            @Override
            public void onDrawerClosed(View view) {
                
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                
            }
        };
	}
	
	/**
	 * Builds the drawer entries from the school's rights and attaches a new adapter and click
	 * listener. It runs from leftMenu and again on every onResume, so a change in rights shows up
	 * when the screen returns.
	 */
	public void menuList()
	{
		try {
			// With rights "2" (case-insensitive text compare) the list has five entries, including
			// the notification entry tagged 0; otherwise it has four, tagged 1 to 4.
			if(School.getSchoolRights(getApplicationContext(), Utility.getCurrentSchoolId(this)).getNs_rights().equalsIgnoreCase("2"))
			{
				// load slide menu items
		        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items_others);
		        
		        navMenuIcons = new ArrayList<Integer>();
		        
		        navMenuIcons.add(R.drawable.send_notification_new);
		        navMenuIcons.add(R.drawable.sync_all);
		        navMenuIcons.add(R.drawable.sync_all);
		        navMenuIcons.add(R.drawable.settings_menu);
		        navMenuIcons.add(R.drawable.logout);
		         
		        // The drawer views are looked up again on each call; the same view IDs are used in
		        // both branches.
		        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_demographics);
		        mDrawerList = (ListView) findViewById(R.id.list_slidermenu_demographics);

		        // setting the drawer listener
		        mDrawerLayout.setDrawerListener(mDrawerToggle);

		        navDrawerItems = new ArrayList<NavDrawerItem>();
		        
		        // In this branch each row position equals its tag.
		        navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.get(0), 0));
		        navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.get(1), 1));
		        navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.get(2), 2));
		        navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.get(3), 3));
		        navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.get(4), 4));
			}
			else
			{
				// load slide menu items
		        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items_others);
		        
		        navMenuIcons = new ArrayList<Integer>();
		        
		        navMenuIcons.add(R.drawable.send_notification_new);
		        navMenuIcons.add(R.drawable.sync_all);
		        navMenuIcons.add(R.drawable.sync_all);
		        navMenuIcons.add(R.drawable.settings_menu);
		        navMenuIcons.add(R.drawable.logout);
		        
		        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_demographics);
		        mDrawerList = (ListView) findViewById(R.id.list_slidermenu_demographics);

		        // setting the drawer listener
		        mDrawerLayout.setDrawerListener(mDrawerToggle);

		        // notification item is left out without notification rights
		        navDrawerItems = new ArrayList<NavDrawerItem>();
		        
		        // Here row 0 carries tag 1 and so on, which is why the click listener passes
		        // getTag rather than the row position.
		        navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.get(1), 1));
		        navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.get(2), 2));
		        navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.get(3), 3));
		        navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.get(4), 4));
			}
			
			// setting the nav drawer list item click listener
	        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
	        
	        adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
	        mDrawerList.setAdapter(adapter);
		} catch (ADPException e) {

			e.printStackTrace();
		}
		
	}
	
	/**
	 * Translates a tapped row into its tag and hands that tag to displayView.
	 */
	private class SlideMenuClickListener implements
		ListView.OnItemClickListener 
	{
	     @Override
	     public void onItemClick(AdapterView<?> parent, View view, int position,
	             long id) {
	         // display view for selected nav drawer item
	         displayView(navDrawerItems.get(position).getTag());
	         
	     }
	}
	
	
	/**
	 * Handles the selected nav drawer item
	 * */
	private void displayView(int position) 
	{
		
	     
	    switch (position) 
	    {
	    case 0://Notification
	    {
	    	
	    	mDrawerList.setItemChecked(position, true);
            mDrawerList.setSelection(position);
            setTitle(navMenuTitles[position]);
            mDrawerLayout.closeDrawer(mDrawerList);
	        // If an app with this package can be launched, sending notifications is handed to it
	        // in a new task; otherwise this app handles it.
	        String uri = "com.rediker.adminplusphone";
	        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(uri);
		    if (launchIntent != null)
		    {
		        // The separate app is installed, start it
		    	launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        startActivity(launchIntent);
		    }
		    else
		    {
			    // a known user can send notifications directly, otherwise sync first
			    APNotify notify = new APNotify();
			    // A non-empty guid means the user already exists locally, so the send screen opens
			    // at once.
			    String guid = notify.checkUserExists(Utility.getCurrentSchoolId(this));
			    if(guid != null && guid.length() > 0)
			    {
				    Intent i = new Intent(DemographicsActivity.this, SendNotifications.class);
					startActivity(i);
			    }
			    else
			    {
			    	if(haveInternet())
				    {
					    try 
					    {
					    	// The flag is set before the student download starts so that the
					    	// "notification" branch of onSuccess opens SendNotifications instead
					    	// of updating the sync time.
					    	Common.updateApnotify = true;
					    	new StudentsService(this, false).execute(new Context[]{DemographicsActivity.this});
					    } catch (Exception e) 
					    {
						
					    	e.printStackTrace();
					    }
				    }
				    else
				    {
				    	// Without a connection the network message goes through onFailure, so it
				    	// appears through the same alert path as sync errors.
				    	onFailure(new Exception(getResources().getString(R.string.netwrok_error)), "");
				    }
			    }
		    }
	    }
		    
		    break; 
	        // Sync is refused while an automatic sync is running. Otherwise manualSync is set
	        // before checkUserValidity, so the steps reported to onSuccess follow the
	        // demographics-only path.
	        case 1://Sync
	        	mDrawerList.setItemChecked(position, true);
	            mDrawerList.setSelection(position);
	            setTitle(navMenuTitles[position]);
	            mDrawerLayout.closeDrawer(mDrawerList);
	            if(Common.autoSyncInProgress)
				{
					DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
				}
				else
				{
					manualSync = true;
					checkUserValidity();
				}
	            
		        break;
	        // Sync all only asks for confirmation here; onConfirm starts it and leaves manualSync
	        // as it stands.
	        case 2://SyncAll
	        	System.out.println("POS:" + position);
				mDrawerList.setItemChecked(position, true);
	            mDrawerList.setSelection(position);
	            setTitle(navMenuTitles[position]);
	            mDrawerLayout.closeDrawer(mDrawerList);
	            if(Common.autoSyncInProgress)
				{
					DisplayAlert(getResources().getString(R.string.autosync_msg_manual_sync));
				}
				else
				{
					confirm(getResources().getString(R.string.syncall_confirm_msg));
				}
	        	
	        	break;
	        // reloadDB is set so that the next onResume reloads with whatever the settings screens
	        // changed.
	        case 3://Settings
	        	System.out.println("POS:" + position);
	        	startActivity(new Intent(getBaseContext(), SettingsActivity.class));
	        	
	        	mDrawerList.setItemChecked(position, true);
	            mDrawerList.setSelection(position);
	            setTitle(navMenuTitles[position]);
	            mDrawerLayout.closeDrawer(mDrawerList);
	        	reloadDB = true;
				startActivity(new Intent(getBaseContext(), DemographicsSettingsActivity.class));
	        	break;
	        // Sign-out is delegated to the inherited menuSignOutClick after the drawer closes.
	        case 4://Sign Out
	        	System.out.println("POS:" + position);
	        	mDrawerList.setItemChecked(position, true);
	            mDrawerList.setSelection(position);
	            setTitle(navMenuTitles[position]);
	            mDrawerLayout.closeDrawer(mDrawerList);
	        	menuSignOutClick();
	        	break;
	         case 5:
	        	System.out.println("POS:" + position);
	        	mDrawerList.setItemChecked(position, true);
	            mDrawerList.setSelection(position);
	            setTitle(navMenuTitles[position]);
	            mDrawerLayout.closeDrawer(mDrawerList);
	        	break;
	        default:
	            break;
	        }
		
	}
	
	/**
	 * Called after the sync-all confirmation. It starts the same validity check as Sync, but since
	 * manualSync is not set here, onSuccess normally walks the full download chain.
	 */
	@Override
	public void onConfirm()
	{
		checkUserValidity();
	}
	
	/**
	 * Finds the table that receives the field rows and loads the demographics settings for the
	 * current school. A failure to load them is printed and dbSettings keeps its earlier value.
	 */
	public void initialize() throws ADPException 
	{
		dgTableSubLayout = (TableLayout) findViewById(R.id.dg_table_sublyt);
		try 
		{
			dbSettings = DemographicsSettings.getDemographicsSettings(this, Utility.getCurrentSchoolId(this));
		} catch (ADPException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() 
	{
		// The menu is rebuilt on every resume, but data reloads only when reloadDB is true.
		super.onResume();
		 menuList();
		 
		if(reloadDB)
		{
			// Cleared before the task starts, so a later resume does not start a second load
			// unless something sets the flag again.
			reloadDB = false;
			try 
			{
				// The app object holds the current staff member or student; which one is shown
				// follows Utility.isShowStaff.
				if (Utility.isShowStaff(this)) 
				{
					staff = ((RalnoVelApp) this.getApplication()).getStaff();
					loadTopBar(staff);
					// With the module disabled, no task runs and the table keeps whatever it held.
					if (dbSettings.isEnable()) {
						new LoadStaffDemographicsTask().execute();
					}
				} else {
					student = ((RalnoVelApp) this.getApplication()).getStudent();
					loadTopBar(student);

					if (dbSettings.isEnable()) {
						new LoadDemographicsTask().execute();
					}
				}
			} catch (ADPException e) 
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Records in one pass the position of each address field by ID. If an ID occurs twice the last
	 * position wins, and IDs absent from the list leave their old index.
	 */
	private void setAddressIDs(ArrayList<Field> fields)
	{
		for (int i = 0; i < fields.size(); i++)
		{
			Field field = fields.get(i);

			if (field.getId().equals(STREET))
				DB_STREET_INDEX = i;
			else if (field.getId().equals(CITY))
				DB_CITY_INDEX = i;
			else if (field.getId().equals(STATE))
				DB_STATE_INDEX = i;
			else if (field.getId().equals(ZIP))
				DB_ZIP_INDEX = i;
		}
	}

	/**
	 * Only fields marked exactly "G" are matched, so a local field that shares an ID with an
	 * address field never takes an address index.
	 */
	private void setContactAddressIDs(ArrayList<ContactFieldGlobal> fields)
	{
		for (int i = 0; i < fields.size(); i++)
		{
			ContactFieldGlobal field = fields.get(i);
			if("G".equals(field.getLocalOrGlobal()))
			{
				if (field.getId().equals(LINE1))
					CNT_LINE1_INDEX = i;
				else if (field.getId().equals(LINE2))
					CNT_LINE2_INDEX = i;
				else if (field.getId().equals(CNT_STREET))
					CNT_STREET_INDEX = i;
				else if (field.getId().equals(CNT_CITY))
					CNT_CITY_INDEX = i;
				else if (field.getId().equals(CNT_STATE))
					CNT_STATE_INDEX = i;
				else if (field.getId().equals(CNT_ZIP))
					CNT_ZIP_INDEX = i;
			}
		}
	}

	/**
	 * Reads the four parts and composes the address. Example: street "12 Main St", city "Albany",
	 * state "NY", zip "10001" gives "12 Main St\nAlbany, NY 10001"; with a blank city it gives "12
	 * Main St\nNY 10001"; with all parts blank address is "".
	 */
	private void setStudentAddress(ArrayList<Field> fields) {
		// When the list is null or no longer than the zip index, the parts keep their previous
		// values, and the address is composed from those.
		if (fields != null && fields.size() > DB_ZIP_INDEX) {
			street = fields.get(DB_STREET_INDEX).getValue();
			city = fields.get(DB_CITY_INDEX).getValue();
			state = fields.get(DB_STATE_INDEX).getValue();
			zip = fields.get(DB_ZIP_INDEX).getValue();
		}

		if((street + city + state + zip).trim().equals("")){
			address = "";
		}else{
			String cityComma = "";
			if(city.trim().length() != 0){
				cityComma =city + ", ";
			}
			address =  street + "\n" + cityComma +  state + " " + zip;
		}
	}

	/**
	 * Adds the combined address row to the field table; i, the street position, becomes the ID of
	 * each view it touches.
	 */
	private void displayStudentAddress(int i) {
		// inflate with a root attaches the layout and returns the root, so the lookups below find
		// the first view with each layout ID. Giving each found view the ID i makes the next
		// lookup find the view just inflated.
		View row = getLayoutInflater().inflate(R.layout.dg_cntct_row, this.dgTableSubLayout);
		View detRow = getLayoutInflater().inflate(R.layout.dg_cntct_row1, this.dgTableSubLayout);

		TextView title = (TextView) row.findViewById(R.id.dg_row_title);
		title.setId(i);
		if (Utility.isShowStaff(this)) {
			title.setText(getResources().getString(R.string.staff_address));
		} else {
			title.setText(getResources().getString(R.string.student_address));
		}

		TextView detail = (TextView) detRow.findViewById(R.id.dg_row_detail);
		detail.setId(i);
		detail.setText(address);

		// The activity-wide lookup follows the same rule: the button from the newest row is the
		// only one still carrying the layout ID.
		ImageButton phone = (ImageButton) findViewById(R.id.dg_cntct_imgbtn);
		phone.setBackgroundResource(0);

		phone.setId(i);

		ImageButton sms = (ImageButton) findViewById(R.id.dg_cntct_smsButton);
		sms.setBackgroundResource(0);
		sms.setId(i);

		ImageView divCntct = (ImageView) findViewById(R.id.dg_cntct_divider);
		divCntct.setId(i);

		// "#" is replaced with spaces, and the parts are joined into a query for a "geo:0,0?q="
		// map search.
		Uri addUri = Uri.parse(street.replace("#", " ")+" "+city+" "+state+" "+zip);
		final Intent adrIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + addUri));

		// The map icon and its listener are set only when the address is not blank and some app
		// can handle the map intent; otherwise the button has no image.
		if(!"".equals(address.trim()) && isIntentAvailable(adrIntent)){
			phone.setImageResource(R.drawable.address_map);
			
			phone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					startActivity(adrIntent);
				}
			});
		}

		// A one-pixel divider view goes after every entry.
		View view = new View(this.getBaseContext());
		view.setBackgroundResource(R.color.divider_color);
		this.dgTableSubLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}
	
	
	/**
	 * Renders the fields of the current record into the table, in list order. When the address
	 * option is on, the city, state and zip rows are dropped and the street row becomes one
	 * combined address row. Example: [Name, Street, City, State, Zip, Phone] gives Name, address,
	 * Phone.
	 */
	private void init(ArrayList<Field> mobileGridResults) throws ADPException
	{       		
		setAddressIDs(mobileGridResults);
		boolean mapEnable  = false;
		if (Utility.isShowStaff(this))
			mapEnable = dbSettings.isStaffAddressEnabled();
		else
			mapEnable = dbSettings.isAddressEnabled();
		
		if(mapEnable)
			setStudentAddress(mobileGridResults);

		// Clears earlier rows so that a reload or a move to another record replaces rather than
		// appends.
		dgTableSubLayout.removeAllViews();

		for (int i = 0; i < mobileGridResults.size(); i++)
		{
			if(mapEnable)
			{
				// The address rows are folded into the combined row only when the field's school
				// ID is not ""; otherwise they are shown as ordinary rows.
				if ((i == DB_CITY_INDEX || i == DB_STATE_INDEX || i == DB_ZIP_INDEX) && !"".equals(mobileGridResults.get(i).getSchoolID()))
				{
					continue;
				} 
				else if (i == DB_STREET_INDEX && !"".equals(mobileGridResults.get(i).getSchoolID())) 
				{
					displayStudentAddress(i);
				}
			}
			
			// The street row is skipped here because displayStudentAddress already drew the
			// combined row in its place.
			if (i == DB_STREET_INDEX && mapEnable && !"".equals(mobileGridResults.get(i).getSchoolID()))			
				continue;

			this.field = (Field) mobileGridResults.get(i);

			View row = getLayoutInflater().inflate(R.layout.dg_cntct_row, this.dgTableSubLayout);
			View detRow = getLayoutInflater().inflate(R.layout.dg_cntct_row1, this.dgTableSubLayout);

			TextView title = (TextView) row.findViewById(R.id.dg_row_title);
			title.setId(i);
			title.setText(this.field.getName());

			TextView detail = (TextView) detRow.findViewById(R.id.dg_row_detail);
			detail.setId(i);
			detail.setText(this.field.getValue());

			// Found by the same renaming trick as in displayStudentAddress: the newest row's
			// button is the only view still holding the layout ID.
			final ImageButton phone = (ImageButton) findViewById(R.id.dg_cntct_imgbtn);
			phone.setBackgroundResource(0);

			phone.setId(i);

			ImageButton sms = (ImageButton) findViewById(R.id.dg_cntct_smsButton);
			sms.setBackgroundResource(0);
			sms.setId(i);
			
			final ImageView divCntct = (ImageView) findViewById(R.id.dg_cntct_divider);
			divCntct.setId(i);
			
			final String number = this.field.getValue();

			// The dial intent is built for every row but attached only to a phone field that is
			// not blank: type "P", or a name containing the localized phone word,
			// case-insensitive.
			final Intent callintent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel: " + number));

			//check for callintent availability and phone field type
			if(isIntentAvailable(callintent)
					&& (this.field.getType().equalsIgnoreCase("P") 
						|| this.field.getName().toLowerCase().contains(getResources().getString(R.string.phone_field_name)))
					&& !number.trim().equals(""))
			{
				phone.setImageResource(R.drawable.call_icon);
				
				phone.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View view) 
					{
						// The call permission is checked when the button is tapped, not when the
						// row is drawn; without it only a toast appears.
						if(!Utility.hasPermissions(DemographicsActivity.this, Utility.PERMISSION_CALL_PHONE)) 
						{
							Toast.makeText(DemographicsActivity.this, "Please enable permissions", Toast.LENGTH_LONG).show();
						} else {
							startActivity(callintent);
						}
					}
				});
				// The SMS button appears only on rows that got a call action, and only if some app
				// handles an "smsto:" view intent; the number also goes in the "address" extra.
				final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
				smsIntent.putExtra("address", number);
				smsIntent.setData(Uri.parse("smsto:" + number));
				if(isIntentAvailable(smsIntent)){
					divCntct.setVisibility(View.VISIBLE);
					sms.setVisibility(View.VISIBLE);
					sms.setBackgroundResource(R.drawable.sms_icon);
					sms.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							startActivity(smsIntent);
						}
					});
				}
			}
			//email
			else if ((this.field.getType().equalsIgnoreCase("E") 
					|| this.field.getName().toLowerCase().contains(getResources().getString(R.string.email_field_name)) 
					|| this.field.getName().toLowerCase().contains(getResources().getString(R.string.e_mail_field_name)))
					&& !number.trim().equals(""))
			{
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// The row's value goes in EXTRA_EMAIL as the single recipient; the mail icon is
				// set only when some app handles the send intent.
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { number });
				if(isIntentAvailable(emailIntent))
				{
					phone.setImageResource(R.drawable.mail_icon);
					
					phone.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View view) 
						{
							sendEmail(emailIntent, number);
						}
					});
				}
	        }
				
			View view = new View(this.getBaseContext());
			view.setBackgroundResource(R.color.divider_color);
			this.dgTableSubLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		
	}
	
	/**
	 * Opens the send intent through a chooser titled with the localized send-email string, so the
	 * user picks the mail app.
	 */
	private void sendEmail(Intent emailIntent, String number)
	{
		startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_email)));
	}
	
	/**
	 * Composes a contact's address, with the extra lines before the street. Example: line1 "Apt
	 * 4", line2 "", street "5 Oak Rd", city "Troy", state "NY", zip "12180" gives "Apt 4, 5 Oak
	 * Rd\nTroy, NY 12180". When the list is no longer than the zip index, the parts keep the
	 * values from before.
	 */
	private void setContactAddress(ArrayList<ContactFieldGlobal> fields)
	{
		if (fields != null && fields.size() > CNT_ZIP_INDEX) {
			line1 = fields.get(CNT_LINE1_INDEX).getValue();
			line2 = fields.get(CNT_LINE2_INDEX).getValue();
			street = fields.get(CNT_STREET_INDEX).getValue();
			city = fields.get(CNT_CITY_INDEX).getValue();
			state = fields.get(CNT_STATE_INDEX).getValue();
			zip = fields.get(CNT_ZIP_INDEX).getValue();
		}

		if((line1 + line2 + street + city + state + zip).trim().equals("")){
			address = "";
		}else{
			String line1Comma = "";
			String line2Comma = "";
			String cityComma = "";

			if(line1.trim().length() > 0){
				line1Comma = line1 + ", ";
			}
			if(line2.trim().length() > 0){
				line2Comma = line1Comma + line2 + ", ";
			}else{
				line2Comma = line1Comma;
			}
			if(city.trim().length() != 0){
				cityComma =city + ", ";
			}
			address = line2Comma + street + "\n" + cityComma  + state + " " + zip;
		}
	}
	
	/**
	 * Like displayStudentAddress, but it writes into the contact table passed in and uses the
	 * contact-address title.
	 */
	private void displayContactAddress(TableLayout tab, int i) {
		View row = getLayoutInflater().inflate(R.layout.dg_cntct_row, tab);
		View detRow = getLayoutInflater().inflate(R.layout.dg_cntct_row1, tab);

		TextView title = (TextView) row.findViewById(R.id.dg_row_title);
		title.setId(i);
		title.setText(getResources().getString(R.string.contact_address));

		TextView detail = (TextView) detRow.findViewById(R.id.dg_row_detail);
		detail.setId(i);
		detail.setText(address);

		ImageButton phone = (ImageButton) findViewById(R.id.dg_cntct_imgbtn);
		phone.setBackgroundResource(0);

		phone.setId(i);

		ImageButton sms = (ImageButton) findViewById(R.id.dg_cntct_smsButton);
		sms.setBackgroundResource(0);
		sms.setId(i);

		ImageView divCntct = (ImageView) findViewById(R.id.dg_cntct_divider);
		divCntct.setId(i);

		// Both extra lines go into the map query along with the street, city, state and zip.
		Uri addUri = Uri.parse(line1+" "+line2+" "+street.replace("#", " ")+" "+city+" "+state+" "+zip);
		final Intent adrIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + addUri));

		if(isIntentAvailable(adrIntent) && !"".equals(address.trim())){
			phone.setImageResource(R.drawable.address_map);
			
			phone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					startActivity(adrIntent);
				}
			});
		}

		View view = new View(this.getBaseContext());
		view.setBackgroundResource(R.color.divider_color);
		tab.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	
	/**
	 * Rebuilds the contact table from the list. An empty list returns after clearing, so no stale
	 * contacts remain. For each contact it writes a name row (relation, primary badge, formatted
	 * name), then that contact's field rows.
	 */
	private void initContacts(ArrayList<Contact> list) 
	{

		TableLayout tab = (TableLayout) findViewById(R.id.dg_cntct_table_lyt);
		tab.removeAllViews();
		if (list.size() == 0) 
		{
			return;
		}

		for (int i = 0; i < list.size(); i++) 
		{
			View nameRow = getLayoutInflater().inflate(R.layout.dg_cntct_name, tab);

			TextView rel = (TextView) nameRow.findViewById(R.id.dg_cntct_relation);
			rel.setId(i);

			rel.setText(list.get(i).getRelation() + " : ");
			TextView fields = (TextView) nameRow.findViewById(R.id.dg_cntctname);
			fields.setId(i);
			
			ArrayList<ContactFieldGlobal> contactFields = list.get(i).getContactFields();
			// isPrimary decides the badge from the contact's own fields, independent of the
			// ordering done by sortContacts.
			if(isPrimary(contactFields))
			{
				((TextView) nameRow.findViewById(R.id.dg_cntct_primary)).setVisibility(View.VISIBLE);
			}
			
			// The name format follows the selected name view in the general settings.
			fields.setText(Contact.getName(generalSettings.getSelectedNameView(),list.get(i)));
			
			// Indices are recomputed for each contact, because contacts may list their fields in
			// different orders.
			setContactAddressIDs(contactFields);
			if(dbSettings.isContactAddressEnabled())
				setContactAddress(contactFields);

			for (int j = 0; j < contactFields.size(); j++) 
			{
				ContactFieldGlobal field = (ContactFieldGlobal) contactFields.get(j);
				
				// local fields are shown only when selected
				if(field.getLocalOrGlobal().equalsIgnoreCase("L") && !field.isSelected())
					continue;
				
				// With the contact address option on, the street, city, state and zip rows are
				// dropped and the combined row is drawn at the first extra line's position.
				if(dbSettings.isContactAddressEnabled())
				{
					if(j == CNT_STREET_INDEX || j == CNT_CITY_INDEX || j == CNT_STATE_INDEX || j== CNT_ZIP_INDEX)
						continue;		
					else if(j == CNT_LINE1_INDEX)
						displayContactAddress(tab, j);
				}
				
				// The extra line rows are skipped after the combined row, since their text is
				// already part of the address.
				if((j == CNT_LINE1_INDEX || j== CNT_LINE2_INDEX) && dbSettings.isContactAddressEnabled())
					continue;

				View row = getLayoutInflater().inflate(R.layout.dg_cntct_row, tab);
				View detRow = getLayoutInflater().inflate(R.layout.dg_cntct_row1, tab);

				TextView title = (TextView) row.findViewById(R.id.dg_row_title);
				title.setId(j);
				title.setText(contactFields.get(j).getName());

				TextView detail = (TextView) detRow.findViewById(R.id.dg_row_detail);
				detail.setId(j);
				detail.setText(field.getValue());

				// The renaming trick again: each lookup returns the button from the newest row,
				// which then takes the field's position as its ID.
				ImageButton phone = (ImageButton) findViewById(R.id.dg_cntct_imgbtn);
				phone.setBackgroundResource(0);

				phone.setId(j);

				ImageButton sms = (ImageButton) findViewById(R.id.dg_cntct_smsButton);
				sms.setBackgroundResource(0);
				sms.setId(j);
				
				final ImageView divCntct = (ImageView) findViewById(R.id.dg_cntct_divider);
				divCntct.setId(j);
				
				final String number = field.getValue();

				final Intent callintent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel: " + number));
				// Unlike init, contact rows count as phone numbers only by type "P", not by a name
				// match.
				if(isIntentAvailable(callintent) && field.getType().equalsIgnoreCase("P") && !number.trim().equals(""))
				{
					phone.setImageResource(R.drawable.call_icon);
					
					phone.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) 
						{
							if(!Utility.hasPermissions(DemographicsActivity.this, Utility.PERMISSION_CALL_PHONE)) 
							{
								Toast.makeText(DemographicsActivity.this, "Please enable permissions", Toast.LENGTH_LONG).show();
							} else {
								startActivity(callintent);
							}
						}
					});
					final Intent smsIntent = new Intent(Intent.ACTION_VIEW);
					smsIntent.putExtra("address", number);
					smsIntent.setData(Uri.parse("smsto:" + number));
					if(isIntentAvailable(smsIntent)){
						divCntct.setVisibility(View.VISIBLE);
						sms.setVisibility(View.VISIBLE);
						sms.setBackgroundResource(R.drawable.sms_icon);
						sms.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								startActivity(smsIntent);
							}
						});
					}
				}
				else if(field.getType().equalsIgnoreCase("E") && !number.trim().equals(""))
				{
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { number });
					if(isIntentAvailable(emailIntent))
					{
						phone.setImageResource(R.drawable.mail_icon);
						
						phone.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View view) 
							{
								sendEmail(emailIntent, number);
							}
						});
					}
				}
				
				View view = new View(this.getBaseContext());
				view.setBackgroundResource(R.color.divider_color);
				tab.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				
			}
		}
	}
	
	/**
	 * Looks at the first field with ID "2" only and returns true when its value is "Y"
	 * (case-insensitive). Returns false when no field has that ID.
	 */
	private boolean isPrimary(ArrayList<ContactFieldGlobal> contactFields)
	{
		boolean isPrimary = false;
		for(int m=0;m<contactFields.size();m++)
		{
			if(contactFields.get(m).getId().equals("2"))
			{
				if(contactFields.get(m).getValue().equalsIgnoreCase("Y"))
					isPrimary = true;
				break;
			}
		}
		
		
		return isPrimary;
	}

	/**
	 * Moves the contact whose guid matches the stored primary contact ID to the front and keeps
	 * the others in their order. Example: [A, B, C] with B primary gives [B, A, C]. With no stored
	 * ID the same list is returned unchanged.
	 */
	private ArrayList<Contact> sortContacts(ArrayList<Contact> contacts)
	{
		String primaryContactID = Contact.getPrimaryContactID(this, this.student.getStudentId());
		if(primaryContactID == null || primaryContactID.trim().length() == 0)
			return contacts;
		
		// primary contact goes first
		ArrayList<Contact> list = new ArrayList<Contact>();
		for(int i=0;i<contacts.size();i++)
		{
			if(primaryContactID.equals(contacts.get(i).getGuid())){
				list.add(contacts.get(i));
				// The match is removed from the input list itself, then the loop stops, so only
				// the first contact with that guid moves.
				contacts.remove(i);
				break;
			}
		}	
		
		for(int i=0;i<contacts.size();i++)
			list.add(contacts.get(i));
		
		return list;
	}
	
	/**
	 * Receives each finished sync step by task name and starts the next one, so the order of the
	 * chain lives in this dispatch. Boolean arguments pass flags such as studentsUpdated to the
	 * next download.
	 */
	@Override
	public void onSuccess(String response, String theTaskName)
	{
		if(theTaskName.equals(CheckMobileDeviceActiveService.DEVICEACTIVE))
		{
			// "Y" means the device is still active, so the sync goes on to the active-year check;
			// any other reply cancels the alarms and closes the app.
			if("Y".equals(response))	{
			
			checkActiveYearChange();
			
			} else {
				Utility.cancelAlarms(this);
				try {
					killApp();
				} catch (ADPException e) {
					e.printStackTrace();
				}
			}
		}
		else if (theTaskName.equals("schoolsettings")) 
		{
			// The cached current school is cleared before module and manager settings are
			// refreshed, so later reads pick up the new data.
			School.clearCurrentSchool();
			updateModuleSettings();
			downloadManagerSettings();
		} 
		else if (theTaskName.equals("managersettings")) 
		{
			// A manual sync goes straight to the demographics check; other syncs continue with the
			// schools download.
			if (manualSync)
				checkModuleEnabled();
			else
				downloadSchoolsInfo(false);
		} 
		else if (theTaskName.equals("school")) 
		{
			downloadStudentsInfo(false);
		}
		else if (theTaskName.equals("student")) 
		{
			Student.clearIdsAndGuids();
			downloadStaffs(false);
		} else if (theTaskName.equals(StaffService.STAFFS)) {
			Staff.clearStaffCodes();
			Staff.clearStaffGuids();
			Staff.clearStaffIds();
			downloadDBCheck(true);
		} else if (theTaskName.equals(StaffFieldDataService.STAFFFIELDVALUES)) {
			// For a manual sync, staff field values are the last download before the sync time is
			// updated.
			if (manualSync)
				updateSyncTime();
				else
			downloadATCheck(true);
		} else if (theTaskName.equals("dbfields")) {
			if(manualSync)
				downloadStudentFieldValuesCheckForManualSync(false);
			else
				downloadStudentFieldValuesCheck(false);
		} else if (theTaskName.equals(GetStudentsFieldDataService.STUDENTFIELDVALUES)) {
			if(manualSync)
				downloadContactsCheckForManualSync();
			else
				downloadContactsCheck();
		}else if (theTaskName.equals(RelationsService.RELATIONS)) {
			downloadContactFields(true);


		}else if (theTaskName.equals("getcontactfield")) {
			
			if(manualSync)
				checkStudentContactsDownloadForManualSync();
			else
				downloadStudentContactsCheck(studentsUpdated? false:true);
		} else if (theTaskName.equals("getcontactfielddata")) {
			if(manualSync)
			{
				// A manual sync finishes here when no staff field IDs are selected; the full chain
				// goes on to the attendance check.
				if (!(dbSettings.getSelectedStaffFieldIDs() == null || "".equals(dbSettings.getSelectedStaffFieldIDs().trim())))
					downloadStaffFieldsData(false);
				else
					updateSyncTime();
			}
			else
			{
				if (!(dbSettings.getSelectedStaffFieldIDs() == null || "".equals(dbSettings.getSelectedStaffFieldIDs().trim())))
					downloadStaffFieldsData(false);
				else
					downloadATCheck(true);
			}
		} else if (theTaskName.equals("attendancecodes")) {
			downloadStudentAttendanceInfo(studentsUpdated?false:true);
		} else if (theTaskName.equals("student_attendance")) {
			downloadStaffAttendanceInfo(true);
		} else if (theTaskName.equals("staff_attendance")) {
			downloadRCCheck(true);
		} else if (theTaskName.equals("coursemarkingperiods")) {
			MarkingPeriod.clearCourseMarkingPeriods();
			downloadSectionInfo(staffUpdated? false:true);
		} 
		else if (theTaskName.equals("section_info")) 
		{
			Section.clearSectionInfoIds();
			downloadSectionGradesInfo(false);
		} 
		else if (theTaskName.equals("sectiongrades")) 
		{
			downloadSkillMarkingPeriodsCheck(true);
		} 
		else if (theTaskName.equals("skillmarkingperiods")) 
		{
			MarkingPeriod.clearSkillMarkingPeriods();
			downloadSkillsInfoCheck(true);
		}
		else if (theTaskName.equals("rcskills")) 
		{
			downloadSkillGrades(false);
		}
		else if (theTaskName.equals("rcskillgrades")) 
		{
			downloadNarrativesCheck(studentsUpdated||sectionsUpdated?false:true);
		} else if (theTaskName.equals("narratives")) {
			downloadRCCommentsCheck(true);
		} else if (theTaskName.equals("rccomments")) {
			downloadSCCheck(false);
		} else if (theTaskName.equals("rotationdetail")) {
			Rotation.clearRotations();
			downloadRotationDays(false);
		} else if (theTaskName.equals(RotationDaysService.ROTATIONDAYS)) {
			RotationDays.clearRotationDays();
			downloadScheduleTimes(false);
		} else if (theTaskName.equals("getscheduletimes")) {
			ScheduleTime.clearScheduleTimes();
			downloadSchedulesCheck(false);
		} else if (theTaskName.equals(SectionSchedulesService.SCHEDULES)) {
			downloadDSCheck(true);
		} else if (theTaskName.equals("disciplinecodes")) {
			Incident.clearIncidentCodes();
			downloadStudentIncidents(true);
		} else if (theTaskName.equals("studentincidents")) {
			uploadIncidentsCheck();
		} else if (theTaskName.equals("notification")) 
		{
			
			// The flag comes from the notification menu path, which needed a fresh student
			// download first; it is cleared before SendNotifications opens.
			if(Common.updateApnotify)
			{
				Common.updateApnotify = false;
				Intent i = new Intent(DemographicsActivity.this, SendNotifications.class);
				startActivity(i);
			}
			else
			updateSyncTime();
		}else if (theTaskName.equals(UpdateLastSyncTimeService.UPDATESYNCTIME)) {
			// Updating the sync time ends every chain; a manual sync reloads through
			// processManualSync, others through loadUI.
			try
			{
				if (this.manualSync)
					processManualSync();
				else
					loadUI();
			} catch (ADPException e)
			{
				e.printStackTrace();
			}
		} else if (theTaskName
				.equals("writeincidentdata")) {
			downloadSectionDetailsCheck();
		}
	}

	/**
	 * Downloads student field values only when at least one demographics field ID is selected.
	 * Otherwise it falls through to contacts, then to staff field data, then to the sync-time
	 * update. A selection of ",," splits into an empty array and counts as nothing selected.
	 */
	protected void downloadStudentFieldValuesCheckForManualSync(boolean b) 
	{
		if ((dbSettings.getSelectedDemographicsFieldIDs() != null && !"".equals(dbSettings.getSelectedDemographicsFieldIDs())) && dbSettings.getSelectedDemographicsFieldIDs().split(",").length != 0)
			downloadStudentFieldsValues(b);
		else
		{
			try {
				if(ManagerSettings.getManagerSettings(this, Utility.getCurrentSchoolId(this)).isContactsEnabled())
					downloadRelations(true);
				else
				{
					if (!(dbSettings.getSelectedStaffFieldIDs() == null || "".equals(dbSettings.getSelectedStaffFieldIDs().trim())))
						downloadStaffFieldsData(false);
					else
						updateSyncTime();
				}
			} catch (ADPException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Manual-sync step after student field values: relations when contacts are enabled in the
	 * manager settings, otherwise staff field data if selected, otherwise the closing sync-time
	 * update.
	 */
	private void downloadContactsCheckForManualSync() 
	{
		try {
			if(ManagerSettings.getManagerSettings(this, Utility.getCurrentSchoolId(this)).isContactsEnabled())
				downloadRelations(true);
			else
			{
				if (!(dbSettings.getSelectedStaffFieldIDs() == null || "".equals(dbSettings.getSelectedStaffFieldIDs().trim())))
					downloadStaffFieldsData(false);
				else	
					updateSyncTime();
			}
		} catch (ADPException e) {
			e.printStackTrace();
		}
				
	}

	/**
	 * Ends a manual sync: clears manualSync and reloads the record when the module is enabled, or
	 * closes the screen when it is not.
	 */
	private void processManualSync() throws ADPException
	{
		manualSync = false;
		if (dbSettings.isEnable()) { 
		reloadDB = false;
			if (Utility.isShowStaff(this)) {
			
				new LoadStaffDemographicsTask().execute();
			} else {
			
				new LoadDemographicsTask().execute();
			}
		} else {
			finish();
		}
	}

	/**
	 * Downloads contact field values only when contact field IDs are selected, using the same ",,"
	 * rule as the student field check; otherwise it skips ahead to staff fields or the sync-time
	 * update.
	 */
	private void checkStudentContactsDownloadForManualSync() 
	{
		if ((dbSettings.getSelectedContactFieldIDs() != null && !"".equals(dbSettings.getSelectedContactFieldIDs())) && dbSettings.getSelectedContactFieldIDs().split(",").length != 0)
			downloadContactFieldsValues(studentsUpdated? false:true);
		else
		{
			if (!(dbSettings.getSelectedStaffFieldIDs() == null || "".equals(dbSettings.getSelectedStaffFieldIDs().trim())))
				downloadStaffFieldsData(false);
			else
				updateSyncTime();
		}
	}

	/**
	 * A manual sync continues with the demographics field download only when the module is
	 * enabled; otherwise it tags the alert so that onAlertOK cleans up.
	 */
	private void checkModuleEnabled() {
		if (dbSettings.isEnable()) {
			downloadDBFields(true);
		} else {
			alert = MODULE_DISABLED;
			this.DisplayAlert(getResources().getString(
					R.string.viewModuleAlert));
		}
	}

	/**
	 * After the module-disabled alert, the local demographics data is deleted and the sync-time
	 * update still runs, which ends the chain through processManualSync. Any other alert only
	 * resets the tag.
	 */
	@Override
	public void onAlertOK(int buttonPressed) {

		if(alert==MODULE_DISABLED){
			alert = 0;
			deleteDemographicsData();
			updateSyncTime();
		}
		else {
			alert = 0;
		}
	}

	/**
	 * Removes the locally stored field values and contacts for the current school.
	 */
	protected void deleteDemographicsData() {
		Field.deleteStudentFieldValues(this, true, Utility.getCurrentSchoolId(this));
		Contact.delete(this, Utility.getCurrentSchoolId(this));
	}


	/**
	 * After a full sync, re-reads the current staff member or student by guid, because the
	 * refreshed data may have changed or dropped it. A missing record closes the screen, and a
	 * disabled module deletes the data before closing.
	 */
	private void loadUI() throws ADPException
	{
		if (dbSettings.isEnable()) {
			if (Utility.isShowStaff(this)) {
				// Needs this.staff to be set already, as onResume does, since its guid is the
				// lookup key.
				Staff staff = Staff.getStaff(this, this.staff.getGuid());
				if(staff!=null){
					reloadDB = false;
					RalnoVelApp.getInstance().setStaff(staff);
					
						this.staff = staff;
						loadTopBar(staff);
						new LoadStaffDemographicsTask().execute();
					
				}else{
					finish();
				}
			} else {
				
				Student student = Student.getStudent(this, this.student.getGuid());
				if(student!=null){
					reloadDB = false;
					RalnoVelApp.getInstance().setStudent(student);
					
						this.student = student;
						loadTopBar(student);
						new LoadDemographicsTask().execute();
					
				}else{
					finish();
				}
			}
		} else {
			deleteDemographicsData();
			finish();
		}
	}
	
	/**
	 * Reads a student's fields and contacts off the UI thread, with a progress dialog shown from
	 * start to finish.
	 */
	private class LoadDemographicsTask extends AsyncTask<String, Void, String> 
	{

		Dialog progressDialog;
		ArrayList<Field> fields = null;
		ArrayList<Contact> contacts;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			progressDialog = getTransparentProgressDialog();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... string) {
			try {
				fields = student.getFields(getBaseContext());
				contacts = Contact.getContacts(student, getBaseContext());
				// Each contact's field list is read and attached before sorting, because
				// initContacts and isPrimary read contactFields.
				for (int i = 0; i < contacts.size(); i++) {
					Contact contact = contacts.get(i);
					ArrayList<ContactFieldGlobal> contactFields = Contact.getFields(contact,getBaseContext(), student.getStudentId());
					contacts.get(i).setContactFields(contactFields);
				}
				contacts = sortContacts(contacts);
			} catch (ADPException e) {
				// A failure is printed only, and onPostExecute still runs with whatever was
				// assigned before the exception.
				e.printStackTrace();

			}
			return "";
		}

		@Override
		protected void onPostExecute(String string) {
			if (progressDialog != null) {
				progressDialog.dismiss();

				progressDialog = null;
			}
			try {
				// Runs on the UI thread, so the tables can be rebuilt here.
				init(fields);
				initContacts(contacts);
			} catch (ADPException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Staff counterpart of LoadDemographicsTask: it loads only demographic fields, and the contact
	 * table is left untouched.
	 */
	private class LoadStaffDemographicsTask extends AsyncTask<String, Void, String> 
	{
		Dialog progressDialog;
		ArrayList<Field> fields = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = getTransparentProgressDialog();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... string) {
			try {
				fields = staff.getDemographicData(DemographicsActivity.this);
			} catch (ADPException e) {
				e.printStackTrace();

			}
			return "";
		}

		@Override
		protected void onPostExecute(String string) {
			if (progressDialog != null) {
				progressDialog.dismiss();

				progressDialog = null;
			}
			try {
				init(fields);
			} catch (ADPException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Turns a failed step into one alert. Network exceptions show their own message, and SAX
	 * errors get the service-error prefix. The timeout and socket checks compare exact classes, so
	 * subclasses fall through to the generic message.
	 */
	@Override
	public void onFailure(Exception exception, String theTaskName) {
		if(isNetworkException(exception)){
			this.DisplayAlert(exception.getMessage());
		}else if(SAXException.class.equals(exception.getClass())){
			this.DisplayAlert(getResources().getString(R.string.service_error)+" "+exception.getMessage());
		}else if(ConnectTimeoutException.class.equals(exception.getClass()) 
				|| SocketTimeoutException.class.equals(exception.getClass())
				|| SocketException.class.equals(exception.getClass()) 
				){
			this.DisplayAlert(getResources().getString(R.string.server_error_msg));
		}else{
			this.DisplayAlert(getResources().getString(R.string.unable_process_request));
		}
	}
	
	/**
	 * Moves to the next guid in studentGuids, if any, and loads that record the same way onResume
	 * does. Example: with three guids and studentSelection 2, nothing happens.
	 */
	@Override
	protected void loadDetailsForNextStudent() {
		if (studentSelection < studentGuids.length - 1) {
			try {
				// The inherited reload flags are set before the selection changes.
				resetLoadFlags();
				studentSelection++;
				if (Utility.isShowStaff(this)) {
					staff = Staff.getStaff(this, studentGuids[studentSelection]);
					RalnoVelApp.getInstance().setStaff(staff);
					loadTopBar(staff);
					new LoadStaffDemographicsTask().execute();
				} else {
					student = Student.getStudent(this,
							studentGuids[studentSelection]);
					RalnoVelApp.getInstance().setStudent(student);
					loadTopBar(student);
					new LoadDemographicsTask().execute();
				}
			} catch (ADPException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void loadDetailsForPreviousStudent() {
		// Mirror of loadDetailsForNextStudent; at index 0 nothing happens.
		if (studentSelection > 0) {
			try {
				resetLoadFlags();
				studentSelection--;
				if (Utility.isShowStaff(this)) {
					staff = Staff.getStaff(this, 
							studentGuids[studentSelection]);
					RalnoVelApp.getInstance().setStaff(staff);
					loadTopBar(staff);
					new LoadStaffDemographicsTask().execute();
				} else {
					student = Student.getStudent(this, 
							studentGuids[studentSelection]);
					RalnoVelApp.getInstance().setStudent(student);
					loadTopBar(student);
					new LoadDemographicsTask().execute();
				}
			} catch (ADPException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marks the attendance, report-card, schedule and discipline reload flags inherited from
	 * BaseActivity; reloadDB is not touched.
	 */
	private void resetLoadFlags() {
		reloadAT = true;
		reloadRC = true;
		reloadSC = true;
		reloadDS = true;
	}
	
	/**
	 * Returning false keeps the options menu from showing; the drawer serves as the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		return false;
	}
	
}
