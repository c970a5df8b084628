/*
 * Fetches menus, categories, items and item ratings from the backend's MenuService and posts
 * rating updates. Each read call appends an endpoint path to baseMenuServiceUrl with its IDs
 * concatenated as name=value pairs, sends it with NetworkTools.issueHttpRequest, and maps the JSON
 * through NetworkTools.Json with no logging or null checks. The calls share no state;
 * getCategoriesForMenu takes a menu ID, while the item and rate queries take a category ID. The
 * single write, updateItemRate, posts the rate as JSON.
 */
package com.evdeto.backend;

import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.menu.Menu;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemRate;

import java.util.ArrayList;

public class MenuBackend {
	private static final String baseMenuServiceUrl = NetworkTools.baseUrl + "/MenuService";

    /**
     * Get menu item from BE
     * @param menuItemId
     * @throws ServerException
     * @throws UserSessionNotValidException
     */
    public static MenuItem getMenuItem(String menuItemId) throws ServerException, UserSessionNotValidException{
        // IDs are joined by plain concatenation, so a null menuItemId is sent as the text null.
        String resp = NetworkTools.issueHttpRequest(baseMenuServiceUrl + "/getMenuItem/menuItemId=" + menuItemId, true);
    	return NetworkTools.Json.getObjectFromJson(resp, MenuItem.class);
    }

    public static ArrayList<Menu> getMenuForBussiness(String businessId) throws ServerException, UserSessionNotValidException{
    	String resp = NetworkTools.issueHttpRequest(baseMenuServiceUrl + "/getMenuForBusiness/businessId=" + businessId, true);
    	ArrayList<Menu> menues = NetworkTools.Json.getArrayFromJson(resp, Menu.class);
    	return menues;
    }
    public static ArrayList<Menu> getMenuForOrderByBusiness(String businessId) throws ServerException, UserSessionNotValidException{
     // Same shape as getMenuForBussiness but calls the getPickupMenuForBusiness endpoint,
     // returning the menus the backend serves for pickup.
     String resp = NetworkTools.issueHttpRequest(baseMenuServiceUrl + "/getPickupMenuForBusiness/businessId=" + businessId, true);
     ArrayList<Menu> menues = NetworkTools.Json.getArrayFromJson(resp, Menu.class);
     return menues;
 }
    public static ArrayList<MenuCategory> getCategoriesForMenu(String menuId)throws ServerException, UserSessionNotValidException{
    	String resp = NetworkTools.issueHttpRequest(baseMenuServiceUrl + "/getCategoriesForMenu/menuId=" + menuId, true);
    	
    	ArrayList<MenuCategory> menuCategories = NetworkTools.Json.getArrayFromJson(resp, MenuCategory.class);
    	
    	return menuCategories;
    }
    
    public static ArrayList<MenuItem> getItemsForMenuCategory(String categoryId)throws ServerException, UserSessionNotValidException{
    	String resp = NetworkTools.issueHttpRequest(baseMenuServiceUrl + "/getItemsForMenuCategory/categoryId=" + categoryId, true);
  
    	ArrayList<MenuItem> menuItems = NetworkTools.Json.getArrayFromJson(resp, MenuItem.class);

    	return menuItems;
    }

    public static ArrayList<MenuItem> getItemsForMenuCategoryForBranch(String categoryId, String branchId)throws ServerException, UserSessionNotValidException{
        // Branch-scoped variant of getItemsForMenuCategory; for category c1 and branch br1 the
        // path is /getItemsForMenuCategoryForBranch/categoryId=c1&branchId=br1.
        String resp = NetworkTools.issueHttpRequest(baseMenuServiceUrl + "/getItemsForMenuCategoryForBranch/categoryId=" + categoryId + "&branchId=" + branchId, true);

        ArrayList<MenuItem> menuItems = NetworkTools.Json.getArrayFromJson(resp, MenuItem.class);

        return menuItems;
    }
   
    public static ArrayList<MenuItemRate> getItemRatesForMenuCategory(String categoryId, String userId)throws ServerException, UserSessionNotValidException{
    	// Rates are fetched per user through the getItemRatesForMenuCategoryByUser endpoint, so
    	// the same category can give different lists for different users.
    	String resp = NetworkTools.issueHttpRequest(baseMenuServiceUrl + "/getItemRatesForMenuCategoryByUser/categoryId=" + categoryId + "&userId=" + userId, true);
  
    	ArrayList<MenuItemRate> menuItems = NetworkTools.Json.getArrayFromJson(resp, MenuItemRate.class);

    	return menuItems;
    }

    /**
     * Update a RAte for Menu Item
     * @param menuItemRate
     * @throws ServerException
     * @throws UserSessionNotValidException
     */
    public static Boolean updateItemRate(MenuItemRate menuItemRate) throws ServerException, UserSessionNotValidException{
    	// The rate is serialised to JSON and posted; the Boolean is returned as
    	// postJsonWithBooleanResult gives it, with no null-to-false mapping.
    	Boolean ret = NetworkTools.postJsonWithBooleanResult(baseMenuServiceUrl + "/updateItemRate", NetworkTools.Json.createJsonStringFromObject(menuItemRate));
  
    	return ret;
    }
}
