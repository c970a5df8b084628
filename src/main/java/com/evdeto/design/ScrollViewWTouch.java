/*
 * A ScrollView that never takes touch events away from its children, while still letting its own
 * touch handling see gesture starts and cancels. onInterceptTouchEvent returns false for every
 * action. It hands DOWN and CANCEL to the ScrollView's own onTouchEvent directly, and the rest
 * only reach it when no child consumes them.
 */
package com.evdeto.design;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.evdeto.apptools.Tools;

public class ScrollViewWTouch extends ScrollView {

	public ScrollViewWTouch(Context context) {
		super(context);
	}
	
	public ScrollViewWTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollViewWTouch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				Tools.Log(
						"VerticalScrollview",
						"onInterceptTouchEvent: DOWN super false");
				// Calls ScrollView's handler, not this class's override, so the scroll view sees
				// the gesture start without this method logging twice.
				super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// MOVE is not forwarded, so drags over a child that consumes touches do not scroll
				// this view.
				break;
			case MotionEvent.ACTION_UP:
				Tools.Log(
						"VerticalScrollview",
						"onInterceptTouchEvent: UP super false");
				break;
			case MotionEvent.ACTION_CANCEL:
				Tools.Log(
						"VerticalScrollview",
						"onInterceptTouchEvent: CANCEL super false");
				// Passing CANCEL through resets the scroll view's own gesture state.
				super.onTouchEvent(event);
				break;
	
			default:
				Tools.Log(
						"VerticalScrollview",
						"onInterceptTouchEvent: " + action);
		}
		return false;
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Lets ScrollView scroll and fling as normal. Its return value is ignored.
		super.onTouchEvent(event);
		int action = event.getAction();
		Tools.Log(
				"VerticalScrollview",
				"onTouchEvent. action: " + action);
		// the event is always reported as consumed
		return true;
	}

	
	
}
