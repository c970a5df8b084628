/*
 * Fills a list with rows that ignore clicks, each showing a text and an image from one
 * StringToDrawableResourcePair, where first is the text and second is a drawable resource id.
 * getView inflates a row once and keeps its two child views in a ViewHolder stored as the row's
 * tag. On reuse it only rebinds the text, the image and a tint colour shared by both.
 */
package com.evdeto.adapters;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;

public class HowItWorksAdapter extends ArrayAdapter<StringToDrawableResourcePair> {
	private static String TAG = HowItWorksAdapter.class.getSimpleName();
	private final AppCompatActivity context;
	private final ArrayList<StringToDrawableResourcePair> data;

	public HowItWorksAdapter(AppCompatActivity context,
			ArrayList<StringToDrawableResourcePair> data) {
		super(context, R.layout.address_item, data);
		this.context = context;
		this.data = data;
	}

	static class ViewHolder {
		public TextView title;
		public ImageView image;
	}

	/**
	 * Returning false for every position makes each row unselectable and deaf to clicks, so the
	 * list is read-only.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		// RECYCLING VIEWS:
		if (rowView == null) {
			// If there are no views to reuse, we need to create a
			// new view from scratch.
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.how_it_works_item, parent, false);
			// We also create a ViewHolder
			holder = new ViewHolder();
			holder.title = (TextView) rowView.findViewById(R.id.how_it_works_tv);
			holder.image = (ImageView) rowView.findViewById(R.id.how_it_works_iv);
			rowView.setTag(holder);
		} else {
			// ViewHolder pattern to avoid to findViewById 
			// every time the view is reused
			holder = (ViewHolder) rowView.getTag();
		}

		String first = data.get(position).first;
		int second = data.get(position).second;
		Tools.Log(TAG, "first:" + first + " second:" + second);
		holder.title.setText(data.get(position).first);
		// Resources.getColor with a Theme exists only from API 23; older devices take the
		// one-argument form, which is why getView suppresses deprecation warnings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			holder.title.setTextColor(getContext().getResources().getColor(R.color.HIWcontentText, getContext().getTheme()));
		} else {
			holder.title.setTextColor(getContext().getResources().getColor(R.color.HIWcontentText));
		}
		// The same colour tints the image through a colour filter, so text and icon match whatever
		// drawable the pair names.
		holder.image.setImageResource(data.get(position).second);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			holder.image.setColorFilter(context.getResources().getColor(R.color.HIWcontentText, getContext().getTheme()));
		} else {
			holder.image.setColorFilter(context.getResources().getColor(R.color.HIWcontentText));
		}
		
		return rowView;
	}
}
