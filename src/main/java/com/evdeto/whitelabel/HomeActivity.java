package com.evdeto.whitelabel;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.data.GetPushSettingsRunnable;
import com.evdeto.data.UserRunnable;
import com.evdeto.design.TabsCombined;
import com.evdeto.exception.DefaultServerExceptionRunnable;
import com.evdeto.permissions.PermissionDialogST;
import com.evdeto.provider.UserProvider;
import com.evdeto.push.BranchProximityService;
import com.evdeto.push.PushActivityImpl;
import com.evdeto.views.tabs.TabsPageAdapter;
import com.evdeto.views.tabs.actions.LoadMenusForBusiness;
import com.evdeto.views.tabs.exception.ConfigurationNotInit;
import com.evdeto.views.tabs.exception.IndexForTabTypeNotFound;
import com.evdeto.views.tabs.fragments.FragmentWTab;
import com.evdeto.views.tabs.manager.TabManager;
import com.evdeto.views.tabs.manager.TabType;

import java.util.List;

/**
 * Hosts the tabs design: a pager over the tabs of TabManager's configuration, a top and a bottom
 * tab row kept on the pager's page, the header and the order-status banner.
 */
public class HomeActivity extends BaseActivityAnalytics {
    private static final String TAG = "HomeActivity";
    private ViewPager viewPager;
    private TabsPageAdapter tabsPageAdapter;
    public PushActivityImpl pushInterface;
    /**
     * Counter of the coupons bottom tab, set from a coupon notification; cleared on the next page
     * change.
     */
    private TextView couponsCounter = null;
    /**
     * Language the screen was built in; a language changed in the settings rebuilds it on resume.
     */
    private int localeCreation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // The saved language is applied before any layout is inflated.
        Tools.setLanguageNoReset(this);
        localeCreation = Tools.getLanguageInteger();
        Tools.Log(TAG, "onCreate");
        pushInterface = new PushActivityImpl(this, getApplicationContext());
        pushInterface.onCreate();

        setContentView(R.layout.activity_home);
        getLayoutInflater().inflate(R.layout.header, (ViewGroup) findViewById(R.id.header_ref), true);
        GuiUtils.SetHeader(this);

        AppWrapper.getAppWrapper().loadBusinessAppConfiguration();
        AppWrapper.getAppWrapper().loadBasicAppData();
        new LoadMenusForBusiness(Tools.getBusinessId(), this);

        viewPager = (ViewPager) findViewById(R.id.home_vp);
        tabsPageAdapter = new TabsPageAdapter(getSupportFragmentManager());
        viewPager.setAdapter(tabsPageAdapter);
        // Keeps every tab alive, so updateTabToInner always finds the tab's fragment.
        viewPager.setOffscreenPageLimit(Math.max(1, tabsPageAdapter.getCount()));
        initTabs();

        int defaultTab = Tools.getDefaultTab();
        if (defaultTab >= 0 && defaultTab < tabsPageAdapter.getCount()) {
            viewPager.setCurrentItem(defaultTab, false);
        }
        handleNotificationExtras(getIntent());

        // As the old main screen does: the "close to branch" alerts.
        if (getResources().getBoolean(R.bool.UseProximity)) {
            startService(new Intent(this, BranchProximityService.class));
        }
    }

    /**
     * Builds one tab per page in both rows. TabsCombined is made only once the tabs exist, since
     * its listeners read the selected tab of both rows.
     */
    private void initTabs() {
        TabLayout topTab = (TabLayout) findViewById(R.id.home_tabs_top);
        TabLayout bottomTab = (TabLayout) findViewById(R.id.home_tabs_bottom);
        int count = tabsPageAdapter.getCount();
        for (int i = 0; i < count; i++) {
            topTab.addTab(topTab.newTab().setText(tabsPageAdapter.getPageTitle(i)));
            View tabView = getLayoutInflater().inflate(R.layout.activity_home_tab, bottomTab, false);
            ((TextView) tabView.findViewById(R.id.home_tab_title_tv)).setText(tabsPageAdapter.getPageTitle(i));
            bottomTab.addTab(bottomTab.newTab().setCustomView(tabView));
        }
        if (count == 0) {
            return;
        }
        tabsPageAdapter.setTabsCombined(new TabsCombined(topTab, bottomTab));
        // A tab picked in either row reaches the top row through TabsCombined, and moves the pager.
        topTab.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Tools.Log(TAG, "onPageSelected " + position);
                tabsPageAdapter.setCurrentTab(position);
                updateShownTab(position);
                if (couponsCounter != null) {
                    couponsCounter.setVisibility(View.GONE);
                    couponsCounter = null;
                }
            }
        });
        tabsPageAdapter.setCurrentTab(viewPager.getCurrentItem());
        // The tab shown first is told as a tab the user turns to, once the pager has made it.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                updateShownTab(viewPager.getCurrentItem());
            }
        });
    }

    /**
     * Pages kept alive off screen get no callback when shown: the shown tab refreshes (the home
     * tab checks the order status for the banner).
     */
    private void updateShownTab(int position) {
        Fragment shown = tabsPageAdapter.getRegisteredFragment(viewPager, position);
        if (shown instanceof FragmentWTab && shown.getView() != null) {
            ((FragmentWTab) shown).updateView();
        }
    }

    /**
     * The extras WelcomeView forwards from a notification: a purchase opens the card tab and the
     * purchase approval (PointOfSaleActivity), a message or a coupon opens the coupons tab, and
     * numUnseen goes on the coupons tab's counter.
     */
    private void handleNotificationExtras(Intent intent) {
        if (intent.hasExtra("purchaseEventId")) {
            Tools.Log(TAG, "onCreate:eventId:" + intent.getStringExtra("purchaseEventId"));
            selectTab(TabType.CARD);
            startActivity(new Intent(this, PointOfSaleActivity.class));
        }
        if (intent.hasExtra("messageId") || intent.hasExtra("couponInstanceId")) {
            Tools.Log(TAG, "onCreate:messageId:" + intent.getStringExtra("messageId") + " couponInstanceId:" + intent.getStringExtra("couponInstanceId"));
            selectTab(TabType.COUPONS);
        }
        if (intent.hasExtra("couponInstanceId") && intent.hasExtra("numUnseen")) {
            int numUnseen = intent.getIntExtra("numUnseen", 1);
            try {
                TabLayout bottomTab = (TabLayout) findViewById(R.id.home_tabs_bottom);
                TabLayout.Tab tab = bottomTab.getTabAt(TabManager.getInstance().getIndexForTabType(TabType.COUPONS));
                if (tab != null && tab.getCustomView() != null && numUnseen > 0) {
                    couponsCounter = (TextView) tab.getCustomView().findViewById(R.id.home_tab_counter_tv);
                    couponsCounter.setText(numUnseen + "");
                    couponsCounter.setVisibility(View.VISIBLE);
                }
            } catch (IndexForTabTypeNotFound e) {
                Tools.Log(e);
            } catch (ConfigurationNotInit e) {
                Tools.Log(e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tools.Log(TAG, "onResume");
        Tools.setLanguageNoReset(this);
        if (localeCreation != Tools.getLanguageInteger()) {
            recreate();
            return;
        }
        if (pushInterface == null) {
            pushInterface = new PushActivityImpl(this, getApplicationContext());
        }
        pushInterface.onResume();
        refreshUser();
    }

    /**
     * As the old main screen does on every resume: the user's details and push settings are read
     * back into the preferences the settings screens show, and the server is told the language
     * (a change made in the settings reaches it here).
     */
    private void refreshUser() {
        UserProvider.getInstance().loadUser(this, new UserRunnable(), new DefaultServerExceptionRunnable(this, null, false, TAG + " loadUser"));
        UserProvider.getInstance().savePreferedLanguageForUser(this, Tools.getLanguageInteger() == 1 ? "english" : "hebrew",
                Tools.getUserId(), Tools.getBusinessId(), new DefaultServerExceptionRunnable(this, null, false, TAG + " savePreferedLanguageForUser"));
        UserProvider.getInstance().getUserPushNotificationSettings(this, new GetPushSettingsRunnable(this), Tools.getUserId(), Tools.getBusinessId(),
                new DefaultServerExceptionRunnable(this, null, false, TAG + " getUserPushNotificationSettings"));
    }

    /**
     * Moves the pager to the tab; a tab the configuration does not hold is only logged.
     */
    public void selectTab(TabType tabType) {
        try {
            viewPager.setCurrentItem(TabManager.getInstance().getIndexForTabType(tabType));
        } catch (IndexForTabTypeNotFound e) {
            Tools.Log(e);
        } catch (ConfigurationNotInit e) {
            Tools.Log(e);
        }
    }

    /**
     * Sends the tab's fragment to one of its inner pages through its goToTab.
     */
    public void updateTabToInner(TabType tabType, int index) {
        try {
            Fragment fragment = tabsPageAdapter.getRegisteredFragment(viewPager, TabManager.getInstance().getIndexForTabType(tabType));
            if (fragment instanceof FragmentWTab && fragment.getView() != null) {
                ((FragmentWTab) fragment).goToTab(index);
            }
        } catch (IndexForTabTypeNotFound e) {
            Tools.Log(e);
        } catch (ConfigurationNotInit e) {
            Tools.Log(e);
        }
    }

    public boolean checkTabIsOnTop(TabType tabType) {
        try {
            return viewPager.getCurrentItem() == TabManager.getInstance().getIndexForTabType(tabType);
        } catch (IndexForTabTypeNotFound e) {
            return false;
        } catch (ConfigurationNotInit e) {
            return false;
        }
    }

    /**
     * Shows the order status in the banner under the tabs; an empty message hides it.
     */
    public void updateOrderMessage(String message) {
        Tools.Log(TAG, "updateOrderMessage " + message);
        TextView banner = (TextView) findViewById(R.id.home_order_status_tv);
        banner.setText(message);
        banner.setVisibility(Tools.isStringEmpty(message) ? View.GONE : View.VISIBLE);
    }

    /**
     * Each tab says whether the header is hidden while it shows.
     */
    public void headerStateForTab(boolean hideHeader) {
        View header = findViewById(R.id.header_ref);
        if (header != null) {
            header.setVisibility(hideHeader ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The current tab handles back first; it returns true when it had nothing to go back from, and
     * then the activity closes.
     */
    @Override
    public void onBackPressed() {
        Tools.Log(TAG, "onBackPressed");
        Fragment fragment = null;
        if (tabsPageAdapter != null && tabsPageAdapter.getCount() > 0) {
            fragment = tabsPageAdapter.getRegisteredFragment(viewPager, viewPager.getCurrentItem());
        }
        if (!(fragment instanceof FragmentWTab) || ((FragmentWTab) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * The tabs ask for permissions through the activity, so the result goes to every visible
     * fragment, nested ones included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Tools.Log(TAG, "onRequestPermissionsResult requestCode:" + requestCode);
        PermissionDialogST.getInstance().hidePermissionDialog(requestCode, this);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        sendPermissionsResult(getSupportFragmentManager().getFragments(), requestCode, permissions, grantResults);
    }

    private void sendPermissionsResult(List<Fragment> fragments, int requestCode, String[] permissions, int[] grantResults) {
        for (Fragment fragment : fragments) {
            if (fragment != null && fragment.isVisible()) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                sendPermissionsResult(fragment.getChildFragmentManager().getFragments(), requestCode, permissions, grantResults);
            }
        }
    }
}
