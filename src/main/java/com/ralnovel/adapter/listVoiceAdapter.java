/*
 * Lists documents described by an XML string. The constructor converts the string to JSON with
 * org.json's XML converter, collects the Document entries under Documents into xmlArray and keeps
 * their count. Each row shows DocID, FileName, LastUsed and LastModified. A click stores the DocID
 * in the NotificationList singleton and then calls getrecordidFrag on the message fragment.
 */
package com.ralnovel.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnovel.activity.R;
import com.ralnovel.datatype.NotificationList;
import com.ralnovel.fragments.MessageFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class listVoiceAdapter extends BaseAdapter {

	String voicelistXml;
	private Context ctx;
	RelativeLayout voiceListView;
	int count = 0;
	Fragment msgFragmentView;
	Fragment voiceListFragement;
	JSONArray xmlArray;

	public listVoiceAdapter(Context ctx, String voicelistXml, RelativeLayout voiceListView, Fragment voiceListFragement, Fragment msgFragmentView) {
		this.ctx = ctx;
		this.voicelistXml = voicelistXml;
		this.voiceListView = voiceListView;
		this.msgFragmentView = msgFragmentView;
		this.voiceListFragement = voiceListFragement;
		try {

			JSONObject json = XML.toJSONObject(voicelistXml);
			JSONObject innerJson = json.getJSONObject("Documents");
			// When there is only one Document the converter gives a single object instead of an
			// array, so that object is wrapped in an array here.
			xmlArray = innerJson.optJSONArray("Document");
			if (xmlArray == null) {
				xmlArray = new JSONArray().put(innerJson.getJSONObject("Document"));
			}
			// Set only after a successful parse; on a JSONException, count keeps its initial 0, so
			// getCount reports an empty list.
			count = xmlArray.length();
		} catch (JSONException e) {
			System.out.println(e.toString());
		}
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {       
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		Holder nHolder = null;
		// A new row caches its four TextViews in a Holder stored as its tag, and a recycled row
		// takes that Holder back instead of looking the views up again.
		if (rowView == null) {
			nHolder = new Holder();
			LayoutInflater mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = mInflater.inflate(R.layout.listvoicevhilditem, null);
			nHolder.dRecord = (TextView) rowView.findViewById(R.id.recordId);
			nHolder.dFilename = (TextView) rowView.findViewById(R.id.filename);
			nHolder.dLastused = (TextView) rowView.findViewById(R.id.lastused);
			nHolder.dLastmodified = (TextView) rowView.findViewById(R.id.lastmodified);
			rowView.setTag(nHolder);
		} else {
			nHolder = (Holder) convertView.getTag();
		}
		try {

			// If a key is missing, getString throws, so the remaining fields and the click
			// listener are not set for this row, and a recycled row keeps what it showed before.
			final JSONObject item = (JSONObject) xmlArray.get(position);
			nHolder.dRecord.setText(item.getString("DocID"));
			nHolder.dFilename.setText(item.getString("FileName"));
			nHolder.dLastused.setText(item.getString("LastUsed"));
			nHolder.dLastmodified.setText(item.getString("LastModified"));
			// The listener is replaced on every bind so that a recycled row reports the DocID of
			// its current item.
			rowView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						String s = item.getString("DocID");
						System.out.println("RECORDID:"+s);
						// The record ID is stored before getrecordidFrag runs; msgFragmentView
						// must be a MessageFragment or the cast throws.
						NotificationList.getInstance().setRecordID(s);
						((MessageFragment) msgFragmentView).getrecordidFrag(v);

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rowView;
	}

	static class Holder {

		TextView dRecord;
		TextView dFilename;
		TextView dLastused;
		TextView dLastmodified;
	}

}
