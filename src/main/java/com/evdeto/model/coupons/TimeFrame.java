/*
 * Describes a weekly window on one weekday between a start time and an end time. isValidNow tests
 * the current time against it and getNextStartDate finds its next opening, both through a new
 * GregorianCalendar in the default time zone. The weekday and the four time fields must be set
 * first, since they are dereferenced and unboxed.
 */
package com.evdeto.model.coupons;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimeFrame implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant carries the matching Calendar day number, from SUNDAY at 1 to SATURDAY at 7,
	 * so values compare directly with Calendar.DAY_OF_WEEK.
	 */
	public enum Weekday {
		SUNDAY(Calendar.SUNDAY), MONDAY(Calendar.MONDAY), TUESDAY(
				Calendar.TUESDAY), WEDNESDAY(Calendar.WEDNESDAY), THURSDAY(
				Calendar.THURSDAY), FRIDAY(Calendar.FRIDAY), SATURDAY(
				Calendar.SATURDAY);

		private final int value;

		private Weekday(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		static Weekday fromInt(int val) {
			for (Weekday curType : Weekday.values()) {
				if (curType.getValue() == val) {
					return curType;
				}
			}
			return null;
		}
	}

	private Weekday weekday;
	private Integer startHour;
	private Integer startMinute;
	private Integer endHour;
	private Integer endMinute;

	public boolean isValidNow() {
		Calendar cal = new GregorianCalendar();

		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		int curMinInDay = (cal.get(Calendar.HOUR_OF_DAY) * 60)
				+ cal.get(Calendar.MINUTE);
		int myStartMinInDay = (getStartHour() * 60) + getStartMinute();
		int myEndMinInDay = (getEndHour() * 60) + getEndMinute();

		// A time frame that ends before it starts runs on past midnight
		// into the next day. An end of 0 means it ends at midnight.
		boolean onTheNight = (myStartMinInDay > myEndMinInDay)
				&& myEndMinInDay != 0;

		boolean dayItem = (dayOfWeek == getWeekday().getValue()
				&& curMinInDay >= myStartMinInDay && (curMinInDay < myEndMinInDay || myEndMinInDay == 0 || onTheNight));
		
		//If it's the night after this time frame's day
		boolean nightItem = onTheNight && dayOfWeek == (((getWeekday().getValue()) % 7) + 1)
						&& curMinInDay < myEndMinInDay;

		return dayItem || nightItem;

	}

	public Date getNextStartDate() {

		if (isValidNow()) {
			return new Date();
		}

		Calendar cal = new GregorianCalendar();
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		if (dayOfWeek != getWeekday().getValue()) {
			// Counts the days to the frame's weekday, wrapping the week: from Tuesday (3) to
			// Friday (6) gives 3, and to Monday (2) gives (2 - 3 + 7) % 7 = 6.
			int daysLeft = (getWeekday().getValue() - dayOfWeek + 7) % 7;
			cal.add(Calendar.DAY_OF_WEEK, daysLeft);
		} else if ((cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE)
				>= (getStartHour() * 60) + getStartMinute()) {
			// Today's frame has already ended, so the next start is a week ahead.
			cal.add(Calendar.DAY_OF_WEEK, 7);
		}

		// Only the hour and minute are replaced, so the result keeps the current second and
		// millisecond.
		cal.set(Calendar.HOUR_OF_DAY, getStartHour());
		cal.set(Calendar.MINUTE, getStartMinute());

		return cal.getTime();
	}

	public Weekday getWeekday() {
		return weekday;
	}

	public void setWeekday(Weekday weekday) {
		this.weekday = weekday;
	}

	public Integer getStartHour() {
		return startHour;
	}

	public void setStartHour(Integer startHour) {
		this.startHour = startHour;
	}

	public Integer getStartMinute() {
		return startMinute;
	}

	public void setStartMinute(Integer startMinute) {
		this.startMinute = startMinute;
	}

	public Integer getEndHour() {
		return endHour;
	}

	public void setEndHour(Integer endHour) {
		this.endHour = endHour;
	}

	public Integer getEndMinute() {
		return endMinute;
	}

	public void setEndMinute(Integer endMinute) {
		this.endMinute = endMinute;
	}

}
