/*
 * Hosts seven tabs whose pages are separate activities, with a side drawer of five entries opened
 * from a header icon. Five tabs show in a bottom bar, each a fifth of the screen wide; two
 * incident tabs start hidden and share the discipline slot's highlight. Per-school settings
 * objects decide which of the five slots are enabled. The selected index is stored in the
 * application singleton, so resume and rotation can restore it; if no slot is enabled, the
 * activity finishes. Setup order matters: tabs and controls must exist before listeners, styling
 * and the drawer are attached.
 */
package com.ralnovel.activity;

import android.app.ActionBar;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ralnovel.datatype.AttendanceSettings;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.DisciplineSettings;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.slider.NavDrawerItem;
import com.ralnovel.slider.NavDrawerListAdapter;
import com.ralnovel.util.Utility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class TabBarActivity extends TabActivity {

	/**
	 * initializeTabInfo must run first because it looks up tabHost and tabs, which setListeners
	 * and removeWhiteBorderInTabSelection dereference straight away.
	 */
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbottom);

		initializeTabInfo();
		setListeners();
		removeWhiteBorderInTabSelection();
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.show();

		}
		leftMenu(savedInstanceState);
	}

	ImageView menuIcon;
	TextView menuTitle;

	/**
	 * Wires the header icon to open the drawer, sets the header title, builds the drawer list
	 * through menuList, then creates the drawer toggle.
	 */
	public void leftMenu(Bundle savedInstanceState) {
		menuIcon = (ImageView) findViewById(R.id.showaction);
		menuIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				mDrawerLayout.openDrawer(mDrawerList);
			}
		});
		menuTitle = (TextView) findViewById(R.id.actionTtitle);
		menuTitle.setText("Demographics");
		menuList();

		// The toggle's open and close callbacks are empty overrides, so opening or closing the
		// drawer changes nothing else on screen.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.string.drawer_open, R.string.drawer_closed) {
			public void onDrawerClosed(View view) {
			}

			public void onDrawerOpened(View drawerView) {

			}
		};
	}

	/**
	 * Reads indices 0 to 4 of nav_drawer_items_others, so that array needs at least five titles.
	 * Indices 1 and 2 share the sync_all icon. Each item's tag equals its position, and
	 * SlideMenuClickListener passes that tag to displayView.
	 */
	public void menuList() {
		navMenuTitles = getResources().getStringArray(
				R.array.nav_drawer_items_others);

		// nav drawer icons from resources
		ArrayList<Integer> globalMenuIcons = new ArrayList<Integer>();
		globalMenuIcons.add(R.drawable.send_notification_new);
		globalMenuIcons.add(R.drawable.sync_all);
		globalMenuIcons.add(R.drawable.sync_all);
		globalMenuIcons.add(R.drawable.settings_menu);
		globalMenuIcons.add(R.drawable.logout);

		navMenuIcons = globalMenuIcons;

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_demographics);

		mDrawerList = (ListView) findViewById(R.id.list_slidermenu_demographics);

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		navDrawerItems = new ArrayList<NavDrawerItem>();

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

		// setting the nav drawer list adapter
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
		adapter = new NavDrawerListAdapter(getApplicationContext(),
				navDrawerItems);
		mDrawerList.setAdapter(adapter);

	}

	/**
	 * Slide menu item click listener
	 * */
	private class SlideMenuClickListener implements
			AdapterView.OnItemClickListener {
		/**
		 * The item's tag, not the row position, selects the action; the two are equal for the five
		 * items built in menuList.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// display view for selected nav drawer item
			displayView(navDrawerItems.get(position).getTag());
		}
	}

	/**
	 * Handles the selected nav drawer list item
	 * */
	private void displayView(int position) {

		// Each branch checks the row, sets the activity title from navMenuTitles and closes the
		// drawer. Only case 3 also starts another screen.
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
			break;
		case 2:
			System.out.println("POS:" + position);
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

			// Opens DemographicsSettingsActivity on top of this one after the drawer closes.
			Intent intent = new Intent(getBaseContext(),
					DemographicsSettingsActivity.class);
			startActivity(intent);
			break;
		case 4:
			System.out.println("POS:" + position);
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);
			setTitle(navMenuTitles[position]);
			mDrawerLayout.closeDrawer(mDrawerList);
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
	 * Tags identify each TabSpec. getTab and getTag convert between these tags and indices 0 to 6,
	 * matching the order of the createTabs calls.
	 */
	final private String TAG_DEMOGRAPHICS = "tIdDemographics";
	final private String TAG_ATTENDANCE = "tIdAttendance";
	final private String TAG_REPORTCARDS = "tIdReportCards";
	final private String TAG_SCHEDULE = "tIdSchedule";
	final private String TAG_DISCIPLINE = "tIdDiscipline";
	final private String TAG_INCIDENTDETAILS = "tIdIncidentDetails";
	final private String TAG_ADDINCIDENTDETAILS = "tIdAddIncidentDetails";

	TabHost tabHost;
	TabWidget tabs;

	/**
	 * Loaded per school in initializeTabInfo and read by isTabEnabled and setTabBar, so both need
	 * that load to have run first.
	 */
	DemographicsSettings demographicSettings;
	AttendanceSettings attendanceSettings;
	ReportCardsSettings reportCardSettings;
	DisciplineSettings disciplineSettings;
	ScheduleSettings scheduleSettings;

	/**
	 * The indicator views are rebuilt so setFixedWidth recomputes width/5 for the new screen
	 * width. Then styling is reapplied and the saved tab is highlighted again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		tabs.removeAllViews();
		createTabPages();
		setTabBarLayout();
		initializeTabPageProperties();
		enableTab(getTag(getCurrentTab()));

		setTabBar();
	}

	/**
	 * Maps a tag to its indicator slot and shows the hover background with the active icon. All
	 * three discipline tags use child 4: for example, TAG_ADDINCIDENTDETAILS highlights child 4
	 * with results_active_icon.
	 */
	private void enableTab(String tag) {
		if (tag.equals(TAG_DEMOGRAPHICS)) {
			tabs.getChildAt(0).setBackgroundResource(R.drawable.tabbar_hover);
			((ImageView) tabs.getChildAt(0).findViewById(android.R.id.icon))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.demographics_icon_active));
		} else if (tag.equals(TAG_ATTENDANCE)) {
			tabs.getChildAt(1).setBackgroundResource(R.drawable.tabbar_hover);
			((ImageView) tabs.getChildAt(1).findViewById(android.R.id.icon))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.attendance_active_icon));
		} else if (tag.equals(TAG_REPORTCARDS)) {
			tabs.getChildAt(2).setBackgroundResource(R.drawable.tabbar_hover);
			((ImageView) tabs.getChildAt(2).findViewById(android.R.id.icon))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.report_active_icon));
		} else if (tag.equals(TAG_DISCIPLINE)
				|| tag.equals(TAG_INCIDENTDETAILS)
				|| tag.equals(TAG_ADDINCIDENTDETAILS)) {
			tabs.getChildAt(4).setBackgroundResource(R.drawable.tabbar_hover);
			((ImageView) tabs.getChildAt(4).findViewById(android.R.id.icon))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.results_active_icon));

		} else if (tag.equals(TAG_SCHEDULE)) {
			tabs.getChildAt(3).setBackgroundResource(R.drawable.tabbar_hover);
			((ImageView) tabs.getChildAt(3).findViewById(android.R.id.icon))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.schedule_icon));
		}
	}

	/**
	 * Any exception while resuming or laying out the bar is printed, and the activity finishes
	 * instead of staying partly set up.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();
			setTabBarLayout();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

	}

	/**
	 * Example: the saved index is 1, attendance is disabled and demographics is enabled, so
	 * nextEnabledTab returns 0 and tab 0 is shown. If all five are disabled, it returns -1 and the
	 * activity finishes.
	 */
	private void setTabBarLayout() {
		setTabBar();
		int currentTab = getCurrentTab();
		if (!isTabEnabled(currentTab)) {
			currentTab = nextEnabledTab();
		}
		if (currentTab != -1) {
			switchTab(currentTab);
			setTabHostVisibility(getTag(currentTab));
		} else {
			finish();
		}
	}

	/**
	 * Enables indicator children 0 to 4 from the settings in the same order createTabPages adds
	 * them. Children 5 and 6 are left as they are.
	 */
	private void setTabBar() {
		tabHost.getTabWidget().getChildTabViewAt(0)
				.setEnabled(demographicSettings.isEnable());
		tabHost.getTabWidget().getChildTabViewAt(1)
				.setEnabled(attendanceSettings.isEnable());
		tabHost.getTabWidget().getChildTabViewAt(2)
				.setEnabled(reportCardSettings.isEnable());
		tabHost.getTabWidget().getChildTabViewAt(3)
				.setEnabled(scheduleSettings.isEnable());
		tabHost.getTabWidget().getChildTabViewAt(4)
				.setEnabled(disciplineSettings.isEnable());
		setTabsView();

	}

	/**
	 * Clears every background, colours enabled indicators white and disabled ones dark grey, then
	 * highlights whichever tab TabHost reports as current.
	 */
	private void setTabsView() {
		for (int i = 0; i < tabs.getChildCount(); i++) {
			tabs.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
			if (tabHost.getTabWidget().getChildTabViewAt(i).isEnabled()) {
				setTabHostIndicatorTextcolor(i, Color.WHITE);
			} else {
				setTabHostIndicatorTextcolor(i, Color.DKGRAY);
			}
		}
		tabs.getChildAt(tabHost.getCurrentTab()).setBackgroundResource(
				R.drawable.tabbar_hover);
	}

	/**
	 * Posting defers the scroll until after the next layout pass, when the scroll view knows its
	 * content width.
	 */
	protected void scrollToLastView(final HorizontalScrollView sView) {
		sView.post(new Runnable() {
			public void run() {
				sView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		});
	}

	protected void scrollToFirstView(final HorizontalScrollView sView) {
		sView.post(new Runnable() {
			public void run() {
				sView.fullScroll(HorizontalScrollView.FOCUS_LEFT);
			}
		});
	}

	private void setListeners() {
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// An unknown tag maps to 0.
				int currentTab = getTab(tabId);
				// Opening incident details hides slots 6 and 5 and shows slot 4, so the bar keeps
				// one visible discipline slot.
				if (tabId.equals(TAG_INCIDENTDETAILS)) {
					setTabVisibility(6, false);
					setTabVisibility(5, false);
					setTabVisibility(4, true);

				}
				for (int i = 0; i < tabs.getChildCount(); i++) {
					tabs.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
				}

				// Incident codes are cleared only when the new tab is outside the discipline group
				// (4, 5, 6); moving between those three keeps the codes.
				if (currentTab != 4 && currentTab != 6 && currentTab != 5) {
					Incident.clearIncidentCodes();
				}
				// Saved in the app singleton so getCurrentTab can restore it on resume or
				// rotation.
				saveCurrentTab(currentTab);
				setTabHostVisibility(tabId);
				setTabView(tabId);

			}
		});
	}

	/**
	 * Highlights the selected slot. For any non-discipline tag it resets slot 4's icon to the
	 * inactive discipline drawable, while the three discipline tags set the active results icon.
	 */
	private void setTabView(String tabId) {
		if (tabId.equals(TAG_DEMOGRAPHICS)) {
			tabs.getChildAt(0).setBackgroundResource(R.drawable.tabbar_hover);
			((ImageView) tabs.getChildAt(4).findViewById(android.R.id.icon))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_tab_discipline));
		} else if (tabId.equals(TAG_ATTENDANCE)) {
			tabs.getChildAt(1).setBackgroundResource(R.drawable.tabbar_hover);
			((ImageView) tabs.getChildAt(4).findViewById(android.R.id.icon))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_tab_discipline));
		} else if (tabId.equals(TAG_REPORTCARDS)) {
			tabs.getChildAt(2).setBackgroundResource(R.drawable.tabbar_hover);
			((ImageView) tabs.getChildAt(4).findViewById(android.R.id.icon))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_tab_discipline));
		} else if (tabId.equals(TAG_DISCIPLINE)
				|| tabId.equals(TAG_INCIDENTDETAILS)
				|| tabId.equals(TAG_ADDINCIDENTDETAILS)) {
			tabs.getChildAt(4).setBackgroundResource(R.drawable.tabbar_hover);
			((ImageView) tabs.getChildAt(4).findViewById(android.R.id.icon))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.results_active_icon));

		} else if (tabId.equals(TAG_SCHEDULE)) {
			tabs.getChildAt(3).setBackgroundResource(R.drawable.tabbar_hover);
			((ImageView) tabs.getChildAt(4).findViewById(android.R.id.icon))
					.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_tab_discipline));
		}
	}

	/**
	 * Returning false keeps the options menu from being shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}

	/**
	 * Assumes each indicator is a RelativeLayout whose second child is the title TextView; any
	 * other indicator layout throws ClassCastException.
	 */
	private void setTabHostIndicatorTextcolor(int indexnameId, int colorId) {
		((TextView) ((RelativeLayout) tabs.getChildAt(indexnameId))
				.getChildAt(1)).setTextColor(colorId);
	}

	public void setTabHostVisibility(String tagName) {
		tabHost.getTabWidget().setVisibility(View.VISIBLE);
	}

	/**
	 * An ADPException while loading settings is printed and setup continues. The controls are
	 * found, the seven tabs are built and the indicators are styled.
	 */
	private void initializeTabInfo() {
		try {
			int currentSchoolId = Utility.getCurrentSchoolId(this);
			demographicSettings = DemographicsSettings.getDemographicsSettings(
					this, currentSchoolId);
			attendanceSettings = AttendanceSettings.getAttendanceSettings(this,
					currentSchoolId);
			reportCardSettings = ReportCardsSettings.getReportCardsSettings(
					this, currentSchoolId);
			disciplineSettings = DisciplineSettings.getDisciplineSettings(this,
					currentSchoolId);
			scheduleSettings = ScheduleSettings.getScheduleSettings(this,
					currentSchoolId);

		} catch (ADPException e) {
			e.printStackTrace();
		}
		initializeControls();
		createTabPages();
		initializeTabPageProperties();
	}

	/**
	 * Returns the lowest enabled index from 0 to 4, or -1 when none is enabled. Indices 5 and 6
	 * are never returned.
	 */
	private int nextEnabledTab() {
		if (isTabEnabled(0)) {
			return 0;
		} else if (isTabEnabled(1)) {
			return 1;
		} else if (isTabEnabled(2)) {
			return 2;
		} else if (isTabEnabled(3)) {
			return 3;
		} else if (isTabEnabled(4)) {
			return 4;
		} else {
			return -1;
		}
	}

	/**
	 * Indices 5 and 6 follow the discipline setting because they are pages within that section.
	 */
	private boolean isTabEnabled(int tabIndex) {
		switch (tabIndex) {
		case 0:
			return demographicSettings.isEnable();
		case 1:
			return attendanceSettings.isEnable();
		case 2:
			return reportCardSettings.isEnable();
		case 3:
			return scheduleSettings.isEnable();
		case 4:
		case 5:
		case 6:
			return disciplineSettings.isEnable();
		default:
			return false;
		}
	}

	/**
	 * Falls back to 0 when the singleton holds no saved index yet.
	 */
	private int getCurrentTab() {
		Integer index = RalnoVelApp.getInstance().getCurrentTab();
		if (index != null) {
			return index;
		} else {
			return 0;
		}
	}

	private int getTab(String tagName) {
		if (TAG_ATTENDANCE.equals(tagName)) {
			return 1;
		} else if (TAG_REPORTCARDS.equals(tagName)) {
			return 2;
		} else if (TAG_SCHEDULE.equals(tagName)) {
			return 3;
		} else if (TAG_DISCIPLINE.equals(tagName)) {
			return 4;
		} else if (TAG_INCIDENTDETAILS.equals(tagName)) {
			return 5;
		} else if (TAG_ADDINCIDENTDETAILS.equals(tagName)) {
			return 6;
		} else {
			return 0;
		}
	}

	/**
	 * The text size depends on the width of each slot. For example, a 720px display gives 144,
	 * which is over 100, so 14sp; a 480px display gives 96, so 9sp.
	 */
	private void initializeTabPageProperties() {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabs.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
			tabs.getChildAt(i).getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
			TextView tv = (TextView) ((RelativeLayout) tabs.getChildAt(i))
					.getChildAt(1);
			tv.setTextColor(Color.WHITE);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			if (getWindowManager().getDefaultDisplay().getWidth() / 5 > 100) {
				tv.setTextSize(14);
			} else {
				tv.setTextSize(9);
			}
		}
	}

	/**
	 * The call order fixes indices 0 to 6, which getTag, getTab, isTabEnabled and setTabBar all
	 * rely on. The two incident tabs are added hidden.
	 */
	private void createTabPages() {
		createTabs(TAG_DEMOGRAPHICS, getResources().getString(
				R.string.demographics), R.drawable.ic_tab_demographics,
				new Intent(this, DemographicsActivity.class), true, 0);
		createTabs(TAG_ATTENDANCE,
				getResources().getString(R.string.attendance),
				R.drawable.ic_tab_attendance, new Intent(this,
						AttendanceActivity.class), true, 1);
		createTabs(TAG_REPORTCARDS, getResources().getString(
				R.string.reportcards), R.drawable.ic_tab_reportcards,
				new Intent(this, ReportCardsActivity.class), true, 2);
		createTabs(TAG_SCHEDULE,
				getResources().getString(R.string.schedule),
				R.drawable.ic_tab_schedule, new Intent(this,
						ScheduleActivity.class), true, 3);
		createTabs(TAG_DISCIPLINE,
				getResources().getString(R.string.discipline),
				R.drawable.ic_tab_discipline, new Intent(this,
						DisciplineActivity.class), true, 4);
		createTabs(TAG_INCIDENTDETAILS, getResources().getString(
				R.string.incidentdetails), R.drawable.ic_tab_discipline,
				new Intent(this, IncidentDetailsActivity.class), false, 5);
		createTabs(TAG_ADDINCIDENTDETAILS, getResources().getString(
				R.string.addincidentdetails), R.drawable.ic_tab_discipline,
				new Intent(this, AddIncidentDetailsActivity.class), false, 6);
	}

	/**
	 * Uses the ids TabActivity expects, and removes the dividers between indicators.
	 */
	private void initializeControls() {
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabs = (TabWidget) findViewById(android.R.id.tabs);
		tabs.setDividerDrawable(null);
	}

	/**
	 * addTab must come before setFixedWidth, since the indicator child at tabPosition exists only
	 * after the tab is added.
	 */
	private void createTabs(String tag, String indicator, int drawableId,
			Intent intent, Boolean tabVisibility, int tabPosition) {
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
		Drawable drawable = this.getResources().getDrawable(drawableId);
		tabSpec.setIndicator(indicator, drawable);
		tabSpec.setContent(intent);
		tabHost.addTab(tabSpec);
		setFixedWidth(tabPosition);
		if (!tabVisibility) {
			setTabVisibility(tabPosition, tabVisibility);
		}
	}

	/**
	 * Example: a 1080px-wide display gives 216px per tab. GONE indicators take no space, so the
	 * five visible ones fill the row.
	 */
	private void setFixedWidth(int tabPosition) {
		// each tab takes a fifth of the screen width
		int width = getWindowManager().getDefaultDisplay().getWidth();
		tabs.getChildAt(tabPosition).setLayoutParams(
				new LinearLayout.LayoutParams(width / 5,
						LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	public void switchTab(int tab) {
		tabHost.setCurrentTab(tab);
	}

	private void saveCurrentTab(int tabIndex) {
		RalnoVelApp.getInstance().setCurrentTab(tabIndex);
	}

	/**
	 * GONE removes the indicator from layout entirely, unlike INVISIBLE, so a hidden tab leaves no
	 * gap in the bar.
	 */
	public void setTabVisibility(int tabIndex, Boolean visibilityStatus) {
		if (visibilityStatus) {
			tabs.getChildAt(tabIndex).setVisibility(View.VISIBLE);
		} else {
			tabs.getChildAt(tabIndex).setVisibility(View.GONE);
		}
	}

	/**
	 * Uses reflection to replace the widget's bottom strip drawables with blackline. If those
	 * fields are not declared on the widget's runtime class, it falls back to invoking
	 * setStripEnabled(false). Any other failure is printed and ignored.
	 */
	private void removeWhiteBorderInTabSelection() {
		Field bottomLeftStrip;
		Field bottomRightStrip;

		try {
			bottomLeftStrip = tabs.getClass().getDeclaredField(
					"mBottomLeftStrip");
			bottomRightStrip = tabs.getClass().getDeclaredField(
					"mBottomRightStrip");

			// The fields are private, so without setAccessible the set calls below would throw
			// IllegalAccessException.
			if (!bottomLeftStrip.isAccessible()) {
				bottomLeftStrip.setAccessible(true);
			}
			if (!bottomRightStrip.isAccessible()) {
				bottomRightStrip.setAccessible(true);
			}

			bottomLeftStrip.set(tabs, this.getResources().getDrawable(
					R.drawable.blackline));
			bottomRightStrip.set(tabs, this.getResources().getDrawable(
					R.drawable.blackline));

		} catch (NoSuchFieldException e) {
			try {
				Method setStripEnabled = tabs.getClass().getDeclaredMethod(
						"setStripEnabled", boolean.class);
				setStripEnabled.invoke(tabs, false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Positions outside 0 to 6 map to the demographics tag, matching getTab's default of 0.
	 */
	private String getTag(int tabPosition) {
		switch (tabPosition) {
		case 0:
			return TAG_DEMOGRAPHICS;
		case 1:
			return TAG_ATTENDANCE;
		case 2:
			return TAG_REPORTCARDS;
		case 3:
			return TAG_SCHEDULE;
		case 4:
			return TAG_DISCIPLINE;
		case 5:
			return TAG_INCIDENTDETAILS;
		case 6:
			return TAG_ADDINCIDENTDETAILS;
		default:
			return TAG_DEMOGRAPHICS;
		}
	}

	/**
	 * Drawer state, assigned in menuList and leftMenu and used by displayView and the click
	 * listeners.
	 */
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;

	// slide menu items
	private String[] navMenuTitles;
	private ArrayList<Integer> navMenuIcons;

	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter adapter;
	private DrawerLayout mDrawerLayout;

}
