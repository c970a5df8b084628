/*
 * Keeps two TabLayouts on the same position. Selecting a tab in either one selects the same index
 * in the other. Each selection or reselection shows the triangle_iv marker only in the bottom tab
 * at that index. Both layouts need the same tab count, and every bottom tab needs a custom view
 * containing triangle_iv; otherwise getTabAt or getCustomView returns null.
 */
package com.evdeto.design;

import android.support.design.widget.TabLayout;
import android.view.View;

import com.evdeto.whitelabel.R;

public class TabsCombined {


	private TabLayout topTab, bottomTab;


	
	/**
	 * Selects the position in both layouts. The listeners then fire and update the markers, so the
	 * position must exist in both.
	 */
	public void setCurrentTab(int position){
		topTab.getTabAt(position).select();
		bottomTab.getTabAt(position).select();
	}
	
	public TabsCombined(TabLayout topTab, TabLayout bottomTab) {
		super();
		this.topTab = topTab;
		this.bottomTab = bottomTab;
		
		// Selecting a tab that is already selected triggers onTabReselected, not onTabSelected,
		// which stops the two listeners from calling each other forever. For example, selecting
		// top 2 selects bottom 2, which calls select on top 2 again; that only reaches
		// TopTabSelected.onTabReselected.
		topTab.setOnTabSelectedListener(new TopTabSelected());
		bottomTab.setOnTabSelectedListener(new BottomTabSelected());
	}
	
	
	class TopTabSelected implements TabLayout.OnTabSelectedListener {

		
		
		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			for (int i=0 ; i< bottomTab.getTabCount() ; i++){
				bottomTab.getTabAt(i).getCustomView().findViewById(R.id.triangle_iv).setVisibility(View.INVISIBLE);
			}
			
			// Uses topTab's selected position rather than the tab argument; by the time this
			// callback runs that position is the new one.
			bottomTab.getTabAt(topTab.getSelectedTabPosition()).getCustomView().findViewById(R.id.triangle_iv).setVisibility(View.VISIBLE);
			
			bottomTab.getTabAt(topTab.getSelectedTabPosition()).select();
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
			for (int i=0 ; i< bottomTab.getTabCount() ; i++){
				bottomTab.getTabAt(i).getCustomView().findViewById(R.id.triangle_iv).setVisibility(View.INVISIBLE);
			}
			
			bottomTab.getTabAt(topTab.getSelectedTabPosition()).getCustomView().findViewById(R.id.triangle_iv).setVisibility(View.VISIBLE);

	
		}
		
		

	}



	class BottomTabSelected implements TabLayout.OnTabSelectedListener {



		@Override
		public void onTabSelected(TabLayout.Tab tab) {
			// Mirrors the bottom selection to the top first. The top listener then sees a
			// reselection and redraws the markers, and the same marker update is repeated below.
			topTab.getTabAt(bottomTab.getSelectedTabPosition()).select();
			
			for (int i=0 ; i< bottomTab.getTabCount() ; i++){
				bottomTab.getTabAt(i).getCustomView().findViewById(R.id.triangle_iv).setVisibility(View.INVISIBLE);
			}
			
			bottomTab.getTabAt(bottomTab.getSelectedTabPosition()).getCustomView().findViewById(R.id.triangle_iv).setVisibility(View.VISIBLE);
			
		}

		@Override
		public void onTabUnselected(TabLayout.Tab tab) {
		}

		@Override
		public void onTabReselected(TabLayout.Tab tab) {
			for (int i=0 ; i< bottomTab.getTabCount() ; i++){
				bottomTab.getTabAt(i).getCustomView().findViewById(R.id.triangle_iv).setVisibility(View.INVISIBLE);
			}
			
			bottomTab.getTabAt(bottomTab.getSelectedTabPosition()).getCustomView().findViewById(R.id.triangle_iv).setVisibility(View.VISIBLE);

		}

	}
	
	



}
