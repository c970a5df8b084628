/*
 * Loads the coupon batches of a purchase event and shows them in a horizontal strip.
 * initializeFromPurchaseEvent requests the batches. CouponBatchesRunnable checks the response,
 * builds the filler and selector, selects batch 0 and requests one image per coupon instance.
 * LoadImageForCouponRunnable counts the answers, and when all have arrived
 * onAllCouponInstancesLoaded fills the cells, shows the view and reports the initial selection.
 * initRefCount rises once per request and falls once on whichever path ends it. A newer request
 * aborts the previous one, whose late answers are then dropped.
 */
package com.evdeto.design;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.coupons.Batch;
import com.evdeto.model.coupons.CouponBatchesResponse;
import com.evdeto.model.coupons.CouponInstance;
import com.evdeto.provider.CouponsProvider;
import com.evdeto.views.coupons.CouponBatchSelector;
import com.evdeto.views.coupons.CouponsBatchFiller;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Horizontal scroll view that shows the coupon instances of a purchase event.
 * The filler builds and fills the coupon cells; the selector keeps track of the
 * selected batch (a collection of coupons that are selected together).
 * Flow on a click:
 * 		coupon clicked --> informCouponClicked() --> selector selects a batch --> filler receives the selection array
 */
public class CouponsBatchView extends HorizontalScrollView {

	/**
	 * Used in log lines and as the tag handed to the error and popup handlers.
	 */
	private String TAG = "CouponsBatchView";

	// Loaded data:
	private List<CouponInstance> couponInstances;
	private List<Batch> batches;

	/**
	 * The same object as CouponsBatchView.this; both are handed to the filler.
	 */
	private CouponsBatchView current;

	// * states related *
	private boolean finishedLoading = false;
	/**
	 * Loads in progress: incremented in initializeFromPurchaseEvent and decremented on the abort,
	 * failure, invalid-data or completion path of each load.
	 */
	private int initRefCount;

	// * activity *
	private BaseActivityAnalytics activity;

	// * filling/ selection *
	private CouponsBatchFiller filler;
	private CouponBatchSelector selector;

	private CouponBatchesRunnable lastCouponBatchesRunnable;

	private CouponsBatchSelectionCallback batchSelectionCallback;

	/**
	 * batchIndex is a position in the batches list. Each instance id of that batch is matched
	 * against every instance, and each match adds its coupon's title, so the titles follow the
	 * batch's id order. A null index or one past the end gives an empty list.
	 */
	public List<String> getNamesForBatch(Integer batchIndex) {
		List<String> ret = new ArrayList<String>();
		if (batchIndex != null && batchIndex < batches.size()) {
			Batch b = batches.get(batchIndex);
			for (String id_it : b.getCouponInstanceIds()) {
				for (CouponInstance ci : couponInstances) {
					if (ci.getId().equals(id_it)) {
						ret.add(ci.getCoupon().getTitle());
					}
				}
			}
		}
		return ret;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CouponsBatchView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	public CouponsBatchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	public CouponsBatchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CouponsBatchView(Context context) {
		super(context);
		init(context, null);
	}

	private void init(Context context, AttributeSet attrs) {

		this.current = this;
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = li.inflate(R.layout.coupons_batch_container, this, false);
		this.addView(view);

		// loads custom styles
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
					R.styleable.CouponBatchView,
					0, 0);
			try {
				if (!isInEditMode()) {
					this.setSpacer((int) a.getDimension(R.styleable.CouponBatchView_CouponBatchViewSpacer, this
							.getResources().getDimension(
									R.dimen.coupon_batch_view_default_spacer)));
				}
			} finally {
				a.recycle();
			}
		}
	}

	public int getInitRefCount() {
		return initRefCount;
	}

	public synchronized void initializeFromPurchaseEvent(String purchaseEventId,
			CouponsBatchSelectionCallback batchSelectionCallback,
			final BaseActivityAnalytics activity) {
		this.initRefCount++;
		this.activity = activity;
		this.batchSelectionCallback = batchSelectionCallback;
		// Hides the view and clears the old cells, so the previous event's coupons are not shown
		// while the new one loads.
		if (getVisibility() == View.VISIBLE) {
			if (filler != null) {
				filler.clearAll();
			}
			setVisibility(View.GONE);
		}
		// Aborting also aborts the old image runnable. The old load's count is taken off when its
		// next answer arrives, not here.
		if (lastCouponBatchesRunnable != null) {
			lastCouponBatchesRunnable.abort();
		}
		// A fresh runnable per request, so answers to an older request reach an aborted instance.
		lastCouponBatchesRunnable = new CouponBatchesRunnable();
		CouponsProvider.getInstance().getCouponBatchesForPurchaseEvent(
				activity,
				lastCouponBatchesRunnable,
				purchaseEventId,
				new DefaultServerExceptionRunnable(activity, null, false, TAG + " show()"));
	}

	private void onAllCouponInstancesLoaded() {

		filler.fillAll();

		if (getVisibility() == View.GONE) {
			setVisibility(View.VISIBLE);
		}

		// apply the initial selection:
		onBatchSelected();

		// Ends the count of a successful load, balancing the increment made when it was requested.
		this.initRefCount--;
	}

	/**
	 * Called when a coupon cell is clicked.
	 * @param couponId
	 */
	public void informCouponClicked(int couponId) {
		Tools.Log(TAG, String.format("informCouponClicked - Coupon %d has been clicked!", couponId));
		selector.onCouponClicked(couponId);
		Tools.Log(TAG, String.format("informCouponClicked - Batch %d has been selected.", selector
				.getSelectedBatchIndex()));
		String debug = "informCouponClicked: selection:";
		for (boolean b : selector.getSelectionArray()) {
			debug += (b ? "(Y)" : "(N)");
		}
		Tools.Log(TAG, debug);
		onBatchSelected();
	}

	/**
	 * Pushes the selection to the cells, then reports it to the callback. The selected index is
	 * matched against each Batch's own index, not its list position, and the first match reports
	 * its prices. A null selection reports that no batch is selected, and an index that matches no
	 * batch reports nothing.
	 */
	private void onBatchSelected() {
		filler.setSelected(selector.getSelectionArray());
		if (batchSelectionCallback != null) {
			Integer b_id = selector.getSelectedBatchIndex();
			if (b_id != null) {
				for (Batch b_it : batches) {
					if (b_it.getBatchIndex().intValue() == b_id.intValue()) {
						batchSelectionCallback.onCouponsBatchSelected(
								b_id, b_it.getPriceAfterDiscount(),
								b_it.getRealPriceAfterDiscount());
						return;
					}
				}
			} else {
				batchSelectionCallback.onNoCouponsBatchSelected();
			}
		}
	}

	/**********************************************************************************************
	 * LISTENERS
	 **********************************************************************************************/
	class LoadImageForCouponRunnable extends DataRunnable<CouponInstance> {

		/**
		 * Answers counted so far for this load. The value -1 marks a load that has already ended,
		 * so its count is taken off only once.
		 */
		private int numImagesLoaded = 0;
		private boolean abort = false;

		public void abort() {
			this.abort = true;
		}

		public LoadImageForCouponRunnable() {
		}

		@Override
		public void onRun() {
			if (abort) {
				// The aborted load takes its count off once, at the first image answered after
				// the abort; the answers still to come find numImagesLoaded at -1.
				if (numImagesLoaded >= 0) {
					numImagesLoaded = -1;
					initRefCount--;
				}
				return;
			}
			numImagesLoaded++;
			// One instance serves every image of a load, so with 3 instances the third answer sets
			// finishedLoading and fills the view.
			finishedLoading = (numImagesLoaded == couponInstances.size());
			if (finishedLoading) {
				onAllCouponInstancesLoaded();
			}
		}

		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance()
					.showNoConnectionPopup(activity, TAG);
			// A failed image ends the load once; the answers still to come are dropped.
			abort = true;
			if (numImagesLoaded >= 0) {
				numImagesLoaded = -1;
				initRefCount--;
			}
		}
	};

	class CouponBatchesRunnable extends DataRunnable<CouponBatchesResponse> {

		private LoadImageForCouponRunnable loadImageForCouponRunnable = new LoadImageForCouponRunnable();
		private boolean abort = false;

		public CouponBatchesRunnable() {
		}

		public void abort() {
			if (loadImageForCouponRunnable != null) {
				loadImageForCouponRunnable.abort();
			}
			this.abort = true;
		}

		@Override
		public void onRun() {
			if (activity != null) {
				// The loading dialog is dismissed on every answer, whether aborted or not.
				FullScreenDialogLoading.getInstance(activity, "").cancel();
			}
			if (abort) {
				initRefCount--;
				return;
			}
			finishedLoading = false;
			CouponBatchesResponse cbr = getData();
			couponInstances = cbr.getCouponInstances();
			batches = cbr.getBatches();
			// A missing or empty list ends the load with nothing shown.
			if (couponInstances == null || batches == null || couponInstances.size() == 0 || batches.size() == 0) {
				initRefCount--;
				return;
			}
			for (Batch b : batches) {
				boolean idsNotNull = true;
				// Each batch needs an index and an id list, no more ids than there are instances,
				// and no null id. One bad batch ends the whole load.
				if (b.getBatchIndex() == null || b.getCouponInstanceIds() == null || b.getCouponInstanceIds()
						.size() > couponInstances.size()) {
					idsNotNull = false;
				} else {
					for (String id : b.getCouponInstanceIds()) {
						if (id == null) {
							idsNotNull = false;
							break;
						}
					}
				}
				if (!idsNotNull) {
					initRefCount--;
					return;
				}
			}

			// good to start:
			filler = new CouponsBatchFiller(activity, couponInstances, current, CouponsBatchView.this);
			selector = new CouponBatchSelector(couponInstances, batches);
			// Batch 0 is selected before any image arrives; it is reported once all images have
			// loaded.
			selector.selectBatch(0);

			for (CouponInstance couponInstance : couponInstances) {
				CouponsProvider.getInstance().loadImageForCoupon(activity,
						loadImageForCouponRunnable,
						couponInstance,
						new DefaultServerExceptionRunnable(
								activity,
								null,
								false,
								TAG + " CouponsBatchesRunnable"));
			}

		}

		@Override
		public void onRunNull() {
			// A failed request dismisses the dialog and ends the load's count.
			FullScreenDialogLoading.getInstance(activity, "").cancel();
			initRefCount--;
		}
	};

	public interface CouponsBatchSelectionCallback {
		public void onNoCouponsBatchSelected();
		public void onCouponsBatchSelected(int batch_id, double priceAfterCoupons, double realPriceAfterCoupons);
	};

	public int getSpacer() {
		return spacer;
	}

	/**
	 * Only stores the value, which init takes from the XML spacer dimension or the default
	 * dimension.
	 */
	public void setSpacer(int spacer) {
		this.spacer = spacer;
	}

	private int spacer;

}
