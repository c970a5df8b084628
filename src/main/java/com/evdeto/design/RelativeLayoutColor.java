/*
 * Colours a RelativeLayout as an active or inactive card button whenever its activated state is
 * set, and passes the same state to each direct child. Children that override setActivated can
 * then restyle themselves to match.
 */
package com.evdeto.design;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evdeto.whitelabel.R;

public class RelativeLayoutColor extends RelativeLayout {

	public RelativeLayoutColor(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
	}

	public RelativeLayoutColor(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeLayoutColor(final Context context) {
		super(context);
	}

	@Override
	public void setActivated(final boolean activated) {
		super.setActivated(activated);
		if (activated) {
			this.setBackgroundColor(getContext().getResources().getColor(R.color.CardActiveButtonBG));
		} else {
			this.setBackgroundColor(getContext().getResources().getColor(R.color.CardInactiveButtonBG));
		}
		// Only direct children are called. Deeper views get the state only if a child passes it on
		// in turn.
		for (int i = 0; i < this.getChildCount(); i++) {
			this.getChildAt(i).setActivated(activated);
		}
	}

}
