/*
 * Runs the map tab as a flipper of map screens. Construction sets the switch animation, passes
 * MapGeneralView and MapSearchView to addViewClass and shows an empty MapFlowData. show(data)
 * hides the header and recolours the background when the NewDesign flag is set, marks the maps
 * tab, and adds a MapGeneralView if none is held, before handing off to the base class.
 */
package com.evdeto.views.map;

import android.content.Context;
import android.util.AttributeSet;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.MapFlowData;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.StackFlipperView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

public class MapFlipperView extends BaseFlipperView<MapFlowData> {
	
	private static String TAG = MapFlipperView.class.getSimpleName();
	
	private MapGeneralView viewMap = null;


	public MapFlipperView(Context context, AttributeSet attrs, BaseActivityAnalytics activity, StackFlipperView container) {
		
		super(context, attrs, activity, container);
		init();
	}
	
	public MapFlipperView(Context context, BaseActivityAnalytics activity, StackFlipperView container) {
		super(context, activity, container);
		init();
	}
	
	@Override
	public void show(MapFlowData inflowdata) {
		if (getResources().getBoolean(R.bool.NewDesign)) {
			GuiUtils.hideHeader(getActivity(),R.id.header_ref);
			GuiUtils.setColorBGToMain(getActivity(), R.id.main_rl,R.color.MapBG);
		}
		GuiUtils.MarkCurrent((MainActivity) getActivity(), MainActivityTabs.MAPS_TAB);
		// The view is also rebuilt when the base class's views list is empty, even if viewMap is
		// still set, so the base show always has a page to display.
		if (viewMap == null  || views.size() == 0) {
			viewMap = new MapGeneralView(this, getActivity());
			addView(viewMap);
		} 
		super.show(inflowdata);
		initViews();
	}
	
	@Override
	public void showNext(MapFlowData inflowdata) {
		// The animation is set again before each move, so every transition uses R.anim.switcher.
		setInAnimation(getContext(),R.anim.switcher);
		setOutAnimation(getContext(), R.anim.switcher);
		super.showNext(inflowdata);
	}
	
	@Override
	public void showPrevious(MapFlowData inflowdata) {
		setInAnimation(getContext(),R.anim.switcher);
		setOutAnimation(getContext(), R.anim.switcher);
		super.showPrevious(inflowdata);
	}

	@Override
	public void finishWork() {
	}

	
	public void init(){
		setInAnimation(getContext(),R.anim.switcher);
		setOutAnimation(getContext(), R.anim.switcher);
		addViewClass(MapGeneralView.class);
		addViewClass(MapSearchView.class);
		// Calling show() here means the general map view is created and loaded while the flipper
		// is still being constructed.
		show();
	}

	@Override
	public void show() {
		show(new MapFlowData());
	}

	@Override
	public void onBackground() {
		Tools.Log(TAG , "onBackground");
		initViews();
	}

}
