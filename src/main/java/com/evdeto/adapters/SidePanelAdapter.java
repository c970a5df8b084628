/*
 * Binds side-panel menu rows, each showing the label and icon from a StringToDrawableResourcePair.
 * Both the label and the icon are recoloured from colour resources on every bind.
 */
package com.evdeto.adapters;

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

public class SidePanelAdapter extends
		ArrayAdapter<StringToDrawableResourcePair> {
	private final AppCompatActivity context;
	private static String TAG = SidePanelAdapter.class
			.getSimpleName();
	private final ArrayList<StringToDrawableResourcePair> data;

	public SidePanelAdapter(AppCompatActivity context,
			ArrayList<StringToDrawableResourcePair> data) {
		super(context, R.layout.address_item, data);
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// reuse views
		View rowView = convertView;
		ViewHolder holder;
		// Each row is inflated from the side-panel layout once, and its title and image views are
		// cached in a ViewHolder tag for reuse.
		if (rowView == null) {

			LayoutInflater inflator = context.getLayoutInflater();
			rowView = inflator.inflate(R.layout.sidepanel_item, parent, false);
			// configure view holder
			holder = new ViewHolder();
			holder.title = (TextView) rowView.findViewById(R.id.sidepanel_tv);
			holder.image = (ImageView) rowView.findViewById(R.id.sidepanel_iv);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		String first=data.get(position).first;
		int second=data.get(position).second;
		// Logs each bound pair's label and resource id through Tools.Log under this class's tag.
		Tools.Log(TAG, "first:"+first+" second:"+second);
		holder.title.setText(data.get(position).first);
		holder.title.setTextColor(getContext().getResources().getColor(R.color.SidePanelText));
		holder.image.setImageResource(data.get(position).second);
		// The tint is applied on every bind, so each icon takes the SidePanelImageFilter colour
		// whatever colour its drawable has.
		holder.image.setColorFilter(context.getResources().getColor(R.color.SidePanelImageFilter));
		return rowView;
	}

	class ViewHolder {
		public TextView title;
		public ImageView image;
	}
}
