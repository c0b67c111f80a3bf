/*
 * Shows a checkable list of students, each row with a photo or a gender icon, "Last, First" name
 * and a checkbox, and keeps the checked set in the NotificationList singleton as a list of Student
 * objects plus a row-indexed Boolean list. The constructors seed the flag list, and the select-all
 * variant also fills or clears the shared student list. getView derives each checkbox from the
 * shared list by guid, and its listener writes toggles back to both lists. After each toggle it
 * reports through AdapterCallBack whether the selected students in the selected grades now cover
 * every listed row.
 */
package com.ralnovel.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.R;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.NotificationList;
import com.ralnovel.datatype.Student;
import com.ralnovel.fragments.RoundedImageView;
import com.ralnovel.interfaces.AdapterCallBack;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

@SuppressLint("InflateParams")
public class NotifyStudentAdapter extends ArrayAdapter<Student> {

	private ArrayList<Student> students;
	/**
	 * Reassigned from NotificationList on every bind and toggle, so it always points at the shared
	 * list, not at a private copy.
	 */
	private ArrayList<Student> selectedStudents;
	
	private Context context;
	GeneralSettings generalSettings;
	private ArrayList<Boolean> positionArrayStudent;
	/**
	 * Static, so it holds the row count of whichever instance was built most recently with the
	 * four-argument constructor.
	 */
	public static int sCount = 0;
	
	boolean[] mChecked = null;
	/**
	 * Receives AllStudentSelection(true/false) from the checkbox listener so the owner can update
	 * its select-all control.
	 */
	private AdapterCallBack mAdapterCallback;

	public NotifyStudentAdapter(Context ctx, int textViewResourceId,
			final ArrayList<Student> objects,AdapterCallBack callBack) {
		super(ctx, textViewResourceId, objects);

		this.context = ctx;
		this.students = objects;
		this.mAdapterCallback=callBack;
		
		try {
			generalSettings = GeneralSettings.getGeneralSettings(ctx,
					Utility.getCurrentSchoolId(ctx));
		} catch (ADPException e) {
			// A settings lookup failure is only printed; generalSettings stays null and
			// construction continues.
			e.printStackTrace();
		}
		
		// The shared position list is copied into a new list of students.size() entries each time
		// this constructor runs.
		positionArrayStudent = NotificationList.getInstance().getSelStuPos();
		
		sCount = students.size();

		if (positionArrayStudent != null) {

			// Example: stored [true, true] with 3 students gives [true, true, false]; a stored
			// list longer than the rows is cut to students.size() entries.
			ArrayList<Boolean> storedPositions = positionArrayStudent;
			positionArrayStudent = new ArrayList<Boolean>(students.size());

			for (int i = 0; i < students.size(); i++) {
				
				// Reads index i from the stored list; entries beyond its end start unselected.
				Boolean b = i < storedPositions.size() ? storedPositions.get(i) : false;
				positionArrayStudent.add(b);
			}

		} else {
			
			positionArrayStudent=new ArrayList<Boolean>(students.size());
			
			for (int i = 0; i < students.size(); i++) {
				positionArrayStudent.add(false);
			}

		}

		// Stores the resized list so the listener's set(pos, ...) finds an entry for every row.
		NotificationList.getInstance().setSelStuPos(positionArrayStudent);
	}

	/**
	 * selAll true adds every listed student not already selected (matched by guid) to the shared selection;
	 * selAll false sets the shared student list to null while the local copy stays filled.
	 */
	public NotifyStudentAdapter(Context ctx, int textViewResourceId,
			final ArrayList<Student> objects, boolean selAll,AdapterCallBack callBack) {
		super(ctx, textViewResourceId, objects);

		this.context = ctx;
		this.students = objects;
		this.mAdapterCallback=callBack;
		
		try {
			generalSettings = GeneralSettings.getGeneralSettings(context,
					Utility.getCurrentSchoolId(context));
		} catch (ADPException e) {
			e.printStackTrace();
		}
		
		// Additions below change this same shared list object, not a copy.
		selectedStudents = NotificationList.getInstance().getStudentlist();
		
		if (selectedStudents == null) {
			selectedStudents = new ArrayList<Student>();
		}

		positionArrayStudent = new ArrayList<Boolean>(students.size());

		for (int i = 0; i < students.size(); i++) {

			positionArrayStudent.add(selAll);

			// The object added to the selection comes from a fresh lookup by guid rather than the
			// row object.
			Student student = Student.getStudent(context,
					students.get(i).getGuid());

			// The shared lists are rewritten on each iteration with the same end result; with zero
			// rows nothing is written and NotificationList keeps its earlier lists.
			if (selAll) {
				boolean alreadySelected = false;
				for (int j = 0; j < selectedStudents.size(); j++) {
					if (selectedStudents.get(j).getGuid().equals(students.get(i).getGuid())) {
						alreadySelected = true;
					}
				}
				if (!alreadySelected) {
					selectedStudents.add(student);
				}
				NotificationList.getInstance().setStudentlist(selectedStudents);
				NotificationList.getInstance().setSelStuPos(positionArrayStudent);
			} else {
				NotificationList.getInstance().setStudentlist(null);
				NotificationList.getInstance().setSelStuPos(positionArrayStudent);
			}
		}
	}

	@SuppressWarnings("null")
	@Override
	public View getView(final int pos, View convertView, ViewGroup viewGroup) {

		Holder mHolder = null;

		if (convertView == null) {

			mHolder = new Holder();

			LayoutInflater mInflater;

			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = mInflater.inflate(R.layout.recipientlistitemstudent,
					null);

			mHolder.iv = (RoundedImageView) convertView
					.findViewById(R.id.studentImage);
			mHolder.studentNameView = (TextView) convertView
					.findViewById(R.id.studentName);
			
			mHolder.cBox = (CheckBox) convertView
					.findViewById(R.id.studentSelect);
            convertView.setTag(mHolder);
            
		} else {
			mHolder = (Holder) convertView.getTag();
			
			// Detaches the previous row's listener so the setChecked call below cannot trigger a
			// toggle for the wrong position.
			mHolder.cBox
			.setOnCheckedChangeListener(null);
			
		}
		try {
			
			

			// The image-name field holds Base64 image data here; null becomes an empty array.
			String byteCode = students.get(pos).getImageName();
			byte[] imgCode = byteCode != null ? byteCode.getBytes() : new byte[0];

			byte[] array;
			// Unlike the staff adapter, bad Base64 is caught locally, so the name and checkbox are
			// still bound and the empty array goes on to BitmapFactory.
			try {
				array = Base64.decode(imgCode, Base64.DEFAULT);
			} catch (IllegalArgumentException ex) {
				array = new byte[0];
			}

			mHolder.iv.setScaleType(ImageView.ScaleType.FIT_XY);

			// With a null image string no image call is made, so a recycled row keeps its previous
			// picture.
			if (byteCode != null) {

				
				if (byteCode.trim().equals("")) {
					// Gender "F", in any case, selects the female icon; any other value gets the
					// male icon, including a null gender.
					if ("F".equalsIgnoreCase(students.get(pos).getGender())) {
						mHolder.iv.setImageResource(R.drawable.female_icon);
					}else {
						mHolder.iv.setImageResource(R.drawable.male_icon);
					}
					
				} else {

					BitmapFactory.Options options = new BitmapFactory.Options();

					options.inPurgeable = true;
					Bitmap bm = BitmapFactory.decodeByteArray(array, 0,
							array.length, options);

					mHolder.iv.setImageBitmap(bm);
				}
			}

			String studentName = students.get(pos).getLastName() + ", "
					+ students.get(pos).getFirstName();
			

			mHolder.studentNameView.setText(studentName);

			// Read again on every bind so checkboxes follow selections made elsewhere.
			selectedStudents =NotificationList.getInstance()
					.getStudentlist();
			
			
			if (selectedStudents == null) {
				selectedStudents = new ArrayList<Student>();
			}

			System.out.println("selectedstudents:" + selectedStudents.size());

			mHolder.cBox.setFocusable(false);
			
			Boolean selected = false;

				// Checked state comes from guid match alone, not from the positional flag list.
				for (int j = 0; j < selectedStudents.size(); j++) {
					if (selectedStudents
							.get(j)
							.getGuid()
							.equals(students.get(pos).getGuid())) {
						selected = true;
					}
				}
				
			mHolder.cBox.setChecked(selected);

			// This click listener does nothing; selection changes are handled only by the
			// checked-change listener below.
			mHolder.cBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
				}
			});

            mHolder.cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                	
					selectedStudents = NotificationList.getInstance()
							.getStudentlist();
					
					if (selectedStudents == null) {
						selectedStudents = new ArrayList<Student>();
					}

					System.out.println("COUNT:1:"+selectedStudents.size());
					String guidLocal = students.get(pos).getGuid();

					// Requires the shared flag list to be non-null with an entry at pos, or set
					// throws inside the listener.
					positionArrayStudent=NotificationList.getInstance().getSelStuPos();
					Student student = Student.getStudent(context, guidLocal);
					
					// If the checkbox is unchecked.
					if (!isChecked) {
						positionArrayStudent.set(pos, false);

						// Removes only the first selected entry with this guid.
						for (int i = 0; i < selectedStudents.size(); i++) {
							if (selectedStudents.get(i).getGuid()
									.equals(guidLocal)) {
								selectedStudents.remove(i);
								break;
							}
						}

							NotificationList.getInstance().setStudentlist(
									selectedStudents);
							// Save current selection
							NotificationList.getInstance().setSelStuPos(
							positionArrayStudent);
							
							// Untick select-all when fewer selected students of the selected grades than listed students
					                ArrayList<Student> notifyingStudents= new ArrayList<Student>();
									// Counts selected students whose grade equals each selected
									// grade name in turn; a student matches once per equal grade
									// name, so a grade listed twice counts its students twice.
									ArrayList<Student> checkingStudents = selectedStudents;
									ArrayList<String> checkingGradeName = NotificationList.getInstance().getSelectedGrades();
									
									try {
											// If either list is empty the count stays 0; a null
											// grade list or a student with a null grade throws and
											// is caught, leaving the count at what was gathered so
											// far.
											if (checkingStudents.size()>0 && checkingGradeName.size()>0) {
											for (int j = 0; j < checkingGradeName.size(); j++) {
												String iterateGradeName = checkingGradeName.get(j);
												
												for (int k = 0; k < checkingStudents.size(); k++) {
													
													Student iterateStudent = checkingStudents.get(k);
													
													if (iterateStudent.getGrade().equals(iterateGradeName)) {
														notifyingStudents.add(iterateStudent);
													}
												}
											}
										}
										
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									
									// The count is compared with this adapter's row count, while
									// the selection may include students from other lists.
									// Example: 4 rows, 3 selected in selected grades gives 3 < 4,
									// so select-all is turned off.
									if (notifyingStudents.size() < students.size()) {
										try {
											mAdapterCallback.AllStudentSelection(false);
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
							
					} else {
						System.out.println(pos + "--- :)");
						
						positionArrayStudent.set(pos, true);
						NotificationList.getInstance().setSelStuPos(positionArrayStudent);
						
						// Duplicate checking here uses contains, which depends on Student equality
						// rather than the guid comparison used elsewhere.
						if (!selectedStudents.contains(student)) {
							selectedStudents.add(student);
							NotificationList.getInstance().setStudentlist(selectedStudents);
						}
						
						// Tick select-all when the selected students of the selected grades cover all listed students
						ArrayList<Student> notifyingStudents= new ArrayList<Student>();
						ArrayList<Student> checkingStudents = selectedStudents;
						// Same grade-filtered count as the uncheck branch, with the same handling
						// of empty lists and thrown exceptions.
						ArrayList<String> checkingGradeName = NotificationList.getInstance().getSelectedGrades();
						
						try {
							if (checkingStudents.size()> 0 && checkingGradeName.size() > 0) {
								for (int j = 0; j < checkingGradeName.size(); j++) {
									String iterateGradeName = checkingGradeName.get(j);
									
									for (int k = 0; k < checkingStudents.size(); k++) {
										
										Student iterateStudent = checkingStudents.get(k);
										
										if (iterateStudent.getGrade().equals(iterateGradeName)) {
											notifyingStudents.add(iterateStudent);
										}
									}
								}
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						
						
							// Only an exact match turns select-all on. Example: 4 rows and 4
							// selected students whose grades are among the selected grades gives
							// true, while 5 from a duplicated grade name gives no call.
							if (notifyingStudents.size() == students.size()) {
								try {
									mAdapterCallback.AllStudentSelection(true);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
					}			}});
			
		} catch (Exception e) {
			// Any binding failure is printed and the partly filled view is returned.
			System.out.println(e);
		}

		return convertView;
	}

	/**
	 * Holds the row's views in the view tag so lookups happen only on first inflation.
	 */
	static class Holder {
		RoundedImageView iv;
		TextView studentNameView;
		CheckBox cBox;
	}
}
