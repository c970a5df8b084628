/*
 * Lists menu data load phases as distinct bit values 1, 2, 4, 8 and 16, with NONE as 0, so that
 * phases can be combined.
 */
package com.evdeto.whitelabel;

public class MenuDataPhaseMask {
	public static final int NONE = 0;
	
	public static final int LOAD_BRANCHES = 1;
	public static final int LOAD_SERVING_OPTIONS = 2;
	public static final int LOAD_MENUS_AND_CATEGORIES = 4;
	public static final int LOAD_ITEMS = 8;
	public static final int LOAD_DELAYED_SERVING_OPTIONS = 16;
}
