/*
 * Builds a horizontal row of coupon tiles in the coupons_batch_container under the parent view,
 * with one inflated item for each coupon instance that has a coupon, is enabled and is not
 * redeemed. fillAll must run before setSelected, because fillAll allocates the holders array that
 * getView fills and setSelected reads by list position. Each tile reports clicks with its position
 * to the CouponsBatchView. A one-shot layout listener then widens the tile to 1.62 times its
 * height and hands the coupon drawable to a RoundDrawableLayoutListener.
 */
package com.evdeto.views.coupons;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdeto.apptools.Tools;
import com.evdeto.design.CouponsBatchView;
import com.evdeto.design.RoundDrawableLayoutListener;
import com.evdeto.design.TextViewFont;
import com.evdeto.model.coupons.CouponInstance;
import com.evdeto.whitelabel.R;

import java.util.List;

public class CouponsBatchFiller
{

	private final AppCompatActivity context;
	private List<CouponInstance> couponInstances;
	private CouponsBatchView couponsBatchView;

	private View parentView;
	private final	String	TAG	=	CouponsBatchFiller.class.getSimpleName();
	
	/**
	 * Caches one tile's child views and its index in couponInstances; the holder is stored both as
	 * the view's tag and in holders.
	 */
	class ViewHolder
	{
		public TextViewFont text;
		public ImageView cb;
		public ImageView iv;
		public View label;
		public int position;
	}

	public CouponsBatchFiller(AppCompatActivity context, List<CouponInstance> couponInstances, CouponsBatchView couponsBatchView, View parentView)
	{
		Tools.Log(TAG, "CouponsBatchFiller");
		this.context = context;
		this.couponInstances = couponInstances;
		this.couponsBatchView = couponsBatchView;
		this.parentView = parentView;
	}

	public void clearAll()
	{
		ViewGroup container = (ViewGroup) parentView.findViewById(R.id.coupons_batch_container);

		container.removeAllViews();
	}

	/**
	 * Indexed like couponInstances; slots for instances that getView skips stay null.
	 */
	private ViewHolder[] holders;

	public void fillAll()
	{
		ViewGroup container = (ViewGroup) parentView.findViewById(R.id.coupons_batch_container);

		// Sized to the full list, filtered instances included, so indices used by setSelected
		// match list positions.
		this.holders = new ViewHolder[couponInstances.size()];

		container.removeAllViews();
		for (int pos = 0; pos < couponInstances.size(); ++pos)
		{
			// Passing no convertView forces the inflation branch, which is the only place holders
			// gets filled.
			View view = getView(pos, null, container);
			if (view != null)
				container.addView(view);
		}
	}

	/**
	 * With ungrey true the filter is removed; otherwise a zero-saturation matrix draws the image
	 * in grayscale.
	 */
	public static void greyImage(ImageView v, boolean ungrey)
	{
		if (ungrey)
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
	 * arrSelected is indexed by list position and must not be longer than holders. Selected tiles
	 * keep a coloured image, unselected ones are greyed, and label and text colours are set the
	 * same either way.
	 */
	public void setSelected(boolean[] arrSelected)
	{
		for (int i = 0; i < arrSelected.length; i++)
		{
			if (holders[i] != null)
			{
				holders[i].cb.setSelected(arrSelected[i]);
				holders[i].label.setBackgroundColor(0xCCFFFFFF);
				holders[i].text.setTextColor(0xff000000);
				greyImage(holders[i].iv, arrSelected[i]);
			}
		}
	}


	/**
	 * The values go straight to setMargins, which takes pixels; the view's current params are
	 * copied into LinearLayout params so its width and height survive.
	 */
	private void addMarginsInPx(View view, int leftInDp, int topInDp, int rightInDp, int bottomInDp)
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(view.getLayoutParams());
		lp.setMargins(leftInDp, topInDp, rightInDp, bottomInDp);
		view.setLayoutParams(lp);
	}

	/**
	 * Returns null when position is out of range or the instance is filtered out; fillAll skips
	 * null results.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rowView = null;

		if (couponInstances.size() > position && couponInstances.get(position).getCoupon() != null && couponInstances.get(position).getIsEnabled() && !couponInstances.get(position).isRedeemed())
		{
			rowView = convertView;
			ViewHolder holder;

			if (rowView == null)
			{
				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(R.layout.coupons_batch_item, parent, false);

				holder = new ViewHolder();
				holder.text = (TextViewFont) rowView.findViewById(R.id.coupons_batch_item_text_label);
				holder.iv = (ImageView) rowView.findViewById(R.id.coupons_batch_item_iv_bg);
				holder.cb = (ImageView) rowView.findViewById(R.id.coupons_batch_item_checkbox);

				holder.label = rowView.findViewById(R.id.coupons_batch_item_ll_label);

				holder.position = position;
				rowView.setTag(holder);
				// Requires holders to be allocated, which fillAll does before calling here.
				holders[position] = holder;

				// applyDimension with COMPLEX_UNIT_PX returns the value unchanged, so a spacer of
				// 12 yields 12 px.
				int spacePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
						couponsBatchView.getSpacer(), context.getResources().getDisplayMetrics());
				// Only the right margin is set, and it is 0 for the last index: with 3 instances,
				// positions 0 and 1 get the spacer and position 2 gets none. The comparison uses
				// the full list size, not the count of shown tiles.
				addMarginsInPx(rowView, 0, 0, position != couponInstances.size() - 1 ? spacePx : 0, 0);

				rowView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Reads the position from the tag rather than the captured variable, so
						// the holder decides which index is reported.
						couponsBatchView.informCouponClicked(((ViewHolder) v.getTag()).position);
					}
				});
			}
			else
			{
				holder = (ViewHolder) rowView.getTag();
			}

			String strTitle = couponInstances.get(position).getCoupon().getTitle();
			// Titles over 45 characters become the first 42 plus "...", so a 50-character title
			// ends up as 45 characters.
			if (strTitle.length() > 45) strTitle = strTitle.substring(0, 42) + "...";
			holder.text.setTextWithCD(strTitle);
			if (couponInstances.get(position).getCoupon().getDrawable() != null)
			{
				holder.iv.setVisibility(View.VISIBLE);
				// The ratio needs a measured height, so it is applied after layout instead of
				// here.
				rowView.getViewTreeObserver().addOnGlobalLayoutListener(new RatioKeeper(rowView, couponInstances.get(position)));
			}
			else
			{
				holder.iv.setVisibility(View.GONE);
			}
		}
		return rowView;
	}

	/**
	 * One-shot layout listener that fixes a tile's width from its height and then sets up the
	 * rounded background image.
	 */
	class RatioKeeper implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private View view;
		private CouponInstance ci;

		public RatioKeeper(View rowView, CouponInstance couponInstance)
		{
			this.view = rowView;
			this.ci = couponInstance;
		}

		@Override
		public void onGlobalLayout()
		{
			// Removing itself first keeps this one-shot; the width change below triggers another
			// layout pass that would otherwise call it again.
			view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

			int height = view.getHeight();
			// A height of 100 px gives a width of 162 px.
			int width = (int) (height * 1.62);
			view.getLayoutParams().width = width;
			view.invalidate();

			RoundDrawableLayoutListener listener = new RoundDrawableLayoutListener(view.findViewById(R.id.coupons_batch_item_iv_bg), R.id.coupons_batch_item_iv_bg, ci.getCoupon().getDrawable(),
					(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, view.getResources().getDisplayMetrics()), 0);
			// Invoked directly, because the tile has already been laid out at this point.
			listener.onGlobalLayout();
		}
	}
}
