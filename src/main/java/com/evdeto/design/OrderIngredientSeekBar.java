/*
 * Compound view wrapping a SeekBar with text labels at its left and right ends, inflated from one
 * layout. updateOrderIngredientSeekBar sets the left (empty) and right (full) labels and sizes the
 * bar for a number of discrete steps. Getters and setters expose the three inner views.
 */
package com.evdeto.design;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.evdeto.whitelabel.R;

public class OrderIngredientSeekBar extends RelativeLayout {

    private SeekBar innerSeekBar;
    private TextViewFont fullTextView;
    private TextViewFont emptyTextView;


    /**
     * The getters return the views found in init unless a setter has replaced them; a setter only
     * swaps the field and does not change the inflated layout.
     */
    public TextViewFont getFullTextView() {
        return fullTextView;
    }

    public void setFullTextView(TextViewFont fullTextView) {
        this.fullTextView = fullTextView;
    }

    public TextViewFont getEmptyTextView() {
        return emptyTextView;
    }

    public void setEmptyTextView(TextViewFont emptyTextView) {
        this.emptyTextView = emptyTextView;
    }


    public SeekBar getInnerSeekBar() {
        return innerSeekBar;
    }

    public void setInnerSeekBar(SeekBar innerSeekBar) {
        this.innerSeekBar = innerSeekBar;
    }


    public OrderIngredientSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public OrderIngredientSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OrderIngredientSeekBar(Context context) {
        super(context);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Unlike the other views in this package, lookup here is not guarded by edit mode, so the
        // preview also performs the casts.
        View view = inflater.inflate(R.layout.order_ingredinet_seekbar, this);

        fullTextView = (TextViewFont) view.findViewById(R.id.textViewRight);
        emptyTextView = (TextViewFont) view.findViewById(R.id.textViewLeft);
        innerSeekBar = (SeekBar) view.findViewById(R.id.seekBar1);

    }

    /**
     * The max is the step count minus one because positions start at 0, e.g. 5 steps give a max of
     * 4 and positions 0 to 4; the labels are reached through the getters, so replaced label views
     * are the ones that get updated.
     */
    public void updateOrderIngredientSeekBar(String EmptyString, String FullString, int numOfSteps) {
        getEmptyTextView().setText(EmptyString);
        getFullTextView().setText(FullString);
        innerSeekBar.setMax(numOfSteps-1);
    }

}
