/*
 * Binds coupon instances to flippable list rows, each showing a front (title, validity, image) and
 * a back (description, details link), with redeem, share, donate and info buttons. getView fills a
 * ViewHolder cached on each row and chooses which buttons show from the coupon's state and the app
 * configuration. It then calls handleDelimiters to hide separators next to hidden buttons. Clicks
 * go either to injected action objects or to inner listeners that switch the coupons view or start
 * redemption. Redemption asks CouponsProvider for menu data, and GetMenuItemOrderDatasRunnable
 * turns that data into order item lists, possibly after a branch picker, before opening the
 * ordering flow on the menu tab.
 */
package com.evdeto.adapters;

import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.CouponsFlowData;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.OrderFlowData;
import com.evdeto.design.TextViewFont;
import com.evdeto.design.TwoSidedFlipView;
import com.evdeto.dialog.BranchDialogFromCoupons;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.dialog.WLDialog;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.Branch;
import com.evdeto.model.coupons.CouponCondition;
import com.evdeto.model.coupons.CouponInstance;
import com.evdeto.model.coupons.CouponValue;
import com.evdeto.model.coupons.PosItemAmountPair;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.provider.CouponsProvider;
import com.evdeto.views.StackFlipperView;
import com.evdeto.views.coupons.CouponsView;
import com.evdeto.views.tabs.actions.DonateCouponAction;
import com.evdeto.views.tabs.actions.GoToDetailsAction;
import com.evdeto.views.tabs.actions.RedeemCouponAction;
import com.evdeto.views.tabs.actions.ShareCouponAction;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Keeps its own reference to the coupon list, which getView reads by position and
 * updateCouponInstances replaces.
 */
public class CouponsArrayAdapter extends ArrayAdapter<CouponInstance>
{
	// Members
	private final String TAG = "CouponsArrayAdapter";

	// Members UI
	private final AppCompatActivity context;

	// Members
	private List<CouponInstance> couponInstances;
	/**
	 * May be null; the default details and share listeners and the branch dialog's cancel path
	 * check it and do nothing with it when it is null.
	 */
	private CouponsView couponsView;
	
	/**
	 * Optional injected handlers. Redeem, share and donate receive the tapped row's coupon at
	 * click time, so one action object serves every row. A null redeem or share action falls back
	 * to the inner listeners, and a null donate action hides the donate button.
	 */
	private RedeemCouponAction redeemClickAction;
	private ShareCouponAction shareClickAction;
	private GoToDetailsAction goToDetailsAction;
	private DonateCouponAction donateCouponAction;
	
	/**
	 * Leaves all four actions null, so rows use the inner listeners and never show the donate
	 * button; the couponsListView argument is not stored.
	 */
	public CouponsArrayAdapter(AppCompatActivity context, final CouponsView couponsView, List<CouponInstance> couponInstances, ListView couponsListView) 
	{
		super(context, R.layout.my_coupons_item_container, couponInstances);
		
		this.context = context;
		this.couponInstances = couponInstances;
		this.couponsView = couponsView;
		
		redeemClickAction = null;
		shareClickAction = null;
		goToDetailsAction = null;
		donateCouponAction = null;
	}
	
	/**
	 * Used when the host supplies its own click behaviour; any action may still be null, with the
	 * fallbacks described on the fields.
	 */
	public CouponsArrayAdapter(AppCompatActivity  context, final CouponsView couponsView, List<CouponInstance> couponInstances, RedeemCouponAction redeemClickAction, ShareCouponAction shareClickAction, GoToDetailsAction goToDetailsAction, DonateCouponAction donateCouponAction) 
	{
		super(context, R.layout.my_coupons_item_container, couponInstances);
		
		this.context = context;
		this.couponInstances = couponInstances;
		this.couponsView = couponsView;
		
		this.redeemClickAction = redeemClickAction;
		this.shareClickAction = shareClickAction;
		this.goToDetailsAction = goToDetailsAction;
		this.donateCouponAction = donateCouponAction;
	}
	
	/**
	 * Returns a populated row only for an instance that has a coupon with validity, is enabled and
	 * is not redeemed. Any other instance, or a position beyond the list, yields an empty plain
	 * View.
	 */
	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) 
	{
		View rowView = null;
		
		if(position < couponInstances.size())
		{
			final CouponInstance couponInstance = couponInstances.get(position);
			
			if(couponInstance.getCoupon() != null && couponInstance.getCoupon().getCouponValidity() != null && couponInstance.getIsEnabled() && !couponInstance.isRedeemed())
			{
				TwoSidedFlipView tsfv = null;
				
				rowView = convertView;
				ViewHolder holder = null;
				
				// The instanceof test stops the empty placeholder Views, which carry no ViewHolder
				// tag, from being reused as coupon rows; a fresh row is inflated instead.
				if(rowView == null || !(rowView.getTag() instanceof ViewHolder))
				{
					LayoutInflater inflater = context.getLayoutInflater();
					rowView = inflater.inflate(R.layout.my_coupons_item_container, parent, false);
					// Front-side views are found through the flip view and back-side views through
					// its back view, once per inflation; later binds read them from the holder.
					tsfv = (TwoSidedFlipView) rowView.findViewById(R.id.my_coupons_item_container_flipview);
	
					// configure view holder
					holder = new ViewHolder();
					holder.title = (TextViewFont) tsfv.findViewById(R.id.my_coupons_item_title_label);
					holder.validity = (TextViewFont) tsfv.findViewById(R.id.my_coupons_item_validity_label);
					holder.iv = (ImageView) tsfv.findViewById(R.id.my_coupons_item_iv_bg);
					
					holder.backToCoupon = (ImageView) tsfv.getBackView().findViewById(R.id.my_coupons_item_backside_iv_close);
					holder.backTitle = (TextViewFont) tsfv.getBackView().findViewById(R.id.my_coupons_item_backside_title_label);
					holder.backDetails = (TextViewFont) tsfv.getBackView().findViewById(R.id.my_coupons_item_backside_description_label);
					
					holder.couponPolicyDetails = tsfv.getBackView().findViewById(R.id.my_coupons_item_backside_fulldetails_label);
					holder.couponPolicyDetailsAction = tsfv.getBackView().findViewById(R.id.my_coupons_item_backside_iv_red_arrow);
					holder.redeem = rowView.findViewById(R.id.my_coupons_item_container_button_redeem);
					holder.donate = rowView.findViewById(R.id.my_coupons_item_container_button_donate);
					holder.share = rowView.findViewById(R.id.my_coupons_item_container_button_share);
					holder.info = rowView.findViewById(R.id.my_coupons_item_container_button_info);
	
					rowView.setTag(holder);
					holder.info.setTag(position);
				}
				else
				{
					// reuse view holder
					holder = (ViewHolder) rowView.getTag();
					tsfv = (TwoSidedFlipView) rowView.findViewById(R.id.my_coupons_item_container_flipview);
				}
	
				holder.title.setTextWithCD(couponInstance.getCoupon().getTitle());
				TextViewFont redeemTextTV = (TextViewFont) rowView.findViewById(R.id.my_coupons_item_container_button_redeem_text);
				// All four button icons are tinted with the redeem label's text color, so icon
				// color follows whatever the layout or theme gives that label.
				int btnColor = redeemTextTV.getCurrentTextColor(); 
				ImageView redeemIV = (ImageView) rowView.findViewById(R.id.my_coupons_item_container_button_redeem_iv);
				redeemIV.getDrawable().setColorFilter(btnColor, PorterDuff.Mode.SRC_IN);
				ImageView donateIV = (ImageView) rowView.findViewById(R.id.my_coupons_item_container_button_donate_iv);
				donateIV.getDrawable().setColorFilter(btnColor, PorterDuff.Mode.SRC_IN);
				ImageView shareIV = (ImageView) rowView.findViewById(R.id.my_coupons_item_container_button_share_iv);
				shareIV.getDrawable().setColorFilter(btnColor, PorterDuff.Mode.SRC_IN);
				ImageView infoIV = (ImageView) rowView.findViewById(R.id.my_coupons_item_container_button_info_iv);
				infoIV.getDrawable().setColorFilter(btnColor, PorterDuff.Mode.SRC_IN);
				
				String validUntil = Tools.generateDestinationDateString(context, couponInstance.validUntil(), R.string.destination_date_valid_until);
				View.OnClickListener infoClick = new FlipClickListener(tsfv);
				// Starts as now and is handed to isRedeemableNow; the branch below compares the
				// date it then holds against a fresh now to decide whether to show an
				// available-from date.
				Date nextAvailable = new Date();
				
				holder.validity.setVisibility(View.VISIBLE);
				boolean isRedeemableNow = couponInstance.isRedeemableNow(nextAvailable);
				// A null redeemable-for-user flag counts as allowed; only an explicit false hides
				// the redeem button for a coupon that is otherwise redeemable now.
				if(isRedeemableNow && (couponInstance.getRedeemableForUser() == null || (boolean)couponInstance.getRedeemableForUser()))
				{
					holder.redeem.setVisibility(View.VISIBLE);
					holder.validity.setTextWithCD(validUntil);
				}
				else
				{
					holder.redeem.setVisibility(View.GONE);

					// When the held date is in the future, the label reads the available-from
					// string, three spaces, then the valid-until string in parentheses. Otherwise
					// the label is made INVISIBLE, which keeps its space in the row rather than
					// collapsing it.
					if(nextAvailable.after(new Date()))
					{
						String availableFrom = Tools.generateDestinationDateString(context, nextAvailable, R.string.destination_date_available_from);
						holder.validity.setTextWithCD(String.format("%s   (%s)", availableFrom, validUntil));
					}
					else
					{
						holder.validity.setVisibility(View.INVISIBLE);
					}
				}
				
				holder.backTitle.setTextWithCD(couponInstance.getCoupon().getTitle());
				holder.backDetails.setTextWithCD(couponInstance.getCoupon().getDescription());
	
				// Unlike the redeem and share paths, the coupon is set on the injected details
				// action here while the row is bound, not when it is tapped.
				if(goToDetailsAction != null)
				{
					goToDetailsAction.setCouponInstance(couponInstance);
					holder.couponPolicyDetails.setOnClickListener(goToDetailsAction);
					holder.couponPolicyDetailsAction.setOnClickListener(goToDetailsAction);
				}
				else
				{
					holder.couponPolicyDetails.setOnClickListener(new GoToDetails(couponInstance));
					holder.couponPolicyDetailsAction.setOnClickListener(new GoToDetails(couponInstance));
				}
				
				
				if(couponInstance.getCoupon().getDrawable() != null)
				{
					holder.iv.setImageDrawable(couponInstance.getCoupon().getDrawable());
					// greyImage's flag means restore colour, so a coupon redeemable now shows its
					// image in full colour and any other coupon shows it in greyscale.
					if(isRedeemableNow)
					{
						greyImage(holder.iv, true);
					}
					else
					{
						greyImage(holder.iv, false);
					}
					holder.iv.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.iv.setVisibility(View.GONE);
				}
				
				// The wrapper sets the coupon on the shared action just before delegating, so the
				// action works on the row that was tapped.
				if(redeemClickAction != null)
				{
					holder.redeem.setOnClickListener(new View.OnClickListener() 
					{
				        @Override
				        public void onClick(View v) 
				        {
				        	redeemClickAction.setCouponInstance(couponInstance);
				        	redeemClickAction.onClick(v);
						}
				    });
				}
				else
				{
					holder.redeem.setOnClickListener(new RedeemClickListener(couponInstance));
				}
				
				if(couponInstance.getCoupon().getIsShareable())
				{
					// Shareable coupons overwrite the validity text with the plain valid-until
					// string, replacing any combined available-from text set above; the visibility
					// chosen earlier is left unchanged.
					holder.validity.setTextWithCD(validUntil);
					holder.share.setVisibility(View.VISIBLE);
					if(shareClickAction != null)
					{
						holder.share.setOnClickListener(new View.OnClickListener() 
						{
					        @Override
					        public void onClick(View v) 
					        {
					        	shareClickAction.setCouponInstance(couponInstance);
					        	shareClickAction.onClick(v);
							}
					    });
					}
					else
					{
						holder.share.setOnClickListener(new ShareClickListener(couponInstance));
					}
				}
				else
				{
					holder.share.setVisibility(View.GONE);
				}
				
				// With donations enabled, the info button is always hidden, and the card can still
				// be flipped through the image when it is shown. Without donations, donate is
				// hidden and info is shown.
				if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().hasDonations())
				{
					holder.info.setVisibility(View.GONE);
					if (!couponInstance.getCoupon().getIsDonateable() || donateCouponAction == null)
					{
						holder.donate.setVisibility(View.GONE);
					}
					else
					{
						holder.donate.setVisibility(View.VISIBLE);
						holder.donate.setOnClickListener(new View.OnClickListener() 
						{
					        @Override
					        public void onClick(View v) 
					        {
					        	donateCouponAction.setCouponInstance(couponInstance);
					        	donateCouponAction.onClick(v);
							}
					    });
					}
				}
				else
				{
					holder.donate.setVisibility(View.GONE);
					holder.info.setVisibility(View.VISIBLE);
				}

				
				// One FlipClickListener is shared by the info button, the front image and the back
				// side's close, title and description views, so each of them toggles the same
				// card.
				holder.info.setOnClickListener(infoClick);
				holder.backToCoupon.setOnClickListener(infoClick);
				holder.backTitle.setOnClickListener(infoClick);
				holder.backDetails.setOnClickListener(infoClick);
				holder.iv.setOnClickListener(infoClick);
				
				// The back content area gets its own listener on the same flip view, so a tap
				// anywhere on the back also turns the card over.
				tsfv.getBackView().findViewById(R.id.my_coupons_item_backside_rl_content).setOnClickListener(new FlipClickListener(tsfv));
				
				// Must run after every visibility decision above, because it reads the final
				// button visibilities from the holder.
				handleDelimiters(rowView);
			}
		}
		
		if(rowView == null)
		{
			rowView = new View(context);
		}
		
		return rowView;
	}
	
    /**
     * Toggles a card between front and back; getView makes new instances on each bind, tied to
     * that row's flip view.
     */
    class FlipClickListener implements View.OnClickListener 
    { 
    	private TwoSidedFlipView twoSidedFlipView;
    	public FlipClickListener(TwoSidedFlipView twoSidedFlipView)
    	{
    		this.twoSidedFlipView = twoSidedFlipView;
    	}
        @Override 
        public void onClick(View v) 
        {
           twoSidedFlipView.switchView();
        }
      }
    
    /**
     * Fallback details handler: it stores its coupon in the coupons view's flow data before
     * switching the container, so the details view reads the tapped coupon.
     */
    class GoToDetails implements View.OnClickListener
    {
    	private CouponInstance couponInstance;
    	
    	public GoToDetails(final CouponInstance couponInstance)
    	{
    		this.couponInstance = couponInstance;
    	}
    	
        @Override 
        public void onClick(View v) 
        {
        	if(couponsView != null)
			{
				((CouponsFlowData) couponsView.getFlowData()).setCouponInstance(couponInstance);
				// 1 is the coupon details view
				couponsView.getContainer().showSpecificView(1, couponsView.getFlowData());
			}
        }
    }

    /**
     * Fallback share handler, used when no share action is injected. It works like GoToDetails but
     * targets the share view, and it also ignores a null source view.
     */
    class ShareClickListener implements View.OnClickListener 
    { 
    	private CouponInstance couponInstance;
    	
    	public ShareClickListener(final CouponInstance couponInstance)
    	{
    		this.couponInstance = couponInstance;
    	}
    	
        @Override 
        public void onClick(View v) 
        {
        	if(v != null && couponsView != null)
        	{
        		((CouponsFlowData) couponsView.getFlowData()).setCouponInstance(couponInstance);
        		// 2 is the coupon share view
        		couponsView.getContainer().showSpecificView(2, couponsView.getFlowData());
        	}
        }
      }
    
    /**
     * Closes the manual-redeem message dialog from its OK button.
     */
    class PopupOkClickListener implements View.OnClickListener
    {
    	private WLDialog dialog = null;
    	
    	public PopupOkClickListener(final WLDialog dialog)
    	{
    		this.dialog = dialog;
    	}
    	
		@Override
		public void onClick(View v) 
		{
			dialog.cancel();
		}
    }
    
    /**
     * Fallback redeem handler. With ordering enabled, it fetches the coupon's menu data and shows
     * a loading dialog that the result handlers close; otherwise it only shows a message asking
     * the user to redeem manually.
     */
    class RedeemClickListener implements View.OnClickListener
    {
    	private CouponInstance couponInstance;
    	
    	public RedeemClickListener(final CouponInstance couponInstance)
    	{
    		this.couponInstance = couponInstance;
    	}
    	
		@Override
		public void onClick(View v) 
		{
			if(v != null)
			{
				if(AppWrapper.getAppWrapper().getBusinessAppConfiguration().getOrderingEnabled())
				{
					// Clearing the listener stops repeated taps from sending more requests; the
					// button gets a listener again only when getView binds this row anew.
					v.setOnClickListener(null);
			        // The result reaches GetMenuItemOrderDatasRunnable, whose map is looked up by
			        // POS item id; server errors go to the default server-exception handler.
			        CouponsProvider.getInstance().getMenuItemOrderDatasForCouponInstance(context, new GetMenuItemOrderDatasRunnable(couponInstance), couponInstance.getId(), new DefaultServerExceptionRunnable(context, null, false, "CouponsArrayAdapter RedeemClickListener"));
			        FullScreenDialogLoading.getInstance((AppCompatActivity)getContext(), "").show();
				}
				else
				{
					WLDialog d = new WLDialog(context, R.style.PauseDialog);
					
					d.setTitle("");
					d.setMessage(context.getResources().getString(R.string.my_coupons_redeem_manually_msg));
					d.setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new PopupOkClickListener(d));
					d.show();
				}
			}
		}
    }
    
	/**
	 * Turns the fetched menu data into the coupon's get items and, for purchase-conditioned
	 * coupons, its buy items. It then opens the order flow directly or after a branch choice.
	 */
	class GetMenuItemOrderDatasRunnable extends DataRunnable<Map<String, MenuItemOrderData>>
	{
		private CouponInstance couponInstance;
		
		public GetMenuItemOrderDatasRunnable(final CouponInstance couponInstance)
		{
			this.couponInstance = couponInstance;
		}
		
		/**
		 * Keeps only pairs with a non-empty POS item id, a non-null amount of at least 1 and an
		 * entry in the map; each count is the amount passed through Math.floor. Example: pairs (A,
		 * 2), (B, 0) and (C, 1) with only A and B in the map give one item, A with count 2. B's
		 * amount is below 1 and C has no menu data. An empty input gives an empty list.
		 */
		private List<OrderMenuItem> buildItemsList(final Map<String, MenuItemOrderData> map, final List<PosItemAmountPair> items)
		{
			List<OrderMenuItem> result = new ArrayList<OrderMenuItem>();
			for(PosItemAmountPair pair : items)
	    	{
	    		boolean shouldAdd = true;
	    		
	    		if(pair.getPosItemId() == null || pair.getPosItemId().isEmpty() || pair.getAmount() == null || pair.getAmount() < 1)
	    		{
	    			shouldAdd = false;
	    		}
	    		
	    		if(shouldAdd)
	    		{
		    		MenuItemOrderData data = map.get(pair.getPosItemId());
		    		if(data != null)
		    		{
			    		OrderMenuItem item = new OrderMenuItem();
			    		item.setConfiguredMenuItemOrderData(data);
			    		item.setCount((int)Math.floor(pair.getAmount()));
			    		result.add(item);
		    		}
	    		}
	    	}
			
			return result;
		}
		
		/**
		 * Runs when the branch dialog is dismissed. A chosen branch becomes the current order's
		 * branch, and the order flow starts on the menu tab with both lists; with no branch
		 * chosen, the coupons view is shown again.
		 */
		class OnCancelListener implements DialogInterface.OnCancelListener
		{
			private List<OrderMenuItem> getList;
			private List<OrderMenuItem> buyList;
			
			/**
			 * The buy list comes first here, while OrderStartupArgs takes the get list first; the
			 * calls below keep that order.
			 */
			OnCancelListener(final List<OrderMenuItem> buyList, final List<OrderMenuItem> getList)
			{
				this.getList = getList;
				this.buyList = buyList;
			}
			
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				FullScreenDialogLoading.getInstance((AppCompatActivity)getContext(), "").cancel();
				
				final String branchId = ((BranchDialogFromCoupons)dialog).getChosenBranchId();
				if(!Tools.isStringEmpty(branchId))
				{
					AppWrapper.getAppWrapper().setBranchIdToCurrentOrder(branchId);
					final StackFlipperView stackFlipperView = (StackFlipperView) context.findViewById(R.id.main_vsf);

					stackFlipperView.setDisplayedChildWithoutShow(MainActivityTabs.MENU_TAB.getValue());
					((MainActivity)context).getOrderFlipperView().showWithStartupArgs(new OrderFlowData.OrderStartupArgs(getList, buyList));
				}
				else
				{
					if(couponsView != null)
					{
						couponsView.show((CouponsFlowData) couponsView.getFlowData());
					}
				}
			}
		}
		
		@Override
		public void onRun()
		{
			// Unchecked cast of the delivered data; buildItemsList looks its entries up by each
			// pair's POS item id.
			final Map<String, MenuItemOrderData> map = (Map<String, MenuItemOrderData>)getData();
			List<OrderMenuItem> getList;
			List<OrderMenuItem> buyList = null;
			
			if(couponInstance != null && couponInstance.getCoupon() != null)
			{
				final CouponValue cv = couponInstance.getCoupon().getCouponValue();
				if(cv != null && cv.getOfferedItems() != null)
				{
					getList = buildItemsList(map, cv.getOfferedItems());
					// With no orderable offered items, nothing is opened and only the loading
					// dialog is closed.
					if(getList.size() == 0)
					{
						FullScreenDialogLoading.getInstance((AppCompatActivity)getContext(), "").cancel();
					}
					else
					{
						// buyList stays null unless the condition is a purchased-items condition
						// with a list, so the order flow may receive null as its buy list.
						if(cv.getCondition() != null && cv.getCondition().getType() != null && cv.getCondition().getType() == CouponCondition.Type.PURCHASED_ITEMS && cv.getCondition().getPurchasedItems() != null)
						{
							buyList = buildItemsList(map, cv.getCondition().getPurchasedItems());
						}

						final StackFlipperView stackFlipperView = (StackFlipperView) context.findViewById(R.id.main_vsf);
						FullScreenDialogLoading.getInstance((AppCompatActivity)getContext(), "").cancel();
						
						// if coupon can be redeemed at a branch different from the one in the current order, give option to change
						if(couponInstance.getCoupon() != null &&
								couponInstance.getCoupon().getCouponValidity() != null && 
								couponInstance.getCoupon().getCouponValidity().getRelevantBranchesIds() != null &&
								couponInstance.getCoupon().getCouponValidity().getRelevantBranchesIds().size() > 0 &&
								(AppWrapper.getAppWrapper().getBranchIdToCurrentOrder() == null || !couponInstance.getCoupon().getCouponValidity().getRelevantBranchesIds().contains(AppWrapper.getAppWrapper().getBranchIdToCurrentOrder())))
						{
							// Example: when a current order branch is set, the title becomes the
							// change-branch text formatted with that branch's name, then a comma
							// and space, then the valid-only text. Without a current branch it is
							// the valid-only text alone.
							String title = getContext().getResources().getString(R.string.coupon_branch_valid_only);
							
							if(!Tools.isStringEmpty(AppWrapper.getAppWrapper().getBranchIdToCurrentOrder()))
							{
								Branch b = Tools.getBranchFromList(AppWrapper.getAppWrapper().getBranchIdToCurrentOrder(), AppWrapper.getAppWrapper().getBranchesForMenu());
								title = String.format(getContext().getResources().getString(R.string.coupon_branch_valid_only_change_branch), b.getName()) + ", " + title;
							}
							
							// The dialog offers only the menu branches whose ids are in the
							// coupon's relevant list, and its cancel listener carries the built
							// lists on to the order flow.
							final ArrayList<Branch> branchesForCoupon = Tools.getBranchesFromIdList(AppWrapper.getAppWrapper().getBranchesForMenu(), couponInstance.getCoupon().getCouponValidity().getRelevantBranchesIds());
							BranchDialogFromCoupons bd = new BranchDialogFromCoupons((BaseActivityAnalytics) getContext(), R.style.PauseDialog, branchesForCoupon, title);
							bd.setOnCancelListener(new OnCancelListener(buyList, getList));

							bd.show();
						}
						else
						{
							// The current branch is acceptable, so the menu tab is selected
							// through setDisplayedChildWithoutShow and the order flipper starts
							// with the get and buy lists.
							stackFlipperView.setDisplayedChildWithoutShow(MainActivityTabs.MENU_TAB.getValue());
							((MainActivity)context).getOrderFlipperView().showWithStartupArgs(new OrderFlowData.OrderStartupArgs(getList, buyList));
						}
					}
				}
				else
				{
					// Coupons without a value or without offered items only close the loading
					// dialog.
					FullScreenDialogLoading.getInstance((AppCompatActivity)getContext(), "").cancel();
				}
			}
		}

		@Override
		public void onRunNull() 
		{
			// Closes the loading dialog so the screen is not left behind it, then shows the
			// no-connection popup tagged with this adapter's TAG.
			FullScreenDialogLoading.getInstance((AppCompatActivity)getContext(), "").cancel();
			NoConnectionPopup.getInstance().showNoConnectionPopup(context, TAG);
		}
	}
    
    /**
     * Caches a row's child views; it is stored as the row's tag, which both getView and
     * handleDelimiters read back.
     */
    static class ViewHolder
    {
    	public TextViewFont title, validity;
    	public ImageView iv;
    	
    	public TextViewFont backDetails, backTitle;
    	public ImageView backToCoupon;
    	
    	public View redeem, donate, share, info;
    	public View couponPolicyDetails, couponPolicyDetailsAction;
    }
    
    /**
     * A true flag clears any filter; false applies a colour matrix with saturation 0, which draws
     * the image in greyscale.
     */
    private static void greyImage(ImageView v, boolean ungrey) 
    {
    	
    	if(ungrey)
    	{
	    	v.setColorFilter(null); 
    	}
    	else
    	{
	    	ColorMatrix matrix = new ColorMatrix();
	    	matrix.setSaturation(0); 
	
	    	ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
	    	v.setColorFilter(cf); 
    	}
    }
    
    /**
     * Each separator follows its button in the order redeem, donate, share, info, and shows only
     * when its button and at least one later button are visible. Example: with redeem and info
     * visible and donate and share gone, only the redeem separator shows.
     */
    private void handleDelimiters(final View rowView)
    {
    	ViewHolder holder = (ViewHolder) rowView.getTag();
    	// A row without a holder tag is left untouched.
    	if(holder != null)
    	{
    		View redeemDelimiter = rowView.findViewById(R.id.my_coupons_item_container_button_redeem_delimiter);
    		View donateDelimiter = rowView.findViewById(R.id.my_coupons_item_container_button_donate_delimiter);
    		View shareDelimiter = rowView.findViewById(R.id.my_coupons_item_container_button_share_delimiter);
    		
    		boolean redeemVis = holder.redeem.getVisibility() == View.VISIBLE ? true : false;
    		boolean donateVis = holder.donate.getVisibility() == View.VISIBLE ? true : false;
    		boolean shareVis = holder.share.getVisibility() == View.VISIBLE ? true : false;
    		boolean infoVis = holder.info.getVisibility() == View.VISIBLE ? true : false;
    		
    		if(redeemVis && (donateVis || shareVis || infoVis))
    		{
    			redeemDelimiter.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			redeemDelimiter.setVisibility(View.GONE);
    		}
    		
    		if(donateVis && (shareVis || infoVis))
    		{
    			donateDelimiter.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			donateDelimiter.setVisibility(View.GONE);
    		}
    		
    		if(shareVis && infoVis)
    		{
    			shareDelimiter.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			shareDelimiter.setVisibility(View.GONE);
    		}
    	}
    	
    	
    }

	/**
	 * Compares the two lists by id, position by position, and replaces the list and notifies only
	 * when the sizes differ or some id differs. Example: [a, b] against [b, a] reloads, while [a,
	 * b] against new objects with ids a and b does not, even if their other fields changed.
	 */
	public void updateCouponInstances(final List<CouponInstance> coupons)
	{
		// only reloads on different data (different CI's list)
		boolean different = true;

		if(couponInstances.size() == coupons.size())
		{
			different = false;

			for(int i = 0; i < coupons.size(); i++)
			{
				if(!couponInstances.get(i).getId().equals(coupons.get(i).getId()))
				{
					different = true;
					break;
				}
			}
		}

		if(different)
		{
			Tools.Log(TAG, "updateCouponInstances - new CI's list is different. reloading.");

			couponInstances = coupons;
			notifyDataSetChanged();
		}
		else
		{
			Tools.Log(TAG, "updateCouponInstances - data is same.");
		}
	}
}
