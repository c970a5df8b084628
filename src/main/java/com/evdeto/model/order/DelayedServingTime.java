/*
 * Serializable wrapper around a DayHourMin whose toString renders its hour and minute as a 12-hour
 * clock text with lowercase am/pm.
 */
package com.evdeto.model.order;

import com.evdeto.model.DayHourMin;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DelayedServingTime implements Serializable {

	private static final long serialVersionUID = 1L;

	private DayHourMin time;

	public DelayedServingTime() {
	}

	public DelayedServingTime(DayHourMin time) {
		this.time = time;
	}

	public DayHourMin getTime() {
		return time;
	}

	public void setTime(DayHourMin time) {
		this.time = time;
	}

	/**
	 * Uses today's date from Calendar with only hour and minute replaced, then formats as "hh:mm
	 * a". For example, hour 14 and minute 5 give "02:05 pm".
	 */
	@Override
	public String toString() {
		String ret;
		
		int hour = 0;
		
		// A null hour or minute falls back to 0, so a time with neither set renders as "12:00 am".
		if (time.getHour() != null) {
			hour = time.getHour();
		}
		
		int minute = 0;
		
		if (time.getMinute() != null) {
			minute = time.getMinute();
		}
		
		// SimpleDateFormat follows the default locale, so the am/pm marker text depends on it.
		DateFormat dateFormat = new SimpleDateFormat("hh:mm a");
		
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		
		ret = dateFormat.format(cal.getTime());
		
		// Only the literal markers "AM" and "PM" are lowercased.
		ret = ret.replace("AM", "am").replace("PM", "pm");
		
		return ret;
	}
	
	
}
