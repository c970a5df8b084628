/*
 * Radio button for serving options that hides the standard button and draws radio_btn beside the
 * text instead. For language index 0 the drawable sits on the end side with right gravity; for
 * every other index it sits on the start side with left gravity.
 */
package com.evdeto.views.tabs.design;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.R;

public class RadioButtonServingOption extends RadioButton {
    public RadioButtonServingOption(Context context) {
        super(context);
        init();
    }

    public RadioButtonServingOption(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadioButtonServingOption(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RadioButtonServingOption(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // The empty drawable removes the built-in circle, so only the compound drawable set below
        // appears beside the text.
        this.setButtonDrawable(R.drawable.empty);
        int left=0,right=0;
        switch (Tools.getLanguageInteger()) {
            case 0:
                right = R.drawable.radio_btn;
                this.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            case 1:
                left = R.drawable.radio_btn;
                this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
            default:
                left = R.drawable.radio_btn;
                this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
        }
        // From API 17, start and end are relative and flip in right-to-left layouts; older
        // versions place the drawable on the absolute left or right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            setCompoundDrawablesRelativeWithIntrinsicBounds(left/*start*/, 0, right/*end*/, 0);
        else
            setCompoundDrawablesWithIntrinsicBounds(left, 0, right, 0);
    }

    /**
     * Two spaces on each side keep the text off the drawable.
     */
    public void setTextWithPadding(String text){
        super.setText("  " + text +"  ");
    }
}
