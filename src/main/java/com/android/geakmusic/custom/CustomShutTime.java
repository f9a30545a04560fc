package com.android.geakmusic.custom;

/**
 * The speaker's custom shutdown (extra interface action 9). Times are "HH:mm" strings as the
 * speaker sends them; a StartTime of "notime" means none is set. weekDay is today's index in the
 * week names, recurrence holds the repeat days as the speaker encodes them and enabled is 1 when
 * the shutdown is on. The times stay null until set.
 */
public class CustomShutTime {
	private int actionType;
	private String currentTime;
	private String startTime;
	private int weekDay;
	private int recurrence;
	private int enabled;

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public String getCurrentTime() {
		return currentTime;
	}

	public void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public int getWeekDay() {
		return weekDay;
	}

	public void setWeekDay(int weekDay) {
		this.weekDay = weekDay;
	}

	public int getRecurrence() {
		return recurrence;
	}

	public void setRecurrence(int recurrence) {
		this.recurrence = recurrence;
	}

	public int getEnabled() {
		return enabled;
	}

	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}
}
