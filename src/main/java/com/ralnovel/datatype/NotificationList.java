/*
 * Holds one shared, in-memory record of what a user has picked while composing a notification: the
 * delivery channels (text, voice, email), recipient-category flags, the chosen grades, students,
 * staff, contacts and relationships, and per-channel lists of key/value maps. Callers reach it
 * through getInstance, so every screen reads and writes the same fields, and values stay until
 * something overwrites them. Most members are plain getter/setter pairs that store the caller's
 * object as is. A few do more: the grade-list getters create an empty list when none is set, the
 * grade-list setters keep a shallow copy, and the filtered grade levels are kept as one
 * comma-joined string. The position-list setters must run before the single-position overloads,
 * which insert into those lists.
 */
package com.ralnovel.datatype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class NotificationList{
	/**
	 * The one shared instance; getInstance creates it on first use and then returns it unchanged,
	 * so its state lasts as long as the class stays loaded.
	 */
	private static NotificationList mInstance = null;
	private boolean mText, mVoice,mEmail;
	public boolean indiviaualStudent;
	
	private boolean contact;
	private String contactType;
	private boolean voiceSelected;
	private boolean syncApnotify = false;
	private boolean syncApnotifySchoolChanged = false;
	
	private ArrayList<String> selectedGrades;
	/**
	 * Recipient-category flags; nothing here keeps them consistent with one another, so callers
	 * decide which combinations count.
	 */
	private boolean cIndividualStaff, cStaff, cStudent,cIndividualStudent, cStudentContact, cGradesStudent, cSelAllStaff;
	/**
	 * Comma-joined grade values written by setFilteredGradeLevels and split again by
	 * getFilteredGradeLevelsList.
	 */
	private String filteredGradeLevels;
	private ArrayList<String> individualGrades;
	private ArrayList<String> selectedGradesContacts;
    private ArrayList<Student> selectedStudents;
    private ArrayList<Contact> selectedContacts;
    private ArrayList<String> selRelationshipList;
    private ArrayList<Staff> selectedStaff;
    private boolean indexLoaded;
    /**
     * These channel lists have package access and no copying, so classes in this package and
     * callers of the getters share the very same list objects.
     */
    ArrayList<HashMap<String,String>> studentMobile ;
    ArrayList<HashMap<String,String>> studentHomePhone ;
    ArrayList<HashMap<String,String>> studentEmail ;
    ArrayList<HashMap<String,String>> staffMobile ;
    ArrayList<HashMap<String,String>> staffEmailOffice ;
    ArrayList<HashMap<String,String>> staffEmailOwn ;
    ArrayList<HashMap<String,String>> staffHomePhone ;
    ArrayList<HashMap<String,String>> contactMobile;
    ArrayList<HashMap<String,String>> contactHomePhone;
    ArrayList<HashMap<String,String>> contactOfficePhone;
    ArrayList<HashMap<String,String>> contactEmailPrimary;
    ArrayList<HashMap<String,String>> contactEmailAlternate;
    ArrayList<HashMap<String,String>> primaryList;
	/**
	 * Boolean flags by list position for students, staff and relationships; each stays null until
	 * its list setter runs.
	 */
	private ArrayList<Boolean> selStudentsPos;
	private ArrayList<Boolean> selStaffPos;
	private ArrayList<Boolean> selRelationPos;
	private String voiceTypeSelection;
	
	private String recordID;
	
	private String relationshipContactType;
	
	public ArrayList<String> getIndividualGrades()
	{
		return individualGrades;
	}
	
	/**
	 * Stores the caller's list itself, so later changes made through that reference show up here,
	 * unlike setSelectedGrades, which keeps a copy.
	 */
	public void setIndividualGrades(ArrayList<String> selGrades)
	{
		individualGrades = selGrades;
	}
	/**
	 * Creates an empty list when none is set, so callers get a list they can add to instead of
	 * null; what they add is kept because the field holds that same list.
	 */
	public ArrayList<String> getSelectedGrades() 
	{
		if(selectedGrades==null)
		{
			selectedGrades = new ArrayList<String>();		
		}
			
		return selectedGrades;
	}
	
	/**
	 * Keeps a shallow clone: adding or removing items in the caller's list later does not change
	 * this selection. selGrades must be non-null or clone throws NullPointerException.
	 */
	public void setSelectedGrades(ArrayList<String> selGrades) 
	{
		selectedGrades = new ArrayList<String>();
		selectedGrades = (ArrayList<String>) selGrades.clone();		
	}
	
	public ArrayList<String> getSelectedGradesContacts() 
	{
		if(selectedGradesContacts==null)
		{
			selectedGradesContacts = new ArrayList<String>();		
		}
			
		return selectedGradesContacts;
	}
	
	/**
	 * Same copy rule as setSelectedGrades, applied to the grades chosen for contacts.
	 */
	public void setSelectedGradesContacts(ArrayList<String> selGrades) 
	{
		selectedGradesContacts = new ArrayList<String>();
		selectedGradesContacts = (ArrayList<String>) selGrades.clone();			
	}
	
	public ArrayList<Boolean> getSelRelationPos() {
		return selRelationPos;
	}

	public void setSelRelationPos(ArrayList<Boolean> selRelationPos) {
		this.selRelationPos = selRelationPos;
	}


	/**
	 * Private so that instances come only from getInstance.
	 */
	private NotificationList(){
    }
	
	public boolean isSyncApnotify() {
		return syncApnotify;
	}

	public void setSyncApnotify(boolean syncApnotify) {
		this.syncApnotify = syncApnotify;
	}

	public boolean isSyncApnotifySchoolChanged() {
		return syncApnotifySchoolChanged;
	}

	public void setSyncApnotifySchoolChanged(boolean syncApnotifySchoolChanged) {
		this.syncApnotifySchoolChanged = syncApnotifySchoolChanged;
	}

	public boolean iscSelAllStaff() {
		return cSelAllStaff;
	}

	public void setcSelAllStaff(boolean cSelAllStaff) {
		this.cSelAllStaff = cSelAllStaff;
	}

	public boolean iscStaff() {
		return cStaff;
	}

	public void setcStaff(boolean cStaff) {
		this.cStaff = cStaff;
	}

	public boolean iscIndividualStudent() {
		return cIndividualStudent;
	}

	public void setcIndividualStudent(boolean cIndividualStudent) {
		this.cIndividualStudent = cIndividualStudent;
	}

	public boolean iscIndividualStaff() {
		return cIndividualStaff;
	}

	public void setcIndividualStaff(boolean cIndividualStaff) {
		this.cIndividualStaff = cIndividualStaff;
	}

	public boolean iscGradesStudent() {
		return cGradesStudent;
	}

	public void setcGradesStudent(boolean cGradesStudent) {
		this.cGradesStudent = cGradesStudent;
	}

	public boolean isVoiceSelected() {
		return voiceSelected;
	}

	public void setVoiceSelected(boolean voiceSelected) {
		this.voiceSelected = voiceSelected;
	}
	
	
	

    public boolean isIndexLoaded() {
		return indexLoaded;
	}

	public void setIndexLoaded(boolean indexLoaded) {
		this.indexLoaded = indexLoaded;
	}

	public String getVoiceTypeSelection() {
		return voiceTypeSelection;
	}

	public void setVoiceTypeSelection(String voiceTypeSelection) {
		this.voiceTypeSelection = voiceTypeSelection;
	}

	public String getRecordID() {
		return recordID;
	}

	public void setRecordID(String recordID) {
		this.recordID = recordID;
	}

	public String getRelationshipContactType() {
		return relationshipContactType;
	}

	public void setRelationshipContactType(String relationshipContactType) {
		this.relationshipContactType = relationshipContactType;
	}

	public ArrayList<HashMap<String, String>> getPrimaryList() {
		return primaryList;
	}

	public void setPrimaryList(
			ArrayList<HashMap<String, String>> primaryList) {
		this.primaryList = primaryList;
	}

	public boolean ismText() {
		return mText;
	}

	public void setmText(boolean mText) {
		this.mText = mText;
	}

	public boolean ismEmail() {
		return mEmail;
	}

	public void setmEmail(boolean mEmail) {
		this.mEmail = mEmail;
	}

	public boolean ismVoice() {
		return mVoice;
	}

	public void setmVoice(boolean mVoice) {
		this.mVoice = mVoice;
	}

	/**
	 * Creates the instance lazily; the check and the assignment are not synchronized, so callers
	 * rely on reaching this from one thread.
	 */
	public static NotificationList getInstance(){
    	if(mInstance == null)
    	{
    		mInstance = new NotificationList();
    	}
    	return mInstance;
    }

	/**
	 * Returns selectedStudents; the "Studentlist" name refers to that field.
	 */
	public ArrayList<Student> getStudentlist() {
		return selectedStudents;
	}

	public void setStudentlist(ArrayList<Student> studentlist) {
		this.selectedStudents = studentlist;
	}
	public ArrayList<Staff> getStafflist() {
		return selectedStaff;
	}

	public void setStafflist(ArrayList<Staff> selectedStaff) {
		this.selectedStaff = selectedStaff;
	}
	
	public ArrayList<Boolean> getSelStuPos() {
		return selStudentsPos;
	}

	public ArrayList<Contact> getSelectedContacts() {
		return selectedContacts;
	}

	public void setSelectedContacts(ArrayList<Contact> selectedContacts) {
		this.selectedContacts = selectedContacts;
	}

	public void setSelStuPos(ArrayList<Boolean> selStuPos) {
		this.selStudentsPos = selStuPos;
	}
	
	public ArrayList<Boolean> getSelStaffPos() {
		return selStaffPos;
	}

	public void setSelStaffPos(ArrayList<Boolean> selStaffPos) {
		this.selStaffPos = selStaffPos;
	}
	
	/**
	 * Inserts rather than replaces: with [true, false], calling this with (1, true) gives [true,
	 * true, false]. The list must already be set through setSelStuPos(ArrayList), and position
	 * must lie between 0 and its size, or ArrayList throws.
	 */
	public void setSelStuPos(int position, boolean val)
	{
		selStudentsPos.add(position, val);
	}
	
	/**
	 * Same insert rule as the student overload: existing entries at or after position move one
	 * place right.
	 */
	public void setSelStaffPos(int position, boolean val)
	{
		selStaffPos.add(position, val);
	}
	
	public boolean isContact() {
		return contact;
	}

	public void setContact(boolean contact) {
		this.contact = contact;
	}

	public String getContactType() {
		return contactType;
	}

	public void setContactType(String contactType) {
		this.contactType = contactType;
	}
	
	public boolean iscStudent() {
		return cStudent;
	}

	public void setcStudent(boolean cStudent) {
		this.cStudent = cStudent;
	}	

	public boolean iscStudentContact() {
		return cStudentContact;
	}

	public void setcStudentContact(boolean cStudentContact) {
		this.cStudentContact = cStudentContact;
	}
	
	public String getFilteredGradeLevels() {
		return filteredGradeLevels;
	}
	
	/**
	 * Splits the stored string back into items, for example "K,1,2" becomes [K, 1, 2].
	 * setFilteredGradeLevels must have run first, because the split is called on the field
	 * directly. The result is a new ArrayList, so changing it does not change the stored string.
	 */
	public ArrayList<String> getFilteredGradeLevelsList() {
		String[] list = filteredGradeLevels.split(",");
		List<String> arrList = Arrays.asList(list);
		return new ArrayList<String>(arrList);
	}

	/**
	 * Joins the grades with commas and no comma after the last one: [K, 1, 2] becomes "K,1,2", and
	 * an empty list gives an empty string. grades must be non-null.
	 */
	public void setFilteredGradeLevels(ArrayList<String> grades) {
		String gradeStr = "";
		for(int i=0;i<grades.size();i++)
		{
			gradeStr+=grades.get(i);
			if(i!=grades.size()-1)
				gradeStr+=",";
		}
		this.filteredGradeLevels = gradeStr;
	}
	
	public ArrayList<HashMap<String,String>> getStudentMobile() {
		return studentMobile;
	}

	public void setStudentMobile(ArrayList<HashMap<String,String>> studentMobile_) {
		studentMobile = studentMobile_;
	}

	public ArrayList<HashMap<String,String>> getStudentHomePhone() {
		return studentHomePhone;
	}

	public void setStudentHomePhone(ArrayList<HashMap<String,String>> studentHome_) {
		studentHomePhone = studentHome_;
	}

	public ArrayList<HashMap<String,String>> getStudentEmail() {
		return studentEmail;
	}

	public void setStudentEmail(ArrayList<HashMap<String,String>> email_) {
		studentEmail = email_;
	}	
	
	public ArrayList<HashMap<String,String>> getStaffMobile() {
		return staffMobile;
	}

	public void setStaffMobile(ArrayList<HashMap<String,String>> staffMobile_) {
		staffMobile = staffMobile_;
	}
	
	public ArrayList<HashMap<String,String>> getStaffEmailOffice() {
		return staffEmailOffice;
	}

	public void setStaffEmailOffice(ArrayList<HashMap<String,String>> staffEmailOffice_) {
		staffEmailOffice = staffEmailOffice_;
	}

	public ArrayList<HashMap<String,String>> getStaffEmailOwn() {
		return staffEmailOwn;
	}

	public void setStaffEmailOwn(ArrayList<HashMap<String,String>> staffEmailOwn_) {
		staffEmailOwn = staffEmailOwn_;
	}	
	
	public ArrayList<HashMap<String,String>> getStaffHomePhone() {
		return staffHomePhone;
	}
	
	public void setStaffHomePhone(ArrayList<HashMap<String,String>> staffHome_) {
		staffHomePhone = staffHome_;
	}
	public ArrayList<HashMap<String,String>> getContactEmailAlternate() {
		return contactEmailAlternate;
	}

	public void setContactEmailAlternate(ArrayList<HashMap<String,String>> contactEmailAlternate_) {
		contactEmailAlternate = contactEmailAlternate_;
	}	

	public ArrayList<HashMap<String,String>> getContactEmailPrimary() {
		return contactEmailPrimary;
	}

	public void setContactEmailPrimary(ArrayList<HashMap<String,String>> contactEmailPrimary_) {
		contactEmailPrimary = contactEmailPrimary_;
	}	
	
	public ArrayList<HashMap<String,String>> getContactOfficePhone() {
		return contactOfficePhone;
	}
	
	public void setContactOfficePhone(ArrayList<HashMap<String,String>> contactOfficePhone_) {
		contactOfficePhone = contactOfficePhone_;
	}
	public ArrayList<HashMap<String,String>> getContactHomePhone() {
		return contactHomePhone;
	}
	
	public void setContactHomePhone(ArrayList<HashMap<String,String>> contactHomePhone_) {
		contactHomePhone = contactHomePhone_;
	}
	
	public ArrayList<HashMap<String,String>> getContactMobile() {
		return contactMobile;
	}
	
	public void setContactMobile(ArrayList<HashMap<String,String>> contactMobile_) {
		contactMobile = contactMobile_;
	}

	public ArrayList<String> getSelRelationshipList() {
		return selRelationshipList;
	}

	public void setSelRelationshipList(ArrayList<String> selRelationshipList) {
		this.selRelationshipList = selRelationshipList;
	}

	/**
	 * The field is also public, so code can read or set it directly without this pair.
	 */
	public boolean isIndiviaualStudent() {
		return indiviaualStudent;
	}

	public void setIndiviaualStudent(boolean indiviaualStudent) {
		this.indiviaualStudent = indiviaualStudent;
	}
	
}
