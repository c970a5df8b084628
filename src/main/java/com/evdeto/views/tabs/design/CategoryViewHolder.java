/*
 * Holds one category row's views for a RecyclerView adapter. They are looked up once here, so
 * binding code reads the public fields instead of searching the view tree again.
 */
package com.evdeto.views.tabs.design;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdeto.design.TextViewFont;
import com.evdeto.whitelabel.R;

public class CategoryViewHolder extends RecyclerView.ViewHolder {
	public RelativeLayout rl ;
	public TextView title;
	public ImageView iv;
	public TextViewFont price;
	
	public CategoryViewHolder(View v) {
		super(v);
		rl = (RelativeLayout) v;
		title = (TextView) v.findViewById(R.id.order_tab_category_item_name);
		iv = (ImageView) v.findViewById(R.id.order_tab_category_item_image);
		price = (TextViewFont) v.findViewById(R.id.order_tab_category_item_price);

	}

}
