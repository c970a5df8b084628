package com.evdeto.views.tabs.design;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.evdeto.whitelabel.R;

public class TextViewHolder extends RecyclerView.ViewHolder
{
    public RelativeLayout rl;
    public TextViewTag textView;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public TextViewHolder(View itemView)
    {
        super(itemView);
        // The item root must be a RelativeLayout, or this cast throws ClassCastException.
        rl = (RelativeLayout) itemView;
        textView = itemView.findViewById(R.id.order_tab_item_ingredient_item_text);
    }
}
