/*
 * Lists students with alphabetical fast-scroll sections. An AlphabetIndexer over SECTIONS reads
 * its letters from FakeCursor, a Cursor whose only working members are getCount, moveToPosition
 * and getString. getString returns the first letter of each student's last or first name,
 * depending on the school's selected name view. The indexer assumes rows are ordered by that
 * letter, so the students list must already be sorted that way. getView asks the indexer whether a
 * row starts its section, so it can show a letter header, then fills the photo and the name.
 */
package com.ralnovel.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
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
import com.ralnovel.datatype.Student;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

public class IndexerAdapter extends ArrayAdapter<Student> implements SectionIndexer {
	
	/**
	 * Section 0 is a space. When its header is shown, getView trims it to empty text.
	 */
	private static final String SECTIONS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private Context context;
	private ArrayList<Student> students;
	/**
	 * Answers every SectionIndexer call by moving FakeCursor and comparing the letters it returns.
	 */
	private AlphabetIndexer mIndexer;
	
	GeneralSettings generalSettings;

	public IndexerAdapter(Context context, int textViewResourceId, ArrayList<Student> items) throws ADPException {
		super(context, textViewResourceId, items);
		this.context = context;
		this.students = items;
		
		// FakeCursor.getString ignores the column index, so column 0 is just a placeholder value.
		mIndexer = new AlphabetIndexer(new FakeCursor(this), 0, SECTIONS);
		// Read once, this supplies both the name format in getView and the letter source in
		// FakeCursor.getString.
		generalSettings = GeneralSettings.getGeneralSettings(context, Utility.getCurrentSchoolId(context));
	}

	/**
	 * The three SectionIndexer methods forward to mIndexer without change.
	 */
	@Override
	public int getPositionForSection(int sectionIndex) {
		return mIndexer.getPositionForSection(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		return mIndexer.getSectionForPosition(position);
	}

	@Override
	public Object[] getSections() {
		return mIndexer.getSections();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Reused rows keep their old state, which is why the header below is set both visible and
		// gone explicitly.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.student_row_layout, null);
		}

		try {
			final int section = getSectionForPosition(position);
			TextView textview = (TextView) view.findViewById(R.id.students_section_title);

			// Show the letter in the header if it is the first position of the
			// letter
			if (getPositionForSection(section) == position) {
				final String title = mIndexer.getSections()[section].toString().trim();
				textview.setVisibility(View.VISIBLE);
				textview.setText(title);
			} else {
				textview.setVisibility(View.GONE);
				textview.setText(null);
			}			

			final String imageName = students.get(position).getImageName();
			ImageView imageView = (ImageView) view.findViewById(R.id.student_image);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
							
			if (imageName != null) {
				// An empty name means there is no photo. Gender "F", in any case, picks the female
				// icon, and any other value picks the male icon.
				if (imageName.trim().equals("")) {
					if(students.get(position).getGender().equalsIgnoreCase("F"))					
						imageView.setImageResource(R.drawable.female_icon);
					else
						imageView.setImageResource(R.drawable.male_icon);
				}
				else {
					// A non-empty imageName holds Base64 text, which is decoded to bytes and then
					// to a bitmap. The inPurgeable option lets the system reclaim the pixel
					// memory.
					byte[] imageBytes = Base64.decode(imageName.getBytes(), Base64.DEFAULT);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options));
				}
			}

			final TextView text = (TextView) view.findViewById(R.id.student_name);
			// An " !" suffix marks a student whose status is "I" in any case. A null status gets
			// no suffix.
			text.setText(Student.getName(generalSettings.getSelectedNameView(), students.get(position)) 
					+ (students.get(position).getStatus() != null && students.get(position).getStatus().equalsIgnoreCase("I") ? " !" : ""));
		} 
		catch (Exception e) {}
		return view;
	}
	
	/**
	 * Exposes the students list to AlphabetIndexer as a one-column cursor. Members the indexer
	 * does not need return fixed values.
	 */
	private class FakeCursor implements Cursor {
		/**
		 * The row that getString reads. Only moveToPosition changes it.
		 */
		private int mPosition;

		public FakeCursor(ListAdapter a) { }

		@Override
		public void registerContentObserver(ContentObserver observer) { }

		@Override
		public void registerDataSetObserver(DataSetObserver observer) { }

		@Override
		public boolean requery() { return false; }

		@Override
		public Bundle respond(Bundle extras) { return null; }

		@Override
		public void setExtras(Bundle extras) { }

		@Override
		public void setNotificationUri(ContentResolver cr, Uri uri) { }

		@Override
		public void unregisterContentObserver(ContentObserver observer) { }

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) { }

		@Override
		public void close() { }

		@Override
		public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) { }

		@Override
		public void deactivate() { }

		@Override
		public byte[] getBlob(int columnIndex) { return null; }

		@Override
		public int getColumnCount() { return 0; }

		@Override
		public int getColumnIndex(String columnName) { return 0; }

		@Override
		public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException { return 0; }

		@Override
		public String getColumnName(int columnIndex) { return null; }

		@Override
		public String[] getColumnNames() { return null; }

		/**
		 * Bounds the indexer's search to the student count.
		 */
		@Override
		public int getCount() { return students.size(); }

		@Override
		public double getDouble(int columnIndex) { return 0; }

		@Override
		public Bundle getExtras() { return null; }

		@Override
		public float getFloat(int columnIndex) { return 0; }

		@Override
		public int getInt(int columnIndex) { return 0; }

		@Override
		public long getLong(int columnIndex) { return 0; }

		@Override
		public Uri getNotificationUri() { return null; }

		@Override
		public int getPosition() { return 0; }

		@Override
		public short getShort(int columnIndex) { return 0; }

		/**
		 * The column index is ignored. With name view 0 the letter comes from the last name, so
		 * "Baker" gives "B"; any other view uses the first name.
		 */
		@Override
		public String getString(int columnIndex) { 
			try {				
				if (generalSettings.getSelectedNameView() == 0)
					return students.get(mPosition).getLastName().substring(0, 1).toString();
				else 
					return students.get(mPosition).getFirstName().substring(0, 1).toString();
			} catch (NullPointerException | StringIndexOutOfBoundsException e) {
				// A null or empty name gives ""; both end up outside A–Z.
				return "";
			}
		}

		@Override
		public int getType(int columnIndex) { return 0; }

		@Override
		public boolean getWantsAllOnMoveCalls() { return false; }

		@Override
		public boolean isAfterLast() { return false; }

		@Override
		public boolean isBeforeFirst() { return false; }

		@Override
		public boolean isClosed() { return false; }

		@Override
		public boolean isFirst() { return false; }

		@Override
		public boolean isLast() { return false; }

		@Override
		public boolean isNull(int columnIndex) { return false; }

		@Override
		public boolean move(int offset) { return false; }

		@Override
		public boolean moveToFirst() { return false; }

		@Override
		public boolean moveToLast() { return false; }

		@Override
		public boolean moveToNext() { return false; }

		@Override
		public boolean moveToPrevious() { return false; }

		@Override
		public boolean moveToPosition(int position) {
			// Accepts -1 through getCount inclusive. Anything outside that range returns false and
			// keeps the previous row.
			if (position < -1 || position > getCount()) return false;
			mPosition = position;
			return true;
		}
	}
}
