/*
 * Shows the user's scan id as a QR code sized to half the screen width. The id is read from app
 * preferences. If it is missing, LoadUserPrefernces fetches the user preferences on the cached
 * thread pool, stores the "familyid" tag value under pref_scanid and calls updateView, which then
 * finds the id and draws it. A loading dialog is shown until an image has been drawn. It is
 * cancelled after drawing or when the fetch yields no id.
 */
package com.evdeto.views.tabs.fragments;

import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.UserBackend;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.UserPreferences;
import com.evdeto.qrcode.QRCodeEncoder;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;
import com.google.zxing.WriterException;

public class ScanFragment extends FragmentWTab
{
	/**
	 * Returns null on a server or session failure; both are only printed.
	 */
	class LoadUserPrefernces extends AsyncTask<Void, Void, UserPreferences>
	{
		@Override
		protected UserPreferences doInBackground(Void... params) {

			try {
				return UserBackend.getPrefernces(Tools.getUserId(), Tools.getBusinessId());
			} catch (ServerException se) {
				se.printStackTrace();
			} catch (UserSessionNotValidException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(UserPreferences userPreferences) {
			super.onPostExecute(userPreferences);

			// Skips all work if the fragment was detached while the fetch ran.
			if(!isAdded())
				return;

			if(userPreferences != null && !Tools.isStringEmpty(userPreferences.getTagValueData("familyid")))
			{
				AppPreferences.setString(getContext(), R.string.pref_scanid,userPreferences.getTagValueData("familyid"));
				updateView();
			}
			else
			{
				FullScreenDialogLoading.getInstance((AppCompatActivity)getActivity(),"").cancel();
			}
		}
	}
	private String scanId;
	/**
	 * Set after the first successful encode and kept by this instance across view recreation, so
	 * later views skip the loading dialog.
	 */
	private boolean imageExist;

	public static String getName() {
		return AppWrapper.getAppWrapper().getResources().getString(R.string.scan_tab_title);
	}

	public static ScanFragment newInstance() {
		ScanFragment f = new ScanFragment();

		f.hideHeaderState = false;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_scan, container, false);

		TextViewFont title = (TextViewFont) view.findViewById(R.id.fragment_scan_title);
		title.setText("Scan your personal "+ getResources().getString(R.string.app_name) + " code:");

		if(!imageExist)
			FullScreenDialogLoading.getInstance((AppCompatActivity)getActivity(),"ScanFragment::onCreateView").show();



		// A stored id is drawn at once; otherwise it is fetched, and the loader's updateView draws
		// it.
		if(!Tools.isStringEmpty(AppPreferences.getString(getContext(), R.string.pref_scanid)))
		{
			scanId = AppPreferences.getString(getContext(), R.string.pref_scanid);
			createFamilyIdImage(view);
		}

		else
		{
			new LoadUserPrefernces().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
		}

		return view;
	}


	@Override
	public void updateView() {
		if (isAdded() && getView() != null)
		{

			if(!imageExist)
				FullScreenDialogLoading.getInstance((AppCompatActivity)getActivity(),"ScanFragment::updateView").show();

			if(!Tools.isStringEmpty(AppPreferences.getString(getContext(), R.string.pref_scanid)))
			{
				scanId = AppPreferences.getString(getContext(), R.string.pref_scanid);
				createFamilyIdImage(getView());
			}
			else
			{
				new LoadUserPrefernces().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
			}

		}
	}

	/**
	 * Uses half the screen width in pixels as the QR size; a width of 1080 gives 540, and a
	 * non-positive width falls back to 1000, giving 500. On WriterException the error is logged
	 * and the image is left unchanged. The dialog is cancelled either way.
	 */
	private void createFamilyIdImage(View view)
	{

		ImageView iv = (ImageView) view.findViewById(R.id.fragment_scan_iv);
		try {
			Point p = new Point();
			getActivity().getWindowManager().getDefaultDisplay().getSize(p);
			int size = p.x;
			size = size <= 0 ? 1000 : size;
			size /= 2;
			iv.setImageBitmap(QRCodeEncoder.encodeAsBitmap(scanId,size));
			imageExist = true;

		} catch (WriterException ex) {
			Tools.Log(ex);
		}

		FullScreenDialogLoading.getInstance((AppCompatActivity)getActivity(),"").cancel();

	}

}
