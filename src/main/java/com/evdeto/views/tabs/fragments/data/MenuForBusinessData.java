/*
 * Holds one business's menu data: branches, menus, categories and items in string-keyed maps, an
 * item lookup map, serving options, per-item order data and an order header created with the
 * instance. mergeData fills one part of a newly built instance from an older one, choosing the
 * part from bit flags. Getters return the stored collections themselves, so callers that change
 * them change this object's data.
 */
package com.evdeto.views.tabs.fragments.data;

import com.evdeto.apptools.Tools;
import com.evdeto.data.OrderHeaderData;
import com.evdeto.model.Branch;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.menu.Menu;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.order.ServingOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MenuForBusinessData {

    /**
     * Bit flags, each a distinct power of two so they combine with |; for example, Data_Menus |
     * Data_Items is 10.
     */
    public static final int Data_Branches = 1;
    public static final int Data_Menus = 2;
    public static final int Data_Categories = 4;
    public static final int Data_Items = 8;
    public static final int Data_ServingOptions = 16;

    private final OrderHeaderData orderHeaderData;
    /**
     * Static, so it is shared by every instance; setBranches prints it in its log line.
     */
    static int i=0;

    public MenuForBusinessData()
    {
        // The order header is final and has no setter, so each instance keeps the one created
        // here.
        orderHeaderData = new OrderHeaderData();
    }

    public OrderHeaderData getOrderHeaderData() {
        return orderHeaderData;
    }

    private HashMap<String, MenuItemOrderData> menuItemOrderDataMap = new HashMap<>();
    /**
     * Only the id lookup map is a ConcurrentHashMap; the other maps are plain HashMaps.
     */
    private ConcurrentHashMap<String, MenuItem> menuItemToId = new ConcurrentHashMap<>();
    private HashMap<String, List<MenuCategory>> categories = new HashMap<>();
    private HashMap<String, List<MenuItem>> items = new HashMap<>();

    private OpenChargeCardInstance openChargeCardInstance;
    private List<Menu> menus;
    private List<MenuItem> menuCategoryItems;
    private ArrayList<ServingOption> servingOptions;
    private List<Branch> branches;

    public OpenChargeCardInstance getOpenChargeCardInstance() {
        return openChargeCardInstance;
    }

    public void setOpenChargeCardInstance(OpenChargeCardInstance openChargeCardInstance) {
        this.openChargeCardInstance = openChargeCardInstance;
    }

    public List<Menu> getMenus() {
        return menus;
    }

    public void setMenus(List<Menu> menus) {
        this.menus = menus;
    }

    public List<MenuItem> getMenuCategoryItems() {
        return menuCategoryItems;
    }

    public void setMenuCategoryItems(List<MenuItem> menuCategoryItems) {
        this.menuCategoryItems = menuCategoryItems;
    }

    public ArrayList<ServingOption> getServingOptions() {
        return servingOptions;
    }

    public void setServingOptions(ArrayList<ServingOption> servingOptions) {
        this.servingOptions = servingOptions;
    }

    public List<Branch> getBranches() {
        // Every read and write of branches is logged through Tools.SpecialLog.
        Tools.SpecialLog ("MenuForBusinessData::getBranches()", "" + this.branches);
        return branches;
    }

    public void setBranches(List<Branch> branches) {
        Tools.SpecialLog ("MenuForBusinessData::setBranches()", i + " " + branches);
        this.branches = branches;
    }

    public HashMap<String, MenuItemOrderData> getMenuItemOrderDataMap() {
        return menuItemOrderDataMap;
    }

    public void setMenuItemOrderDataMap(HashMap<String, MenuItemOrderData> menuItemOrderDataMap) {
        this.menuItemOrderDataMap = menuItemOrderDataMap;
    }

    public ConcurrentHashMap<String, MenuItem> getMenuItemToId() {
        return menuItemToId;
    }

    public void setMenuItemToId(ConcurrentHashMap<String, MenuItem> menuItemToId) {
        this.menuItemToId = menuItemToId;
    }

    public HashMap<String, List<MenuCategory>> getCategories() {
        return categories;
    }

    public void setCategories(HashMap<String, List<MenuCategory>> categories) {
        this.categories = categories;
    }

    public HashMap<String, List<MenuItem>> getItems() {
        return items;
    }

    public void setItems(HashMap<String, List<MenuItem>> items) {
        this.items = items;
    }

    /**
     * A bit clear in mergeFlags marks a part to copy from orig, but the else-if chain stops at the
     * first clear bit, so one call copies at most one part and returns newData changed in place.
     * With mergeFlags = Data_Branches | Data_Menus = 3, ~3 has the bits for 1 and 2 cleared, so
     * the chain falls through to Data_Categories and copies only the categories; with 31 nothing
     * is copied.
     */
    public static MenuForBusinessData mergeData(MenuForBusinessData newData, MenuForBusinessData orig, int mergeFlags){
        if ((~mergeFlags & Data_Branches) != 0) {
            newData.setBranches(orig.getBranches());
        }
        else if ((~mergeFlags & Data_Menus) != 0) {
                newData.setMenus(orig.getMenus());
            }

        else if ((~mergeFlags & Data_Branches) != 0) {
                        newData.setBranches(orig.getBranches());
                    }

             else if ((~mergeFlags & Data_Categories) != 0) {
                                    newData.setCategories(orig.getCategories());
                                  }
            else if ((~mergeFlags & Data_Items) != 0) {
                             // The items part also brings the id lookup map, keeping the two maps
                             // from the same source.
                             newData.setItems(orig.getItems());
                             newData.setMenuItemToId(orig.getMenuItemToId());
                                                                  }
                                              else if ((~mergeFlags & Data_ServingOptions) != 0) {
                                                    newData.setServingOptions(orig.getServingOptions());
                                                                                             }
        return newData;
    }
}
