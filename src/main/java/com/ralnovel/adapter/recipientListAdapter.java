/*
 * Shows selected students as rows that hold the student's name and phone and email buttons.
 * getView binds a Holder of the row's views, then sets the button listeners again on each bind.
 * The phone button starts a call to a fixed number only when CALL_PHONE is granted and otherwise
 * shows a toast. The email button opens a chooser for a mailto intent with a preset subject and
 * body.
 */
package com.ralnovel.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnovel.activity.R;
import com.ralnovel.datatype.Student;

import java.util.ArrayList;

public class recipientListAdapter extends ArrayAdapter<Student> {

	private Context context;
	private int REQUEST_PHONE_CALL = 1; 
	ArrayList<Student> selectedList;
	
	public recipientListAdapter(Context context, int resource) {
		super(context, resource);
	}

	/**
	 * getView reads context and selectedList, and only this constructor sets them.
	 */
	public recipientListAdapter(Context context, int resource,
			ArrayList<Student> studentList) {
		super(context, resource, studentList);
		this.context = context;
		selectedList = studentList;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			Holder nHolder;
			// A new row caches its name view and buttons in a Holder stored as its tag; a recycled
			// row takes that Holder back.
			if (convertView == null) {
				nHolder = new Holder();
				LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mInflater.inflate(R.layout.selectedchildview,null);
				nHolder.studentNameView = (TextView) convertView.findViewById(R.id.studentName);
				nHolder.sDel = (Button) convertView.findViewById(R.id.selRemove);
				nHolder.sEmail = (Button) convertView.findViewById(R.id.email);
				nHolder.sPhone = (Button) convertView.findViewById(R.id.phone);
				convertView.setTag(nHolder);
			} else {
				nHolder = (Holder) convertView.getTag();
			}
			// Listeners are set on every bind, replacing those that a recycled row carried.
			nHolder.sPhone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The permission is checked at the time of the click because ACTION_CALL
					// places the call directly; without the permission the user is told to enable
					// it in settings.
					if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						Toast.makeText(getContext(), "Call Permission required. Please enable from settings.",Toast.LENGTH_LONG).show();
					} else {
						Intent  phoneCallIntent = new Intent(Intent.ACTION_CALL);
						phoneCallIntent.setData(Uri.parse("tel:"+"5550100199"));
						context.startActivity(phoneCallIntent);
					}
				}
			});
			
			nHolder.sEmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
					// email.
					Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","contact@mail.example", null));
					i.putExtra(Intent.EXTRA_SUBJECT, "Subject");
					i.putExtra(Intent.EXTRA_TEXT, "Hi,\nHow are You");
					context.startActivity(Intent.createChooser(i, "Choose an Email client :"));
				}
			});
			
			nHolder.studentNameView.setText(selectedList.get(position).getStudentName());
			return convertView;
		} catch (Exception e) {
			// An exception returns the row bound only as far as the step that failed, or null if
			// no row had been inflated.
			return convertView;
		}
	}

	static class Holder {
		TextView studentNameView;
		Button sDel,sEmail,sPhone;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}
}
