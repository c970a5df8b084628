/*
 * Shows the line items of one purchase event as an invoice list. onCreate reads the event id,
 * branch name and date from the intent, puts branch and date in a non-selectable list header,
 * shows a loading indicator and requests the event's items from PointOfSaleProvider, with
 * HistoryEventRunnable as the callback. Its onRun folds zero-priced items into the preceding
 * priced row as details, hides the indicator and binds the rows through HistoryArrayAdapter.
 */
package com.evdeto.whitelabel;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.design.TextViewFont;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.history.PurchaseEventItem;
import com.evdeto.provider.PointOfSaleProvider;

import java.util.ArrayList;
import java.util.List;

public class SettingsHistoryInvoiceActivity extends BaseActivityAnalytics {

    private String eventId = null;
    private String branchName;
    private String date;
    private ListView lv = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Tools.setLanguageNoReset(this);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_history_invoice_main);
        lv = (ListView) findViewById(R.id.settings_history_lv);
        LayoutInflater li = getLayoutInflater();
        // The launching intent must carry "eventId", "branchName" and "date" extras; eventId keys
        // the purchase-items request below.
        eventId = getIntent().getExtras().getString("eventId");
        branchName = getIntent().getExtras().getString("branchName");
        date = getIntent().getExtras().getString("date");

        // The header is inflated against the list for its layout params but not attached. It is
        // added before any adapter is set, so it sits above the rows bound later in onRun.
        View header = li.inflate(R.layout.settings_history_invoice_header, lv, false);
        ((TextViewFont) header.findViewById(R.id.setings_history_invoice_header_branch)).setText(branchName);
        ((TextViewFont) header.findViewById(R.id.setings_history_invoice_header_date)).setText(date);
        lv.addHeaderView(header, null, false);

        Tools.ShowLoading(findViewById(android.R.id.content));
        PointOfSaleProvider.getInstance().getPurchaseEventItemsForPayment(this, new HistoryEventRunnable(), eventId, new DefaultServerExceptionRunnable(this, null, true, TAG +" onCreate"));

        GuiUtils.ShowBack(this, R.id.settings_history_header, R.color.Grey, android.R.color.transparent);
        // The NewDesign boolean resource picks the header style; the older style first forces
        // header_ref to the header_general_height dimension.
        if(getResources().getBoolean(R.bool.NewDesign)) {
            GuiUtils.showHeader(this, R.id.settings_history_header);
            GuiUtils.hideHeaderBG(this, R.id.settings_history_header);
            GuiUtils.hideHeaderIcon(this, R.id.settings_history_header);
        } else {
            View v = findViewById(R.id.header_ref);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.getLayoutParams();
            lp.height = this.getResources().getDimensionPixelSize(R.dimen.header_general_height);
            v.setLayoutParams(lp);
            GuiUtils.showHeader(this, R.id.settings_history_header);
        }

        analyticsEvent("Settings", "Settings", "HistoryView", "Start", 0);
    }

    /**
     * Item order matters here: a zero-priced item attaches to the last priced row built before it.
     */
    class HistoryEventRunnable extends DataRunnable<List<PurchaseEventItem>> {

        @Override
        public void onRun()
        {
            ArrayList<PurchaseEventItemToPresent> itemsPresents = new ArrayList<SettingsHistoryInvoiceActivity.PurchaseEventItemToPresent>();
            for(PurchaseEventItem pei : getData()) {
                // Prices within 0.00001 of zero, of either sign, count as zero: a price of -5
                // becomes its own row, while 0.000001 becomes a detail.
                if(Math.abs(pei.getPrice().doubleValue()) > 0.00001) {
                    PurchaseEventItemToPresent peitp = new PurchaseEventItemToPresent();
                    if(pei.getAmount() != null) {
                        // Amount 2 and name "Coffee" give "2 Coffee"; a null amount leaves the
                        // name alone.
                        peitp.name = pei.getAmount()+" "+pei.getName();
                    } else {
                        peitp.name = pei.getName();
                    }
                    // The price text is Tools.getCurrency's text for the open charge card
                    // instance, then the price to two decimals: 12.5 gives "12.50" after that
                    // prefix, with the default locale's decimal separator.
                    peitp.price = Tools.getCurrency(AppWrapper.getAppWrapper().getGeneralAppData().getOpenChargeCardInstance())+String.format("%.2f", pei.getPrice());
                    itemsPresents.add(peitp);
                } else {
                    // zero-priced items are appended as details of the preceding priced item
                    if(itemsPresents.size()>0) {
                        // Reached only once a priced row exists, so a zero-priced item ahead of
                        // the first priced one is logged but not shown. For "Burger 30", "Cheese
                        // 0", "Onion 0" the Burger row gets details "Cheese,Onion".
                        PurchaseEventItemToPresent peitp = itemsPresents.get(itemsPresents.size()-1);
                        if (Tools.isStringEmpty(peitp.details)) {
                            peitp.details= pei.getName();
                        } else {
                            peitp.details= peitp.details+","+pei.getName();
                        }
                    }
                }
                Tools.Log(TAG, pei.getName()+" "+pei.getPrice()+" "+pei.getAmount());
            }
            // The indicator from onCreate is hidden only here, after every item is processed and
            // just before the adapter is attached.
            Tools.HideLoading(findViewById(android.R.id.content));
            lv.setAdapter(new HistoryArrayAdapter(SettingsHistoryInvoiceActivity.this, itemsPresents));
        }

        /**
         * Does nothing; no adapter is set on this path.
         */
        @Override
        public void onRunNull()
        {
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        overridePendingTransition(R.anim.switcher, R.anim.switcher);
        analyticsEvent("Settings", "Settings", "HistoryView", "BACK Button Pressed", 0);
    }

    /**
     * A display-ready row: name may carry the amount prefix, price is preformatted, and details
     * stays null unless zero-priced items followed.
     */
    class PurchaseEventItemToPresent {
        String name;
        String price;
        String details;
    }

    private class HistoryArrayAdapter extends ArrayAdapter<PurchaseEventItemToPresent> {
        private final AppCompatActivity context;

        public HistoryArrayAdapter(AppCompatActivity context, ArrayList<PurchaseEventItemToPresent> historyItems) {
            super(context, R.layout.settings_history_invoice_item, historyItems);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // reuse views
            ViewHolder holder;
            // A new row is inflated and its three views are cached in a ViewHolder tag; a recycled
            // row reuses that holder and skips the lookups.
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                rowView = inflater.inflate(R.layout.settings_history_invoice_item, parent, false);
                // configure view holder
                holder = new ViewHolder();
                holder.name = (TextViewFont) rowView.findViewById(R.id.settings_history_invoice_item_name);
                holder.details = (TextViewFont) rowView.findViewById(R.id.settings_history_invoice_item_details);
                holder.price = (TextViewFont) rowView.findViewById(R.id.settings_history_invoice_price);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            // fill data
            if(Tools.isStringEmpty(getItem(position).name)) {
                holder.name.setVisibility(View.GONE);
            } else {
                // Visibility is reset on each bind because a recycled row may still be GONE from
                // an earlier item; details below follow the same rule.
                holder.name.setVisibility(View.VISIBLE);
                holder.name.setText(getItem(position).name);
            }

            if(Tools.isStringEmpty(getItem(position).details)) {
                holder.details.setVisibility(View.GONE);
            } else {
                holder.details.setVisibility(View.VISIBLE);
                holder.details.setText(getItem(position).details);
            }
            // Price is never hidden, since onRun gives every row a formatted price.
            holder.price.setText(getItem(position).price);

            return rowView;
        }

        class ViewHolder {
            TextViewFont name;
            TextViewFont details;
            TextViewFont price;
        }
    }
}
