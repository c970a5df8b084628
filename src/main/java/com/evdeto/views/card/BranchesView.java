/*
 * Lets the user pick a branch for the card flow, then advances the flow with that branch id.
 * show() opens a full-screen loading dialog and asks BusinessProvider for the branch list. It
 * passes BranchsRunnable to receive the result and DefaultServerExceptionRunnable for server
 * errors. BranchsRunnable advances at once when there are zero or one branches, binds any non-null
 * list to the ListView, and closes the loading dialog. A tap on a list row stores that branch's
 * id, logs its name to analytics and advances.
 */
package com.evdeto.views.card;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.evdeto.adapters.BranchArrayAdapter;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.CardFlowData;
import com.evdeto.data.DataRunnable;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.Branch;
import com.evdeto.provider.BusinessProvider;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

import java.util.List;

public class BranchesView extends BaseView<CardFlowData>{
	private static String TAG = "BranchesView";	
	
	/**
	 * Set only when a non-null list is bound, which is also the only time the item listener is
	 * installed, so onItemClick can rely on it.
	 */
	private ListView branchesListView = null;
	
	public BranchesView(BaseFlipperView<CardFlowData> father,
			BaseActivityAnalytics context) {
		super(father, context);
		init(R.layout.branch_chooser);
		
	}

	@Override
	public boolean isSettingsActive() {
		return false;
	}
	@Override
	public void onAppear()
	{
		Tools.Log(TAG,"onAppear()");
		super.onAppear();
		GuiUtils.ShowBack(getContext(),R.id.header_ref,R.color.HIWBack,R.color.HIWBackBG);	
		getCurrent().setBackgroundColor(getCurrent().getResources().getColor(R.color.NotCardBG));
		
		GuiUtils.HideFooter(getContext());
	}
	
	@Override 
	public void show(CardFlowData data)
	{
		super.show(data);
		View rl = getCurrent();
		setFlowData(data);
		TextView tv = (TextView)rl.findViewById(R.id.branch_chooser_title).findViewById(R.id.title_tv_text); 
		tv.setText(getContext().getResources().getString(R.string.branch_chooser_title));
		tv.setVisibility(View.VISIBLE);
		
		// Loading dialog keyed by this class's simple name. BranchsRunnable cancels it in both
		// onRun and onRunNull.
		FullScreenDialogLoading pd = FullScreenDialogLoading.getInstance(getContext(), getClass().getSimpleName());
		pd.show();
		
		BusinessProvider.getInstance().loadBranches(
				getContext(), new BranchsRunnable(pd) , 
				new DefaultServerExceptionRunnable(getContext(),pd,true,TAG+" show"));

	}
	
	class BranchsRunnable extends DataRunnable<List<Branch>>
	{
		private FullScreenDialogLoading pd;
		
		public BranchsRunnable(FullScreenDialogLoading pd) {
			this.pd = pd;
		}		
	
		@Override
		public void onRun() {
			List<Branch> branches = getData();
			// An empty or missing list lets the flow continue with a null branch id, and a single
			// branch is chosen without a tap.
			if(branches == null || branches.size() == 0)
			{
				String branchSelectedId = null;
				getFlowData().setBranchId(branchSelectedId);
				getContainer().showNext(getFlowData());
			}
			else if(branches.size() == 1)
			{
				String branchSelectedId = branches.get(0).getId();
				getFlowData().setBranchId(branchSelectedId);
				getContainer().showNext(getFlowData());
			}
			
			View rl = getCurrent();
		
			TextView tv = (TextView)rl.findViewById(R.id.branch_chooser_title).findViewById(R.id.title_tv_text); 
			tv.setText(getContext().getResources().getString(R.string.branch_chooser_title));
			tv.setTextColor(getContext().getResources().getColor(R.color.AmountTitle));	
			rl.findViewById(R.id.branch_chooser_title).findViewById(R.id.title_view_left).setBackgroundColor(getCurrent().getResources().getColor(R.color.AmountTitleLine));
			rl.findViewById(R.id.branch_chooser_title).findViewById(R.id.title_view_right).setBackgroundColor(getCurrent().getResources().getColor(R.color.AmountTitleLine));
			tv.setVisibility(View.VISIBLE);

			ListView lv = (ListView)rl.findViewById(R.id.branch_chooser_lv);
			if (branches != null)
			{
				branchesListView = lv;
				lv.setAdapter(new BranchArrayAdapter(getContext(),branches,true,R.color.BranchesText));
				lv.setOnItemClickListener(new BranchOnItemClickListener());
			}
				
			// Cancelled on every onRun path, including the ones that have already advanced the
			// flow.
			pd.cancel();
		}
		@Override
		public void onRunNull() {
			// Closes the loading dialog before showing the no-connection popup.
			pd.cancel();
			NoConnectionPopup.getInstance().showNoConnectionPopup(getContext(), TAG);
		}
		
	}
	
	class BranchOnItemClickListener implements OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			//First of all - cancel the click listener - so it won't work twice
			branchesListView.setOnItemClickListener(null);
			
			// The row position indexes the adapter's branch list, so position 2 picks the third
			// branch handed to BranchArrayAdapter.
			String branchSelectedId = ((Branch) ((BranchArrayAdapter)parent.getAdapter()).getBranches().get(position)).getId();
			
			
			getFlowData().setBranchId(branchSelectedId);
			
			getContext().analyticsEvent("OpenCard", "OpenCard", "BranchesPickerView", "Branch Chosen-"+((Branch) ((BranchArrayAdapter)parent.getAdapter()).getBranches().get(position)).getName(), 0L);
			
			getContainer().showNext(getFlowData());
			
		}
	}
}
