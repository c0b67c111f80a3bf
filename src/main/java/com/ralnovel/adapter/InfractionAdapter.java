/*
 * Lists incidents, each row showing the name and date of the incident's first infraction, using a
 * ViewHolder cached in the row's tag.
 */
package com.ralnovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnovel.activity.R;
import com.ralnovel.datatype.Incident;
import com.ralnovel.datatype.Infraction;

import java.util.ArrayList;

public class InfractionAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	/**
	 * Static, so every instance shares one list. Building a new adapter replaces the list that
	 * earlier instances read.
	 */
	private static ArrayList<Incident> incidents;

	public InfractionAdapter(Context context, ArrayList<Incident> incidentList) {
		incidents = incidentList;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return incidents.size();
	}

	@Override
	public Object getItem(int position) {
		return incidents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The row is inflated and its two TextViews are looked up only once, then reused through
		// the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.infraction_row,null);

			holder = new ViewHolder();
			holder.tvInfraction = (TextView) convertView.findViewById(R.id.tvInfraction);
			holder.tvDate= (TextView) convertView.findViewById(R.id.tvDate);
			convertView.setTag(holder);

		} 
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only the first infraction is shown. Each incident needs at least one, or get(0) throws.
		ArrayList<Infraction> infractions = incidents.get(position).getInfractions();
		holder.tvInfraction.setText(infractions.get(0).getName());

		holder.tvDate.setText(infractions.get(0).getDate());
		return convertView;
	}
	static class ViewHolder {
		TextView tvInfraction;
		TextView tvDate;
	}
}
