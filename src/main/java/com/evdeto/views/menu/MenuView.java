/*
 * Shows menus as an expandable list whose groups are categories and whose children are item rates
 * fetched one category at a time. show() starts an asynchronous load of menus and categories
 * through MenuProvider, guarded by a tag on the list view. MenuAndCategoriesRunnable turns the
 * result into a flat category list headed by a placeholder, installs a MenuPanelAdapter, pinned
 * header and click listener, then clicks group 1 itself. A group click either fetches that
 * category's items for the current user and then expands it, or collapses it. While a group
 * expands, the adapter's duringExpandable flag stays set for a time that grows with the child
 * count.
 */
package com.evdeto.views.menu;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdeto.adapters.MenuPanelAdapter;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.FlowData;
import com.evdeto.data.MenuData;
import com.evdeto.design.MenuListView;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.exception.MenuServerExceptionRunnable;
import com.evdeto.model.menu.Menu;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.model.menu.MenuItemRate;
import com.evdeto.provider.MenuProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuView extends BaseView<FlowData> {

	private static String TAG = "MenuView";

	/**
	 * Inflates menu2_main once, at construction; show() and the runnables later look up
	 * menu2_main_elv in getCurrent(), so that layout must contain that id.
	 */
	public MenuView(BaseFlipperView<FlowData> father, BaseActivityAnalytics context) {
		super(father, context);
		init(R.layout.menu2_main);
	}
	
	@Override
	public void onAppear() {
		Tools.Log(TAG, "onAppear()");
		super.onAppear();
		// Runs on every appearance; the cast requires the context to be a MainActivity, or a
		// ClassCastException is thrown.
		GuiUtils.ShowSettings(getContext(), R.id.header_ref, R.color.CardSettings); 
		GuiUtils.ShowFooter((MainActivity) getContext(), MainActivityTabs.MENU_TAB);
	}

	@Override
	public void show(FlowData data) {
		super.show(data);
		MenuListView elv = (MenuListView)getCurrent().findViewById(R.id.menu2_main_elv);
		// The tag is null before any load, true once a load has started, and false after a load
		// that returned no menus.
		Boolean state = (Boolean)elv.getTag(R.string.menu_state);
		Tools.Log(TAG, "show    state:" + state + " "+ elv.getExpandableListAdapter());
		// The tag is set before the async load starts, so repeated show() calls never start a
		// second load. If the load yields no menus, the adapter stays null and the tag is
		// cleared, so a later show() retries.
		if(elv.getExpandableListAdapter() == null && (state == null || state  == false)){
			elv.setTag(R.string.menu_state, true);
        	// A successful load reaches MenuAndCategoriesRunnable. Server errors go to
        	// MenuServerExceptionRunnable, which is also handed the list view.
        	MenuProvider.getInstance().loadMenuAndCategories(getContext(),new MenuAndCategoriesRunnable(),
        			new MenuServerExceptionRunnable(getContext(), null, true, elv, TAG+" show"));	
			
		}
	}
	
	/**
	 * Callback for loadCategoryItemsRatesForUser. It receives one category's item rates, adds them
	 * to the adapter, then scrolls to the group and expands it. The fields capture the category,
	 * adapter, list and position at click time.
	 */
	class ItemsForCategoryRunnableForUser extends DataRunnable<ArrayList<MenuItemRate>>{

		private String categoryId;
		private MenuPanelAdapter mpa;
		private ExpandableListView parent;
		private int groupPosition;

		public ItemsForCategoryRunnableForUser(String categoryId, MenuPanelAdapter mpa, ExpandableListView parent, int groupPosition) {
			this.categoryId = categoryId;
			this.mpa = mpa;
			this.parent = parent;
			this.groupPosition = groupPosition;
		}

		@Override
		public void onRun() {
			ArrayList<MenuItemRate> items = getData();
			mpa.addItemsToCategory(categoryId,items);
			Tools.Log("setOnGroupClickListener", "groupPosition:" + groupPosition);
			Tools.Log("setOnGroupClickListener", "parent.getFirstVisiblePosition():" + parent.getFirstVisiblePosition());
			
			// diffToTop is only logged; nothing else reads it.
			int diffToTop = groupPosition-parent.getFirstVisiblePosition();
			Tools.Log("setOnGroupClickListener", "diffToTop:" + diffToTop);
			// Offset is half the sub-header minimum height plus 40 px, scrolled over 120 ms; with
			// a 100 px minimum height the group lands 50 + 40 = 90 px from the top.
			parent.smoothScrollToPositionFromTop(groupPosition, getContext().getResources().getDimensionPixelSize(R.dimen.menu_sub_header_min_height)/2+40, 120);
	
			// The expand waits 50 ms so it follows the scroll. duringExpandable is set before
			// expandGroup so the adapter sees the flag while children are added.
			parent.postDelayed(new Runnable() {
				@Override
				@SuppressLint("NewApi")
				public void run() {
					mpa.duringExpandable = true;
					// The two-argument expandGroup(int, boolean) exists from API 14, and false
					// turns off its animation; older versions fall back to the one-argument form.
					if(Build.VERSION.SDK_INT>=14) {
						parent.expandGroup(groupPosition, false);
					} else {
						parent.expandGroup(groupPosition);
					}

					// Scrolls again after expanding, because the new child rows shift the layout.
					parent.smoothScrollToPositionFromTop(groupPosition, getContext().getResources().getDimensionPixelSize(R.dimen.menu_sub_header_min_height)/2+40, 120);

				}
			}, 50);	
			
			// clear the expanding flag once the expand animation of all children is over
			parent.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Example of the delay: with time_to_expand_menu_item_ms at 30 and 5 children,
					// the flag clears 50 + 150 = 200 ms after onRun.
					mpa.duringExpandable = false;
				}
			}, 50 + getContext().getResources().getInteger(R.integer.time_to_expand_menu_item_ms)*mpa.getChildrenCount(groupPosition));	
		}
		@Override  
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(),TAG);
		}
		
	}
	
	/**
	 * Same scroll-then-expand flow, but it takes a whole MenuData and picks this category's list
	 * from categoryIdToItemsRates. It scrolls without the extra 40 px and expands after 150 ms.
	 * The flag-clearing delay is time per child times child count, counted from onRun.
	 */
	class ItemsForCategoryRunnable extends DataRunnable<MenuData>{

		private String categoryId;
		private MenuPanelAdapter mpa;
		private ExpandableListView parent;
		private int groupPosition;

		public ItemsForCategoryRunnable(String categoryId, MenuPanelAdapter mpa, ExpandableListView parent, int groupPosition) {
			this.categoryId = categoryId;
			this.mpa = mpa;
			this.parent = parent;
			this.groupPosition = groupPosition;
		}

		@Override
		public void onRun() {
			MenuData md = getData();
			// If categoryId has no entry, items is null and is passed to the adapter as is.
			ArrayList<MenuItemRate> items = md.categoryIdToItemsRates.get(categoryId);
			mpa.addItemsToCategory(categoryId,items);
			Tools.Log("setOnGroupClickListener", "groupPosition:" + groupPosition);
			Tools.Log("setOnGroupClickListener", "parent.getFirstVisiblePosition():" + parent.getFirstVisiblePosition());
			
			int diffToTop = groupPosition-parent.getFirstVisiblePosition();
			Tools.Log("setOnGroupClickListener", "diffToTop:" + diffToTop);
			parent.smoothScrollToPositionFromTop(groupPosition, getContext().getResources().getDimensionPixelSize(R.dimen.menu_sub_header_min_height)/2, 120);
	
			parent.postDelayed(new Runnable() {
				@Override
				@SuppressLint("NewApi")
				public void run() {
					mpa.duringExpandable = true;
					if(Build.VERSION.SDK_INT>=14) {
						parent.expandGroup(groupPosition, false);
					} else {
						parent.expandGroup(groupPosition);
					}

					parent.smoothScrollToPositionFromTop(groupPosition, getContext().getResources().getDimensionPixelSize(R.dimen.menu_sub_header_min_height)/2, 120);

				}
			}, 150);	
			
			parent.postDelayed(new Runnable() {
				@Override
				public void run() {
					mpa.duringExpandable = false;
				}
			}, getContext().getResources().getInteger(R.integer.time_to_expand_menu_item_ms)*mpa.getChildrenCount(groupPosition));	
			
		}
		
		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(),TAG);
		}
		
	}
	
	/**
	 * Keeps lastGroupSelection so that opening a group collapses the one opened before. Returning
	 * true marks the click as handled, so the list never toggles the group by itself.
	 */
	class MenuOnGroupClick implements ExpandableListView.OnGroupClickListener{

		int lastGroupSelection = -1;
		MenuPanelAdapter ma;

		public MenuOnGroupClick(MenuPanelAdapter ma) {
			this.ma = ma;
		}

		@Override
		public boolean onGroupClick(final ExpandableListView parent, View v, final int groupPosition, long id) {
			
			boolean shouldExpand = false;
			if(!parent.isGroupExpanded(groupPosition)) {
				shouldExpand = true;
			}

			
			// Every group must be a MenuCategory, or this cast throws.
			String categoryId = ((MenuCategory)parent.getExpandableListAdapter().getGroup(groupPosition)).getId();

			if(shouldExpand) {
				// Expansion is deferred: items are fetched for the current user id, and
				// ItemsForCategoryRunnableForUser expands the group once they arrive. The
				// previously opened group collapses at once.
				MenuProvider.getInstance().loadCategoryItemsRatesForUser(getContext(),
						new ItemsForCategoryRunnableForUser(categoryId,(MenuPanelAdapter)parent.getExpandableListAdapter(),parent,groupPosition),
						categoryId, Tools.getUserId(), new DefaultServerExceptionRunnable(getContext(), null, false, TAG+" onGroupClick"));
				if(lastGroupSelection != -1) {
					parent.collapseGroup(lastGroupSelection);
				}
			} else {
				// Collapse is posted with a 50 ms delay rather than run during the click.
				parent.postDelayed(new Runnable() {
					@Override
					public void run() {
						parent.collapseGroup(groupPosition);

					}
				}, 50);	
				lastGroupSelection = -1;
			}
			// Runs after both branches, so the -1 set on collapse does not last; the field always
			// ends as the clicked group.
			lastGroupSelection = groupPosition;
			return true;
		}

	}
	
	
	/**
	 * Builds the same structure as MenuAndCategoriesRunnable, but it also fills each category's
	 * item list from categoryIdToItemsRates, and below API 21 it selects position 0.
	 */
	class MenuRunnable extends DataRunnable<MenuData>{
		
		@Override
		public void onRun() {
			int countMenu = 0;
			ArrayList<MenuCategory> categories = new ArrayList<MenuCategory>();
			// The placeholder category has id "1" and an empty name. It always sits at list
			// position 0, with an empty item list, and maps to menu 0.
			MenuCategory mmc = new MenuCategory();
			mmc.setId("1");
			mmc.setName("");
			HashMap<String, ArrayList<MenuItemRate>> items = new HashMap<String, ArrayList<MenuItemRate>>();
			items.put(mmc.getId(),new ArrayList<MenuItemRate>());
			// htc maps a category id to its menu index, and stp maps a menu index to that menu's
			// first position in categories. Example: menus A (a1, a2) and B (b1) give categories
			// [placeholder, a1, a2, b1], htc {"1":0, a1:0, a2:0, b1:1} and stp {0:0, 1:3}.
			HashMap<String, Integer> htc = new HashMap<String, Integer>();
			htc.put(mmc.getId(), countMenu);
			HashMap<Integer,Integer> stp = new HashMap<Integer,Integer>();
			stp.put(countMenu,categories.size());
			categories.add(mmc);
			for(Menu m:getData().menus) {
				Tools.Log("MenuBackend", "MenuBackend " + m.getName() + " id:" + m.getId());
				// Menu 0 keeps the entry pointing at the placeholder, position 0, so it is only
				// set for later menus.
				if(countMenu != 0) {
					stp.put(countMenu,categories.size());
				}
				// Each menu id must map to a category list here, and each category to an item list
				// below; a missing entry throws a NullPointerException.
				for(MenuCategory mc:getData().menusIdToCategories.get(m.getId())) {
					Tools.Log("MenuBackend", "\t Category " + mc.getName() + " id:" + mc.getId());
					htc.put(mc.getId(), countMenu);
					categories.add(mc);
					items.put(mc.getId(),getData().categoryIdToItemsRates.get(mc.getId()));
					for(MenuItemRate mi:getData().categoryIdToItemsRates.get(mc.getId())) {
						Tools.Log("MenuBackend", "\t     Item" + mi.getMenuItem().getName() + " id:" + mi.getId());
					}
				}
				countMenu++;
			}
	        MenuListView elv = (MenuListView)getCurrent().findViewById(R.id.menu2_main_elv);
	        MenuPanelAdapter ma = new MenuPanelAdapter(getContext(),categories,items,htc,stp,getData().menus); 
	        View header = LayoutInflater.from(getContext()).inflate(R.layout.menu2_pinnedheader, elv, false);
	        // With no menus, no adapter is set.
	        if(getData().menus.size()>0) {
	        	((TextView) header.findViewById(R.id.title_tv_text)).setText(getData().menus.get(0).getName());
	        	header.findViewById(R.id.title_tv_text).setVisibility(View.VISIBLE);
	        	elv.setAdapter(ma);
	        	ma.setElv(elv);
	        	elv.setPinnedHeaderView(header);
	        	MenuOnGroupClick mogc = new MenuOnGroupClick(ma);
	        	elv.setOnGroupClickListener(mogc);
	        	elv.setOnScrollListener(ma);

	        	if(Build.VERSION.SDK_INT>=21) {
	        		// Selects position 1, the first real category, offset by a third of the
	        		// sub-header height. The cast binds before the division, so 100.5 px becomes
	        		// 100 / 3 = 33.
	        		elv.setSelectionFromTop(1, (int)getContext().getResources().getDimension(R.dimen.menu_sub_header_min_height)/3);
	        	} else {
	        		elv.setSelection(0);
	        	}
	        	elv.setTranscriptMode(ExpandableListView.TRANSCRIPT_MODE_DISABLED);
	        	// A simulated click on group 1 expands the first real category and loads its
	        	// items; group 0 is the placeholder, and the view argument is null.
	        	mogc.onGroupClick(elv, null, 1, 0);
	        	Tools.HideLoading(getCurrent());	        	
	        }
	
			
		}
		@Override
		public void onRunNull() {
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
           	 	
		}
	}
	
	
	class MenuAndCategoriesRunnable extends DataRunnable<MenuData>{
		
		@Override
		public void onRun() {
			initCurrencySign();
			int countMenu = 0;
			ArrayList<MenuCategory> categories = new ArrayList<MenuCategory>();
			MenuCategory mmc = new MenuCategory();
			mmc.setId("1");
			mmc.setName("");
			// Only the placeholder gets an item list here; real categories receive theirs through
			// addItemsToCategory when clicked.
			HashMap<String, ArrayList<MenuItemRate>> items = new HashMap<String, ArrayList<MenuItemRate>>();
			items.put(mmc.getId(),new ArrayList<MenuItemRate>());
			HashMap<String, Integer> htc = new HashMap<String, Integer>();
			htc.put(mmc.getId(), countMenu);
			HashMap<Integer,Integer> stp = new HashMap<Integer,Integer>();
			stp.put(countMenu,categories.size());
			categories.add(mmc);
			for(Menu m:getData().menus) {
				Tools.Log("MenuBackend", "MenuBackend " + m.getName() + " id:" + m.getId());
				if(countMenu != 0) {
					stp.put(countMenu,categories.size());
				}
				// A null menu, a null id or a missing map adds no categories, but countMenu still
				// advances, so stp still records the next position for that menu.
				if(getData().menusIdToCategories != null && m != null && m.getId() != null) {
					for(MenuCategory mc:getData().menusIdToCategories.get(m.getId())) {
						Tools.Log("MenuBackend", "\t Category " + mc.getName() + " id:" + mc.getId());
						htc.put(mc.getId(), countMenu);
						categories.add(mc);
					}
				}
				countMenu++;
			}
	        MenuListView elv = (MenuListView)getCurrent().findViewById(R.id.menu2_main_elv);
	        MenuPanelAdapter ma = new MenuPanelAdapter(getContext(),categories,items,htc,stp,getData().menus); 
	        View header = LayoutInflater.from(getContext()).inflate(R.layout.menu2_pinnedheader, elv, false);
	        // With no menus, no adapter is set; the loading indicator is hidden and the state tag cleared.
	        if(getData().menus.size()>0) {
	        	((TextView) header.findViewById(R.id.title_tv_text)).setText(getData().menus.get(0).getName());
	        	header.findViewById(R.id.title_tv_text).setVisibility(View.VISIBLE);
	        	elv.setAdapter(ma);
	        	ma.setElv(elv);
	        	elv.setPinnedHeaderView(header);
	        	MenuOnGroupClick mogc = new MenuOnGroupClick(ma);
	        	elv.setOnGroupClickListener(mogc);
	        	elv.setOnScrollListener(ma);
	        	
	        	if(Build.VERSION.SDK_INT>=21) {
	        		elv.setSelectionFromTop(1, (int)getContext().getResources().getDimension(R.dimen.menu_sub_header_min_height)/3);
	        	} else {
	        		// Below API 21 this selects position 1, not the 0 used in MenuRunnable.
	        		elv.setSelection(1);
	        	}
	        	elv.setTranscriptMode(ExpandableListView.TRANSCRIPT_MODE_DISABLED);
	        	mogc.onGroupClick(elv, null, 1, 0);
	        	Tools.HideLoading(getCurrent());
	        } else {
	        	Tools.HideLoading(getCurrent());
	        	elv.setTag(R.string.menu_state, false);
	        }
		}
		@Override
		public void onRunNull() {
			// A null result shows the no-connection popup.
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
           	 	
		}
	}

	@Override
	    public void onBackPressed() {
		Tools.Log(TAG,"onBackPressed");
	    	DrawerLayout dl = (DrawerLayout)getContext().findViewById(R.id.main_dl);
	        // The drawer gravity comes from an integer resource; an open drawer is closed first
	        // and the app stays open.
	        if(dl.isDrawerOpen(getResources().getInteger(R.integer.gravity_for_langaugh))) {
	        	dl.closeDrawer(getResources().getInteger(R.integer.gravity_for_langaugh));
	        } else {
	        	// a second back press within two seconds leaves the app
	        	if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
	        		getContext().finish();
	        		// Finishes both the hosting activity and this view.
	        		this.finish();
	        	} else { 
	        		// The toast uses the application-wide context from AppWrapper.
	        		Toast.makeText(AppWrapper.getAppWrapper(), "Press back again to leave", Toast.LENGTH_SHORT).show();
	        		mBackPressed = System.currentTimeMillis();
	        	}
	        }
	    } 
}
