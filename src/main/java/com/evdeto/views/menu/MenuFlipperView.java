/*
 * Hosts the menu screen inside a stack of flipper views. init sets the switch animations and
 * registers MenuView. show prepares the header, marks the menu tab, and creates a MenuView when
 * none is held or the base view list is empty. It then delegates to the base show before calling
 * initViews.
 */
package com.evdeto.views.menu;

import android.content.Context;
import android.util.AttributeSet;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.data.FlowData;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.StackFlipperView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.MainActivity;
import com.evdeto.whitelabel.R;

public class MenuFlipperView extends BaseFlipperView<FlowData> {
    private MenuView viewMenu = null; 
	
	public MenuFlipperView(Context context, AttributeSet attrs,
			BaseActivityAnalytics activity,
			StackFlipperView container) {
		super(context, attrs, activity,container);
		init();
	}

	public MenuFlipperView(Context context, BaseActivityAnalytics activity,
			StackFlipperView container) {
		super(context, activity, container);
		init();
	}

	@Override
    public void show(FlowData flowData) {
        super.preShow();

        // When the NewDesign flag is set, the shared header is hidden and the main layout takes
        // the menu background color.
        if (getResources().getBoolean(R.bool.NewDesign) == true){
            GuiUtils.hideHeader(getActivity(), R.id.header_ref);
            GuiUtils.setColorBGToMain(getActivity(), R.id.main_rl, R.color.MenuBG);
        }

        MainActivity activity = (MainActivity) getActivity();
        GuiUtils.MarkCurrent(activity, MainActivityTabs.MENU_TAB);
		// The menu is rebuilt when it was never created or the view list has been emptied, so the
		// base show has a view to display.
		if (viewMenu == null || views.size() == 0){
			viewMenu = new MenuView(this, getActivity());
			this.addView(viewMenu);
		}
		
		super.show(flowData);
		initViews();
	}

	@Override
	public void showNext(FlowData flowData) {
		super.showNext(flowData);
	}

	@Override
	public void showPrevious(FlowData flowData) {
		super.showPrevious(flowData);
	}

	public void init() {
		 this.setInAnimation(getContext(), R.anim.switcher);
	     this.setOutAnimation(getContext(), R.anim.switcher);
      
	     this.addViewClass(MenuView.class);
	}

	@Override
	public void show() {
		// The no-argument show starts with a fresh, empty FlowData.
		this.show(new FlowData());
	}
	
	@Override
	public void finishWork() {
		
	}

}
