package com.evdeto.views.tabs.design;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Spacing of the businesses list: 12 dp on the sides and 6 dp above and below each card, with a
 * full 12 dp above the first card.
 */
public class BusinessMarginDecoration extends RecyclerView.ItemDecoration {
    private final int margin;

    public BusinessMarginDecoration(Context context) {
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int top = parent.getChildAdapterPosition(view) == 0 ? margin : margin / 2;
        outRect.set(margin, top, margin, margin / 2);
    }
}
