/*
 * Pairs a side-panel label with the drawable resource id shown beside it.
 */
package com.evdeto.adapters;

import android.util.Pair;

public class StringToDrawableResourcePair extends Pair<String,Integer> {
	public StringToDrawableResourcePair(String first, Integer second) {
		super(first, second);
	}
}
