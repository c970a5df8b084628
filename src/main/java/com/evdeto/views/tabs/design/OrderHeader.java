/*
 * A header view for an order screen where the user picks a branch from a spinner, a serving option
 * from radio buttons and a delivery address from a dialog, with all choices kept in one
 * OrderHeaderData object. initWithData binds that object, rebuilds the spinner and buttons only
 * when a different object arrives, and then restores the stored selections while callbacks are
 * muted. Each address change sends a delivery-options request. Its response updates the stored
 * address and options, persists the address to preferences and re-sorts the branch adapter. The
 * branch, serving-option and address callbacks fire only after initWithData has lifted the mute.
 */
package com.evdeto.views.tabs.design;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.OrderHeaderData;
import com.evdeto.design.OrderBag;
import com.evdeto.design.TextViewFont;
import com.evdeto.dialog.DeliveryAddressDialog;
import com.evdeto.dialog.FullScreenDialogLoading;
import com.evdeto.model.Branch;
import com.evdeto.model.menu.DeliveryAddress;
import com.evdeto.model.order.DeliveryOption;
import com.evdeto.model.order.DeliveryOptionsRequest;
import com.evdeto.model.order.DeliveryOptionsResponse;
import com.evdeto.model.order.ServingOption;
import com.evdeto.provider.OrderProvider;
import com.evdeto.views.tabs.adapter.BranchSpinnerAdapter;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class OrderHeader extends LinearLayout {

    public BranchSpinnerAdapter getBranchAdapter() {
        return branchAdapter;
    }

    public OrderHeader(Context context) {
        super(context);
        init();
    }

    public OrderHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OrderHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OrderHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Shared by all four constructors. It inflates the layout and looks up the child views. The
     * view then stays invisible and muted until initWithData shows it.
     */
    private void init() {
        // Gives the methods a data object to write into even before initWithData is called.
        if(hData == null) {
            hData = new OrderHeaderData();
        }
        inflate(getContext(), R.layout.order_tab_header, this);
        setVisibility(INVISIBLE);
        muteCallbacks = true;

        addressCard = findViewById(R.id.order_tab_header_card_address);
        addressCardText = findViewById(R.id.order_tab_header_address_tv);
        servingOptionRadioGroup = findViewById(R.id.order_tab_header_servingoption_rg);
        branchSpinner = findViewById(R.id.order_tab_header_branch_spinner);

        addressCard.setOnClickListener(new AddressCardClicked());
    }

    /**
     * Binds header data and can be called repeatedly, for example each time a recycler rebinds the
     * holder.
     */
    public void initWithData(OrderHeaderData headerData) {
        muteCallbacks = true;
        // Passing the same object again skips the rebuild and only reapplies the selections. A
        // null or different object rebuilds the branch adapter and radio buttons from it.
        if(headerData == null || hData != headerData) {
            if(headerData == null) {
                headerData = new OrderHeaderData();
                Tools.Log("OrderHeader", "OrderHeader - Init with null");
            } else {
                Tools.Log("OrderHeader", "OrderHeader - Init with new data!");
            }
            hData = headerData;
            fillBranches(hData.getBranches());
            fillServingOptions(hData.getServingOptions());
            // With no stored address, it falls back to the saved preference address, which also
            // starts a delivery-options request.
            if(hData.getDeliveryAddress() == null) loadPrefDeliveryAddress();
        }
        // These run while muteCallbacks is still true, so the radio-group listener fired by a
        // programmatic check does not reach the serving-option callback.
        setSelectedBranch(hData.getSelectedBranchId());
        setSelectedServingOption(hData.getSelectedServingOptionId());
        Tools.Log("OrderHeader", String.format("OrderHeader - Init with Data: %s", hData.toString()));
        setAddressCardText(hData.getDeliveryAddress());
        // Callbacks are unmuted only after the selections are restored, and the view becomes
        // visible at the same point.
        muteCallbacks = false;
        setVisibility(VISIBLE);
    }

    public OrderHeaderData getHeaderData() {
        return hData;
    }

    /**
     * Starts a delivery-options request for the address, which may be null to ask for options
     * without an address. It then shows a full-screen loader keyed "getDeliveryOptions", which
     * DeliveryOptionsRunnable cancels with the same key. The context must be an AppCompatActivity
     * for the casts.
     */
    private void handleDeliveryAddressChanged(DeliveryAddress deliveryAddress) {
        DeliveryOptionsRequest deliveryOptionsRequest = new DeliveryOptionsRequest();
        deliveryOptionsRequest.setDeliveryAddress(deliveryAddress);
        OrderProvider.getInstance().getDeliveryOptions((AppCompatActivity) getContext(), new DeliveryOptionsRunnable(), deliveryOptionsRequest, null);
        FullScreenDialogLoading.getInstance((AppCompatActivity) getContext(), "getDeliveryOptions").show();
    }

    /**
     * Applies a delivery-options response to the header and then dismisses the loader opened by
     * handleDeliveryAddressChanged.
     */
    class DeliveryOptionsRunnable extends DataRunnable<DeliveryOptionsResponse> {
        @Override
        public void onRun() {
            DeliveryOptionsResponse resp = getData();
            // An address returned by the server replaces the stored one through
            // updateDeliveryAddress, which saves it and notifies listeners.
            if(resp.getDeliveryAddress() != null) updateDeliveryAddress(resp.getDeliveryAddress());
            if(resp.getDeliveryOptions() != null) {
                setDeliveryOptions(resp.getDeliveryOptions());
                // Options returned without an address are cached as the no-address fallback used
                // when an address cannot be geocoded.
                if(resp.getDeliveryAddress() == null) {
                    hData.setDeliveryOptionsNoAddress(resp.getDeliveryOptions());
                }
            } else if(hData.getDeliveryOptionsNoAddress() != null) {
                setDeliveryOptions(hData.getDeliveryOptionsNoAddress());
            }
            FullScreenDialogLoading.getInstance((AppCompatActivity) OrderHeader.this.getContext(), "getDeliveryOptions").smartCancel();
        }

        @Override
        public void onRunNull() {
            // The same loader is cancelled on this path as well, so it does not stay on screen.
            FullScreenDialogLoading.getInstance((AppCompatActivity) OrderHeader.this.getContext(), "getDeliveryOptions").smartCancel();
        }
    }

    public void hideCart() {
        View cart = findViewById(R.id.order_tab_header_bag);
        cart.setVisibility(GONE);
    }

    public void showCart() {
        View cart = findViewById(R.id.order_tab_header_bag);
        cart.setVisibility(VISIBLE);
    }

    public void setPriceToCart(double price) {
        OrderBag cart = findViewById(R.id.order_tab_header_bag);
        // The price is shown with no decimals and a minimum width of two characters, for example
        // 7.6 becomes " 8" and 123.4 becomes "123".
        cart.setAmountText(String.format("%2.0f", price));
    }

    public View getCart() {
        return findViewById(R.id.order_tab_header_bag);
    }

    public View getAddressCard() {
        return addressCard;
    }

    public RadioGroup getServingOptionRadioGroup() {
        return servingOptionRadioGroup;
    }

    public Spinner getBranchSpinner() {
        return branchSpinner;
    }

    public void openBranchSpinner() {
        // The flag is set before opening, so the choice made in the opened dropdown passes the
        // spinnerWasTouched check and is reported.
        spinnerWasTouched = true;
        branchSpinner.performClick();
    }

    public DeliveryAddress getDeliveryAddress() {
        return hData.getDeliveryAddress();
    }

    /**
     * An address with a geo point is shown in black. One without a geo point is replaced by a
     * geocoding-failed message in the refund colour, and null clears the text.
     */
    private void setAddressCardText(DeliveryAddress deliveryAddress) {
        if(deliveryAddress != null) {
            if(deliveryAddress.getGeoPoint() != null) {
                addressCardText.setTextColor(Color.BLACK);
                addressCardText.setText(deliveryAddress.toString());
            } else {
                addressCardText.setTextColor(getResources().getColor(R.color.SettingsHistoryRefund));
                addressCardText.setText(getResources().getString(R.string.order_delivery_address_geocoding_failed));
            }
        } else addressCardText.setText("");
    }

    /**
     * Stores the address and saves it to preferences when it is non-null. It also tells the branch
     * adapter whether a geolocated delivery location exists. Listeners get the address if it has a
     * geo point, otherwise null.
     */
    private void setDeliveryAddress(DeliveryAddress deliveryAddress) {
        hData.setDeliveryAddress(deliveryAddress);
        if(deliveryAddress != null) savePrefDeliveryAddress();
        setAddressCardText(deliveryAddress);
        if(branchAdapter != null) {
            branchAdapter.setHasDeliveryLocation(deliveryAddress != null && deliveryAddress.getGeoPoint() != null);
        }
        if(deliveryAddress != null && deliveryAddress.getGeoPoint() != null) {
            notifyNewValidDeliveryAddress();
        } else {
            notifyDeliveryAddressInvalidated();
        }
    }

    /**
     * Public entry point for an address from outside or from a server response.
     */
    public void updateDeliveryAddress(DeliveryAddress deliveryAddress) {
        setDeliveryAddress(deliveryAddress);
        // For an address that could not be geocoded, the cached no-address options are used.
        // Without that cache, options are cleared and a no-address request is sent, and its
        // response fills the cache.
        if(deliveryAddress != null && deliveryAddress.getGeoPoint() == null) {
            setAddressCardText(deliveryAddress);
            if(hData.getDeliveryOptionsNoAddress() != null) {
                setDeliveryOptions(hData.getDeliveryOptionsNoAddress());
            } else {
                setDeliveryOptions(null);
                handleDeliveryAddressChanged(null);
            }
        }
    }

    /**
     * Opens the address dialog prefilled with the current address. The address is taken only when
     * the dialog is dismissed with OK.
     */
    class AddressCardClicked implements OnClickListener {
        @Override
        public void onClick(View v) {
            DeliveryAddressDialog dad = new DeliveryAddressDialog((AppCompatActivity) getContext());
            dad.setDeliveryAddress(hData.getDeliveryAddress());
            dad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(dad.isOKClicked()) {
                        hData.setDeliveryAddress(dad.getDeliveryAddress());
                        // Only the card text and the request happen here. Saving and notifying
                        // follow later, when the response carries an address back through
                        // updateDeliveryAddress.
                        if(hData.getDeliveryAddress() != null) {
                            setAddressCardText(hData.getDeliveryAddress());
                            handleDeliveryAddressChanged(hData.getDeliveryAddress());
                        }
                    }
                }
            });
            dad.show();
        }
    }

    public void setDeliveryAddressChangedCallback(DataRunnable<DeliveryAddress> deliveryAddressChangedCallback) {
        this.deliveryAddressChangedCallback = deliveryAddressChangedCallback;
    }

    /**
     * Reports the current stored address. Nothing is sent while muted or with no callback set.
     */
    private void notifyNewValidDeliveryAddress() {
        if (deliveryAddressChangedCallback != null && !muteCallbacks) {
            deliveryAddressChangedCallback.setData(hData.getDeliveryAddress());
            deliveryAddressChangedCallback.run();
        }
    }

    /**
     * Sends null so the listener treats the header as having no usable address.
     */
    private void notifyDeliveryAddressInvalidated() {
        if (deliveryAddressChangedCallback != null && !muteCallbacks) {
            deliveryAddressChangedCallback.setData(null);
            deliveryAddressChangedCallback.run();
        }
    }

    /**
     * Stores the options and hands them to the branch adapter, then asks it to re-sort its
     * branches.
     */
    private void setDeliveryOptions(List<DeliveryOption> deliveryOptions) {
        hData.setDeliveryOptions(deliveryOptions);
        if(branchAdapter != null) {
            branchAdapter.updateDeliveryOptions(deliveryOptions);
            branchAdapter.reSortBranches();
        }
    }

    // Prefers an option whose free-delivery threshold is reached; otherwise the first after sorting.
    public DeliveryOption getBestDeliveryOptionForAmount(Double orderAmount) {
        DeliveryOption option = null;
        // Returns null unless options exist and a branch is selected.
        if(hData != null && hData.getDeliveryOptions() != null && hData.getDeliveryOptions().size() != 0 && hData.getSelectedBranchId() != null) {
            List<DeliveryOption> options = new ArrayList<>();
            for (DeliveryOption o : hData.getDeliveryOptions()) {
                // Keeps options for the selected branch that are available now and whose minimum
                // is unset or at most the amount. For example, with an amount of 40, an option
                // with a minimum of 50 is dropped and one with a minimum of 30 is kept.
                if(o.getBranchId().equals(hData.getSelectedBranchId())
                        && o.getAvailability() == DeliveryOption.Availability.AVAILABLE_NOW
                        && (o.getMinimumOrderAmount() == null
                            || o.getMinimumOrderAmount() <= orderAmount)) {
                    options.add(o);
                }
            }
            if(options.size() != 0) {
                for (DeliveryOption o : options) {
                    // Options are checked in list order, before any sorting. With an amount of 40,
                    // a kept option with a free-delivery threshold of 35 is returned at once,
                    // while one with a threshold of 60 is not.
                    if(o.getFreeDeliveryOrderAmount() != null && o.getFreeDeliveryOrderAmount() <= orderAmount) {
                        return o;
                    }
                }
                // Uses DeliveryOption's natural ordering and returns the first option after
                // sorting.
                Collections.sort(options);
                return options.get(0);
            }
        }
        return option;
    }

    public void notifyOnLocationUpdate() {
        // Only re-sorts an adapter that already exists.
        if(branchAdapter != null) branchAdapter.reSortBranches();
    }

    /**
     * Stores the list. Only a non-null list creates a new adapter bound to the spinner, so a null
     * list leaves the previous adapter in place.
     */
    public void fillBranches(List<Branch> branches) {
        hData.setBranches(branches);
        if(branches != null) {
            branchAdapter = new BranchSpinnerAdapter((Activity) getContext(), R.layout.spinner_item, branches, Gravity.START, branchSpinner);
            // The new adapter is seeded with any delivery options already held, so it does not
            // wait for the next response.
            if(hData.getDeliveryOptions() != null) {
                branchAdapter.updateDeliveryOptions(hData.getDeliveryOptions());
            }
            getBranchSpinner().setAdapter(branchAdapter);
            getBranchSpinner().setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the spinner still handle the touch itself, and the flag
                    // marks the next selection as the user's.
                    spinnerWasTouched = true;
                    return false;
                }
            });
            getBranchSpinner().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selections made by setSelection or adapter changes without a touch are
                    // ignored. The flag is reset so one touch counts for only one selection.
                    if (spinnerWasTouched) {
                        spinnerWasTouched = false;
                        Branch branch = null;
                        // Spinner position 0 precedes the branch list, so branches are offset by one
                        if(position > 0) {
                            branch = branchAdapter.getBranches().get(position - 1);
                            hData.setSelectedBranchId(branch.getId());
                        } else {
                            hData.setSelectedBranchId(null);
                        }
                        // The callback receives null when the leading position 0 is chosen.
                        if(branchSelectedCallback != null && !muteCallbacks) {
                            branchSelectedCallback.setData(branch);
                            branchSelectedCallback.run();
                        }
                    }
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Clears the selection whether or not the spinner was touched.
                    hData.setSelectedBranchId(null);
                    if(branchSelectedCallback != null && !muteCallbacks) {
                        branchSelectedCallback.setData(null);
                        branchSelectedCallback.run();
                    }
                }
            });
        }
    }

    public void setBranchSelectedCallback(DataRunnable<Branch> onBranchSelected) {
        this.branchSelectedCallback = onBranchSelected;
    }

    /**
     * Ignores a null id or a missing adapter. The id is stored even if no branch matches, and a
     * match selects its index plus one. For example, the branch at index 2 becomes spinner
     * position 3.
     */
    public void setSelectedBranch(String branchId) {
        if(branchId != null && branchSpinner != null && branchAdapter != null && branchAdapter.getBranches() != null) {
            hData.setSelectedBranchId(branchId);
            for(Branch b : branchAdapter.getBranches()) {
                if(branchId.equals(b.getId())) {
                    branchSpinner.setSelection(branchAdapter.getBranches().indexOf(b) + 1);
                    break;
                }
            }
        }
    }

    /**
     * Rebuilds the radio buttons from the list and hides the address card until an option that
     * needs an address is checked. A null list only stores null and leaves the existing buttons.
     */
    public void fillServingOptions(List<ServingOption> servingOptions) {
        hData.setServingOptions(servingOptions);
        if(servingOptions != null) {
            getServingOptionRadioGroup().removeAllViews();
            getAddressCard().setVisibility(GONE);
            final OrderHeader header = this;

            // When the business configuration disables delivery, options that need an address get
            // no button.
            boolean filterDeliveryServingOption = AppWrapper.getAppWrapper().getBusinessAppConfiguration().getDeliveryDisabled();

            for(ServingOption so : servingOptions) {
                if(filterDeliveryServingOption && Boolean.TRUE.equals(so.getNeedsAddress()))
                    continue;
                RadioButton rb = new RadioButtonServingOption(getContext());
                ((RadioButtonServingOption)rb).setTextWithPadding(so.getServingOptionTag());
                rb.setTag(so);
                // Sets the button's View selected state when the list has exactly one option or
                // the id matches the stored one. The RadioGroup's checked state is set separately
                // by setSelectedServingOption.
                if(servingOptions.size() == 1 || (hData.getSelectedServingOptionId() != null && so.getId().equals(hData.getSelectedServingOptionId()))) {
                    rb.setSelected(true);
                }
                getServingOptionRadioGroup().addView(rb);
                ((RadioGroup.LayoutParams) rb.getLayoutParams()).weight = 1.0f;
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    ((RadioGroup.LayoutParams) rb.getLayoutParams()).setLayoutDirection(LAYOUT_DIRECTION_RTL);
                }
            }
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Places the address card's elevation midway between the header card and the inner
                // layout.
                getAddressCard().setZ((findViewById(R.id.order_tab_header_card).getZ() + findViewById(R.id.order_tab_header_ll).getZ())/2);
            }
            // Runs on every checked change, including programmatic ones. The callbacks inside are
            // guarded by muteCallbacks.
            getServingOptionRadioGroup().setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, final int checkedId) {
                    View selectedRb = group.findViewById(checkedId);
                    if(selectedRb != null) {
                        ServingOption so = (ServingOption) selectedRb.getTag();
                        if (so != null) {
                            if(so.getNeedsAddress() != null && so.getNeedsAddress()) {
                                // An option that needs an address puts the branch adapter into
                                // delivery mode. The card then slides down over 500 ms from one
                                // card height above its place.
                                if (branchAdapter != null) branchAdapter.setInDeliveryMode(true);
                                Animation scrollDownAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                                        0,
                                        Animation.RELATIVE_TO_SELF,
                                        0,
                                        Animation.RELATIVE_TO_SELF,
                                        -1.0f,
                                        Animation.RELATIVE_TO_SELF,
                                        0
                                );
                                scrollDownAnim.setDuration(500);
                                header.getAddressCard().setAnimation(scrollDownAnim);
                                header.getAddressCard().setVisibility(VISIBLE);
                            } else {
                                // Delivery mode is turned off and the slide-up runs only if the
                                // card is currently shown.
                                if(header.getAddressCard().getVisibility() == VISIBLE) {
                                    if (branchAdapter != null) branchAdapter.setInDeliveryMode(false);
                                    Animation scrollUpAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                                            0,
                                            Animation.RELATIVE_TO_SELF,
                                            0,
                                            Animation.RELATIVE_TO_SELF,
                                            0,
                                            Animation.RELATIVE_TO_SELF,
                                            -1.0f
                                    );
                                    scrollUpAnim.setDuration(500);
                                    header.getAddressCard().startAnimation(scrollUpAnim);
                                    // The card is hidden after the 500 ms animation, unless by
                                    // then an option that needs an address has been checked again,
                                    // for example when the user quickly switches back.
                                    header.getAddressCard().postOnAnimationDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            ServingOption current = header.getSelectedServingOption();
                                            if(current == null || !Boolean.TRUE.equals(current.getNeedsAddress())) {
                                                header.getAddressCard().setVisibility(GONE);
                                            }
                                        }
                                    }, 500);
                                }
                            }
                            // The chosen id is stored before the callback data is set and the
                            // branch adapter is refreshed.
                            hData.setSelectedServingOptionId(so.getId());
                            if(servingOptionSelectedCallback != null && !muteCallbacks) {
                                servingOptionSelectedCallback.setData(so);
                            }
                            if(branchAdapter != null) {
                                branchAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    // Runs whenever unmuted, even if no option could be read from the checked
                    // button, in which case the callback keeps its earlier data.
                    if(servingOptionSelectedCallback != null && !muteCallbacks) {
                        servingOptionSelectedCallback.run();
                    }
                }
            });
        }
    }

    public void setServingOptionSelectedCallback(DataRunnable<ServingOption> onServingOptionSelected) {
        this.servingOptionSelectedCallback = onServingOptionSelected;
    }

    /**
     * A checked id of -1 means no button is checked, which gives null, as does a checked button
     * that cannot be found.
     */
    public ServingOption getSelectedServingOption() {
        ServingOption option = null;
        int id = getServingOptionRadioGroup().getCheckedRadioButtonId();
        if(id != -1) {
            RadioButton rb = getServingOptionRadioGroup().findViewById(id);
            if(rb != null) {
                option = (ServingOption) rb.getTag();
            }
        }
        return option;
    }

    /**
     * Ignores an empty id, and stores a non-empty one even when no button matches. setChecked
     * triggers the group's change listener.
     */
    public void setSelectedServingOption(String servingOptionId) {
        if(!Tools.isStringEmpty(servingOptionId)) {
            hData.setSelectedServingOptionId(servingOptionId);
            RadioButton desiredRb = null;
            for(int i = 0, count = getServingOptionRadioGroup().getChildCount(); i < count; i++) {
                View rb = getServingOptionRadioGroup().getChildAt(i);
                if(rb instanceof RadioButton) {
                    if(rb.getTag() != null && ((ServingOption)rb.getTag()).getId().equals(servingOptionId)) {
                        desiredRb = (RadioButton) rb;
                        break;
                    }
                }
            }
            if(desiredRb != null) {
                desiredRb.setChecked(true);
            }
        }
    }

    /**
     * Builds an address from six preference strings. If city, street or number is empty, null is
     * used instead. A request is sent in either case, so a null address still fetches the
     * no-address options.
     */
    private void loadPrefDeliveryAddress() {
        DeliveryAddress addr = new DeliveryAddress();
        addr.setCity(AppPreferences.getString(getContext(), R.string.pref_user_delivery_address_city));
        addr.setStreet(AppPreferences.getString(getContext(), R.string.pref_user_delivery_address_street));
        addr.setNumber(AppPreferences.getString(getContext(), R.string.pref_user_delivery_address_number));
        addr.setApartment(AppPreferences.getString(getContext(), R.string.pref_user_delivery_address_apartment));
        addr.setFloor(AppPreferences.getString(getContext(), R.string.pref_user_delivery_address_floor));
        addr.setComments(AppPreferences.getString(getContext(), R.string.pref_user_delivery_address_comments));

        if(Tools.isStringEmpty(addr.getCity()) || Tools.isStringEmpty(addr.getStreet()) || Tools.isStringEmpty(addr.getNumber())) {
            addr = null;
        }

        handleDeliveryAddressChanged(addr);
    }

    /**
     * Saves only when city, street and number are present. All six keys are then written,
     * including optional fields that may be null.
     */
    private void savePrefDeliveryAddress() {
        DeliveryAddress addr = getDeliveryAddress();
        if(addr != null
                && !Tools.isStringEmpty(addr.getCity())
                && !Tools.isStringEmpty(addr.getStreet())
                && !Tools.isStringEmpty(addr.getNumber())) {
            AppPreferences.setString(getContext(), R.string.pref_user_delivery_address_city, addr.getCity());
            AppPreferences.setString(getContext(), R.string.pref_user_delivery_address_street, addr.getStreet());
            AppPreferences.setString(getContext(), R.string.pref_user_delivery_address_number, addr.getNumber());
            AppPreferences.setString(getContext(), R.string.pref_user_delivery_address_apartment, addr.getApartment());
            AppPreferences.setString(getContext(), R.string.pref_user_delivery_address_floor, addr.getFloor());
            AppPreferences.setString(getContext(), R.string.pref_user_delivery_address_comments, addr.getComments());
        }
    }

    /**
     * Writes null to all six keys that loadPrefDeliveryAddress reads.
     */
    private void clearPrefDeliveryAddress() {
        AppPreferences.setString(getContext(), R.string.pref_user_delivery_address_city, null);
        AppPreferences.setString(getContext(), R.string.pref_user_delivery_address_street, null);
        AppPreferences.setString(getContext(), R.string.pref_user_delivery_address_number, null);
        AppPreferences.setString(getContext(), R.string.pref_user_delivery_address_apartment, null);
        AppPreferences.setString(getContext(), R.string.pref_user_delivery_address_floor, null);
        AppPreferences.setString(getContext(), R.string.pref_user_delivery_address_comments, null);
    }

    private View addressCard;
    private RadioGroup servingOptionRadioGroup;
    private Spinner branchSpinner;
    private TextViewFont addressCardText;

    /**
     * Each callback is fed by setData and then run, and none is invoked while muteCallbacks is
     * true.
     */
    private DataRunnable<DeliveryAddress> deliveryAddressChangedCallback;
    private DataRunnable<Branch> branchSelectedCallback;
    private DataRunnable<ServingOption> servingOptionSelectedCallback;

    /**
     * Holds every selection the header shows, and initWithData replaces it when handed a different
     * object.
     */
    private OrderHeaderData hData;

    /**
     * Set by a spinner touch or by openBranchSpinner, and consumed by the next onItemSelected.
     */
    private boolean spinnerWasTouched = false;
    /**
     * Stays null until fillBranches receives a non-null list, which is why most uses check for
     * null.
     */
    private BranchSpinnerAdapter branchAdapter;

    /**
     * True from construction and during initWithData, so programmatic setup does not fire the
     * external callbacks.
     */
    private boolean muteCallbacks = true;
}
