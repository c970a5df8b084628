/*
 * Hosts the app's main screen: a StackFlipperView that holds card, map, news-or-coupons,
 * menu-or-ordering and, optionally, point-of-sale views, picked from the business configuration
 * loaded in onCreate. onCreate also starts server loads for the user, menu emptiness and messages,
 * and keeps any ids carried by a launching push intent. onStart then rebuilds the header and side
 * drawer, registers the push receiver and acts on those kept ids. Footer clicks, the menu and back
 * keys, activity results and permission results are routed to the flipper, and onStop unregisters
 * the receiver and tells the flipper to finish.
 */
package com.evdeto.whitelabel;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evdeto.adapters.SidePanelAdapter;
import com.evdeto.adapters.StringToDrawableResourcePair;
import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.NoUserPopup;
import com.evdeto.apptools.Tools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.GetPushSettingsRunnable;
import com.evdeto.data.UserRunnable;
import com.evdeto.design.ButtonWText;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.permissions.PermissionDialogST;
import com.evdeto.provider.MenuProvider;
import com.evdeto.provider.MessageProvider;
import com.evdeto.provider.UserProvider;
import com.evdeto.push.BR_AppRunning;
import com.evdeto.push.BranchProximityService;
import com.evdeto.push.PushActivityImpl;
import com.evdeto.views.StackFlipperView;
import com.evdeto.views.card.CardFlipperView;
import com.evdeto.views.coupons.CouponsFlipperView;
import com.evdeto.views.map.MapFlipperView;
import com.evdeto.views.menu.MenuFlipperView;
import com.evdeto.views.news.NewsFlipperView;
import com.evdeto.views.order.OrderFlipperView;
import com.evdeto.views.pos.PointOfSaleFlipperView;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * The analyticsEvent calls in the footer listeners are inherited from BaseActivityAnalytics, since
 * no such method is declared here.
 */
public class MainActivity extends BaseActivityAnalytics {
    private static final String TAG = "MainActivity";
    /**
     * Each slot view stays null unless its branch in onCreate builds it, so of news/coupons and
     * menu/order only one of each pair is ever non-null.
     */
    protected CardFlipperView cardFlipperView = null;
    protected MapFlipperView mapsFlipperView = null;
    protected NewsFlipperView newsFlipperView = null;
    protected CouponsFlipperView couponsFlipperView = null;
    protected MenuFlipperView  menuFlipperView = null;
    protected OrderFlipperView orderFlipperView = null;
    protected PointOfSaleFlipperView posFlipperView = null;
    protected StackFlipperView stackFlipperView = null;
    private LocationListener locationListener = null;
    public  PushActivityImpl pushInterface;
    public  BR_AppRunning appRunningPushNotification = null;
    /**
     * The three ids below come from the launching intent's extras in onCreate and are consumed in
     * onStart.
     */
    private String purchaseEventId = null;
    private String messageId = null;
    private String couponInstanceId = null;
    /**
     * Unseen-coupon count from the intent; set only when both coupon extras are present.
     */
    private Integer numUnseenCoupons = null;
    /**
     * Language preference value read at creation, compared in rotateHeader to detect a language
     * switch made while this activity lived.
     */
    private int localeCreation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is started only when the UseBugSense resource flag is true, and the user
        // is tagged right after so later reports carry it.
        if (getResources().getBoolean(R.bool.UseBugSense)){
            Fabric.with(this, new Crashlytics());
            Tools.logUserToCrashlytics(this);
        }

        // The no-title window feature has to be requested before setContentView further down, or
        // Android rejects it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // The language is applied before the preference is read, so localeCreation matches the
        // locale the views are about to be built with.
        Tools.setLanguageNoReset(this);
        localeCreation = AppPreferences.getInteger(getApplicationContext(), R.string.pref_user_langaugh);
        Tools.Log(TAG, "onCreate");
        pushInterface = new PushActivityImpl(this, getApplicationContext());
        pushInterface.onCreate();

        // These three calls only start requests or fix preferences; their results arrive later
        // through the runnables.
        refreshUser();
        checkMenuIsEmpty();
        refreshPrefernce();

        setContentView(R.layout.main);

        // The business configuration has to be loaded here, before the flipper views, because
        // every branch below reads it to decide which views to build.
        AppWrapper.getAppWrapper().loadBusinessAppConfiguration();

        // Init Child Flioppers.
        stackFlipperView = (StackFlipperView) findViewById(R.id.main_vsf);

        cardFlipperView = new CardFlipperView(getApplicationContext(), this, stackFlipperView);
        mapsFlipperView = new MapFlipperView(getApplicationContext(), this, stackFlipperView);
        // Coupons replace news, and ordering replaces the plain menu, so exactly one view per pair
        // is created.
        if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getCouponsEnabled()) {
            couponsFlipperView = new CouponsFlipperView(getApplicationContext(), this, stackFlipperView);
        } else {
            newsFlipperView = new NewsFlipperView(getApplicationContext(), this, stackFlipperView);
        }
        if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getOrderingEnabled()) {
            orderFlipperView = new OrderFlipperView(getApplicationContext(), this, stackFlipperView);
        } else {
            menuFlipperView = new MenuFlipperView(getApplicationContext(), this, stackFlipperView);
        }

        // Add views by order according tabs enum.
        stackFlipperView.addView(cardFlipperView, MainActivityTabs.CARD_TAB);
        // Whichever view was built for a pair goes into the same slot: coupons into NEWS_TAB,
        // ordering into MENU_TAB, so footer buttons need not know which one is showing.
        stackFlipperView.addView(mapsFlipperView, MainActivityTabs.MAPS_TAB);
        if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getCouponsEnabled()) {
            stackFlipperView.addView(couponsFlipperView, MainActivityTabs.NEWS_TAB);
        } else {
            stackFlipperView.addView(newsFlipperView, MainActivityTabs.NEWS_TAB);
        }
        if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getOrderingEnabled()) {
            stackFlipperView.addView(orderFlipperView, MainActivityTabs.MENU_TAB);
        } else {
            stackFlipperView.addView(menuFlipperView, MainActivityTabs.MENU_TAB);
        }

        // The point-of-sale view exists only when pending purchase events are checked; otherwise
        // posFlipperView stays null.
        if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getCheckForPendingPurchaseEvents()) {
            posFlipperView = new PointOfSaleFlipperView(getApplicationContext(), this, stackFlipperView);
            stackFlipperView.addView(posFlipperView, MainActivityTabs.POS_TAB);
        }

        // The start tab comes from Tools.getDefaultETab, not from the last tab used.
        MainActivityTabs tab = Tools.getDefaultETab();
        stackFlipperView.setDisplayedChild(tab);

        AppWrapper.getAppWrapper().setAmountChanges(true);
        AppWrapper.getAppWrapper().loadMenuData(this);

        Intent origIntent = getIntent();
        if (origIntent.hasExtra("purchaseEventId")) {
            Tools.Log(TAG, "onCreate:eventId:" + origIntent.getStringExtra("purchaseEventId"));
            purchaseEventId = origIntent.getStringExtra("purchaseEventId");
        }

        if (origIntent.hasExtra("messageId")) {
            Tools.Log(TAG, "onCreate:messageId:" + origIntent.getStringExtra("messageId"));
            messageId = origIntent.getStringExtra("messageId");
        }

        // Both extras must be present; if numUnseen is somehow absent its value defaults to 1,
        // though the hasExtra check already requires it.
        if (origIntent.hasExtra("couponInstanceId") && origIntent.hasExtra("numUnseen")) {
            Tools.Log(TAG, "onCreate:couponInstanceId:" + origIntent.getStringExtra("couponInstanceId"));
            couponInstanceId = origIntent.getStringExtra("couponInstanceId");
            numUnseenCoupons = origIntent.getIntExtra("numUnseen", 1);
            if (couponsFlipperView != null) {
                couponsFlipperView.setNumMyUnseenCouponInstances(numUnseenCoupons);
            }
        }

        // Clearing code mode here means the first onStart calls stackFlipperView.onStart unless a
        // purchase event id is pending.
        AppPreferences.setBoolean(this, R.string.pref_codemode, false);

        // === Load push messages === //
        MessageProvider.getInstance().loadMessages(null, null, new DefaultServerExceptionRunnable(this, null, false,"MainActivityonCreate"));

        // The proximity service is started only when the UseProximity resource flag is true.
        if (this.getResources().getBoolean(R.bool.UseProximity)) {
            //init proximity service
            startService(new Intent(this, BranchProximityService.class));
        }
        // ============================================ //
    }


    /**
     * Called from every onStart, so the drawer's side, rotation and item list are rebuilt each
     * time the activity returns to the front.
     */
    private void initDrawerLayout() {
        DrawerLayout dl = (DrawerLayout) findViewById(R.id.main_dl);

        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) (dl.findViewById(R.id.main_navdraw)).getLayoutParams();

        // Rotation and gravity of the side panel depend on the language
        TypedValue outValue = new TypedValue();
        getResources().getValue(R.dimen.rotation_for_langaugh_float, outValue, true);
        // The float comes from a dimen resource per language, letting the panel be mirrored by a Y
        // rotation instead of separate layouts.
        float value = outValue.getFloat();

        (dl.findViewById(R.id.main_navdraw)).setRotationY(value);

        // The same integer resource gives the gravity used here and for every closeDrawer call, so
        // opening and closing act on one edge.
        lp.gravity = getResources().getInteger(R.integer.gravity_for_langaugh);
        dl.findViewById(R.id.main_navdraw).setLayoutParams(lp);
        dl.closeDrawer(getResources().getInteger(R.integer.gravity_for_langaugh));
        // With UseDrawerLayout false the drawer is locked closed and cannot be swiped open.
        if (!getResources().getBoolean(R.bool.UseDrawerLayout))
            dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        ListView dlListView = (ListView) dl.findViewById(R.id.main_navdraw);
        // Item order fixes the click positions in SidePanelItemClick: settings, then gifts only
        // when gift cards are enabled, then history.
        ArrayList<StringToDrawableResourcePair> data = new ArrayList<StringToDrawableResourcePair>();
        data.add(new StringToDrawableResourcePair(getResources().getString(R.string.sidepanel_settings), R.drawable.settings));
        if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getGiftCardsEnabled()) {
            data.add(new StringToDrawableResourcePair(getResources().getString(R.string.sidepanel_gifts), R.drawable.gift));
        }
        data.add(new StringToDrawableResourcePair(getResources().getString(R.string.sidepanel_history), R.drawable.history));
        SidePanelAdapter adapter = new SidePanelAdapter(this, data);

        dlListView.setAdapter(adapter);
        dlListView.setOnItemClickListener(new SidePanelItemClick());
    }



    /**
     * Re-inflates the header only when the stored language differs from localeCreation; for
     * example created with 0, the user picks 1 in settings, and on the next onStart the header is
     * replaced and localeCreation becomes 1, so later calls do nothing.
     */
    public void rotateHeader() {
        int currentLocale = AppPreferences.getInteger(getApplicationContext(), R.string.pref_user_langaugh);

        if (localeCreation != currentLocale)
        {
            localeCreation = currentLocale;

            RelativeLayout parent = (RelativeLayout) findViewById(R.id.main_rl).findViewById(R.id.header_ref);
            View child = getLayoutInflater().inflate(R.layout.header, parent, false);
            // Old header children are removed before the new one is added at index 0, so only one
            // header ever sits in the container.
            parent.removeAllViews();
            parent.addView(child,0);
        }
    }


    private void RegisterToZooz()
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Tools.Log(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);

        // The flipper sees results before the base activity does.
        stackFlipperView.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tools.Log(TAG,"onResume");
        // Reapplied on every resume so a language picked in another activity takes effect here.
        Tools.setLanguageNoReset(this);

        // Recreated only if missing, so the instance built in onCreate is reused otherwise.
        if (pushInterface == null) {
            pushInterface = new PushActivityImpl(this,getApplicationContext());
        }
        pushInterface.onResume();

        // Each resume repeats the user, version, language and push-settings requests in
        // refreshUser.
        refreshUser();
        Tools.Log(TAG,"onResume");
    }


    @Override
    public void finish()
    {
        // The flipper is finished before the activity itself; onStop calls the same method, so it
        // can run twice when closing.
        stackFlipperView.finish();
        super.finish();
        Tools.Log(TAG,"finish");
    }


    @Override
    protected void onPause()
    {
        Tools.Log(TAG,"onPause");
        super.onPause();
        // Location updates are removed on pause only when a listener has been assigned.
        LocationManager locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        if( locationManager != null && locationListener != null)
        {
            locationManager.removeUpdates(locationListener);
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        // The keyboard is hidden only if some view has focus, since its window token is needed.
        if (v != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }


    @Override
    public void onStop()
    {
        Tools.Log(TAG,"onStop");
        super.onStop();
        // Pairs with the registration in onStart; a fresh receiver is created there each time, so
        // this removes the one from the matching start.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appRunningPushNotification);
        stackFlipperView.finish();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        RegisterToZooz();
        Tools.setLanguageNoReset(this);
        Tools.Log(TAG,"onStart");
        rotateHeader();
        // Runs after rotateHeader so the header and drawer both reflect the current language.
        initDrawerLayout();


        // Push Notification.
        appRunningPushNotification = new BR_AppRunning();

        // The receiver only hears local broadcasts whose action equals the app_front_notification
        // string.
        LocalBroadcastManager.getInstance(this).registerReceiver(appRunningPushNotification,
                new IntentFilter(getResources().getString(R.string.app_front_notification)));

        // Set Header
        GuiUtils.SetHeader(this);
        // Each footer listener switches the flipper to one fixed tab.
        GuiUtils.SetFooterIconsAndText(this, new CardOnClickListenr(), new MapOnClickListenr(), new NewsOnClickListenr(), new MenuOnClickListenr());

        // Code mode is reset to false in onCreate, so it is true here only if set elsewhere after
        // creation.
        boolean isOnPayment = AppPreferences.getBoolean(this, R.string.pref_codemode);
        // Handle Pending Purchase from Push notification
        if (purchaseEventId != null) {
            // Open POS Fragment.
            posFlipperView.purchaseEventIdFormNotification(purchaseEventId);

            // Cancel notification in notification bar
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is cancelled by the event id's hashCode, so it must have been
            // posted under that same id; clearing the id afterwards keeps later onStart calls from
            // handling it again.
            nm.cancel(purchaseEventId.hashCode());
            purchaseEventId = null;

        } else if (!isOnPayment) {
            // The flipper's own onStart is skipped both when a purchase event was just handed over
            // and while code mode is on.
            stackFlipperView.onStart();
        }

        // === Handle Push Notification Request === //
        if (messageId != null || couponInstanceId != null) {
            // messageId and couponInstanceId are not cleared here, so each later onStart also
            // opens the news slot; otherwise the current view is just redrawn.
            stackFlipperView.setDisplayedChild(MainActivityTabs.NEWS_TAB);
        } else {
            stackFlipperView.redrawCurrent();
        }
        // ======================================== //
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Tools.Log(TAG, "keyCode:" + keyCode + " event:" + event);
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key acts only while the flipper reports its settings view active: it opens
            // the drawer if drawers are enabled, or else launches SettingsActivity with the
            // design-specific animation.
            if (stackFlipperView.isSettingsActive()) {
                boolean useDrawerLayout = getResources().getBoolean(R.bool.UseDrawerLayout);
                if (useDrawerLayout) {
                    DrawerLayout d = (DrawerLayout) findViewById(R.id.main_dl);
                    try {
                        d.openDrawer(Gravity.START);
                    } catch (Exception ex) {
                    }
                }else{
                    startActivity(new Intent(this, SettingsActivity.class));
                    if(getResources().getBoolean(R.bool.NewDesign)){
                        overridePendingTransition(R.anim.switcher_enter_from_bottom, R.anim.switcher_none);
                    }
                    else
                        overridePendingTransition(R.anim.switcher, R.anim.switcher);
                }
            }
        }
        // Every key, menu or not, still reaches the base handler.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A stored language of -1 is replaced with 0; refreshUser maps 0, and any value other than 1,
     * to hebrew.
     */
    private void refreshPrefernce() {
        if (AppPreferences.getInteger(this, R.string.pref_user_langaugh) == -1)
            AppPreferences.setInteger(this, this.getResources().getString(R.string.pref_user_langaugh), 0);
    }

    /**
     * The ordering menu or the plain menu is checked, to match the view built for MENU_TAB;
     * MenuIsEmptyRunnable removes the menu if the answer is empty.
     */
    private void checkMenuIsEmpty() {
        if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getOrderingEnabled()) {
            MenuProvider.getInstance().loadMenuForOrderIsEmpty(this, new MenuIsEmptyRunnable(), new DefaultServerExceptionRunnable(this, null, false, "MainActivitycheckMenuIsEmpty"));
        } else {
            MenuProvider.getInstance().loadMenuIsEmpty(this, new MenuIsEmptyRunnable(), new DefaultServerExceptionRunnable(this, null, false, "MainActivitycheckMenuIsEmpty"));
        }
    }

    /**
     * With no user id the user is marked unregistered and a popup is shown, but all the server
     * requests below are still sent.
     */
    private void refreshUser() {
        if (Tools.isStringEmpty(Tools.getUserId())) {
            AppPreferences.setBoolean(getApplicationContext(), R.string.pref_user_registered, false);
            NoUserPopup.getInstance().showNoUserPopup(this, "");
        }

        UserProvider.getInstance().loadUser(this, new UserRunnable(), new DefaultServerExceptionRunnable(this, null, false,"MainActivityrefreshUser"));
        // Fallback version used when the package lookup throws NameNotFoundException.
        String version = "0.9";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Tools.Log(e);
        }
        UserProvider.getInstance().checkMinimumVersionForWhiteLabel(this, new MinimumVersionRunnable(), version, Tools.getUserId(), "android", Tools.getBusinessId(), new DefaultServerExceptionRunnable(this, null, false,"MainActivitycheckMinimumVersionForWhiteLabel"));

        // Language preference 1 sends english; any other value, including 0, sends hebrew.
        String preferedLanguage = "hebrew";
        if (AppPreferences.getInteger(this, R.string.pref_user_langaugh) == 1) {
            preferedLanguage = "english";
        }
        UserProvider.getInstance().savePreferedLanguageForUser(this, preferedLanguage, Tools.getUserId(), Tools.getBusinessId(), new DefaultServerExceptionRunnable(this, null, false,"MainActivitysavePreferedLanguageForUser"));
        UserProvider.getInstance().getUserPushNotificationSettings(this, new GetPushSettingsRunnable(this), Tools.getUserId(), Tools.getBusinessId(), new DefaultServerExceptionRunnable(this, null, false,"MainActivitygetUserPushNotificationSettings"));
    }

    @Override
    public void onBackPressed() {
        Tools.Log(TAG, "onBackPressed");
        // The base handler is not called, so whether back closes the activity is left to
        // stackFlipperView.
        stackFlipperView.onBackPressed();
    }


    /**
     * The Listener for the location.
     */
    public class MyLocationListener implements LocationListener {
        /**
         * Every location change posts the user's location; the position passed in is not read
         * here.
         */
        public void onLocationChanged(Location locationGPS) {
            Tools.postUserLocation(MainActivity.this);
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
            Tools.Log("===========================", "==============================");
            Tools.Log("onProviderEnabled", "==============================");
            Tools.Log("===========================", "==============================");
        }

        public void onProviderDisabled(String provider) {
            Tools.Log("===========================", "==============================");
            Tools.Log("onProviderDisabled", "==============================");
            Tools.Log("===========================", "==============================");
        }
    }

    class CardOnClickListenr implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Sound effects are enabled before playing, so the click sounds even on views that had
            // them turned off.
            v.setSoundEffectsEnabled(true);
            v.playSoundEffect(SoundEffectConstants.CLICK);

            analyticsEvent("OpenCard", "OpenCard", "OpenCardView", "Start", 0);
            stackFlipperView.setDisplayedChild(MainActivityTabs.CARD_TAB);
        }
    }

    class MenuOnClickListenr implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            v.setSoundEffectsEnabled(true);
            v.playSoundEffect(SoundEffectConstants.CLICK);

            analyticsEvent("MenuBackend", "MenuBackend", "MenuView", "Start", 0);
            stackFlipperView.setDisplayedChild(MainActivityTabs.MENU_TAB);
        }
    }

    class NewsOnClickListenr implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            v.setSoundEffectsEnabled(true);
            v.playSoundEffect(SoundEffectConstants.CLICK);

            analyticsEvent("Wall", "Wall", "WallView", "Start", 0);
            stackFlipperView.setDisplayedChild(MainActivityTabs.NEWS_TAB);
        }
    }

    class MapOnClickListenr implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            v.setSoundEffectsEnabled(true);
            v.playSoundEffect(SoundEffectConstants.CLICK);

            analyticsEvent("Maps", "Maps", "MapsView", "Start", 0);
            stackFlipperView.setDisplayedChild(MainActivityTabs.MAPS_TAB);
        }
    }

    /**
     * On a true result the pref_transid preference is reset to an empty string; false or null
     * leaves it as it is.
     */
    class ZoozRunnable extends DataRunnable<Boolean> {

        @Override
        public void onRun() {
            Boolean ret = getData();
            if (ret != null && ret == true)
            {
                AppPreferences.setString(AppWrapper.getAppWrapper(), R.string.pref_transid, "");
            }
        }

        @Override
        public void onRunNull() {
        }
    }

    /**
     * Receives the menu-emptiness answer requested in checkMenuIsEmpty and removes the menu from
     * the UI when it is true.
     */
    class MenuIsEmptyRunnable extends DataRunnable<Boolean> {

        @Override
        public void onRun() {
            Boolean isEmpty = getData();
            if (isEmpty) {
                GuiUtils.removMenu(MainActivity.this);
            }
        }

        @Override
        public void onRunNull() {
        }
    }

    class MinimumVersionRunnable extends DataRunnable<String> {

        @Override
        public void onRun() {
            // The minimum version is only logged; nothing here compares it with the installed
            // version.
            String minimumVersion = getData();
            Tools.Log(TAG, "Minimum version " + minimumVersion);
        }

        @Override
        public void onRunNull() {
        }
    }

    class SidePanelItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Tools.Log(TAG, "SidePanelItemClick position:" + position + " id:" + id);
            DrawerLayout dl = (DrawerLayout) findViewById(R.id.main_dl);
            dl.closeDrawer(getResources().getInteger(R.integer.gravity_for_langaugh));
            if (!getResources().getBoolean(R.bool.UseDrawerLayout))
                dl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // Positions follow the list built in initDrawerLayout: with gifts enabled 0 is
            // settings, 1 gifts and 2 history; with gifts disabled the list has two items, so
            // position 1 opens history and position 2 never arrives.
            switch (position) {
                case 0:
                    startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                    if (getResources().getBoolean(R.bool.NewDesign))
                        overridePendingTransition(R.anim.switcher_enter_from_bottom, R.anim.switcher_none);
                    else
                        overridePendingTransition(R.anim.switcher, R.anim.switcher);
                    break;
                case 1:
                    if (AppWrapper.getAppWrapper().getBusinessAppConfiguration().getGiftCardsEnabled()) {
                        startActivity(new Intent(MainActivity.this, GiftCardActivity.class));
                        if (getResources().getBoolean(R.bool.NewDesign))
                            overridePendingTransition(R.anim.switcher_enter_from_bottom, R.anim.switcher_none);
                        else
                            overridePendingTransition(R.anim.switcher, R.anim.switcher);
                    } else {
                        startActivity(new Intent(MainActivity.this, SettingsHistoryActivity.class));
                        if (getResources().getBoolean(R.bool.NewDesign))
                            overridePendingTransition(R.anim.switcher_enter_from_bottom, R.anim.switcher_none);
                        else
                            overridePendingTransition(R.anim.switcher, R.anim.switcher);
                    }
                    break;
                case 2:
                    startActivity(new Intent(MainActivity.this, SettingsHistoryActivity.class));
                    if (getResources().getBoolean(R.bool.NewDesign))
                        overridePendingTransition(R.anim.switcher_enter_from_bottom, R.anim.switcher_none);
                    else
                        overridePendingTransition(R.anim.switcher, R.anim.switcher);

                    break;
                default:
                    break;
            }
            // The drawer is closed again after the chosen activity has been started.
            dl.closeDrawer(getResources().getInteger(R.integer.gravity_for_langaugh));
        }
    }

    public CouponsFlipperView getCouponsFlipperView() {
        return couponsFlipperView;
    }

    public OrderFlipperView getOrderFlipperView() {
        return orderFlipperView;
    }

    public ButtonWText getOrderStatusView() {
        // Returns null when the card view has not been built.
        return cardFlipperView != null ? cardFlipperView.getOrderStatusView() : null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Tools.Log(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
        // The permission dialog is hidden for this request code before the flipper gets the
        // result.
        PermissionDialogST.getInstance().hidePermissionDialog(requestCode, this);
        stackFlipperView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
