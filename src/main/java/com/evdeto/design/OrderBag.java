/*
 * Compound view showing a bag icon next to a currency sign and an amount text, all inflated from
 * one layout. XML attributes set a shared font type for both texts, one text colour for both, and
 * a colour filter for the icon, with the Grey resource colour as the fallback for each colour.
 * setAmountText and setColorForText change the texts at run time.
 */
package com.evdeto.design;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evdeto.whitelabel.R;

public class OrderBag extends RelativeLayout {

    /**
     * These stay null in the editor preview because lookup runs only outside edit mode;
     * setAmountText dereferences amountTv without a check.
     */
    private ImageView bagIv;
    private TextViewFont amountTv;
    private TextView_CurrencySign csTv;

    public OrderBag(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public OrderBag(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OrderBag(Context context) {
        super(context);
        init(context, null);
    }

    public void setAmountText(String s) {
        amountTv.setText(s);
    }

    /**
     * Both texts get the same colour, and the null checks let this run on a preview instance where
     * lookup was skipped.
     */
    public void setColorForText(int color) {
        if (csTv != null)
            csTv.setTextColor(color);
        if(amountTv!=null)
        amountTv.setTextColor(color);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflation runs in every mode so the preview shows the layout; only lookup and styling
        // are skipped in edit mode.
        inflate(getContext(), R.layout.order_bag, this);

        if (!isInEditMode()) {

            bagIv = (ImageView) findViewById(R.id.order_bag_iv);
            csTv = (TextView_CurrencySign) findViewById(R.id.order_bag_cs);
            amountTv = (TextViewFont) findViewById(R.id.order_bag_amount);
            // The amount shows the default string until setAmountText is called.
            amountTv.setText(getResources().getString(R.string.default_str));

            if (attrs != null) {
                TypedArray a = context.getTheme().obtainStyledAttributes(
                        attrs,
                        R.styleable.OrderBag,
                        0, 0);

                try {

                    // The font type defaults to 0 and is applied to both texts, with 0 as the
                    // second argument to setTypeAndName.
                    int type = a.getInteger(R.styleable.OrderBag_OrderBagTextFontType, 0);
                    csTv.setTypeAndName(type, 0);
                    amountTv.setTypeAndName(type, 0);

                    csTv.setTextColor(a.getInteger(R.styleable.OrderBag_OrderBagTextColor, getResources().getColor(R.color.Grey)));
                    amountTv.setTextColor(a.getInteger(R.styleable.OrderBag_OrderBagTextColor, getResources().getColor(R.color.Grey)));

                    bagIv.setColorFilter(a.getInteger(R.styleable.OrderBag_OrderBagFilterImageColor, getResources().getColor(R.color.Grey)));
                } finally {
                    // Recycled in finally so the TypedArray is returned even if reading an
                    // attribute throws.
                    a.recycle();
                }
            }
        }
    }
}
