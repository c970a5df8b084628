package com.evdeto.whitelabel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.model.BusinessAppConfiguration;

import java.util.ArrayList;

/**
 * Settings menu, opened by the header's settings button, the menu key and the drawer. Each row
 * opens one settings screen; the saved cards row shows only when the business has the prepaid
 * card or ordering (the business configuration, falling back to the R.bool flags). It reuses the
 * language screen's layout: header, title and list.
 */
public class SettingsActivity extends BaseActivityAnalytics {

    /**
     * The screen each row opens, in row order.
     */
    private final ArrayList<Class<?>> screens = new ArrayList<Class<?>>();
    private final ArrayList<String> titles = new ArrayList<String>();

    private void addScreen(int titleResource, Class<?> screen) {
        titles.add(getResources().getString(titleResource));
        screens.add(screen);
    }

    /**
     * Rebuilds the whole content view, so that it also runs again after the language changed.
     */
    private void init() {
        setContentView(R.layout.settings_lang);
        TextView tv = (TextView) findViewById(R.id.settings_lang_main_title).findViewById(R.id.title_tv_text);
        tv.setText(getResources().getString(R.string.sidepanel_settings));
        tv.setVisibility(View.VISIBLE);
        tv.setTextColor(getResources().getColor(R.color.SettingsTitleText));

        BusinessAppConfiguration configuration = AppWrapper.getAppWrapper().getBusinessAppConfiguration();
        titles.clear();
        screens.clear();
        addScreen(R.string.settings_personal_info_title, SettingsPersonalInfoActivity.class);
        addScreen(R.string.settings_notification_title, SettingsNotifications.class);
        addScreen(R.string.settings_langaugh_title, SettingsLangaughActivity.class);
        if (configuration.getPrePaymentEnabled() || configuration.getOrderingEnabled()) {
            addScreen(R.string.settings_payment_chooser_title, SettingsPaymentMethodManagerActivity.class);
        }
        addScreen(R.string.settings_history_title, SettingsHistoryActivity.class);
        addScreen(R.string.settings_ui_terms_of_use, TermsOfUseActivity.class);

        ListView lv = (ListView) findViewById(R.id.settings_lang_lv);
        lv.setAdapter(new ArrayAdapter<String>(this, R.layout.settings_lang_item, R.id.settings_lang_item_tv_title, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.settings_lang_item_tv_title)).setTextColor(getResources().getColor(R.color.SettingsItemText));
                row.findViewById(R.id.settings_lang_item_cb).setVisibility(View.GONE);
                return row;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                analyticsEvent("Settings", "Settings", "SettingsView", screens.get(position).getSimpleName(), 0);
                startActivity(new Intent(SettingsActivity.this, screens.get(position)));
                overridePendingTransition(R.anim.switcher, R.anim.switcher);
            }
        });

        GuiUtils.ShowBack(this, R.id.settings_lang_header, R.color.Grey, android.R.color.transparent);
        if (getResources().getBoolean(R.bool.NewDesign)) {
            GuiUtils.showHeader(this, R.id.settings_lang_header);
            GuiUtils.hideHeaderBG(this, R.id.settings_lang_header);
            GuiUtils.hideHeaderIcon(this, R.id.settings_lang_header);
        } else {
            View v = findViewById(R.id.header_ref);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
            lp.height = this.getResources().getDimensionPixelSize(R.dimen.header_general_height);
            v.setLayoutParams(lp);
            GuiUtils.showHeader(this, R.id.settings_lang_header);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.setLanguageNoReset(this);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        init();
        analyticsEvent("Settings", "Settings", "SettingsView", "Start", 0);
    }

    /**
     * Back from a settings screen: the language may have changed there, so the rows are rebuilt in
     * the current one.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Tools.setLanguageNoReset(this);
        init();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.switcher, R.anim.switcher);
        analyticsEvent("Settings", "Settings", "SettingsView", "BACK Button Pressed", 0);
    }
}
