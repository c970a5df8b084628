/*
 * Contract for one row of a string list. It covers the text, optional price, extra and checkbox
 * content with visibility flags, colours and boldness, a hook to fill a header view, and a click
 * handler.
 */
package com.evdeto.StringListing;

import android.view.View;

public interface IStringListing {
    public String getStringToDisplay();
    public String getExtra();
    public String getPriceAddional();
    public String getPrice();
    public void updateHeaderView(View headerView);
    public boolean showPrice();
    public boolean showCheckbox();
    public boolean showExtra();
    public boolean showAdditionalPrice();
    public boolean isChecked();
    public boolean priceGone();
    public boolean checkBoxGone();
    public boolean isOverMax();
    public int getBgColor();
    public boolean isBold();
    public int getTextColor();
    /**
     * Receives the clicked row position; the Branch and Ingredient listings pass it on to the
     * adapter's notifyDataSetChanged.
     */
    public void onItemClick(int position);
    public boolean isShowButtons();
    public boolean setColors();
}
