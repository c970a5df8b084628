// Stand-in for the YouTube player: keeps the video it is given and plays nothing.
package com.google.android.youtube.player;

public class YouTubePlayer
{
	public interface Provider
	{
		void initialize(String developerKey, OnInitializedListener listener);
	}

	public interface OnInitializedListener
	{
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	private String videoId;

	YouTubePlayer()
	{
	}

	public void setShowFullscreenButton(boolean show)
	{
	}

	public void cueVideo(String videoId)
	{
		this.videoId = videoId;
	}

	public void release()
	{
	}

	/** The video last cued, or null. */
	public String getVideoId()
	{
		return videoId;
	}
}
