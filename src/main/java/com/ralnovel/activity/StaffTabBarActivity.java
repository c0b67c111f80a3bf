/*
 * Hosts three bottom tabs (demographics, attendance, schedule). Each tab launches its own
 * activity, and whether it is enabled comes from per-school settings loaded once in onCreate.
 * Setup runs in this order: load the settings, find the TabHost and TabWidget, add the tabs, style
 * the indicators, then register the change listener and hide the selection strip. The selected
 * position is kept in the application singleton so it outlives recreation. onResume and
 * onConfigurationChanged read it back, fall back to the first enabled tab, and close the activity
 * when no tab is enabled.
 */
package com.ralnovel.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ralnovel.datatype.AttendanceSettings;
import com.ralnovel.datatype.DemographicsSettings;
import com.ralnovel.datatype.ScheduleSettings;
import com.ralnovel.util.Utility;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StaffTabBarActivity extends TabActivity{
	TabHost tabHost;
	TabWidget tabs;
	DemographicsSettings demographicSettings;
	AttendanceSettings attendanceSettings;
	ScheduleSettings scheduleSettings;
	/**
	 * These tags are the tab ids given to newTabSpec and received by onTabChanged; getTag and
	 * getTab convert them to positions 0, 1 and 2, which must match the add order in
	 * createTabPages.
	 */
	private final String TAG_DEMOGRAPHICS = "tIdDemographics";
	private final String TAG_ATTENDANCE = "tIdAttendance";
	private final String TAG_SCHEDULE = "tIdSchedule";
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabbottom);
		// Must run before the next two calls, because they use tabHost and tabs, which
		// initializeControls assigns.
		initializeTabInfo();
		setListeners();
		removeWhiteBorderInTabSelection();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Indicator views are cleared and added again through createTabPages so that setFixedWidth
		// and the text size use the new screen width; e.g. rotating from 720 to 1280 wide changes
		// each tab from 240 to 426 pixels.
		tabs.removeAllViews();
		createTabPages();
		setTabBarLayout();
		initializeTabPageProperties();
		enableTab(getTag(getCurrentTab()));
		setTabBar();
	}
	
	/**
	 * Maps the tag to its child position and applies the hover background and active icon; a tag
	 * other than the three changes nothing.
	 */
	private void enableTab(String tag){ 
		if(tag.equals(TAG_DEMOGRAPHICS)){ 
			tabs.getChildAt(0).setBackgroundResource(R.drawable.tabbar_hover);
			((ImageView) tabs.getChildAt(0).findViewById(android.R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.demographics_icon_active));
		}else if(tag.equals(TAG_ATTENDANCE)){
			tabs.getChildAt(1).setBackgroundResource(R.drawable.tabbar_hover);
			((ImageView) tabs.getChildAt(1).findViewById(android.R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.attendance_active_icon));
		}else if(tag.equals(TAG_SCHEDULE)){
			tabs.getChildAt(2).setBackgroundResource(R.drawable.tabbar_hover);
			((ImageView) tabs.getChildAt(2).findViewById(android.R.id.icon)).setImageDrawable(getResources().getDrawable(R.drawable.schedule_icon));
		}
	}
	
	@Override
	protected void onResume() {
		// Any exception while laying out the bar is printed and the activity finishes.
		try{
			super.onResume(); 
			setTabBarLayout();
		}catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Shows the saved tab if it is enabled, otherwise the lowest enabled one; e.g. saved 0 with
	 * demographics disabled and attendance enabled selects 1, and with all three disabled
	 * nextEnabledTab gives -1 and the activity finishes.
	 */
	private void setTabBarLayout() {
		setTabBar();
		int currentTab = getCurrentTab();
		if(!isTabEnabled(currentTab)){
			currentTab = nextEnabledTab();
		}
		if(currentTab != -1){
			switchTab(currentTab);
			setTabHostVisibility(getTag(currentTab));
		}else{
			finish();
		}
	}

	private void setTabBar() {
		// setTabsView reads these enabled flags back to pick each label colour.
		tabHost.getTabWidget().getChildTabViewAt(0).setEnabled(demographicSettings.isEnable());
		tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(attendanceSettings.isEnable());
		tabHost.getTabWidget().getChildTabViewAt(2).setEnabled(scheduleSettings.isEnable());
		setTabsView();
	}

	/**
	 * Clears every background, colours enabled labels white and disabled ones dark gray, then
	 * highlights the host's current tab rather than the saved position.
	 */
	private void setTabsView() {
		for(int i = 0; i<tabs.getChildCount(); i++){
			tabs.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
			if(tabHost.getTabWidget().getChildTabViewAt(i).isEnabled()){
				setTabHostIndicatorTextcolor(i, Color.WHITE);
			}else{
				setTabHostIndicatorTextcolor(i, Color.DKGRAY);
			}
		}
		tabs.getChildAt(tabHost.getCurrentTab()).setBackgroundResource(R.drawable.tabbar_hover);
	}

	private void setListeners(){
		tabHost.setOnTabChangedListener(new OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				// Unknown ids become position 0 through getTab, so the saved position stays within
				// 0 to 2.
				int currentTab = getTab(tabId);
				//get the reference of tabwidget and set the selected background for that tab 
				//and deselect remaining tab
				for(int i = 0; i<tabs.getChildCount(); i++){
					tabs.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
				}
				// Save current tab position to display after orientation change
				saveCurrentTab(currentTab);
				setTabHostVisibility(tabId);
				setTabView(tabId);
			}
		});
	}

	private void setTabView(String tabId) {
		if(tabId.equals(TAG_DEMOGRAPHICS)){
			tabs.getChildAt(0).setBackgroundResource(R.drawable.tabbar_hover);
		}else if(tabId.equals(TAG_ATTENDANCE)){
			tabs.getChildAt(1).setBackgroundResource(R.drawable.tabbar_hover);
		}else if(tabId.equals(TAG_SCHEDULE)){
			tabs.getChildAt(2).setBackgroundResource(R.drawable.tabbar_hover);
		}
	}

	/**
	 * Expects each indicator to be a RelativeLayout whose child at index 1 is the label TextView;
	 * any other indicator layout throws ClassCastException.
	 */
	private void setTabHostIndicatorTextcolor(int Tab_number, int color){
		RelativeLayout rl=(RelativeLayout)tabs.getChildAt(Tab_number);
		TextView tv=(TextView) rl.getChildAt(1);
		tv.setTextColor(color);
	}
	public void setTabHostVisibility(String tagName){
		getTabWidget().setVisibility(View.VISIBLE);
	}
	
	private void initializeTabInfo() {
		try {
			// If loading fails, the exception is printed and the settings fields keep their
			// earlier values, which are null on first creation.
			int schoolId = Utility.getCurrentSchoolId(this);
			demographicSettings = DemographicsSettings.getDemographicsSettings(this,schoolId);
			attendanceSettings = AttendanceSettings.getAttendanceSettings(this,schoolId);
			scheduleSettings = ScheduleSettings.getScheduleSettings(this,schoolId);
		} catch (ADPException e) {
			e.printStackTrace();
		}
		initializeControls();
		createTabPages();
		initializeTabPageProperties();
		
	}
	
	/**
	 * Returns the lowest enabled position from 0 to 2, or -1 when none is enabled.
	 */
	private int nextEnabledTab(){
		if(isTabEnabled(0)){
			return 0;
		}else if(isTabEnabled(1)){
			return 1;
		}else if(isTabEnabled(2)){
			return 2;
		}else{
			return -1;
		}
	}
	
	/**
	 * Positions outside 0 to 2 report false.
	 */
	private boolean isTabEnabled(int tab){
		boolean isEnable = false;
		switch (tab) {
		case 0:
			isEnable = demographicSettings.isEnable();
			break;
		case 1:
			isEnable = attendanceSettings.isEnable();
			break;
		case 2:	
			isEnable = scheduleSettings.isEnable();
			break;
		default:
			break;
		}
		return isEnable;
	}

	/**
	 * This method used to get the current tab position
	 */
	private int getCurrentTab() {
		// Reads the position that saveCurrentTab stored from the tab-change listener.
		Object prpty = RalnoVelApp.getInstance().getCurrentTab();
		if(Integer.valueOf((Integer) prpty) !=null){
			return ((Integer) prpty).intValue();
		}else{
			return 0;
		}
	}

	private int getTab(String tag) {
		if(TAG_ATTENDANCE.equals(tag)){
			return 1;
		}else if(TAG_SCHEDULE.equals(tag)){
			return 2;
		}
		return 0;
	}
	//Initialize the tab info for layout
	private void initializeTabPageProperties(){
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++){
			tabs.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
			tabs.getChildAt(i).getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
			TextView tv=(TextView)((RelativeLayout)tabs.getChildAt(i)).getChildAt(1);
			tv.setTextColor(Color.WHITE);
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			// A third of the screen width above 100 pixels gives 14 sp labels, otherwise 9 sp;
			// e.g. 480 wide gives 160 and 14, while 240 wide gives 80 and 9.
			Display display = getWindowManager().getDefaultDisplay();
			if((display.getWidth()/3) > 100)
				tv.setTextSize(14f);
			else{
				tv.setTextSize(9f);
			}
			
		} 
	}
	//Create the tabs
	private void createTabPages(){
		// The call order fixes the positions 0, 1 and 2 that the other methods hard-code.
		createTabs(TAG_DEMOGRAPHICS, getResources().getString(R.string.demographics),
				R.drawable.ic_tab_demographics, new Intent(this,DemographicsActivity.class), true, 0);
		createTabs(TAG_ATTENDANCE,  getResources().getString(R.string.attendance),
				R.drawable.ic_tab_attendance, new Intent(this,AttendanceActivity.class), true, 1);
		createTabs(TAG_SCHEDULE,  getResources().getString(R.string.schedule),
				R.drawable.ic_tab_schedule, new Intent(this,ScheduleActivity.class), true, 2);
	}
	//Register the control and set the divider is null
	private void initializeControls(){
		tabHost=(TabHost)findViewById(android.R.id.tabhost);
		tabs =(TabWidget)findViewById(android.R.id.tabs);
		tabs.setDividerDrawable(null); //To remove divider between the tabs
	}
	
	/**
	 * Creates the Tabs
	 */
	private void createTabs(String tag, String name, int img, Intent obj, Boolean isVisible, int tab){
		TabSpec ts=tabHost.newTabSpec(tag);
		ts.setIndicator(name, getResources().getDrawable(img));
		ts.setContent(obj);
		tabHost.addTab(ts);
		// Must follow addTab, because the indicator child at this position exists only after the
		// tab is added.
		setFixedWidth(tab);
		if(!isVisible){
			setTabVisibility(tab, false);
		}
	}
	
	private void setFixedWidth(int tab){
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		// Each indicator gets the integer third of the screen width; e.g. 1080 pixels gives 360
		// per tab.
		tabs.getChildAt(tab).setLayoutParams(new LinearLayout.LayoutParams((screenWidth/3), LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	public void switchTab(int tab) {
		tabHost.setCurrentTab(tab);
	}
	
	private void saveCurrentTab(int tab){
		RalnoVelApp.getInstance().setCurrentTab(tab);
	}
	
	public void setTabVisibility(int tab, Boolean isVisible){
		if(isVisible)
			tabs.getChildAt(tab).setVisibility(View.VISIBLE);
		else
			tabs.getChildAt(tab).setVisibility(View.GONE);
	}
	
	private void removeWhiteBorderInTabSelection(){
		try { 
			  // Swaps the TabWidget's private bottom strip drawables for a black line through
			  // reflection; if those fields do not exist, it calls setStripEnabled(false) instead,
			  // and any other failure is only printed.
			  Field mBottomLeftStrip = tabs.getClass().getDeclaredField("mBottomLeftStrip"); 
			  Field mBottomRightStrip = tabs.getClass().getDeclaredField("mBottomRightStrip"); 
			  if (!mBottomLeftStrip.isAccessible()) { 
				  mBottomLeftStrip.setAccessible(true); 
				 } 
			  if (!mBottomRightStrip.isAccessible()){ 
				  mBottomRightStrip.setAccessible(true); 
			  } 
			  mBottomLeftStrip.set(tabs,this.getResources().getDrawable(R.drawable.blackline)); 
			  mBottomRightStrip.set(tabs,this.getResources().getDrawable(R.drawable.blackline)); 
			  } catch (NoSuchFieldException e) { 
				  try { 
					  Method mStripEnabled = tabs.getClass().getDeclaredMethod("setStripEnabled", boolean.class); 
					  mStripEnabled.invoke(tabs, false); 
				} catch (Exception e1) { 
					e1.printStackTrace(); 
					} 
				} catch (Exception e) { 
					e.printStackTrace(); 
			} 
	}

	/**
	 * Positions outside 0 to 2 fall back to the demographics tag, matching getTab's default.
	 */
	private String getTag(int pos) {
		switch(pos){
		case 0:
			return TAG_DEMOGRAPHICS;
		case 1:
			return TAG_ATTENDANCE;
		case 2:
			return TAG_SCHEDULE;
		}
		return TAG_DEMOGRAPHICS;
	}
}
