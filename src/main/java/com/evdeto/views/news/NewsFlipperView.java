package com.evdeto.views.news;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.FlowData;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.provider.MessageProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.StackFlipperView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

import java.util.TimerTask;

public class NewsFlipperView extends BaseFlipperView<FlowData> {
	private static String TAG = "NewsFlipperView";
	private NewsView viewNews = null;

	public Handler loaderMessagesHandler = null;
	private LoaderMessagesTimer loaderTimer = null;

	public NewsFlipperView(Context context, AttributeSet attrs, BaseActivityAnalytics activity, StackFlipperView container) {
		super(context, attrs, activity, container);
		init();
	}

	public NewsFlipperView(Context context, BaseActivityAnalytics activity, StackFlipperView container) {
		super(context, activity, container);
		init();
	}

	@Override
	public void show(FlowData data) {
		preShow();

		if (getResources().getBoolean(R.bool.NewDesign)) {
			GuiUtils.hideHeader(getActivity(), R.id.header_ref);
			GuiUtils.setColorBGToMain(getActivity(), R.id.main_rl, R.color.NewsBG);
		}

		loaderMessagesHandler.removeCallbacks(loaderTimer);
		GuiUtils.MarkCurrent((MainActivity) getActivity(), MainActivityTabs.NEWS_TAB);

		if (viewNews == null || views.size() == 0) {
			viewNews = new NewsView(this, getActivity());
			addView(viewNews);
		}
		super.show(data);
		initViews();
	}

	@Override
	public void showNext(FlowData data) {
		super.showNext(data);
	}

	@Override
	public void showPrevious(FlowData data) {
		super.showPrevious(data);
	}

	public void init() {
		setInAnimation(getContext(), R.anim.switcher);
		setOutAnimation(getContext(), R.anim.switcher);

		addViewClass(NewsView.class);
		addViewClass(NewsEmptyView.class);

		loaderTimer = new LoaderMessagesTimer();
		loaderMessagesHandler = new Handler();
		loaderMessagesHandler.post(loaderTimer);
	}

	@Override
	public void finish() {
		Tools.Log(TAG, "finish");
		loaderMessagesHandler.removeCallbacks(loaderTimer);
	}

	@Override
	public void onBackground() {
		updateNews();
		loaderMessagesHandler.postDelayed(loaderTimer, getContext().getResources().getInteger(R.integer.time_to_refrech_news_ms));
	}

	private void updateNews() {
		MessageProvider.getInstance().markNews(getActivity(), new UpdateNewsRunnable(),
				new DefaultServerExceptionRunnable(getActivity(), null, false, TAG + " updateNews"));
		MessageProvider.getInstance().updateNews();
	}

	@Override
	public void finishWork() {
	}

	@Override
	public void show() {
		show(new FlowData());
	}

	class LoaderMessagesRunnable extends DataRunnable<Integer> {
		@Override
		public void onRun() {
			Tools.Log("LoaderPERunnable", "onRun");
			int counter = getData();
			GuiUtils.SetFooterNewsBadge(getActivity(), counter);
		}
		@Override
		public void onRunNull() {
		}
	}

	class LoaderMessagesTimer extends TimerTask {
		@Override
		public void run() {
			Tools.Log("LoaderMessagesTimer ", "run");

			MessageProvider.getInstance().loadNumOfMessages(getActivity(), new LoaderMessagesRunnable(),
					new DefaultServerExceptionRunnable(getActivity(), null, false, TAG + " LoaderMessagesTimer"));

			// Reschedule itself to keep polling the message count
			loaderMessagesHandler.postDelayed(this, getContext().getResources().getInteger(R.integer.time_to_refrech_news_ms));
		}
	}

	class UpdateNewsRunnable extends DataRunnable<Boolean> {
		@Override
		public void onRun() {
			GuiUtils.HideFooterNewsCounter(getActivity());
		}

		@Override
		public void onRunNull() {

		}
	}
}
