/*
 * A two-line button that inflates a layout holding an icon and two text lines into itself, then
 * styles them from XML attributes. init reads the text styles, font type and name, texts, text
 * colour, background colour and icon. An empty text hides its line. With an icon both lines align
 * to the start, and without one they are centred. The background colour read from XML is kept in
 * bgColor so it can be applied again later.
 */
package com.evdeto.design;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.ColorRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.R;

public class ButtonWText extends RelativeLayout {
	ImageView iv;
	TextViewFont tv, tv2;
	int bgColor;

	/**
	 * Stores c and passes it to the overridden setBackgroundColor, so c must be a colour resource
	 * id.
	 */
	public void setBGColor(int c) {
		bgColor = c;
		setBackgroundColor(bgColor);
	}

	public void setBGColorInt(int c) {
		super.setBackgroundColor(c);
	}

	public ImageView getIcon() {
		return iv;
	}

	public void showIcon() {
		iv.setVisibility(View.VISIBLE);
		tv.setGravity(Gravity.START);
		tv2.setGravity(Gravity.START);
	}

	public void hideIcon() {
		iv.setVisibility(View.GONE);
		tv.setGravity(Gravity.CENTER);
		tv2.setGravity(Gravity.CENTER);
	}

	public TextViewFont getFirstLine() {
		return tv;
	}

	public TextViewFont getSecondLine() {
		return tv2;
	}

	public ButtonWText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public ButtonWText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ButtonWText(Context context) {
		super(context);
		init(context, null);
	}

	/**
	 * Takes a colour resource id rather than a colour value and resolves it, against the theme on
	 * API 23 and later. Code that already holds a resolved colour calls super instead, as
	 * setBGColorInt and init do.
	 */
	@Override
	public void setBackgroundColor(@ColorRes int c) {
		if (Build.VERSION.SDK_INT >= 23)
			super.setBackgroundColor(getResources().getColor(c, getContext()
					.getTheme()));
		else
			super.setBackgroundColor(getResources().getColor(c));
	}

	/**
	 * Applies bgColor again as a raw colour value; after init this is the colour read from XML.
	 */
	public void setToXmlBackgroundColor() {
		super.setBackgroundColor(this.bgColor);
	}

	private void init(Context context, AttributeSet attrs) {
		inflate(getContext(), R.layout.button_2line, this);
		// The layout's button background is for its includes; this view paints its own colour.
		getChildAt(0).setBackgroundResource(0);
		// In edit mode the child views are not looked up and stay null, which is why the attribute
		// block below has the same guard.
		if (!isInEditMode()) {
			iv = (ImageView) findViewById(R.id.button_2line_iv);
			tv = (TextViewFont) findViewById(R.id.button_line2_tv_title);
			tv2 = (TextViewFont) findViewById(R.id.button_line2_tv_subtext);
		}
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.ButtonWText, 0, 0);
			try {
				if (!isInEditMode()) {

					tv.setTextAppearance(context, a.getResourceId(
							R.styleable.ButtonWText_ButtonWTextStyle,
							R.style.Title));
					tv2.setTextAppearance(context, a.getResourceId(
							R.styleable.ButtonWText_ButtonWSubTextStyle,
							R.style.Body));
					tv.setText(getResources().getString(R.string.default_str));
					tv2.setText(getResources().getString(R.string.default_str));

					int color = a
							.getInteger(
									R.styleable.ButtonWText_ButtonWTextFontType,
									Typeface.NORMAL);
					int color2 = a
							.getInteger(
									R.styleable.ButtonWText_ButtonWTextFontTypeSecondary,
									0);
					// A secondary font type of 0 counts as unset, so the second line takes the
					// first line's type; both lines share the font name index.
					if (color2 == 0) {// is default - change to first
						color2 = color;
					}
					int type = a.getInteger(
							R.styleable.ButtonWText_ButtonWTextFontName,
							0);
					tv.setTypeAndName(color, type);
					tv2.setTypeAndName(color2, type);

					String txt1 = a
							.getString(R.styleable.ButtonWText_ButtonWTextContent);
					String txt2 = a
							.getString(R.styleable.ButtonWText_ButtonWTextSubContent);

					if (Tools.isStringEmpty(txt2)) {
						tv2.setVisibility(View.GONE);
					} else {
						tv2.setVisibility(View.VISIBLE);
						tv2.setText(txt2);
					}

					// Both lines read the same colour attribute, with Grey as the fallback.
					tv2.setTextColor(a.getInteger(
							R.styleable.ButtonWText_ButtonWTextColor,
							getResources().getColor(R.color.Grey)));

					if (Tools.isStringEmpty(txt1)) {
						tv.setVisibility(View.GONE);
					} else {
						tv.setVisibility(View.VISIBLE);
						tv.setText(txt1);
					}

					tv.setTextColor(a.getInteger(
							R.styleable.ButtonWText_ButtonWTextColor,
							getResources().getColor(R.color.Grey)));

					bgColor = a.getInteger(
							R.styleable.ButtonWText_ButtonWTextBG,
							getResources().getColor(R.color.DarkGrey));

					int resId = a.getResourceId(
							R.styleable.ButtonWText_ButtonWTextIconRes, 0);
					if (resId != 0) {
						iv.setImageResource(resId);
						iv.setVisibility(View.VISIBLE);
						float dimValue = a.getDimension(
								R.styleable.ButtonWText_ButtonWTextIconSize, 0);
						// A non-zero size is applied to both width and height, so the icon is
						// square.
						if (dimValue != 0) {
							iv.getLayoutParams().width = iv.getLayoutParams().height = (int) dimValue;
							iv.requestLayout();
						}

						// The tint is applied only when the attribute is present, tested through
						// its string form. SRC_IN keeps the icon's shape and replaces its colours
						// with iconColor.
						if (!Tools.isStringEmpty(a
								.getString(R.styleable.ButtonWText_ButtonWTextIconColor))) {
							int iconColor = a
									.getColor(
											R.styleable.ButtonWText_ButtonWTextIconColor,
											Color.WHITE);
							iv.getDrawable().setColorFilter(iconColor,
									PorterDuff.Mode.SRC_IN);
						}

						tv.setGravity(Gravity.START);
						tv2.setGravity(Gravity.START);
					} else {
						iv.setVisibility(View.GONE);
						tv.setGravity(Gravity.CENTER);
						tv2.setGravity(Gravity.CENTER);
					}
					// Calls super because bgColor already holds a colour value, and the override
					// would read it as a resource id.
					super.setBackgroundColor(bgColor);

				}
			} finally {
				a.recycle();
			}
		}
	}
}
