/*
 * Supplies an expandable list of report-card sections. Each group row shows a section's course
 * number, description, teacher and up to two summary grades, and its single child holds the
 * detail: course ratings, numbered comments, an optional HTML narrative and optional skill grades.
 * What is shown comes from the ReportCardsSettings passed in, while the teacher name format comes
 * from GeneralSettings loaded for the current school in the constructor. Selected marking periods
 * arrive as comma-separated ID strings. getMarkingPeriodNames turns these into comma-separated
 * names, and removeRatingsNotRequired keeps only the ratings whose 1-based position is among the
 * IDs.
 */
package com.ralnovel.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ralnovel.activity.ADPException;
import com.ralnovel.activity.R;
import com.ralnovel.datatype.Comment;
import com.ralnovel.datatype.GeneralSettings;
import com.ralnovel.datatype.MarkingPeriod;
import com.ralnovel.datatype.Rating;
import com.ralnovel.datatype.ReportCardsSettings;
import com.ralnovel.datatype.Section;
import com.ralnovel.datatype.Skill;
import com.ralnovel.datatype.Staff;
import com.ralnovel.util.Utility;

import java.util.ArrayList;

public class ReportCardAdapter  extends BaseExpandableListAdapter{
	private ArrayList<Section> sections;
	private Context context;
	private ReportCardsSettings reportCardSettings;
	LayoutInflater infalInflater;
	/**
	 * Remains null when loading throws ADPException in the constructor.
	 */
	GeneralSettings generalSettings;
	/**
	 * Keys passed to getMarkingPeriodNames to choose between the course and skill marking-period
	 * lists.
	 */
	private final String COURSE = "course";
	private final String SKILL = "skill";
	
	public ReportCardAdapter(Context context,
			ArrayList<Section> sectionlist, ReportCardsSettings settings)  {
		this.sections = sectionlist;
		this.context = context;
		this.reportCardSettings  = settings;
		infalInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		try {
			generalSettings = GeneralSettings.getGeneralSettings(this.context, Utility.getCurrentSchoolId(context));
		} catch (ADPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The child position is ignored and the whole section is returned, because getChildrenCount
	 * gives every group exactly one child that shows all of the section's detail.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		return sections.get(groupPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	
	public TextView getGenericView()  {
		// Layout parameters for the ExpandableListView
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		TextView textView = new TextView(this.context);
		textView.setLayoutParams(lp);
		// Align the text to the left
		textView.setGravity(Gravity.LEFT);
		// Set the text starting position
		textView.setPadding(0, 0, 0, 0);
		return textView;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		Section Section = (Section) getChild(groupPosition, childPosition);

		// A recycled view is refilled in place; every block below empties its container before
		// adding to it, so rows from an earlier section do not pile up.
		if (convertView == null) {
			convertView = infalInflater.inflate(R.layout.rc_expanded_layout,
					null);
		}

		//populate subject ratings
		populateSubjectRatings(convertView, Section);

		//populate comments
		populateComments(convertView, Section);
		
		// The narrative row is rebuilt in both branches. When narratives are off, or the narrative
		// is empty, an empty narrative_layout replaces whatever the recycled view held.
		if(reportCardSettings.isShowNarratives())
		{
			TableRow tr = (TableRow)convertView.findViewById(R.id.trNarrative);

			tr.removeAllViews();

			LinearLayout layout = (LinearLayout) infalInflater
					.inflate(R.layout.narrative_layout, null);

			// The section must have a non-null narrative object here.
			String narrative = Section.getNarrative().getMpx_narrative();

			if(narrative != null && narrative.length() > 0 ){

				String html = "";

				// A full HTML document gets the heading placed right after its body tag; a
				// fragment such as "<p>Good</p>" becomes "<h4>Course Narratives</h4><p>Good</p>".
				if(narrative.contains("<body>")){
					html = narrative.replace("<body>", "<body><div><h4>Course Narratives</h4></div>");
				}else{
					html = "<h4>Course Narratives</h4>"+narrative;
				}


				try{

					WebView displayWebView = new WebView(context);
					// Returning true after calling loadUrl on the view keeps followed links inside
					// this WebView instead of passing them to another app.
					displayWebView.setWebViewClient(new WebViewClient() {

						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							view.loadUrl(url);
							return(true);
						}
					});
					displayWebView.loadData(html, "text/html; charset=UTF-8", null);
					layout.addView(displayWebView);
				}catch (Exception e) {
					e.printStackTrace();
				}

			}

			tr.addView(layout);
		}else{
			TableRow tr = (TableRow)convertView.findViewById(R.id.trNarrative);

			tr.removeAllViews();

			LinearLayout layout = (LinearLayout) infalInflater
					.inflate(R.layout.narrative_layout, null);

			tr.addView(layout);	
		}

		if(reportCardSettings.isShowSkillGrades()){

			TableRow tr = (TableRow)convertView.findViewById(R.id.trSkillHeader);

			tr.removeAllViews();

			LinearLayout layout = (LinearLayout) infalInflater
					.inflate(R.layout.skill_header_layout, null);

			TextView tvSkill = (TextView) layout
					.findViewById(R.id.tvSkillHeader);
			tvSkill.setText("Skills");

			// The first name fills tvGrade1Header and each later name overwrites tvGrade2Header,
			// so "Q1,Q2,Q3" shows the headers Q1 and Q3. An empty selection splits to one empty
			// string, which blanks the first header.
			String markingPeriods = getMarkingPeriodNames(
					this.reportCardSettings
							.getSelectedSkillMarkingPeriods(), SKILL);
			String[] markingPeriodNames = markingPeriods.split(",");

			for (int i = 0; i < markingPeriodNames.length; i++) {

				if (i == 0) {

					TextView tvGrade0 = (TextView) layout
							.findViewById(R.id.tvGrade1Header);

					tvGrade0.setText(markingPeriodNames[i]);

				} else {

					TextView tvGrade0 = (TextView) layout
							.findViewById(R.id.tvGrade2Header);

					tvGrade0.setText(markingPeriodNames[i]);
				}
			}
			tr.addView(layout);

			
			populateSkillRatings(convertView, Section);
		}
		
		

		return convertView;
	}

	private void populateComments(View convertView,
			Section Section) {

		TableRow tr = (TableRow) convertView.findViewById(R.id.trComment);
		tr.removeAllViews();
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		
		ArrayList<Comment> comments = Section.getComments();
		
		// The comments list must be non-null. With comments off or the list empty, one
		// comment_layout with imageView1 removed is added as an empty row.
		if(reportCardSettings.isShowComments() && comments.size() > 0 ){

			//add label
			TextView txtCommentLabel = new TextView(context);
			txtCommentLabel.setTextColor(Color.parseColor("#000000"));
			txtCommentLabel.setTypeface(null, Typeface.BOLD);
			txtCommentLabel.setText("Comments");
			mainLayout.addView(txtCommentLabel);
			
			for(int i = 0; i < comments.size(); i++){
				
				LinearLayout layout = (LinearLayout) infalInflater
						.inflate(R.layout.comment_layout, null);

				TextView textViewComment = (TextView) layout
						.findViewById(R.id.tvComment);

				// Numbering is 1-based: the third comment reads "C3-" followed by its description.
				textViewComment.setText("C"+(i+1)+"-"+comments.get(i).getDescription());
				
				mainLayout.addView(layout);	
			}
		}else{
			LinearLayout layout = (LinearLayout) infalInflater
					.inflate(R.layout.comment_layout, null);
			
			layout.removeView(layout.findViewById(R.id.imageView1));
			mainLayout.addView(layout);	
		}
		tr.addView(mainLayout);
	}

	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	public Object getGroup(int groupPosition) {
		return sections.get(groupPosition);
	}

	public int getGroupCount() {
		return sections.size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		Section Section = (Section) getGroup(groupPosition);

		if (convertView == null) {
			convertView = infalInflater.inflate(R.layout.rc_list, null);
		}

		TextView txtSubject = (TextView) convertView
				.findViewById(R.id.txtSubject);
		txtSubject.setText(Section.getCourse_number() + "\n" + Section.getCourse_description());

		TextView txtSTeacher = (TextView) convertView
				.findViewById(R.id.txtTeacher);
		// The teacher name is formatted by the name view chosen in general settings.
		if(Section.getStaff() != null){
			txtSTeacher.setText(Staff.getName(generalSettings.getSelectedNameView(), Section.getStaff()));
		}

		String selectedMarkingPeriods = this.reportCardSettings.getSelectedSummaryCourseMarkingPeriods();

		String markingPeriods = getMarkingPeriodNames(selectedMarkingPeriods, COURSE);
		// An empty selection splits to a single empty string, which takes the blank-label branch
		// below.
		String[] markingPeriodNames = markingPeriods.split(",");

		String grade = "";
		String Comment = "";

		String grade1 = "";
		String Comment1 = "";

		// The first name fills the first label/value pair, and each later name overwrites the
		// second pair. For "Q1,Q2,Q3" the labels become "Q1:" and "Q3: ", and each value is looked
		// up by name among the course ratings.
		for(int i = 0 ; i < markingPeriodNames.length; i++)
		{
			if(i == 0)
			{
				if(markingPeriodNames[i].length() == 0)
				{
					// A blank name gets a single space as its label, and no rating lookup is done.
					grade = " ";
				}else
				{
					grade = markingPeriodNames[i]+":";
					Comment = getSubjectRatingValue(Section, markingPeriodNames[i]);
				}
			}else {
				grade1 = markingPeriodNames[i] + ": ";
				Comment1 = getSubjectRatingValue(Section, markingPeriodNames[i]);
			}
		}

		TextView txtMEX = (TextView) convertView
				.findViewById(R.id.txtMEX);
		txtMEX.setText(grade);

		TextView txtMID = (TextView) convertView
				.findViewById(R.id.txtMID);

		txtMID.setText(grade1);

		TextView txtMEXVal = (TextView) convertView
				.findViewById(R.id.txtMEXVal);
		applyCustomFont(txtMEXVal);
		txtMEXVal.setText(Comment);

		TextView txtMIDVal = (TextView) convertView
				.findViewById(R.id.txtMIDVal);
		applyCustomFont(txtMIDVal);
		txtMIDVal.setText(Comment1);
		
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are just the group and child positions.
		return true;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}
	
	//populate the list of subject ratings
	private void populateSubjectRatings(View convertView,
			Section Section) {

		LinearLayout layoutGrade = (LinearLayout)convertView
				.findViewById(R.id.layoutGrade);

		layoutGrade.removeAllViews();

		ArrayList<Rating> ratings = Section.getCourseRatings();

		// Detailed ratings use their own marking-period selection, separate from the summary
		// selection used by getGroupView.
		String selectedMarkingPeriods = reportCardSettings.getSelectedDetailedCourseMarkingPeriods();
		
		ratings = removeRatingsNotRequired(ratings, selectedMarkingPeriods);
		//get number of items
		int itemCount = ratings.size();

		//grid subject indexes
		int tableIndex = 0;
		// Slots per subjectrating_layout table. The layout must carry cells tagged
		// tvRatingHeader0..5 and tvRatingValue0..5.
		int totalcols = 6;

		//generate table layouts in a loop, each holding up to totalcols ratings
		while(itemCount > 0)
		{
			TableLayout tableLayout =  (TableLayout) infalInflater
					.inflate(R.layout.subjectrating_layout, null);

			//populate records in a loop

			for(int i = 0; i < totalcols ; i++ )
			{
				// With 14 ratings, the tables take 6, 6 and 2 ratings. The third table's slot 1
				// reads index 2*6+1 = 13, and slot 2 (index 14) ends the loop, leaving its
				// remaining cells at their inflated defaults.
				int index = (tableIndex * totalcols) + i;

				//check for maximum items
				if(index >= ratings.size())
					break;

				Rating rating = ratings.get(index);

				// Cells are found by tag; if the tag is absent, findViewWithTag returns null.
				TextView textHeader =  getTextView(tableLayout ,"tvRatingHeader"+i);
				TextView textValue =  getTextView(tableLayout ,"tvRatingValue" +i);

				textHeader.setText(rating.getName());
				textValue.setText(rating.getValue());
				applyCustomFont(textValue);
				itemCount--;
			}
			tableIndex++;
			//add table to the grade layout
			layoutGrade.addView(tableLayout);
		}
	}
	
	private void applyCustomFont(TextView textViewToChange) { 
	    // The typeface is loaded from assets again on every call.
	    Typeface typeface = Typeface.createFromAsset(context.getAssets(), "ADP.ttf");
	    textViewToChange.setTypeface(typeface);
	}
	
	/**
	 * Filtering is by position: the rating at index i is kept when Utility.isPresent finds the
	 * string i+1 among the split IDs, so "1,3" keeps the first and third ratings. The ID string
	 * must be non-null, and rating order must follow the 1-based marking-period IDs.
	 */
	private ArrayList<Rating> removeRatingsNotRequired(ArrayList<Rating> ratings, String selectedMarkingperiods)
	{
		ArrayList<Rating> filteredratings = new ArrayList<Rating>();
		String[] selectedMarkingPriodIds = selectedMarkingperiods.split(",");

		for(int i =0 ; i < ratings.size(); i++)
		{
			if(Utility.isPresent(selectedMarkingPriodIds, Integer.toString(i+1)))
			{
				filteredratings.add(ratings.get(i));
			}
		}

		return filteredratings;
	}

	
	//populate the list of skill ratings
	private void populateSkillRatings(
			View convertView,
			Section Section) {

		LinearLayout layoutSkillGrade = (LinearLayout)convertView
				.findViewById(R.id.layoutSectionGrades);

		layoutSkillGrade.removeAllViews();

		ArrayList<Skill> skillList = Section.getSkills();

		if(skillList.size() > 0){

			for(int i = 0; i < skillList.size(); i++)
			{
				LinearLayout skillLayout = (LinearLayout) infalInflater
						.inflate(R.layout.skill_rating_layout, null);

				TextView textSkill =  (TextView)skillLayout.findViewById(R.id.tvSkillValue);
				textSkill.setText(skillList.get(i).getDescription());

				// Skill ratings are filtered by the skill marking-period selection, the same one
				// used for the skill headers.
				String selectedSkillRatings = this.reportCardSettings.getSelectedSkillMarkingPeriods();

				ArrayList<Rating> ratings = skillList.get(i).getRatings();

				ratings = removeRatingsNotRequired(ratings, selectedSkillRatings);

				// As with the headers, the first kept rating goes to tvGrade1Value and each later
				// one overwrites tvGrade2Value.
				for(int k = 0; k < ratings.size(); k++){

					if (k == 0){
						TextView rating1 = (TextView)skillLayout.findViewById(R.id.tvGrade1Value);
						applyCustomFont(rating1);
						rating1.setText(ratings.get(k).getValue());
					}else{
						TextView rating2 = (TextView)skillLayout.findViewById(R.id.tvGrade2Value);
						applyCustomFont(rating2);
						rating2.setText(ratings.get(k).getValue());
					}
				}

				layoutSkillGrade.addView(skillLayout);

				// A one-pixel divider goes between skills but not after the last one.
				if(i != skillList.size()-1){

					LinearLayout layout = new LinearLayout(context);

					layout.setBackgroundColor(context.getResources().getColor(R.color.divider_color));
					layout.setLayoutParams(new android.view.ViewGroup.LayoutParams(
							android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							1));

					layoutSkillGrade.addView(layout);
				}
			}
		}else{
			// With no skills, a single unfilled skill_rating_layout is shown.
			LinearLayout skillLayout = (LinearLayout) infalInflater
					.inflate(R.layout.skill_rating_layout, null);

			layoutSkillGrade.addView(skillLayout);
		}
	}
	

	/**
	 * Returns the value of the first course rating whose name matches exactly, or "" if none does.
	 */
	private String getSubjectRatingValue(Section Section, String ratingName)
	{
		String value = "";

		ArrayList<Rating> ratings = Section.getCourseRatings();

		for(int i = 0 ; i < ratings.size(); i++)
		{
			if(ratingName.equals(ratings.get(i).getName()))
			{
				value = ratings.get(i).getValue();
				break;
			}
		}
		return value;
	}
	
	private TextView getTextView(TableLayout tableLayout,String Tag)
	{
		TextView textview = (TextView) tableLayout.findViewWithTag(Tag);
		return textview;	
	}
	/*
	 * Get comma separated marking period names.
	 * */
	
	private String getMarkingPeriodNames(String selectedMarkingIDs, String type){

		// Names follow the order of the school's marking-period list, not the order of the IDs.
		// For example, IDs "3,1" with periods 1 = "Q1" and 3 = "Q3" give "Q1,Q3". A null ID string
		// or null period list gives "".
		String selectedMarkingPeriods = "";

		ArrayList<MarkingPeriod> markingPeriods = null;

		// Any type other than COURSE loads the skill marking periods.
		if(type.equals(COURSE)){

			markingPeriods = MarkingPeriod.getCourseMarkingPeriods(context, 
					Utility.getCurrentSchoolId(context));
		}else{

			markingPeriods = MarkingPeriod.getSkillMarkingPeriods(context, 
					Utility.getCurrentSchoolId(context));

		}

		if(selectedMarkingIDs != null){
			String[] selectedIDs = selectedMarkingIDs.split(",");

			if(markingPeriods != null){
				for(int i = 0; i < markingPeriods.size();i++){

					if(Utility.isPresent(selectedIDs, 
							markingPeriods.get(i).getId())){

						if("".equals(selectedMarkingPeriods)){
							selectedMarkingPeriods = 
									markingPeriods.get(i).getName();

						}else{
							selectedMarkingPeriods = selectedMarkingPeriods+","
									+markingPeriods.get(i).getName();
						}
					}
				}
			}
		}
		return selectedMarkingPeriods;
	}

}
