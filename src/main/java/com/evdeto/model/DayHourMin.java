package com.evdeto.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * Point in a week (day, hour, minute) that can be ordered against another point. Setters reduce
 * each part by its modulus, and before, after and equals compare lexicographically by day, then
 * hour, then minute, returning false whenever either side is incomplete.
 */
public class DayHourMin implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public static Integer SUNDAY = 0;
	public static Integer MONDAY = 1;
	public static Integer TUESDAY = 2;
	public static Integer WEDNESDAY = 3;
	public static Integer THURSDAY = 4;
	public static Integer FRIDAY = 5;
	public static Integer SATURDAY = 6;
	
	/**
	 * Java's % keeps the sign of the dividend: setHour(25) stores 1, but setMinute(-5) stores -5,
	 * not 55.
	 */
	public static Integer MOD_DAY = 7;
	public static Integer MOD_HOUR = 24;
	public static Integer MOD_MINUTE = 60;
	
	@Expose
	private Integer day;
	@Expose
	private Integer hour;
	@Expose
	private Integer minute;
	
	/**
	 * Leaves all parts null, so validate() is false and every comparison returns false until all
	 * three setters have run.
	 */
	public DayHourMin() {
		this.day = null;
		this.hour = null;
		this.minute = null;
	}
	
	public DayHourMin(Integer day, Integer hour, Integer minute) {
		setDay(day);
		setHour(hour);
		setMinute(minute);
	}
	
	public Integer getDay() {
		return this.day;
	}
	
	/**
	 * A null day throws NullPointerException when it is unboxed for the % operation.
	 */
	public void setDay(Integer day) {
		/* Reduce the day modulo the days in a week */
		this.day = day % MOD_DAY;
	}
	
	public Integer getHour() {
		return this.hour;
	}
	
	public void setHour(int hour) {
		/* Reduce the hour modulo the hours in a day */
		this.hour = hour % MOD_HOUR;
	}
	
	public Integer getMinute() {
		return this.minute;
	}
	
	public void setMinute(int minute) {
		/* Reduce the minute modulo the minutes in an hour */
		this.minute = minute % MOD_MINUTE;
	}
	
	/**
	 * Example: (1, 23, 59) is before (2, 0, 0) because the days differ; with equal days the hours
	 * decide, and with equal hours the minutes decide.
	 */
	public boolean before(DayHourMin check) {
		return this.validate() && check!=null && check.validate() &&
				(this.day < check.day || (this.day.equals(check.day) && (this.hour < check.hour
						|| (this.hour.equals(check.hour) && this.minute < check.minute))));
	}
	
	public boolean after(DayHourMin check) {
		return this.validate() && check!=null && check.validate() &&
				(this.day > check.day || (this.day.equals(check.day) && (this.hour > check.hour
						|| (this.hour.equals(check.hour) && this.minute > check.minute))));
	}
	
	/**
	 * This overloads equals and does not override Object.equals, so collections and other code
	 * that call equals(Object) use identity instead of this comparison.
	 */
	public boolean equals(DayHourMin check) {
		return this.validate() && check!=null && check.validate() &&
				(this.day.equals(check.day) && this.hour.equals(check.hour) && this.minute.equals(check.minute));
	}
	
	/**
	 * Returns b whenever a is not strictly before b, including ties and incomplete values; a null
	 * a throws NullPointerException.
	 */
	public static DayHourMin min(DayHourMin a, DayHourMin b) {
		return a.before(b) ? a : b;
	}
	
	/**
	 * Returns b unless a is strictly after b; a null a throws NullPointerException.
	 */
	public static DayHourMin max(DayHourMin a, DayHourMin b) {
		return a.after(b) ? a : b;
	}

	public boolean validate() {
		return this.day!=null && this.hour!=null && this.minute!=null;
	}

}
