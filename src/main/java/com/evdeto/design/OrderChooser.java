/*
 * Compound view with a title, a content text and a drop-down arrow icon, inflated from one layout.
 * XML attributes give separate font types for the title and the content. A single colour
 * attribute, OrderChooserFilterImageColor with Grey as fallback, is used for both texts and for
 * the arrow's colour filter. The title starts with the default string, and both texts can be
 * replaced through the setters.
 */
package com.evdeto.design;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdeto.whitelabel.R;

public class OrderChooser extends RelativeLayout {

    private ImageView dropDownIv;
    private TextViewFont contentTv;
    private TextViewFont titleTv;

    public OrderChooser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public OrderChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OrderChooser(Context context) {
        super(context);
        init(context, null);
    }

    /**
     * Like setContentText, this needs init to have run outside edit mode; in the preview the text
     * fields are null.
     */
    public void setTitleText(String s) {
        titleTv.setText(s);
    }

    public void setContentText(String s) {
        contentTv.setText(s);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflation runs even in the editor preview so the layout is visible there, while lookup
        // and styling do not.
        inflate(getContext(), R.layout.order_chooser, this);

        if (!isInEditMode()) {
            dropDownIv = (ImageView) findViewById(R.id.order_chooser_down_arrow_iv);
            contentTv = (TextViewFont) findViewById(R.id.order_chooser_content);
            titleTv = (TextViewFont) findViewById(R.id.order_chooser_title);
            titleTv.setText(getResources().getString(R.string.default_str));

            if (attrs != null) {
                TypedArray a = context.getTheme().obtainStyledAttributes(
                        attrs,
                        R.styleable.OrderChooser,
                        0, 0);

                try {

                    // Both font types default to 0 when their attribute is missing.
                    int typeTitle = a.getInteger(R.styleable.OrderChooser_OrderChooserTitleFontType, 0);
                    int typeContent = a.getInteger(R.styleable.OrderChooser_OrderChooserContentFontType, 0);

                    contentTv.setTypeAndName(typeContent, 0);
                    titleTv.setTypeAndName(typeTitle, 0);

                    // The same attribute and fallback are read three times, so the title, the
                    // content and the arrow share one colour.
                    contentTv.setTextColor(a.getInteger(R.styleable.OrderChooser_OrderChooserFilterImageColor, getResources().getColor(R.color.Grey)));
                    titleTv.setTextColor(a.getInteger(R.styleable.OrderChooser_OrderChooserFilterImageColor, getResources().getColor(R.color.Grey)));

                    dropDownIv.setColorFilter(a.getInteger(R.styleable.OrderChooser_OrderChooserFilterImageColor, getResources().getColor(R.color.Grey)));
                } finally {
                    a.recycle();
                }
            }
        }
    }
}
