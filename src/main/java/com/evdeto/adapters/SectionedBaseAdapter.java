package com.evdeto.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter made of sections, each a header row followed by its item rows. Subclasses give the
 * sections and rows; list positions are mapped onto (section, position in section) here. Headers
 * and items are separate view types, so a recycled row always comes back to the same kind.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

	private static final int HEADER_VIEW_TYPE = 0;
	private static final int ITEM_VIEW_TYPE = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public final int getCount() {
		int count = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			count += getCountForSection(i) + 1;
		}
		return count;
	}

	/**
	 * Returns {section, position in section}; the position is -1 for a section header.
	 */
	private int[] locate(int position) {
		int sectionStart = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			int sectionEnd = sectionStart + getCountForSection(i) + 1;
			if (position < sectionEnd) {
				return new int[] { i, position - sectionStart - 1 };
			}
			sectionStart = sectionEnd;
		}
		return new int[] { -1, -1 };
	}

	@Override
	public final Object getItem(int position) {
		int[] sp = locate(position);
		return sp[1] < 0 ? null : getItem(sp[0], sp[1]);
	}

	@Override
	public final long getItemId(int position) {
		int[] sp = locate(position);
		return sp[1] < 0 ? -1 : getItemId(sp[0], sp[1]);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return locate(position)[1] < 0 ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int[] sp = locate(position);
		if (sp[1] < 0) {
			return getSectionHeaderView(sp[0], convertView, parent);
		}
		return getItemView(sp[0], sp[1], convertView, parent);
	}
}
