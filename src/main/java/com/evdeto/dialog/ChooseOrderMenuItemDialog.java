/*
 * Full-screen dialog that lets the user pick a menu item for an order. Each row listing gets the
 * free-item flag, the choice callback and the menu position id from the order flow data. Rows are
 * built first and given the shared adapter afterwards. The header is reduced to a full-width
 * title, the button row is hidden, and a layout listener caps the content height. show and cancel
 * do nothing while the hosting activity is finishing or destroyed.
 */
package com.evdeto.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import com.evdeto.StringListing.ChooseOrderMenuItem_StringListing;
import com.evdeto.adapters.StringToObjectAdapter;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.OrderFlowData;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.List;

public class ChooseOrderMenuItemDialog extends Dialog {
    AppCompatActivity context;
    List<OrderMenuItem> itemsList;
    DataRunnable<OrderMenuItem> onChooseRunnable;
    View contentView, headerView;
    StringToObjectAdapter<ChooseOrderMenuItem_StringListing> listingAdapter;

    public ChooseOrderMenuItemDialog(final AppCompatActivity context, final int theme, List<OrderMenuItem> itemsList, boolean isFreeItem,
                                     final DataRunnable<OrderMenuItem> onChooseRunnable, final OrderFlowData orderFlowData) {
        super(context, theme);
        this.context = context;
        this.itemsList = itemsList;
        this.onChooseRunnable = onChooseRunnable;

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setContentView(R.layout.order_compenent_dialog);

        contentView = findViewById(R.id.order_component_dialog_main);
        // The listener is registered on contentView, so its view and contentView are the same, and
        // it rechecks the height after every layout.
        contentView.addOnLayoutChangeListener(new VerifyMaxHeight());

        ListView lv = (ListView) findViewById(R.id.order_component_dialog_lv);

        ArrayList<ChooseOrderMenuItem_StringListing> comiSLs = new ArrayList<>();

        for (OrderMenuItem omi : itemsList) {
            // listingAdapter is still null here during construction, so each listing gets the real
            // adapter in the loop after the adapter is created.
            comiSLs.add(new ChooseOrderMenuItem_StringListing(omi, isFreeItem, listingAdapter, this, onChooseRunnable, orderFlowData.getMenuPosInnerId()));
        }

        listingAdapter = new StringToObjectAdapter<>(context, R.layout.order_component_wcb_line, comiSLs, lv, null, true);

        for (ChooseOrderMenuItem_StringListing ocoSL : comiSLs) ocoSL.setAdapter(listingAdapter);

        headerView = findViewById(R.id.order_component_dialog_title);

        View och_iv = findViewById(R.id.och_iv);
        View och_content = findViewById(R.id.och_content);
        View och_title = findViewById(R.id.och_title);

        // Icon and content are hidden only when both exist; the title then takes the full width.
        if (och_iv != null && och_content != null) {
            och_iv.setVisibility(View.GONE);
            och_content.setVisibility(View.GONE);
            och_title.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        listingAdapter.setHeaderView(headerView);
        lv.setAdapter(listingAdapter);
        lv.setOnItemClickListener(listingAdapter);
        listingAdapter.notifyDataSetChanged(0);

        // Moves the header to the top of its parent's drawing order so it is drawn above its
        // siblings.
        headerView.bringToFront();
        View buttonsView = findViewById(R.id.order_component_dialog_buttons);
        buttonsView.setVisibility(View.GONE);
    }

    @SuppressLint("NewApi")
    @Override
    public void show() {
        // No show while the dialog is visible or while the activity is finishing or destroyed;
        // isDestroyed is checked only from API 17.
        if (isShowing() || context.isFinishing() || (Build.VERSION.SDK_INT >= 17 && context.isDestroyed()))
            return;

        super.show();
    }

    @SuppressLint("NewApi")
    @Override
    public void cancel() {
        // Ignored when the dialog is hidden or the activity is going away.
        if (!isShowing() || context.isFinishing() || (Build.VERSION.SDK_INT >= 17 && context.isDestroyed()))
            return;

        super.cancel();
    }

    // shrinks the content so the dialog takes at most 60% of the screen height
    class VerifyMaxHeight implements View.OnLayoutChangeListener {

        @SuppressLint("NewApi")
        @Override
        public void onLayoutChange(View v, int left, int top, int right,
                                   int bottom, int oldLeft, int oldTop, int oldRight,
                                   int oldBottom) {
            int height = v.getHeight();
            int contentHeight = contentView.getHeight();
            Display display = context.getWindowManager().getDefaultDisplay();
            int h;
            Point size = new Point();

            // getSize needs API 13; older versions use the deprecated getHeight.
            if (Build.VERSION.SDK_INT >= 13) {
                display.getSize(size);
                h = size.y;
            } else {
                h = display.getHeight();// deprecated
            }

            // Overflow beyond 60% of the display height, in integer math. A 2000-pixel display
            // allows 1200, so content 1400 pixels tall gives 200 and is set to 1400 - 200 = 1200.
            // A later layout at that height gives 0 and changes nothing.
            int needHeight = height - h * 6 / 10;

            if (needHeight > 0) {
                ViewGroup.LayoutParams lp = contentView.getLayoutParams();
                lp.height = contentHeight - needHeight;
                contentView.setLayoutParams(lp);
            }
        }
    }
}
