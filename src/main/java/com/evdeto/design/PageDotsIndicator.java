/*
 * Shows a horizontal row of dot images and marks one as the current page. When the view is created
 * from XML with attributes outside edit mode, init discards the inflated layout and builds
 * numOfPages dots, three by default. setActiveDotIndex wraps the index by the stored dot count,
 * then reDots leaves only that child in the selected state. The dot views are built only during
 * construction, so setNumOfDots changes the wrap count but not the number of children.
 */
package com.evdeto.design;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evdeto.whitelabel.R;

public class PageDotsIndicator extends LinearLayout {


	private int activeDotIndex;
	private int numOfDots;




	/**
	 * Clears every child first so only one dot stays selected. activeDotIndex must be below the
	 * child count; with no children built (no attributes, or edit mode) there is no child to
	 * select.
	 */
	private void reDots() {
		int childsNum = getChildCount();
		for (int i=0; i<childsNum; i++){
			getChildAt(i).setSelected(false);
		}
		getChildAt(activeDotIndex).setSelected(true);
	}

	public void setActiveDotIndex(int idx){
		// Wraps the requested index into the dot range, e.g. with 3 dots idx 4 gives 4 % 3 = 1.
		// Math.max(1, ...) avoids dividing by zero when the count is 0, which forces index 0. A
		// negative idx stays negative under Java's %, e.g. -1 gives -1.
		activeDotIndex = idx%Math.max(1, numOfDots);
		reDots();
	}

	public int getNumOfDots() {
		return numOfDots;
	}

	/**
	 * Stores the count only; no dots are added or removed here.
	 */
	public void setNumOfDots(int numOfDots) {
		this.numOfDots = numOfDots;
	}




	public PageDotsIndicator(Context context) {
		super(context);
		init(context, null);
	}

	public PageDotsIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public PageDotsIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PageDotsIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// When attributes are present outside edit mode, removeAllViews below throws this inflated
		// content away; otherwise it stays as the view's content.
		inflate(getContext(), R.layout.page_indicator_dots, this);

		if (attrs != null) {
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PageDotsIndicator, 0, 0);
			try {
				if (isInEditMode()) {

				} else {

					// Falls back to 3 dots when numOfPages is not set in XML.
					numOfDots = typedArray.getInteger(R.styleable.PageDotsIndicator_PageDotsIndicator_numOfPages, 3);

					removeAllViews();

					for (int i=0; i<numOfDots; i++){
						ImageView iv = new ImageView(context);
						// Each dot is 7dp square, converted to pixels for the current screen
						// density.
						LinearLayout.LayoutParams lp = new LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics()), 
								(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics()));
						// The gaps are raw pixels, not dp. The first dot gets no left margin and
						// the last no right margin, so the row is flush with its bounds; e.g. with
						// 3 dots the margins are (0,10), (10,10), (10,0).
						lp.leftMargin = 10;
						lp.rightMargin = 10;
						if (i==0){
							lp.leftMargin = 0;
						}
						if (i==numOfDots-1){
							lp.rightMargin = 0;
						}
						iv.setLayoutParams(lp);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
							iv.setImageDrawable(getResources().getDrawable(R.drawable.tab_dot, context.getTheme()));
						} else {
							iv.setImageDrawable(getResources().getDrawable(R.drawable.tab_dot));
						}

						// Tags each dot with its index as a String, e.g. "0", "1", "2".
						iv.setTag(String.valueOf(i));
						addView(iv);
					}

				}

			} finally {
				// Recycled in finally so the TypedArray is returned even if reading or building
				// throws.
				typedArray.recycle();
			}
		}

		if (isInEditMode()) {

		}



	}






}
