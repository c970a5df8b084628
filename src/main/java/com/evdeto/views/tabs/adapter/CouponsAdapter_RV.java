/*
 * Shows a list of coupon instances as flippable cards, followed by one extra footer row.
 * getItemCount and getItemViewType reserve the position after the last coupon for the footer, and
 * onCreateViewHolder builds the matching holder. onBindViewHolder fills a coupon card from
 * getItem, setting the front and back texts, button visibility and the image filter.
 * handleDelimiters runs last because it reads the visibilities chosen above. The redeem, share,
 * donate and details actions are single objects shared by all rows, so each click listener first
 * stores its row's coupon in the action and then forwards the click.
 */
package com.evdeto.views.tabs.adapter;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdeto.apptools.Tools;
import com.evdeto.configuration.code.CodeConfiguration;
import com.evdeto.design.TextViewFont;
import com.evdeto.design.TwoSidedFlipView;
import com.evdeto.model.coupons.CouponInstance;
import com.evdeto.views.tabs.actions.DonateCouponAction;
import com.evdeto.views.tabs.actions.GoToDetailsAction;
import com.evdeto.views.tabs.actions.RedeemCouponAction;
import com.evdeto.views.tabs.actions.ShareCouponAction;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.Date;
import java.util.List;

public class CouponsAdapter_RV extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private final Context _context;
	private final List<CouponInstance> couponInstances;
	/**
	 * Each of the four action fields may be null, in which case onBindViewHolder attaches no
	 * listener for that button; each is one instance for all rows, so it acts on whatever coupon
	 * setCouponInstance received last.
	 */
	private final RedeemCouponAction redeemClickAction;
	private final ShareCouponAction shareClickAction;
	private final GoToDetailsAction goToDetailsAction;
	private final DonateCouponAction donateCouponAction;
	/**
	 * Wrapped as the holder of the single footer position after the last coupon.
	 */
	private final View footerView;

	public CouponsAdapter_RV(final Context _context,
			final List<CouponInstance> couponInstances,
			RedeemCouponAction redeemClickAction,
			final ShareCouponAction shareClickAction, GoToDetailsAction goToDetailsAction,
			final DonateCouponAction donateCouponAction, View footerView) {
		this._context = _context;
		this.couponInstances = couponInstances;
		this.redeemClickAction = redeemClickAction;
		this.shareClickAction = shareClickAction;
		this.goToDetailsAction = goToDetailsAction;
		this.donateCouponAction = donateCouponAction;
		this.footerView = footerView;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(
			final ViewGroup viewGroup, int viewType) {
		// Stays null for any view type other than the two that getItemViewType returns.
		RecyclerView.ViewHolder viewHolder = null;
		if (viewType == TYPE_ITEM) {
			View row = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.my_coupons_item_container, viewGroup, false);
			// Inflating with attachToRoot false still gives the row layout params from viewGroup;
			// they are then forced to full width and content height.
			row.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			row.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

			viewHolder = new CouponViewHolder(row);

		} else if (viewType == TYPE_FOOTER) {
			viewHolder = new FooterViewHolder(footerView);
		}
		return viewHolder;
	}

	private CouponInstance getItem(int position) {
		return couponInstances.get(position);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewholder,
			final int position) {

		// Footer holders need no binding; only coupon cards get here, and their positions are
		// below the list size, so getItem stays in range.
		if (viewholder instanceof CouponViewHolder) {
			final CouponViewHolder holder = (CouponViewHolder) viewholder;
			// Sets the front title; the four button icons below are then tinted with the redeem
			// label's current text color, where SRC_IN keeps each icon's shape and replaces its
			// colors with that one.
			holder.title.setTextWithCD(getItem(position).getCoupon().getTitle());

			// prepare images
			final int btnColor = ((TextViewFont) (holder.container
					.findViewById(R.id.my_coupons_item_container_button_redeem_text)))
					.getCurrentTextColor();
			((ImageView) holder.container
					.findViewById(R.id.my_coupons_item_container_button_redeem_iv))
					.getDrawable().setColorFilter(btnColor,
							PorterDuff.Mode.SRC_IN);
			((ImageView) holder.container
					.findViewById(R.id.my_coupons_item_container_button_donate_iv))
					.getDrawable().setColorFilter(btnColor,
							PorterDuff.Mode.SRC_IN);
			((ImageView) holder.container
					.findViewById(R.id.my_coupons_item_container_button_share_iv))
					.getDrawable().setColorFilter(btnColor,
							PorterDuff.Mode.SRC_IN);
			((ImageView) holder.container
					.findViewById(R.id.my_coupons_item_container_button_info_iv))
					.getDrawable().setColorFilter(btnColor,
							PorterDuff.Mode.SRC_IN);

			// Built once and reused by the redeemable, future and shareable branches below.
			String validUntil = Tools.generateDestinationDateString(_context,
					getItem(position).validUntil(),
					R.string.destination_date_valid_until);
			// Starts at the current time and is handed to isRedeemableNow; the else branch later
			// compares whatever it holds then with a fresh current time.
			final Date nextAvailable = new Date();

			// Reset on every bind, since a recycled holder may still be INVISIBLE from an expired
			// coupon.
			holder.validity.setVisibility(View.VISIBLE);

			boolean isRedeemableNow = getItem(position).isRedeemableNow(
					nextAvailable);
			// Redeem shows only when the coupon is redeemable now and the user flag is null or
			// true, so a null flag counts as allowed; for example, redeemable now with the flag
			// false hides the button and takes the else branch.
			if (isRedeemableNow
					&& (getItem(position).getRedeemableForUser() == null || getItem(
							position).getRedeemableForUser())) { // can redeem
																	// (is
																	// active)
				holder.redeem.setVisibility(View.VISIBLE);
				holder.validity.setTextWithCD(validUntil);
			} else { // cannot redeem now (may be active in the future)
				holder.redeem.setVisibility(View.GONE);
				// For example, when nextAvailable lies after now, the label reads the
				// available-from date followed by the valid-until date in parentheses.
				if (nextAvailable.after(new Date())) { // available in the
														// future
														// (else
														// expired)
					String availableFrom = Tools.generateDestinationDateString(
							_context, nextAvailable,
							R.string.destination_date_available_from);
					// show both dates: between x and y
					holder.validity.setTextWithCD(String.format("%s   (%s)", availableFrom,
							validUntil));
				} else { // expired
					// INVISIBLE rather than GONE keeps the label's space in the layout.
					holder.validity.setVisibility(View.INVISIBLE);
				}
			}

			
			// flip view data
			holder.backTitle.setTextWithCD(getItem(position).getCoupon().getTitle());
			holder.backDetails.setTextWithCD(getItem(position).getCoupon().getDescription());

			if (goToDetailsAction != null) {
				// The coupon is also set at bind time, but later binds of other rows overwrite it,
				// so the listener sets it again on each click.
				goToDetailsAction.setCouponInstance(getItem(position));
				// the action is shared by all rows, so bind this row's coupon on click
				View.OnClickListener detailsClick = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goToDetailsAction.setCouponInstance(getItem(position));
						goToDetailsAction.onClick(v);
					}
				};
				// The full-details label and its arrow icon share one listener.
				holder.couponPolicyDetails
						.setOnClickListener(detailsClick);
				holder.couponPolicyDetailsAction.setOnClickListener(detailsClick);
			}

			// prepare image
			if (CodeConfiguration.useVolley) {
				// In this mode no drawable is set here; only the filter and visibility are applied
				// to whatever the image view already holds.
				if (isRedeemableNow) {
					// In greyImage, true means full color: a redeemable coupon has its filter
					// cleared, while any other coupon is shown in grayscale.
					greyImage(holder.iv, true);
				} else {
					greyImage(holder.iv, false);
				}
				holder.iv.setVisibility(View.VISIBLE);
			} else {
				if (getItem(position).getCoupon().getDrawable() != null) {
					holder.iv.setImageDrawable(getItem(position).getCoupon()
							.getDrawable());
					if (isRedeemableNow) {
						greyImage(holder.iv, true);
					} else {
						greyImage(holder.iv, false);
					}
					holder.iv.setVisibility(View.VISIBLE);
				} else { // no image
					// Without a drawable the image is hidden but keeps its space.
					holder.iv.setVisibility(View.INVISIBLE);
				}
			}

			// actions handler on click

			// assign redeem call
			if (redeemClickAction != null) {
				holder.redeem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The coupon is looked up at click time through the position captured when
						// the row was bound.
						redeemClickAction.setCouponInstance(getItem(position));
						redeemClickAction.onClick(v);
					}
				});
			}

			// assign share call
			if (getItem(position).getCoupon().getIsShareable()) {
				holder.validity.setTextWithCD(validUntil);
				holder.share.setVisibility(View.VISIBLE);
				if (shareClickAction != null) {
					holder.share.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							shareClickAction
									.setCouponInstance(getItem(position));
							shareClickAction.onClick(v);
						}
					});
				}
			} else {
				// Non-shareable coupons hide the share button entirely, so handleDelimiters treats
				// it as absent.
				holder.share.setVisibility(View.GONE);
			}

			// assign donate call
			if (AppWrapper.getAppWrapper().getBusinessAppConfiguration()
					.hasDonations()) {
				// When donations are enabled the info button is always GONE, leaving the front
				// image as the front-side flip trigger; donate shows only if the coupon allows it
				// and an action exists.
				if (getItem(position).getCoupon().getIsDonateable()
						&& donateCouponAction != null) {
					holder.donate.setVisibility(View.VISIBLE);
					holder.donate.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							donateCouponAction.setCouponInstance(getItem(position));
							donateCouponAction.onClick(v);
						}
					});
				} else { // not donateable
					holder.donate.setVisibility(View.GONE);
				}

				holder.info.setVisibility(View.GONE);
			} else { // no donation
				holder.donate.setVisibility(View.GONE);

				// Without donations the info button is shown and flips the card.
				holder.info.setVisibility(View.VISIBLE);
			}

			// assign flip view switch on click objects
			holder.info.setOnClickListener(new FlipClickListener(holder.tsfv));
			holder.backToCoupon.setOnClickListener(new FlipClickListener(
					holder.tsfv));
			holder.backTitle.setOnClickListener(new FlipClickListener(
					holder.tsfv));
			holder.backDetails.setOnClickListener(new FlipClickListener(
					holder.tsfv));
			holder.iv.setOnClickListener(new FlipClickListener(holder.tsfv));
			holder.tsfv.getBackView().findViewById(
					R.id.my_coupons_item_backside_rl_content)
					.setOnClickListener(new FlipClickListener(holder.tsfv));

			// DELIMITERS
			handleDelimiters(holder);
		}

	}

	/**
	 * A separator after a button shows only when that button is visible and some button to its
	 * right is visible, in the order redeem, donate, share, info. For example, with redeem and
	 * info visible and donate and share gone, only the redeem delimiter shows.
	 */
	private void handleDelimiters(CouponViewHolder holder) {
		if (holder != null) {
			View redeemDelimiter = holder.container.findViewById(R.id.my_coupons_item_container_button_redeem_delimiter);
			View donateDelimiter = holder.container.findViewById(R.id.my_coupons_item_container_button_donate_delimiter);
			View shareDelimiter = holder.container.findViewById(R.id.my_coupons_item_container_button_share_delimiter);

			boolean redeemVis = (holder.redeem.getVisibility() == View.VISIBLE);
			boolean donateVis = (holder.donate.getVisibility() == View.VISIBLE);
			boolean shareVis = (holder.share.getVisibility() == View.VISIBLE);
			boolean infoVis = (holder.info.getVisibility() == View.VISIBLE);
			if (redeemVis && (donateVis || shareVis || infoVis)) {
				redeemDelimiter.setVisibility(View.VISIBLE);
			} else {
				redeemDelimiter.setVisibility(View.GONE);
			}
			
			if (donateVis && (shareVis || infoVis)) {
				donateDelimiter.setVisibility(View.VISIBLE);
			} else {
				donateDelimiter.setVisibility(View.GONE);
			}
			
			if (shareVis && (infoVis)) {
				shareDelimiter.setVisibility(View.VISIBLE);
			} else {
				shareDelimiter.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With ungrey true the filter is removed and full color shows; with false, a color matrix with
	 * saturation 0 renders the image in grayscale.
	 */
	private static void greyImage(ImageView v, boolean ungrey) {
		if (ungrey) {
			v.setColorFilter(null);
		} else { // grey it
			ColorMatrix matrix = new ColorMatrix();
			matrix.setSaturation(0);

			ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
			v.setColorFilter(cf);
		}
	}

	// view type logic

	private static final int TYPE_ITEM = 1;
	/**
	 * Distinct from TYPE_ITEM so that onCreateViewHolder can tell the two row kinds apart.
	 */
	private static final int TYPE_FOOTER = 0;

	@Override
	public int getItemViewType(int position) {
		// With 3 coupons, positions 0 to 2 are items and position 3 is the footer; a null list
		// yields only the footer.
		return couponInstances == null || position == couponInstances.size() ? TYPE_FOOTER : TYPE_ITEM;
	}

	@Override
	public int getItemCount() {
		// Adds one row for the footer, so a null list still gives a count of 1.
		return couponInstances != null ? couponInstances.size() + 1 : 1;
	}

	/**
	 * Holds the footerView as it is; onBindViewHolder does nothing for it.
	 */
	class FooterViewHolder extends RecyclerView.ViewHolder {
		public FooterViewHolder(View footerView) {
			super(footerView);
		}

	}

	/**
	 * Looks up every view once per holder: front views through the flip view, back views through
	 * its back view, and the buttons through the whole row.
	 */
	private class CouponViewHolder extends RecyclerView.ViewHolder {
		View container;
		TwoSidedFlipView tsfv;
		TextViewFont title;
		TextViewFont validity;
		ImageView iv;
		ImageView backToCoupon;
		TextViewFont backTitle;
		TextViewFont backDetails;
		View couponPolicyDetails;
		View couponPolicyDetailsAction;
		View redeem;
		View donate;
		View share;
		View info;

		public CouponViewHolder(View itemView) {
			super(itemView);
			container = itemView;

			tsfv = (TwoSidedFlipView) container
					.findViewById(R.id.my_coupons_item_container_flipview);

			title = (TextViewFont) tsfv
					.findViewById(R.id.my_coupons_item_title_label);
			validity = (TextViewFont) tsfv
					.findViewById(R.id.my_coupons_item_validity_label);
			iv = (ImageView) tsfv.findViewById(R.id.my_coupons_item_iv_bg);

			backToCoupon = (ImageView) tsfv.getBackView().findViewById(
					R.id.my_coupons_item_backside_iv_close);
			backTitle = (TextViewFont) tsfv.getBackView().findViewById(
					R.id.my_coupons_item_backside_title_label);
			backDetails = (TextViewFont) tsfv.getBackView().findViewById(
					R.id.my_coupons_item_backside_description_label);
			couponPolicyDetails = tsfv.getBackView().findViewById(
					R.id.my_coupons_item_backside_fulldetails_label);
			couponPolicyDetailsAction = tsfv.getBackView().findViewById(R.id.my_coupons_item_backside_iv_red_arrow);

			redeem = (View) container
					.findViewById(R.id.my_coupons_item_container_button_redeem);
			donate = (View) container
					.findViewById(R.id.my_coupons_item_container_button_donate);
			share = (View) container
					.findViewById(R.id.my_coupons_item_container_button_share);
			info = (View) container
					.findViewById(R.id.my_coupons_item_container_button_info);

		}
	}

	// flipview behavior
	class FlipClickListener implements View.OnClickListener {
		private TwoSidedFlipView twoSidedFlipView;

		public FlipClickListener(TwoSidedFlipView twoSidedFlipView) {
			this.twoSidedFlipView = twoSidedFlipView;
		}

		@Override
		public void onClick(View v) {
			// Delegates each tap to the flip view's switchView.
			twoSidedFlipView.switchView();
		}
	}

}
