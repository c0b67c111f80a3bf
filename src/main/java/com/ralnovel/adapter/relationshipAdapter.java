package com.ralnovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.ralnovel.activity.R;
import com.ralnovel.datatype.NotificationList;
import com.ralnovel.datatype.Relation;
import com.ralnovel.fragments.ContactFrag;

import java.util.ArrayList;

/**
 * Checkbox list of relationship types. The checked state per position and the chosen names are
 * kept in the shared NotificationList, so the state outlives this adapter.
 */
public class relationshipAdapter extends ArrayAdapter<Relation> {

	ListView relationshipListView;
	Context context;
	ArrayList<Relation> studentRelations;
	private ArrayList<Boolean> positionArrayRelation;
	ArrayList<String> selRelations;
	
	public relationshipAdapter(Context context, int resource) {
		super(context, resource);
	}

	/*This Constructor has added for select all function*/
	public relationshipAdapter(Context context, int resource,
			ArrayList<Relation> relations, boolean checkAll, ListView RelationshipListView) {
		super(context, resource, relations);
		this.context = context;
		this.studentRelations = relations;
		this.relationshipListView = RelationshipListView;
		selRelations = new ArrayList<String>();
		// Every position starts as checkAll, and when checkAll is true every name starts selected.
		positionArrayRelation = new ArrayList<Boolean>(studentRelations.size());
		// Initialize the states array with checkAll
		// on each positions
		for (int i = 0; i < studentRelations.size(); i++) {
			positionArrayRelation.add(checkAll);
			String name =  studentRelations.get(i).getName();
			if(checkAll) {
				selRelations.add(name);
				NotificationList.getInstance().setSelRelationPos(positionArrayRelation);
			} else {
				NotificationList.getInstance().setSelRelationPos(positionArrayRelation);
			}
		}
		NotificationList.getInstance().setSelRelationshipList(selRelations);
	}

	/*This Constructor is the default constructor to set the relations to the Adapter*/
	public relationshipAdapter(Context context, int resource,
			ArrayList<Relation> studentRelations, ListView relationshipListView) {
		super(context, resource, studentRelations);
		this.context = context;
		this.studentRelations = studentRelations;
		this.relationshipListView = relationshipListView;
		// The shared list from NotificationList is copied into a new list by the loop below.
		// get(i) indexes the shared list, so an entry is needed for each relation.
		positionArrayRelation = NotificationList.getInstance().getSelRelationPos();
		if (positionArrayRelation != null) {
			positionArrayRelation = new ArrayList<Boolean>(this.studentRelations.size());
			for (int i = 0; i < this.studentRelations.size(); i++) {
				positionArrayRelation.add(NotificationList.getInstance().getSelRelationPos().get(i));
			}
		} else {
			positionArrayRelation = new ArrayList<Boolean>(
					this.studentRelations.size());
			for (int i = 0; i < this.studentRelations.size(); i++) {
				positionArrayRelation.add(false);
			}
		}
		NotificationList.getInstance().setSelRelationPos(positionArrayRelation);
		// selRelations takes the stored selection list, so the earlier selection is kept.
		selRelations = NotificationList.getInstance().getSelRelationshipList();
		NotificationList.getInstance().setSelRelationshipList(selRelations);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder nHolder;
		selRelations = new ArrayList<String>();
		if (convertView == null) {
			nHolder = new Holder();
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.relationshipchild, null);
			nHolder.cBoxRelationship = (CheckBox) convertView.findViewById(R.id.relationshipCheck);
			convertView.setTag(nHolder);
		} else {
			nHolder = (Holder) convertView.getTag();
			// Detaches the old listener first, so that setChecked during rebinding does not fire
			// the previous row's handler.
			nHolder.cBoxRelationship.setOnCheckedChangeListener(null);
		}

		try {
			if(NotificationList.getInstance().getSelRelationshipList() != null && NotificationList.getInstance().getSelRelationshipList().size() > 0) {
				selRelations = NotificationList.getInstance().getSelRelationshipList();
			}

			nHolder.cBoxRelationship.setFocusable(false);
			//To Handle drawn View Objects with Proper Existing Positions 
			Boolean getPosRelation = NotificationList.getInstance().getSelRelationPos().get(position);
			nHolder.cBoxRelationship.setChecked(getPosRelation);
			nHolder.cBoxRelationship.setText(studentRelations.get(position).getName());
			// Row 0 acts as select-all and hands the whole list to ContactFrag. Every other row
			// toggles only its own relationship.
			if(position == 0) {
				nHolder.cBoxRelationship.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						ContactFrag contactFrag = new ContactFrag();
						contactFrag.selectAllRelations(context,isChecked,relationshipListView);
					}
				});
			} else {
				nHolder.cBoxRelationship.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,  boolean isChecked) {
						//When checkbox is checked in spinner the relationship added to the selRelation arrayList 
						//	to check the relationship type at the time of student selection.
						String name = studentRelations.get(position).getName();
						if (isChecked) {
							if(!selRelations.contains(name)) {
								selRelations.add(name); 
							}
							// The name list and the per-position flags are updated together so
							// they stay consistent in NotificationList.
							positionArrayRelation.set(position, true);
							NotificationList.getInstance().setSelRelationPos(positionArrayRelation);
						} else {
							//When checkbox is unchecked it will remove the position entry from selected Relations and
							//	removing the same position from positionArray is same.
							if(selRelations.contains(name)) {
								selRelations.remove(name);
							}
							positionArrayRelation.set(position, false);
							NotificationList.getInstance().setSelRelationPos(positionArrayRelation);
						}
						NotificationList.getInstance().setSelRelationshipList(selRelations);
					}
				});
			}
			return convertView;
		} catch (Exception e) {
			return convertView;
		}
	}

	static class Holder {
		CheckBox cBoxRelationship;
	}

	@Override
	public int getCount() {
		return super.getCount();
	}
}
