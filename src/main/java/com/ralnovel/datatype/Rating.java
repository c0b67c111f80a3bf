package com.ralnovel.datatype;

import java.util.ArrayList;

/**
 * One marking period grade of a section or skill: the period's name, its type and the value.
 * Ratings are kept in marking period order, so position i holds period id i + 1.
 */
public class Rating {

	private String name;
	private String type;
	private String value;

	public Rating() {
		initialize();
	}

	private void initialize() {
		// The fields start as empty strings, so a new rating's getters return "" rather than null.
		name = "";
		type = "";
		value = "";
	}

	/**
	 * Builds one rating per value, in order, named after its column: MP1 for the first value,
	 * MP2 for the second, and so on. The type stays empty until a marking period sets it.
	 */
	public static ArrayList<Rating> getRatings(ArrayList<String> values) {
		ArrayList<Rating> ratings = new ArrayList<Rating>();
		// The name follows the position: values.get(0) becomes MP1 and values.get(2) becomes MP3.
		// Empty values give an empty list.
		for (int i = 0; i < values.size(); i++) {
			Rating rating = new Rating();
			rating.setName("MP" + (i + 1));
			rating.setValue(values.get(i));
			ratings.add(rating);
		}
		return ratings;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
