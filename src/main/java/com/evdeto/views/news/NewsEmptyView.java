package com.evdeto.views.news;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.FlowData;
import com.evdeto.design.TextViewFont;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.model.Business;
import com.evdeto.provider.BusinessProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

public class NewsEmptyView extends BaseView<FlowData> {
	private String TAG = "NewsView";

	String urlToBusiness = null;
	public final static int activityResultFroSendEmail = 5667;
	public final static int activityResultFroSendSms = 5668;

	public NewsEmptyView(BaseFlipperView<FlowData> father, BaseActivityAnalytics context) {
		super(father, context);
		init(R.layout.news_empty);
	}

	@Override
	public void onAppear() {
		Tools.Log(TAG, "onAppear()");
		super.onAppear();

		GuiUtils.ShowSettings(getContext(), R.id.header_ref, R.color.CardSettings);
		GuiUtils.ShowFooter((MainActivity) getContext(), MainActivityTabs.NEWS_TAB);
	}

	@Override
	public void show(FlowData data) {
		super.show(data);
		onLayoutInit();
		BusinessProvider.getInstance().getBusiness(getContext(), new BusinessRunnable(), Tools.getBusinessId(), null);
	}

	public void onLayoutInit() {
		urlToBusiness = getCurrent().getResources().getString(R.string.facebook_page);
		TextView noNewsTV = (TextView) getCurrent().findViewById(R.id.news_empty_tv);
		noNewsTV.setTextColor(getCurrent().getResources().getColor(R.color.Grey));
		View facebookButton = getCurrent().findViewById(R.id.news_empty_button);
		((TextView) facebookButton.findViewById(R.id.button_line1_tv_title)).setText(R.string.no_news_button);
		((TextView) facebookButton.findViewById(R.id.button_line1_tv_title)).setTextColor(getContext().getResources().getColor(R.color.Grey));
		((TextViewFont) facebookButton.findViewById(R.id.button_line1_tv_title)).setTypeAndName(1, 0);

		facebookButton.setBackgroundResource(R.drawable.rectangle_brand_color);
	}

	public void onLayoutReady() {
		Tools.Log(TAG, "show()");

		TextView noNewsTV = (TextView) getCurrent().findViewById(R.id.news_empty_tv);
		noNewsTV.setTextColor(getCurrent().getResources().getColor(R.color.Grey));
		View facebookButton = getCurrent().findViewById(R.id.news_empty_button);
		((TextView) facebookButton.findViewById(R.id.button_line1_tv_title)).setText(R.string.no_news_button);
		((TextView) facebookButton.findViewById(R.id.button_line1_tv_title)).setTextColor(getContext().getResources().getColor(R.color.Grey));
		((TextViewFont) facebookButton.findViewById(R.id.button_line1_tv_title)).setTypeAndName(1, 0);

		facebookButton.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.setBackgroundResource(R.drawable.rectangle_rect_color_fill);
				return false;
			}
		});
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.Log("facebook", "Empty news");
				v.setBackgroundResource(R.drawable.rectangle_rect_color_fill);
				Intent goToFaceBook = new Intent(Intent.ACTION_VIEW);

				Tools.Log("facebook", "urlToBusiness:" + urlToBusiness);
				goToFaceBook.setData(Uri.parse(urlToBusiness));
				try {
					getContext().startActivity(goToFaceBook);
				} catch (ActivityNotFoundException e) {
					Tools.Log("facebook", "No activity to open urlToBusiness:" + urlToBusiness);
				}
				v.setBackgroundResource(R.drawable.rectangle_brand_color);
			}
		});
		facebookButton.setBackgroundResource(R.drawable.rectangle_brand_color);
	}

	@Override
	public void finish() {
	}

	@Override
	public void onBackPressed() {
		getContainer().showPrevious(getFlowData());
	}

	class BusinessRunnable extends DataRunnable<Business> {
		@Override
		public void onRun() {
			if (getData().getWebPage() != null) {
				urlToBusiness = getData().getWebPage();
				// Fall back to the default page when the business has no usable web page
				if (urlToBusiness == null || urlToBusiness.equals("None") || urlToBusiness.equals("")) {
					urlToBusiness = getCurrent().getResources().getString(R.string.facebook_page);
				}
			}
			onLayoutReady();
		}

		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
		}
	}
}
