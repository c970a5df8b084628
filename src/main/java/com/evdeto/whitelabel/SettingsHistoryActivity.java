/*
 * Shows the user's charge history in a list and runs a recall flow for stamp purchases: take a
 * photo, send it by email, then send a recall request. onCreate starts an asynchronous history
 * load, and HistoryLoaderRunnable attaches HistoryArrayAdapter and wires the recall controls once
 * data arrives. The recall controls check the storage permission first; then a popup's OK button
 * sets showRecall and rebinds the rows, so each stamp row that was not canceled shows a recall
 * icon and opens the camera when tapped. The chosen payment ID is kept in
 * currentOpenChargeCardPaymetnID while the camera and email activities run. onActivityResult saves
 * the photo, opens an email chooser, then sends the recall request and leaves recall mode.
 */
package com.evdeto.whitelabel;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.dialog.WLDialog;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.model.history.HistoryChargeItem;
import com.evdeto.model.history.HistoryLoadGiftOpenChargeItem;
import com.evdeto.model.history.HistoryLoadOpenChargeItem;
import com.evdeto.model.history.HistoryLoadReceiveGiftOpenChargeItem;
import com.evdeto.model.history.HistoryStampOpenChargeItem;
import com.evdeto.permissions.PermissionDialogST;
import com.evdeto.permissions.PermissionsManager;
import com.evdeto.provider.CardProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

public class SettingsHistoryActivity extends BaseActivityAnalytics {

	private ListView lv = null;
	/**
	 * Recall mode flag. While true, stamp rows that were not canceled show the recall icon and
	 * open the camera instead of the invoice screen. It is set only by the popup's OK button and
	 * reset when the camera or email step ends. It is not saved in the instance state, so a
	 * recreated activity starts in normal mode.
	 */
	private boolean showRecall = false;
	/**
	 * Stays null until the history load returns a non-empty list, which is why every
	 * notifyDataSetChanged call checks it first.
	 */
	private HistoryArrayAdapter mad = null;
	/**
	 * Payment ID of the purchase being recalled. It is written just before the camera starts and
	 * read after the camera and email activities return, so it must survive recreation.
	 */
	private String currentOpenChargeCardPaymetnID = null;

	/**
	 * Request codes that let onActivityResult and onRequestPermissionsResult tell the camera,
	 * email and storage-permission results apart.
	 */
	private static final int CAMERA_PIC_REQUEST = 47941;

	private static final int EMAIL_REQUEST = 36928;

	private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 4234432;

	private File tempFile;
	private boolean denyPermission = false;

	/**
	 * Bundle key for currentOpenChargeCardPaymetnID. onSaveInstanceState and onCreate must use the
	 * same key.
	 */
	private static final String STATE_PAYMENT_ID = "currentOpenChargeCardPaymetnID";

	/**
	 * Saves the recall payment ID so that it is still set if the activity is destroyed and
	 * recreated while the camera or mail app is in front.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_PAYMENT_ID, currentOpenChargeCardPaymetnID);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reset on every creation, so a denial recorded earlier does not carry over into a
		// recreated activity.
		denyPermission = false;

		// A null bundle means a fresh start; the ID then stays null until a row or recall icon
		// sets it.
		if (savedInstanceState != null) {
			currentOpenChargeCardPaymetnID = savedInstanceState.getString(STATE_PAYMENT_ID);
		}

		Tools.setLanguageNoReset(this);

		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.settings_history);

		TextView tv;
		// The title TextView sits inside the title block, so it is looked up within that view
		// rather than from the activity root.
		tv = (TextView)findViewById(R.id.settings_history_main_title)
				.findViewById(R.id.title_tv_text);

		tv.setText(getResources().getString(R.string.settings_history_title));
		tv.setVisibility(View.VISIBLE);
		tv.setTextColor(getResources().getColor(R.color.SettingsTitleText));

		lv = (ListView) findViewById(R.id.settings_history_lv);

		lv.setSelector(R.drawable.rectangle_selector);

		// The indicator is hidden in HistoryLoaderRunnable once the load returns.
		Tools.ShowLoading(findViewById(android.R.id.content));

		// The load runs asynchronously; the adapter and the recall listeners are wired only in
		// HistoryLoaderRunnable. Until then, taps on the recall controls do nothing.
		CardProvider.getInstance().loadHistory(this,
                new HistoryLoaderRunnable(),
				new DefaultServerExceptionRunnable(this,
						null, false, TAG + " onCreate"));
        GuiUtils.ShowBack(this, R.id.settings_history_header, R.color.Grey, android.R.color.transparent);
        // With the new-design flag set, the header is shown without its background and icon.
        // Otherwise the header container is resized to the general header height before the header
        // is shown.
        if(getResources().getBoolean(R.bool.NewDesign)) {
            GuiUtils.showHeader(this, R.id.settings_history_header);
            GuiUtils.hideHeaderBG(this, R.id.settings_history_header);
            GuiUtils.hideHeaderIcon(this, R.id.settings_history_header);
        } else {
            View header = findViewById(R.id.header_ref);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) header.getLayoutParams();
            params.height = this.getResources().getDimensionPixelSize(R.dimen.header_general_height);
            header.setLayoutParams(params);
            GuiUtils.showHeader(this, R.id.settings_history_header);
        }
		analyticsEvent("Settings", "Settings", "HistoryView", "Start", 0L);
	}

	/**
	 * super finishes the activity first, so the transition set next applies to the closing
	 * animation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		overridePendingTransition(R.anim.switcher, R.anim.switcher);

		analyticsEvent("Settings", "Settings", "HistoryView", "BACK Button Pressed", 0L);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Tools.Log("onActivityResult", "resultCode:"+resultCode);
		// A canceled camera does not enter this branch; it falls through to the final else, which
		// shows the not-sent dialog.
		if (requestCode == CAMERA_PIC_REQUEST && resultCode != RESULT_CANCELED) {
			// With no output location in the capture intent, the camera returns a small bitmap
			// under the "data" extra. A null intent or extras throws here, outside the try.
			Bitmap photo = (Bitmap) data.getExtras().get("data");
			try {

				Date d = new Date();
				// The file name is the current time in milliseconds, so each photo gets a distinct
				// name.
				String filename = String.valueOf(d.getTime()) + ".png";

				// The photo goes to the shared Pictures directory, which is why the recall flow
				// asks for the storage write permission first.
				String path = Environment.getExternalStoragePublicDirectory(
		            	Environment.DIRECTORY_PICTURES).getCanonicalPath();
				Tools.Log("ffffffff",  filename+path);

				// The same path and file name are used again below to build the attachment Uri, so
				// the email attaches exactly the file written here.
				FileOutputStream out = new FileOutputStream(new File(path, filename));

				photo.compress(Bitmap.CompressFormat.PNG, 90, out);

				out.close();


				Intent intent;
				// The recipient, subject and body carry the recall request. The body ends with the
				// payment ID so that the message can be matched to the purchase.
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/html");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] {getResources().getString(R.string.set_hist_recall_email)});
				intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.set_hist_recall_email_title));
				Tools.Log("onActivityResult:CAMERA_PIC_REQUEST", "currentOpenChargeCardPaymetnID:" + currentOpenChargeCardPaymetnID);
				intent.putExtra(Intent.EXTRA_TEXT, "Please write down any details ...\n\n\n\n\nTranscaton ID:" + currentOpenChargeCardPaymetnID+"");

				Uri myUri = Uri.fromFile(new File(path, filename));
				intent.putExtra(Intent.EXTRA_STREAM, myUri);
				// The chooser's result returns under EMAIL_REQUEST, and that branch sends the
				// recall request to the server.
				startActivityForResult(Intent.createChooser(intent, "Send Email"), EMAIL_REQUEST);
        	} catch (Exception e) {
        		Tools.Log(e);
        		Toast.makeText(this, getResources().getString(R.string.set_hist_recall_email_not_sent), Toast.LENGTH_LONG).show();
        		showRecall = false;
        		if(mad != null) {
        			mad.notifyDataSetChanged();
        		}
        	}
		} else if(requestCode == EMAIL_REQUEST) {
			// The recall request is sent whatever resultCode the chooser returns, using the
			// payment ID kept from the camera step. Recall mode then ends.
			Tools.Log("requestCode == EMAIL_REQUEST", "resultCode:"+resultCode);
			CardProvider.getInstance().requestRecall(this,
                    new RecallRequestRunnable(),
					new DefaultServerExceptionRunnable(this,
							null, true, TAG + " onActivityResult"), currentOpenChargeCardPaymetnID);
			showRecall = false;
			if(mad != null) {
				mad.notifyDataSetChanged();
			}
		} else {
			// Reached for a canceled camera and for any other request code. The user sees the
			// not-sent dialog and recall mode ends.
			WLDialog a = new WLDialog(this, R.style.PauseDialog);

			a.setTitle("");
			a.setMessage(getResources().getString(R.string.set_hist_recall_email_not_sent));

			a.setCancelable(true);

			a.show();

			showRecall = false;
			if(mad != null) {
				mad.notifyDataSetChanged();
			}
			Tools.Log("dddddddddddddd", "Picture NOt taken");
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the storage write request is handled. Other codes only hide the permission dialog.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Tools.Log(TAG, "onRequestPermissionsResult requestCode:"+requestCode);
		PermissionDialogST.getInstance().hidePermissionDialog(requestCode, this);

		switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE:
				PermissionDialogST.getInstance().hidePermissionDialog(requestCode, this);
				// grantResults can be empty when the permission request is interrupted, so the
				// length is checked before index 0 is read.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// On a grant this shows the same popup that RecallOnClickListner shows when
					// the permission is already held, so both paths reach recall mode through its
					// OK button.
					WLDialog a = new WLDialog(this, R.style.PauseDialog);

					a.setTitle("");
					a.setMessage(getResources().getString(R.string.set_hist_popup));
					a.setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new PositiverOnClockListener(a));

					a.show();


				} else {
					// A denial only records the flag. Recall mode is not entered.
					denyPermission = true;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * OK-button handler of the recall popup. It switches the list into recall mode and closes the
	 * dialog it was built with.
	 */
	class PositiverOnClockListener implements OnClickListener {
		WLDialog dialog;

		public PositiverOnClockListener(WLDialog a){
			dialog = a;
		}

		@Override
		public void onClick(View v) {
			showRecall = true;

			// Rebinding runs ShowItem again for the visible rows, which makes the recall icons and
			// camera click handlers appear.
			if(mad != null) {
				mad.notifyDataSetChanged();
			}

			dialog.cancel();
		}
	}

	/**
	 * Entry point of the recall flow. The same listener class is attached to both the recall image
	 * button and its text label in HistoryLoaderRunnable.onRun.
	 */
	class RecallOnClickListner implements OnClickListener {

		@Override
		public void onClick(View v) {
			analyticsEvent("Settings-HistoryView", "Settings", "HistoryView", "Recall Button Pressed", 0L);

					// With the permission already held, the popup is shown at once. Otherwise the
					// permission dialog is shown, and onRequestPermissionsResult shows the popup
					// after a grant.
					if(PermissionsManager.getInstance().isPermissionGranted(SettingsHistoryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						WLDialog a = new WLDialog(SettingsHistoryActivity.this, R.style.PauseDialog);

						a.setTitle("");
						a.setMessage(getResources().getString(R.string.set_hist_popup));
						a.setButton(DialogInterface.BUTTON_POSITIVE, R.string.ok, new PositiverOnClockListener(a));

						a.show();

					} else {
						PermissionDialogST.getInstance().displayPermissionDialog(
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								SettingsHistoryActivity.this,
								findViewById(R.id.settings_history_main),
								R.string.permission_explain_external_storage_history);
					}
			}

	}

    /**
     * Receives the loaded history. Its run method chooses between onRun for a non-empty list and
     * onRunNull.
     */
    class HistoryLoaderRunnable extends DataRunnable<ArrayList<HistoryChargeItem>> {

        @Override
        public void run() {
            // A null or empty history goes to onRunNull, which only hides the indicator. The list
            // then gets no adapter and the recall controls get no listeners.
            if (getData() != null && getData().size() > 0) {
                onRun();
            } else {
                onRunNull();
            }
        }

        @Override
        public void onRun() {
            Tools.HideLoading(findViewById(android.R.id.content));
            // The adapter is stored in mad so that the recall handlers can rebind the rows later.
            mad = new HistoryArrayAdapter(SettingsHistoryActivity.this,
                    getData());
            lv.setAdapter(mad);
            ImageButton ibRecall = (ImageButton) findViewById(R.id.settings_history_iv_recall);
            ibRecall.setOnClickListener(new RecallOnClickListner());
            TextView tv = (TextView) findViewById(R.id.settings_history_tv_recall);
            tv.setText(R.string.set_hist_recall_email_title);
            tv.setOnClickListener(new RecallOnClickListner());

            // Item clicks matter only in recall mode. In normal mode this handler does nothing.
            lv.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent,
                                        View view, int position, long id) {

                    Tools.Log(TAG, "onItemClick position:" + position);
                    Tools.Log(TAG, "onItemClick showRecall:" + showRecall);

                    if (showRecall) {

                        HistoryArrayAdapter haa = (HistoryArrayAdapter) parent.getAdapter();

                        HistoryChargeItem hci = haa.getItem(position);
                        // Only stamp purchases can be recalled; gift and load rows are ignored
                        // here.
                        if (hci instanceof HistoryStampOpenChargeItem) {
                            HistoryStampOpenChargeItem item = (HistoryStampOpenChargeItem) hci;
                            boolean wasCanceled = false;

                            // A null canceled flag counts as not canceled.
                            if (item.getWasCanceled() != null) {
                                wasCanceled = item.getWasCanceled();
                            }
                            if(!wasCanceled) {

                                analyticsEvent("Settings-HistoryView", "Settings", "HistoryView", "Recall Purchase Requested", 0L);

                                // The ID is stored on the activity because the camera result
                                // arrives in onActivityResult, which has no other way to know
                                // which purchase was chosen.
                                currentOpenChargeCardPaymetnID = item.getOpenChargeCardPaymentId();

                                Tools.Log("onClick", "currentOpenChargeCardPaymetnID:" + currentOpenChargeCardPaymetnID);

                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_hist_picture_of), Toast.LENGTH_LONG).show();

                                startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
                            }
                        }

                    }
                }
            });
        }

        @Override
        public void onRunNull() {
            Tools.HideLoading(findViewById(android.R.id.content));
        }

    }

	/**
	 * Row click handler used in recall mode. It holds the payment ID of the row it was bound to
	 * and starts the camera.
	 */
	class LaunchCameraForRefund implements OnClickListener {
		private String id;

		public LaunchCameraForRefund(String openChargeCardPaymentId) {
			id = openChargeCardPaymentId;
		}

		@Override
		public void onClick(View v) {
            analyticsEvent("Settings-HistoryView", "Settings", "HistoryView", "Recall Purchase Requested", 0L);

            // This overwrites any earlier selection, so the most recently tapped row decides which
            // purchase is recalled.
            currentOpenChargeCardPaymetnID = id;

			Tools.Log("onClick", "currentOpenChargeCardPaymetnID:" + currentOpenChargeCardPaymetnID);

			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_hist_picture_of), Toast.LENGTH_LONG).show();

			startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
		}

	}

	/**
	 * Handles the server reply to the recall request. A result is only logged, and a null result
	 * is ignored.
	 */
	class RecallRequestRunnable extends DataRunnable<Boolean> {

		@Override
		public void onRun() {
			Tools.Log(TAG, "RecallRequestRunnable finish");
		}

		@Override
		public void onRunNull() {
		}

	}

	/**
	 * Binds each history item to a row. The rendering and click behaviour depend on the item's
	 * type and on showRecall.
	 */
	private class HistoryArrayAdapter extends
			ArrayAdapter<HistoryChargeItem> {

		private final AppCompatActivity context;

		/**
		 * Same list that was passed to super, so getItem and historyItems.get read the same items.
		 */
		private final ArrayList<HistoryChargeItem> historyItems;

		public HistoryArrayAdapter(AppCompatActivity context, ArrayList<HistoryChargeItem> items) {
			super(context, R.layout.settings_history_item, items);

			this.context = context;
			this.historyItems = items;
		}

		/**
		 * Drops the decimal part for whole amounts: 12.0 becomes "12", while 12.5 becomes "12.5"
		 * through the float's own string form.
		 */
		private String fmt(float price) {

			int pricei = (int) price;

			if (price == pricei)
				return String.format("%d", pricei);

			return String.format("%s", price);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;

			ViewHolder holder = null;

			// Recycled rows reuse the holder saved in the tag, so findViewById runs only once per
			// inflated row.
			if (rowView == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				rowView = inflater.inflate(R.layout.settings_history_item,
						parent, false);

				holder = new ViewHolder();

				holder.Line0 = (TextView) rowView
						.findViewById(R.id.settings_history_item_tv_amount);

				holder.Line1 = (TextView) rowView
						.findViewById(R.id.settings_history_item_tv_title);

				holder.Line2 = (TextView) rowView
						.findViewById(R.id.settings_history_item_tv_details);

				holder.recall = (ImageView) rowView
						.findViewById(R.id.settings_history_item_iv_recall);

				holder.crossLine = (View) rowView
						.findViewById(R.id.settings_history_cross_line);

				holder.receipeAmount = (TextView) rowView.findViewById(R.id.settings_history_amount_receipt);

				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();

			}


			// The gift types are tested before the plain load type, so that a gift item that is
			// also a load item gets its own text. Reordering would show gift rows as plain loads.
			if (historyItems.get(position) instanceof HistoryLoadReceiveGiftOpenChargeItem) {
				HistoryLoadReceiveGiftOpenChargeItem item = (HistoryLoadReceiveGiftOpenChargeItem) historyItems.get(position);
				ShowItem(item, holder, rowView);
			} else if(historyItems.get(position) instanceof HistoryLoadGiftOpenChargeItem) {
				HistoryLoadGiftOpenChargeItem item = (HistoryLoadGiftOpenChargeItem) historyItems.get(position);
				ShowItem(item, holder, rowView);
			} else if(historyItems.get(position) instanceof HistoryStampOpenChargeItem) {
				HistoryStampOpenChargeItem item = (HistoryStampOpenChargeItem) historyItems.get(position);
				ShowItem(item, holder, rowView);
			} else if(historyItems.get(position) instanceof HistoryLoadOpenChargeItem) {
				HistoryLoadOpenChargeItem item = (HistoryLoadOpenChargeItem) historyItems.get(position);
				ShowItem(item, holder, rowView);
			} else {
				Tools.Log("The impossible happend", "The impossible happend");
			}



			return rowView;
		}

		/**
		 * HistoryItemClick launches the details activity
		 */
		class HistoryItemClick implements View.OnClickListener {
			private String eventId;
			private String date;
			private String branchName;

			public HistoryItemClick(String date2, String branchName2, String eventId2) {
				date = date2;
				branchName = branchName2;
				eventId = eventId2;

			}

			/**
			 * Opens SettingsHistoryInvoiceActivity with the event ID, formatted date and branch
			 * name as extras.
			 */
			@Override
			public void onClick(View v) {
                analyticsEvent("Settings-HistoryView", "Settings", "HistoryView", "Recall Purchase Requested", 0L);

				Tools.Log("onClick", "currentOpenChargeCardPaymetnID:" + eventId);

				Intent data = new Intent(SettingsHistoryActivity.this, SettingsHistoryInvoiceActivity.class);
				data.putExtra("eventId", eventId);
				data.putExtra("date", date);
				data.putExtra("branchName", branchName);
				startActivity(data);

			}
		}

		/**
		 * Received-gift row. It is first filled as a plain load row, and then the title is
		 * replaced with the sender's name and a gift color.
		 */
		private void ShowItem(HistoryLoadReceiveGiftOpenChargeItem item, ViewHolder holder, View rowView) {
			rowView.setOnClickListener(null);
			// The cast selects the plain-load overload, which sets the amount, date, receipt and
			// recall reset that this row shares with loads.
			ShowItem((HistoryLoadOpenChargeItem) item, holder, rowView);
			holder.Line1.setText(String.format(
					getResources().getString(R.string.giftcard_history_from),
					item.getFromUserName()));

			// Clears strike-through left by a recycled canceled stamp row. If the flag is set, XOR
			// removes it; if it is not set, the flags pass through unchanged, so XOR never adds
			// it.
			holder.Line1
					.setPaintFlags((holder.Line1.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0 ? holder.Line1
							.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG
							: holder.Line1.getPaintFlags());

			holder.Line1.setTextColor(getResources().getColor(R.color.SettingsHistoryFromGiftCard));
		}

		/**
		 * Sent-gift row. It is filled as a plain load row, then the title names the recipient and
		 * uses the sent-gift color.
		 */
		private void ShowItem(HistoryLoadGiftOpenChargeItem item,
				ViewHolder holder, View rowView) {
			rowView.setOnClickListener(null);
			ShowItem((HistoryLoadOpenChargeItem) item, holder, rowView);
			holder.Line1.setText(String.format(
					getResources().getString(R.string.giftcard_history_to),
					item.getToUserName()));

			holder.Line1
					.setPaintFlags((holder.Line1.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0 ? holder.Line1
							.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG
							: holder.Line1.getPaintFlags());

			holder.Line1.setTextColor(getResources().getColor(R.color.SettingsHistoryToGiftCard));

		}

		/**
		 * Load row: no cross line, no recall icon and no row click. Every view is reset here
		 * because rows are recycled from other item types.
		 */
		private void ShowItem(HistoryLoadOpenChargeItem item,
				ViewHolder holder, View rowView) {
			rowView.setOnClickListener(null);

			holder.crossLine.setVisibility(View.INVISIBLE);

			Tools.Log("HistoryLoadOpenChargeItem", "amount:" + item.getAmountLoaded().getAmount());

			// The currency comes from the price paid, while the number comes from the amount
			// loaded.
			holder.Line0.setText(Tools.getCurrency(item.getPricePaid())
								+ String.format("%s", fmt(item.getAmountLoaded().getAmount())));

			holder.Line0.setTextColor(getResources().getColor(R.color.SettingsHistoryLoad));


			holder.Line1.setText(getResources().getString(R.string.set_hist_load));

			holder.Line1
					.setPaintFlags((holder.Line1.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0 ? holder.Line1
							.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG
							: holder.Line1.getPaintFlags());

			holder.Line1.setTextColor(getResources().getColor(R.color.SettingsHistoryLoad));

			// The time and date are padded on the left to fixed widths of 8 and 10 characters. A
			// 7-character time such as "14:05 |" gets one leading space, and an 8-character date
			// gets two, so the columns line up.
			String date1 = String.format("%1$8s", String.valueOf(DateFormat.format("kk:mm |", item.getDate().getTime())));
			String date2 = String.format("%1$10s", String.valueOf(DateFormat.format("dd.MM.yy", item.getDate().getTime())));

			holder.Line2.setText(date1 + date2);

			holder.Line2.setTextColor(getResources().getColor(R.color.SettingsHistoryTextActive));

			Tools.Log("HistoryLoadOpenChargeItem", "date:" + date1 + date2);

			// Hides the recall icon and clears its tag, so a recycled stamp row does not keep a
			// payment ID.
			holder.recall.setClickable(false);
			holder.recall.setVisibility(View.INVISIBLE);
			holder.recall.setTag(null);

			Tools.Log(TAG, "item.getDiscountAmount():" + item.getPricePaid());

			// A null price paid hides the receipt line. Otherwise the line shows the formatted
			// price followed by its currency.
			if(item.getPricePaid() != null) {

				holder.receipeAmount.setVisibility(View.VISIBLE);

				holder.receipeAmount.setText(
							String.format(getResources().getString(R.string.set_hist_receipt_amount),
												item.getPricePaid().getAmount())
							+ Tools.getCurrency(item.getPricePaid())
						);

				holder.receipeAmount.setTextColor(getResources().getColor(R.color.SettingsHistoryTextActive));
			} else {
				holder.receipeAmount.setVisibility(View.INVISIBLE);
			}
		}

		/**
		 * Stamp purchase row. The canceled state drives the cross line, colors and strike-through,
		 * and showRecall chooses between the invoice click and the camera click.
		 */
		private void ShowItem(HistoryStampOpenChargeItem item,
				ViewHolder holder, View rowView) {

			boolean wasCanceled = false;

			// A null canceled flag counts as not canceled, the same rule the item click handler
			// uses.
			if (item.getWasCanceled() != null && item.getWasCanceled()) {
				wasCanceled = true;
			}

			if (wasCanceled) {

				holder.crossLine.setVisibility(View.VISIBLE);
			} else {
				holder.crossLine.setVisibility(View.INVISIBLE);
			}

			Tools.Log("HistoryStampOpenChargeItem", "amount:" + item.getAmountPaid().getAmount());
			Tools.Log("HistoryStampOpenChargeItem", "branch:" + item.getBranchName());

			holder.Line0.setText(Tools.getCurrency(item.getAmountPaid())
					+ String.format("%s",
                    fmt(item.getAmountPaid().getAmount())));

			if(wasCanceled) {
				holder.Line0.setTextColor(getResources().getColor(R.color.SettingsHistoryTextCancel));
			} else {
				holder.Line0.setTextColor(getResources().getColor(R.color.SettingsHistoryTextActive));
			}

			holder.Line1.setText(item.getBranchName());

			if (wasCanceled) {
				// OR sets strike-through whether or not the recycled view already had it.
				holder.Line1.setPaintFlags(holder.Line1.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
				holder.Line1.setTextColor(getResources().getColor(R.color.SettingsHistoryTextCancel));
			} else {

				holder.Line1.setPaintFlags((holder.Line1.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0 ? holder.Line1
						.getPaintFlags() ^ Paint.STRIKE_THRU_TEXT_FLAG
						: holder.Line1.getPaintFlags()

				);
				holder.Line1.setTextColor(getResources().getColor(R.color.SettingsHistoryTextActive));
			}

			String date1 = String.format("%1$8s", String.valueOf(DateFormat.format("kk:mm |", item.getDate().getTime())));
			String date2 = String.format("%1$10s", String.valueOf(DateFormat.format("dd.MM.yy", item.getDate().getTime())));

			holder.Line2.setText(date1 + date2);

			final String date = date1 + date2;

			final String branchName = item.getBranchName();

			final String eventId = item.getOpenChargeCardPaymentId();

			holder.Line2.setTextColor(getResources().getColor(R.color.SettingsHistoryTextActive));

			Tools.Log("HistoryStampOpenChargeItem", "date:" + date1 + date2);

			// Starts each bind from a hidden, non-clickable icon with no row listener. The
			// branches below enable only what the current state allows.
			holder.recall.setClickable(false);
			holder.recall.setVisibility(View.INVISIBLE);
			// The icon's click handler reads the payment ID from this tag, so the tag must be set
			// on every bind.
			holder.recall.setTag(item.getOpenChargeCardPaymentId());
			rowView.setOnClickListener(null);

			   // In recall mode, a row that was not canceled opens the camera for its payment. In
			   // normal mode it opens the invoice screen. Canceled rows get no row click in either
			   // mode.
			   if (showRecall) {
				if (!wasCanceled) {
					holder.recall.setClickable(true);
					holder.recall.setVisibility(View.VISIBLE);

					rowView.setOnClickListener(new LaunchCameraForRefund(item.getOpenChargeCardPaymentId()));
				}
			} else {
				if (!wasCanceled) {
					rowView.setOnClickListener(new HistoryItemClick(date, branchName, eventId));
				}
			}

			if (showRecall) {
				if (!wasCanceled) {
					holder.recall.setClickable(true);
					holder.recall.setVisibility(View.VISIBLE);
				}
			}

			// Canceled rows get no icon listener and no receipt line.
			if (!wasCanceled) {
				holder.recall.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

                        analyticsEvent("Settings-HistoryView", "Settings", "HistoryView", "Recall Purchase Requested", 0L);

                        // The ID is taken from the view's tag rather than captured, so it follows
                        // whatever item this recycled view was last bound to.
                        currentOpenChargeCardPaymetnID = (String) v.getTag();

						Tools.Log("onClick", "currentOpenChargeCardPaymetnID:" + currentOpenChargeCardPaymetnID);

						Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

						Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_hist_picture_of), Toast.LENGTH_LONG).show();

						startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST);
					}

				});


				Tools.Log(TAG, "item.getDiscountAmount():" + item.getDiscountAmount());

				// Without a discount amount the receipt line is hidden.
				if(item.getDiscountAmount() != null) {

					holder.receipeAmount.setVisibility(View.VISIBLE);

					// The receipt shows the paid amount minus the discount; 50 paid with a 5
					// discount shows 45, in the currency of the paid amount.
					holder.receipeAmount.setText(
							String.format(getResources().getString(R.string.pos_charge_at_receipt),
								Tools.getCurrency(item.getAmountPaid()),
								(item.getAmountPaid().getAmount() - item.getDiscountAmount().getAmount())));

					holder.receipeAmount.setTextColor(getResources().getColor(R.color.SettingsHistoryTextActive));
				} else {
					holder.receipeAmount.setVisibility(View.INVISIBLE);
				}
			} else {
				holder.receipeAmount.setVisibility(View.INVISIBLE);
			}



		}

		/**
		 * Caches a row's views: the amount, title, date line, recall icon, cancel cross line and
		 * receipt amount.
		 */
		class ViewHolder {

            public TextView Line0;

            public TextView Line1;

			public TextView Line2;

			public ImageView recall;

			public View crossLine;

			public TextView receipeAmount;
		}

	}
}
