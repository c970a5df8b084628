/*
 * LinearLayout whose background follows its activated state, switching between the active and
 * inactive card button colours and passing the same state to each direct child so they can restyle
 * themselves.
 */
package com.evdeto.design;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.evdeto.whitelabel.R;

public class LinearLayoutColor extends LinearLayout {

    public LinearLayoutColor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LinearLayoutColor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutColor(Context context) {
        super(context);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        // The colour is read from resources on every call, and the super call runs first so this
        // view's own state is set before its children are updated.
        if (activated)
            setBackgroundColor(getContext().getResources().getColor(R.color.CardActiveButtonBG));
        else
            setBackgroundColor(getContext().getResources().getColor(R.color.CardInactiveButtonBG));

        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setActivated(activated);
        }
    }


}
