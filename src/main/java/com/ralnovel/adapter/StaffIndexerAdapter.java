/*
 * Shows staff members in a list with an A–Z fast-scroll index, a photo and a formatted name on
 * each row. An AlphabetIndexer reads the staff list through FakeCursor. FakeCursor is a Cursor
 * whose working parts are the row count, moveToPosition and getString. getString returns the
 * initial of each staff member's last or first name, depending on the selected name view in
 * GeneralSettings. getView asks the indexer for each row's section so that a section title shows
 * only on the first row of that section, then decodes the Base64 photo and sets the name.
 */
package com.ralnovel.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.R;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.Staff;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

public class StaffIndexerAdapter extends ArrayAdapter<Staff> implements SectionIndexer  {
	private Context context;
	private ArrayList<Staff> staffs;
	/**
	 * Read by both getView and FakeCursor.getString, so the name used for the index letter follows
	 * the same name-view setting that formats the row's name.
	 */
	GeneralSettings generalSettings;

	public StaffIndexerAdapter(Context context, int textViewResourceId, ArrayList<Staff> staff) throws ADPException {
		super(context, textViewResourceId, staff);
		this.context = context;
		this.staffs = staff;
		// Column 0 is passed, but FakeCursor.getString ignores the index and returns a name
		// initial for the current position. AlphabetIndexer binary-searches the rows, so the staff
		// list must already be sorted by that same name, last or first as the setting selects.
		mIndexer = new AlphabetIndexer(new FakeCursor(this), 0, SECTIONS);
		// FakeCursor.getString reads generalSettings, so the indexer must not be queried before
		// this assignment has run.
		generalSettings = GeneralSettings.getGeneralSettings(context, Utility.getCurrentSchoolId(context));
	}

	/**
	 * Section 0 is a blank whose title trims to an empty string, and the 26 letters follow as
	 * sections 1 to 26.
	 */
	private static final String SECTIONS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private AlphabetIndexer mIndexer;


	@Override
	public int getPositionForSection(int arg0) {
		return mIndexer.getPositionForSection(arg0);
	}

	@Override
	public int getSectionForPosition(int arg0)
	{
		return mIndexer.getSectionForPosition(arg0);
	}

	@Override
	public Object[] getSections()
	{
		return mIndexer.getSections();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.student_row_layout, null);
		}
		
		
		try{
			
			int section = getSectionForPosition(position);
			TextView txtSection = (TextView) convertView.findViewById(R.id.students_section_title);
			// A title shows only on the first row of its section. For example, with staff initials
			// A, A, B at positions 0, 1, 2, position 0 is in section 1 and that section starts at
			// 0, so "A" shows. Position 1 hides its title, and position 2 starts section 2 and
			// shows "B".
			if (getPositionForSection(section) == position) {
				String sectionTitle = mIndexer.getSections()[section].toString().trim();
				txtSection.setVisibility(View.VISIBLE);
				txtSection.setText(sectionTitle);
			} else {
				// Hiding the title and clearing its text is needed because convertView may be a
				// recycled row that last showed a header.
				txtSection.setVisibility(View.GONE);
				txtSection.setText(null);
			}

			/*Print Section - End*/

			/* Print Image - Start*/
			
			String imageData = staffs.get(position).getImageData();

			ImageView imgStudents = (ImageView) convertView.findViewById(R.id.student_image);
			// FIT_XY stretches the photo to the view's bounds whatever its aspect ratio.
			imgStudents.setScaleType(ImageView.ScaleType.FIT_XY);

			// A null or blank imageData falls back to the default icon; otherwise the string is
			// Base64-decoded and turned into a bitmap.
			if(imageData != null) {
				if(imageData.trim().equals(""))
					imgStudents.setImageResource(R.drawable.male_icon);
				else {
					byte[] imageBytes = Base64.decode(imageData.getBytes(),Base64.DEFAULT);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					// decodeByteArray returns null for bytes it cannot decode, which leaves the
					// image view with no picture rather than the default icon.
					Bitmap b = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length,options);
					imgStudents.setImageBitmap(b);
				}
			} else {
				imgStudents.setImageResource(R.drawable.male_icon);
			}
			/*Print Image - End*/

			/*Print Name - Start*/
			TextView name = (TextView) convertView.findViewById(R.id.student_name);
			// Staff.getName is given the same name-view setting that FakeCursor uses for the index
			// letter.
			name.setText(Staff.getName(generalSettings.getSelectedNameView(), staffs.get(position)));
			/*Print Name - End*/

			return convertView;
		}catch(Exception e) {
			// Any exception, such as invalid Base64 input, returns the row bound only as far as
			// the step that failed.
			return convertView;
		}
	}


	private class FakeCursor implements Cursor {
		public FakeCursor(ListAdapter listAdapter) { }

		/**
		 * Row index set by moveToPosition and read by getString; the indexer moves to a row and
		 * then reads it, one row at a time.
		 */
		private int mPosition;

		@Override
		public void close() { }

		@Override
		public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) { }

		@Override
		public void deactivate() { }

		@Override
		public byte[] getBlob(int columnIndex) {
			return null;
		}

		@Override
		public int getColumnCount() {
			return 0;
		}

		@Override
		public int getColumnIndex(String columnName) {
			return 0;
		}

		@Override
		public int getColumnIndexOrThrow(String columnName)
				throws IllegalArgumentException {
			return 0;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return null;
		}

		@Override
		public String[] getColumnNames() {
			return null;
		}

		@Override
		public int getCount() {
			// Uses the same list the adapter was built on, so the indexer and the adapter see the
			// same number of rows.
			return staffs.size();
		}

		@Override
		public double getDouble(int columnIndex) {
			return 0;
		}

		@Override
		public Bundle getExtras() {
			return null;
		}

		@Override
		public float getFloat(int columnIndex) {
			return 0;
		}

		@Override
		public int getInt(int columnIndex) {
			return 0;
		}

		@Override
		public long getLong(int columnIndex) {
			return 0;
		}

		@Override
		public Uri getNotificationUri() {
			return null;
		}

		@Override
		public int getPosition() {
			return 0;
		}

		@Override
		public short getShort(int columnIndex) {
			return 0;
		}

		@Override
		public String getString(int columnIndex) {
			try {
				// Name view 0 indexes by last-name initial, and any other value by first-name
				// initial. For example, the last name "Baker" gives "B", which the indexer places
				// in section 2.
				if(generalSettings.getSelectedNameView() == 0)
					return staffs.get(mPosition).getLastName().substring(0,1).toString();
				else
					return staffs.get(mPosition).getFirstName().substring(0,1).toString();
			} catch (NullPointerException | StringIndexOutOfBoundsException e) {
				// Returns an empty string for a null or empty name, which then falls outside the
				// lettered sections.
				return "";
			}
		}

		@Override
		public int getType(int columnIndex) {
			return 0;
		}

		@Override
		public boolean getWantsAllOnMoveCalls() {
			return false;
		}

		@Override
		public boolean isAfterLast() {
			return false;
		}

		@Override
		public boolean isBeforeFirst() {
			return false;
		}

		@Override
		public boolean isClosed() {
			return false;
		}

		@Override
		public boolean isFirst() {
			return false;
		}

		@Override
		public boolean isLast() {
			return false;
		}

		@Override
		public boolean isNull(int columnIndex) {
			return false;
		}

		@Override
		public boolean move(int offset) {
			return false;
		}

		@Override
		public boolean moveToFirst() {
			return false;
		}

		@Override
		public boolean moveToLast() {
			return false;
		}

		@Override
		public boolean moveToNext() {
			return false;
		}

		@Override
		public boolean moveToPosition(int position) {
			// Accepts -1 up to getCount() inclusive and stores it; a position outside that range
			// leaves mPosition unchanged and returns false.
			if(position >= -1 && position <= getCount()) {
				mPosition = position;
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean moveToPrevious() {
			return false;
		}

		@Override
		public void registerContentObserver(ContentObserver observer) { }

		@Override
		public void registerDataSetObserver(DataSetObserver observer) { }

		@Override
		public boolean requery() {
			return false;
		}

		@Override
		public Bundle respond(Bundle extras) {
			return null;
		}

		@Override
		public void setExtras(Bundle extras) { }

		@Override
		public void setNotificationUri(ContentResolver cr, Uri uri) { }

		@Override
		public void unregisterContentObserver(ContentObserver observer) { }

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) { }
	}
}
