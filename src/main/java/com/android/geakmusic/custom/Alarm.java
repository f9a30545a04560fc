/*
 * Holds one alarm's settings entirely as strings, each field paired with a plain getter and
 * setter. Nothing is parsed, converted or validated, so callers must supply values in whatever
 * text format the consumer expects. Title, StartDate and StartTime start as null, and every other
 * field starts with a fixed default.
 */
package com.android.geakmusic.custom;

public class Alarm {
	private String Title;
	/**
	 * getID returns "-1" until setID assigns a value.
	 */
	private String ID="-1";
	/**
	 * StartDate and StartTime have no initializer, so their getters return null until set.
	 */
	private String StartDate;
	private String StartTime;
	/**
	 * These defaults apply at construction; setters replace them with any string, null included,
	 * without checks.
	 */
	private String Recurrence="0";
	private String Enabled="1";
	private String ProgramURI="default_clock_tone";
	private String Volume="30";
	private String UrlType="8";

	public String getID() {
		return ID;
	}

	public void setID(String id) {
		ID = id;
	}

	public String getStartTime() {
		return StartTime;
	}

	public void setStartTime(String startTime) {
		StartTime = startTime;
	}

	public String getStartDate() {
		return StartDate;
	}

	public void setStartDate(String startDate) {
		this.StartDate = startDate;
	}

	public String getRecurrence() {
		return Recurrence;
	}

	public void setRecurrence(String recurrence) {
		Recurrence = recurrence;
	}

	public String getEnabled() {
		return Enabled;
	}

	public void setEnabled(String enabled) {
		Enabled = enabled;
	}

	public String getProgramURI() {
		return ProgramURI;
	}

	public void setProgramURI(String programURI) {
		ProgramURI = programURI;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getVolume() {
		return Volume;
	}

	public void setVolume(String volume) {
		this.Volume = volume;
	}

	public String getUrlType() {
		return UrlType;
	}

	public void setUrlType(String urlType) {
		UrlType = urlType;
	}
	
}
