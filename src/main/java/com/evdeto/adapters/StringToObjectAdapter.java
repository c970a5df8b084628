/*
 * Binds a list of IStringListing items to the rows of a ListView and routes row clicks back to
 * those items. getView inflates the row layout only for a fresh row and caches its child views in
 * a ViewHolder, looked up through the resource map. On every call it then reapplies each
 * visibility, text, font and colour setting from the item. onItemClick turns the list position
 * into an item index by subtracting the header rows and lets the item handle the click. When an
 * action is set, it also collapses the list and signals that action. The ListView passed in
 * supplies the header count to both onItemClick and notifyDataSetChanged(int).
 */
package com.evdeto.adapters;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.evdeto.StringListing.ActionToStringListing;
import com.evdeto.StringListing.IStringListing;
import com.evdeto.apptools.Tools;
import com.evdeto.design.TextViewFont;
import com.evdeto.design.TextView_CurrencySign;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

import java.util.List;

public class StringToObjectAdapter<T extends IStringListing> extends ArrayAdapter<T> implements AdapterView.OnItemClickListener
{
	public static String TAG = StringToObjectAdapter.class.getSimpleName();

	private AppCompatActivity context;
	private int resource;
	/**
	 * Default ids, kept by the two constructors that take no resource map; the other constructors
	 * replace it.
	 */
	private StringToObjectAdapterResourceMap resourceMap = new StringToObjectAdapterResourceMap();
	private ActionToStringListing action;
	private ListView lv;
	private View headerView;
	/**
	 * When true, the first click detaches the click listener from the list, so later clicks are
	 * ignored; it is false unless a constructor passes true.
	 */
	private boolean singleClick;

	public StringToObjectAdapter(AppCompatActivity context, int resource, StringToObjectAdapterResourceMap resourceMap, List<T> objects, ListView lv, ActionToStringListing action)
	{
		super(context, resource, objects);
		this.context = context;
		this.setLv(lv);
		this.action = action;
		this.resource = resource;
		this.resourceMap = resourceMap;
		this.singleClick = false;
	}

	public StringToObjectAdapter(AppCompatActivity context, int resource, StringToObjectAdapterResourceMap resourceMap, List<T> objects, ListView lv, ActionToStringListing action, boolean singleClick)
	{
		super(context, resource, objects);
		this.context = context;
		this.setLv(lv);
		this.action = action;
		this.resource = resource;
		this.resourceMap = resourceMap;
		this.singleClick = singleClick;
	}
	
	public StringToObjectAdapter(AppCompatActivity context, int resource, List<T> objects, ListView lv, ActionToStringListing action)
	{
		super(context, resource, objects);
		this.context = context;
		this.setLv(lv);
		this.action = action;
		this.resource = resource;
		this.singleClick = false;
	}

	public StringToObjectAdapter(AppCompatActivity context, int resource, List<T> objects, ListView lv, ActionToStringListing action, boolean singleClick)
	{
		super(context, resource, objects);
		this.context = context;
		this.setLv(lv);
		this.action = action;
		this.resource = resource;
		this.singleClick = singleClick;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Tools.Log(TAG, "getView position:" + position);
		View rowView = convertView;
		ViewHolder holder;
		
		// reuse views
		if (rowView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getLayoutInflater();
			rowView = inflater.inflate(resource, parent, false);
			// configure view holder
			holder = new ViewHolder();
			
			
			holder.checkBox_iv = (ImageView) rowView.findViewById(resourceMap.getCheckBoxIv());
			holder.name = (TextViewFont) rowView.findViewById(resourceMap.getNameTv());
			holder.amount = (TextViewFont) rowView.findViewById(resourceMap.getAmountTv());
			holder.amountAll = ((View) rowView.findViewById(resourceMap.getAmountAll()));
			holder.extra = (TextViewFont) rowView.findViewById(resourceMap.getExtra());
			holder.cs = (TextView_CurrencySign) rowView.findViewById(resourceMap.getCsTv());
			holder.bg = rowView;
			
			// put tag to get it back when reused
			rowView.setTag(holder);
		}
		else
		{
			// A recycled row always carries the holder that was set as its tag when it was
			// inflated.
			holder = (ViewHolder) rowView.getTag();
		}

		// set data
		boolean setColors = getItem(position).setColors();
		// setColors, read just above, decides whether item colours are applied at all; when it is
		// false, text and background colours stay as the row view already has them.
		boolean showCheckBox = getItem(position).showCheckbox();

		if (!showCheckBox)
		{
			holder.checkBox_iv.setVisibility(View.INVISIBLE);
		}
		else
		{
			holder.checkBox_iv.setVisibility(View.VISIBLE);
			if (getItem(position).isChecked())
			{
				holder.checkBox_iv.setSelected(true);
			}
			else
			{
				holder.checkBox_iv.setSelected(false);
			}
		}

		
		boolean showAmount = getItem(position).showPrice();
		if (showAmount)
		{
			holder.amountAll.setVisibility(View.VISIBLE);
			holder.amount.setText(getItem(position).getPrice());
			if (setColors)
			{
				holder.amount.setTextColor(getItem(position).getTextColor());
				holder.cs.setTextColor(getItem(position).getTextColor());
			}
		}
		else
		{
			holder.amountAll.setVisibility(View.INVISIBLE);
		}
		
		// These checks run after the show flags and override them: checkBoxGone turns the check
		// box to GONE so it takes no space, and priceGone does the same for the amount block.
		boolean checkBoxGone = getItem(position).checkBoxGone();
		if (checkBoxGone)
		{
			holder.checkBox_iv.setVisibility(View.GONE);
		}
		
		boolean priceGone = getItem(position).priceGone();
		if (priceGone)
		{
			holder.amountAll.setVisibility(View.GONE);
		}
		
		// Runs after priceGone, so an item with both flags shows the amount block again, filled
		// with the additional price instead of getPrice().
		boolean showAdditionalAmount = getItem(position).showAdditionalPrice();
		if (showAdditionalAmount)
		{
			holder.amountAll.setVisibility(View.VISIBLE);
			holder.amount.setText(getItem(position).getPriceAddional());
			if (setColors)
			{
				holder.amount.setTextColor(getItem(position).getTextColor());
				holder.cs.setTextColor(getItem(position).getTextColor());
			}
		}

		boolean showExtra = getItem(position).showExtra();
		if (showExtra)
		{
			holder.extra.setVisibility(View.VISIBLE);
			holder.extra.setText(getItem(position).getExtra());
			if (setColors)
			{
				holder.extra.setTextColor(getItem(position).getTextColor());
			}
		}
		else
		{
			// A row layout without the extra view leaves holder.extra null, and hiding is skipped
			// in that case.
			if (holder.extra != null)
			{
				holder.extra.setVisibility(View.INVISIBLE);
			}
		}

		// The bold flag only changes the first argument passed to setTypeAndName: 2 for bold and 1
		// otherwise.
		if (getItem(position).isBold())
		{
			holder.name.setTypeAndName(2, 0);
		}
		else
		{
			holder.name.setTypeAndName(1, 0);
		}

		holder.name.setText(getItem(position).getStringToDisplay());
		if (setColors)
		{
			holder.name.setTextColor(getItem(position).getTextColor());
		}

		boolean isOverMax = getItem(position).isOverMax();
		// An over-max item that shows a check box has it hidden, overriding the VISIBLE or GONE
		// set above. With colours on, it gets a fixed light grey background instead of its own
		// background colour.
		if (isOverMax && showCheckBox)
		{
			holder.checkBox_iv.setVisibility(View.INVISIBLE);
			if (setColors)
			{
				holder.bg.setBackgroundColor(holder.bg.getResources().getColor(R.color.ExtarLightGrey));
			}
		}
		else
		{
			if (setColors)
			{
				holder.bg.setBackgroundColor(getItem(position).getBgColor());
			}
		}
		return rowView;
	}

	/**
	 * Child views of one inflated row, looked up once and kept in the row's tag; bg is the row
	 * view itself.
	 */
	static class ViewHolder
	{
		View bg;
		ImageView checkBox_iv;
		TextViewFont name;
		TextViewFont amount;
		View amountAll;
		TextView_CurrencySign cs;
		TextViewFont extra;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Tools.Log(TAG, "onItemClick position:" + position);
		// Removing the listener from the AdapterView makes this the last click handled until a
		// listener is set again.
		if (singleClick == true)
		{
			parent.setOnItemClickListener(null);
		}
		// The list position counts header rows and the item list does not: with one header, a
		// click at position 3 reaches item 2. The item itself still receives the raw list
		// position.
		getItem(position - getLv().getHeaderViewsCount()).onItemClick(position);
		
		if (action!=null)
		{
			// getContext() is cast to MainActivity here, so a non-null action needs the adapter to
			// be built with a MainActivity.
			GuiUtils.ShowFooter((MainActivity)getContext(), MainActivityTabs.MENU_TAB);
			// Scales the height from 1 to 0 around the top edge and horizontal centre, so the list
			// shrinks upward over 500 ms; the list becomes invisible only when the animation ends.
			Animation scaleDownAnim = new ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 0f);  
			scaleDownAnim.setDuration(500);
			scaleDownAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationEnd(Animation animation) {
					lv.setVisibility(View.INVISIBLE);
				}
			});
			lv.setAnimation(scaleDownAnim);
			// Called right after the animation is attached, not when it finishes.
			action.actionToStringListingFinish();
		}
	}

	public ListView getLv()
	{
		return lv;
	}

	public void setLv(ListView lv)
	{
		this.lv = lv;
	}

	/**
	 * Refreshes the rows, then asks the item at the given list position to update the header view.
	 * The header count is subtracted and the result clamped at 0, so position 0 with one header
	 * maps to item 0. headerView stays null until setHeaderView is called.
	 */
	public void notifyDataSetChanged(int position)
	{
		super.notifyDataSetChanged();
		getItem(Math.max(position-lv.getHeaderViewsCount(),0)).updateHeaderView(headerView);
	}

	public void setHeaderView(View headerView)
	{
		this.headerView = headerView;
	}

}
