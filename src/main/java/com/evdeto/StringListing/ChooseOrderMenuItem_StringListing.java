/*
 * Wraps one OrderMenuItem as a list row for picking an order item. The row is labelled with the
 * count and name and priced through OrderMenuItemLogic. A click dismisses the dialog first, then
 * hands the item to the DataRunnable by calling setData and then run. The header title is either
 * the free string or the buy string, depending on isFreeItem. The checkbox is hidden and the price
 * is shown.
 */
package com.evdeto.StringListing;

import android.app.Dialog;
import android.view.View;

import com.evdeto.adapters.StringToObjectAdapter;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.OrderFlowData;
import com.evdeto.design.TextViewFont;
import com.evdeto.logic.menu.OrderMenuItemLogic;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class ChooseOrderMenuItem_StringListing implements IStringListing {
    private StringToObjectAdapter<ChooseOrderMenuItem_StringListing> adapter;
    private OrderFlowData orderFlowData;
    private OrderMenuItem item;
    private Dialog dialog;
    private DataRunnable<OrderMenuItem> onChooseRunnable;
    private boolean isFreeItem;
    /**
     * Passed unchanged to OrderMenuItemLogic.getPrice for every price lookup.
     */
    private final String menuPosInnerId;

    public StringToObjectAdapter<ChooseOrderMenuItem_StringListing> getAdapter() {
        return adapter;
    }

    public void setAdapter(StringToObjectAdapter<ChooseOrderMenuItem_StringListing> adapter) {
        this.adapter = adapter;
    }

    /**
     * dialog must be non-null for any click. runnable must be non-null when the item is non-null.
     */
    public ChooseOrderMenuItem_StringListing(OrderMenuItem item, boolean isFreeItem, StringToObjectAdapter<ChooseOrderMenuItem_StringListing> adapter,
                                             Dialog dialog, DataRunnable<OrderMenuItem> runnable, String menuPosInnerId) {
        this.item = item;
        this.isFreeItem = isFreeItem;
        this.adapter = adapter;
        this.dialog = dialog;
        this.onChooseRunnable = runnable;
        this.menuPosInnerId = menuPosInnerId;
    }

    @Override
    public String getStringToDisplay() {
        // Returns null unless the item, its configured data and its count are all present.
        // Example: count 2 and name Soup give "2x  Soup", with two spaces after the x.
        return item != null
                && item.getConfiguredMenuItemOrderData() != null
                && item.getCount() != null
                ? String.format("%dx  %s", item.getCount(), item.getConfiguredMenuItemOrderData().getItemName()) : null;
     }

    @Override
    public void onItemClick(int pos) {
        // Dismissal happens even for a null item, and always before the runnable runs.
        dialog.dismiss();
        if(item != null){
            // The runnable receives the item through setData, so setData has to come before run.
            onChooseRunnable.setData(item);
            onChooseRunnable.run();
        }
    }

    @Override
    public boolean showCheckbox() {
        return false;
    }

    @Override
    public boolean isChecked() {
        return false;
    }

    @Override
    public void updateHeaderView(View v) {
        String contentString;
        String titleString;
        // Only the title differs between the two cases; the content is a single space in both.
        if (isFreeItem){
            titleString = AppWrapper.getAppWrapper().getResources().getString(R.string.choose_order_menu_item_free);
            contentString = " ";
        } else {
            titleString = AppWrapper.getAppWrapper().getResources().getString(R.string.choose_order_menu_item_buy);
            contentString = " ";
        }

        // v is used without a null check, so callers must pass an inflated header view.
        TextViewFont title = (TextViewFont) v.findViewById(R.id.och_title);
        title.setText(titleString);
        TextViewFont content = (TextViewFont) v.findViewById(R.id.och_content);
        content.setText(contentString);
    }

    @Override
    public boolean showAdditionalPrice() {
        return false;
    }

    @Override
    public String getPriceAddional() {
        return "";
    }

    @Override
    public boolean showPrice() {
        return true;
    }

    @Override
    public String getPrice() {
        // Returns an empty string rather than null when there is nothing to price.
        if (item == null || item.getConfiguredMenuItemOrderData() == null){
            return "";
        } else {
            double itemPrice = OrderMenuItemLogic.getInstance().getPrice(item, menuPosInnerId, true);
            // %.2f uses the default locale, so 3.5 becomes "3.50", or "3,50" where the locale uses
            // a decimal comma.
            return String.format("%.2f", itemPrice);
        }
    }

    @Override
    public boolean showExtra() {
        return false;
    }

    @Override
    public String getExtra() {
        return null;
    }

    @Override
    public boolean isOverMax() {
        return false;
    }

    @Override
    public boolean checkBoxGone() {
        return true;
    }

    @Override
    public boolean priceGone() {
        return false;
    }

    @Override
    public int getBgColor() {
        // Uses the single-argument getColor on every API level, unlike Branch_StringListing.
        return AppWrapper.getAppWrapper().getResources().getColor(R.color.LightGrey);
    }

    @Override
    public boolean isBold() {
        return false;
    }

    @Override
    public int getTextColor() {
        return AppWrapper.getAppWrapper().getResources().getColor(R.color.DarkGrey);
    }

    @Override
    public boolean isShowButtons() {
        return false;
    }

    @Override
    public boolean setColors() {
        return true;
    }
}
