/*
 * Builds a title bar from the title_w_iv layout: a coloured view plus an ImageView, both found
 * once in init. Attributes are applied only outside edit mode and only when the view comes from
 * XML.
 */
package com.evdeto.design;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdeto.whitelabel.R;

public class TitleWImage extends RelativeLayout {



	View view ;
	ImageView iv;
	
	int height;
	
	public TitleWImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public TitleWImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TitleWImage(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {
		inflate(getContext(), R.layout.title_w_iv, this);
		
		view = findViewById(R.id.title_w_iv_view);
		iv = (ImageView) findViewById(R.id.title_w_iv_iv);

		if (attrs != null) {
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(
					attrs, R.styleable.TitleWImage, 0, 0);
			try {
				if (isInEditMode()) {

				} else {

					// Both colours fall back to R.color.Grey when their attribute is missing.
					view.setBackgroundColor(typedArray.getInteger(R.styleable.TitleWImage_TWImageFG, getResources().getColor(R.color.Grey)));
					// A missing image attribute gives null, which leaves the ImageView empty.
					iv.setImageDrawable(typedArray.getDrawable(R.styleable.TitleWImage_TWImageResource));
					iv.setBackgroundColor(typedArray.getInteger(R.styleable.TitleWImage_TWImageBG, getResources().getColor(R.color.Grey)));
					// getDimension converts a set value to pixels, e.g. 20dp at density 2 gives
					// 40. The default of 35 is returned as-is, in pixels.
					height = (int) typedArray.getDimension(R.styleable.TitleWImage_TWImageHeight, 35);
					
				}
			} finally {
				typedArray.recycle();
			}
		}

	}

}
