/*
 * Lets the user pick who receives a shared coupon, either from the phone's contacts or by typing a
 * number by hand. show checks the stored permission-denied flag and the READ_CONTACTS grant, then
 * either starts LoadContacts or asks for the permission; onRequestPermissionsResult records the
 * answer and calls show again. LoadContacts reads and sorts the contacts off the main thread. Back
 * on the main thread it binds them to a ContactSimpleAdapter, wires search, selection and focus
 * handling, and sizes the list. The full list in contacts and the filtered list in afterFilter are
 * shared by filterContacts and the adapter, and picking a contact stores it in the flow data and
 * moves the container to view index 3.
 */
package com.evdeto.views.coupons;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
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
import com.evdeto.data.CouponsFlowData;
import com.evdeto.design.EditTextFont;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.dialog.FullScreenEditTextDailog;
import com.evdeto.permissions.PermissionDialogST;
import com.evdeto.permissions.PermissionsManager;
import com.evdeto.views.BaseFlipperView;
import com.evdeto.views.BaseView;
import com.evdeto.whitelabel.GuiUtils;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CouponShareChooseView extends BaseView<CouponsFlowData> {
    private static final String TAG = "CouponShareChooseView";
    private ContactSimpleAdapter adapter;
    /**
     * Every loaded contact, replaced on each load; filterContacts rewrites the pass-filter flag of
     * each entry on every search.
     */
    private ArrayList<ContactForDisplay> contacts;
    /**
     * The list handed to the adapter; filterContacts clears and refills this same instance instead
     * of replacing it, so the adapter still shows it after notifyDataSetChanged.
     */
    private ArrayList<ContactForDisplay> afterFilter;
    /**
     * Set after the first load so the search TextWatcher is attached only once, even when show
     * runs again and LoadContacts repeats.
     */
    private boolean                      isInitialized = false;
    /**
     * The blank footer added by the last load, kept so the next load can remove it before adding a
     * new one.
     */
    private View                         listFooter;

    public CouponShareChooseView(BaseFlipperView<CouponsFlowData> father, BaseActivityAnalytics context) {
        super(father, context);
        init(R.layout.coupon_share_contact_chooser);
    }

    @Override
    public void init(int bundle) {
        super.init(bundle);
    }

    @Override
    public void onAppear() {
        super.onAppear();
        GuiUtils.HideFooter(getContext());
        GuiUtils.hideHeaderBG(getCurrent(), R.id.header_ref_contact_share);
        GuiUtils.hideHeaderIcon(getCurrent(), R.id.header_ref_contact_share);
        GuiUtils.ShowBack(getContext(), getCurrent(), R.id.header_ref_contact_share,
                R.color.Grey,
                android.R.color.transparent);
    }

    @Override
    public void show(CouponsFlowData data) {
        setFlowData(data);
        // Once the user has refused the permission, neither loading nor the permission dialog
        // runs, so the list stays empty and only manual entry below works; this also stops show,
        // called again from onRequestPermissionsResult, from prompting again.
        if (!getFlowData().isPermissionDeny()) {
            if (PermissionsManager.getInstance().isPermissionGranted(getContext(), Manifest.permission.READ_CONTACTS)) {
                FullScreenDialogLoading.getInstance(getContext(), getClass().getSimpleName()).show();
                new LoadContacts().execute();
            } else {
                // The answer arrives through onRequestPermissionsResult, which records it and
                // calls show again.
                PermissionDialogST.getInstance().displayPermissionDialog(
                        Manifest.permission.READ_CONTACTS,
                        getContext(),
                        getContext().findViewById(R.id.main_dl),
                        R.string.permission_explain_read_contact_gift);
            }
        }

        // Manual entry is wired on every show, whatever the permission outcome.
        View enterManual = getCurrent().findViewById(R.id.coupon_share_contact_chooser_phone_number_enter);
        enterManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FullScreenEditTextDailog dialog = new FullScreenEditTextDailog(getContext(), R.style.PauseDialog, R.layout
                        .full_screen_dialog_et,
                        InputType.TYPE_CLASS_PHONE, getResources().getString(R.string.coupon_select_manual_hint));
                // The result is read when the dialog is cancelled; only if its OK flag is set does
                // the typed text become the chosen contact, used as both name and phone number,
                // before the container switches to view index 3.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (((FullScreenEditTextDailog) dialog).isOKClicked()) {
                            ContactForDisplay cfd = new ContactForDisplay(((FullScreenEditTextDailog) dialog).getTextForDialog(),
                                    ((FullScreenEditTextDailog) dialog).getTextForDialog());
                            getFlowData().setChosenContact(cfd);
                            GuiUtils.hideKeyboard(getContext());
                            getContainer().showSpecificView(3, getFlowData());
                        }
                    }
                });
                dialog.show();
                GuiUtils.showKeyboard(getContext());
            }
        });
        //Clear focus on edittext in second opening of this view
        getCurrent().findViewById(R.id.coupon_share_contact_chooser_et).clearFocus();
        // Together with clearFocus this leaves the search field inactive, so the focus listener
        // brings back the headers hidden while it had focus.
        getCurrent().findViewById(R.id.coupon_share_contact_chooser_et).setSelected(false);


    }

    /**
     * Marks each contact in contacts as passing or not, then rebuilds afterFilter from the passing
     * ones and refreshes the adapter. Names match case-insensitively, while phone numbers match on
     * the raw text: searching "da" passes "Dana", and searching "052" passes any number containing
     * 052. An empty string passes every contact. contacts must already be loaded, which holds
     * because only LoadContacts and the watcher it installs call this.
     */
    private void filterContacts(String s) {
        if (!Tools.isStringEmpty(s)) {
            for (ContactForDisplay cfd : contacts)
                if (cfd.getName().toLowerCase().contains(s.toLowerCase()) || cfd.getPhoneNumber().contains(s)) {
                    cfd.setPassFilter(true);
                } else {
                    cfd.setPassFilter(false);
                }
        } else {
            for (ContactForDisplay cfd : contacts)
                cfd.setPassFilter(true);
        }
        if (afterFilter == null)
            afterFilter = new ArrayList<ContactForDisplay>();
        afterFilter.clear();
        for (ContactForDisplay cfd : contacts) {
            if (cfd.isPassFilter()) {
                // The shown items are new objects carrying only name and number, separate from the
                // entries in contacts.
                afterFilter.add(new ContactForDisplay(cfd.getName(), cfd.getPhoneNumber()));
            }
        }
        // adapter is still null during the first call from onPostExecute, which builds it right
        // afterwards on the refilled afterFilter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the container back to view index 0 with the current flow data.
     */
    class BackToHomeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            getContainer().showSpecificView(0, getFlowData());
        }
    }

    /**
     * Renders each contact as a name text and a bracketed phone text, reusing recycled rows
     * through a ViewHolder stored as the row's tag.
     */
    class ContactSimpleAdapter extends ArrayAdapter<ContactForDisplay> {


        public ContactSimpleAdapter(Context context, int resource, List<ContactForDisplay> objects) {
            super(context, resource, objects);


        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // reuse views
            ViewHolder holder;
            if (rowView == null) {
                // The cast requires the context given to the adapter to be an AppCompatActivity.
                LayoutInflater inflater = ((AppCompatActivity) getContext()).getLayoutInflater();
                rowView = inflater.inflate(R.layout.coupon_share_contact_chooser_item, parent, false);


                // configure view holder
                holder = new ViewHolder();
                holder.name = (TextViewFont) rowView.findViewById(R.id.coupon_share_contact_chooser_item_name_tv);
                holder.phone = (TextViewFont) rowView.findViewById(R.id.coupon_share_contact_chooser_item_phone_tv);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();

            }


            holder.name.setText(getItem(position).getName());
            // A number 0521234567 is shown as (0521234567).
            holder.phone.setText(String.format("(%s)", getItem(position).getPhoneNumber()));


            return rowView;
        }


        class ViewHolder {
            public TextViewFont name;
            public TextViewFont phone;

        }

    }

    /**
     * Loads contacts in the background, then builds the list UI on the main thread; each show with
     * the permission granted runs a new instance.
     */
    class LoadContacts extends AsyncTask<Void, Void, ArrayList<ContactForDisplay>> {
        @Override
        protected void onPreExecute() {
            Tools.Log("LoadContacts", "onPreExecute");
            FullScreenDialogLoading.getInstance(getContext(), "").show();
        }

        @Override
        protected ArrayList<ContactForDisplay> doInBackground(Void... voids) {
            // A positive value lowers this thread's scheduling priority below the default, so the
            // query yields to the UI thread.
            android.os.Process.setThreadPriority(9);
            Tools.Log("LoadContacts", "doInBackground");
            ArrayList<ContactForDisplay> contactsFull = new ArrayList<ContactForDisplay>();
            // Each row of the phone data table becomes one entry, so a contact with two numbers
            // appears twice.
            Cursor phones = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null, null, null,
                    null);

            while (phones.moveToNext()) {
                String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                ContactForDisplay cfd = new ContactForDisplay(name, phoneNumber);
                cfd.setPassFilter(true);
                contactsFull.add(cfd);
            }

            phones.close();
            // Sorted by ContactForDisplay's natural ordering before display.
            Collections.sort(contactsFull);
            return contactsFull;
        }

        @Override
        protected void onPostExecute(ArrayList<ContactForDisplay> contactSimples) {
            super.onPostExecute(contactSimples);
            Tools.Log("LoadContacts", "onPostExecute");
            contacts = contactSimples;
            // An empty filter marks every contact as passing and fills afterFilter, which has to
            // exist before the adapter is built on it below.
            filterContacts("");
            adapter = new ContactSimpleAdapter(getContext(), R.layout.coupon_share_contact_chooser_item, afterFilter);

            final ListView lv = (ListView) getCurrent().findViewById(R.id.coupon_share_contact_chooser_lv);
            final EditTextFont et = (EditTextFont) getCurrent().findViewById(R.id.coupon_share_contact_chooser_et);
            getCurrent().findViewById(R.id.coupon_share_contact_chooser_searchicon);
            // While the search field has focus the header container is gone and the search icon
            // hidden; losing focus restores both.
            et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    View ivSearch = getCurrent().findViewById(R.id.coupon_share_contact_chooser_searchicon);
                    if (hasFocus) {
                        getCurrent().findViewById(R.id.coupon_share_contact_chooser_headers_container).setVisibility(View.GONE);
                        ivSearch.setVisibility(View.INVISIBLE);
                    } else {
                        getCurrent().findViewById(R.id.coupon_share_contact_chooser_headers_container).setVisibility(View.VISIBLE);
                        ivSearch.setVisibility(View.VISIBLE);

                    }
                }
            });
            // The condition guards only the next statement: the watcher is added on the first load
            // alone, because the same EditText survives later loads and each extra watcher would
            // run the filter again on every keystroke.
            if (!isInitialized)
            et.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    filterContacts(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            isInitialized = true;

            lv.setAdapter(adapter);

            // The item is read from the filtered list shown, so the chosen contact matches the
            // tapped row even during a search.
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {

                    getFlowData().setChosenContact((ContactForDisplay) parent.
                            getItemAtPosition(position));
                    GuiUtils.hideKeyboard(getContext());
                    getContainer().showSpecificView(3, getFlowData());
                }
            });
            // Removes the previous blank footer so repeated loads do not stack them.
            if (listFooter != null)
                lv.removeFooterView(listFooter);
            setListViewHeightBasedOnChildren(lv);
            Display d = getContext().getWindowManager().getDefaultDisplay();
            Point sd = new Point();
            d.getSize(sd);
            // A blank, non-selectable footer as tall as the screen, for example 1920 px on a 1080
            // × 1920 display, is appended so the last rows can scroll far above the bottom edge.
            int h = sd.y;
            View v = new View(getContext());
            v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h));
            lv.addFooterView(v, null, false);
            listFooter = v;
            // The loading dialog is closed only here, once the list is ready.
            FullScreenDialogLoading.getInstance(getContext(), getClass().getSimpleName()).cancel();
        }

    }


    /**
     * Sets the list's layout height to the measured height of its rows plus dividers. Rows are
     * measured one by one with an unspecified height while a single view is reused, and measuring
     * stops once the sum exceeds the screen height, or 200 px when that is zero. Example: three
     * 100 px rows with a 2 px divider give 300 + 2 × 2 = 304.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            View view = null;
            int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                    View.MeasureSpec.UNSPECIFIED);
            Display d = getContext().getWindowManager().getDefaultDisplay();
            Point s = new Point();
            d.getSize(s);


            int maxHeight = s.y > 0 ? s.y : 200;
            int totalHeight = 0;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                view = listAdapter.getView(i, view, listView);
                // Only the first reused view gets explicit layout params; later getView calls
                // recycle that view and keep them.
                if (i == 0)
                    view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
                if (totalHeight > maxHeight) break;
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();


            params.height = totalHeight
                    + (listView.getDividerHeight() *
                    (listAdapter.getCount() - 1));
            listView.setLayoutParams(params);
        }
    }

    /**
     * The first back press only leaves the search field, which restores the headers; a later one
     * returns to view index 0.
     */
    @Override
    public void onBackPressed() {
        EditTextFont et = (EditTextFont) getCurrent().findViewById(R.id.coupon_share_contact_chooser_et);
        if (et != null && et.hasFocus())
            et.clearFocus();
        else
            getContainer().showSpecificView(0, getFlowData());
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Tools.Log(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
        switch (requestCode) {
        case PermissionsManager.PERMISSION_READ_CONTACT_CODE:
            PermissionDialogST.getInstance().hidePermissionDialog(requestCode, getContext());
            // An empty result, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getFlowData().setPermissionDeny(false);
            } else {
                getFlowData().setPermissionDeny(true);
            }
            show(getFlowData());
            break;
        }
    }


}
