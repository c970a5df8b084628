/*
 * Compound view. Each constructor runs init, which makes this LinearLayout vertical, inflates its
 * layout into it and keeps the two text views, which callers fill through the getters.
 */
package com.evdeto.views.tabs.design;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evdeto.design.TextViewFont;
import com.evdeto.whitelabel.R;

/**
 * One counter of UserStaticsPanelView: a number over its label (visits, shares or donations).
 */
public class UserStaticsElement extends LinearLayout
{
    private TextViewFont number;
    private TextViewFont text;

    public UserStaticsElement(Context context)
    {
        super(context);
        init();
    }

    public UserStaticsElement(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public UserStaticsElement(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        setOrientation(VERTICAL);
        // Inflating with this as root attaches the layout's children here, so the findViewById
        // calls after it can find them. They must come after the inflate.
        inflate(this.getContext(), R.layout.user_statics_element, this);
        number = (TextViewFont) findViewById(R.id.user_statics_element_number);
        text = (TextViewFont) findViewById(R.id.user_statics_element_text);
    }

    /**
     * Returns the view itself, so callers set the number's text, style or visibility directly.
     */
    public TextViewFont getNumber()
    {
        return number;
    }

    public TextViewFont getText()
    {
        return text;
    }
}
