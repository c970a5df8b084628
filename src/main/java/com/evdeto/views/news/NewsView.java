package com.evdeto.views.news;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.evdeto.adapters.NewsArrayAdapter;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.FlowData;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.MessageForUser;
import com.evdeto.provider.MessageProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;

public class NewsView extends BaseView<FlowData> {
	private String TAG = "NewsView";

	public final static int activityResultFroSendEmail = 5667;
	public final static int activityResultFroSendSms = 5668;

	public NewsView(BaseFlipperView<FlowData> father, BaseActivityAnalytics context) {
		super(father, context);
		init(R.layout.news_new);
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
		Tools.Log(TAG, "show()");
		ListView lv = (ListView) getCurrent().findViewById(R.id.news_lv);
		if (lv.getAdapter() == null) {
			Tools.ShowLoading(getCurrent());
		}

		MessageProvider.getInstance().loadMessagesNoImages(getContext(), new NewsOnlyRunnable(),
				new DefaultServerExceptionRunnable(getContext(), null, true, TAG + " show"));
	}

	@Override
	public void finish() {
	}

	@Override
	public void onBackPressed() {
		DrawerLayout dl = (DrawerLayout) getContext().findViewById(R.id.main_dl);
		if (dl.isDrawerOpen(getResources().getInteger(R.integer.gravity_for_langaugh))) {
			dl.closeDrawer(getResources().getInteger(R.integer.gravity_for_langaugh));
		} else {
			// A second back press within two seconds leaves the activity
			if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
				getContext().finish();
				finish();
			} else {
				Toast.makeText(AppWrapper.getAppWrapper(), "Press back again to leave", Toast.LENGTH_SHORT).show();
				mBackPressed = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri contactData;
		Cursor c;
		switch (requestCode) {
		case (activityResultFroSendEmail):
			if (resultCode == Activity.RESULT_OK) {
				contactData = data.getData();
				c = getContext().getContentResolver().query(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					int i = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
					String sendToEmail = c.getString(i);
					ListView lv = (ListView) getCurrent().findViewById(R.id.news_lv);
					NewsArrayAdapter naa = (NewsArrayAdapter) lv.getAdapter();
					naa.sendEmailTo(sendToEmail);
				}
				c.close();
			}
			break;
		case (activityResultFroSendSms):
			if (resultCode == Activity.RESULT_OK) {
				contactData = data.getData();
				c = getContext().getContentResolver().query(contactData, null, null, null, null);
				if (c.moveToFirst()) {
					int i = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					String sendToSms = c.getString(i);
					ListView lv = (ListView) getCurrent().findViewById(R.id.news_lv);
					NewsArrayAdapter naa = (NewsArrayAdapter) lv.getAdapter();
					naa.sendSmsTo(sendToSms);
				}
				c.close();
			}
			break;
		}
	}

	class LoadImageForMessageRunnable extends DataRunnable<MessageForUser> {
		@Override
		public void onRun() {
			ListView lv = (ListView) getCurrent().findViewById(R.id.news_lv);
			NewsArrayAdapter naa = (NewsArrayAdapter) lv.getAdapter();
			naa.setMessageForUser(getData());
		}

		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
		}
	}

	class NewsOnlyRunnable extends DataRunnable<ArrayList<MessageForUser>> {
		@Override
		public void onRun() {
			Tools.HideLoading(getCurrent());
			ListView lv = (ListView) getCurrent().findViewById(R.id.news_lv);
			ArrayList<MessageForUser> messagesCopy = new ArrayList<MessageForUser>();
			// Keep only messages not marked as removed
			for (MessageForUser mfu : getData()) {
				if (!(mfu.getWasRemoved() != null && (mfu.getWasRemoved() == null || mfu.getWasRemoved()))) {
					messagesCopy.add(mfu);
				}
			}
			NewsArrayAdapter naa = (NewsArrayAdapter) lv.getAdapter();
			if (messagesCopy.size() == 0) {
				getContainer().showNext(getFlowData());
			}

			if (naa != null) {
				naa.updateDataAndRedraw(messagesCopy);
			} else {
				lv.setSelector(R.drawable.rectangle_transpert);
				lv.setAdapter(new NewsArrayAdapter(getContext(), messagesCopy, lv));
			}

			for (MessageForUser mfu : messagesCopy) {
				if (mfu.getDrawable() == null) {
					Tools.Log(TAG, "Message to load image: " + mfu.getId());
					MessageProvider.getInstance().loadImageForMessage(getContext(), new LoadImageForMessageRunnable(), mfu.getMessage().getId(),
							new DefaultServerExceptionRunnable(getContext(), null, false, TAG + " NewsOnlyRunnable"));
				}
			}
		}

		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
		}
	}
}
