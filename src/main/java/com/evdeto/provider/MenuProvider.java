/*
 * Loads a business's menus, their categories, category items and per-user item rates from
 * MenuBackend, keeps them in one shared MenuData cache, and hands results to an activity's UI
 * thread. Each public method starts a new thread that lowers its priority and calls a private
 * loader that does the blocking backend work. The loader's result is set on a DataRunnable and
 * posted with runOnUiThread; a ServerException reaches the ExceptionRunnable the same way, and a
 * session error goes to UserSessionNotValidException.Handle. The menu loaders reuse cached data
 * while it is younger than the hour_by_ms resource, and the mMenuForOrder flag records which of
 * the two menu sources filled the cache. The item and rate loaders walk menus and
 * menusIdToCategories, so they expect a menu loader to have run first.
 */
package com.evdeto.provider;

import android.graphics.drawable.Drawable;
import android.os.Process;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.apptools.Tools;
import com.evdeto.backend.MediaBackend;
import com.evdeto.backend.MenuBackend;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.MenuData;
import com.evdeto.data.ProviderData;
import com.evdeto.exception.ExceptionRunnable;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.menu.Menu;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemRate;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * One shared instance serves every screen through getInstance. All public loaders return before
 * any backend call finishes, so results arrive only through the callbacks, on the UI thread.
 */
public class MenuProvider {

    /**
     * Log tag passed to Tools.Log for this class's messages.
     */
    private static final String TAG = MenuProvider.class.getSimpleName();
    /**
     * Created by the first getInstance call and returned by every later one, so all callers share
     * the same mMenu cache.
     */
    static MenuProvider instance = null;
    /**
     * Holds the one MenuData shared by all loaders: menus, menusIdToCategories,
     * categoryIdToCategory, categoryIdToItems and categoryIdToItemsRates, plus the init and
     * menuIsEmpty flags. Its recent date is the age reference for every freshness check, so a
     * single timestamp governs menus, categories and rates alike. Reads use getData and writes go
     * through getDataForUpdate.
     */
    private final ProviderData<MenuData> mMenu;
    /**
     * True when the cached menus came from getMenuForOrderByBusiness and false when they came from
     * getMenuForBussiness. Each menu loader trusts the cache only if this flag matches its own
     * source, so alternating between the regular and order menus forces a backend reload every
     * time, even inside the freshness window.
     */
    private boolean mMenuForOrder = false;
    /**
     * Maps a category id to the user id whose rates are stored for it in categoryIdToItemsRates.
     * loadCategoryItemsRatesForUser checks it so rates fetched for one user are not returned for
     * another; each write to it sits inside synchronized (mMenu) next to the matching rates-map
     * write.
     */
    private final HashMap<String, String> mRatesCategoryToUser = new HashMap<String, String>();

    /**
     * Private so instances come only from getInstance; starts from a new MenuData, whose init flag
     * the menu loaders require before they trust any cached value.
     */
    private MenuProvider() {

        mMenu = new ProviderData<MenuData>(new MenuData());

    }

    /**
     * Creates the instance on first use and returns that same object afterwards.
     */
    public static MenuProvider getInstance() {

        if (instance == null) {
            instance = new MenuProvider();
        }

        return instance;
    }

    /**
     * Fetches one item straight from MenuBackend with no caching. Because it is synchronized on
     * the provider, item fetches from different threads run one at a time and also wait for the
     * other synchronized loaders, such as loadMenuAndCategoriesMT.
     */
    private synchronized ProviderData<MenuItem> getMenuItem(String menuItemId)
            throws ServerException, UserSessionNotValidException {

        ProviderData<MenuItem> data = new ProviderData<MenuItem>
                (MenuBackend.getMenuItem(menuItemId));
        return data;
    }

    /**
     * Fetches the ids one after another on a single background thread, so the result list follows
     * the order of menuItemIds and a duplicate id is fetched and added twice. The first failure
     * ends the loop: items already fetched are discarded and only the exception reaches the
     * caller. An empty id list posts an empty list.
     */
    public void getMenuItems(final AppCompatActivity caller, final DataRunnable<ArrayList<MenuItem>> runnable,
                             final ArrayList<String> menuItemIds,
                             final ExceptionRunnable<ServerException> exceptionRunnable) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                // Android thread priorities run lower as the number grows; 9 sits well below the
                // default of 0, so this network work yields to the UI thread.
                Process.setThreadPriority(9);
                try {
                    ProviderData<ArrayList<MenuItem>> data =
                            new ProviderData<ArrayList<MenuItem>>(new ArrayList<MenuItem>());
                    for (String id : menuItemIds) {
                        ProviderData<MenuItem> mi = getMenuItem(id);
                        data.getData().add(mi.getData());
                    }
                    // With a null caller or runnable the fetched list is dropped silently; the
                    // backend work still happens.
                    if (runnable != null && caller != null) {
                        runnable.setData(data.getData());
                        // setData runs on this worker thread and the runnable itself later runs on
                        // the UI thread, so the same runnable object carries the result across
                        // threads.
                        caller.runOnUiThread(runnable);
                    }

                } catch (ServerException e) {
                    e.printStackTrace();
                    Tools.Log(TAG, "LoadListItems");
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (UserSessionNotValidException e) {
                    // Session errors bypass exceptionRunnable entirely and go to Handle along with
                    // the activity.
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Single-item form of getMenuItems: one backend call on a new thread, with the item or the
     * ServerException posted to the UI thread.
     */
    public void getMenuItem(final AppCompatActivity caller, final DataRunnable<MenuItem> runnable,
                            final String menuItemId,
                            final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(9);

                try {

                    ProviderData<MenuItem> menu = getMenuItem(menuItemId);
                    if (runnable != null && caller != null) {
                        runnable.setData(menu.getData());
                        caller.runOnUiThread(runnable);
                    }

                } catch (ServerException e) {
                    e.printStackTrace();
                    Tools.Log(TAG, "loadCategoriesItems");
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();

    }

    /**
     * Returns the shared cache, refetching the regular menus and each menu's categories only when
     * needed. The cache is reused when init is set, the last load was a regular one, menus and
     * both maps are present, and the cache is younger than the threshold. Example: after
     * loadMenuForOrderAndCategoriesMT filled the cache, mMenuForOrder is true, so this guard fails
     * and the regular menus are fetched again even if the data is seconds old.
     */
    private synchronized ProviderData<MenuData> loadMenuAndCategoriesMT()
            throws ServerException,
            UserSessionNotValidException, InterruptedException {

        Date current = Calendar.getInstance().getTime();

        boolean reloadMenu = true;

        if (mMenu.getData().init && !mMenuForOrder
                && mMenu.getData().menus != null
                && mMenu.getData().categoryIdToItemsRates != null
                && mMenu.getData().menusIdToCategories != null) {

            // Cache age in milliseconds from the shared recent date; a negative value, as after a
            // clock change, also passes the freshness test below.
            long diff = current.getTime() - mMenu.getRecentDate().getTime();

            Tools.Log(TAG, " menu diff loading " + diff + " " +
                    AppWrapper.getAppWrapper().getResources().getInteger(R.integer.hour_by_ms));

            // The hour_by_ms resource is compared directly with a millisecond difference, so it
            // must hold a value in milliseconds.
            if (diff < AppWrapper.getAppWrapper().getResources().getInteger(R.integer.hour_by_ms)) {
                reloadMenu = false;
            }
        }

        if (reloadMenu) {

            Tools.Log(TAG, "Reload menu");

            // Replaces only the menu list. Categories stored by earlier loads remain and are
            // overwritten per menu id below, so entries for menus the backend no longer returns
            // stay in both maps.
            mMenu.getDataForUpdate().menus =
                    MenuBackend.getMenuForBussiness(Tools.getBusinessId());
            // Set whatever the fetch returned, so even an empty result marks the cache as
            // regular-sourced and the next order load refetches.
            mMenuForOrder = false;
            mMenu.getDataForUpdate().init = true;
            // Reset before the test below so an earlier empty result does not stick once the
            // backend returns menus again.
            mMenu.getData().menuIsEmpty = false;

            // The menu counts as empty when the list is null or has no entries, or when its first
            // entry or that entry's id is null; later entries are not inspected. Example: two
            // menus whose first id is null are treated as empty and no categories are loaded for
            // either.
            if (mMenu.getData().menus == null || mMenu.getData().menus.size() == 0 ||
                    mMenu.getData().menus.get(0) == null ||
                    mMenu.getData().menus.get(0).getId() == null)
                mMenu.getDataForUpdate().menuIsEmpty = true;

            if (!mMenu.getData().menuIsEmpty) {

                ArrayList<Thread> threads = new ArrayList<Thread>();
                ArrayList<LoadCategoriesOnlyForMenu> runners = new ArrayList<LoadCategoriesOnlyForMenu>();

                for (Menu m : mMenu.getData().menus) {

                    LoadCategoriesOnlyForMenu currRun = new LoadCategoriesOnlyForMenu(

                            m.getId());
                    runners.add(currRun);

                    Thread t = new Thread(currRun);

                    threads.add(t);
                    // run() executes each loader directly on this thread, so the categories of
                    // each menu are fetched one at a time in list order and are already stored
                    // when the loop ends.
                    t.run();
                }

                // These Thread objects were never started, so each join returns at once; all
                // category loads have finished before this point.
                for (Thread t : threads) {
                    t.join();
                }

                // Errors are rethrown only after every menu was tried. Runners are checked in menu
                // order and, within one runner, a session error wins over a server error; the
                // first runner holding either decides what this method throws, while categories
                // stored by successful runners stay in the cache.
                for (LoadCategoriesOnlyForMenu runIt : runners) {
                    if (runIt.getSessionException() != null) {
                        throw runIt.getSessionException();
                    }

                    if (runIt.getServerException() != null) {
                        throw runIt.getServerException();
                    }
                }
            }
        }

        return mMenu;
    }

    /**
     * Order-menu counterpart of loadMenuAndCategoriesMT, fetching through
     * getMenuForOrderByBusiness and setting mMenuForOrder. Its cache guard also requires
     * menuIsEmpty to be false, so an empty order menu is fetched again on every call, whereas an
     * empty but non-null regular list is served from cache.
     */
    private synchronized ProviderData<MenuData> loadMenuForOrderAndCategoriesMT()
            throws ServerException,
            UserSessionNotValidException, InterruptedException {

        Date current = Calendar.getInstance().getTime();

        boolean reloadMenu = true;

        if (mMenu.getData().init && mMenuForOrder && !mMenu.getData().menuIsEmpty
                && mMenu.getData().menus != null
                && mMenu.getData().categoryIdToItemsRates != null
                && mMenu.getData().menusIdToCategories != null) {

            long diff = current.getTime() - mMenu.getRecentDate().getTime();

            Tools.Log(TAG, " menu diff loading " + diff + " " +
                    AppWrapper.getAppWrapper().getResources().getInteger(R.integer.hour_by_ms));

            if (diff < AppWrapper.getAppWrapper().getResources().getInteger(R.integer.hour_by_ms)) {
                reloadMenu = false;
            }
        }

        if (reloadMenu) {
            Tools.Log(TAG, "Reload menu");

            mMenu.getDataForUpdate().menus =
                    MenuBackend.getMenuForOrderByBusiness(Tools.getBusinessId());
            // Set before the result is inspected, so an empty order result still marks the cache
            // as order-sourced and makes the next regular load refetch.
            mMenuForOrder = true;
            mMenu.getDataForUpdate().init = true;
            mMenu.getData().menuIsEmpty = false;
            if (mMenu.getData().menus == null || mMenu.getData().menus.size() == 0 ||
                    mMenu.getData().menus.get(0) == null ||
                    mMenu.getData().menus.get(0).getId() == null)
                mMenu.getDataForUpdate().menuIsEmpty = true;

            if (!mMenu.getData().menuIsEmpty) {

                ArrayList<Thread> threads = new ArrayList<Thread>();
                ArrayList<LoadCategoriesOnlyForMenu> runners = new ArrayList<LoadCategoriesOnlyForMenu>();

                for (Menu m : mMenu.getData().menus) {

                    LoadCategoriesOnlyForMenu currRun = new LoadCategoriesOnlyForMenu(

                            m.getId());
                    runners.add(currRun);

                    Thread t = new Thread(currRun);

                    threads.add(t);
                    // Same in-thread, sequential execution as the regular loader; the joins below
                    // return immediately.
                    t.run();
                }

                for (Thread t : threads) {
                    t.join();
                }

                // Same rethrow order as the regular loader: first failing runner wins, session
                // error before server error.
                for (LoadCategoriesOnlyForMenu runIt : runners) {
                    if (runIt.getSessionException() != null) {
                        throw runIt.getSessionException();
                    }

                    if (runIt.getServerException() != null) {
                        throw runIt.getServerException();
                    }
                }
            }

        }
        return mMenu;
    }


    /**
     * Returns one category's item rates for one user, from cache when possible. A hit needs menus
     * and both maps present, an entry for categoryId, a non-null userId equal to the user recorded
     * in mRatesCategoryToUser, and a fresh cache. Example: rates fetched for user A and then
     * requested for user B miss the cache, are fetched for B and replace A's entry, so a later
     * request for A fetches again.
     */
    private ProviderData<ArrayList<MenuItemRate>> loadCategoryItemsRatesForUser(String categoryId,
                                                                                String userId) throws ServerException,
            UserSessionNotValidException, InterruptedException {

        Tools.Log(TAG, "start loadCategoryItemsRates: " +
                "CategoryId:" + categoryId + " UserId:" + userId);
        ArrayList<MenuItemRate> items = null;

        Date current = Calendar.getInstance().getTime();

        boolean reloadMenu = true;

        if (mMenu.getData().menus != null &&
                mMenu.getData().categoryIdToItemsRates != null &&
                mMenu.getData().menusIdToCategories != null &&
                mMenu.getData().categoryIdToItemsRates.containsKey(categoryId) &&
                userId != null && userId.equals(mRatesCategoryToUser.get(categoryId))) {

            // The age comes from mMenu's shared recent date, not from when this category's rates
            // were stored.
            long diff = current.getTime() - mMenu.getRecentDate().getTime();

            if (diff < AppWrapper.getAppWrapper().getResources().getInteger(R.integer.hour_by_ms)) {
                reloadMenu = false;
            }

        }

        if (reloadMenu) {
            Tools.Log(TAG, "reload loadCategoryItemsRates: " +
                    "CategoryId:" + categoryId + " UserId:" + userId);


            // The backend call runs outside any lock; only the two map writes are grouped, so
            // other code locking mMenu sees the rates and their user change together.
            items = MenuBackend.getItemRatesForMenuCategory(categoryId, userId);

            // This locks the ProviderData object, a different monitor from the provider itself
            // that the synchronized methods lock.
            synchronized (mMenu) {
                mMenu.getDataForUpdate().categoryIdToItemsRates.put(categoryId, items);
                mRatesCategoryToUser.put(categoryId, userId);
            }
        } else {
            // Cache hit: the stored list for this category is returned without a backend call.
            items = mMenu.getData().categoryIdToItemsRates.get(categoryId);
        }

        Tools.Log(TAG, "end loadCategoryItemsRates: " +
                "CategoryId:" + categoryId + " UserId:" + userId);
        return new ProviderData<ArrayList<MenuItemRate>>(items);
    }


    /**
     * Like loadCategoryItemsRatesForUser but ignores which user the cached rates belong to: any
     * fresh entry for the category counts as a hit, even one fetched for another user. It returns
     * the whole shared wrapper, so the receiver reads the rates from categoryIdToItemsRates.
     */
    private ProviderData<MenuData> loadCategoryItemsRates(String categoryId,
                                                          String userId) throws ServerException,
            UserSessionNotValidException, InterruptedException {

        Tools.Log(TAG, "start loadCategoryItemsRates: " +
                "CategoryId:" + categoryId + " UserId:" + userId);

        Date current = Calendar.getInstance().getTime();

        boolean reloadMenu = true;

        if (mMenu.getData().menus != null &&
                mMenu.getData().categoryIdToItemsRates != null &&
                mMenu.getData().menusIdToCategories != null &&
                mMenu.getData().categoryIdToItemsRates.containsKey(categoryId)) {

            long diff = current.getTime() - mMenu.getRecentDate().getTime();

            if (diff < AppWrapper.getAppWrapper().getResources().getInteger(R.integer.hour_by_ms)) {
                reloadMenu = false;
            }

        }
        if (reloadMenu) {
            Tools.Log(TAG, "reload loadCategoryItemsRates: " +
                    "CategoryId:" + categoryId + " UserId:" + userId);

            ArrayList<MenuItemRate> items = MenuBackend.getItemRatesForMenuCategory(categoryId, userId);
            synchronized (mMenu) {
                mMenu.getDataForUpdate().categoryIdToItemsRates.put(categoryId, items);
                mRatesCategoryToUser.put(categoryId, userId);
            }
        }

        Tools.Log(TAG, "end loadCategoryItemsRates: " +
                "CategoryId:" + categoryId + " UserId:" + userId);
        return mMenu;
    }

    /**
     * Fetches rates for every category of every cached menu, starting one thread per category and
     * joining them all before returning. The whole batch is skipped while the cache is fresh,
     * whatever the user. Loader failures are only logged, so a failed category keeps its previous
     * rates or has none, and backend errors never propagate out of here. The reload path walks
     * menus and menusIdToCategories, so a menu loader must have filled them first.
     */
    private ProviderData<MenuData> loadCategoriesItemsRates(String userId) throws ServerException,
            UserSessionNotValidException, InterruptedException {

        Date current = Calendar.getInstance().getTime();

        boolean reloadMenu = true;

        if (mMenu.getData().menus != null &&
                mMenu.getData().categoryIdToItemsRates != null &&
                mMenu.getData().menusIdToCategories != null) {

            long diff = current.getTime() - mMenu.getRecentDate().getTime();

            if (diff < AppWrapper.getAppWrapper().getResources().getInteger(R.integer.hour_by_ms)) {
                reloadMenu = false;
            }

        }
        if (reloadMenu) {
            ArrayList<Thread> tList = new ArrayList<Thread>();

            for (Menu m : mMenu.getData().menus) {

                // Each menu id in menus needs an entry in menusIdToCategories; the menu loaders
                // create one for every menu they load.
                for (MenuCategory mc : mMenu.getData().menusIdToCategories.get(m.getId())) {

                    LoadItemRatesForCategory load = new LoadItemRatesForCategory(mc.getId(), userId);

                    Thread t = new Thread(load);
                    t.start();
                    tList.add(t);
                }
            }

            // Joining every thread means all rate writes are finished before the caller sees
            // mMenu.
            for (Thread t : tList) {
                t.join();
            }
        }

        return mMenu;
    }

    /**
     * Fetches items for the given category ids in parallel, one thread each, with no cache check;
     * results land in categoryIdToItems and the method returns once all threads have ended. Failed
     * categories are only logged by the loader, so they keep their previous items or stay absent,
     * and no backend exception reaches the caller. An empty id list returns at once.
     */
    private ProviderData<MenuData> loadCategoriesItems(ArrayList<String> ids) throws ServerException,
            UserSessionNotValidException, InterruptedException {

        ArrayList<Thread> tList = new ArrayList<Thread>();

        for (String str : ids) {

            LoadItemsForCategory load = new LoadItemsForCategory(str);

            Thread t = new Thread(load);
            t.start();
            tList.add(t);
        }

        for (Thread t : tList) {
            t.join();
        }

        return mMenu;
    }


    /**
     * Same as the id-list version but covers every category of every cached menu, so it relies on
     * a menu loader having filled menus and menusIdToCategories.
     */
    private ProviderData<MenuData> loadCategoriesItems() throws ServerException,
            UserSessionNotValidException, InterruptedException {

        ArrayList<Thread> tList = new ArrayList<Thread>();
        for (Menu m : mMenu.getData().menus) {

            for (MenuCategory mc : mMenu.getData().menusIdToCategories.get(m.getId())) {

                LoadItemsForCategory load = new LoadItemsForCategory(mc.getId());

                Thread t = new Thread(load);
                t.start();
                tList.add(t);
            }
        }

        for (Thread t : tList) {
            t.join();
        }

        return mMenu;
    }

    /**
     * Sends the rating to the backend and wraps its Boolean answer; the cached rates are not
     * touched, so they show the change only after they are fetched again.
     */
    private ProviderData<Boolean> updateItemRate(MenuItemRate menuItemRate) throws
            ServerException,
            UserSessionNotValidException,
            InterruptedException {

        return
                new ProviderData<Boolean>
                        (MenuBackend.updateItemRate(menuItemRate));
    }


    /**
     * Refetches items for every cached category and posts the whole MenuData.
     */
    public void loadCategoriesItems(final AppCompatActivity caller, final DataRunnable<MenuData> runnable,
                                    final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(9);

                try {

                    ProviderData<MenuData> menu = loadCategoriesItems();
                    if (runnable != null && caller != null) {
                        runnable.setData(menu.getData());
                        caller.runOnUiThread(runnable);
                    }

                } catch (ServerException e) {
                    e.printStackTrace();
                    Tools.Log(TAG, "loadCategoriesItems");
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Despite the name, this overload loads item rates for userId through
     * loadCategoriesItemsRates, not items, and posts the shared MenuData.
     */
    public void loadCategoriesItems(final AppCompatActivity caller, final DataRunnable<MenuData> runnable,
                                    final String userId,
                                    final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(9);

                try {

                    ProviderData<MenuData> menu = loadCategoriesItemsRates(userId);

                    if (runnable != null && caller != null) {
                        runnable.setData(menu.getData());
                        caller.runOnUiThread(runnable);
                    }

                } catch (ServerException e) {
                    e.printStackTrace();
                    Tools.Log(TAG, "loadCategoriesItems");
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }


    /**
     * Fetches a category's items with no cache check, stores them in categoryIdToItems under the
     * mMenu lock and returns the fetched list.
     */
    private ProviderData<ArrayList<MenuItem>> loadCategoryItemsForBranch(String categoryId,
                                                                         final String branchId) throws ServerException, UserSessionNotValidException, InterruptedException {
        Tools.Log(TAG, "reload loadCategoryItemsForBranch: " +
                "CategoryId:" + categoryId + " branchId:" + branchId);

        ArrayList<MenuItem> items = MenuBackend.getItemsForMenuCategory(categoryId);
        synchronized (mMenu) {
            mMenu.getDataForUpdate().categoryIdToItems.put(categoryId, items);
        }
        Tools.Log(TAG, "end loadCategoryItemsRates: " +
                "CategoryId:" + categoryId + " branchId:" + branchId);

        return new ProviderData<ArrayList<MenuItem>>(items);
    }

    /**
     * Posts only the item list for the category; the same list is also kept in the shared cache.
     */
    public void loadItemsForCategoryForBranch(final AppCompatActivity caller, final DataRunnable<ArrayList<MenuItem>> runnable,
                                              final String categoryId,
                                              final String branchId,
                                              final ExceptionRunnable<ServerException> exceptionRunnable) {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(9);

                try {
                    ProviderData<ArrayList<MenuItem>> menuItems =
                            loadCategoryItemsForBranch(categoryId, branchId);
                    if (runnable != null && caller != null) {
                        runnable.setData(menuItems.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    Tools.Log(TAG, "loadCategoryItemsRatesForUser");
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Posts only the rate list for the category and user, not the whole MenuData.
     */
    public void loadCategoryItemsRatesForUser(final AppCompatActivity caller, final DataRunnable<ArrayList<MenuItemRate>> runnable,
                                              final String categoryId,
                                              final String userId,
                                              final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(9);

                try {

                    ProviderData<ArrayList<MenuItemRate>> menuItems =
                            loadCategoryItemsRatesForUser(categoryId, userId);

                    if (runnable != null && caller != null) {
                        runnable.setData(menuItems.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    Tools.Log(TAG, "loadCategoryItemsRatesForUser");
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Posts the whole MenuData after making sure the category has fresh rates, whichever user they
     * were fetched for.
     */
    public void loadCategoryItemsRates(final AppCompatActivity caller, final DataRunnable<MenuData> runnable,
                                       final String categoryId,
                                       final String userId,
                                       final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(9);

                try {

                    ProviderData<MenuData> menu = loadCategoryItemsRates(categoryId, userId);

                    if (runnable != null && caller != null) {
                        runnable.setData(menu.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    Tools.Log(TAG, "loadCategoryItemsRates");
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * synchronized here covers only creating and starting the thread. The load runs later on that
     * thread, where loadMenuAndCategoriesMT's own lock makes a second caller wait and then find
     * the cache the first one filled, if it is fresh and from the same source.
     */
    public synchronized void loadMenuAndCategories(final AppCompatActivity caller,
                                                   final DataRunnable<MenuData> runnable,
                                                   final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(9);
                Tools.Log(TAG, "start loadMenuAndCategories");
                try {

                    ProviderData<MenuData> menu = loadMenuAndCategoriesMT();

                    if (runnable != null && caller != null) {
                        runnable.setData(menu.getData());
                        caller.runOnUiThread(runnable);
                    }

                } catch (ServerException e) {
                    e.printStackTrace();
                    Tools.Log(TAG, "loadMenuAndCategories");
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Order-menu counterpart; since both sources share mMenu, the posted data reflects whichever
     * menu loader ran last.
     */
    public synchronized void loadMenuAndCategoriesForOrder(final AppCompatActivity caller,
                                                           final DataRunnable<MenuData> runnable,
                                                           final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(9);
                Tools.Log(TAG, "start loadMenuAndCategories");
                try {

                    ProviderData<MenuData> menu = loadMenuForOrderAndCategoriesMT();
                    if (runnable != null && caller != null) {
                        runnable.setData(menu.getData());
                        caller.runOnUiThread(runnable);
                    }

                } catch (ServerException e) {
                    e.printStackTrace();
                    Tools.Log(TAG, "loadMenuAndCategories");
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Asks the backend directly whether the regular menu is empty, using the same first-entry test
     * as the loaders; mMenu is left untouched and nothing is cached.
     */
    private ProviderData<Boolean> loadMenuIsEmpty() throws ServerException,
            UserSessionNotValidException {

        ProviderData<Boolean> ret;
        ArrayList<Menu> menus =
                MenuBackend.getMenuForBussiness(Tools.getBusinessId());

        if (menus == null || menus.size() == 0 ||
                menus.get(0) == null ||
                menus.get(0).getId() == null) {

            ret = new ProviderData<Boolean>(true);
        } else {

            ret = new ProviderData<Boolean>(false);
        }
        return ret;
    }

    /**
     * Order-menu form of the emptiness test, also uncached and leaving mMenu untouched.
     */
    private ProviderData<Boolean> loadMenuForOrderIsEmpty() throws ServerException, UserSessionNotValidException {

        ProviderData<Boolean> ret;
        ArrayList<Menu> menus =
                MenuBackend.getMenuForOrderByBusiness(Tools.getBusinessId());

        if (menus == null || menus.size() == 0 ||
                menus.get(0) == null ||
                menus.get(0).getId() == null) {

            ret = new ProviderData<Boolean>(true);
        } else {

            ret = new ProviderData<Boolean>(false);
        }
        return ret;
    }

    /**
     * Posts the Boolean through getDataForUpdate; the wrapper is local to this call, so no shared
     * state is involved.
     */
    public void loadMenuIsEmpty(final AppCompatActivity caller,
                                final DataRunnable<Boolean> runnable,
                                final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(9);

                try {
                    ProviderData<Boolean> ret = loadMenuIsEmpty();

                    if (runnable != null && caller != null) {
                        runnable.setData(ret.getDataForUpdate());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Same flow as loadMenuIsEmpty but asks about the order menu.
     */
    public void loadMenuForOrderIsEmpty(final AppCompatActivity caller,
                                        final DataRunnable<Boolean> runnable,
                                        final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(9);

                try {
                    ProviderData<Boolean> ret = loadMenuForOrderIsEmpty();

                    if (runnable != null && caller != null) {
                        runnable.setData(ret.getDataForUpdate());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {
                    e.printStackTrace();
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Posts the backend's Boolean answer; cached rates stay as they were until the next rate load.
     */
    public void updateItemRate(final AppCompatActivity caller,
                               final DataRunnable<Boolean> runnable,
                               final MenuItemRate menuItemRate,
                               final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(9);

                try {
                    ProviderData<Boolean> ret = updateItemRate(menuItemRate);

                    if (runnable != null && caller != null) {
                        runnable.setData(ret.getData());
                        caller.runOnUiThread(runnable);
                    }

                } catch (ServerException e) {
                    e.printStackTrace();
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);

                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Runs loadCategoriesItems(ids) and then posts mMenu's data directly, which is the same shared
     * wrapper that method returns.
     */
    public void loadCategoriesItems(final AppCompatActivity caller, final DataRunnable<MenuData> runnable,
                                    final ArrayList<String> ids,
                                    final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(9);

                try {

                    loadCategoriesItems(ids);
                    if (runnable != null && caller != null) {
                        runnable.setData(mMenu.getData());
                        caller.runOnUiThread(runnable);
                    }

                } catch (ServerException e) {
                    e.printStackTrace();
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Full regular-menu load: menus and categories (from cache if fresh), then items for all
     * categories, always refetched. The order matters because the item step walks
     * menusIdToCategories from the first step. A ServerException in the first step stops the
     * sequence before items are requested; item failures are swallowed and the MenuData is posted
     * anyway.
     */
    public void loadAllMenu(final AppCompatActivity caller, final DataRunnable<MenuData> runnable,
                            final String userId,
                            final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(9);

                try {

                    Tools.Log(TAG, "loadAllMenu start");

                    loadMenuAndCategoriesMT();
                    Tools.Log(TAG, "finish load menu and categories start");
                    loadCategoriesItems();
                    Tools.Log(TAG, "loadAllMenu end");
                    if (runnable != null && caller != null) {
                        runnable.setData(mMenu.getData());
                        caller.runOnUiThread(runnable);
                    }

                } catch (ServerException e) {
                    e.printStackTrace();
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Same two-step sequence with the order menu; the item step walks whichever menus the first
     * step left in mMenu.
     */
    public void loadAllMenuForOrder(final AppCompatActivity caller, final DataRunnable<MenuData> runnable,
                                    final String userId,
                                    final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(9);

                try {

                    Tools.Log(TAG, "loadAllMenu start");

                    loadMenuForOrderAndCategoriesMT();
                    Tools.Log(TAG, "finish load menu and categories start");
                    loadCategoriesItems();
                    Tools.Log(TAG, "loadAllMenu end");
                    if (runnable != null && caller != null) {
                        runnable.setData(mMenu.getData());
                        caller.runOnUiThread(runnable);
                    }

                } catch (ServerException e) {
                    e.printStackTrace();
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }


    /**
     * Fetches the categories of one menu into menusIdToCategories and into the id-to-category
     * index. A ServerException is kept for the parent to rethrow after joining. A session error is
     * kept the same way and read through getSessionException.
     */
    class LoadCategoriesOnlyForMenu implements Runnable {

        /**
         * The menu whose categories this runner fetches; the error fields below are read by the
         * parent only after the runner has finished.
         */
        private String menuId;
        private ServerException serverException;
        private UserSessionNotValidException sessionException;

        public LoadCategoriesOnlyForMenu(String menuId) {
            this.menuId = menuId;
            // Starts with no server error recorded, so a runner that succeeds reports none.
            setServerException(null);
        }

        @Override
        public void run() {
            Process.setThreadPriority(9);

            try {

                ArrayList<MenuCategory> menuCategories =
                        MenuBackend.getCategoriesForMenu(menuId);

                // Stored per menu id, replacing any earlier list for the same menu; other menus'
                // entries are left alone.
                mMenu.getDataForUpdate().menusIdToCategories.put(menuId, menuCategories);
                for (MenuCategory mc : menuCategories) {

                    // Indexes each category by id so code holding only a category id can find its
                    // MenuCategory; a category shared by two menus keeps whichever object was
                    // stored last.
                    mMenu.getDataForUpdate().categoryIdToCategory.put(mc.getId(), mc);
                }
            } catch (ServerException e) {
                e.printStackTrace();
                // Kept rather than thrown, since run cannot throw checked exceptions; the parent
                // rethrows it after all runners have been tried.
                setServerException(e);
            } catch (UserSessionNotValidException e) {
                Tools.Log(e);
                sessionException = e;
            }
        }

        public UserSessionNotValidException getSessionException() {
            return sessionException;
        }

        public ServerException getServerException() {
            return serverException;
        }

        public void setServerException(ServerException serverException) {
            this.serverException = serverException;
        }
    }

    /**
     * Fetches one category's items and stores them in categoryIdToItems, one instance per thread,
     * for both loadCategoriesItems variants. Failures are logged and dropped, leaving any earlier
     * items for that category in place and giving the parent no sign of the error.
     */
    class LoadItemsForCategory implements Runnable {

        private String categoryId;

        public LoadItemsForCategory(String categoryId) {
            this.categoryId = categoryId;

        }

        @Override
        public void run() {
            Process.setThreadPriority(9);

            try {

                ArrayList<MenuItem> items = MenuBackend.getItemsForMenuCategory(categoryId);

                mMenu.getDataForUpdate().categoryIdToItems.put(categoryId, items);
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                Tools.Log(e);
            }
        }
    }

    /**
     * Fetches one category's rates for a user and records both the rates and that user under the
     * mMenu lock, so loadCategoryItemsRatesForUser can later tell whose rates are cached. Failures
     * are logged and dropped, leaving the previous rates and user in place.
     */
    class LoadItemRatesForCategory implements Runnable {

        private String categoryId;
        private String userId;

        public LoadItemRatesForCategory(String categoryId, String userId) {
            this.categoryId = categoryId;
            this.userId = userId;
        }

        @Override
        public void run() {
            Process.setThreadPriority(9);

            try {

                ArrayList<MenuItemRate> items = MenuBackend
                        .getItemRatesForMenuCategory(categoryId, userId);

                synchronized (mMenu) {
                    mMenu.getDataForUpdate().categoryIdToItemsRates.put(categoryId, items);
                    mRatesCategoryToUser.put(categoryId, userId);
                }
            } catch (ServerException e) {
                e.printStackTrace();
            } catch (UserSessionNotValidException e) {
                Tools.Log(e);
            }
        }
    }

    /**
     * Downloads the category image and sets it on the given MenuCategory itself, so the caller's
     * object changes in place and the returned wrapper holds that same object. Being synchronized
     * on the provider, image downloads wait for, and hold up, the other synchronized loaders.
     */
    private synchronized ProviderData<MenuCategory> loadImageForCategory(final MenuCategory category) throws ServerException, UserSessionNotValidException {

        Tools.Log(TAG, "loadImageForCoupon()");
        Drawable drawable = MediaBackend.GetCategoryDrawable(
                category.getId());

        category.setDrawable(drawable);

        return new ProviderData<MenuCategory>(category);
    }

    /**
     * Delivers the category with its drawable set; when a ServerException is thrown the drawable
     * is never assigned, so the category keeps its earlier one.
     */
    public void loadImageForCategory(final AppCompatActivity caller,
                                     final DataRunnable<MenuCategory> runnable,
                                     final MenuCategory category,
                                     final ExceptionRunnable<ServerException> exceptionRunnable) {

        Runnable r = new Runnable() {

            @Override
            public void run() {
                Process.setThreadPriority(9);
                try {
                    ProviderData<MenuCategory> data = loadImageForCategory(category);

                    if (runnable != null && caller != null) {
                        runnable.setData(data.getData());
                        caller.runOnUiThread(runnable);
                    }
                } catch (ServerException e) {

                    e.printStackTrace();
                    Tools.Log(TAG, "loadImageForCoupon");
                    if (caller != null && exceptionRunnable != null) {
                        exceptionRunnable.setException(e);
                        caller.runOnUiThread(exceptionRunnable);
                    }
                } catch (UserSessionNotValidException e) {
                    UserSessionNotValidException.Handle(caller);
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }
}
