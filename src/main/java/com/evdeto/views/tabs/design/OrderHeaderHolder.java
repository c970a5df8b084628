/*
 * RecyclerView view holder that uses an OrderHeader as its item view and exposes it directly.
 */
package com.evdeto.views.tabs.design;

import android.support.v7.widget.RecyclerView;

public class OrderHeaderHolder extends RecyclerView.ViewHolder {
    public OrderHeader orderHeader;

    public OrderHeaderHolder(OrderHeader orderHeader) {
        super(orderHeader);
        this.orderHeader = orderHeader;
    }
}
