/*
 * Shows the user's coupon instances in a ListView and marks them as first seen once every image
 * request has answered. show puts up a loading indicator on first display and asks CouponsProvider
 * for the list. MyCouponsRunnable filters out instances without a coupon, disabled ones and
 * redeemed ones, then sorts the rest in descending order. It adds the spacer header and the footer
 * once, installs a new adapter and requests each instance's image. LoadImageForCouponRunnable
 * counts answers for the current load only, using loadGeneration, and the last one triggers
 * onAllCouponInstancesLoaded.
 */
package com.evdeto.views.coupons;

import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.evdeto.adapters.CouponsArrayAdapter;
import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.CouponsFlowData;
import com.evdeto.data.DataRunnable;
import com.evdeto.design.TextViewFont;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.coupons.CouponInstance;
import com.evdeto.provider.CouponsProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CouponsView extends BaseView<CouponsFlowData>
{
	private String TAG = "CouponsView";
	private CouponsArrayAdapter arrayAdapter;
	private View footerView;
	private List<CouponInstance> couponInstances;
	private boolean finishedLoading = false;
	/**
	 * Image callbacks received for the current load; compared with couponInstances.size() to
	 * detect completion.
	 */
	private int numImagesLoaded;
	/**
	 * Bumped on every list load so that image callbacks from an earlier load can recognise
	 * themselves and do nothing.
	 */
	private int loadGeneration;

	public CouponsView(BaseFlipperView<CouponsFlowData> father, BaseActivityAnalytics context)
	{
		super(father, context);
		init(R.layout.my_coupons_main);
	}

	@Override
	public void onAppear()
	{
		super.onAppear();
		Tools.Log(TAG, "onAppear()");

		GuiUtils.ShowSettings(getContext(), R.id.header_ref, R.color.CardSettings);
		GuiUtils.ShowFooter((MainActivity) getContext(), MainActivityTabs.NEWS_TAB);
	}

	public void show(CouponsFlowData data)
	{
		super.show(data);
		setFlowData(data);

		Tools.Log(TAG, "show()");

		ListView lv = (ListView) getCurrent().findViewById(R.id.my_coupons_lv);
		// The indicator shows only while no adapter is set, i.e. on the first load; later reloads
		// keep the old list visible.
		if (lv.getAdapter() == null)
		{
			Tools.ShowLoading(getCurrent());
		}

		loadMyCouponInstances();
	}

	public void finish()
	{

	}

	/**
	 * An open drawer is closed first; otherwise a second press within TIME_INTERVAL of the
	 * previous one finishes the activity.
	 */
	public void onBackPressed()
	{
		DrawerLayout dl = ((DrawerLayout) getContext().findViewById(R.id.main_dl));
		if (dl.isDrawerOpen(getResources().getInteger(R.integer.gravity_for_langaugh)))
		{
			dl.closeDrawer(getResources().getInteger(R.integer.gravity_for_langaugh));
		}
		else
		{
			if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis())
			{
				getContext().finish();
				finish();
			}
			else
			{
				Toast.makeText(AppWrapper.getAppWrapper(), "Press back again to leave", Toast.LENGTH_SHORT).show();
				mBackPressed = System.currentTimeMillis();
			}
		}
	}

	public void loadMyCouponInstances()
	{
		CouponsProvider.getInstance().getMyCouponInstances(getContext(), new MyCouponsRunnable(),
				new DefaultServerExceptionRunnable(getContext(), null, false, TAG + " show()"));
	}

	class MyCouponsRunnable extends DataRunnable<List<CouponInstance>>
	{
		@Override
		public void onRun()
		{
			ListView lv = (ListView) getCurrent().findViewById(R.id.my_coupons_lv);
			finishedLoading = false;
			numImagesLoaded = 0;
			// Counters are reset and the generation advanced before any image request starts, so
			// late answers from a previous load return early.
			++loadGeneration;
			couponInstances = getData();
			//remove all coupon instances which are with no coupons, disabled or redeemed
			for (CouponInstance couponInstance : new ArrayList<CouponInstance>(couponInstances))
			{
				if ((couponInstance.getCoupon() == null) || (!couponInstance.getIsEnabled())||couponInstance.isRedeemed())
				{
					couponInstances.remove(couponInstance);
				}
			}
			// Uses CouponInstance's natural ordering, reversed.
			Collections.sort(couponInstances, Collections.reverseOrder());

			genHeader();
			genFooter();

			lv.setSelector(R.drawable.rectangle_transpert);
			lv.setAdapter(arrayAdapter = new CouponsArrayAdapter(getContext(), CouponsView.this, couponInstances, lv));

			Tools.HideLoading(getCurrent());

			//Load the image of each coupon instance
			for (CouponInstance couponInstance : couponInstances)
			{
				// One request per remaining instance; with an empty list none is made, so
				// onAllCouponInstancesLoaded never runs and genFooter's text stands.
				CouponsProvider.getInstance().loadImageForCoupon(getContext(),
						new LoadImageForCouponRunnable(), couponInstance,
						new DefaultServerExceptionRunnable(getContext(), null, false, TAG + " MyCouponsRunnable"));
			}
		}

		@Override
		public void onRunNull()
		{
			Tools.HideLoading(getCurrent());
		}
	}

	class LoadImageForCouponRunnable extends DataRunnable<CouponInstance>
	{
		/**
		 * Captured when the runnable is created in the loop above, i.e. after that load's
		 * increment.
		 */
		private final int generation = loadGeneration;

		@Override
		public void onRun()
		{
			if (generation != loadGeneration)
			{
				return;
			}
			++numImagesLoaded;

			// With 3 instances, the third counted answer makes 3 == 3 and triggers completion.
			finishedLoading = (numImagesLoaded == couponInstances.size());
			if (finishedLoading)
			{
				onAllCouponInstancesLoaded();
			}

		}

		@Override
		public void onRunNull()
		{
			if (generation != loadGeneration)
			{
				return;
			}
			// An empty image result still counts toward completion, so one missing image does not
			// block the first-seen marking.
			++numImagesLoaded;
			finishedLoading = (numImagesLoaded == couponInstances.size());
			if (finishedLoading)
			{
				onAllCouponInstancesLoaded();
			}

		}

	}

	private void onAllCouponInstancesLoaded()
	{
		for (CouponInstance couponInstance : couponInstances)
		{
			// Only instances with no first-seen date are sent; the callbacks ignore the server's
			// answer.
			if (couponInstance.getFirstSeenDate() == null)
			{
				CouponsProvider.getInstance().setCouponInstanceFirstSeen(getContext(),
						new DataRunnable<Boolean>()
						{
							@Override
							public void onRun()
							{

							}

							@Override
							public void onRunNull()
							{

							}
						},
						couponInstance.getId(), new DefaultServerExceptionRunnable(getContext(), null, false, TAG + " onAllCouponInstancesLoaded_Runnable()"));
			}
		}

		((TextViewFont) footerView.findViewById(R.id.my_coupons_footer_label)).setTextWithCD(
				couponInstances.size() == 0 ? R.string.my_coupons_footer_soon : R.string.my_coupons_footer_more);

		// Redraws the rows now that the images have been loaded.
		arrayAdapter.notifyDataSetChanged();
	}

	private void genHeader()
	{
		if (!AppPreferences.getBoolean(getContext(), R.string.pref_coupons_hide_howtouse))
		{
			View how2UseHdr = getCurrent().findViewById(R.id.my_coupons_howto_ll);
			how2UseHdr.setVisibility(View.VISIBLE);

			ImageView how2UseCloseIv = (ImageView) getCurrent().findViewById(R.id.my_coupons_howto_iv_close);
			how2UseCloseIv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppPreferences.setBoolean(getContext(), R.string.pref_coupons_hide_howtouse, true);
					getCurrent().findViewById(R.id.my_coupons_howto_ll).setVisibility(View.GONE);
				}
			});
		}

		ListView lv = (ListView) getCurrent().findViewById(R.id.my_coupons_lv);
		// The ListView keeps header views across adapter changes, so the spacer is added only
		// once, with its height taken from from_header_margin.
		if (lv.getHeaderViewsCount() == 0)
		{
			LayoutInflater li = getContext().getLayoutInflater();

			View headerView = li.inflate(R.layout.empty_by_parent, lv, false);

			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) headerView.getLayoutParams();
			lp.width = AbsListView.LayoutParams.MATCH_PARENT;
			lp.height = getResources().getDimensionPixelSize(R.dimen.from_header_margin);
			headerView.setLayoutParams(lp);

			lv.addHeaderView(headerView);
		}

	}

	private void genFooter()
	{
		ListView lv = (ListView) getCurrent().findViewById(R.id.my_coupons_lv);
		// footerView is assigned only here, so genFooter must run before
		// onAllCouponInstancesLoaded reads it, as it does in MyCouponsRunnable.onRun.
		if (lv.getFooterViewsCount() == 0)
		{
			LayoutInflater li = getContext().getLayoutInflater();
			footerView = li.inflate(R.layout.my_coupons_footer, lv, false);
			lv.addFooterView(footerView);
		}
		((TextViewFont) footerView.findViewById(R.id.my_coupons_footer_label)).setTextWithCD(
				couponInstances.size() == 0 ? R.string.my_coupons_footer_soon : R.string.my_coupons_footer_more);

	}
}
