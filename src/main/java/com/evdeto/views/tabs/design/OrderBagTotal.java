/*
 * A LinearLayout that inflates a bag-total layout of four SumLine rows and a coupon batch view,
 * then fills those rows with two-decimal amounts and localized labels. setSums reads the estimate
 * flag, so callers set it first to get the two-line total label. setDeliveryWarning puts a
 * smaller, red warning after the delivery fee label and shows a zero fee. The coupon view starts
 * hidden.
 */
package com.evdeto.views.tabs.design;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evdeto.design.CouponsBatchView;
import com.evdeto.whitelabel.R;

public class OrderBagTotal extends LinearLayout
{

	public void setDeliveryWarning(String deliveryWarning)
	{
		if(delivery!=null)
		{
			delivery.setVisibility(View.VISIBLE);
			String deliveryString=getResources().getString(R.string.order_delivery_fee)+" "+deliveryWarning;
			String delFee=getResources().getString(R.string.order_delivery_fee);
			Spannable spannable=new SpannableString(deliveryString);
			// The span covers only the warning, skipping the label and its space: with an
			// 8-character label and warning "closed", it runs from 9 to 15.
			spannable.setSpan(new RelativeSizeSpan(0.9f), delFee.length()+1,delFee.length()+1+deliveryWarning.length(), 33);
			spannable.setSpan(new ForegroundColorSpan(getResources().getColor(android.R.color.holo_red_light)), delFee.length()+1,delFee.length()+1+deliveryWarning.length(), 33);
			delivery.getName().setText(spannable);
			// "%2.2f" gives two decimals in the default locale, so 0.0 becomes "0.00".
			delivery.updateSum(String.format("%2.2f", 0.0));
		}
	}
	
	public void setSums(Double subtotal,Double taxValue,Double subtotalWithTax,Double deliveryFee)
	{
		// A null subtotal leaves the total row's previous text in place.
		if(subtotal!=null)
		{
			sum.updateSum(String.format("%2.2f", subtotal));
			if(isEstimatePayment)
			{
				String orderTabBag=getResources().getString(R.string.order_tab_bag_total);
				String estimate=getResources().getString(R.string.order_tab_bag_total_estimate);
				Spannable spannable=new SpannableString(orderTabBag+"\n"+estimate);
				// The span starts after the newline, so the smaller grey text is only the estimate
				// note on the second line.
				spannable.setSpan(new RelativeSizeSpan(0.9f), orderTabBag.length()+1,orderTabBag.length()+1+estimate.length(), 33);
				spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.DarkGrey)), orderTabBag.length()+1,orderTabBag.length()+1+estimate.length(), 33);

				sum.getName().setText(spannable);
			}
			else
				sum.updateName(getResources().getString(R.string.order_tab_bag_total));
		}
		
		// With no fee the row turns INVISIBLE and keeps its space, while the tax rows below use
		// GONE and collapse.
		if(deliveryFee!=null)
		{
			delivery.setVisibility(View.VISIBLE);
			delivery.updateSum(String.format("%2.2f", deliveryFee));
			delivery.updateName(getResources().getString(R.string.order_delivery_fee));
		}
		else
			delivery.setVisibility(View.INVISIBLE);
		
		// The tax rows are shown only when both values are given; if either is null, both are
		// hidden.
		if(taxValue!=null&&subtotalWithTax!=null)
		{
			tax.setVisibility(View.VISIBLE);
			taxSum.setVisibility(View.VISIBLE);
			tax.updateSum(String.format("%2.2f", taxValue));
			tax.updateName(getResources().getString(R.string.order_tab_bag_tax));
			taxSum.updateSum(String.format("%2.2f", subtotalWithTax));
			taxSum.updateName(getResources().getString(R.string.order_tab_bag_tax_sum));
		}
		else
		{
			tax.setVisibility(View.GONE);
			taxSum.setVisibility(View.GONE);
		}
	}

	private SumLine taxSum;
	private SumLine tax;
	private SumLine sum;
	private SumLine delivery;
	private CouponsBatchView couponBatchView;
	private boolean isEstimatePayment;
	
	public OrderBagTotal(Context context)
	{
		super(context);
		init();
	}

	public OrderBagTotal(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public OrderBagTotal(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}


	@TargetApi(21)
	public OrderBagTotal(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}
	
	private void init()
	{
		// Inflating attaches the children to this view so the lookups below find them; every
		// setter dereferences these rows.
		inflate(getContext(),R.layout.order_tab_bag_total,this);
		taxSum=(SumLine)findViewById(R.id.order_tab_bag_total_no_tax);
		tax=(SumLine)findViewById(R.id.order_tab_bag_total_tax);
		sum=(SumLine)findViewById(R.id.order_tab_bag_total);
		delivery=(SumLine)findViewById(R.id.order_tab_bag_total_delivery);
		couponBatchView=(CouponsBatchView)findViewById(R.id.order_tab_bag_total_coupons);	
		couponBatchView.setVisibility(View.GONE);
	}

	public CouponsBatchView getCouponBatchView()
	{
		return couponBatchView;
	}

	/**
	 * This swaps only the stored reference; the inflated coupon view stays in the layout.
	 */
	public void setCouponBatchView(CouponsBatchView couponBatchView)
	{
		this.couponBatchView = couponBatchView;
	}
	
	public void setIsEstimatePayment(boolean isEstimatePayment)
	{
		this.isEstimatePayment=isEstimatePayment;
	}

	public boolean isEstimatePayment()
	{
		return isEstimatePayment;
	}
	

	/**
	 * Same effect as setIsEstimatePayment; both write the flag that setSums reads.
	 */
	public void setEstimatePayment(boolean isEstimatePayment)
	{
		this.isEstimatePayment = isEstimatePayment;
	}

}
