/*
 * Lets the user pick the app language from the configured list. init rebuilds the whole screen
 * with setContentView, reads the saved language index from preferences into lt and binds
 * LanguagesAdapter, which marks the row equal to lt as selected. A tap stores the tapped
 * language's value, applies it with Tools.setLanguageNoReset and calls init again so the new
 * strings and selection show.
 */
package com.evdeto.whitelabel;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.configuration.language.LanguageManager;
import com.evdeto.configuration.language.LanguageResourceValues;
import com.evdeto.configuration.language.LanguageType;

import java.util.List;

public class SettingsLangaughActivity extends BaseActivityAnalytics {

    /**
     * The saved language, set in init; null until a stored index falls in range.
     */
    private LanguageType lt;

    private void init() {
        setContentView(R.layout.settings_lang);
        View main = findViewById(R.id.settings_lang_main_title);
        TextView tv = (TextView) main.findViewById(R.id.title_tv_text);
        tv.setText(getResources().getString(R.string.settings_langaugh_title));
        tv.setVisibility(View.VISIBLE);
        tv.setTextColor(getResources().getColor(R.color.SettingsTitleText));
        // The stored index is used only if it lies in [0, END_OF_LANGUAGE_TYPE.getValue());
        // otherwise lt keeps its earlier value, which is null on first entry.
        int lang = AppPreferences.getInteger(SettingsLangaughActivity.this, R.string.pref_user_langaugh);
        if(lang >= 0 && lang < LanguageType.END_OF_LANGUAGE_TYPE.getValue()) {
            lt = LanguageType.values()[lang];
        }
        ListView lv = (ListView) findViewById(R.id.settings_lang_lv);
        lv.setAdapter(new LanguagesAdapter(this, LanguageManager.getLanguageConfiguration().getLanguageTypes()));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This local shadows the field; the field changes only when init re-reads the
                // preference written just below.
                LanguageType lt = (LanguageType) parent.getItemAtPosition(position);
                // Order matters: save first, then apply the language, then rebuild. Without init
                // the screen keeps the old strings and the old checked row.
                AppPreferences.setInteger(SettingsLangaughActivity.this, R.string.pref_user_langaugh, lt.getValue());
                Tools.setLanguageNoReset(SettingsLangaughActivity.this);
                init();
            }
        });
        // The header setup repeats on each init because setContentView has replaced the views.
        GuiUtils.ShowBack(this, R.id.settings_lang_header, R.color.Grey, android.R.color.transparent);
        if(getResources().getBoolean(R.bool.NewDesign)) {
            GuiUtils.showHeader(this, R.id.settings_lang_header);
            GuiUtils.hideHeaderBG(this, R.id.settings_lang_header);
            GuiUtils.hideHeaderIcon(this, R.id.settings_lang_header);
        } else {
            View v = findViewById(R.id.header_ref);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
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
        analyticsEvent("Settings", "Settings", "LanguageView", "Start", 0);
    }

    class LanguagesAdapter extends ArrayAdapter<LanguageType> {
        private final Activity context;
        private final List<LanguageType> data;

        /**
         * data is the same list handed to super, so data.get(position) and getItem(position) give
         * the same language.
         */
        public LanguagesAdapter(Activity context, List<LanguageType> objects) {
            super(context, R.layout.settings_lang_item, objects);
            this.context = context;
            this.data = objects;
        }

        class ViewHolder {
            public TextView title;
            public ImageView image;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // reuse views
            ViewHolder holder;
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.settings_lang_item, parent, false);
                // configure view holder
                holder = new ViewHolder();
                holder.title = (TextView) rowView.findViewById(R.id.settings_lang_item_tv_title);
                holder.image = (ImageView) rowView.findViewById(R.id.settings_lang_item_cb);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            // fill data
            holder.title.setText(LanguageResourceValues.getStringForLanguageByType(data.get(position)));

            // The image is selected only for the saved language and cleared otherwise, because a
            // recycled row may still be selected from another item.
            if(lt != null && lt == getItem(position)) {
                holder.image.setSelected(true);
            } else {
                holder.image.setSelected(false);
            }
            return rowView;
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.switcher, R.anim.switcher);
        analyticsEvent("Settings", "Settings", "LanguageView", "BACK Button Pressed", 0);
    }
}
