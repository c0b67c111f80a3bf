package com.ralnovel.datatype;

/**
 * A Section_Info row's id with the course and section numbers that identify it.
 */
class SectionID {

	/**
	 * A new instance has id 0 and null numbers until the setters run. The class is visible only
	 * within its package.
	 */
	private long sectionInfoId;
	private String courseNumber;
	private String sectionNumber;

	public long getSectionInfoId() {
		return sectionInfoId;
	}

	public void setSectionInfoId(long sectionInfoId) {
		this.sectionInfoId = sectionInfoId;
	}

	public String getCourseNumber() {
		return courseNumber;
	}

	public void setCourseNumber(String courseNumber) {
		this.courseNumber = courseNumber;
	}

	public String getSectionNumber() {
		return sectionNumber;
	}

	public void setSectionNumber(String sectionNumber) {
		this.sectionNumber = sectionNumber;
	}
}
