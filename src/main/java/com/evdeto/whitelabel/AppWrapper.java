/*
 * An Application subclass that holds process-wide state, reached through the static
 * getAppWrapper() once onCreate has set it. onCreate restores the saved order IDs and creates the
 * tab data objects. If the stored language preference differs from the current locale, it also
 * switches the locale, and onConfigurationChanged keeps applying that locale afterwards.
 * loadMenuData sends three provider requests, and each callback stores its piece and sets a bit in
 * menuDataPhase. The menu callback then requests the category items and images, and the
 * synchronized getters hand out a piece only after its bit is set. AsyncTasks on the cached pool
 * load the business configuration and the open charge card instance.
 */
package com.evdeto.whitelabel;

import static com.evdeto.apptools.Tools.Log;
import static com.evdeto.apptools.Tools.getLang;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.BusinessBackend;
import com.evdeto.backend.CardBackend;
import com.evdeto.backend.NetworkTools;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.MenuData;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.Branch;
import com.evdeto.model.BusinessAppConfiguration;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.order.DelayedServingOptions;
import com.evdeto.model.order.ServingOption;
import com.evdeto.provider.BusinessProvider;
import com.evdeto.provider.MenuProvider;
import com.evdeto.provider.OrderProvider;
import com.evdeto.views.tabs.fragments.data.CouponsTabData;
import com.evdeto.views.tabs.fragments.data.GeneralAppData;
import com.evdeto.views.tabs.fragments.data.OrderTabData;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppWrapper extends MultiDexApplication {
	/**
	 * Set in onCreate, so getAppWrapper() returns null before the framework has created the
	 * application.
	 */
	private static AppWrapper app;
	private static String TAG = "AppWrapper";
	/**
	 * This is non-null only after onCreate picked a language that differs from the current one,
	 * and onConfigurationChanged reapplies it.
	 */
	private Locale locale = null;
	/**
	 * Null means no override, and getMultiBusiness then falls back to the MultiBusiness boolean
	 * resource.
	 */
	private Boolean multiBusiness = null;
	private boolean amountChanged;
	private ExecutorService cahcedThreadPool;
	private ExecutorService fixedThreadPool;
	/**
	 * Holds order IDs without duplicates, and each add or remove writes the whole list to
	 * preferences as JSON.
	 */
	private ArrayList<String> orderdIdToShowStatus;
	private boolean showCanceledByPosPopup = false;


	public enum TrackerName {
		APP_TRACKER,
	}

	@Override
	public  void onConfigurationChanged(Configuration newConfig){
	    super.onConfigurationChanged(newConfig);
		// An incoming configuration carries the system locale, so it is overwritten here and
		// resources are updated to keep the language chosen in onCreate.
		if (locale != null) {
			// API 24 added setLocale, and older versions only expose the public locale field.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				newConfig.setLocale(locale);
			} else {
				newConfig.locale = locale;
			}
	    	Locale.setDefault(locale); 
	    	getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
		}
	}
	public AppWrapper() {
		super();
		cahcedThreadPool = Executors.newCachedThreadPool();
		// This pool runs at most 30 threads at once and queues extra tasks, whereas the cached
		// pool adds threads on demand.
		fixedThreadPool = Executors.newFixedThreadPool(30);
		orderdIdToShowStatus = new ArrayList<String>();
	}

	private OrderTabData orderTabData;
	private CouponsTabData couponsTabData;
	
	private BusinessAppConfiguration businessAppConfiguration;
	
	public synchronized void setBusinessAppConfiguration(BusinessAppConfiguration businessAppConfiguration) {
		this.businessAppConfiguration = businessAppConfiguration;
	}
	
	private GeneralAppData generalAppData = new GeneralAppData();
	
	private String branchIdToCurrentOrder = null;
	
	public GeneralAppData getGeneralAppData() {
		return generalAppData;
	}
	
	public void setOrderIdToCheck(String orderIdToCheck) {
		this.orderIdToCheck = orderIdToCheck;
	}
	
	public String getOrderIdToCheck() {
		return orderIdToCheck;
	}
	
	public void setMultiBusiness(Boolean multiBusiness) {
		this.multiBusiness = multiBusiness;
	}
	
	public Boolean getMultiBusiness() {
		return multiBusiness == null ? getResources().getBoolean(R.bool.MultiBusiness) : multiBusiness;
	}
	
	public void loadBasicAppData() {
		// The result is stored in generalAppData by onPostExecute, which runs on the UI thread.
		new LoadChargeCardInstance().executeOnExecutor(getCachedThreadPool());
	}

	public BusinessAppConfiguration getBusinessAppConfiguration() {
		// A default is created lazily so that callers such as loadMenuData never get null, and a
		// successful loadBusinessAppConfiguration replaces it.
		if (businessAppConfiguration == null) {
			BusinessAppConfiguration businessAppConfiguration = new BusinessAppConfiguration();
			setBusinessAppConfiguration(businessAppConfiguration);
		}
		return businessAppConfiguration;
	}
	
	public void loadBusinessAppConfiguration() {
		class LoadBusinessAppConfiguration extends AsyncTask<Void, Void, BusinessAppConfiguration> {

			@Override
			protected BusinessAppConfiguration doInBackground(Void... params){
				// Server and session errors are printed and become a null result, which
				// onPostExecute ignores, so the previous configuration stays in place.
				try {
					return BusinessBackend.getBusinessAppConfiguration();
				} catch (ServerException e) {
					e.printStackTrace();
				} catch (UserSessionNotValidException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(
					BusinessAppConfiguration businessAppConfiguration) {
				super.onPostExecute(businessAppConfiguration);
				if (businessAppConfiguration != null) {
					mergeBusinessAppConfiguration(businessAppConfiguration);
				}
			}
			
		}
		new LoadBusinessAppConfiguration().executeOnExecutor(getCachedThreadPool());
	}
	
	private void mergeBusinessAppConfiguration(
			BusinessAppConfiguration businessAppConfiguration) {
		// The whole object is replaced through the synchronized setter, and no field of the old
		// configuration is carried over.
		getAppWrapper().setBusinessAppConfiguration(businessAppConfiguration);
	}

	public ExecutorService getCachedThreadPool() {
		// These lines only log. The casts rely on the Executors factories returning
		// ThreadPoolExecutor.
		Log("ExecutorService ","getCachedThreadPool::PoolSize:" + ((ThreadPoolExecutor)cahcedThreadPool).getPoolSize());
		Log("ExecutorService ","getCachedThreadPool::ActiveCount:" + ((ThreadPoolExecutor)cahcedThreadPool).getActiveCount());
		Log("ExecutorService ","getCachedThreadPool::Queue size:" + ((ThreadPoolExecutor)cahcedThreadPool).getQueue().size());
		Log("ExecutorService ","getCachedThreadPool::KeepAliveTime(ms):" + ((ThreadPoolExecutor)cahcedThreadPool).getKeepAliveTime(TimeUnit.MILLISECONDS));
		return cahcedThreadPool;
	}

	public ExecutorService getFixedThreadPool() {
		Log("ExecutorService ","getFixedThreadPool::PoolSize:" + ((ThreadPoolExecutor)fixedThreadPool).getPoolSize());
		Log("ExecutorService ","getFixedThreadPool::ActiveCount:" + ((ThreadPoolExecutor)fixedThreadPool).getActiveCount());
		Log("ExecutorService ","getFixedThreadPool::Queue size:" + ((ThreadPoolExecutor)fixedThreadPool).getQueue().size());
		Log("ExecutorService ","getFixedThreadPool::KeepAliveTime(ms):" + ((ThreadPoolExecutor)fixedThreadPool).getKeepAliveTime(TimeUnit.MILLISECONDS));
		return fixedThreadPool;
	}
	
	public OrderTabData getOrderTabData() {
		return orderTabData;
	}

	public void setOrderTabData(OrderTabData orderTabData) {
		this.orderTabData = orderTabData;
	}
	
	public CouponsTabData getCouponsTabData() {
		return couponsTabData;
	}

	public void setCouponsTabData(CouponsTabData couponsTabData) {
		this.couponsTabData = couponsTabData;
	}

	public String getBranchIdToCurrentOrder() {
		return branchIdToCurrentOrder;
	}

	public void setBranchIdToCurrentOrder(String branchIdToCurrentOrder) {
		this.branchIdToCurrentOrder = branchIdToCurrentOrder;
	}

	public static AppWrapper getAppWrapper() {
		return app;
	}

	private Drawable bg = null;

	@SuppressWarnings("deprecation")
	public Drawable getBG() {
		// The drawable is loaded once and kept for the life of the process, using the theme-aware
		// overload from API 22 and the deprecated one below that.
		if (bg == null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				bg = getResources().getDrawable(R.drawable.brand_bg,getTheme());
			}
			else{
				bg = getResources().getDrawable(R.drawable.brand_bg);
			}
			
		}
		
		return bg;
	}
	
	private String orderIdToCheck;

	@Override
	public void onCreate() {
		super.onCreate();
		Log(TAG, "onCreate", this);
		AppWrapper.app = this;
		// This replaces the empty list built in the constructor when the preference holds saved
		// JSON.
		restoreCurrentOrdersToPresentFromDB();
		orderTabData = new OrderTabData();
		couponsTabData = new CouponsTabData();
		Configuration config = getBaseContext().getResources()
				.getConfiguration();
		int langInt = AppPreferences.getInteger(getApplicationContext(),
				R.string.pref_user_langaugh);
		// A value of -1 counts as no stored choice, so the default_language resource is saved and
		// used, and later launches read that value back.
		if (langInt == -1) {
			AppPreferences.setInteger(getApplicationContext(),
					R.string.pref_user_langaugh,
					getResources().getInteger(R.integer.default_language));
			langInt = getResources().getInteger(R.integer.default_language);
		}
		String lang = getLang(langInt);

		Locale current;
		// On API 24 and up, entry 0 of the locale list is the primary locale.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			current = getResources().getConfiguration().getLocales().get(0);
		} else {
			current = config.locale;
		}
		// The locale is switched only when getLang returns a non-empty code that differs from the
		// current language. Otherwise locale stays null and onConfigurationChanged leaves
		// configurations alone.
		if (current != null && !"".equals(lang) && !current.getLanguage().equals(lang)) {
			locale = new Locale(lang);

			Locale.setDefault(locale);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				config.setLocale(locale);
			} else {
				config.locale = locale;
			}
			getBaseContext().getResources().updateConfiguration(config,
					getBaseContext().getResources().getDisplayMetrics());
		}
	}

	public boolean getIsAmountChanges() {
		return amountChanged;
	}

	public void setAmountChanges(boolean b) {
		amountChanged = b;
	}

	public boolean isShowCanceledByPosPopup() {
		return showCanceledByPosPopup;
	}

	public void setShowCanceledByPosPopup(boolean showCanceledByPosPopup) {
		this.showCanceledByPosPopup = showCanceledByPosPopup;
	}

	private double latestAmount = 0;
	public double getLatestAmountOnCard() {
		return latestAmount;
	}
	public void setLatestAmountOnCard(double amount) {
		latestAmount = amount;
	}


	/**
	 * These are filled by the provider callbacks below and read only through getters that check
	 * the matching menuDataPhase bit.
	 */
	private List<Branch> brancheForMenu = null;
	private List<ServingOption> soFronMenu = null;
	private DelayedServingOptions delayedSoFromMenu = null;

	private MenuData menuData = null;
	/**
	 * Moves from NOT_LOADED to LOADING when loadMenuData sends its requests, and to FINISH_LOADING
	 * when the menu reply arrives.
	 */
	enum MenuDataLoadStatus {
		MENU_DATA_NOT_LOADED(0),
		MENU_DATA_LOADING(1),
		MENU_DATA_FINISH_LOADING(2);

		private int value;

		MenuDataLoadStatus(int val) {
			setValue(val);
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}
	};


	private MenuDataLoadStatus menuDataStatus = MenuDataLoadStatus.MENU_DATA_NOT_LOADED;
	// Bit flags: 1 branches, 2 serving options, 4 menu, 8 category items, 16 delayed serving options
	private int menuDataPhase = 0;

	/**
	 * Requests go out only when there is no menu, ordering is enabled and nothing has started yet.
	 * An empty menu reply sets the status back to MENU_DATA_NOT_LOADED, so a later call sends the
	 * requests again.
	 */
	public synchronized void loadMenuData(BaseActivityAnalytics act) {
		Log(TAG, "loadMenuData");
		// When ordering is disabled in the configuration, no menu data is ever requested.
		if ((menuData == null) && (getAppWrapper().getBusinessAppConfiguration().getOrderingEnabled())) {
			Log(TAG, "loadMenuData menuData:"+menuData);
			if (menuDataStatus == MenuDataLoadStatus.MENU_DATA_NOT_LOADED) {
				Log(TAG, "loadMenuData menuDataStatus:"+menuDataStatus);
				// The status is set before the requests go out, so a second call while loading,
				// serialized by synchronized, does nothing.
				menuDataStatus = MenuDataLoadStatus.MENU_DATA_LOADING;
				Log(TAG, "loadMenuData menuDataStatus:"+menuDataStatus);
				// The three requests are independent, so their callbacks may arrive in any order,
				// and each sets only its own bit (1, 2 or 4).
				BusinessProvider.getInstance().loadBranches(act, new LoadBrnachesForMenuFromServer(),null);
				OrderProvider.getInstance().getServingOptionsForBusiness(act, new LoadServingOptionsForMenuFromServer(), Tools.getBusinessId(), null);
				MenuProvider.getInstance().loadMenuAndCategoriesForOrder(act, new LoadMenuFromServer(act), null);
			}
		}
	}

	class LoadChargeCardInstance extends AsyncTask<Void, Void, OpenChargeCardInstance> {

		@Override
		protected OpenChargeCardInstance doInBackground(Void... params) {
			OpenChargeCardInstance openChargeCardInstance = null;
			try {
				openChargeCardInstance = CardBackend.getOpenChargeCardInstanceByUserID(Tools.getUserId(),Tools.getBusinessId());
				return openChargeCardInstance;
			} catch (ServerException e) {
				e.printStackTrace();
			} catch (UserSessionNotValidException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(OpenChargeCardInstance 
				openChargeCardInstance) {
			super.onPostExecute(openChargeCardInstance);
			generalAppData.setOpenChargeCardInstance(openChargeCardInstance);
		}

	}


	class LoadMenuFromServer extends DataRunnable<MenuData>{
		AppCompatActivity caller;

		LoadMenuFromServer(AppCompatActivity act){
			caller = act;
		}

		public void onRun() { 
			// The reply is stored first because the loop below reads the menuData field rather
			// than getData().
			AppWrapper.this.setMenuData(getData());
			Log(TAG, "LoadMenuFromServer menuDataPhase "+menuDataPhase);
			ArrayList<String> mcIds = new ArrayList<String>();
			// Category IDs from every menu go into one list for a single items request, and each
			// category also gets an image request whose callback only logs.
			for (ArrayList<MenuCategory> mcs:menuData.menusIdToCategories.values()) {
				for (MenuCategory mc:mcs) {
					mcIds.add(mc.getId());
					MenuProvider.getInstance().loadImageForCategory(caller, new DataRunnable<MenuCategory>() {
						public void onRun() { 
							Log(TAG, "AppWrapper: loaded MenuCategory img. id="+getData().getId());
						}
						public void onRunNull() {}
					}, mc, null);
				}
			}

			MenuProvider.getInstance().loadCategoriesItems(caller, new LoadItemsForCategories(caller), mcIds, null);

			Log(TAG, "loadMenuData menuDataStatus:"+String.valueOf(menuDataStatus));
			// FINISH_LOADING is set before the category items arrive. For example, with phase 4
			// getMenuData(act, 8) gives null, and once items set phase 12, 12 & 8 = 8 > 0 returns
			// the menu.
			menuDataStatus = MenuDataLoadStatus.MENU_DATA_FINISH_LOADING;
			menuDataPhase |= 4;
			Log(TAG, "loadMenuData menuDataStatus:"+String.valueOf(menuDataStatus));
		}
		public void onRunNull() { 
			// An empty reply reopens the check in loadMenuData, so the next call sends all three
			// requests again.
			menuDataStatus = MenuDataLoadStatus.MENU_DATA_NOT_LOADED;
		} 
	}



	class LoadItemsForCategories extends DataRunnable<MenuData>{
		private final AppCompatActivity caller;

		public LoadItemsForCategories(AppCompatActivity activity){
			caller = activity;
		}

		public void onRun() {
			// Only the item map from the reply is copied into the existing menuData, and the rest
			// of that reply is dropped.
			menuData.categoryIdToItems = getData().categoryIdToItems;
			menuDataPhase |= 8;
			Log(TAG, "LoadItemsForCategories menuDataPhase "+menuDataPhase);
			for (List<MenuItem> mis:menuData.categoryIdToItems.values()) {
				for (MenuItem mi:mis) {
					// The caller is cast to BaseActivityAnalytics, so this runnable needs such an
					// activity, as the chain from loadMenuData supplies.
					OrderProvider.getInstance().loadImageForMenuItemObj((BaseActivityAnalytics)caller, new DataRunnable<MenuItem>() {
						public void onRun() { 
							Log(TAG, "AppWrapper: loaded MenuItem img. id="+getData().getId());
						}
						public void onRunNull() {}
					}, mi, null);
				}
			}
		}

		public void onRunNull() {

		}

	}

	class LoadBrnachesForMenuFromServer extends DataRunnable<List<Branch>>{
		public void onRun() { 
			brancheForMenu = getData();
			menuDataPhase |= 1;
			Log(TAG, "LoadBrnachesForMenuFromServer menuDataPhase "+menuDataPhase);	
		}
		public void onRunNull() { }
	}

	class LoadServingOptionsForMenuFromServer extends DataRunnable<List<ServingOption>>{
		public void onRun() { 
			soFronMenu = getData();
			menuDataPhase |= 2;
			Log(TAG, "LoadServingOptionsForMenuFromServer menuDataPhase "+menuDataPhase);	
		}
		public void onRunNull() { }
	}
	
	class LoadDelayedServingOptionsFroMenuFromServer extends DataRunnable<DelayedServingOptions>{
		public void onRun() { 
			delayedSoFromMenu = getData();
			menuDataPhase |= 16;
			Log(TAG, "LoadDelayedServingOptionsFroMenuFromServer menuDataPhase "+menuDataPhase);	
		}
		public void onRunNull() { }
	}

	public synchronized List<Branch> getBranchesForMenu() {
		Log(TAG, "getBranchesForMenu menuDataPhase "+menuDataPhase);
		// Null means the branches have not arrived yet, not that there are none.
		return (menuDataPhase & 1) > 0 ? brancheForMenu : null;
	}

	public synchronized List<ServingOption> getServingOptionsForMenu() {
		Log(TAG, "getServingOptionsForMenu menuDataPhase "+menuDataPhase);
		return (menuDataPhase & 2) > 0 ? soFronMenu : null;
	}
	
	public synchronized DelayedServingOptions getDelayedServingOptions() {
		Log(TAG, "getDelayedServingOptions menuDataPhase "+menuDataPhase);
		return (menuDataPhase & 16) > 0 ? delayedSoFromMenu : null;
	}
	
	public synchronized void setDelayedServingOptions(DelayedServingOptions delayedServingOptions) {
		Log(TAG, "setDelayedServingOptions menuDataPhase "+menuDataPhase);
		delayedSoFromMenu = delayedServingOptions;
		// Setting the value by hand sets bit 16 just as the server callback does, so
		// getDelayedServingOptions returns it from then on.
		menuDataPhase |= 16;		
	}

	public synchronized MenuData getMenuData(AppCompatActivity act, int mask) {
		Log(TAG, "getMenuData menuDataPhase "+menuDataPhase);
		// Both conditions must hold, and any one bit of mask is enough. For example, mask 12 is
		// met by the menu alone (4) or by the items alone (8).
		return menuDataStatus == MenuDataLoadStatus.MENU_DATA_FINISH_LOADING && (menuDataPhase & mask) > 0 ? menuData : null;
	}

	public synchronized MenuItemOrderData getMenuItemOrderDataForMenuId(String menuItemId) {
		// The status is checked first, so menuData is read only after the menu reply has set it.
		return menuDataStatus == MenuDataLoadStatus.MENU_DATA_FINISH_LOADING && menuData.isMenuItemOrderDataExist(menuItemId) ? menuData.getMenuItemOrderDataForMenuItemId(menuItemId) : null;
	}
	
	public void loadMenuItemOrderDataForCategory(BaseActivityAnalytics context, String categoryId) {
		// Each check guards against a null map, so an unknown category ID does nothing. Items
		// already in itemIdToMenuItemOrderData, even with a failed result, are not requested
		// again.
		if ((menuData != null) && (menuData.categoryIdToItems != null) && (menuData.itemIdToMenuItemOrderData != null) && (menuData.categoryIdToItems.get(categoryId) != null)) {
			for (MenuItem mi:menuData.categoryIdToItems.get(categoryId)) {
				if (!menuData.itemIdToMenuItemOrderData.containsKey(mi.getId())) {
					OrderProvider.getInstance().getMenuItemOrderDataForMenuItemId(context, new GotMenuItemOrderData(mi.getId()), mi.getId(), null);
				}
			}
		}
   	}
	
	class GotMenuItemOrderData extends DataRunnable<MenuItemOrderData>{
		private String menuItemId;
		
		public GotMenuItemOrderData(String menutItemId){
			this.menuItemId = menutItemId;
		}

		@Override
		public void  run() {
			onRun();
		}

		@Override
		public void onRun() {
			Log(TAG, "get menuItemOrderData:"+menuItemId);
			Log(TAG, "get menuItemOrderData:"+getData());
			// The Boolean records whether data came back. A null reply is stored as (false, null),
			// and it still counts as present for the containsKey check in
			// loadMenuItemOrderDataForCategory.
			menuData.itemIdToMenuItemOrderData.put(menuItemId, new Pair<Boolean, MenuItemOrderData>(getData() != null, getData()));
		}

		@Override
		public void onRunNull() {
			
		}
	}

	public synchronized void setMenuData(MenuData menuData) {
		this.menuData = menuData;
	}



	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	synchronized public Tracker getTracker(TrackerName trackerId) {
		// There is one tracker per TrackerName, created on the first request and reused after
		// that.
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker("UA-00000000-0");
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

	private void saveCurrentOrdersToPresentToDB() {
		// The whole list is written again as one JSON string on every change.
		String ret = NetworkTools.Json.createJsonStringFromObject(orderdIdToShowStatus);
		Log("saveCurrentOrdersToPresentToDB",ret);
		AppPreferences.setString(this, R.string.pref_orderstopresent, ret);
	}

	private void restoreCurrentOrdersToPresentFromDB() {
		String ret = AppPreferences.getString(this,R.string.pref_orderstopresent);
		// A missing or empty preference keeps the list created in the constructor.
		if (!Tools.isStringEmpty(ret)){
			orderdIdToShowStatus = NetworkTools.Json.getArrayFromJson(ret, String.class);
		}
	}
	public ArrayList<String> getOrderdIdToShowStatus(){
		return orderdIdToShowStatus;
	}
	public void addOrderIdToShowStatus(String orderId){
		// A duplicate is skipped, but the list is saved either way.
		if (!orderdIdToShowStatus.contains(orderId)){
			orderdIdToShowStatus.add(orderId);
		}
		saveCurrentOrdersToPresentToDB();
	}

	public void removeOrderIdToShowStatus(String orderId){
		// If the ID is absent, nothing is removed, yet the list is still saved.
		if (orderdIdToShowStatus.contains(orderId)){
			orderdIdToShowStatus.remove(orderId);
		}
		saveCurrentOrdersToPresentToDB();
	}


}
