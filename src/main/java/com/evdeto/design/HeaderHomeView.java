/*
 * Compound header that inflates a tab layout and shows or hides its parts according to a single
 * int status built from flag bits. The low bits pick a mode: ALL shows home, settings and tabs,
 * TABS shows the tab strip, and SETTING shows the settings area. The higher bits pick which of
 * three tabs is highlighted. Callers combine a mode with one selection flag, for example TABS |
 * TAB_SELECT_2 = 20, and pass it to setStatus, which init also calls once with NOT_INIT after the
 * lookups.
 */
package com.evdeto.design;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdeto.whitelabel.R;

public class HeaderHomeView extends RelativeLayout {

    /**
     * Mode flags are single bits except ALL, which is HOME | SETTING | TABS = 7; ONLY_TABS and
     * ONLY_SETTING repeat the values of TABS and SETTING.
     */
    public static final int NOT_INIT = 0;
    public static final int HOME = 1;
    public static final int SETTING = 2;
    public static final int TABS = 4;
    public static final int ALL = 7;
    public static final int ONLY_TABS = 4;
    public static final int ONLY_SETTING = 2;

    /**
     * Selection flags sit above the mode bits (8, 16, 32), so they can be ORed with a mode without
     * clashing.
     */
    public static final int TAB_SELECT_1 = 8;
    public static final int TAB_SELECT_2 = 16;
    public static final int TAB_SELECT_3 = 32;
    /**
     * Last value passed to setStatus, returned unchanged by getStatus.
     */
    private int status;
    /**
     * Index i holds the views for tab i+1; the arrays are filled only outside edit mode, so they
     * stay null in the layout preview.
     */
    private View[] tabsTextView;
    private View[] tabsImageView;
    private View tabsBG;
    private View tabsArrow;
    private View tabsTextBG;
    private View home;
    private View setting, setting_box;
    private View tabs;

    public HeaderHomeView(Context context) {
        super(context);
        init();
    }

    public HeaderHomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeaderHomeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HeaderHomeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Inflates the layout into this view and then, outside the editor preview, looks up every
     * child that setStatus touches; setStatus uses these fields directly, so it cannot run before
     * this lookup.
     */
    public void init() {
        inflate(getContext(), R.layout.tab_main, this);
        if (!isInEditMode()) {
            setting = findViewById(R.id.tab_main_setting);
            setting_box = findViewById(R.id.tab_main_setting_box);
            home = findViewById(R.id.tab_main_home);
            tabs = findViewById(R.id.tab_main_tabs);
            tabsArrow = findViewById(R.id.tab_main_tabs_arrow);
            tabsTextBG = findViewById(R.id.tab_main_tabs_bg);

            tabsTextView = new View[3];
            tabsTextView[0] = findViewById(R.id.tab_main_tabs_tab_1_tv);
            tabsTextView[1] = findViewById(R.id.tab_main_tabs_tab_2_tv);
            tabsTextView[2] = findViewById(R.id.tab_main_tabs_tab_3_tv);

            tabsImageView = new View[3];
            tabsImageView[0] = findViewById(R.id.tab_main_tabs_tab_1_iv);
            tabsImageView[1] = findViewById(R.id.tab_main_tabs_tab_2_iv);
            tabsImageView[2] = findViewById(R.id.tab_main_tabs_tab_3_iv);
            setStatus(NOT_INIT);
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * Applies the blocks in a fixed order (ALL, then TABS, then SETTING, then tab selection); a
     * later block overrides an earlier one, and any view a block does not touch keeps its previous
     * visibility.
     */
    public void setStatus(int status) {
        this.status = status;

        if (status == ALL) {
            setting.setVisibility(View.VISIBLE);
            setting_box.setVisibility(View.VISIBLE);
            home.setVisibility(View.VISIBLE);
            tabs.setVisibility(View.VISIBLE);
            tabsArrow.setVisibility(View.VISIBLE);
        }

        if ((status & NOT_INIT) != 0) {
            setting.setVisibility(View.INVISIBLE);
            setting_box.setVisibility(View.INVISIBLE);
            home.setVisibility(View.INVISIBLE);
            tabs.setVisibility(View.INVISIBLE);
            tabsArrow.setVisibility(View.INVISIBLE);
        }

        if ((status & TABS) != 0) {
            setting.setVisibility(View.INVISIBLE);
            setting_box.setVisibility(View.INVISIBLE);
            home.setVisibility(View.INVISIBLE);
            tabs.setVisibility(View.VISIBLE);
            tabsArrow.setVisibility(View.VISIBLE);
            tabsTextBG.setVisibility(View.VISIBLE);
        }
        // Runs after the TABS block, so for ALL (7) or any status with both bits set, settings
        // ends visible while home, tabs, the arrow and the tab background end invisible.
        if ((status & SETTING) != 0) {
            setting.setVisibility(View.VISIBLE);
            setting_box.setVisibility(View.VISIBLE);
            home.setVisibility(View.INVISIBLE);
            tabs.setVisibility(View.INVISIBLE);
            tabsArrow.setVisibility(View.INVISIBLE);
            tabsTextBG.setVisibility(View.INVISIBLE);
        }
        // Only one selection is applied, tested from tab 1 to tab 3, so the lowest set bit wins;
        // that tab gets white text and a visible image, and the other two get dark grey text and
        // hidden images. Without a selection bit, tab text and images are left unchanged.
        if ((status & TAB_SELECT_1) != 0) {
            ((TextView) tabsTextView[0]).setTextColor(getResources().getColor(R.color.White));
            ((TextView) tabsTextView[1]).setTextColor(getResources().getColor(R.color.DarkGrey));
            ((TextView) tabsTextView[2]).setTextColor(getResources().getColor(R.color.DarkGrey));

            tabsImageView[0].setVisibility(View.VISIBLE);
            tabsImageView[1].setVisibility(View.INVISIBLE);
            tabsImageView[2].setVisibility(View.INVISIBLE);
        } else if ((status & TAB_SELECT_2) != 0) {
            ((TextView) tabsTextView[1]).setTextColor(getResources().getColor(R.color.White));
            ((TextView) tabsTextView[0]).setTextColor(getResources().getColor(R.color.DarkGrey));
            ((TextView) tabsTextView[2]).setTextColor(getResources().getColor(R.color.DarkGrey));

            tabsImageView[1].setVisibility(View.VISIBLE);
            tabsImageView[0].setVisibility(View.INVISIBLE);
            tabsImageView[2].setVisibility(View.INVISIBLE);
        } else if ((status & TAB_SELECT_3) != 0) {
            ((TextView) tabsTextView[2]).setTextColor(getResources().getColor(R.color.White));
            ((TextView) tabsTextView[1]).setTextColor(getResources().getColor(R.color.DarkGrey));
            ((TextView) tabsTextView[0]).setTextColor(getResources().getColor(R.color.DarkGrey));

            tabsImageView[2].setVisibility(View.VISIBLE);
            tabsImageView[1].setVisibility(View.INVISIBLE);
            tabsImageView[0].setVisibility(View.INVISIBLE);
        }
    }
}
