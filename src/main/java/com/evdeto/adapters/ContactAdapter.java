/*
 * Feeds a sectioned contact list in which each section is an uppercase initial letter.
 * initSections walks the contacts once and records, for each letter, its first index in the list
 * and how many named, filter-passing contacts start with it. Item lookups add the in-section
 * position to that first index. The tables are rebuilt on every notifyDataSetChanged, and rows
 * whose contact fails the filter are collapsed to zero height rather than removed.
 */
package com.evdeto.adapters;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdeto.apptools.Tools;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactAdapter extends SectionedBaseAdapter {

	private static String TAG = ContactAdapter.class.getSimpleName();

	private ArrayList<ContactForDisplay> contacts;
	private ArrayList<Character> sections;
	private HashMap<Character, Integer> countForSections;
	/**
	 * Maps a letter to the index in contacts of the first contact with that initial.
	 */
	private HashMap<Character, Integer> postionForSections;

	private AppCompatActivity context;

	public ContactAdapter(AppCompatActivity context, ArrayList<ContactForDisplay> contancts) {
		this.contacts = contancts;
		this.context = context;
		initSections();
	}

	private void initSections() {
		sections = new ArrayList<Character>();
		countForSections = new HashMap<Character, Integer>();
		postionForSections = new HashMap<Character, Integer>();
		for (ContactForDisplay cfd : contacts) {
			if (!Tools.isStringEmpty(cfd.getName())) {
				if (cfd.isPassFilter()) {
					// Leading spaces are trimmed before the initial is taken, so " bob" falls
					// under 'B'.
					char prefix = Character.toUpperCase(cfd.getName().trim().charAt(0));
					if (!sections.contains(prefix)) {
						// Sections keep the order in which their letters first appear in contacts.
						sections.add(prefix);
						countForSections.put(prefix, 1);
						postionForSections.put(prefix, contacts.indexOf(cfd));
					} else {
						countForSections.put(prefix, countForSections.get(prefix) + 1);
					}
				}
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// The tables are rebuilt before the base refresh so the new counts and offsets are in
		// place when the list asks for them.
		initSections();
		super.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int section, int position) {
		// Relies on a section's contacts sitting consecutively after its first index. For example,
		// with Anna, Amir, Ben the offsets are A=0 and B=2, so section 1 position 0 returns Ben.
		return contacts.get(postionForSections.get(sections.get(section)) + position);
	}

	@Override
	public long getItemId(int section, int position) {
		return 0;
	}

	@Override
	public int getSectionCount() {
		return sections.size();
	}

	@Override
	public int getCountForSection(int section) {
		return countForSections.get((Character)sections.get(section));
	}

	@Override
	public View getItemView(int section, int position, View convertView, ViewGroup parent) {
		Tools.Log(TAG, "getItemView section:" + section + " position:" + position);

		View rowView = convertView;

		// reuse views
		ViewHolder holder;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.giftcard_contact_item, parent, false);
			// configure view holder
			holder = new ViewHolder();
			holder.name = (TextView) rowView.findViewById(R.id.giftcard_contact_item_name);
			holder.phone = (TextView) rowView.findViewById(R.id.giftcard_contact_item_phone);
			// The original heights are saved when the row is inflated so that a row collapsed for
			// a filtered contact can be restored when it is recycled.
			holder.nameHeight = holder.name.getLayoutParams().height;
			holder.phoneHeight = holder.phone.getLayoutParams().height;
			holder.rowHeight = rowView.getLayoutParams().height;
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		int pos = postionForSections.get(sections.get(section)) + position;
		if (contacts.get(pos).isPassFilter()) {
			holder.name.getLayoutParams().height = holder.nameHeight;
			holder.phone.getLayoutParams().height = holder.phoneHeight;
			rowView.getLayoutParams().height = holder.rowHeight;
			holder.name.setText(contacts.get(pos).getName());
			holder.phone.setText(contacts.get(pos).getPhoneNumber());
		} else {
			// Zero heights hide the row while keeping its slot in the section.
			holder.name.getLayoutParams().height = 0;
			holder.phone.getLayoutParams().height = 0;
			rowView.getLayoutParams().height = 0;
		}

		return rowView;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		
		Tools.Log(TAG, "getSectionHeaderView section:" + section);
		View rowView = convertView;

		// reuse views
		ViewHolder holder;
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.giftcard_contact_item, parent, false);
			// configure view holder
			holder = new ViewHolder();
			holder.name = (TextView) rowView.findViewById(R.id.giftcard_contact_item_name);
			holder.phone = (TextView) rowView.findViewById(R.id.giftcard_contact_item_phone);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}

		holder.name.setText(""+sections.get(section));
		holder.phone.setText("");
		// Headers reuse the contact item layout with only the letter shown.
		holder.phone.setVisibility(View.GONE);

		return rowView;
	}

	class ViewHolder {
		public TextView name;
		public TextView phone;
		public int nameHeight;
		public int phoneHeight;
		public int rowHeight;
	}

}
