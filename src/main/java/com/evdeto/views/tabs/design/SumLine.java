/*
 * Two-column line holding a name text and a sum text, inflated from its layout. Callers set texts,
 * color and size through it; updateSum adds the currency symbol, while updateSumStr shows the text
 * unchanged.
 */
package com.evdeto.views.tabs.design;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evdeto.apptools.Tools;
import com.evdeto.design.TextViewFont;
import com.evdeto.whitelabel.R;

public class SumLine extends RelativeLayout {
    private TextViewFont name,sum;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SumLine(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SumLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SumLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SumLine(Context context) {
        super(context);
        init();
    }

    /**
     * Name and sum always share a color; setColorDefault resets both to black.
     */
    public void setColor(int color){
        name.setTextColor(color);
        sum.setTextColor(color);
    }

    public TextViewFont getName() {
        return name;
    }

    public TextViewFont getSum() {
        return sum;
    }

    public void updateName(String text){
        getName().setText(text);
    }

    /**
     * For example, "12.00" shows as the currency string from Tools followed directly by "12.00",
     * with no space added.
     */
    public void updateSum(String value){
        getSum().setText(Tools.getCurrency() + value);
    }
    public void updateSumStr(String value){
        getSum().setText(value);
    }



    /**
     * Applies the same size to both texts, so the two columns match.
     */
    public void setTextSize(int sp){
        getSum().setTextSize(sp);
        getName().setTextSize(sp);
    }

    /**
     * In the layout editor preview the text references stay null, so the setters depend on running
     * inside the app.
     */
    private void init() {
        inflate(getContext(), R.layout.order_tab_bag_sum_line, this);
        if (!isInEditMode()) {
            this.name = (TextViewFont)this.findViewById(R.id.order_tab_bag_sum_line_name);
            this.sum = (TextViewFont)this.findViewById(R.id.order_tab_bag_sum_line_sum);
        }
    }

    public void setColorDefault() {
        name.setTextColor(Color.BLACK);
        sum.setTextColor(Color.BLACK);
    }
}
