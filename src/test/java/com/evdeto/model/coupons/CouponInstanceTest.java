/*
 * Checks how CouponInstance decides whether it can be redeemed now and until when. A started timer
 * ends the coupon, capped by its expiry. A future begin date or closed weekly time frames report
 * the next opening through the Date passed in. Sorting puts a seen coupon first, then an expired
 * one, then open ones. Each case builds an instance from JSON through the helper, with dates as
 * epoch milliseconds offset from the current clock.
 */
package com.evdeto.model.coupons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdeto.backend.NetworkTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

/** CouponInstance's validity: timer, expiry, begin date, time frames, and the list order built on them. */
public class CouponInstanceTest {

	/**
	 * Declared long so that products such as 10 * HOUR and sums with currentTimeMillis stay in
	 * long arithmetic.
	 */
	private static final long HOUR = 3600 * 1000L;

	/** An enabled instance of a coupon whose validity is the given JSON (dates as epoch milliseconds). */
	private static CouponInstance instance(String validity, Date timerStart) {
		// Single quotes keep the JSON readable in the tests and are swapped for double quotes
		// before parsing; the tests pass the text null as validity to build a coupon whose
		// validity is null.
		CouponInstance ci = NetworkTools.Json.getObjectFromJson(("{'isEnabled':true,'coupon':{'couponValidity':" + validity + "}}")
				.replace('\'', '"'), CouponInstance.class);
		// Set after parsing, so passing null leaves an instance whose timer was never started.
		ci.setTimerStartTime(timerStart);
		return ci;
	}

	/**
	 * Absolute epoch milliseconds at an offset from now, so every date in the JSON is relative to
	 * when the test runs.
	 */
	private static long now(long plus) {
		return System.currentTimeMillis() + plus;
	}

	@Test
	public void aRunningTimerEndsTheCouponCappedByItsExpiry() {
		Date start = new Date(now(-HOUR));
		// 2 hours from a start an hour ago: valid for one more hour
		CouponInstance timer = instance("{'timerDuration':7200,'expireDate':" + now(10 * HOUR) + "}", start);
		// Trace: start is now−1h and the duration is 7200 s, so the timer ends at start+2h =
		// now+1h. That is before the expiry at now+10h, so the timer end is the result.
		assertEquals(start.getTime() + 2 * HOUR, timer.validUntil().getTime());
		assertTrue(timer.isRedeemableNow(null));
		// a timer reaching past the expiry ends at the expiry
		long soon = now(HOUR / 2);
		// Here start+2h is now+1h but the expiry is now+30min, so validUntil returns the expiry.
		assertEquals(soon, instance("{'timerDuration':7200,'expireDate':" + soon + "}", start).validUntil().getTime());
		// a timer that has run out
		CouponInstance over = instance("{'timerDuration':1800,'expireDate':" + now(10 * HOUR) + "}", start);
		// 1800 s from a start an hour ago ended half an hour ago, though the expiry is still ten
		// hours off.
		assertFalse(over.isRedeemableNow(null));
		// a timer not started (or of no length) leaves the expiry alone
		long expiry = now(5 * HOUR);
		assertEquals(expiry, instance("{'timerDuration':1800,'expireDate':" + expiry + "}", null).validUntil().getTime());
		assertEquals(expiry, instance("{'timerDuration':0,'expireDate':" + expiry + "}", start).validUntil().getTime());
		// no end at all
		assertNull(instance("{}", start).validUntil());
		assertTrue(instance("{}", start).isRedeemableNow(null));
	}

	@Test
	public void anExpiredDisabledOrBareCouponIsNotRedeemable() {
		assertFalse(instance("{'expireDate':" + now(-1000) + "}", null).isRedeemableNow(null));
		CouponInstance disabled = instance("{}", null);
		disabled.setIsEnabled(false);
		assertFalse(disabled.isRedeemableNow(null));
		CouponInstance noValidity = instance("null", null);
		assertFalse(noValidity.isRedeemableNow(null));
		// Removing the coupon itself must still give false and a null end rather than an
		// exception.
		noValidity.setCoupon(null);
		assertFalse(noValidity.isRedeemableNow(null));
		assertNull(noValidity.validUntil());
	}

	@Test
	public void aFutureBeginDateTellsWhenTheCouponOpens() {
		long begin = now(3 * HOUR);
		// Starts at epoch 0; isRedeemableNow overwrites it with the begin date when the coupon is
		// not yet open, which the next assertion checks.
		Date next = new Date(0);
		assertFalse(instance("{'beginDate':" + begin + "}", null).isRedeemableNow(next));
		assertEquals(begin, next.getTime());
		assertTrue(instance("{'beginDate':" + now(-HOUR) + "}", null).isRedeemableNow(null));
	}

	private static TimeFrame frame(int calendarDay, int startHour, int endHour) {
		TimeFrame frame = new TimeFrame();
		// Picks the Weekday whose getValue matches a Calendar DAY_OF_WEEK number; if none matches,
		// the frame's weekday stays unset.
		for (TimeFrame.Weekday day : TimeFrame.Weekday.values()) {
			if (day.getValue() == calendarDay) {
				frame.setWeekday(day);
			}
		}
		frame.setStartHour(startHour);
		frame.setStartMinute(0);
		frame.setEndHour(endHour);
		frame.setEndMinute(0);
		return frame;
	}

	@Test
	public void closedTimeFramesTellTheEarliestNextStart() {
		// Calendar weekdays run 1 to 7, and x % 7 + 1 wraps 7 to 1: with today 7, tomorrow is 1
		// and the day after is 2.
		int today = new GregorianCalendar().get(Calendar.DAY_OF_WEEK);
		int tomorrow = today % 7 + 1, afterTomorrow = tomorrow % 7 + 1;
		CouponInstance ci = instance("{'timeFrames':[]}", null);
		// The frames list is changed in place below, and isRedeemableNow sees those additions.
		List<TimeFrame> frames = ci.getCoupon().getCouponValidity().getTimeFrames();
		assertTrue("no frames: always open", ci.isRedeemableNow(null));
		frames.addAll(Arrays.asList(frame(afterTomorrow, 8, 9), frame(tomorrow, 10, 11)));
		Date next = new Date(0);
		// Both frames are closed today, so the earliest next start is tomorrow at 10:00, ahead of
		// the frame after tomorrow even though its hour of 8 is smaller.
		assertFalse(ci.isRedeemableNow(next));
		Calendar opens = new GregorianCalendar();
		opens.setTime(next);
		assertEquals(tomorrow, opens.get(Calendar.DAY_OF_WEEK));
		assertEquals(10, opens.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, opens.get(Calendar.MINUTE));
		// one open frame (all of today) is enough
		frames.add(frame(today, 0, 0));
		assertTrue(ci.isRedeemableNow(null));
	}

	@Test
	public void theListShowsSeenThenClosedThenLaterEndingCoupons() {
		CouponInstance seen = instance("{'expireDate':" + now(HOUR) + "}", null);
		seen.setFirstSeenDate(new Date());
		CouponInstance closed = instance("{'expireDate':" + now(-HOUR) + "}", null);
		CouponInstance endsLate = instance("{'expireDate':" + now(9 * HOUR) + "}", null);
		CouponInstance endsSoon = instance("{'expireDate':" + now(2 * HOUR) + "}", null);
		CouponInstance noEnd = instance("{}", null);
		List<CouponInstance> list = new ArrayList<CouponInstance>(Arrays.asList(endsSoon, noEnd, closed, endsLate, seen));
		Collections.sort(list);
		// Expected order: the seen one first, then the expired one, then the one with no end, then
		// the open ones with an end from the later expiry to the sooner.
		assertEquals(Arrays.asList(seen, closed, noEnd, endsLate, endsSoon), list);
	}
}
