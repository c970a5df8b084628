/*
 * Lazily creates one YouTubePlayerFragment on first request and returns that same instance to
 * every later caller, guarding creation with a shared lock object.
 */
package com.evdeto.design;

import com.google.android.youtube.player.YouTubePlayerFragment;

public class YoutubePlayerFragmentManager 
{
	static final Object mObj  =new Object();
	static YouTubePlayerFragment youTubePlayerFragment = null;
	
	public static YouTubePlayerFragment  getYouTubePlayerFragment()
	{
		synchronized(mObj)
		{
			if(youTubePlayerFragment == null)
				youTubePlayerFragment = new YouTubePlayerFragment();
		}
		return youTubePlayerFragment;
	}
}
