package com.evdeto.views.coupons;

import android.annotation.SuppressLint;

import com.evdeto.apptools.Tools;
import com.evdeto.model.coupons.Batch;
import com.evdeto.model.coupons.CouponInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The selection always equals one batch's membership array, or all false when there is no batch.
 * Each coupon's last explicit click is kept separately and steers which batch is chosen next.
 */
@SuppressLint("UseSparseArrays")
public class CouponBatchSelector  {

	private boolean[] arrSelected;
	private Integer selectedBatchIndex;
	private HashMap<String, Integer> couponId2pos;
	private HashMap<Integer, boolean[]> batchIdx2Arr;
	private Click[] clicks;
	
	public CouponBatchSelector(List<CouponInstance> aCouponInstances, List<Batch> aBatches) {
		couponId2pos = new HashMap<String, Integer>();
		
		for (int i = 0; i < aCouponInstances.size(); i++) {
			couponId2pos.put(aCouponInstances.get(i).getId(), i);
		}
		
		/// Create boolean array per batch index
		batchIdx2Arr = new HashMap<Integer, boolean[]>();
		// Batch indexes are expected to run from 0 to size-1. If two batches share an index, only
		// the first is stored.
		for (int i = 0; i < aBatches.size(); i++) {
			for (Batch batch : aBatches) {
				if (batch.getBatchIndex() != i) { continue; }
				boolean[] arr = new boolean[aCouponInstances.size()];
				Arrays.fill(arr, false); // Well.. this might be redundant, but lets do it any way to make sure.
				for (String aInstanceId : batch.getCouponInstanceIds()) {
					// Every instance id of a batch must be among aCouponInstances; otherwise get
					// returns null and the unboxing throws.
					arr[couponId2pos.get(aInstanceId)] = true;
				}
				batchIdx2Arr.put(i, arr);
				break;
			}
		}
		
		// Init the selected batch as Null
		selectBatch(null);
		
		// Now that we know the size of the coupons.. we can init the clicks.
		clicks = new Click[aCouponInstances.size()];
		Arrays.fill(clicks, Click.NEUTRAL);
	}
	
	
	private void resetClicksByDiff(boolean[] aNewArr, Integer pos2skip) {
		// On the constructor's first call arrSelected is still null and clicks unallocated, so
		// this early return is required.
		if (arrSelected == null || aNewArr == null) {return;}
		for (int i = 0; i < arrSelected.length; i++) {
			// If there is a mismatch + its not the last manually selected position (Manual Selection should never be cleared)
			if (arrSelected[i] != aNewArr[i] && !(pos2skip != null && pos2skip.intValue() == i)) {
				// If we are to check a box, while it is currently unchecked
				// OR un-check a box while it is currently checked
				if ((aNewArr[i] && clicks[i] == Click.UNCHECKED) || 
					(!aNewArr[i] && clicks[i] == Click.CHECKED)) {
					clicks[i] = Click.NEUTRAL;
				}
			}
		}
	}
	
	public void selectBatch(Integer aNewBatchIndex) {
		selectBatch(aNewBatchIndex, null);
	}

	// Selects a new batch by index, or no batch for null / out of range
	private void selectBatch(Integer aNewBatchIndex, Integer aPosToSkip) {
		if (aNewBatchIndex == null  || aNewBatchIndex < 0 || aNewBatchIndex >= batchIdx2Arr.size()) {
			// Everything false..
			selectedBatchIndex = null;
			boolean[] x = new boolean[couponId2pos.size()];
			Arrays.fill(x, false);
			resetClicksByDiff(x, aPosToSkip);
			arrSelected = x;
		} else {
			selectedBatchIndex = aNewBatchIndex;
			resetClicksByDiff(batchIdx2Arr.get(aNewBatchIndex), aPosToSkip);
			// This is the stored batch array itself, so callers of getSelectionArray must not
			// write into it.
			arrSelected = batchIdx2Arr.get(aNewBatchIndex);
		}
	}
	
	public boolean[] getSelectionArray() {
		return arrSelected;
	}
	
	public Integer getSelectedBatchIndex() {
		return selectedBatchIndex;
	}
	
	enum Click {
		CHECKED,
		UNCHECKED,
		NEUTRAL;
	}
	
	public void onCouponClicked(int pos) {
		// Toggle
		boolean turnedOn = !arrSelected[pos];
		clicks[pos] = turnedOn ? Click.CHECKED : Click.UNCHECKED;
		selectNextBestBatch(pos);
	}
	
	// Responsible for selecting the next best batch. 
	// Dependent on last clicked / uncheck position
	private void selectNextBestBatch(int aPos) {
		// 1. Create all batches candidates
		// Batch is good candidate if... its boolean state is like the clickState
		List<Integer> arrCandidates = new ArrayList<Integer>();
		// A candidate agrees with the click at aPos. Checking position 3 keeps only batches
		// containing coupon 3.
		for (int i = 0; i < batchIdx2Arr.size(); i++) {
			if (batchIdx2Arr.get(i)[aPos] == (clicks[aPos] == Click.CHECKED))
					arrCandidates.add(i);
		}
		
		// 2. If no candidates, set selected batch to NULL and continue..
		if (arrCandidates.size() == 0) { selectBatch(null); return; }

		// 3. Strip all those which does not match coupons precisely 
		// AND identify first (Our best match conservative match)
		for (Integer i : arrCandidates) {
			// The lowest-index candidate that agrees with every non-neutral click wins.
			boolean colidingDone = false;
			for (int j = 0; j < clicks.length; j++) {
				if (clicks[j] != Click.NEUTRAL && // Neutral positions never collide
					batchIdx2Arr.get(i)[j] != (clicks[j] == Click.CHECKED)) // Else, if we match, then we are OK for now.
				{
					colidingDone = true;
					break;
				}
			}
			
			if (!colidingDone) {
				// Found our appropriate new selection
				selectBatch(i, aPos);
				return;
			}
		}
		
		Tools.Log("CouponBatchSelector", "inform: selectNextBestBatch: All candidates collided");
		// If we reached here, the pick, caused us all sorts of collisions.
		if (clicks[aPos] == Click.CHECKED) {
			// We check. We always want to check 
			Tools.Log("CouponBatchSelector", "inform: selectNextBestBatch: Selecting first Candidate.");
			selectBatch(arrCandidates.get(0), aPos);
		} else {
			// Just select the null batch. If this is "uncheck"
			Tools.Log("CouponBatchSelector", "inform: selectNextBestBatch: Reverting to NULL batch.");
			selectBatch(null, aPos);
		}
	}
}
