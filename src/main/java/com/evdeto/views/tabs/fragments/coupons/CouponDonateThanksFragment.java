/*
 * Thanks the user after a coupon donation: greets them by first name, shows the chosen charity's
 * thank-you message, fetches and shows how many donations that charity has received, and cues one
 * of its videos in a YouTube player. All of this comes from the charity that
 * CouponDonateChooseFragment stored in the shared coupons tab data, which is read again on each
 * updateView. The player is kept in mYouTubePlayer so it can be released before a new one is set
 * up and before the page is left through back or the home button.
 */
package com.evdeto.views.tabs.fragments.coupons;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.NoConnectionPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.design.TextViewFont;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.Charity;
import com.evdeto.provider.CouponsProvider;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.manager.TabType;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.HomeActivity;
import com.evdeto.whitelabel.R;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import java.util.Random;

public class CouponDonateThanksFragment extends FragmentWTab 
{
	private final static String TAG = "CouponDonateThanksFragment";
	/**
	 * Static, so one view is shared by every instance of this fragment and outlives each of them.
	 */
	private static View view;
	private YouTubePlayer mYouTubePlayer;
	
	public static CouponDonateThanksFragment newInstance()
	{
		CouponDonateThanksFragment fragmentFirst = new CouponDonateThanksFragment();
		fragmentFirst.hideHeaderState = true;
		return fragmentFirst;
	}

	@Override public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override public void onResume() 
	{
		super.onResume();
	}
	 
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// A view can have only one parent, so the retained view is detached from its old container
		// before it may be returned again.
		if(view != null)
		{
			ViewGroup parent = (ViewGroup)view.getParent();
			if(parent != null) 
			{
				parent.removeView(view);
			}
		}
		try 
		{
			view = inflater.inflate(R.layout.coupon_donate_thanks, container, false);
		}
		catch(InflateException e) 
		{
			// keep the previously inflated view
		}
		return view;
	}
	 
	@Override
	public boolean onBackPressed() 
	{
		killYoutubePlayer();	
		((HomeActivity)getActivity()).updateTabToInner(TabType.COUPONS, 0);
		return false;
	}
	
	@Override
	public void updateView() 
	{
		Tools.Log(TAG, "updateView");

		if(isAdded() && getView() != null)
		{
			Charity charity = AppWrapper.getAppWrapper().getCouponsTabData().getCharity();
			TextViewFont title = (TextViewFont)getView().findViewById(R.id.coupon_donate_thanks_title);
			TextViewFont donMade = (TextViewFont)getView().findViewById(R.id.coupon_donate_thanks_donations_made);
			TextViewFont message = (TextViewFont)getView().findViewById(R.id.coupon_donate_thanks_message);
			View back2home = getView().findViewById(R.id.coupon_donate_thanks_back_button);
			View videoContainer = getView().findViewById(R.id.coupon_donate_thanks_video_rl);

			// The greeting uses the first whitespace-separated word of the stored user name, or
			// the default word when no name is stored.
			String firstName = "Friend";
			if(!Tools.isStringEmpty(AppPreferences.getString(getContext(), R.string.pref_user_name))) 
			{
				String[] arr = AppPreferences.getString(getContext(), R.string.pref_user_name).split("\\s+");
				if(arr.length > 0)
					firstName = arr[0]; 
			}
			// The layout's title text is a format string that takes the first name; titles longer
			// than 34 characters get a fixed 34sp text size.
			String srtTitle = String.format(title.getText().toString(), firstName);
			title.setText(srtTitle);
			if(srtTitle.length() > 34)
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
			back2home.setOnClickListener(new BackToHomeClickListener());
			// The video area is shown only when the first video link is present and non-empty; the
			// count line stays hidden until LoadNumDonationsToCharityRunnable fills it.
			if(charity != null)
			{
				if(charity.getVideoUrls() == null || charity.getVideoUrls().size() <= 0 || Tools.isStringEmpty(charity.getVideoUrls().get(0)))
					videoContainer.setVisibility(View.GONE);
				else
				{
					videoContainer.setVisibility(View.VISIBLE);
					initYoutubePlayer();
				}
				if(Tools.isStringEmpty(charity.getDonationThankYouMessage()))
					message.setText(String.format(getContext().getResources().getString(R.string.coupon_donate_thanks_feel_the_love), charity.getName()));
				else
					message.setText(charity.getDonationThankYouMessage());
				donMade.setVisibility(View.GONE);
				loadNumDonationsToCharity();
			}
			else
			{
				donMade.setVisibility(View.GONE);				
			}
		}
	}
	
	/**
	 * Turns a video link into the id that cueVideo expects. With a query part, the id runs from
	 * just after "v=" up to the next "&" or the end: for "x?v=abc&t=1", "&" is found 3 characters
	 * after the id start, so the result is "abc". For a youtu.be form it is everything after the
	 * last "/". Any other or empty text is returned unchanged.
	 */
	private String getShortLinkFromFull(String full)
	{
		String ret = full;
		if(!Tools.isStringEmpty(full))
		{
			if(full.contains("v="))
			{
				int startIdx = full.indexOf("v=")+"v=".length();
				int endIdx = full.substring(startIdx).indexOf("&");
				if(endIdx == -1)
					endIdx = full.length();
				else
					endIdx += startIdx;
				ret = full.substring(startIdx, endIdx);
			}
			else if(full.contains("youtu.be"))
			{
				ret = full.substring(full.lastIndexOf("/")+"/".length());
			}
		}
		Tools.Log("Youtube LINK", ret);
		return ret;
	}
	
	private void loadNumDonationsToCharity()
	{
		if(AppWrapper.getAppWrapper().getCouponsTabData().getCharity() != null)
			CouponsProvider.getInstance().getNumberOfDonationsToCharity((AppCompatActivity)getContext(), new LoadNumDonationsToCharityRunnable(), AppWrapper.getAppWrapper().getCouponsTabData().getCharity().getId(), new DefaultServerExceptionRunnable((AppCompatActivity)getContext(), null, false, "CouponDonateThanksFragment loadNumDonationsToCharity"));
	}
	
	/**
	 * Releases any earlier player first, then initializes the YouTubePlayerFragment found in the
	 * activity's fragment manager with the key from resources.
	 */
	private void initYoutubePlayer()
	{
		if(mYouTubePlayer != null)
			killYoutubePlayer();
		final Charity charity = AppWrapper.getAppWrapper().getCouponsTabData().getCharity();
		YouTubePlayerFragment youTubePlayerFragment = (YouTubePlayerFragment) getActivity().getFragmentManager().findFragmentById(R.id.youtube_fragment);
		youTubePlayerFragment.setRetainInstance(true);
		youTubePlayerFragment.initialize(getResources().getString(R.string.youtubekey), new YouTubePlayer.OnInitializedListener()
		{
			@Override
			public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored)
			{
				// A restored player is not cued again; otherwise one of the charity's links is
				// picked at random, its id extracted and the video cued, which loads it without
				// starting playback.
				if(!wasRestored) 
				{
					Random random = new Random();
					int randIdx = random.nextInt(charity.getVideoUrls().size());
					String fullUrl = charity.getVideoUrls().get(randIdx);
					String youTubeShort = getShortLinkFromFull(fullUrl);
					mYouTubePlayer = youTubePlayer;
					youTubePlayer.setShowFullscreenButton(false);
					youTubePlayer.cueVideo(youTubeShort);
				}
			}
			
			@Override
			public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult)
			{
				Tools.Log("Youtube init", "Failed");
				// A failed initialization is logged and retried on the same provider with this
				// same listener.
				provider.initialize(getResources().getString(R.string.youtubekey), this);
			}
		});
	}
	
	/**
	 * Nulling the field after release lets this be called repeatedly and tells initYoutubePlayer
	 * there is nothing left to free.
	 */
	private void killYoutubePlayer()
	{
		if(mYouTubePlayer != null)
		{
			mYouTubePlayer.release();
			mYouTubePlayer = null;
		}
	}
	
	class LoadNumDonationsToCharityRunnable extends DataRunnable<Integer>
	{
		@Override
		public void onRun() 
		{
			// The reply can arrive after the view is gone; then it is dropped.
			if(getView() == null)
				return;
			TextViewFont donMade = (TextViewFont)getView().findViewById(R.id.coupon_donate_thanks_donations_made);
			// The count and the product name fill the string resource's format.
			donMade.setText(String.format(getContext().getResources().getString(R.string.coupon_donate_thanks_donations_made), getData(), getContext().getResources().getString(R.string.product_name)));
			donMade.setVisibility(View.VISIBLE);
		}
		@Override
		public void onRunNull()
		{
			NoConnectionPopup.getInstance().showNoConnectionPopup((AppCompatActivity)getContext(), TAG);
		}
	}			
	
	class BackToHomeClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			killYoutubePlayer();	
			((HomeActivity)getActivity()).updateTabToInner(TabType.COUPONS, 0);
		}
	}
}
