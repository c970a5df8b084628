/*
 * Composite row for one bag entry. Inflating its layout adds a SumLine for name and price, edit
 * and remove views, a validations list and an options text, and the public methods pass text and
 * color on to them. Callers wire the edit and remove views and fill the list through the getters.
 */
package com.evdeto.views.tabs.design;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evdeto.apptools.Tools;
import com.evdeto.design.TextViewFont;
import com.evdeto.whitelabel.R;

public class OrderTabBagItem extends RelativeLayout {
    public View getEdit() {
        return edit;
    }

    public View getRemove() {
        return remove;
    }

    private SumLine sumLine;
    private View edit, remove;
    private ListView validations;

    public ListView getValidations() {
        return validations;
    }

    /**
     * An empty string hides the options line so it takes no space; any other text is shown in a
     * fixed grey.
     */
    public void setOptionsText(String strOptions) {
        if (Tools.isStringEmpty(strOptions)){
            options.setVisibility(GONE);
        }
        else {
            options.setVisibility(VISIBLE);
            options.setText(strOptions);
            options.setTextColor(0xffa2a2a2);
        }
    }

    private TextViewFont options;

    /**
     * These pass through to the SumLine. setSumLinePrice lets SumLine add the currency prefix,
     * while setSumLinePriceStr shows the text as given.
     */
    public void setSumLineName(String name) {
        sumLine.updateName(name);
    }
    public void setSumLineColor(int color) {
        sumLine.setColor(color);
    }
    public void setSumLineColorDefault() {
        sumLine.setColorDefault();
    }

    public void setSumLinePrice(String price) {
        sumLine.updateSum(price);
    }     public void setSumLinePriceStr(String price) {
        sumLine.updateSumStr(price);
    }

    public OrderTabBagItem(Context context) {
        super(context);
        init();
    }

    public OrderTabBagItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public OrderTabBagItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OrderTabBagItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();

    }

    /**
     * Every constructor ends here. Outside the layout editor's preview the child references are
     * looked up after inflating; in preview they stay null.
     */
    private void init() {
        inflate(getContext(), R.layout.order_tab_bag_item, this);
        if (!isInEditMode()) {
            sumLine = (SumLine) findViewById(R.id.order_tab_bag_item_nameprice_line);
            edit = findViewById(R.id.order_tab_bag_item_edit);
            remove = findViewById(R.id.order_tab_bag_item_remove);
            validations = (ListView) findViewById(R.id.order_tab_bag_item_lv_validation);
            this.options = ((TextViewFont) this.findViewById(R.id.order_tab_bag_item_txt_options));
        }


    }
}
