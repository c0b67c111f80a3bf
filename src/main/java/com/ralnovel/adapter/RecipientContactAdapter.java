/*
 * Lists the chosen contacts, showing each one's name in a recycled row with a remove button. Rows
 * are only bound when the adapter was built with the three-argument constructor, because getView
 * uses both the context and the list that it stores.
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
import com.ralnovel.datatype.Contact;

import java.util.ArrayList;

public class RecipientContactAdapter extends ArrayAdapter<Contact> {

	Context context;
	ArrayList<Contact> SelList;

	/**
	 * Leaves context and SelList unset, so getView fails inside its try and returns without
	 * inflating a row.
	 */
	public RecipientContactAdapter(Context context, int resource) {
		super(context, resource);

	}

	public RecipientContactAdapter(Context context, int resource, ArrayList<Contact> SelList) {
		// The layout id is also passed as the text view id, and the row count comes from SelList.
		super(context, resource, resource, SelList);
		this.context = context;
		this.SelList = SelList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		try {
			Holder mHolder = null;

			if (convertView == null) {

				mHolder = new Holder();

				LayoutInflater mInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				convertView = mInflater
						.inflate(R.layout.selectedchildview, null);

				mHolder.studentNameView = (TextView) convertView
						.findViewById(R.id.studentName);

				mHolder.sDel = (Button) convertView.findViewById(R.id.selRemove);

				convertView.setTag(mHolder);

			} else {
				mHolder = (Holder) convertView.getTag();

			}

			// The name text comes from Contact.getName with its first argument fixed at 2.
			mHolder.studentNameView.setText(Contact.getName(2, SelList.get(position)));

		} catch (Exception e) {

		}
		// Exceptions while binding are dropped silently, so a failed row keeps its earlier text
		// or, if inflation failed, null is returned.
		return convertView;
	}

	static class Holder {
		TextView studentNameView;
		Button sEmail, sPhone, sDel;
	}
}
