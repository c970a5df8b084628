package com.evdeto.views.tabs.fragments.loader;

import android.os.AsyncTask;

import com.evdeto.backend.MediaBackend;
import com.evdeto.backend.MenuBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.menu.Menu;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.views.tabs.fragments.data.MenuForBusinessData;
import com.evdeto.whitelabel.AppWrapper;

import java.util.List;

/**
 * Loads every menu, category and item for one business, then hands the result to the order tab
 * data.
 */
public class FullMenuLoader extends AsyncTask<String, Void, MenuForBusinessData> {
    private String businessId;

    /**
     * A background process that will be run when the <code>execute</code> method is invoked and
     * the <code>Params</code> are available from there. The original thread is not blocked while
     * this method is being executed, so long processes should be performed in this method.
     *
     * @param params The id of business.
     * @return the menus, categories and items loaded for the business.
     */
    @Override
    protected MenuForBusinessData doInBackground(String... params) {
        // BACKGROUND (10) plus MORE_FAVORABLE (-1) gives 9, which is slightly above normal
        // background priority.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
        // Kept in a field because onPostExecute receives only the result.
        businessId = params[0];
        MenuForBusinessData ret = new MenuForBusinessData();
        // A server or session exception stops all remaining loads. The partly filled result is
        // still returned.
        try {
            List<Menu> menuList = MenuBackend.getMenuForOrderByBusiness(businessId);
            ret.setMenus(menuList);
            if(menuList != null && menuList.size() > 0){
                for(Menu m : menuList){
                    List<MenuCategory> categoryList = MenuBackend.getCategoriesForMenu(m.getId());
                    // A null or empty category list is still stored under its menu id.
                    ret.getCategories().put(m.getId(), categoryList);
                    if(categoryList != null && categoryList.size() > 0){
                        for(MenuCategory cat : categoryList){
                            // Called per category before its items are fetched. No result is kept
                            // here.
                            MediaBackend.loadCategoryDrawable(cat.getId(), businessId);
                            List<MenuItem> itemsList = MenuBackend.getItemsForMenuCategory(cat.getId());
                            ret.getItems().put(cat.getId(), itemsList);
                            if(itemsList != null && itemsList.size() > 0){
                                for(MenuItem item : itemsList){
                                    // Items are indexed by id across all categories. If an id
                                    // appears twice, the last item wins.
                                    ret.getMenuItemToId().put(item.getId(), item);
                                }
                            }
                        }
                    }
                }
            }
        } catch (ServerException e) {
            e.printStackTrace();
        } catch (UserSessionNotValidException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * A code that will be run when <code>doInBackground</code> is finished. Here we should apply
     * any data updates that occurred in background process.
     *
     * @param menuForBusinessData the data loaded in the background process.
     */
    @Override
    protected void onPostExecute(MenuForBusinessData menuForBusinessData) {
        super.onPostExecute(menuForBusinessData);
        super.onPostExecute(menuForBusinessData);
        // FullMenuLoader and ItemsLoader pass 14 here, while MenuAndCategoriesLoader passes 4.
        AppWrapper.getAppWrapper().getOrderTabData().updateMenuForBusinessData(businessId, menuForBusinessData, 14);
    }
}
