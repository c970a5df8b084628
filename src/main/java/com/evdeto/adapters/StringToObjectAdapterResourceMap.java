/*
 * Holds the view ids that StringToObjectAdapter looks up in each inflated row: check box, name,
 * amount text, amount container, currency sign and extra text. The fields start with the ids of
 * one row layout. The setters let a layout with other ids be used, provided they are called before
 * rows are inflated.
 */
package com.evdeto.adapters;

import com.evdeto.whitelabel.R;

public class StringToObjectAdapterResourceMap
{
	private int checkBoxIv = R.id.ocwcb_cb_iv;
	private int nameTv = R.id.ocwcb_tv;
	private int amountTv = R.id.ocwcb_amount_amount;
	private int amountAll = R.id.ocwcb_amount;
	private int csTv = R.id.ocwcb_amount_cs;
	private int extra = R.id.ocwcb_extra;

	public int getCheckBoxIv()
	{
		return checkBoxIv;
	}

	public void setCheckBoxIv(int checkBoxIv)
	{
		this.checkBoxIv = checkBoxIv;
	}

	public int getNameTv()
	{
		return nameTv;
	}

	public void setNameTv(int nameTv)
	{
		this.nameTv = nameTv;
	}

	public int getAmountTv()
	{
		return amountTv;
	}

	public void setAmountTv(int amountTv)
	{
		this.amountTv = amountTv;
	}

	public int getAmountAll()
	{
		return amountAll;
	}

	public void setAmountAll(int amountAll)
	{
		this.amountAll = amountAll;
	}

	public int getCsTv()
	{
		return csTv;
	}

	public void setCsTv(int csTv)
	{
		this.csTv = csTv;
	}

	public int getExtra()
	{
		return extra;
	}

	public void setExtra(int extra)
	{
		this.extra = extra;
	}
}
