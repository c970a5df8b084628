package com.evdeto.design;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The gift card contact list: a plain ListView that shows a SectionedBaseAdapter (ContactAdapter),
 * whose letter headers are rows of the list.
 */
public class ContactListView extends ListView {

	public ContactListView(Context context) {
		super(context);
	}

	public ContactListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContactListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
