/*
 * Hosts the order flow as five step views (menu, item, overview, payment, credit card) in a
 * flipper that moves between them by index. The init method registers the step classes, and the
 * first show builds the matching view instances in the same order. Navigation wraps around the
 * number of registered classes, and each step receives the shared OrderFlowData. The finishWork
 * method resets the flow to step 0 with fresh data and switches the main container to the card
 * tab.
 */
package com.evdeto.views.order;

import android.content.Context;
import android.util.AttributeSet;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.OrderFlowData;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.views.StackFlipperView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

public class OrderFlipperView extends BaseFlipperView<OrderFlowData> {
	
	
	private static String TAG=OrderFlipperView.class.getSimpleName();
	
	/**
	 * The five step views are created together on first show and kept for reuse.
	 */
	private MenuOrderView viewMenu=null;
	private ItemOrderView viewItem=null;
	private OverviewOrderView viewOverview=null;
	private PaymentOrderView viewPayment=null;
    private CreditCardView cardView=null;

	public OrderFlipperView(Context context, AttributeSet attrs,BaseActivityAnalytics activity,StackFlipperView container) {
		super(context, attrs,activity,container);
		init();
	}
	
	public OrderFlipperView(Context context,BaseActivityAnalytics activity,StackFlipperView container) {
		super(context,activity,container);
		init();
	}
	
	@Override
	public void show(OrderFlowData data)
	{
		Tools.Log(TAG, "show() "+data);
		super.preShow();
		if (getResources().getBoolean(R.bool.NewDesign)){
      	  	GuiUtils.hideHeader(getActivity(),R.id.header_ref);
          	GuiUtils.setColorBGToMain(getActivity(), R.id.main_rl,R.color.MenuBG);
        }
		GuiUtils.MarkCurrent((MainActivity)getActivity(), MainActivityTabs.MENU_TAB);
		// Views are built only once, or again if the list was emptied. They are added in the order
		// init registers their classes, giving indices 0 menu, 1 item, 2 overview, 3 payment and 4
		// card, and CreditCardView relies on index 3.
		if(viewMenu==null || views.size()==0)
		{	
			viewMenu = new MenuOrderView(this,getActivity());
			viewItem = new ItemOrderView(this,getActivity());
	        viewOverview = new OverviewOrderView(this, getActivity());
	        viewPayment = new PaymentOrderView(this, getActivity());
            cardView = new CreditCardView(this, getActivity());
			this.addView(viewMenu);
			this.addView(viewItem);
			this.addView(viewOverview);
			this.addView(viewPayment);
            this.addView(cardView);
		}
		// Resumes at whichever step is current; this is 0 after finishWork.
		showSpecificView(currentViewIdx, data);
	}

	@Override
	public void showNext(OrderFlowData data) {

		Tools.Log(TAG, "showNext() "+data);
		Tools.Log(TAG, "currentViewIdx " + currentViewIdx);
		Tools.Log(TAG, "views.size() " + views.size());

		setInAnimation(getContext(), R.anim.switcher);
		setOutAnimation(getContext(), R.anim.switcher);
		// Wraps forward: with five registered classes, from the card step the next index is
		// (4+1)%5 = 0.
		showSpecificView((currentViewIdx+1)%viewsClass.size(), data);
	}
	
	@Override
	public void showPrevious(OrderFlowData data) {
		Tools.Log(TAG, "showPrevious() "+data);
		Tools.Log(TAG, "currentViewIdx " + currentViewIdx);
		Tools.Log(TAG, "views.size() " + views.size());
        Tools.Log(TAG, "order.id:"+data.getOrder().getId());

		setInAnimation(getContext(), R.anim.switcher);
		setOutAnimation(getContext(), R.anim.switcher);
		// Adding size-1 instead of subtracting 1 keeps the index non-negative: from step 0,
		// (0+4)%5 = 4.
		showSpecificView((currentViewIdx+(viewsClass.size()-1))%viewsClass.size(), data);
	}

	/**
	 * Registers the step classes whose count drives the wrap-around in showNext and showPrevious.
	 */
	public void init(){
		Tools.Log(TAG, "init() ");
		
		setInAnimation(getContext(), R.anim.switcher);
		setOutAnimation(getContext(), R.anim.switcher);

		addViewClass(MenuOrderView.class);
		addViewClass(ItemOrderView.class);
		addViewClass(OverviewOrderView.class);
		addViewClass(PaymentOrderView.class);
		addViewClass(CreditCardView.class);
	}

	@Override
	public void show() {
		Tools.Log(TAG, "show()");
		// Reuses the current step's flow data when that view exists and holds some; otherwise it
		// starts with empty data.
		if((views.size()>currentViewIdx && views.get(currentViewIdx)!=null &&views.get(currentViewIdx).getFlowData()!=null)){
			show(views.get(currentViewIdx).getFlowData());
		}else{
			show(new OrderFlowData());
		}
		
	}

	public void showWithStartupArgs(OrderFlowData.OrderStartupArgs orderStartupArgs) {
		Tools.Log(TAG, "showWithStartupArgs()");
		OrderFlowData flowData;
		if((views.size()>currentViewIdx && views.get(currentViewIdx)!=null &&views.get(currentViewIdx).getFlowData()!=null)){
			flowData = views.get(currentViewIdx).getFlowData();
		}else{
			flowData = new OrderFlowData();
		}
		// The startup args are attached to the reused data when there is some, so the current step
		// keeps its existing order state.
		flowData.setOrderStartupArgs(orderStartupArgs);
		show(flowData);
	}


	@Override
	public void finishWork() {
		// Reinitialises the views, gives the first view fresh data, sets the index back to 0 and
		// switches the container to the card tab.
		Tools.Log(TAG, "finishWork()");
		initViews();
		((BaseView) getViews().get(0)).setFlowData(new OrderFlowData());
		currentViewIdx=0;
		
        getContainer().setDisplayedChild(MainActivityTabs.CARD_TAB);
	}

	@Override
	public void showSpecificView(int idx,OrderFlowData data) {
		Tools.Log(TAG, "showSpecificView ");
		Tools.Log(TAG, "currentViewIdx " + currentViewIdx);
		Tools.Log(TAG, "views.size() " + views.size());
		// Null data is replaced with a new empty OrderFlowData before it reaches the base class.
		super.showSpecificView(idx, data!=null?data:new OrderFlowData());
	}
}
