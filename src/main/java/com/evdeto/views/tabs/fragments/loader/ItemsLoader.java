package com.evdeto.views.tabs.fragments.loader;

import android.os.AsyncTask;

import com.evdeto.backend.MediaBackend;
import com.evdeto.backend.MenuBackend;
import com.evdeto.backend.OrderBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.menu.Menu;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.views.tabs.fragments.data.MenuForBusinessData;
import com.evdeto.whitelabel.AppWrapper;

import java.util.List;

/**
 * Reuses menus and categories already held by the order tab data for the business. Only items,
 * their images and their order data are fetched.
 */
public class ItemsLoader extends AsyncTask<String, Void, MenuForBusinessData> {
    private String businessId;

    /**
     * A background process that will be run when the <code>execute</code> method is invoked and
     * the <code>Params</code> are available from there. The original thread is not blocked while
     * this method is being executed, so long processes should be performed in this method.
     *
     * @param params The id of business.
     * @return the items and their order data loaded for the business.
     */
    @Override
    protected MenuForBusinessData doInBackground(String... params) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND + android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
        // Kept in a field because onPostExecute receives only the result.
        businessId = params[0];
        MenuForBusinessData ret = new MenuForBusinessData();
        // A server or session exception stops all remaining loads. The partly filled result is
        // still returned.
        try {
            List<Menu> menuList = AppWrapper.getAppWrapper().getOrderTabData().getMenus(businessId);
            // Menus are copied into the result, but categories are not.
            ret.setMenus(menuList);
            // With a null or empty stored menu list, nothing is fetched and the result holds no
            // items.
            if(menuList != null && menuList.size() > 0){
                for(Menu m : menuList){
                    // The stored categories are keyed by menu id, as the other two loaders put
                    // them.
                    List<MenuCategory> categoryList = AppWrapper.getAppWrapper().getOrderTabData().getCategories(businessId).get(m.getId());
                    if(categoryList != null && categoryList.size() > 0){
                        for(MenuCategory cat : categoryList){
                            List<MenuItem> itemsList = MenuBackend.getItemsForMenuCategory(cat.getId());
                            ret.getItems().put(cat.getId(), itemsList);
                            if(itemsList != null && itemsList.size() > 0){
                                for(MenuItem item : itemsList){
                                    // Makes two calls per item, so requests grow with the item
                                    // count. For example, 3 categories of 10 items make 3 list
                                    // calls plus 60 per-item calls.
                                    MediaBackend.LoadMenuItemDrawable(item.getId(), businessId);
                                    MenuItemOrderData data = OrderBackend.loadMenuItemOrderDataForMenuItemId(item.getId());
                                    ret.getMenuItemOrderDataMap().put(item.getId(), data);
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
        AppWrapper.getAppWrapper().getOrderTabData().updateMenuForBusinessData(businessId, menuForBusinessData, 14);
    }
}
