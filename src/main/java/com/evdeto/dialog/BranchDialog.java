/*
 * Dialog that lists branches for an order and shows either a titled header or no header, placed
 * below a given vertical offset. The constructor wraps each branch in a Branch_StringListing that
 * keeps a reference to this dialog, builds one shared StringToObjectAdapter and hands it back to
 * each listing, then wires up the list. show and cancel do nothing while the hosting activity is
 * finishing or destroyed.
 */
package com.evdeto.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.evdeto.StringListing.Branch_StringListing;
import com.evdeto.adapters.StringToObjectAdapter;
import com.evdeto.design.TextViewFont;
import com.evdeto.model.Branch;
import com.evdeto.model.order.Order;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;

public class BranchDialog extends Dialog {
    AppCompatActivity context;
    /**
     * Pixel distance from the top of the screen that show uses to place the untitled dialog.
     */
    private int offsetFromY;
    private boolean useTitle;

    public boolean getUseTitle() {
        return useTitle;
    }

    public BranchDialog(final AppCompatActivity context, int theme, ArrayList<Branch> branches, Order order, int offsetFromY, boolean useTitle, Branch selectedBranch) {
        super(context, theme);
        this.context = context;
        this.offsetFromY = offsetFromY;
        this.useTitle = useTitle;

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        setContentView(R.layout.order_compenent_dialog);

        ListView lv = (ListView) findViewById(R.id.order_component_dialog_lv);

        ArrayList<Branch_StringListing> oco = new ArrayList<Branch_StringListing>();

        for (Branch branch : branches) {
            // Listings are built before the adapter exists, so the adapter is attached to them in
            // the loop below.
            oco.add(new Branch_StringListing(order, branch, null, this));
        }

        final StringToObjectAdapter<Branch_StringListing> listingAdapter = new StringToObjectAdapter<Branch_StringListing>(context, R.layout.order_component_wcb_line, oco, lv, null);

        for (Branch_StringListing so_sl : oco) {
            so_sl.setAdapter(listingAdapter);
        }

        if (useTitle) {
            View headerView = findViewById(R.id.order_component_dialog_title);
            TextViewFont title = (TextViewFont) headerView.findViewById(R.id.och_title);
            if (selectedBranch != null)
                title.setText(selectedBranch.getName());
            else
                title.setText(headerView.getResources().getString(R.string.order_choose_between_close_branches));
            TextViewFont content = (TextViewFont) headerView.findViewById(R.id.och_content);
            content.setVisibility(View.GONE);

            listingAdapter.setHeaderView(headerView);
        }

        lv.setAdapter(listingAdapter);
        lv.setOnItemClickListener(listingAdapter);

        View buttonsView = findViewById(R.id.order_component_dialog_buttons);
        // Button visibility comes from the first listing only, so branches must not be empty or
        // get(0) throws.
        if (oco.get(0).isShowButtons())
            buttonsView.setVisibility(View.VISIBLE);
        else
            buttonsView.setVisibility(View.GONE);
    }

    /**
     * Changing this after construction only affects positioning in show, because the header was
     * already set up by the constructor.
     */
    public void useTitle(boolean useTitle) {
        this.useTitle = useTitle;
    }

    @SuppressLint("NewApi")
    @Override
    public void show() {
        // Untitled dialogs span the display width, start at offsetFromY and fill the rest of the
        // height. For example, a 1920-pixel-tall display with an offset of 300 gives a height of
        // 1620.
        if (!useTitle) {
            WindowManager.LayoutParams wmlp = getWindow().getAttributes();

            wmlp.gravity = Gravity.NO_GRAVITY;
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int width;
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= 13) {
                display.getSize(size);
                width = size.x; // For API 13 and above versions
            } else {
                width = display.getWidth(); // deprecated
            }
            wmlp.width = width;
            wmlp.y = offsetFromY;
            wmlp.height = size.y - offsetFromY;
        }

        // isDestroyed exists only from API 17, so older versions check only isFinishing; a second
        // show while the dialog is visible is ignored.
        if (isShowing() || context.isFinishing() || (Build.VERSION.SDK_INT >= 17 && context.isDestroyed()))
            return;

        super.show();
    }

    @SuppressLint("NewApi")
    @Override
    public void cancel() {
        // cancel mirrors show: it is ignored when the dialog is not visible or the activity is
        // finishing or destroyed.
        if (!isShowing() || context.isFinishing() || (Build.VERSION.SDK_INT >= 17 && context.isDestroyed()))
            return;

        super.cancel();
    }

}
