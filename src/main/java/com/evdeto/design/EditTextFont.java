/*
 * An EditText that takes one of three bundled typefaces and a cursor setting from XML attributes.
 * When Back is released it can run a given action before the input method handles the key. The
 * typefaces are loaded from assets once and cached in static fields that every instance shares.
 */
package com.evdeto.design;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.evdeto.whitelabel.R;

public class EditTextFont extends EditText {

	private int mType;
	private boolean mCursor;
	private OnBackPressedInterface mActionToBack = null;

	public EditTextFont(Context context) {
		super(context);
		init(context, null);
	}

	public EditTextFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public EditTextFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public OnBackPressedInterface getActionToBack() {
		return mActionToBack;
	}

	public void setActionToBack(OnBackPressedInterface mActionToBack) {
		this.mActionToBack = mActionToBack;
	}

	private void init(Context context, AttributeSet attrs) {
		// loads custom styles
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.EditTextFont, 0, 0);
			try {
				mType = a.getInteger(R.styleable.EditTextFont_ETfontType, 0);
				mCursor = a.getBoolean(R.styleable.EditTextFont_withCursor,
						true);
			} finally {
				a.recycle();
			}
		}

		// Without attributes mType stays 0 and mCursor stays false, so a view built in code gets
		// the light face and a hidden cursor.
		if (!isInEditMode()) {

			// Each face is read from assets only if no earlier instance has loaded it.
			if (lightTf == null)
				lightTf = Typeface.createFromAsset(getContext().getAssets(),
						"fonts/almoni-dl-aaa-light.otf");
			if (regularTf == null)
				regularTf = Typeface.createFromAsset(getContext().getAssets(),
						"fonts/almoni-dl-aaa-regular.otf");
			if (boldTf == null)
				boldTf = Typeface.createFromAsset(getContext().getAssets(),
						"fonts/almoni-dl-aaa-bold.otf");

			setCursorVisible(mCursor);

			// 0 = light, 1 = regular, 2 = bold
			switch (mType) {
			// Values other than 0, 1 and 2 match no case and keep the default typeface.
			case 0:
				setTypeface(lightTf);
				break;
			case 1:
				setTypeface(regularTf);
				break;
			case 2:
				setTypeface(boldTf);
				break;
			}

		}
	}

	/**
	 * Shared by every instance in the process; these stay null until the first init outside edit
	 * mode.
	 */
	static Typeface lightTf, regularTf, boldTf;

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_UP)) {
			// When an action is set, releasing Back runs it and returns false, so the event is not
			// consumed. Otherwise the default pre-IME handling applies.
			if (mActionToBack != null) {
				mActionToBack.action();
				return false;
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
