/*
 * Runs the card flow as a flipper over the six view classes registered in init, starting from a
 * CardView that show(data) creates on demand. Each move picks its enter and leave animations,
 * either from the class of the view being left or from the target index, and then hands off to
 * BaseFlipperView. Whenever CardView becomes current again, its flow data is swapped for a fresh
 * CardFlowData that keeps only the card instance. Four static singleton listeners react to
 * broadcasts: cancel and reload reset the flow, and order-approved and order-ready refresh the
 * order status on the first view. The pref_codemode flag, which CodeView sets and clears, stops
 * show() from resetting the flow while a code is on screen.
 */
package com.evdeto.views.card;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.InnerActionListener;
import com.evdeto.apptools.Tools;
import com.evdeto.data.CardFlowData;
import com.evdeto.design.ButtonWText;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.exception.MustImplementException;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.push.GcmIntentService;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.views.StackFlipperView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

public class CardFlipperView extends BaseFlipperView<CardFlowData>{
	
	private static String TAG  = CardFlipperView.class.getSimpleName();
	
	/**
	 * Created lazily in show(data), so it is null until the first show(data) call.
	 */
	private  CardView cardView=null;
	private  BaseView<CardFlowData> HIWView =null;
	
	public CardFlipperView(Context context, AttributeSet attrs, BaseActivityAnalytics activity,StackFlipperView container) {
		super(context, attrs, activity,container);
		init();
		
	}
	
	public CardFlipperView(Context context, BaseActivityAnalytics activity,StackFlipperView container) {
		super(context, activity,container);
		init();
	}
	
	/**
	 * Returns null until show(data) has created the CardView.
	 */
	public ButtonWText getOrderStatusView ()
	{
		return cardView != null ? cardView.getOrderStatusView() : null;
	}
	
	
	@Override
	public void show(CardFlowData data) {
		// Re-registers the cancel receiver after onBackground or finish paused it; the isRegister
		// flag keeps repeated calls from registering twice.
		CancelNotificationListener.getInstance(this).resumeListen();
		super.preShow();
		// The NewDesign resource decides whether the main layout gets an image background and a
		// hidden header, or a plain CardBG colour.
		if ( getResources().getBoolean(R.bool.NewDesign)  )
		{
			GuiUtils.hideHeaderBG(this.getActivity(),R.id.header_ref);
			GuiUtils.setImageBGToMain(this.getActivity(),R.id.main_rl);
			if ( getResources().getBoolean(R.bool.HideHeaderIconOnCard)  )
				GuiUtils.hideHeaderIcon(this.getActivity(),R.id.header_ref);
		}
		else
			GuiUtils.setColorBGToMain(this.getActivity(),R.id.main_rl,R.color.CardBG);
		GuiUtils.MarkCurrent((MainActivity)getActivity(),MainActivityTabs.CARD_TAB);

		// The CardView is also rebuilt when the views list is empty even if the field is set, so a
		// CardView is always added before super.show runs.
		if ( cardView == null || views.size() ==0 )
		{
			cardView = new CardView(this,getActivity());
			addView(cardView);
		}
		if ( HIWView == null  )
		{
			HIWView = new HowItWorksView(this,getActivity());
		}
		super.show(data);
		initViews();
	}
	
	@Override
	public void showNext(CardFlowData data)
	{
		// The guard keeps currentViewIdx inside the list before it is used to look up the view
		// being left.
		if ( views !=null && currentViewIdx<views.size() )
		{
			// Animations are chosen from the view being left, before super.showNext moves the
			// index.
			if (views.get(currentViewIdx).getClass() == CardView.class ) {
				setInAnimation(this.getContext(), R.anim.switcher_enter_left);
				setOutAnimation(this.getContext(), R.anim.switcher_leave_left);
			} else if ( views.get(currentViewIdx).getClass() == HowItWorksView.class) {
				setInAnimation(this.getContext(), R.anim.switcher_enter_right);
				setOutAnimation(this.getContext(), R.anim.switcher_leave_right);
			} else {
				setInAnimation(this.getContext(), R.anim.switcher);
				setOutAnimation(this.getContext(), R.anim.switcher);
			}
			// This second chain overrides the first for BranchesView (left) and CodeView (right);
			// its last branch only repeats the default. Net effect: CardView and BranchesView
			// slide left, HowItWorksView and CodeView slide right, and every other class uses the
			// plain switcher.
			if ( views.get(currentViewIdx).getClass() == BranchesView.class) {
				setInAnimation(this.getContext(), R.anim.switcher_enter_left);
				setOutAnimation(this.getContext(), R.anim.switcher_leave_left);
			} else if ( views.get(currentViewIdx).getClass() == CodeView.class) {
				setInAnimation(this.getContext(), R.anim.switcher_enter_right);
				setOutAnimation(this.getContext(), R.anim.switcher_leave_right);
			} else if ( views.get(currentViewIdx).getClass() != CardView.class && views.get(currentViewIdx).getClass() != HowItWorksView.class) {
				setInAnimation(this.getContext(), R.anim.switcher);
				setOutAnimation(this.getContext(), R.anim.switcher);
			}
		
			super.showNext(data);
			// This check runs after the switch, so it looks at the view that just became current.
			if ( views.get(currentViewIdx).getClass() == CardView.class ) {
				initViews();
				OpenChargeCardInstance cardInstance = views.get(currentViewIdx).getFlowData().getCardInstance();
				// A new object drops whatever later screens put into the flow data; only the card
				// instance is copied over.
				CardFlowData cfd = new CardFlowData();
				cfd.setCardInstance(cardInstance);
				views.get(currentViewIdx).setFlowData(cfd);
			}	
		}
	}
	@Override
	public void showPrevious(CardFlowData data)
	{
		if ( views !=null && currentViewIdx<views.size() )
		{
			// Only the first chain is used going back, so leaving a BranchesView or CodeView here
			// gets the plain switcher animation.
			if (views.get(currentViewIdx).getClass() == CardView.class) {
				setInAnimation(this.getContext(), R.anim.switcher_enter_left);
				setOutAnimation(this.getContext(), R.anim.switcher_leave_left);
			} else if (views.get(currentViewIdx).getClass() == HowItWorksView.class) {
				setInAnimation(this.getContext(), R.anim.switcher_enter_right);
				setOutAnimation(this.getContext(), R.anim.switcher_leave_right);
			} else {
				setInAnimation(this.getContext(), R.anim.switcher);
				setOutAnimation(this.getContext(), R.anim.switcher);
			}
	
			super.showPrevious(data);
			if (views.get(currentViewIdx).getClass() == CardView.class) {
				initViews();
				OpenChargeCardInstance cardInstance = views.get(currentViewIdx).getFlowData()
						.getCardInstance();
				CardFlowData cfd = new CardFlowData();
				cfd.setCardInstance(cardInstance);
				views.get(currentViewIdx).setFlowData(cfd);
			}
		}
	}
	
	/**
	 * The order of addViewClass calls sets the indices that showSpecificView and
	 * viewsClass.indexOf rely on: CardView 0 through CreditCardView 5. All four listeners start
	 * here, at construction.
	 */
	public void init()
	{
		setInAnimation(this.getContext(), R.anim.switcher);
		setOutAnimation(this.getContext(), R.anim.switcher);
		
		addViewClass(CardView.class);
		addViewClass(AmountView.class);
		addViewClass(BranchesView.class);
		addViewClass(CodeView.class);
		addViewClass(HowItWorksView.class);
		addViewClass(CreditCardView.class);
		CancelNotificationListener.getInstance(this).startListen();
		ReloadCardNotificationListener.getInstance(this).startListen();
		OrderApprovedListener.getInstance(this).startListen();
		OrderReadyListener.getInstance(this).startListen();
	}
	
	@Override
	public void show()
	{
		// Code mode is a persisted flag that CodeView.show sets to true and CodeView.finish sets
		// back to false.
		boolean isInCode=AppPreferences.getBoolean(this.getContext(), R.string.pref_codemode);
		if ( !isInCode )
		{
			 // The flow resets only when code mode is off and the current index is not CodeView's;
			 // for example, with the flag true nothing is re-shown and the code screen stays.
			 if ( currentViewIdx != viewsClass.indexOf(CodeView.class))
				 show(new CardFlowData());
		}	
		OrderApprovedListener.getInstance(this).startListen();
		OrderReadyListener.getInstance(this).startListen();
	}
	
	@Override
	public void onBackground()
	{
		// Going to the background pauses only the cancel receiver; the order listeners are started
		// again so status updates still reach the CardView.
		CancelNotificationListener.getInstance(this).pauseListen();
		OrderApprovedListener.getInstance(this).startListen();
		OrderReadyListener.getInstance(this).startListen();
	}
	
	@Override
	public void finish() {
		// Only the cancel and reload listeners are paused here; the order listeners keep running.
		CancelNotificationListener.getInstance(this).pauseListen();
		ReloadCardNotificationListener.getInstance(this).pauseListen();
	}

	@Override
	public void finishWork() {

		
	}
	
	@Override
	public void showSpecificView(int idx,CardFlowData data) {
		// By the registration order in init, index 4 is HowItWorksView and 5 is CreditCardView.
		if (idx == 4) {
			setInAnimation(this.getContext(), R.anim.switcher_enter_left);
			setOutAnimation(this.getContext(), R.anim.switcher_leave_left);
		} else if (idx == 5) {
			setInAnimation(this.getContext(), R.anim.switcher_enter_top);
			setOutAnimation(this.getContext(), R.anim.switcher_leave_from_bottom);
		}
		// Any other index keeps whatever animation the last transition set.
		super.showSpecificView(idx, data);
	}
	
	
	static class ReloadCardNotificationListener extends InnerActionListener
	{
		private static ReloadCardNotificationListener instance;
		
		/**
		 * The first call fixes the bound flipper; later calls return the same instance whatever
		 * argument they pass.
		 */
		public static ReloadCardNotificationListener getInstance(
				BaseFlipperView<?> fliiperView) {
			if (instance == null) {
				instance = new ReloadCardNotificationListener(fliiperView,
						R.string.reloadcard);
			}
			return instance;
		}
		
		protected ReloadCardNotificationListener(BaseFlipperView<?> fliiperView,
				int resouceActionString) {
			super(fliiperView, resouceActionString);
		}
		/**
		 * A reload broadcast restarts the flow from a fresh CardFlowData; this cast requires the
		 * bound flipper to be a CardFlipperView.
		 */
		@Override
		public void onRecieveAction(Context context, Intent intent)
				throws MustImplementException {
			((CardFlipperView)fliiperView).show(new CardFlowData());
			
		}
	
	}
	
	/**
	 * A plain BroadcastReceiver on the LocalBroadcastManager, unlike the other listeners. Like
	 * them it is a singleton tied to the first CardFlipperView passed in.
	 */
	static class CancelNotificationListener extends BroadcastReceiver {
		private static final String TAG = CardFlipperView.TAG + "/CancelNotificationListener";
		private static CancelNotificationListener instance;
		/**
		 * Tracks registration so pause and resume can each be called any number of times.
		 */
		private boolean isRegister = false;
		private CardFlipperView cardFlipperView=null;
		private CancelNotificationListener(CardFlipperView cardFlipperView) {
			this.cardFlipperView = cardFlipperView;
		}
	
		public static CancelNotificationListener getInstance(CardFlipperView cardFlipperView) {
			if (instance == null) {
				instance =new CancelNotificationListener(cardFlipperView);
			}
			return instance;
		}
	
		public void startListen() {
			resumeListen();
		}
	
		public void pauseListen() {
			Tools.Log(TAG, "pauseListen");
	
			// The flag is cleared before unregistering, and an IllegalArgumentException from
			// unregisterReceiver is logged rather than thrown.
			if (isRegister) {
				isRegister = false;
				try {
					LocalBroadcastManager.getInstance(cardFlipperView.getActivity()).unregisterReceiver(
							this);
				} catch (IllegalArgumentException e) {
	
					Tools.Log(e);
	
				}
	
			}
		}
	
		public void resumeListen() {
			Tools.Log(TAG, "resumeListen");
	
			if (!isRegister) {
	
				// The filter action comes from a string resource, and onReceive checks the same
				// string again.
				LocalBroadcastManager.getInstance(cardFlipperView.getActivity()).registerReceiver(
						this,
						new IntentFilter(cardFlipperView.getActivity().getResources().getString(
								R.string.intent_notification_while_app_running)));
				isRegister = true;
			}
	
		}
	
		public void stopListen() {
	
			pauseListen();
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			Tools.Log(TAG, "onReceive " + intent.getAction());
			if (intent.getAction().equals(
					cardFlipperView.getActivity().getResources()
							.getString(R.string.intent_notification_while_app_running))) {
				
				
				// Only intents that carry a cancelPurchase extra act; other notifications with
				// this action are logged and ignored.
				if (intent.hasExtra("cancelPurchase")) 
				{
					Tools.Log(TAG, "cancelPuchase");
					// The flow resets first, then the matching notification is removed from the
					// status bar by its fixed id.
					cardFlipperView.show(new CardFlowData());
					NotificationManager mNotificationManager = (NotificationManager)
		            		cardFlipperView.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		                        mNotificationManager.cancel(GcmIntentService.cancelPurchaseMessageId);
					
				}
			}
		}
	}
	
	
	/**
	 * Bound to the order_approved action string; a singleton like the other listeners.
	 */
	static class OrderApprovedListener extends InnerActionListener {
		private static OrderApprovedListener instance;
			
		public static OrderApprovedListener getInstance(BaseFlipperView<?> fliiperView) {
			if (instance == null) {
				instance = new OrderApprovedListener(fliiperView);
			}
			Tools.Log(CardFlipperView.TAG,"OrderApprovedListener::getInstance()");
			return instance;
		}
		protected OrderApprovedListener(BaseFlipperView<?> fliiperView)
		{
			super(fliiperView,R.string.order_approved);
		}
	
		@Override
		public void onRecieveAction(Context context, Intent intent) throws MustImplementException {
		if (intent!=null)
		{
			if (intent.getExtras()!=null)
			{
				String servingOptionStr = intent.getExtras().getString("servingOptionStr");
				String orderNumStr = intent.getExtras().getString("orderNumStr");
				Tools.Log(CardFlipperView.TAG,"OrderApprovedListener");
				Tools.Log(CardFlipperView.TAG,"servingOptionStr:"+servingOptionStr);
				Tools.Log(CardFlipperView.TAG,"orderNumStr:"+orderNumStr);
			}
			// Acts only when view 0 is a CardView, which show(data) ensures by adding one when the
			// list is empty.
			if ( fliiperView.getViews()!=null && fliiperView.getViews().size()>0 && fliiperView.getViews().get(0)!=null && fliiperView.getViews().get(0) instanceof CardView )
				((CardView)fliiperView.getViews().get(0)).updateOrderApprovalStatus();
		}		
			
		}
	}
	
	
	
	static class OrderReadyListener extends InnerActionListener {
		private static OrderReadyListener instance;
			
		public static OrderReadyListener getInstance(BaseFlipperView<?> fliiperView) {
			if (instance == null) {
				instance = new OrderReadyListener(fliiperView);
			}
			Tools.Log(CardFlipperView.TAG,"OrderApprovedListener::getInstance()");
			return instance;
		}
		protected OrderReadyListener(BaseFlipperView<?> fliiperView)
		{
			super(fliiperView,R.string.order_ready);
		}
	
		@Override
		public void onRecieveAction(Context context, Intent intent) throws MustImplementException {
		if (intent!=null)
		{
			if (intent.getExtras()!=null)
			{
				String servingOptionStr = intent.getExtras().getString("servingOptionStr");
				String orderNumStr = intent.getExtras().getString("orderNumStr");
				Tools.Log(CardFlipperView.TAG,"OrderApprovedListener");
				Tools.Log(CardFlipperView.TAG,"servingOptionStr:"+servingOptionStr);
				Tools.Log(CardFlipperView.TAG,"orderNumStr:"+orderNumStr);
			}
			// instanceof is false for null, so this check needs no separate null test on view 0.
			if ( fliiperView.getViews()!=null && fliiperView.getViews().size()>0 && fliiperView.getViews().get(0) instanceof CardView )
				((CardView)fliiperView.getViews().get(0)).updateOrderApprovalStatus();
		}		
			
		}
	}
	
}
