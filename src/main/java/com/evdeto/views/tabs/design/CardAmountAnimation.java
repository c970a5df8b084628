/*
 * Drives a two-view amount display inside a ViewFlipper. The constructor picks up two amount text
 * views and sets up their currency signs. startAnimation flips the container up or down, advances
 * an index that getCurrent and getNext read, and then posts a short sound. The parent view passed
 * in must be a ViewFlipper, because startAnimation casts it.
 */
package com.evdeto.views.tabs.design;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ViewFlipper;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.design.TextViewFont;
import com.evdeto.design.TextView_CurrencySign;
import com.evdeto.whitelabel.R;

import java.io.IOException;

public class CardAmountAnimation {
	private View container;
	private TextViewFont[] amounts;
	/**
	 * Alternates between 0 and 1, and each startAnimation call advances it. Starting from 0, the
	 * first call makes getCurrent return amounts[1] and getNext return amounts[0].
	 */
	private int currIdx = 0;
	
	public CardAmountAnimation(View parent) {
		this.container = parent;
		amounts = new TextViewFont[2];
		amounts[0] = (TextViewFont)parent.findViewById(R.id.fragment_card_tab_amount_tv_text_1);
		amounts[1] = (TextViewFont)parent.findViewById(R.id.fragment_card_tab_amount_tv_text_2);
		((TextView_CurrencySign)parent.findViewById(R.id.fragment_card_tab_amount_cs_text_1)).setCS();
		((TextView_CurrencySign)parent.findViewById(R.id.fragment_card_tab_amount_cs_text_2)).setCS();
		currIdx = 0;
	}
	
	public TextViewFont getCurrent() {
		return amounts[currIdx % 2];
	}
	public TextViewFont getNext() {
		return amounts[(currIdx+1) % 2];
	}
	
	public final static int UP = 0;
	public final static int DOWN = 1;
	
	@SuppressWarnings("deprecation")
	public void startAnimation(int dir) {
		// The index advances before the switch, so it also advances for a dir value other than UP
		// or DOWN, which leaves the flipper unchanged.
		currIdx = (++currIdx) % 2;
		
		switch (dir) {
		case UP:
			((ViewFlipper) container).setInAnimation(container.getContext(), R.anim.switcher_enter_top);
			((ViewFlipper) container).setOutAnimation(container.getContext(), R.anim.switcher_leave_bottom);
			
			((ViewFlipper) container).showNext();
			
			break;
		case DOWN:
			((ViewFlipper) container).setInAnimation(container.getContext(), R.anim.switcher_enter_bottom);
			((ViewFlipper) container).setOutAnimation(container.getContext(), R.anim.switcher_leave_top);
			
			((ViewFlipper) container).showNext();
			
			break;
		}
		// Posted to the view's message queue, so the sound work runs on the UI thread after
		// startAnimation has returned rather than during the flip calls.
		container.post(new Runnable(){

			@Override
			public void run() {
				AudioManager am = (AudioManager) container.getContext().getSystemService(Context.AUDIO_SERVICE);
				// Play the sound only in normal ringer mode
				if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
					return;
				}
				
				try {
					MediaPlayer mp= new MediaPlayer();
					if (mp.isPlaying()){
						mp.stop(); 
						mp.reset(); 
					}
					
					// When this stored preference is true, the player is released unused and no
					// sound plays.
					if(AppPreferences.getBoolean(container.getContext(),R.string.pref_user_sound_alarms)){
						mp.release();
						return;
					}
					AssetFileDescriptor descriptor;
		            descriptor = getCurrent().getResources().getAssets().openFd(
							"sounds/approved.mp3");
		            mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
		                            descriptor.getLength());		            
					descriptor.close();
					mp.prepare();
					// Releases the player when playback ends, since no other reference to it is
					// kept.
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				        public void onCompletion(MediaPlayer mediaPlayer) {
				        	mediaPlayer.stop();
				            if (mediaPlayer != null) {
				                mediaPlayer.release();
				            }
				        }
				    });
					mp.start();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	

				
			}
			
		});
	}
}
