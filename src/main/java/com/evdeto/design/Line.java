/*
 * Thin horizontal divider view filled with a single background colour. The colour comes from the
 * LineColorBG attribute when it is given in XML and otherwise from the TabBG resource colour, and
 * measuring fixes the height at one density-independent pixel.
 */
package com.evdeto.design;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.evdeto.whitelabel.R;

public class Line extends View {

    /**
     * Holds the colour only until init replaces it; in the editor preview no background is set at
     * all.
     */
    int bgColor = 0x000000;

    public Line(Context context) {
        super(context);
        init(context, null);
    }

    public Line(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public Line(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (!isInEditMode()) {
            bgColor = getResources().getColor(R.color.TabBG);
            if (attrs != null) {
                TypedArray a = context.getTheme().obtainStyledAttributes(
                        attrs,
                        R.styleable.Line,
                        0, 0);
                try {
                    // getInteger reads the raw colour int and falls back to TabBG when the
                    // attribute is missing; the finally block returns the TypedArray even if
                    // reading throws.
                    bgColor = a.getInteger(R.styleable.Line_LineColorBG, getResources().getColor(R.color.TabBG));

                } finally {
                    a.recycle();
                }
            }
            setBackgroundColor(bgColor);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Converts 1 dp to pixels for the current density, e.g. 3 px at 480 dpi, while 240 dpi
        // gives 1.5, which the int cast truncates to 1.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
        this.setMeasuredDimension(widthMeasureSpec, (int) px);
    }
}
