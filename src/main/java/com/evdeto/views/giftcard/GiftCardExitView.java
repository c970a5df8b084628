/*
 * The final gift card screen tells the user that the card was sent to the chosen recipient and
 * offers one button that finishes the whole container. Back does nothing here, so that button is
 * the only way out. In both designs the header is styled and then hidden. A nested data callback
 * stores a fetched card instance and redraws the screen, or shows a no-connection popup when no
 * data arrives.
 */
package com.evdeto.views.giftcard;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.GiftCardFlowData;
import com.evdeto.design.ButtonWText;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

public class GiftCardExitView extends BaseView<GiftCardFlowData> {
	private static final String TAG = GiftCardExitView.class.getSimpleName();

	public GiftCardExitView(BaseFlipperView<GiftCardFlowData> father, BaseActivityAnalytics context) {
		super(father, context);
		init(R.layout.giftcard_exit);

	}

	@Override
	public void onAppear() {
		Tools.Log(TAG, "onAppear()");
		super.onAppear();
		GuiUtils.ShowBack(getContext(), R.id.settings_header, R.color.Grey, android.R.color.transparent);
		if (getContext().getResources().getBoolean(R.bool.NewDesign)) {
			GuiUtils.showHeader(getContext(), R.id.settings_header);
			GuiUtils.hideHeaderBG(getContext(), R.id.settings_header);
			GuiUtils.hideHeaderIcon(getContext(), R.id.settings_header);
			// In the new design the header is styled first and then hidden, so this screen appears
			// without one.
			GuiUtils.hideHeader(getContext(), R.id.settings_header);

		} else {
			View headerRef = getContext().findViewById(R.id.header_ref);
			// The old design assumes the header reference sits in a RelativeLayout, given this
			// cast.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) headerRef.getLayoutParams();
			lp.height = getContext().getResources().getDimensionPixelSize(R.dimen.header_general_height);
			headerRef.setLayoutParams(lp);
			GuiUtils.showHeader(getContext(), R.id.settings_header);
			GuiUtils.hideHeader(getContext(), R.id.settings_header);
		}
	}

	@Override
	public void show(GiftCardFlowData data) {
		Tools.Log(TAG, "show()");
		setFlowData(data);
		super.show(data);
		onLayoutReady();
	}

	private void onLayoutReady() {
		TextView msg = (TextView) getCurrent().findViewById(R.id.giftcard_exit_message2);
		// The recipient name stored by the contact picker fills the exit message format string.
		msg.setText(
				String.format(getCurrent().getResources().getString(R.string.giftcard_exit_message),
						getFlowData().getSendToName()));

		msg = (TextView) getCurrent().findViewById(R.id.giftcard_exit_message1);
		msg.setText(getCurrent().getResources().getString(R.string.giftcard_exit_sended));

		ButtonWText b = (ButtonWText) getCurrent().findViewById(R.id.giftcard_exit_action);
		// A new listener is attached on each show, replacing any earlier one.
		b.setOnClickListener(new ExitGift());
	}

	@Override
	public void finish() {

	}

	@Override
	public void onBackPressed() {
		return; // Going back is not allowed from this screen

	}

	class ExitGift implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Leaves the whole gift card flow instead of moving to another step.
			getContainer().finish();
		}
	}

	class GetCardInstance extends DataRunnable<OpenChargeCardInstance> {

		@Override
		public void onRun() {
			// Stores the delivered card instance, then rebuilds the messages and the button.
			getFlowData().setCardInstance(getData());
			onLayoutReady();
		}

		@Override
		public void onRunNull() {
			// Runs when no data arrived and shows the shared no-connection popup.
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
		}

	};
}
