/*
 * Shows the currency string from Tools.getCurrency, called with no card, when constructed outside
 * edit mode and again whenever setCS is called. setCleanByLoad(true) runs after TextViewFont's
 * constructor has already finished its init, so no default-string replacement takes place. The
 * flag is only stored.
 */
package com.evdeto.design;

import android.content.Context;
import android.util.AttributeSet;

import com.evdeto.apptools.Tools;
import com.evdeto.model.OpenChargeCardInstance;

public class TextView_CurrencySign extends TextViewFont {

	public TextView_CurrencySign(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TextView_CurrencySign(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextView_CurrencySign(Context context) {
		super(context);
		init();
	}



	private void init() {
		if (!isInEditMode()){
			OpenChargeCardInstance card = null;
			this.setText(Tools.getCurrency(card));

			Tools.Log(TextView_CurrencySign.class.getSimpleName(), "set currency sign to sign "+this.getId());
			this.setCleanByLoad(true);
		}
	}

	/**
	 * Refreshes the currency text. It has no edit-mode check, unlike init.
	 */
	public void setCS() {
		OpenChargeCardInstance card = null;
		this.setText(Tools.getCurrency(card));
	}


}
