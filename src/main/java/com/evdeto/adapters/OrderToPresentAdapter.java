/*
 * Binds a list of present orders, one card per order, and turns each order's numeric status into a
 * message on the card's first line. Some statuses have two wordings, chosen by the boolean
 * resource UseOrderApprovalNotification. The first row view the adapter ever produces is
 * remembered as the selected view and can be read through getSelectedView.
 */
package com.evdeto.adapters;

import android.annotation.SuppressLint;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evdeto.design.ButtonWText;
import com.evdeto.model.order.PresentOrder;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;

public class OrderToPresentAdapter extends
		ArrayAdapter<PresentOrder> {
	private final AppCompatActivity context;
	private ArrayList<PresentOrder> ordersToPresent;
	/**
	 * True until the first getView call; it lets that call's row be recorded as selectedView
	 * exactly once.
	 */
	private boolean first = true;
	private View selectedView = null;
	int colorTextResource;
	private static final String TAG = OrderToPresentAdapter.class.getSimpleName();

	public OrderToPresentAdapter(AppCompatActivity context,
			ArrayList<PresentOrder> Branches) {
		super(context, R.layout.card_order_notifier, Branches);
		this.context = context;
		this.ordersToPresent = Branches;
	}

	/**
	 * Returns the list given to the constructor.
	 */
	public ArrayList<PresentOrder> getBranches() {
		return ordersToPresent;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// reuse views
		View rowView = convertView;
		ViewHolder holder;
		if (rowView == null) {

			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.card_order_notifier, parent,
					false);
			// configure view holder
			holder = new ViewHolder();
			holder.button = (ButtonWText) rowView
					.findViewById(R.id.full_card_order);

			rowView.setTag(holder);

		} 
		else {
			holder = (ViewHolder) rowView.getTag();
		}

		// Runs once per adapter lifetime for whichever position is bound first, so the stored view
		// is the first one created or recycled.
		if (first) {
			setSelectedView(rowView);
			first = false;
		}

		holder.button.setBackgroundColor(R.color.OrderBG);
		boolean useOrderApprovalNotification = context
				.getResources().getBoolean(
						R.bool.UseOrderApprovalNotification);

		// The second line is hidden on every bind, so cards show only the status line.
		holder.button.getSecondLine().setVisibility(View.GONE);
		// order status codes
		switch (ordersToPresent.get(position).getOrder().getStatus()) {

		case 0:
		case 1:
		case 2:
			holder.button
					.getFirstLine()
					.setText(
							context.getResources().getString(
									R.string.order_w_norification_delivered));
			break;
		case 3:
		case 4:
			if (useOrderApprovalNotification)
				holder.button
						.getFirstLine()
						.setText(
								context.getResources().getString(
										R.string.order_w_norification_sent));
			else
				holder.button
						.getFirstLine()
						.setText(
								rowView.getResources().getString(
										R.string.order_wo_norification_sent));

			break;
		case 5:
		case 6:
			if (useOrderApprovalNotification)
				holder.button
						.getFirstLine()
						.setText(
								context.getResources().getString(
										R.string.order_w_norification_ready));
			else
				holder.button
						.getFirstLine()
						.setText(
								context.getResources().getString(
										R.string.order_wo_norification_ready));
			break;
		case 7:
			if (useOrderApprovalNotification)
				holder.button
						.getFirstLine()
						.setText(
								context.getResources().getString(
										R.string.order_w_norification_delivered));
			else
				holder.button
						.getFirstLine()
						.setText(
								context.getResources().getString(
										R.string.order_wo_norification_delivered));
			break;
		case 10:
			holder.button.getFirstLine()
					.setText(
							context.getResources().getString(
									R.string.order_faild_to_order));
			break;
		case 9:
			holder.button.getFirstLine().setText(
					context.getResources().getString(
							R.string.order_cancelled_by_pos));
			break;
		}

		return rowView;
	}

	class ViewHolder {
		public ButtonWText button;
	}

	public View getSelectedView() {
		return selectedView;
	}

	public void setSelectedView(View selectedView) {
		this.selectedView = selectedView;
	}
}
