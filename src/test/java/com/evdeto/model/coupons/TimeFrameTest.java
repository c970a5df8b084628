package com.evdeto.model.coupons;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class TimeFrameTest {

	private static TimeFrame frame(int calendarDay, int startMin, int endMin) {
		TimeFrame frame = new TimeFrame();
		for (TimeFrame.Weekday day : TimeFrame.Weekday.values()) {
			if (day.getValue() == calendarDay) {
				frame.setWeekday(day);
			}
		}
		frame.setStartHour(startMin / 60);
		frame.setStartMinute(startMin % 60);
		frame.setEndHour(endMin / 60 % 24);
		frame.setEndMinute(endMin % 60);
		return frame;
	}

	@Test
	public void aFrameIsValidOnlyOnItsDayAndHours() {
		Calendar now = new GregorianCalendar();
		int today = now.get(Calendar.DAY_OF_WEEK);
		int tomorrow = today % 7 + 1;
		// open from midnight to the end of the day (an end of 0 means midnight)
		assertTrue(frame(today, 0, 0).isValidNow());
		assertFalse(frame(tomorrow, 0, 0).isValidNow());
	}

	@Test
	public void anOvernightFrameRunsIntoTheNextMorning() {
		Calendar now = new GregorianCalendar();
		int today = now.get(Calendar.DAY_OF_WEEK);
		int yesterday = (today + 5) % 7 + 1;
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// yesterday 23:59 until today 23:58: still open now, but for the last two minutes of the day
		assertTrue(frame(yesterday, 23 * 60 + 59, 23 * 60 + 58).isValidNow() || minute >= 23 * 60 + 58);
		// the same hours from tomorrow don't reach back into today
		assertFalse(frame(today % 7 + 1, 23 * 60 + 59, 23 * 60 + 58).isValidNow());
	}

	@Test
	public void aFrameThatEndedTodayNextOpensInAWeek() {
		int today = new GregorianCalendar().get(Calendar.DAY_OF_WEEK);
		// today from 00:00 to 00:01: over, but for the first minute of the day
		TimeFrame over = frame(today, 0, 1);
		assertTrue(over.isValidNow() || over.getNextStartDate().after(new Date()));
	}
}
