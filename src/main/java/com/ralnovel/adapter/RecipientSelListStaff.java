/*
 * Lists the selected staff members as rows showing "First Last" and a remove button, reusing
 * recycled row views. Binding needs both the context and the list stored by the three-argument
 * constructor. A failed name lookup is swallowed, so the row is returned with whatever text it
 * already had.
 */
package com.ralnovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.ralnovel.activity.R;
import com.ralnovel.datatype.Staff;

import java.util.ArrayList;

public class RecipientSelListStaff extends ArrayAdapter<Staff> {

	private Context context;
	ArrayList<Staff> selectedListStaff;
	
	/**
	 * Leaves selectedListStaff unset, so every name lookup in getView throws and is swallowed.
	 */
	public RecipientSelListStaff(Context context, int resource) {
		super(context, resource);
		this.context = context;
	}

	public RecipientSelListStaff(Context context, int resource, ArrayList<Staff> selectedListStaff) {
		super(context, resource, selectedListStaff);
		this.context = context;
		this.selectedListStaff = selectedListStaff;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		
		Holder mHolder;
	
		// New rows are inflated and their views cached in the tag; recycled rows reuse the cached
		// holder.
		if (convertView == null) {

			mHolder = new Holder();
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The null parent means the layout_ attributes on the row's root are not applied by
			// the inflater.
			convertView = mInflater.inflate(R.layout.selectedchildview, null);

			
			mHolder.studentNameView = (TextView) convertView.findViewById(R.id.studentName);
			// The remove button is found but gets no listener here.
			mHolder.sDel = (Button) convertView.findViewById(R.id.selRemove);
			

			convertView.setTag(mHolder);

		} else {
			mHolder = (Holder) convertView.getTag();
			
		}
		
		try {
		
			// Names are shown first name then last name, the reverse of the "Last, First" order
			// used in the selection lists.
			String staffName = selectedListStaff.get(position).getFirstName() + " " + selectedListStaff.get(position).getLastName();
		
			mHolder.studentNameView.setText(staffName);
			
		} catch (Exception e) {
			
		}

		return convertView;
	}

	static class Holder {
		TextView studentNameView;
		Button sEmail, sPhone, sDel;
	}
}
