/*
 * Lets the user pick a phone contact, or type a number, as the recipient of a coupon share.
 * updateView checks the READ_CONTACTS permission. When it is granted, updateView starts
 * LoadContacts, which reads and sorts the phone contacts off the main thread. Its onPostExecute
 * then stores the contacts, fills afterFilter, and wires up the list, the search box and the click
 * handlers. Each keystroke in the search box reruns filterContacts, which refills afterFilter in
 * place and notifies the adapter. A tapped contact, or a typed number wrapped in a
 * ContactForDisplay, is written to the shared CouponsTabData before the coupons tab moves to inner
 * page 3.
 */
package com.evdeto.views.tabs.fragments.coupons;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evdeto.adapters.ContactForDisplay;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.design.EditTextFont;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.dialog.FullScreenEditTextDailog;
import com.evdeto.permissions.PermissionDialogST;
import com.evdeto.permissions.PermissionsManager;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.fragments.data.CouponsTabData;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CouponsShareChooseFragment extends FragmentWTab {
	/**
	 * Created in onPostExecute over afterFilter, so it stays null until the first load finishes.
	 */
	private ContactSimpleAdapter adapter;
	/**
	 * Full sorted list from the last load. filterContacts rewrites each entry's pass-filter flag
	 * on every call.
	 */
	private ArrayList<ContactForDisplay> contacts;
	/**
	 * The adapter's backing list. filterContacts clears and refills this same instance and never
	 * replaces it, because the ArrayAdapter keeps the reference it was built with.
	 */
	private List<ContactForDisplay> afterFilter;
	/**
	 * Set to true when READ_CONTACTS is refused. After that, updateView neither loads contacts nor
	 * shows the permission dialog again.
	 */
	private boolean permissionDeny;
	
	public static String getName()
	{
		
		return AppWrapper.getAppWrapper().getResources().getString(R.string.coupons_tab_title);
	}

	/**
	 * The chosen recipient is written into this app-wide coupons state.
	 */
	private CouponsTabData getCouponsTabData()
	{
		return AppWrapper.getAppWrapper().getCouponsTabData();
	}
	
	public CouponsShareChooseFragment()
    {
        super();
    }

	public static CouponsShareChooseFragment newInstance()
	{
		CouponsShareChooseFragment fragmentFirst = new CouponsShareChooseFragment();
		fragmentFirst.hideHeaderState = true;
		return fragmentFirst;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}
	

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.coupon_share_contact_chooser, container, false);
		return view;
	}

	@Override
	public void updateView() {
        if(isAdded() && getView() != null)
        {
        	GuiUtils.hideHeaderBG(getView(), R.id.header_ref_contact_share);
            GuiUtils.hideHeaderIcon(getView(), R.id.header_ref_contact_share);
            GuiUtils.ShowBack((BaseActivityAnalytics)getActivity(), getView(), R.id.header_ref_contact_share, R.color.Grey, android.R.color.transparent);
            // Once permission is denied, only the manual number entry is set up.
            if(!permissionDeny)
            {
	            if (PermissionsManager.getInstance().isPermissionGranted(getActivity(), Manifest.permission.READ_CONTACTS)) {
	            	// Shows the loading dialog before the task starts. The task's onPostExecute
	            	// cancels it whether or not the view still exists.
	            	FullScreenDialogLoading.getInstance((BaseActivityAnalytics) getActivity(), getClass().getSimpleName() + "::updateView").show();
	    			new LoadContacts().execute();
	            }
	            else {
	            	// Without the permission, the explanation dialog is shown.
	            	// onRequestPermissionsResult later records the outcome and calls updateView
	            	// again.
	            	PermissionDialogST.getInstance().displayPermissionDialog(Manifest.permission.READ_CONTACTS, (BaseActivityAnalytics)getActivity(), getActivity().findViewById(R.id.tab_main_home), R.string.permission_explain_read_contact_gift);
	            }
            }
            
			// The click listener is reattached on every updateView, and each click replaces the
			// previous one.
			View enterManual = getView().findViewById(R.id.coupon_share_contact_chooser_phone_number_enter);
				enterManual.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FullScreenEditTextDailog dialog = new FullScreenEditTextDailog((AppCompatActivity) getActivity(), R.style.PauseDialog, R.layout.full_screen_dialog_et, 3, getResources().getString(R.string.coupon_select_manual_hint));
					// The dialog's result is read when it is cancelled. Only after OK does the
					// typed text become both the name and the phone number of a new contact.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if(((FullScreenEditTextDailog) dialog).isOKClicked())
							{
								ContactForDisplay cfd = new ContactForDisplay(((FullScreenEditTextDailog) dialog).getTextForDialog(), ((FullScreenEditTextDailog) dialog).getTextForDialog());
								getCouponsTabData().setContactForDisplay(cfd);
								GuiUtils.hideKeyboard((AppCompatActivity) getActivity());
								((HomeActivity)getActivity()).updateTabToInner(TabType.COUPONS, 3);
							}
						}
					});
					dialog.show();
					GuiUtils.showKeyboard(CouponsShareChooseFragment.this.getContext());
				}
			});
			
			// Keeps the search field from starting focused. Its focus listener, added after
			// loading, hides the headers while the field has focus.
			getView().findViewById(R.id.coupon_share_contact_chooser_et).clearFocus();
			getView().findViewById(R.id.coupon_share_contact_chooser_et).setSelected(false);

        }
	}
	
	/**
	 * Does nothing until contacts has loaded. The name is matched case-insensitively but the phone
	 * number is matched as a plain substring. For example, "ann" matches "Joanne", while "054-1"
	 * does not match "0541234567". An empty string marks every contact as passing.
	 */
	private void filterContacts(String s)
	{
		if(contacts != null)
		{
			if(!Tools.isStringEmpty(s))
			{		
				for(ContactForDisplay cfd : contacts)
				{
					if(cfd.getName().toLowerCase().contains(s.toLowerCase()) || cfd.getPhoneNumber().contains(s))
					{
						cfd.setPassFilter(true);
					}
					else
					{
						cfd.setPassFilter(false);
					}
				}
			}
			else
			{
				for(ContactForDisplay cfd : contacts)
				{
					cfd.setPassFilter(true);
				}
			}
			
			if(afterFilter == null)
			{
				afterFilter = new ArrayList<ContactForDisplay>();
			}
			afterFilter.clear();
			for(ContactForDisplay cfd : contacts)
			{
				if(cfd.isPassFilter())
				{
					// Adds new objects built from the name and phone number only. The items shown
					// and tapped are therefore separate from the entries in contacts.
					afterFilter.add(new ContactForDisplay(cfd.getName(), cfd.getPhoneNumber()));
				}
			}
			// On the first call from onPostExecute the adapter does not exist yet, because it is
			// created right after the call.
			if(adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
    public boolean onBackPressed()
    {
			// The first back press only clears focus from the search field. A second press returns
			// the coupons tab to page 0. Both paths return false.
			EditTextFont et = (EditTextFont) getView().findViewById(R.id.coupon_share_contact_chooser_et);
			if(et != null && et.hasFocus())
			{
				et.clearFocus();
			}
			else
			{
				((HomeActivity) getActivity()).updateTabToInner(TabType.COUPONS, 0);
			}
        	return false;
    }
	
	/**
	 * Adds up the measured row heights and stops once the total passes the screen height, then
	 * sets that height on the list. For example, with 100px rows on a 1920px screen, the loop
	 * stops after 20 rows at 2000.
	 */
	public void setListViewHeightBasedOnChildren(final ListView listView) 
	{
	    ListAdapter listAdapter = listView.getAdapter(); 
	    if (listAdapter == null) {
	        // pre-condition
	        return;
	    }
	    int totalHeight = 0;
	    int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
	    

	    Display display = getActivity().getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    int screenHeight = size.y;
	    // Uses 200 when the display reports a height of zero or less.
	    if(screenHeight <= 0)
	    {
	    	screenHeight = 200;
	    }
	    
	    View view = null;
	    for (int i = 0; i < listAdapter.getCount(); i++) 
	    {
	        // The previous row is passed back as convertView. Because ContactSimpleAdapter returns
	        // a non-null convertView, one view is reused for every row, so the layout params set
	        // for row 0 stay in place.
	        view = listAdapter.getView(i, view, listView);
	        if (i == 0) 
	        {
	        	view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
	        }
	        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
	        totalHeight += view.getMeasuredHeight();
	        if(totalHeight > screenHeight)
	        {
	        	break;
	        }
	    }
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // Dividers are counted for every item, even when the loop stopped early. With 50 items and
	    // 1px dividers, the height is 2000 + 49.
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	    listView.setLayoutParams(params);        
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Tools.Log("ContactSimpleAdapter", "onRequestPermissionsResult requestCode:" + requestCode);
		// Only the contacts request code is handled. An empty grantResults array, which means the
		// request was cancelled, counts as a denial.
		switch (requestCode) {
			case PermissionsManager.PERMISSION_READ_CONTACT_CODE: {
            	PermissionDialogST.getInstance().hidePermissionDialog(requestCode, (BaseActivityAnalytics)getActivity());
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) 	{
					permissionDeny = false; 				
				}
				else
				{
					permissionDeny = true;
				}
				// Rerunning updateView starts the load after a grant. After a denial the list
				// stays empty and only manual entry is wired up.
				updateView();
			}

			break;
		}
	}
	
	class LoadContacts extends AsyncTask<Void, Void, ArrayList<ContactForDisplay>>
	{

		@Override
		protected void onPreExecute() 
		{
			Tools.Log("LoadContacts", "onPreExecute");
			// Casts the context to AppCompatActivity, so it needs the fragment to be attached to
			// one.
			FullScreenDialogLoading.getInstance((AppCompatActivity) getContext(), "CouponsShareChooseFragment::LoadContacts::onPreExecute").show();


		}

		@Override
		protected ArrayList<ContactForDisplay> doInBackground(Void... params) {
			// slightly more favorable than background priority
			android.os.Process.setThreadPriority(9);
			Tools.Log("LoadContacts", "doInBackground");
			ArrayList<ContactForDisplay> contactsFull = new ArrayList<ContactForDisplay>(); 
			// Queries every phone data row with all columns. A contact with several numbers
			// therefore produces one entry per number.
			Cursor phones = CouponsShareChooseFragment.this.getContext().getContentResolver().query
					(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
			while (phones.moveToNext())
			{
			  String name=phones.getString(phones.getColumnIndex("display_name"));
			  String phoneNumber = phones.getString(phones.getColumnIndex("data1"));
			  ContactForDisplay cfd = new ContactForDisplay(name, phoneNumber);
			  cfd.setPassFilter(true);
			  contactsFull.add(cfd);
			}
			phones.close();
		  	// Uses ContactForDisplay's own Comparable ordering.
		  	Collections.sort(contactsFull);
		  	return contactsFull;
		}
		
		@Override
		protected void onPostExecute(ArrayList<ContactForDisplay> result) 
		{
			super.onPostExecute(result);
			Tools.Log("LoadContacts", "onPostExecute");
		  	CouponsShareChooseFragment.this.contacts = result;
			// Marks every contact as passing and fills afterFilter before the adapter is built
			// over it.
			CouponsShareChooseFragment.this.filterContacts("");
			// If the view is gone by the time loading ends, the contacts are kept but nothing is
			// wired up, and only the loading dialog is dismissed.
			if(CouponsShareChooseFragment.this.getView() == null)
			{
				if(getActivity() != null)
				{
					FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), getClass().getSimpleName()).cancel();
				}
				return;
			}
			adapter = new ContactSimpleAdapter(CouponsShareChooseFragment.this.getContext(), R.layout.coupon_share_contact_chooser_item, CouponsShareChooseFragment.this.afterFilter);

			ListView lv = (ListView)CouponsShareChooseFragment.this.getView().findViewById(R.id.coupon_share_contact_chooser_lv);
			EditTextFont et = (EditTextFont)CouponsShareChooseFragment.this.getView().findViewById(R.id.coupon_share_contact_chooser_et);
			final View ivSearch = CouponsShareChooseFragment.this.getView().findViewById(R.id.coupon_share_contact_chooser_searchicon);
			// While the search field has focus, the header container is hidden and the search icon
			// is made invisible. Both come back when focus leaves.
			et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					View ivSearch = getView().findViewById(R.id.coupon_share_contact_chooser_searchicon);
					if (hasFocus)
					{
						getView().findViewById(R.id.coupon_share_contact_chooser_headers_container).setVisibility(View.GONE);
						ivSearch.setVisibility(View.INVISIBLE);
					}
					else
					{
						getView().findViewById(R.id.coupon_share_contact_chooser_headers_container).setVisibility(View.VISIBLE);
						ivSearch.setVisibility(View.VISIBLE);
					}
				}
			});
			// Only onTextChanged does work. It refilters on every edit, including deletions back
			// to an empty string, which restores the full list.
			et.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{
					CouponsShareChooseFragment.this.filterContacts(s.toString());
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					
				}
			});
			
			lv.setAdapter(CouponsShareChooseFragment.this.adapter);
	       lv.setOnItemClickListener(new ListView.OnItemClickListener() {

	    	     @Override
	    	     public void onItemClick(AdapterView<?> parent, View view,
	    	       int position, long id) {
	    	         
	    	    	 // getItemAtPosition returns the copy held in afterFilter, not the original
	    	    	 // entry in contacts.
	    	    	 CouponsShareChooseFragment.this.getCouponsTabData().setContactForDisplay((ContactForDisplay) parent.getItemAtPosition(position));
		    		 GuiUtils.hideKeyboard((AppCompatActivity) getActivity());
		    		 ((HomeActivity)getActivity()).updateTabToInner(TabType.COUPONS, 3);
	    		
	    	     }
	    	}); 
	       
	       // The height is computed before the footer is added, so the footer does not count
	       // toward it.
	       CouponsShareChooseFragment.this.setListViewHeightBasedOnChildren(lv);
	       
		    Display display = CouponsShareChooseFragment.this.getActivity().getWindowManager().getDefaultDisplay();
		    Point size = new Point();
		    display.getSize(size);
		    int screenHeight = size.y;
		    View v = new View(CouponsShareChooseFragment.this.getContext());
		    // A blank, non-selectable footer as tall as the screen, width -1 (MATCH_PARENT), gives
		    // extra scroll space below the last contact.
		    v.setLayoutParams(new AbsListView.LayoutParams(-1, screenHeight));
		    lv.addFooterView(v, null, false);

			FullScreenDialogLoading.getInstance((AppCompatActivity) getActivity(), getClass().getSimpleName()).cancel();
		}
	
		
	}

	/**
	 * Recycles rows through a ViewHolder stored in each row's tag. Only rows inflated here carry
	 * that tag.
	 */
	class ContactSimpleAdapter extends ArrayAdapter<ContactForDisplay> {
		    public ContactSimpleAdapter( 
		               Context context, int viewResourceId,
		               List<ContactForDisplay> objects) { 
		          super(context, viewResourceId, objects);
		    } 
		       
		    @Override
		    public View getView(int position, View convertView, ViewGroup 
		                 parent) { 
		       View row = null;

		       if(convertView != null) { 
		            row = convertView;
		       }else {
		            LayoutInflater inflater = ((AppCompatActivity) getContext()).getLayoutInflater();
		            row = inflater.inflate(R.layout.coupon_share_contact_chooser_item, parent, false);
		            ViewHolder viewHolder = new ViewHolder();
		            viewHolder.name = (TextViewFont) row.findViewById(R.id.coupon_share_contact_chooser_item_name_tv);
		            viewHolder.phone = (TextViewFont) row.findViewById(R.id.coupon_share_contact_chooser_item_phone_tv);
		            row.setTag(viewHolder);
		       } 
		        ViewHolder holder = (ViewHolder) row.getTag();
		        holder.name.setText(getItem(position).getName());
		        // Puts the phone number in parentheses, for example "(123)".
		        holder.phone.setText(String.format("(%s)", getItem(position).getPhoneNumber()));
		       
		       return row;
		    }
		    
		    class ViewHolder{
		        public TextViewFont name;
		        public TextViewFont phone;
		    }
	}


	/**
	 * Returns the coupons tab to inner page 0, the same target as onBackPressed.
	 */
	class BackToHomeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			((HomeActivity) getActivity()).updateTabToInner(TabType.COUPONS, 0);
		}
		

	}
}
