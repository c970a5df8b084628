// Stand-in for the YouTube player's YouTubePlayerFragment: a plain android.app.Fragment with an empty view.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider
{
	private String developerKey;
	private YouTubePlayer player;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return new FrameLayout(inflater.getContext());
	}

	/** Takes the key and hands a new player to the listener at once. */
	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener)
	{
		this.developerKey = developerKey;
		player = new YouTubePlayer();
		listener.onInitializationSuccess(this, player, false);
	}

	/** The player handed out last, or null. */
	public YouTubePlayer getPlayer()
	{
		return player;
	}
}
