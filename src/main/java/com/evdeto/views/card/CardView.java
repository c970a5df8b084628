/*
 * Drives the card screen. It shows the card balance, the pay and load buttons and recent order
 * statuses, or a simpler order-only screen. The constructor picks one of three layouts from the
 * business configuration, and show() runs a fixed chain. First it makes a quick layout pass with
 * inert buttons. Then CardProvider fetches the card and CardRunnable stores it and requests the
 * payment type. PaymentTypeRunnable then makes the final layout pass through onLayoutReady or
 * onLayoutReadyOrder. In parallel, updateOrderApprovalStatus fetches the order ids kept in
 * AppWrapper and lists those created within the last hour. State is shared through the flow data,
 * the payButton and buyButton fields and the last balance stored in AppWrapper.
 */
package com.evdeto.views.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.evdeto.adapters.OrderToPresentAdapter;
import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.CardFlowData;
import com.evdeto.data.DataRunnable;
import com.evdeto.design.ButtonWText;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.dialog.WLDialog;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.exception.CardServerException;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.order.Order;
import com.evdeto.model.order.PresentOrder;
import com.evdeto.model.order.ServingOption;
import com.evdeto.provider.CardProvider;
import com.evdeto.provider.OrderProvider;
import com.evdeto.provider.PaymentsProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CardView extends BaseView<CardFlowData> {

	/**
	 * The layout mode is fixed once here. Pay-with-code wins when both configuration flags are
	 * set. When neither is set, the order-only layout is used and needsWelcome is raised so show()
	 * fills in the welcome title.
	 */
	public CardView(	
			BaseFlipperView<CardFlowData> father,
			BaseActivityAnalytics context) {
		super(father, context);

		// onLayoutReady, onActivityResult and onLayoutInit read getCanPayNowWithCode from the
		// configuration again rather than using useOTP, so the two must stay in agreement for
		// payButton to be non-null wherever it is touched.
		useOTP=AppWrapper.getAppWrapper().getBusinessAppConfiguration().getCanPayNowWithCode();
		usePOS=AppWrapper.getAppWrapper().getBusinessAppConfiguration().getCheckForPendingPurchaseEvents();
		if(useOTP) {
			init(R.layout.full_card_anim);
		}
		else if(usePOS) {
			init(R.layout.full_card_pn_animation);
		}
		else { // none
			needsWelcome=true;
			init(R.layout.full_card_anim_order_only);
		}
	}

	/**
	 * Log tag, also passed to NoConnectionPopup when the card fetch returns no data.
	 */
	private static String TAG = "CardView";

	/**
	 * Assigned only when pay-with-code is enabled, by onLayoutInit and again by onLayoutReady;
	 * otherwise it stays null, which is why each use sits behind the configuration check.
	 */
	private View payButton = null;

	/**
	 * Assigned by onLayoutInit and reassigned by onLayoutReady; the order-only mode never sets it.
	 */
	private View buyButton = null;
	
	private boolean useOTP = false;

	private boolean usePOS = false;

	/**
	 * True only in order-only mode; show() then formats the welcome title with the app name.
	 */
	private boolean needsWelcome = false;
	
	/**
	 * Returns null when there is no current view; findViewById also yields null when the layout
	 * lacks the view, and the cast passes that null through.
	 */
	public ButtonWText getOrderStatusView() {
		if (getCurrent() != null)
			return (ButtonWText) getCurrent().findViewById(R.id.full_card_order);		
		return null;
	}
	
	/**
	 * An open language drawer takes the back press first. Otherwise a press within TIME_INTERVAL
	 * of the last recorded press finishes both the activity and this view. A slower press shows a
	 * toast and records its time as the new reference. With a first press at time t, a second
	 * press before t + TIME_INTERVAL exits.
	 */
	@Override
	public void onBackPressed() {
		DrawerLayout dl = (DrawerLayout) getContext().findViewById(
				R.id.main_dl);

		// The drawer side comes from an integer resource, so the same gravity value is used to
		// test and to close the drawer.
		if (dl.isDrawerOpen(getResources().getInteger(
				R.integer.gravity_for_langaugh))) {
			dl.closeDrawer(getResources().getInteger(
					R.integer.gravity_for_langaugh));
		} else {

			if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
				getContext().finish();
				finish();
			} else {
				Toast.makeText(AppWrapper.getAppWrapper(),
						"Press back again to leave", Toast.LENGTH_SHORT).show();
				mBackPressed = System.currentTimeMillis();
			}

		}
	}

	/**
	 * Adds nothing to the base init; kept as an override point.
	 */
	@Override
	public void init(int layoutId) {
		super.init(layoutId);

	}

	/**
	 * Only request code 5231 is handled. Both buttons are re-enabled for any result code, so a
	 * cancelled result still unlocks the buttons that PayOnClickListener disabled. Only RESULT_OK
	 * reloads the card, through the same CardRunnable chain that show() starts, this time with a
	 * loading dialog.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 5231:
			Tools.Log(TAG, "onActivityResult ZooZ_Activity_ID");
			Tools.Log(TAG, "resultCode " + resultCode);
			buyButton.setEnabled(true);
			buyButton.setClickable(true);
			if (AppWrapper.getAppWrapper().getBusinessAppConfiguration()
					.getCanPayNowWithCode()) {
				payButton.setEnabled(true);
			}
			if (resultCode == Activity.RESULT_OK) {
				FullScreenDialogLoading pd = FullScreenDialogLoading
						.getInstance(getContext(), this.getClass()
								.getSimpleName());
				pd.show();
				CardProvider.getInstance().getOpenChargeCardInstance(
						getContext(), new CardRunnable(pd),
						new CardServerException(pd, false, this));
			}
			break;
		}

	}

	/**
	 * Runs each time the view appears and restores the header settings and the footer with the
	 * card tab selected; the context must be a MainActivity for the cast to succeed.
	 */
	public void onAppear() {
		Tools.Log(TAG, "viewMe");
		super.onAppear();

		GuiUtils.ShowSettings(getContext(), R.id.header_ref,
				R.color.CardBackSettings);

		GuiUtils.ShowFooter((MainActivity) getContext(),
				MainActivityTabs.CARD_TAB);
	}

	/**
	 * Final layout pass after the card and payment type have arrived. It animates the balance,
	 * wires the real listeners and then sets each button's active state from the remaining amount.
	 * For example, with amount 3 and a minimum payment of 5, pay is inactive and load is active.
	 * With amount 40, a card amount of 20 and a maximum load of 50, the sum 60 exceeds 50, so load
	 * is disabled and greyed out.
	 */
	private void onLayoutReady() {
		View rl = getCurrent();
		setCardAnimationViewsColors();
		// The balance flip runs before the buttons are styled, and it uses the freshly stored card
		// instance.
		updateAmount();
		double amount = Tools.getLeftAmountFromCard(getFlowData()
				.getCardInstance());
		View hiwButton = rl.findViewById(R.id.full_card_how_it_works);

		hiwButton.setOnClickListener(new HowItWorksClickListener());

		View hiwImage = rl.findViewById(R.id.full_card_hiw_image);
		((ImageView) hiwImage).setColorFilter(getContext().getResources()
				.getColor(R.color.HIWOnCardTextColor));

		hiwImage.setOnClickListener(new HowItWorksClickListener());

		if (AppWrapper.getAppWrapper().getBusinessAppConfiguration()
				.getCanPayNowWithCode()) {

			// The pay button is looked up again and now gets its real listener, replacing the null
			// that onLayoutInit set.
			payButton = rl.findViewById(R.id.full_card_use_credit);
			payButton.setVisibility(View.VISIBLE);
			payButton.setOnClickListener(new PayOnClickListener());
			TextView buttonPayTitle = (TextView) payButton
					.findViewById(R.id.button_line1_tv_title);

			buttonPayTitle.setVisibility(View.VISIBLE);

			buttonPayTitle.setText(getContext().getResources().getString(
					R.string.pay_title));
			buttonPayTitle.setTextColor(getContext().getResources().getColor(
					R.color.CardActiveButtonText));
		}
		buyButton = rl.findViewById(R.id.full_card_buy_credit);
		// The load listener is attached only here, because onLayoutInit clears it and
		// CreditCardClickCenter removes itself when tapped; loading works again only after each
		// data refresh.
		buyButton.setOnClickListener(new CreditCardClickCenter());

		TextView buttoncreditBuyTitle = (TextView) buyButton
				.findViewById(R.id.button_line2_tv_title);

		buttoncreditBuyTitle
				.setText(getContext().getResources().getString(
						R.string.load_title));
		TextView buttoncreditBuySubText = (TextView) buyButton
				.findViewById(R.id.button_line2_tv_subtext);
		buttoncreditBuySubText.setText(Tools
				.getBuyCreditTextFromCard(getFlowData().getCardInstance()));
		buttoncreditBuySubText.setVisibility(View.VISIBLE);

		if (AppWrapper.getAppWrapper().getBusinessAppConfiguration()
				.getCanPayNowWithCode()) {
			payButton.setEnabled(true);
		}
		buyButton.setEnabled(true);
		buyButton.setClickable(true);

		initCurrencySign();
		// Without a card instance or charge card, the else branch at the end marks both buttons
		// inactive.
		if (getFlowData().getCardInstance() != null
				&& getFlowData().getCardInstance().getChargeCard() != null) {
			// A balance below the card's minimum payment cannot pay, so load is highlighted
			// instead.
			if (amount < getFlowData().getCardInstance().getChargeCard()
					.getMinimumPaymentAmount()) {
				if (AppWrapper.getAppWrapper().getBusinessAppConfiguration()
						.getCanPayNowWithCode()) {
					payButton.setActivated(false);
					// setActivated(false) on a button that was never activated leaves its white title.
					((TextView) payButton.findViewById(R.id.button_line1_tv_title))
							.setTextColor(getContext().getResources().getColor(
									R.color.CardInactiveButtonText));
				}
				buyButton.setActivated(true);
				buttoncreditBuySubText.setTextColor(getContext().getResources()
						.getColor(R.color.CardActiveButtonText));
			} else {
				// At or above the minimum, pay-with-code mode highlights pay and dims load, while
				// pending-purchase mode keeps load fully active.
				if (AppWrapper.getAppWrapper().getBusinessAppConfiguration()
						.getCanPayNowWithCode()) {
					payButton.setActivated(true);
					buyButton.setActivated(false);
					buttoncreditBuySubText.setTextColor(getContext()
							.getResources().getColor(
									R.color.CardInactiveButtonSubText));
					buttoncreditBuyTitle.setTextColor(getContext()
							.getResources().getColor(
									R.color.CardInactiveButtonText));
				} else if (AppWrapper.getAppWrapper()
						.getBusinessAppConfiguration()
						.getCheckForPendingPurchaseEvents()) {
					buyButton.setActivated(true);
					buyButton.setEnabled(true);
					buyButton.setClickable(true);
					buttoncreditBuySubText.setTextColor(getContext()
							.getResources().getColor(
									R.color.CardActiveButtonText));
					buttoncreditBuyTitle.setTextColor(getContext()
							.getResources().getColor(
									R.color.CardActiveButtonText));
				}
				// This applies in either mode and overrides the styling above. When the balance
				// plus the card amount would pass the maximum load, loading is blocked and every
				// part of the button is greyed out.
				if (amount
						+ getFlowData().getCardInstance().getChargeCard()
								.getCardAmount().getAmount() > getFlowData()
						.getCardInstance().getChargeCard().getMaxLoadAmount()) {
					buyButton.setActivated(false);
					buyButton.setEnabled(false);
					buyButton.setClickable(false);
					buyButton.setBackgroundColor(getContext().getResources()
							.getColor(R.color.CardInactiveButtonBG));

					buttoncreditBuySubText.setTextColor(getContext()
							.getResources().getColor(
									R.color.CardInactiveButtonSubText));
					buttoncreditBuyTitle.setTextColor(getContext()
							.getResources().getColor(
									R.color.CardInactiveButtonText));
					buttoncreditBuySubText.setBackgroundColor(getContext()
							.getResources().getColor(
									R.color.CardInactiveButtonBG));
					buttoncreditBuyTitle.setBackgroundColor(getContext()
							.getResources().getColor(
									R.color.CardInactiveButtonBG));

				}
			}
		} else {
			if (AppWrapper.getAppWrapper().getBusinessAppConfiguration()
					.getCanPayNowWithCode()) {
				payButton.setActivated(false);
			}
			buyButton.setActivated(false);
		}
	}


	/**
	 * Order-only mode has a single button, which switches the outer container to the menu tab.
	 */
	private void onLayoutReadyOrder() {
		ButtonWText order = (ButtonWText)getCurrent().findViewById(R.id.full_card_order_only_button);
		order.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getContainer().getContainer().setDisplayedChild(MainActivityTabs.MENU_TAB);
			}
		});
	}
	
	/**
	 * The status button dismisses all tracked orders at once. Clearing the AppWrapper id list
	 * means the next updateOrderApprovalStatus call requests no ids.
	 */
	private void onLayoutInitOrder() {
		final ButtonWText orderStatus = getOrderStatusView();
		if (orderStatus!=null) {
			orderStatus.setOnClickListener(
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							AppWrapper.getAppWrapper().getOrderdIdToShowStatus().clear();
							orderStatus.setVisibility(View.GONE);
						}
					});
		}
	}
	
	/**
	 * First layout pass, run before any card data arrives. It styles the card title as either an
	 * icon or a text with side lines. It shows the pay and load buttons with null listeners so
	 * early taps do nothing, and it prepares the two balance faces of the flipper.
	 */
	private void onLayoutInit() {

		View rl = getCurrent();
		// Cards parts
		int linesColor = getCurrent().getResources().getColor(
				R.color.CardTitleLine);
		int numberColor = getCurrent().getResources().getColor(
				R.color.AmountActiveText);
		View rlCard = rl.findViewById(R.id.full_card_card);
		// Card title:
		ImageView ivCard = (ImageView) ((ImageView) rlCard.findViewById(
				R.id.card_title).findViewById(R.id.title_iv_icon));
		// The UseCardIcon boolean resource chooses between the icon title and the text title.
		if (getCurrent().getResources().getBoolean(R.bool.UseCardIcon)) {
			ivCard.setVisibility(View.VISIBLE);
			ivCard.setImageResource(R.drawable.brand_card_icon);
			// The title-line tint is skipped for package names containing this string, leaving the
			// icon in its own colours.
			if (!getContext().getPackageName().contains(
					"com.evdeto.aroma")) {
				ivCard.setColorFilter(getContext().getResources().getColor(
						R.color.CardTitleLine));
			}
		} else {
			ivCard.setVisibility(View.GONE);
			TextView titleCard = (TextView) ((TextView) rlCard.findViewById(
					R.id.card_title).findViewById(R.id.title_tv_text));
			rlCard.findViewById(R.id.card_title)
					.findViewById(R.id.title_view_right)
					.setBackgroundColor(linesColor);
			rlCard.findViewById(R.id.card_title)
					.findViewById(R.id.title_view_left)
					.setBackgroundColor(linesColor);
			rlCard.findViewById(R.id.card_line).findViewById(R.id.line_view)
					.setBackgroundColor(linesColor);
			titleCard.setText(getContext().getResources().getString(
					R.string.card_title));
			titleCard.setTextColor(numberColor);
			titleCard.setVisibility(View.VISIBLE);
		}

		if (AppWrapper.getAppWrapper().getBusinessAppConfiguration()
				.getCanPayNowWithCode()) {
			payButton = rl.findViewById(R.id.full_card_use_credit);
			payButton.setVisibility(View.VISIBLE);
			// Cleared so a tap before the card arrives does nothing; onLayoutReady attaches
			// PayOnClickListener later.
			payButton.setOnClickListener(null);
			TextView buttonPayTitle = (TextView) payButton
					.findViewById(R.id.button_line1_tv_title);

			buttonPayTitle.setVisibility(View.VISIBLE);

			buttonPayTitle.setText(getContext().getResources().getString(
					R.string.pay_title));
			buttonPayTitle.setTextColor(getContext().getResources().getColor(
					R.color.CardActiveButtonText));
		}
		
		View hiwButton = rl.findViewById(R.id.full_card_how_it_works);
		((TextView) hiwButton.findViewById(R.id.full_card_hiw_title))
				.setText(getContext().getResources().getString(
						R.string.how_it_works_title));

		((TextView) hiwButton.findViewById(R.id.full_card_hiw_title))
				.setTextColor(getContext().getResources().getColor(
						R.color.HIWOnCardTextColor));
		buyButton = rl.findViewById(R.id.full_card_buy_credit);
		buyButton.setOnClickListener(null);
		TextView buttoncreditBuyTitle = (TextView) buyButton
				.findViewById(R.id.button_line2_tv_title);

		buttoncreditBuyTitle.setText(getContext().getResources().getString(
				R.string.load_title));
		initCardAnimationViews();
	}

	/**
	 * Order of steps: set the flow data, fill the welcome text, make the first layout pass for the
	 * mode, optionally show a loading dialog, fetch the card, then fetch order statuses. The
	 * dialog stays null unless AppWrapper flagged a balance change, and every runnable that
	 * receives it checks for null.
	 */
	@Override
	public void show(CardFlowData data) {
		super.show(data);
		Tools.Log(TAG, "Show");
		setFlowData(data);
		if (needsWelcome) {
			TextViewFont tv = (TextViewFont)getCurrent().findViewById(R.id.full_card_order_only_title);
			// The app name fills the first format argument of the welcome string.
			tv.setText(String.format(getContext().getResources().getString(R.string.card_title_order_only), getContext().getResources().getString(R.string.app_name)));
		}
		if (!usePOS && !useOTP) {
			onLayoutInitOrder();
		}
		else {
			onLayoutInit();
		}
		FullScreenDialogLoading pd = null;
		// The flag is reset as soon as it is read, so a single flagged change shows the loading
		// dialog only once.
		if (AppWrapper.getAppWrapper().getIsAmountChanges()) {
			AppWrapper.getAppWrapper().setAmountChanges(false);
			pd = FullScreenDialogLoading.getInstance(getContext(), this
					.getClass().getSimpleName());
			pd.show();
		}

		CardProvider
				.getInstance()
				.getOpenChargeCardInstance(getContext(),
						new CardRunnable(pd),
						new CardServerException(pd, false, this));

		// The order status request runs alongside the card request and does not wait for it.
		updateOrderApprovalStatus();
	}

	/**
	 * Reads the balance text on the visible flipper face. When that text is empty, or parses to
	 * zero or less, both faces are reset to "0.0" with the card's currency. The empty check comes
	 * first because parsing an empty string throws ParseException, which would skip the reset.
	 */
	private void initCardAnimationViews() {
		setCardAnimationViewsColors();
		ViewFlipper vf = (ViewFlipper) getCurrent()
				.findViewById(R.id.full_card_card)
				.findViewById(R.id.card_animation_vf);
		// The default locale is also used by String.format in updateAmount, so the grouping and
		// decimal marks written there parse back here.
		NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
		double previousAmount = 0;

		Number number;
		try {
			if (Tools.isStringEmpty(((TextView) vf.getCurrentView()
					.findViewById(R.id.card_tv_amount)).getText().toString())) {
				previousAmount = 0;
			} else {
				number = format.parse(((TextView) vf.getCurrentView()
						.findViewById(R.id.card_tv_amount)).getText()
						.toString());
				previousAmount = number.doubleValue();
			}

			if (previousAmount <= 0) {
				((TextView) getCurrent().findViewById(R.id.full_card_rl)
						.findViewById(R.id.full_card_card)
						.findViewById(R.id.card_animation_view_1)
						.findViewById(R.id.card_tv_amount)).setText("0.0");
				((TextView) getCurrent()
						.findViewById(R.id.card_animation_view_1)
						.findViewById(R.id.card_tv_currencysign))
						.setText(Tools.getCurrency(getFlowData()
								.getCardInstance()));
				((TextView) getCurrent().findViewById(R.id.full_card_rl)
						.findViewById(R.id.full_card_card)
						.findViewById(R.id.card_animation_view_2)
						.findViewById(R.id.card_tv_amount)).setText("0.0");
				((TextView) getCurrent()
						.findViewById(R.id.card_animation_view_2)
						.findViewById(R.id.card_tv_currencysign))
						.setText(Tools.getCurrency(getFlowData()
								.getCardInstance()));

			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Both flipper faces get the same amount colour and currency sign, so the face that flips in
	 * always matches the one flipping out.
	 */
	private void setCardAnimationViewsColors() {
		int numberColor = getCurrent().getResources().getColor(
				R.color.AmountActiveText);
		((TextView) getCurrent().findViewById(R.id.full_card_rl)
				.findViewById(R.id.full_card_card)
				.findViewById(R.id.card_animation_view_1)
				.findViewById(R.id.card_tv_amount)).setTextColor(numberColor);
		((TextView) getCurrent().findViewById(R.id.full_card_rl)
				.findViewById(R.id.full_card_card)
				.findViewById(R.id.card_animation_view_1)
				.findViewById(R.id.card_tv_currencysign))
				.setTextColor(numberColor);
		((TextView) getCurrent().findViewById(R.id.card_animation_view_1)
				.findViewById(R.id.card_tv_currencysign)).setText(Tools
				.getCurrency(getFlowData().getCardInstance()));
		((TextView) getCurrent().findViewById(R.id.full_card_rl)
				.findViewById(R.id.full_card_card)
				.findViewById(R.id.card_animation_view_2)
				.findViewById(R.id.card_tv_amount)).setTextColor(numberColor);
		((TextView) getCurrent().findViewById(R.id.full_card_rl)
				.findViewById(R.id.full_card_card)
				.findViewById(R.id.card_animation_view_2)
				.findViewById(R.id.card_tv_currencysign))
				.setTextColor(numberColor);
		((TextView) getCurrent().findViewById(R.id.card_animation_view_2)
				.findViewById(R.id.card_tv_currencysign)).setText(Tools
				.getCurrency(getFlowData().getCardInstance()));
	}

	/**
	 * Flips the balance display only when the value changed. The previous amount starts as the
	 * value stored in AppWrapper but is replaced by the parsed text of the visible face; if
	 * parsing fails, the stored value remains. For example, with "12.50" shown and a new amount of
	 * 10.0, diff is 2.5. The amount fell, so the new face enters from the bottom. The hidden face
	 * is set to "10.00" and shown next.
	 */
	private void updateAmount() {
		int numberColor = getCurrent().getResources().getColor(
				R.color.AmountActiveText);
		double amount = Tools.getLeftAmountFromCard(getFlowData()
				.getCardInstance());
		double previousAmount = AppWrapper.getAppWrapper()
				.getLatestAmountOnCard();
		Tools.Log(TAG, "onLayoutReady amount:" + amount);
		ViewFlipper vf = (ViewFlipper) getCurrent()
				.findViewById(R.id.full_card_card)
				.findViewById(R.id.card_animation_vf);
		try {
			NumberFormat format = NumberFormat.getInstance(Locale.getDefault());

			Number number = format.parse(((TextView) vf.getCurrentView()
					.findViewById(R.id.card_tv_amount)).getText().toString());
			previousAmount = number.doubleValue();
		} catch (NumberFormatException e) {
			Tools.Log(e);
		} catch (ParseException e) {
			Tools.Log(e);
		}
		// Comparing floating point numbers using == might fail because of
		// round off errors, so the amount counts as changed only when the
		// difference exceeds a small tolerance.
		double diff = previousAmount - amount;

		Tools.Log(TAG, "diff:" + diff);
		if (Math.abs(diff) > 0.00001) {
			Tools.Log(TAG, "previousAmount:" + previousAmount);
			Tools.Log(TAG, "amount:" + amount);
			if (previousAmount > amount) {
				vf.setInAnimation(getContext(), R.anim.switcher_enter_bottom);
				vf.setOutAnimation(getContext(), R.anim.switcher_leave_top);
			} else {
				vf.setInAnimation(getContext(), R.anim.switcher_enter_top);
				vf.setOutAnimation(getContext(), R.anim.switcher_leave_bottom);
			}
			// The new value is written onto whichever face is not displayed, so showNext reveals
			// it.
			int current = vf.getCurrentView().getId();
			Tools.Log(TAG, "current:" + current);
			int viewToUpdateId = 0;
			if (current == R.id.card_animation_view_1) {
				viewToUpdateId = R.id.card_animation_view_2;
			} else {
				viewToUpdateId = R.id.card_animation_view_1;
			}
			Tools.Log(TAG, "viewToUpdateId:" + viewToUpdateId);

			TextView tv = (TextView) getCurrent()
					.findViewById(R.id.full_card_rl)
					.findViewById(R.id.full_card_card)
					.findViewById(viewToUpdateId)
					.findViewById(R.id.card_tv_amount);
			// Two decimals with a minimum width of 2, in the default locale; 10.0 becomes "10.00".
			tv.setText(String.format("%1$2.2f", amount));
			tv.setTextColor(numberColor);
			((TextView) getCurrent().findViewById(R.id.full_card_rl)
					.findViewById(R.id.full_card_card)
					.findViewById(viewToUpdateId)
					.findViewById(R.id.card_tv_currencysign))
					.setTextColor(numberColor);
			// The sound is posted to run after the current UI work. It plays only in normal ringer
			// mode and only when the pref_user_sound_alarms preference reads false. Each run
			// creates a new player, which is released on completion, on the branch that skips
			// playback or on an exception.
			vf.post(new Runnable() {

				@Override
				public void run() {


					AudioManager am = (AudioManager) getContext()
							.getSystemService(Context.AUDIO_SERVICE);
					switch (am.getRingerMode()) {
					case AudioManager.RINGER_MODE_NORMAL:
						MediaPlayer mp = new MediaPlayer();
						try {
							if (mp.isPlaying()) {
								mp.stop();
								mp.reset();
							}
							if (!AppPreferences.getBoolean(getContext(),
									R.string.pref_user_sound_alarms)) {
								AssetFileDescriptor afd = getCurrent()
										.getResources()
										.getAssets()
										.openFd("sounds/approved.mp3");
								mp.setDataSource(afd.getFileDescriptor(),
										afd.getStartOffset(), afd.getLength());
								afd.close();
								mp.prepare();
								
								mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									
									@Override
									public void onCompletion(MediaPlayer mediaPlayer) {
										mediaPlayer.stop();
							            if (mediaPlayer != null) {
							            	mediaPlayer.release();
							            }
										
									}
								});
								mp.start();
							} else {
								mp.release();
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
							mp.release();
						} catch (IOException e) {
							e.printStackTrace();
							mp.release();
						}

						break;
					}


				}
			});
			// The new amount is stored before the flip, so a later call that cannot parse the
			// displayed text still compares against it.
			AppWrapper.getAppWrapper().setLatestAmountOnCard(amount);
			vf.showNext();
			Tools.Log(TAG, "finsih updateAmount");
		}
	}

	/**
	 * The ids are copied into a new list before the request, so removals from AppWrapper while the
	 * request runs do not change what is sent.
	 */
	public void updateOrderApprovalStatus() {
		ArrayList<String> data = new ArrayList<String>(AppWrapper
				.getAppWrapper().getOrderdIdToShowStatus());
		OrderProvider.getInstance().getOrderList(getContext(),
				new UpdateOrderStatus(), data, null);
	}

	/**
	 * Builds the order status list. Orders created less than one hour ago (3,600,000 ms) are kept.
	 * Older orders are dropped from AppWrapper's tracked ids, so the next request no longer asks
	 * for them.
	 */
	class UpdateOrderStatus extends DataRunnable<ArrayList<Order>> {

		@Override
		public void onRun() {
			Tools.Log(TAG, "UpdateOrderStatus");
			ArrayList<PresentOrder> poes = new ArrayList<PresentOrder>();
			Tools.Log(TAG, "UpdateOrderStatus " + getData().size());
			for (Order order : getData()) {
				// The current time is read for each order. An order created 59 minutes ago is
				// 3,540,000 ms old and is kept; one created 61 minutes ago is removed.
				long currTime = Calendar.getInstance().getTime().getTime();
				long orderTime = order.getCreationDate().getTime();
				if (currTime - orderTime < 3600000) {
					PresentOrder po = new PresentOrder();
					po.setOrderId(order.getId());
					po.setOrder(order);
					Tools.Log(TAG, "UpdateOrderStatus order.getStatus():"
							+ order.getStatus());
					// The serving option label defaults to empty. The loop scans every menu
					// serving option, so if several share the id, the last match wins.
					po.setServingOptionStr("");
					String soId = order.getDefaultServingOptionId();
					if (soId != null && AppWrapper.getAppWrapper().getServingOptionsForMenu() != null) {
						for (ServingOption miso: AppWrapper.getAppWrapper().getServingOptionsForMenu()){
							if (miso.getId().equals(soId)){
								po.setServingOptionStr(miso.getServingOptionTag());
							}
						}

					}
					Tools.Log(TAG, "UpdateOrderStatus po.getServingOptionStr():"
							+ po.getServingOptionStr());
					poes.add(po);
				} else {
					AppWrapper.getAppWrapper().removeOrderIdToShowStatus(
							order.getId());
				}
			}
			Tools.Log(TAG, "ShowOrderApprovalStatus");
			final ListView lv = (ListView) getCurrent().findViewById(
					R.id.full_card_order_list);
			Tools.Log(TAG, "poes.size:" + poes.size());
			if (poes != null && poes.size() > 0) {
				// With orders to show, the card is fetched again without a dialog, which runs the
				// chain to onLayoutReady and refreshes the balance and buttons.
				CardProvider
						.getInstance()
						.getOpenChargeCardInstance(getContext(),
								new CardRunnable(null),
								new CardServerException(null, false, CardView.this));
				lv.setAdapter(new OrderToPresentAdapter(getContext(), poes));
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {
						// A tapped row fades from full to zero opacity over 1000 ms, and its id is
						// removed from tracking at once. A runnable delayed by the same 1000 ms
						// then hides the row, hides the list when the adapter reports no rows, and
						// notifies the adapter.
						AlphaAnimation aa = new AlphaAnimation(1, 0);
						aa.setDuration(1000);
						AppWrapper
								.getAppWrapper()
								.removeOrderIdToShowStatus(
										((OrderToPresentAdapter) lv
												.getAdapter()).getItem(
												position).getOrderId());
						view.postDelayed(new Runnable() {

							@Override
							public void run() {
								view.setVisibility(View.INVISIBLE);
								if (lv.getCount() == 0) {
									lv.setVisibility(View.GONE);
								}
								((OrderToPresentAdapter) lv.getAdapter())
										.notifyDataSetChanged();
							}
						}, 1000);
						view.startAnimation(aa);

					}
				});
				lv.setVisibility(View.VISIBLE);
			} else {
				lv.setVisibility(View.GONE);
			}

		}

		/**
		 * No order data means nothing to show, so the list is hidden.
		 */
		@Override
		public void onRunNull() {
			ListView lv = (ListView) getCurrent().findViewById(
					R.id.full_card_order_list);
			lv.setVisibility(View.GONE);
		}

	}

	/**
	 * Disables itself and drops its own listener on the first tap to block repeated taps. It then
	 * records which card to load and opens view index 5 of the container. With no card instance
	 * the button stays inert until onLayoutReady wires it again.
	 */
	public class CreditCardClickCenter implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			v.setClickable(false);
			v.setOnClickListener(null);
			if (getFlowData().getCardInstance() != null) {
				getFlowData().setChargeCardInstanceIdToLoad(
						getFlowData().getCardInstance().getId());
				getContainer().showSpecificView(5, getFlowData());
			}
		}

	}

	/**
	 * Opens view index 4 of the container with the current flow data.
	 */
	public class HowItWorksClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			getContainer().showSpecificView(4, getFlowData());
		}

	}

	/**
	 * Locks both buttons while the payment is decided. With no charge card, or a balance below the
	 * minimum payment, it shows the no-money dialog and unlocks them. Otherwise it advances the
	 * container with the buttons still locked; onActivityResult or the next onLayoutReady unlocks
	 * them.
	 */
	class PayOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			buyButton.setEnabled(false);
			buyButton.setClickable(false);
			payButton.setEnabled(false);
			getContext()
					.analyticsEvent("OpenCard", "OpenCard", "OpenCardView",
							"Pay Button Pressed", 0);

			Tools.Log("PayOnClickListener", "onClick");
			if (getFlowData().getCardInstance().getChargeCard() == null
					|| Tools.getLeftAmountFromCard(getFlowData().getCardInstance()) < getFlowData()
					.getCardInstance().getChargeCard()
					.getMinimumPaymentAmount()) {
				WLDialog noMoneyDialog = new WLDialog(getContext(),
						R.style.PauseDialog);
				noMoneyDialog.setTitle("");
				noMoneyDialog.setMessage(R.string.no_mony_in_card);
				noMoneyDialog.show();
				buyButton.setEnabled(true);
				buyButton.setClickable(true);
				payButton.setEnabled(true);

			} else {
				getContainer().showNext(getFlowData());
			}
		}
	}

	/**
	 * Stores the fetched card and then requests the business payment type. The same dialog is
	 * handed on, and it is also cancelled here right after the request is issued.
	 * PaymentTypeRunnable cancels it again, which matters when this runnable was built with a null
	 * dialog.
	 */
	public class CardRunnable extends DataRunnable<OpenChargeCardInstance> {
		private FullScreenDialogLoading pd;

		public CardRunnable(FullScreenDialogLoading pd) {
			this.pd = pd;
		}

		@Override
		public void onRun() {
			getFlowData().setCardInstance(getData());
			PaymentsProvider.getInstance().getBusinessPaymentType(
					getContext(), new PaymentTypeRunnable(pd),
					Tools.getBusinessId(),
					Tools.getUserId(), new CardServerException(pd, false, CardView.this));
			if (pd != null) {
				pd.cancel();
			}
		}

		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(),
					TAG);
		}

	}
	
	/**
	 * Stores the payment type and then runs the final layout pass for the current mode, so the pay
	 * and load listeners are attached only after both fetches complete.
	 */
	class PaymentTypeRunnable extends DataRunnable<String> {
		private FullScreenDialogLoading pd;

		public PaymentTypeRunnable(FullScreenDialogLoading pd) {
			this.pd = pd;
		}

		public void onRun() {
			Tools.Log(TAG,"Got payment type - " + getData());
			getFlowData().setPaymentIdentifierType(getData());
			if (pd != null)
				pd.cancel();
			if (!useOTP&&!usePOS) {
				onLayoutReadyOrder();
			}
			else {
				onLayoutReady();
			}
		}

		/**
		 * A missing payment type falls back to the default from Tools and continues through onRun,
		 * so the layout pass still happens.
		 */
		public void onRunNull() {
			setData(Tools.getDefaultPaymentType());
			onRun();
		}
	}
}
