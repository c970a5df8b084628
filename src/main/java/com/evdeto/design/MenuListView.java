/*
 * Expandable list that draws a separate header view pinned over its top edge and updates it from
 * the first visible position during layout. The adapter must implement PinnedHeaderAdapter, which
 * reports whether the header is hidden, shown or being pushed up and fills it with content and an
 * alpha. The header is measured in onMeasure, placed and refreshed in onLayout through
 * configureHeaderView, and drawn after the list's children in dispatchDraw. Its tag is compared
 * with the adapter's header string to decide when a new header view is inflated.
 */
package com.evdeto.design;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.evdeto.adapters.MenuPanelAdapter;
import com.evdeto.adapters.OrderMenuAdapter;
import com.evdeto.apptools.Tools;
import com.evdeto.model.menu.Menu;
import com.evdeto.whitelabel.R;

public class MenuListView extends ExpandableListView {

    /**
     * Full opacity for the alpha passed to the adapter; the push-up fade scales down from this
     * value.
     */
    private static final int MAX_ALPHA = 255;
    /**
     * Same object as the list's adapter, cast when setAdapter is called.
     */
    private PinnedHeaderAdapter mAdapter;
    private View mHeaderView;
    private int mHeaderViewHeight;
    /**
     * Set by configureHeaderView; dispatchDraw paints the header only while this is true.
     */
    private boolean mHeaderViewVisible;
    private int mHeaderViewWidth;

    public MenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuListView(Context context) {
        super(context);
    }


    /**
     * Logs the child's id and layout params, then defers to the normal setup.
     */
    @Override
    protected void attachLayoutAnimationParameters(View child, android.view.ViewGroup.LayoutParams params, int index, int count) {
        Tools.Log("attachLayoutAnimationParameters", "child.getId():" + child.getId() + " index:" + index + " count:" + count);
        Tools.Log("attachLayoutAnimationParameters", "params:" + params.height + " " + params.width + " ");
        super.attachLayoutAnimationParameters(child, params, index, count);
    }


    @Override
    protected void attachViewToParent(View child, int index, android.view.ViewGroup.LayoutParams params) {
        Tools.Log("attachLayoutAnimationParameters", "child.getId():" + child.getId() + " index:" + index);
        Tools.Log("attachLayoutAnimationParameters", "params:" + params.height + " " + params.width + " ");
        super.attachViewToParent(child, index, params);
    }


    /**
     * Needs an adapter set first, with at least one menu: the tag is seeded with the name of the
     * first menu of a MenuPanelAdapter, and any other adapter is cast to OrderMenuAdapter. Fading
     * edges are turned off while a header is set, and requestLayout makes the next measure and
     * layout pick up the new view.
     */
    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        if (mHeaderView != null) {

            if (getExpandableListAdapter() instanceof MenuPanelAdapter)
        	    mHeaderView.setTag(((Menu) ((MenuPanelAdapter) getExpandableListAdapter()).getMenus().get(0)).getName());
            else
            	mHeaderView.setTag(((Menu) ((OrderMenuAdapter) getExpandableListAdapter()).getMenus().get(0)).getName());

            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // The cast throws ClassCastException unless the adapter also implements
        // PinnedHeaderAdapter; because super.setAdapter runs first, the list already holds the
        // adapter when that happens.
        this.mAdapter = ((PinnedHeaderAdapter) adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            Tools.Log("onMeasure", "widthMeasureSpec:" + widthMeasureSpec + " heightMeasureSpec:" + heightMeasureSpec);
            // The header is not a child of the list, so it is measured here with the list's own
            // specs, and its size is cached for onLayout and configureHeaderView.
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderViewWidth = mHeaderView.getMeasuredWidth();
            mHeaderViewHeight = mHeaderView.getMeasuredHeight();


            Tools.Log("onMeasure", "mHeaderViewWidth:" + mHeaderViewWidth + " mHeaderViewHeight:" + mHeaderViewHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mHeaderView != null) {
            // Places the header at the top-left with its cached size before configureHeaderView
            // may shift it; the 0 passed as alpha only feeds getPinnedHeaderState.
            mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
            configureHeaderView(getFirstVisiblePosition(), 0);
            Tools.Log("onLayout", "mHeaderViewWidth:" + mHeaderViewWidth + " mHeaderViewHeight:" + mHeaderViewHeight);
        }
    }

    /**
     * Asks the adapter for a state, swaps in a newly inflated header when the tag check reports a
     * different header, then positions the header and sets the visibility flag for dispatchDraw.
     * alpha1 reaches only getPinnedHeaderState; the alpha given to configurePinnedHeader is
     * computed here.
     */
    public void configureHeaderView(int position, int alpha1) {
        if (mHeaderView != null) {
            Tools.Log("configureHeaderView", "position:" + position);

            int state = mAdapter.getPinnedHeaderState(position, alpha1);

            boolean headerIsValid = checkHeaderValid(position);

            // A newly inflated header has no size or position yet, so requestLayout asks for
            // another measure and layout pass.
            if (headerIsValid) {
                mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.menu2_pinnedheader, this, false);
                requestLayout();
            }
            mHeaderView.bringToFront();
            switch (state) {
                // GONE only stops the header from being drawn; its position is left as it is.
                case PinnedHeaderAdapter.PINNED_HEADER_GONE: {
                    mHeaderViewVisible = false;
                    break;
                }

                case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE: {
                    Tools.Log(" PinnedHeaderAdapter.PINNED_HEADER_VISIBLE", "mHeaderView.getTop():" + mHeaderView.getTop());
                    mAdapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);

                    if (mHeaderView.getTop() != 0)
                        mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);

                    mHeaderViewVisible = true;
                    break;
                }
                case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP: {
                    Tools.Log(" PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP", "mHeaderView.getTop():" + mHeaderView.getTop());
                    // The pushed-up state follows the bottom edge of the first visible child. With
                    // no children, nothing is moved and the visibility flag is left unchanged.
                    View firstView = getChildAt(0);
                    if (firstView != null) {
                        int bottom = firstView.getBottom();
                        int headerHeight = mHeaderView.getHeight();
                        int y;
                        int alpha;
                        // When that bottom edge is above the header's height, the header is
                        // shifted up by the difference and faded in proportion, e.g. header 60 and
                        // bottom 45 give y = -15 and alpha = 255 * 45 / 60 = 191; otherwise y
                        // stays 0 with full alpha.
                        if (bottom < headerHeight) {
                            y = (bottom - headerHeight);
                            alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
                        } else {
                            y = 0;
                            alpha = MAX_ALPHA;
                        }
                        Tools.Log("configureHeaderView", "y:" + y);
                        mAdapter.configurePinnedHeader(mHeaderView, position, alpha);

                        // The header is laid out again only when its top has moved, and it keeps
                        // its cached width and height so it slides without resizing.
                        if (mHeaderView.getTop() != y)
                            mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);

                        mHeaderViewVisible = true;
                    }
                    break;
                }
            }
        }
    }

    // True when the current header's tag differs from the header text for the given position
    private boolean checkHeaderValid(int position) {
        boolean headerIsValid = false;

        Object headerTag = mHeaderView.getTag();

        // A null tag counts as no change, so no new header is inflated; any adapter that is not a
        // MenuPanelAdapter is cast to OrderMenuAdapter.
        if (mAdapter instanceof MenuPanelAdapter)
            headerIsValid = (headerTag != null && !headerTag.equals(((MenuPanelAdapter) mAdapter).getHeaderStringForPosition(position)));
        else
            headerIsValid = (headerTag != null && !headerTag.equals(((OrderMenuAdapter) mAdapter).getHeaderStringForPosition(position)));

        return headerIsValid;
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first and the header last, so the header covers the top rows instead
        // of sitting under them.
        super.dispatchDraw(canvas);

        if (mHeaderViewVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }

    /**
     * Contract for the list's adapter: getPinnedHeaderState returns one of the three constants
     * below, and configurePinnedHeader fills the header for a position using an alpha of at most
     * 255.
     */
    public interface PinnedHeaderAdapter {

        int PINNED_HEADER_GONE = 0;
        int PINNED_HEADER_VISIBLE = 1;
        int PINNED_HEADER_PUSHED_UP = 2;

        int getPinnedHeaderState(int position, int alpha);

        void configurePinnedHeader(View header, int position, int alpha);
    }

}
