/*
 * Adapts one Branch to the IStringListing row contract so a StringToObjectAdapter can list
 * branches, typically inside a BranchDialog. The row text is the branch name, and the extra text
 * is a status string chosen from the open flag, the distance and the radius. Bold marks branches
 * that are open and within their radius. A click writes the branch id into the held Order and the
 * AppWrapper current order, refreshes the adapter at that position, then cancels the dialog if it
 * is showing. Price, additional price and checkbox are all hidden.
 */
package com.evdeto.StringListing;

import android.os.Build;
import android.view.View;

import com.evdeto.adapters.StringToObjectAdapter;
import com.evdeto.apptools.Tools;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.BranchDialog;
import com.evdeto.model.Branch;
import com.evdeto.model.order.Order;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class Branch_StringListing implements IStringListing {
    /**
     * Used only to tag the position log in onItemClick.
     */
    private static String TAG = Branch_StringListing.class.getSimpleName();

    private StringToObjectAdapter<Branch_StringListing> adapter;
    private Branch branch;
    private Order order;
    private BranchDialog dialog;

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public StringToObjectAdapter<Branch_StringListing> getAdapter() {
        return adapter;
    }

    public void setAdapter(StringToObjectAdapter<Branch_StringListing> adapter) {
        this.adapter = adapter;
    }

    /**
     * adapter must be non-null because onItemClick calls it unconditionally. order must be
     * non-null whenever branch is. branch and dialog may be null.
     */
    public Branch_StringListing(Order order, Branch branch, StringToObjectAdapter<Branch_StringListing> adapter, BranchDialog dialog) {
        this.order = order;
        this.adapter = adapter;
        this.branch = branch;
        this.dialog = dialog;
    }

    @Override
    public String getStringToDisplay() {
        return branch != null ? branch.getName() : null;
    }

    @Override
    public void onItemClick(int pos) {
        Tools.Log(TAG, "position:" + pos);

        // With a null branch no id is written, but the row is still refreshed and the dialog still
        // closed.
        if (branch != null){
            order.setBranchId(branch.getId());
            // The id is stored twice: on the order held here and on the application-wide current
            // order.
            AppWrapper.getAppWrapper().setBranchIdToCurrentOrder(branch.getId());
        }

        // Refreshes after the id change and before the dialog is cancelled.
        adapter.notifyDataSetChanged(pos);

        // The isShowing check keeps an already closed dialog from being cancelled again.
        if (dialog != null && dialog.isShowing()){
            dialog.cancel();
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
        // Fills the header only when a dialog exists, it uses a title and a view is given. The
        // title becomes the branch name and the content line is hidden.
        if (dialog != null
                && dialog.getUseTitle()
                && v != null)
        {
            TextViewFont title = (TextViewFont) v.findViewById(R.id.och_title);
            title.setText(branch.getName());

            TextViewFont content = (TextViewFont) v.findViewById(R.id.och_content);
            content.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean showPrice() {
        return false;
    }

    @Override
    public String getPrice() {
        return null;
    }

    @Override
    public boolean showExtra() {
        return true;
    }

    @Override
    public String getExtra() {
        // Checks run in a fixed order. An unknown or false open flag means closed, whatever the
        // distance. A missing distance means no GPS. Below 100.0 means here, below the radius
        // means open, and anything else is far away. Example: open, distance 250, radius 500 gives
        // order_distance_open. Because the fixed 100.0 test comes first, distance 80 with radius
        // 50 gives order_distance_here.
        if (branch.getIsOpen() == null
                || !branch.getIsOpen())
            return AppWrapper.getAppWrapper().getResources().getString(R.string.order_distance_closed);
        else if (branch.getDistanceToBranch() == null)
            return AppWrapper.getAppWrapper().getResources().getString(R.string.order_distance_no_gps);
        else if (branch.getDistanceToBranch() < 100.0)
            return AppWrapper.getAppWrapper().getResources().getString(R.string.order_distance_here);
        else if (branch.getDistanceToBranch() < branch.getRadiusInMeters())
            return AppWrapper.getAppWrapper().getResources().getString(R.string.order_distance_open);
        else
            return AppWrapper.getAppWrapper().getResources().getString(R.string.order_distance_faraway);
    }

    @Override
    public boolean showAdditionalPrice() {
        return false;
    }

    @Override
    public String getPriceAddional() {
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
        return true;
    }

    @Override
    public int getBgColor() {
        // On API 23 and later the theme-aware getColor overload is used; older versions fall back
        // to the single-argument form.
        return (Build.VERSION.SDK_INT >= 23) ?
                AppWrapper.getAppWrapper().getResources().getColor(R.color.LightGrey, AppWrapper.getAppWrapper().getTheme()) :
                AppWrapper.getAppWrapper().getResources().getColor(R.color.LightGrey);
    }

    @Override
    public boolean isBold() {
        // Bold follows the same open-and-within-radius rule as getExtra but has no 100.0 shortcut.
        // Distance 80 with radius 50 reads "here" yet is not bold.
        return branch.getIsOpen() != null
                && branch.getIsOpen()
                && branch.getDistanceToBranch() != null
                && branch.getDistanceToBranch() < branch.getRadiusInMeters();
    }

    @Override
    public int getTextColor() {
        // Same API-level split as getBgColor, using DarkGrey.
        return (Build.VERSION.SDK_INT >= 23) ?
                AppWrapper.getAppWrapper().getResources().getColor(R.color.DarkGrey, AppWrapper.getAppWrapper().getTheme()) :
                AppWrapper.getAppWrapper().getResources().getColor(R.color.DarkGrey);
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
