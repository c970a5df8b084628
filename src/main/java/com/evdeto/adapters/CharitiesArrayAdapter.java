/*
 * Shows charities as rows of the coupon_donate_charity layout, each with a name, an optional
 * image, a donate control and an underlined learn-more link. Each bind attaches fresh click
 * listeners for that row's charity. Donate hands the charity to a caller-supplied DataRunnable and
 * runs it, while learn-more opens the charity's web page. updateCharities swaps in a new list and
 * refreshes only when the list differs in size or in id order.
 */
package com.evdeto.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.design.TextViewFont;
import com.evdeto.model.Charity;
import com.evdeto.whitelabel.R;

import java.util.List;

public class CharitiesArrayAdapter extends ArrayAdapter<Charity> {

	private final Activity context;
	private List<Charity> charities;
	private DataRunnable<Charity> onDonateClicked;

	public CharitiesArrayAdapter(Activity context, DataRunnable<Charity> onDonateClicked, List<Charity> charities, ListView couponsListView) {
		super(context, R.layout.coupon_donate_charity,
				charities);
		this.context = context;
		this.charities = charities;
		this.onDonateClicked = onDonateClicked;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		// Out-of-range positions and charities without a name get an empty placeholder View
		// instead of a row, so getView never returns null.
		if (position < charities.size()){
			Charity charity = charities.get(position);
			if (charity.getName() != null){
				rowView = convertView;
				// reuse views
				ViewHolder holder;
				// A recycled placeholder has no ViewHolder tag, so it is replaced by a freshly
				// inflated row rather than cast.
				if (rowView == null || !(rowView.getTag() instanceof ViewHolder)) {
					LayoutInflater inflater = context.getLayoutInflater();
					rowView = inflater.inflate(R.layout.coupon_donate_charity, parent, false);
					// configure view holder
					holder = new ViewHolder();
					holder.title = (TextViewFont) rowView.findViewById(R.id.coupon_donate_charity_title);
					holder.iv = (ImageView) rowView.findViewById(R.id.coupon_donate_charity_iv);
					holder.donate = rowView.findViewById(R.id.coupon_donate_charity_donate);
					holder.learnMore = (TextViewFont) rowView.findViewById(R.id.coupon_donate_charity_learn_more);
					rowView.setTag(holder);
				} else {
					holder = (ViewHolder) rowView.getTag();
				}
				

				holder.title.setTextWithCD(charity.getName());
				// The image is hidden entirely when the charity has no drawable, so the row
				// collapses instead of leaving a blank slot.
				if (charity.getDrawable() != null){
					holder.iv.setImageDrawable(charity.getDrawable());
					holder.iv.setVisibility(View.VISIBLE);
				}
				else{
					holder.iv.setVisibility(View.GONE);
				}
				// New listeners on every bind keep a recycled row from acting on the charity it
				// showed before.
				holder.donate.setOnClickListener(new DonateClickListener(charity));
				holder.learnMore.setOnClickListener(new LearnMoreClickListener(charity.getWebPage()));
			    holder.learnMore.setText(Html.fromHtml(String.format("<u>%s</u>", context.getResources().getString(R.string.coupon_donate_charity_learn_more))));
			}
		}
		if (rowView == null) {
			rowView = new View(context);
		}
		return rowView;
	}

	public void updateCharities(List<Charity> newCharities){
		boolean different = false;
		// Lists are compared by size first, then id by id in order. For example, ids [1,2] against
		// [2,1] count as different, while matching ids with changes in other fields do not trigger
		// a reload.
		if (charities.size() != newCharities.size()){
			different = true;
		}
		else{
			for (int i = 0; i < newCharities.size(); i++){
				if (!charities.get(i).getId().equals(newCharities.get(i).getId())){
					different = true;
					break;
				}
			}
		}
		
		if (!different){
			Tools.Log("CharitiesArrayAdapter", "updateCharities - data is same.");
		}
		else{
			Tools.Log("CharitiesArrayAdapter", "updateCharities - new list is different. reloading.");
			charities = newCharities;
			notifyDataSetChanged();
		}
	}
	
	class ViewHolder {
		public TextViewFont title;
		public ImageView iv;
		public View donate;
		public TextViewFont learnMore;
	}

	class DonateClickListener implements View.OnClickListener {

		private Charity charity;

		public DonateClickListener(Charity charity) {
			this.charity = charity;
		}

		@Override
		public void onClick(View v) {
			if (this.charity != null){
				// The data must be set before run so the runnable sees this charity.
				onDonateClicked.setData(charity);
				onDonateClicked.run();
			}
		}
	}

	class LearnMoreClickListener implements View.OnClickListener {

		private String url;
		

		public LearnMoreClickListener(String url) {
			this.url = url;
		}
		
		@Override
		public void onClick(View v) {
			// A null or empty URL makes the link do nothing; otherwise the page is handed to
			// whatever app handles ACTION_VIEW.
			if (this.url != null && !this.url.isEmpty()){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				getContext().startActivity(i);
			}
		}
	}

	private final String TAG = "CharitiesArrayAdapter";

}
