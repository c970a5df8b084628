/*
 * Custom tooltip view: a RelativeLayout that inflates its own layout of a text card plus four
 * triangle arrows, reads background color, text color, text and arrow direction from XML
 * attributes, and pushes them onto the inflated children through its setters. Every setter looks
 * up children by id, so it only works after init has inflated the layout, which each constructor
 * does first. Outside the layout editor, init then applies all four values in one pass.
 */
package com.evdeto.design;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdeto.whitelabel.R;

public class Tooltip extends RelativeLayout
{
	/**
	 * Colors are packed ARGB ints; the background color goes both to the card and, as a color
	 * filter, to all four arrows.
	 */
	private int		bgColor;
	private int		textColor;
	private String	text;

	// the direction of the arrow: 0 top, 1 bottom, 2 left, 3 right
	private int		dircetion;

	// GETTERS AND SETTERS //
	public void setBgColor(int bgColor)
	{
		this.bgColor = bgColor;

		((ImageView) findViewById(R.id.tooltip_triangle_left)).setColorFilter(bgColor);
		((ImageView) findViewById(R.id.tooltip_triangle_right)).setColorFilter(bgColor);
		((ImageView) findViewById(R.id.tooltip_triangle_top)).setColorFilter(bgColor);
		((ImageView) findViewById(R.id.tooltip_triangle_bottom)).setColorFilter(bgColor);

		((CardView) findViewById(R.id.tooltip_text_area)).setCardBackgroundColor(bgColor);

	}

	public void setTextColor(int textColor)
	{
		this.textColor = textColor;
		((TextViewFont) findViewById(R.id.tooltip_text)).setTextColor(textColor);
	}

	public void setText(String text)
	{
		this.text = text;
		((TextViewFont) findViewById(R.id.tooltip_text)).setText(text);

	}

	public void setDircetion(int dircetion)
	{
		this.dircetion = dircetion;

		// hide all arrows
		findViewById(R.id.tooltip_triangle_left).setVisibility(View.INVISIBLE);
		findViewById(R.id.tooltip_triangle_right).setVisibility(View.INVISIBLE);
		findViewById(R.id.tooltip_triangle_top).setVisibility(View.INVISIBLE);
		findViewById(R.id.tooltip_triangle_bottom).setVisibility(View.INVISIBLE);

		// Values outside 0 to 3 match no case, so every arrow stays hidden; for example, direction
		// 4 shows a bare card.
		switch (dircetion)
		{
		case 0:
			findViewById(R.id.tooltip_triangle_top).setVisibility(View.VISIBLE);
			break;
		case 1:
			findViewById(R.id.tooltip_triangle_bottom).setVisibility(View.VISIBLE);
			break;
		case 2:
			findViewById(R.id.tooltip_triangle_left).setVisibility(View.VISIBLE);
			break;
		case 3:
			findViewById(R.id.tooltip_triangle_right).setVisibility(View.VISIBLE);
			break;
		}
	}

	// END -GETTERS AND SETTERS //

	public Tooltip(Context context)
	{
		super(context);
		init(null);
	}

	public Tooltip(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}

	public Tooltip(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public Tooltip(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init(attrs);
	}

	private void init(AttributeSet attrs)
	{
		// The layout is inflated into this view itself, which the later findViewById calls rely
		// on.
		inflate(getContext(), R.layout.tooltip, this);

		if (attrs != null)
		{
			// Attributes are read only when the view comes from XML. A view built in code keeps
			// the field defaults (0 for both colors, null text, direction 0), and the setters
			// below still apply them.
			TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.Tooltip, 0, 0);

			try
			{
				TypedValue value = new TypedValue();

				// Missing attributes fall back to the DarkGrey resource for the background, white
				// for the text and 0 (top arrow) for the direction.
				bgColor = typedArray.getInteger(R.styleable.Tooltip_TooltipBackground, getResources().getColor(R.color.DarkGrey));
				textColor = typedArray.getInteger(R.styleable.Tooltip_TooltipTextColor, Color.WHITE);
				text = typedArray.getString(R.styleable.Tooltip_TooltipText);
				dircetion = typedArray.getInteger(R.styleable.Tooltip_TooltipDirection, 0);

			} finally
			{
				// Recycling in finally returns the TypedArray even if a read throws.
				typedArray.recycle();
			}

		}

		// In the layout editor the setters are skipped and the preview shows the layout as
		// inflated.
		if (!isInEditMode())
		{
			// Each setter changes a different property of its children, so these four calls can
			// run in any order.
			setDircetion(dircetion);
			setText(text);
			setTextColor(textColor);
			setBgColor(bgColor);
		}

	}

}
