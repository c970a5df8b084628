/*
 * The first gift card step reads every phone entry from the device contacts, sorts them, and lists
 * them under a search field that filters by name or number. show() loads the contacts only when
 * the list has no adapter yet and the user has not denied access. Otherwise it asks for
 * READ_CONTACTS, and onRequestPermissionsResult records a denial in the flow data and calls show()
 * again. Filtering marks each contact as passing or not and refreshes the adapter. Tapping a row
 * copies its name and phone into the flow data and advances the container.
 */
package com.evdeto.views.giftcard;

import android.Manifest.permission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.evdeto.adapters.ContactAdapter;
import com.evdeto.adapters.ContactForDisplay;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.GiftCardFlowData;
import com.evdeto.design.ContactListView;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.permissions.PermissionDialogST;
import com.evdeto.permissions.PermissionsManager;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Collections;

public class GiftCardContactPickerView extends BaseView<GiftCardFlowData> {

	private static String TAG = GiftCardContactPickerView.class.getName();

	/**
	 * Filled by loadContacts(). filterContacts() iterates over it, which works because the search
	 * view that triggers filtering is created only after loading.
	 */
	private ArrayList<ContactForDisplay> contacts;
	private ContactAdapter ca;

	public GiftCardContactPickerView(BaseFlipperView<GiftCardFlowData> father, BaseActivityAnalytics context) {
		super(father, context);
		init(R.layout.giftcard_contact_list_new);

	}

	@Override
	public void onAppear() {
		Tools.Log(TAG, "onAppear()");
		super.onAppear();
		GuiUtils.ShowBack(getContext(), R.id.settings_header, R.color.Grey, android.R.color.transparent);
		if (getContext().getResources().getBoolean(R.bool.NewDesign)) {
			GuiUtils.showHeader(getContext(), R.id.settings_header);
			GuiUtils.hideHeaderBG(getContext(), R.id.settings_header);
			GuiUtils.hideHeaderIcon(getContext(), R.id.settings_header);
		} else {
			View headerRef = getContext().findViewById(R.id.header_ref);
			ViewGroup.LayoutParams lp = headerRef.getLayoutParams();
			lp.height = getContext().getResources().getDimensionPixelSize(R.dimen.header_general_height);
			headerRef.setLayoutParams(lp);
			GuiUtils.showHeader(getContext(), R.id.settings_header);
		}
	}

	@Override
	public void show(GiftCardFlowData data) {
		Tools.Log(TAG, "show()");
		setFlowData(data);
		super.show(data);

		TextViewFont title = (TextViewFont) (getCurrent().findViewById(R.id.giftcard_contact_list_title));
		title.setText(getResources().getString(R.string.giftcard_contact_title));

		ListView lv = (ListView) getCurrent().findViewById(R.id.giftcard_contact_list_lv);
		// A set adapter means the contacts are already loaded, so returning to this screen skips
		// both reloading and the permission check.
		if (lv.getAdapter() == null) {
			// After a denial the list stays empty and no permission dialog appears again for this
			// flow data.
			if (!getFlowData().isDenyPermission()) {
				if (PermissionsManager.getInstance().isPermissionGranted(getContext(),
						permission.READ_CONTACTS)) {
					loadContacts();
				} else {
					PermissionDialogST.getInstance().displayPermissionDialog(permission.READ_CONTACTS,
							getContext(), getContext().findViewById(R.id.giftcard_main),
							R.string.permission_explain_read_contact_gift);

				}
			}
		}
	}

	@Override
	public void finish() {

	}

	@Override
	public void onBackPressed() {
		// Ends the whole container, because this view's own finish() does nothing.
		getContainer().finish();
		finish();
	}

	private void loadContacts() {
		FullScreenDialogLoading pdl = FullScreenDialogLoading.getInstance(getContext(),
				getClass().getSimpleName());
		pdl.show();
		contacts = new ArrayList<ContactForDisplay>();

		// Queries every phone row with no projection, filter or ordering, so a contact with
		// several numbers yields one entry per number.
		Cursor phones = getContext().getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		while (phones.moveToNext()) {
			String name = phones.getString(phones
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			String phoneNumber = phones.getString(phones
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			ContactForDisplay cfd = new ContactForDisplay(name, phoneNumber);

			// Every contact starts visible until a search narrows the list.
			cfd.setPassFilter(true);
			contacts.add(cfd);

		}
		phones.close();
		Collections.sort(contacts);
		pdl.cancel();
		// The list widgets are built only now, so the adapter and search view always see loaded
		// contacts.
		onLayoutReady();
	}

	private void onLayoutReady() {

		ContactListView lv = (ContactListView) getCurrent().findViewById(R.id.giftcard_contact_list_lv);

		View header = LayoutInflater.from(getContext()).inflate(R.layout.empty_by_parent, lv, false);
		AbsListView.LayoutParams lp = (AbsListView.LayoutParams) header.getLayoutParams();
		DisplayMetrics metrics = new DisplayMetrics();
		getContext().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// A spacer half the screen height minus 60 px pushes the list down; on a 1920 px tall
		// display it is 1920 / 2 - 60 = 900 px.
		lp.height = metrics.heightPixels / 2 - 60;
		header.setLayoutParams(lp);
		lv.addHeaderView(header, null, false);

		SearchView sv = new SearchView(getContext());
		sv.setBackgroundResource(R.drawable.rectangle_searchview_names);
		// One class serves both search-icon clicks and query text changes, but two separate
		// instances are registered here.
		sv.setOnSearchClickListener(new OnSearchNamesOrPhone());
		sv.setOnQueryTextListener(new OnSearchNamesOrPhone());
		// Framework ids are resolved by name to reach the SearchView's internal plate and text
		// field so they can be recoloured.
		int searchPlateId = sv.getContext().getResources()
				.getIdentifier("android:id/search_plate", null, null);
		View searchPlateView = sv.findViewById(searchPlateId);
		if (searchPlateView != null) {
			searchPlateView.setBackgroundColor(getResources().getColor(R.color.MapBG));
		}

		int id1 = sv.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView textView = (TextView) sv.findViewById(id1);
		textView.setTextColor(getResources().getColor(R.color.MapSearchBranchText));

		sv.setIconifiedByDefault(true);
		lv.addHeaderView(sv, null, false);
		header.requestFocus();

		int colors[] = { getCurrent().getResources().getColor(R.color.DarkGrey),
				getCurrent().getResources().getColor(R.color.DarkGrey),
		};
		lv.setDivider(new GradientDrawable(GradientDrawable.Orientation.BL_TR, colors));
		lv.setDividerHeight(1);
		lv.setOnItemClickListener(new ConatctChooser());
		ca = new ContactAdapter(getContext(), contacts);
		lv.setAdapter(ca);

	}

	class OnSearchNamesOrPhone implements View.OnClickListener, SearchView.OnQueryTextListener {
		private String query;

		@Override
		public void onClick(View v) {
			filterContacts(query);
		}

		@Override
		public boolean onQueryTextSubmit(String query) {
			filterContacts(query);
			this.query = query;
			// Returning false leaves the SearchView's default submit handling in place.
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {

			filterContacts(newText);
			query = newText;
			return false;
		}

	}

	/**
	 * Names match case-insensitively, phones by plain substring; the query "an" passes a contact
	 * named "Dana". When Tools.isStringEmpty reports the query empty, every contact passes.
	 */
	private void filterContacts(String query) {
		if (!Tools.isStringEmpty(query)) {
			for (ContactForDisplay cfd : contacts) {
				if (cfd.getName().toLowerCase().contains(query.toLowerCase())
						|| cfd.getPhoneNumber().contains(query)) {
					cfd.setPassFilter(true);
				} else {
					cfd.setPassFilter(false);
				}
			}
		} else {
			for (ContactForDisplay cfd : contacts) {
				cfd.setPassFilter(true);
			}

		}
		// The adapter exists only after onLayoutReady(); before that, only the pass flags change.
		if (ca != null) {
			ca.notifyDataSetChanged();
		}
	}

	class ConatctChooser implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Tools.Log(TAG, "onItemClick:" + position);

			// Name and phone are read back from the tapped row's text views, and the flow advances
			// only when both are non-empty.
			String name = (String) ((TextView) view.findViewById(R.id.giftcard_contact_item_name)).getText();
			String phone = (String) ((TextView) view.findViewById(R.id.giftcard_contact_item_phone)).getText();
			if (!Tools.isStringEmpty(name) && !Tools.isStringEmpty(phone)) {
				getFlowData().setSendToName(name);
				getFlowData().setSendToPhone(phone);
				Tools.Log(TAG, "Name:" + getFlowData().getSendToName());
				Tools.Log(TAG, "Phone:" + getFlowData().getSendToPhone());
				getContainer().showNext(getFlowData());
			}
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Tools.Log(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
		switch (requestCode) {
		case PermissionsManager.PERMISSION_READ_CONTACT_CODE:
			PermissionDialogST.getInstance().hidePermissionDialog(requestCode, getContext());
			// An empty result array counts as a denial, just like an explicit refusal.
			if ((grantResults.length <= 0) || (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
				getFlowData().setDenyPermission(true);
			}
			// Calling show() again loads the contacts after a grant, or leaves the list empty
			// after a denial.
			show(getFlowData());
			break;
		default:
			break;
		}
	}

}
