/*
 * Shows a checkable list of staff, each row with a photo, "Last, First" name and a checkbox, and
 * keeps the checked set in the NotificationList singleton as two parallel pieces of state: a list
 * of Staff objects and a list of Boolean flags indexed by row. The constructors seed the flag
 * list, and the four-argument one also selects or clears every row. getView rebuilds each checkbox
 * state from the shared Staff list. Its listener writes each toggle back to both shared lists, and
 * it needs the flag list to hold an entry at that row index.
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
import com.ralnovel.datatype.Staff;
import com.ralnovel.fragments.RoundedImageView;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

/**
 * Rows are inflated with a null parent, which this lint check would flag, so the row root's
 * layout_ attributes are not applied by the inflater.
 */
@SuppressLint("InflateParams")
public class NotifyStaffAdapter extends ArrayAdapter<Staff> {

	private ArrayList<Staff> staff;
	private Context context;
	/**
	 * Static, so every instance of this adapter reads and reassigns the same reference; getView
	 * and the listener replace it with the list held by NotificationList before using it.
	 */
	public static ArrayList<Staff> selectedStaff;
	/**
	 * Per-row checked flags, indexed like the staff list; the instance is also stored in
	 * NotificationList, so changes made through either reference are shared.
	 */
	private ArrayList<Boolean> positionArrayStaff;

	GeneralSettings generalSettings;

	/**
	 * Static, so it holds the row count of whichever adapter was built most recently with the
	 * three-argument constructor.
	 */
	public static int sCount = 0;
	boolean[] mChecked = null;

	public NotifyStaffAdapter(Context ctx, int textViewResourceId,
			final ArrayList<Staff> objects) {
		super(ctx, textViewResourceId, objects);

		this.context = ctx;
		this.staff = objects;
		// A settings lookup failure is only printed, leaving generalSettings null while
		// construction continues.
		try {
			generalSettings = GeneralSettings.getGeneralSettings(ctx,
					Utility.getCurrentSchoolId(ctx));
		} catch (ADPException e) {
			e.printStackTrace();
		}

		// Saved positions from NotificationList are copied into a new list with one entry per
		// staff row; rows beyond the saved list start unchecked.
		positionArrayStaff = NotificationList.getInstance().getSelStaffPos();

		sCount = staff.size();

		if (positionArrayStaff != null) {

			// Resizes the stored flags to the current row count: stored [true, false] with 3 staff
			// gives [true, false, false], while a stored list longer than the rows is cut to
			// staff.size() entries.
			ArrayList<Boolean> storedPositions = positionArrayStaff;
			positionArrayStaff = new ArrayList<Boolean>(staff.size());
			for (int i = 0; i < staff.size(); i++) {

				// Reads index i from the stored list; entries beyond its end start unchecked.
				Boolean b = i < storedPositions.size() ? storedPositions.get(i) : false;
				positionArrayStaff.add(b);
			}

		} else {

			positionArrayStaff = new ArrayList<Boolean>(staff.size());
			for (int z = 0; z < staff.size(); z++) {
				positionArrayStaff.add(false);
			}

		}

		// Only after this call does the shared flag list have exactly one entry per row, which is
		// what the listener's set(pos, ...) depends on.
		NotificationList.getInstance().setSelStaffPos(positionArrayStaff);
	}

	/**
	 * selAll true appends every listed staff member not already present (by guid) to the shared
	 * selection list; selAll false clears the shared staff list to null but leaves the local
	 * selectedStaff populated.
	 */
	public NotifyStaffAdapter(Context ctx, int textViewResourceId,
			final ArrayList<Staff> objects, boolean selAll) {
		super(ctx, textViewResourceId, objects);

		this.context = ctx;
		this.staff = objects;
		try {
			generalSettings = GeneralSettings.getGeneralSettings(ctx,
					Utility.getCurrentSchoolId(ctx));
		} catch (ADPException e) {
			e.printStackTrace();
		}

		// Reuses the shared list object itself, so additions below change the list
		// NotificationList already holds.
		selectedStaff = NotificationList.getInstance().getStafflist();

		if (selectedStaff == null) {
			selectedStaff = new ArrayList<Staff>();
		}

		positionArrayStaff = new ArrayList<Boolean>(staff.size());

		for (int i = 0; i < staff.size(); i++) {

			positionArrayStaff.add(selAll);

			// The object added to the selection comes from a fresh lookup by guid, not the row
			// object from the adapter's list.
			Staff staff2 = Staff.getStaff(ctx,
					staff.get(i).getGuid());

			// The shared lists are written on every iteration but end up the same as one write
			// after the loop; with zero staff rows nothing is written, and NotificationList keeps
			// its previous lists.
			if (selAll) {
				boolean alreadySelected = false;
				for (int j = 0; j < selectedStaff.size(); j++) {
					if (selectedStaff.get(j).getGuid().equals(staff.get(i).getGuid())) {
						alreadySelected = true;
					}
				}
				if (!alreadySelected) {
					selectedStaff.add(staff2);
				}
				NotificationList.getInstance().setStafflist(selectedStaff);
				NotificationList.getInstance().setSelStaffPos(positionArrayStaff);
			} else {
				NotificationList.getInstance().setStafflist(null);
				NotificationList.getInstance().setSelStaffPos(positionArrayStaff);
			}
		}
	}

	@SuppressWarnings("null")
	@Override
	public View getView(final int pos, View convertView, ViewGroup viewGroup) {

		Holder mHolder = null;

		if (convertView == null) {

			mHolder = new Holder();

			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.recipientlistitemstudent, null);

			mHolder.iv = (RoundedImageView) convertView.findViewById(R.id.studentImage);
			mHolder.studentNameView = (TextView) convertView.findViewById(R.id.studentName);

			mHolder.cBox = (CheckBox) convertView.findViewById(R.id.studentSelect);
			convertView.setTag(mHolder);

		} else {
			mHolder = (Holder) convertView.getTag();

			// A recycled row still carries the previous row's listener; removing it before
			// setChecked stops that listener from updating the wrong position.
			mHolder.cBox.setOnCheckedChangeListener(null);

		}
		try {

			String byteCode = staff.get(pos).getImageData();

			// A null image string becomes an empty byte array, which decodes to an empty result;
			// input Base64 cannot parse throws here and skips to the outer catch, leaving name and
			// checkbox unbound.
			byte[] imgCode = byteCode != null ? byteCode.getBytes() : new byte[0];

			byte[] array = Base64.decode(imgCode, Base64.DEFAULT);

			mHolder.iv.setScaleType(ImageView.ScaleType.FIT_XY);

			// With a null image string no image call is made, so a recycled row keeps the picture
			// it showed before.
			if (byteCode != null) {

				if (byteCode.trim().equals("")) {
					mHolder.iv.setImageResource(R.drawable.male_icon);
				} else {

					BitmapFactory.Options options = new BitmapFactory.Options();

					options.inPurgeable = true;
					Bitmap bm = BitmapFactory.decodeByteArray(array, 0,
							array.length, options);

					mHolder.iv.setImageBitmap(bm);
				}
			}

			String studentName = staff.get(pos).getLastName() + ", "
					+ staff.get(pos).getFirstName();

			mHolder.studentNameView.setText(studentName);

			// The shared list is read again on every bind, so the checkbox reflects selections
			// made by other adapters or screens.
			selectedStaff = NotificationList.getInstance().getStafflist();

			if (selectedStaff == null) {
				selectedStaff = new ArrayList<Staff>();
			}

			System.out.println("selectedstaffs:" + selectedStaff.size());

			mHolder.cBox.setFocusable(false);

			Boolean selected = false;

			// Checked state is decided by guid match alone; a duplicate guid in the selection
			// still gives true.
			for (int j = 0; j < selectedStaff.size(); j++) {
				if (selectedStaff.get(j).getGuid()
						.equals(staff.get(pos).getGuid())) {
					selected = true;
				}
			}

			mHolder.cBox.setChecked(selected);

			// pos is captured as final, so the listener always acts on the row this view was last
			// bound to.
			mHolder.cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView,
						boolean isChecked) {

					selectedStaff = NotificationList.getInstance().getStafflist();
					if (selectedStaff == null) {
						selectedStaff = new ArrayList<Staff>();
					}

					String guidLocal = staff.get(pos).getGuid();

					// This local shadows the staff field for the rest of the listener; guidLocal
					// was read from the field just above, before the shadowing.
					Staff staff = Staff.getStaff(context, guidLocal);

					// Requires the shared flag list to be non-null and to have an entry at pos,
					// otherwise set throws inside the listener.
					positionArrayStaff = NotificationList.getInstance().getSelStaffPos();

					// If the checkbox is unchecked.
					if (!isChecked) {
						positionArrayStaff.set(pos, false);

						// Removes only the first entry whose guid matches, then stops.
						for (int i = 0; i < selectedStaff.size(); i++) {
							if (selectedStaff.get(i).getGuid()
									.equals(guidLocal)) {
								selectedStaff.remove(i);
								break;
							}
						}

						NotificationList.getInstance().setStafflist(
								selectedStaff);
						// Save current
						// selection
						NotificationList.getInstance().setSelStaffPos(
								positionArrayStaff);
					} else {
						System.out.println(pos + "--- :)");

						positionArrayStaff.set(pos, true);
						NotificationList.getInstance().setSelStaffPos(positionArrayStaff);

						// Duplicate checking here uses contains, which relies on Staff equality,
						// whereas every other membership test in this class compares guids.
						if (!selectedStaff.contains(staff)) {
							selectedStaff.add(staff);
							NotificationList.getInstance().setStafflist(selectedStaff);
						}
					}
				}
			});

		} catch (Exception e) {
			// Any failure while binding is printed and the partly filled view is still returned.
			System.out.println(e);
		}
		return convertView;
	}

	/**
	 * Caches the row's views in the view tag so findViewById runs only when a row is first
	 * inflated.
	 */
	static class Holder {
		RoundedImageView iv;
		TextView studentNameView;
		CheckBox cBox;
	}
}
