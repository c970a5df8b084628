package com.evdeto.views.tabs.fragments.loader;

import android.os.AsyncTask;

import com.evdeto.backend.MediaBackend;
import com.evdeto.backend.MenuBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.menu.Menu;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.views.tabs.fragments.data.MenuForBusinessData;
import com.evdeto.whitelabel.AppWrapper;

import java.util.List;

/**
 * Loads menus and categories with their images for one business, but no items.
 */
public class MenuAndCategoriesLoader extends AsyncTask<String, Void, MenuForBusinessData> {
    private String businessId;

    /**
     * Null until doInBackground runs. Callers can use it to tell which business a task is loading.
     */
    public String getBusinessId() {
        return businessId;
    }

    /**
     * A background process that will be run when the <code>execute</code> method is invoked and
     * the <code>Params</code> are available from there. The original thread is not blocked while
     * this method is being executed, so long processes should be performed in this method.
     *
     * @param params The id of business.
     * @return the menus and categories loaded for the business.
     */
    @Override
    protected MenuForBusinessData doInBackground(String... params) {
        // Set before any backend call, so getBusinessId is available even if loading fails.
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
                            // Unlike FullMenuLoader, the image is attached to the category object
                            // itself, so it travels with the stored categories.
                            cat.setDrawable(MediaBackend.GetCategoryDrawable(cat.getId(), businessId));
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
        // Passes 4, while FullMenuLoader and ItemsLoader pass 14.
        AppWrapper.getAppWrapper().getOrderTabData().updateMenuForBusinessData(businessId, menuForBusinessData, 4);
    }
}
