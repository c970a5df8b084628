/*
 * Spinner adapter over strings: the closed spinner shows the chosen label with a down-arrow at its
 * left and the given gravity, while the dropdown list hides its first entry. Both paths build rows
 * through getCustomView, which inflates layoutId on every call and fills the text view
 * spinner_item_tv.
 */
package com.evdeto.views.tabs.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdeto.design.TextViewFont;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;

public class EmptyLineSpinnerAdapter extends ArrayAdapter<String> {
	
	private int gravity;
	
    /**
     * The layout used for every row; it must contain a TextViewFont with id spinner_item_tv.
     */
    private int layoutId;
    private Activity context;
	
	public EmptyLineSpinnerAdapter(Activity context, int textViewResourceId,
			ArrayList<String> objects, int gravity) {
		super(context, textViewResourceId, objects);
		
		this.gravity = gravity;
		
		this.context = context;
		this.layoutId = textViewResourceId;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = getCustomView(position, convertView, parent);
                
        TextViewFont label = (TextViewFont) row.findViewById(R.id.spinner_item_tv);  
        // set icon related drawable params
        label.setCompoundDrawablesWithIntrinsicBounds(R.drawable.downarrow, 0, 0, 0);
        label.setGravity(gravity);
        
        return row;
    }

    @Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v = null;
		// Position 0 gets a zero-height view that is GONE, so the first string never appears as a
		// list entry; with "Select", "A", "B", only A and B are listed.
		if (position == 0) {
			// empty view for filling first line of dialog
			TextView tv = new TextView(getContext());
			
			tv.setHeight(0);
            tv.setVisibility(View.GONE);
			
			v = tv;
		} else {
			v = this.getCustomView(position, convertView, parent);
		}
		
		// scroller
		parent.setVerticalScrollBarEnabled(false);
		
		return v;
	}

	public View getCustomView(int position, View convertView, ViewGroup parent) {
		// inflate the layout for the spinner item
		LayoutInflater inflater = context.getLayoutInflater();
		
        // convertView is ignored, so each call creates a new row.
        final View row = inflater.inflate(layoutId, parent, false);
        
        // set data for the view
        TextViewFont label = (TextViewFont) row.findViewById(R.id.spinner_item_tv);
        // getItem returns the string at that position in the list passed to the constructor.
        label.setText(getItem(position));
        
        return row;
    }

}
