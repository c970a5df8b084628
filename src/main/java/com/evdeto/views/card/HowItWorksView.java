/*
 * Shows a fixed "how it works" screen. On each show it stores the flow data, styles the title
 * block and fills a three-item list of text and image pairs. The wording of the third step depends
 * on the business configuration's pending-purchase-events flag. A back press calls finish, which
 * clears the app's amount-change flag and passes the flow data back to the container's show.
 * onAppear shows the header's back button in this screen's colours.
 */
package com.evdeto.views.card;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdeto.adapters.HowItWorksAdapter;
import com.evdeto.adapters.StringToDrawableResourcePair;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.data.CardFlowData;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;

public class HowItWorksView extends BaseView<CardFlowData> {

	public HowItWorksView(BaseFlipperView<CardFlowData> father, BaseActivityAnalytics context) {
		super(father, context);
	    init(R.layout.how_it_works); // set layout file
	}

	@Override
	public void finish() {
		AppWrapper.getAppWrapper().setAmountChanges(false);
		getContainer().show(getFlowData());
	}

	/**
	 * Runs on every show and builds a fresh list and adapter each time, so showing the screen
	 * again replaces the items rather than appending to them.
	 */
	public void onLayoutReady() {
		// Apply Title
		TextView tv = (TextView) getCurrent().findViewById(R.id.how_it_works_title).findViewById(R.id.title_tv_text);
		tv.setVisibility(View.VISIBLE);
		tv.setText(R.string.how_it_works_title2);
		tv.setTextColor(getCurrent().getResources().getColor(R.color.HIWTitleText));
		// The lines to the left and right of the title get the HIWTitleLine colour.
		getCurrent().findViewById(R.id.how_it_works_title).findViewById(R.id.title_view_left).setBackgroundColor(getCurrent().getResources().getColor(R.color.HIWTitleLine));
		getCurrent().findViewById(R.id.how_it_works_title).findViewById(R.id.title_view_right).setBackgroundColor(getCurrent().getResources().getColor(R.color.HIWTitleLine));

		// Apply List View
		ListView lv = (ListView) getCurrent().findViewById(R.id.how_it_works_lv);
		// Zero divider height and a transparent selector make the rows look like static content
		// rather than tappable items.
		lv.setDividerHeight(0);
		lv.setSelector(R.drawable.rectangle_transpert);

		// Create content
		ArrayList<StringToDrawableResourcePair> data = new ArrayList<StringToDrawableResourcePair>();
		data.add(new StringToDrawableResourcePair(getContext().getResources().getString(R.string.how_it_works_1), R.drawable.how1));
		data.add(new StringToDrawableResourcePair(getContext().getResources().getString(R.string.how_it_works_2), R.drawable.how2));
		// When the configuration checks for pending purchase events, the plain third-step text is
		// used; otherwise the OTP variant is used. The image is the same in both cases.
		if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getCheckForPendingPurchaseEvents()) {
			data.add(new StringToDrawableResourcePair(getContext().getResources().getString(R.string.how_it_works_3), R.drawable.how3));
		} else {
			data.add(new StringToDrawableResourcePair(getContext().getResources().getString(R.string.how_it_works_3_otp), R.drawable.how3));
		}

		lv.setAdapter(new HowItWorksAdapter(getContext(), data));
	}

	@Override
	public void show(CardFlowData flowData) {
		super.show(flowData);
		// set data
		setFlowData(flowData);
		onLayoutReady();
	}

	@Override
	public void onBackPressed() {
	    finish();
	}

	@Override
	public void onAppear() {
		super.onAppear();
		GuiUtils.ShowBack(getContext(), R.id.header_ref, R.color.HIWBack, R.color.HIWBackBG);
	}
}
