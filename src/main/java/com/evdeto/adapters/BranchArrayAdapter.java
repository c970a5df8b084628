/*
 * Binds a list of branches to rows of the address_item layout, showing each branch name in a
 * caller-chosen text colour. Views are recycled through a ViewHolder kept in the row tag. When
 * markFirst is set, the first row built by getView is recorded as the selected view, which callers
 * can read or replace.
 */
package com.evdeto.adapters;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdeto.model.Branch;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.List;

public class BranchArrayAdapter extends ArrayAdapter<Branch>  {
	/**
	 * Cleared after the first getView call, so only the first row built is marked, whatever its
	 * position.
	 */
	private boolean first = true;
	private View selectedView = null;
	private final AppCompatActivity context;
	private final List<Branch> Branches;

	public BranchArrayAdapter(AppCompatActivity context, List<Branch> Branches, boolean markFirst, int colorTextResource) {
		super(context, R.layout.address_item, Branches);
		this.context = context;
		this.Branches = Branches;
		this.first = markFirst;
		this.colorTextResource=colorTextResource;
	}

	public List<Branch> getBranches() {
		return Branches;
	}

	/**
	 * A colour resource id, resolved again on every bind.
	 */
	int colorTextResource;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// reuse views
		ViewHolder holder;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.address_item, parent, false);
			// configure view holder
			holder = new ViewHolder();
			holder.title = (TextView) rowView.findViewById(R.id.address_item_tv);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		
		if (first){
			setSelectedView(rowView);
			first = false;
		}
				
		holder.title.setText(Branches.get(position).getName());
		// From API 23 the colour is resolved against the app theme; older platforms use the
		// overload without a theme.
		if (Build.VERSION.SDK_INT >= 23){
			holder.title.setTextColor(getContext().getResources().getColor(colorTextResource, AppWrapper.getAppWrapper().getTheme()));
		}
		else{
			holder.title.setTextColor(getContext().getResources().getColor(colorTextResource));
		}

		return rowView;
	}

	public View getSelectedView(){
		return selectedView;
	}
	
	public void setSelectedView(View selectedView){
		this.selectedView = selectedView;
	}

	class ViewHolder {
		public TextView title;
	}

}
