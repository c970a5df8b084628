/*
 * A round item made of a title, a tinted circle background and an image. It inflates its layout
 * into itself and sets the default title text. When XML attributes are given outside edit mode, it
 * sets the title's font type, text and colour, tints the circle with the background colour and
 * shows the given drawable. Without attributes only the default text is set.
 */
package com.evdeto.design;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.R;

public class CircleWContent extends RelativeLayout {
	
	private TextViewFont tv;
	private Drawable resourceImage;
	private int bgColor;
	private ImageView circleArea;
	private ImageView iv;
	
	public TextViewFont getContent() {
		return tv;
	}
	public CircleWContent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public CircleWContent(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CircleWContent(Context context) {
		super(context);
		init(context, null);
	}
	
	private void init(Context context, AttributeSet attrs) {
		inflate(getContext(), R.layout.viral_flow_item, this);

		tv = (TextViewFont) findViewById(R.id.viral_flow_item_title);
		tv.setText(getResources().getString(R.string.default_str));
		
		tv = (TextViewFont) findViewById(R.id.viral_flow_item_title);
		tv.setText(getResources().getString(R.string.default_str));

		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.CircleWContent, 0, 0);
			try {
				if (!isInEditMode()) {

					// The font name index is fixed at 0; only the type comes from XML.
					int fontType = a.getInteger(
							R.styleable.CircleWContent_CircleWContentFontType, Typeface.NORMAL);
					tv.setTypeAndName(fontType, 0);

					String txt1 = a
							.getString(R.styleable.CircleWContent_CircleWContentTextContent);

					// An empty or missing text hides the title.
					if (Tools.isStringEmpty(txt1)) {
						tv.setVisibility(View.GONE);
					} else {
						tv.setVisibility(View.VISIBLE);
						tv.setText(txt1);
					}

					tv.setTextColor(a.getInteger(
							R.styleable.CircleWContent_CircleWContentColor,
							getResources().getColor(R.color.Grey)));

					bgColor = a.getInteger(
							R.styleable.CircleWContent_CircleWContentBG,
							getResources().getColor(R.color.DarkGrey));
					// circleArea and iv are looked up only in this branch, so they stay null when
					// there are no attributes or in edit mode.
					circleArea = (ImageView) findViewById(R.id.viral_flow_circle_bg);
					// Tints the circle image with bgColor, so the same shape can take any colour
					// from XML.
					circleArea.setColorFilter(bgColor);
					iv = (ImageView) findViewById(R.id.viral_flow_item_iv);

					resourceImage = a.getDrawable(R.styleable.CircleWContent_CircleWContentDrawable);
					iv.setImageDrawable(resourceImage);
				}
			} finally {
				a.recycle();
			}
		}
	}
	

}
