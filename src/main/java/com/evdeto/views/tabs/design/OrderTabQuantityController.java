/*
 * Quantity picker with minus and plus buttons around a number, kept between 1 and 99. Clicks and
 * setQuantity go through updateQuantity, which redraws the number and the button backgrounds and
 * then fires the optional OnQuantityChanged listener. resetQuantity redraws without firing it.
 * hideQuantity and showQuantity swap the controls' visibility and the title background color.
 */
package com.evdeto.views.tabs.design;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.evdeto.design.TextViewFont;
import com.evdeto.whitelabel.R;

public class OrderTabQuantityController extends RelativeLayout {
    private View minus, plus, number, title, titleContainer;
    private int quantity;
    private OnQuantityChanged onQuantityChanged;



    public View getTitleContainer() {
        return titleContainer;
    }




    public void setOnQuantityChanged(OnQuantityChanged onQuantityChanged) {
        this.onQuantityChanged = onQuantityChanged;
    }
    /**
     * Goes back to 1 without notifying the listener, so a reset by code is not reported as a
     * change.
     */
    public void resetQuantity(){
        this.quantity = 1;
        updateQunatityNoCallbak();
    }

    public void setTitleText(String text) {
       ((TextViewFont)title).setText(text);
    }

    public void setTitleText(@StringRes int res)
    {
        setTitleText(getResources().getString(res));
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * An out-of-range value such as 0 or 100 is ignored and the old quantity kept, but the display
     * still refreshes and the listener still fires.
     */
    public void setQuantity(int quantity) {
        if (quantity>=MIN_QUANTITY && quantity<=MAX_QUANTITY)
            this.quantity = quantity;
        updateQuantity();
    }

    /**
     * INVISIBLE rather than GONE keeps the controls' space, so the row does not reflow. The title
     * container gets the grey background when the layout has one; otherwise the main view gets it.
     */
    public void hideQuantity() {
        minus.setVisibility(INVISIBLE);
        number.setVisibility(INVISIBLE);
        plus.setVisibility(INVISIBLE);
        if (findViewById(R.id.order_tab_quantity_control_title_container) != null)
            findViewById(R.id.order_tab_quantity_control_title_container).setBackgroundColor(getResources().getColor(R.color.DarkGrey));
        else
            findViewById(R.id.order_tab_quantity_control_main).setBackgroundColor(getResources().getColor(R.color.DarkGrey));
    }

    /**
     * Besides restoring visibility and the green background, this sets the same click handlers as
     * init again, replacing the earlier ones.
     */
    public void showQuantity() {
        minus.setVisibility(VISIBLE);
        number.setVisibility(VISIBLE);
        plus.setVisibility(VISIBLE);
        if (findViewById(R.id.order_tab_quantity_control_title_container) != null)
            findViewById(R.id.order_tab_quantity_control_title_container).setBackgroundColor(0xff24c065);
        else
            findViewById(R.id.order_tab_quantity_control_main).setBackgroundColor(0xff24c065);
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DecreaseQuantity();
            }
        });
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IncreaseQuantity();
            }
        });
    }

    /**
     * Inclusive bounds; the buttons' faded backgrounds mark when a bound is reached.
     */
    private final int MAX_QUANTITY=99;
    private final int MIN_QUANTITY=1;

        public OrderTabQuantityController(Context context) {
        super(context);
        init();
    }

    public OrderTabQuantityController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OrderTabQuantityController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OrderTabQuantityController(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
    /**
     * The final bound fields are already set here, because field initializers run before the
     * constructor body. The listener is cleared before the first updateQuantity, so the initial
     * draw of 1 notifies no one.
     */
    private void init() {
        inflate(getContext(), R.layout.order_tab_quantity_control, this);
        quantity=1;
        number = findViewById(R.id.order_tab_quantity_control_number);
        minus = findViewById(R.id.order_tab_quantity_control_minus);
        plus  = findViewById(R.id.order_tab_quantity_control_plus);
        title = findViewById(R.id.order_tab_quantity_control_title);
         titleContainer = findViewById(R.id.order_tab_quantity_control_title_container);
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DecreaseQuantity();
            }
        });
        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IncreaseQuantity();
            }
        });
        onQuantityChanged=null;
        updateQuantity();

    }


    /**
     * Minus gets the faded background at 1 and plus gets it at 99. For example, quantity 1 gives a
     * faded minus, a normal plus and the number text "1".
     */
    private void updateQunatityNoCallbak() {
        if(quantity ==MIN_QUANTITY)
        minus.setBackgroundResource(R.drawable.round_rectangle_white_frame_opacity);
        else
        minus.setBackgroundResource(R.drawable.round_rectangle_white_frame);
        if(quantity == MAX_QUANTITY)
        plus.setBackgroundResource(R.drawable.round_rectangle_white_frame_opacity);
        else
        plus.setBackgroundResource(R.drawable.round_rectangle_white_frame);
        ((TextViewFont)number).setText(Integer.toString(quantity));
    }
    private void updateQuantity() {
        updateQunatityNoCallbak();
        if (onQuantityChanged != null) {
            onQuantityChanged.run();
        }
    }

    /**
     * At 99 a tap leaves the value unchanged but still redraws and fires the listener;
     * DecreaseQuantity behaves the same way at 1.
     */
    private void IncreaseQuantity(){
        if (quantity<MAX_QUANTITY)
            quantity++;
        updateQuantity();
    }
    private void DecreaseQuantity(){
        if (quantity>MIN_QUANTITY)
            quantity--;
        updateQuantity();
    }

    /**
     * Extends Runnable, so the callback is a plain no-argument run().
     */
    public static interface OnQuantityChanged extends Runnable{
        @Override
        void run();
    }


}
