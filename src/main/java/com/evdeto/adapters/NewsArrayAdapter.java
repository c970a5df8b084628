/*
 * Shows user messages as rows with a title, details, an image and three action panels; a progress
 * bar stands in for the image until its drawable is loaded. Save toggles the message's saved flag.
 * Share opens a dialog whose email and SMS buttons launch a contact picker, and sendEmailTo and
 * sendSmsTo then take an address and use the message remembered in messageToShare. Remove asks for
 * confirmation, tells MessageProvider, slides the row out and drops the item when the animation
 * ends. updateDataAndRedraw swaps in a fresh list while keeping already loaded images; the
 * adapter's own list and messages are the same object.
 */
package com.evdeto.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evdeto.apptools.Tools;
import com.evdeto.design.ShareWithView;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.EmptyDialog;
import com.evdeto.dialog.WLDialog;
import com.evdeto.model.MessageForUser;
import com.evdeto.provider.MessageProvider;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.List;

public class NewsArrayAdapter extends ArrayAdapter<MessageForUser> {

	public static String TAG = NewsArrayAdapter.class.getSimpleName();
	private final AppCompatActivity context;
	private ArrayList<MessageForUser> messages;
	/**
	 * Used to find the on-screen row to animate on removal, and to block list clicks while the
	 * remove dialog is open.
	 */
	private ListView newsListView;
	/**
	 * Set by a share click and read by sendEmailTo and sendSmsTo, so those need a share click
	 * first; it holds the last message shared, not any particular row's.
	 */
	private MessageForUser messageToShare;
	
	public NewsArrayAdapter(AppCompatActivity context, ArrayList<MessageForUser> messages, ListView newsListView) {
		super(context, R.layout.news_item_new, messages);
		this.context = context;
		this.messages = messages;
		this.newsListView = newsListView;
	}

	static class ViewHolder {
		public TextViewFont title1, details;
		public RelativeLayout rlRemove, rlSend, rlSave;
		public ImageView iv;
		public ImageButton cancel;
		public ProgressBar pb;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A position past the end of the list gets no inflated row. A message whose removed flag
		// is true keeps its row until the slide-out animation ends and it leaves the list.
		View rowView = null;
		if (messages.size() > position) {
			rowView = convertView;
			ViewHolder holder;
			// RECYCLING VIEWS:
			if (rowView == null) {
				// If there are no views to reuse, we need to create a
				// new view from scratch.
				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(R.layout.news_item_new, parent, false);
				// We also create a ViewHolder
				holder = new ViewHolder();
				holder.title1 = (TextViewFont) rowView.findViewById(R.id.news_item_tv_title_line1);
				holder.details = (TextViewFont) rowView.findViewById(R.id.news_item_tv_details);
				holder.iv = (ImageView) rowView.findViewById(R.id.news_item_iv);
				holder.rlSave = (RelativeLayout) rowView.findViewById(R.id.news_op_panel_save);
				TextViewFont tvSave = (TextViewFont) holder.rlSave.findViewById(R.id.news_op_panel_save_tv);
				tvSave.setText(context.getResources().getString(R.string.news_op_save));
				holder.rlSend = (RelativeLayout) rowView.findViewById(R.id.news_op_panel_share);
				TextViewFont tvSend = (TextViewFont) holder.rlSend.findViewById(R.id.news_op_panel_share_tv);
				tvSend.setText(context.getResources().getString(R.string.news_op_send));
				holder.rlRemove = (RelativeLayout) rowView.findViewById(R.id.news_op_panel_remove);
				holder.pb = (ProgressBar) rowView.findViewById(R.id.pbHeaderProgress);
				rowView.setTag(holder);
			} else {
				// ViewHolder pattern to avoid to findViewById 
				// every time the view is reused
				holder = (ViewHolder) rowView.getTag();
			}

			// Each panel carries its row position as a tag because the listeners read the position
			// from the clicked view, and a recycled row gets a new position on every bind.
			holder.rlSave.setTag(position);
			holder.rlSend.setTag(position);
			holder.rlRemove.setTag(position);
			holder.title1.setTextWithCD(messages.get(position)
					.getMessage().getTitle());
			holder.title1.setTextColor(getContext().getResources()
					.getColor(R.color.NewsTitleText));
			holder.details.setTextWithCD(messages.get(position)
					.getMessage().getMessage());
			holder.details.setTextColor(getContext().getResources()
					.getColor(R.color.DarkGrey));

			DisplayMetrics outMetrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) getContext()
					.getSystemService(Context.WINDOW_SERVICE);
			Display d = windowManager.getDefaultDisplay();
			d.getMetrics(outMetrics);
			// keep the image area in the message's aspect ratio at full screen width
			if (messages.get(position).getMessage().getWidth() > 1.0
					&& messages.get(position).getMessage().getHeight() > 1.0) {
				// Example: a 1080-pixel-wide screen and an 800x600 message give round(1080 * 600 /
				// 800) = 810 pixels for the progress bar's parent. Sizes of 1.0 or less leave the
				// height as it is, which also avoids dividing by zero.
				double widthH = outMetrics.widthPixels;
				int newHeight = (int) Math.round((widthH * messages.get(position)
						.getMessage().getHeight()) / messages.get(position)
						.getMessage().getWidth());
				View pbParent = (View)holder.pb.getParent();
				pbParent.getLayoutParams().height = newHeight;
			}
			// A null drawable means the image is not loaded yet, so the progress bar holds the
			// space until a later bind finds a drawable.
			if (messages.get(position).getDrawable() == null) {
				holder.pb.setVisibility(View.VISIBLE);
				holder.iv.setVisibility(View.GONE);
			} else {
				// The enter animation plays only when the image goes from hidden to shown;
				// clearing it otherwise stops a recycled or rebound row from replaying the slide.
				if (holder.iv.getVisibility() == View.GONE) {
					holder.iv.setAnimation(AnimationUtils.loadAnimation(
							getContext(), R.anim.switcher_enter_bottom));
				} else {
					holder.iv.setAnimation(null);
				}
				holder.iv.setImageDrawable(messages.get(position).getDrawable());
				holder.pb.setVisibility(View.GONE);
				holder.iv.setVisibility(View.VISIBLE);
			}

			// getWasSaved returns a Boolean that may be null, and null counts as not saved.
			boolean isStar = (messages.get(position).getWasSaved() != null && messages.get(position).getWasSaved()); 
			holder.rlSave.findViewById(R.id.news_op_panel_save_iv).setSelected(isStar);
			
			// remove click
			holder.rlRemove.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// List clicks stay off while the confirmation is open; the cancel listener
					// below and the OK handler turn them back on.
					newsListView.setClickable(false);
					// Read at click time and fixed into the OK handler, which looks up the message
					// by this index when the removal is confirmed.
					final int pos = (Integer) v.getTag();
					WLDialog d = new WLDialog(context, R.style.PauseDialog);
					d.setTitle("");
					d.setMessage(R.string.delete_news_popup);
					d.setButton(Dialog.BUTTON_POSITIVE,
							R.string.ok_for_pay,
							new PopupOkToRemoveNewsClick(d, pos));
					d.setButton(Dialog.BUTTON_NEGATIVE,
							R.string.no,
							new PopupCancelToRemoveNewsClick(d));
					// Back or an outside touch cancels the dialog, which re-enables list clicks
					// through the cancel listener.
					d.setCanceledOnTouchOutside(true);
					d.setCancelable(true);
					d.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							newsListView.setClickable(true);
						}
					});
					d.show();
				}
			});
			
			// share options panel//
			holder.rlSend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					MessageForUser mfu = messages.get(pos);
					// The share icon's selected state works as a toggle: a second click only
					// clears it without opening anything.
					if (v.findViewById(R.id.news_op_panel_share_iv).isSelected()) {
						v.findViewById(R.id.news_op_panel_share_iv).setSelected(false);
					} else {
						// SHARE
						messageToShare = mfu;
						v.findViewById(R.id.news_op_panel_share_iv).setSelected(true);
						EmptyDialog d = new EmptyDialog(context, R.style.PauseDialog);
						
						ShareWithView swv = new ShareWithView(getContext());
						d.setContentView(swv);
						// verticalMargin is a fraction of the container's height, so this shifts
						// the dialog window by a quarter of it.
						d.getWindow().getAttributes().verticalMargin=0.25F;
						Tools.setDimToDialog(d);
						
						// Every way of closing this dialog clears the share icon's selection: the
						// cancel and Facebook buttons through CancelShareWith, a cancel of the
						// dialog through CancelShareWithBack.
						swv.setButton(ShareWithView.ShareWithButtons.CANCEL_B, 
								new CancelShareWith(v.findViewById(R.id.news_op_panel_share_iv),d));
						swv.setButton(ShareWithView.ShareWithButtons.EMAIL_B, new EmailShare(d));
						swv.setButton(ShareWithView.ShareWithButtons.SMS_B, new SmsShare(d));
						swv.setButton(ShareWithView.ShareWithButtons.FACEBOOK_B, 
								new CancelShareWith(v.findViewById(R.id.news_op_panel_share_iv), d));
						d.setOnCancelListener(new CancelShareWithBack(v.findViewById(R.id.news_op_panel_share_iv)));
						d.show();
					}
					Tools.Log(TAG, "send "+mfu.getId());
				}
			});
			// save options panel//
			holder.rlSave.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = (Integer) v.getTag();
					MessageForUser mfu = messages.get(pos);
					// Flips the saved flag on the in-memory message and mirrors it on the star
					// icon; this handler calls no provider.
					boolean isStar = (mfu.getWasSaved()!=null && mfu.getWasSaved()); 
					if (isStar) {
						v.findViewById(R.id.news_op_panel_save_iv).setSelected(false);
						mfu.setWasSaved(false);
					} else {
						// save
						v.findViewById(R.id.news_op_panel_save_iv).setSelected(true);
						mfu.setWasSaved(true);
					}
					Tools.Log(TAG, "save "+mfu.getId());
					Tools.Log(TAG, "pos "+pos);
				}
			});
			
		} 
        return rowView;
	}

	public void setMessageForUser(MessageForUser data) {
		for (MessageForUser mfu : messages) {
			if (mfu.getMessage().getId().equals(data.getMessage().getId())) {
			}
		}
		notifyDataSetChanged();
	}

	public boolean updateDataAndRedraw(ArrayList<MessageForUser> messagesCopy) {
		
		// The lists count as the same only when they have equal size and the same message ids in
		// the same order; for example old [a, b] and new [b, a] differ.
		boolean dataIsSame = (messagesCopy.size() 
			== messages.size() ? true : false);
		Tools.Log(TAG, "dataIsSame:" + dataIsSame);
		if (dataIsSame) {
			for (int i=0; i<messagesCopy.size(); i++) {
				if (!messagesCopy.get(i).getMessage().getId()
						.equals(messages.get(i).getMessage().getId())) {
					dataIsSame = false;
				}
			}
		}
		Tools.Log(TAG, "dataIsSame:" + dataIsSame);
		// carry already loaded images over to the new data
		for (MessageForUser mfu : messages) {
			for (MessageForUser mfuNew : messagesCopy) {
				// Matches on MessageForUser ids and skips null ones. This has to run before
				// clear() below, because clear() empties messages, which is where the drawables
				// come from.
				if (mfuNew.getId() != null && mfuNew.getId().equals(mfu.getId())) {
					mfuNew.setDrawable(mfu.getDrawable());
				}
			}
		}
		// Only a changed list is swapped in; when the same ids come back the current objects stay,
		// and false tells the caller nothing was redrawn.
		if (!dataIsSame) {
			clear(); // the adapter's own list is messages
			addAll(messagesCopy);
			notifyDataSetChanged();
			return true;
		}

		return false;
	}
	
	/**
	 * Builds the share text from the share_item_email_link format with the server address, the
	 * shared message's id and the app name. It then opens an email chooser and reports the address
	 * to MessageProvider as the recipient.
	 */
	public void sendEmailTo(String sendToEmail) {
		Tools.Log("onActivityResult", "sendToEmail:"+sendToEmail);
		
		String serverAddress = Tools.getServerAddress();
		String appName = getContext().getResources().getString(R.string.alias_name);
		String message = String.format(
				getContext().getResources().getString(R.string.share_item_email_link),
						serverAddress, messageToShare.getMessage().getId(), appName);
		Tools.Log(TAG, "sendEmailTo: " + message);
		
		// Html.fromHtml turns the formatted string into styled text, so markup in the format
		// becomes rich content in the mail body.
		CharSequence sp = Html.fromHtml(message);
		
		// ACTION_SENDTO with a mailto: URI limits the choice to email apps and fills in the
		// recipient.
		Uri addresses = Uri.parse("mailto:"+sendToEmail);
		Intent i = new Intent(Intent.ACTION_SENDTO, addresses);
		i.putExtra(Intent.EXTRA_SUBJECT, "Check that link");
		i.putExtra(Intent.EXTRA_TEXT, sp);
		context.startActivity(Intent.createChooser(i, "Share by ..."));

		// report the recipient of the shared message
		List<String> ids = new ArrayList<String>();
		ids.add(sendToEmail);
		MessageProvider.getInstance().sharedMessageUserIdentifers(Tools.getUserId(), 
				messageToShare.getMessage().getId(), 
				ids);
	}

	/**
	 * Same flow as sendEmailTo but over SMS, with the smsto: URI and the sms_body extra; the text
	 * goes in as the plain formatted string.
	 */
	public void sendSmsTo(String sendToSms) {

		Tools.Log("onActivityResult", "sendSmsTo:"+sendToSms);
		
		String serverAddress = Tools.getServerAddress();
		String appName = getContext().getResources().getString(R.string.alias_name);
		String message = String.format(
				getContext().getResources().getString(R.string.share_item_email_link),
						serverAddress, messageToShare.getMessage().getId(), appName);
		Tools.Log(TAG, "sendSmsTo: " + message);
		
		Uri addresses = Uri.parse("smsto:"+sendToSms);
		Intent i = new Intent(Intent.ACTION_SENDTO, addresses);
		i.putExtra("sms_body", message);
		context.startActivity(Intent.createChooser(i, "Share by ..."));
		
		// report the recipient of the shared message
		List<String> ids = new ArrayList<String>();
		ids.add(sendToSms);
		MessageProvider.getInstance().sharedMessageUserIdentifers(Tools.getUserId(), 
				messageToShare.getMessage().getId(), 
				ids);
	}

	/**
	 * Confirms the removal of the position captured when the dialog opened.
	 */
	class PopupOkToRemoveNewsClick implements View.OnClickListener {

		private WLDialog dialog;
		private int position;

		public PopupOkToRemoveNewsClick(WLDialog d, int pos) {
			dialog = d;
			position = pos;
		}

		@Override
		public void onClick(View v) {
			Tools.Log(TAG, "position:" + position + " newsListView.size:"+newsListView.getChildCount());
			MessageForUser mfu = messages.get(position);
			// Marks and reports the removal at once; the item leaves the adapter only later, in
			// NewsOutAnimation.
			mfu.setWasRemoved(true);
			MessageProvider.getInstance().removeNews(mfu);
			
    		// remove animation//
    		Animation outAnimation = AnimationUtils.loadAnimation(
    				getContext(), R.anim.switcher_leave_left);
    		// Only a visible row gets this animation, and only its end removes the item. Example:
    		// position 7 with first visible position 5 animates child 2.
    		outAnimation.setAnimationListener(
    				new NewsOutAnimation(NewsArrayAdapter.this, mfu));
    		// getChildAt counts visible child views, so the row's index is taken from the first
    		// visible position.
    		if (newsListView != null 
    				&& newsListView.getChildAt(position - newsListView.getFirstVisiblePosition()) != null)
    			newsListView.getChildAt(position - newsListView.getFirstVisiblePosition()).startAnimation(outAnimation);
			Tools.Log(TAG, "remove " + mfu.getId());
			// Closes the confirmation; list clicks are then re-enabled directly.
			dialog.cancel();
			if (newsListView != null)
				newsListView.setClickable(true);
		}
	}

	/**
	 * Removes by object rather than by index, so the right item goes even if the list shifted
	 * during the animation, and then redraws.
	 */
	class NewsOutAnimation implements Animation.AnimationListener {

		NewsArrayAdapter naa; MessageForUser mfu;
		public NewsOutAnimation(NewsArrayAdapter nAdapter, MessageForUser m) {
			naa = nAdapter;mfu = m;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			naa.remove(mfu);
			naa.notifyDataSetChanged();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}
	}

	class PopupCancelToRemoveNewsClick implements View.OnClickListener {

		private WLDialog dialog;

		public PopupCancelToRemoveNewsClick(WLDialog d) {
			dialog = d;
		}

		@Override
		public void onClick(View v) {
			dialog.cancel();
		}
	}

	/**
	 * Cancels the share dialog, whose cancel listener clears the share icon, and opens the phone
	 * contact picker; 5668 is the request code the activity's onActivityResult receives.
	 */
	class SmsShare implements View.OnClickListener {
		private Dialog dialog;

		public SmsShare(Dialog d) {
			dialog = d;
		}

		@Override
		public void onClick(View v) {
			dialog.cancel();
			// Create intent to Open Contact Picker
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
			context.startActivityForResult(intent, 5668);
		}
	}

	/**
	 * Email counterpart of SmsShare, picking from contact email addresses with request code 5667.
	 */
	class EmailShare implements View.OnClickListener {
		private Dialog dialog;

		public EmailShare(Dialog d) {
			dialog = d;
		}

		@Override
		public void onClick(View v) {
			dialog.cancel();
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI);
			context.startActivityForResult(intent, 5667);
		}
	}

	/**
	 * Closes the share dialog and clears the share icon's selected state, so the next click opens
	 * the dialog again.
	 */
	class CancelShareWith implements View.OnClickListener {
		private Dialog dialog;
		private View changeSelected;

		public CancelShareWith(View selected, Dialog d) {
			changeSelected = selected;
			dialog = d;
		}

		@Override
		public void onClick(View v) {
			dialog.cancel();
			if (changeSelected != null)
				changeSelected.setSelected(false);
		}
	}

	/**
	 * Clears the share icon whenever the share dialog is cancelled, which includes cancel() from
	 * the email and SMS handlers.
	 */
	class CancelShareWithBack implements DialogInterface.OnCancelListener {
		private View changeSelected;

		public CancelShareWithBack(View selected) {
			changeSelected = selected;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			if (changeSelected != null)
				changeSelected.setSelected(false);
		}
	}
}
