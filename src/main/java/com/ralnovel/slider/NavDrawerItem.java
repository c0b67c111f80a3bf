package com.ralnovel.slider;

/**
 * One row of a navigation drawer. The tag is the item's original index, so it stays the same
 * when other items are left out of the list.
 */
public class NavDrawerItem {

	private String title;
	private int icon;
	/**
	 * Can differ from the row position once items are left out, so compare this to tell items
	 * apart.
	 */
	private int tag;

	public NavDrawerItem(String title, int icon, int tag) {
		this.title = title;
		this.icon = icon;
		this.tag = tag;
	}

	public String getTitle() {
		return title;
	}

	public int getIcon() {
		return icon;
	}

	public int getTag() {
		return tag;
	}
}
