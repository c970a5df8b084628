/*
 * Holds a loaded menu tree as public fields: the menu list, plus maps from menu id to categories,
 * from category id to items, item rates or the category itself, and from item id to order data
 * paired with a Boolean. The maps are ConcurrentHashMaps, which reject null keys and values. The
 * copy constructor copies only the menu, category and rate structures.
 */
package com.evdeto.data;

import android.util.Pair;

import com.evdeto.model.menu.Menu;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.menu.MenuItemRate;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class MenuData {

    public ArrayList<Menu> menus = null;
    public ConcurrentHashMap<String, ArrayList<MenuCategory>> menusIdToCategories = null;
    public ConcurrentHashMap<String, ArrayList<MenuItemRate>> categoryIdToItemsRates = null;
    public ConcurrentHashMap<String, ArrayList<MenuItem>> categoryIdToItems = null;
    public ConcurrentHashMap<String, Pair<Boolean, MenuItemOrderData>> itemIdToMenuItemOrderData =
            null;

    public ConcurrentHashMap<String, MenuCategory> categoryIdToCategory = null;

    public boolean menuIsEmpty = false;

    public boolean init = false;

    public MenuData() {
        menus = new ArrayList<Menu>();
        menusIdToCategories = new ConcurrentHashMap<String, ArrayList<MenuCategory>>();
        categoryIdToItemsRates = new ConcurrentHashMap<String, ArrayList<MenuItemRate>>();
        categoryIdToItems = new ConcurrentHashMap<String, ArrayList<MenuItem>>();
        itemIdToMenuItemOrderData = new ConcurrentHashMap<String, Pair<Boolean, MenuItemOrderData>>();
        categoryIdToCategory = new ConcurrentHashMap<String, MenuCategory>();

        menuIsEmpty = false;
        init = false;
    }

    /**
     * create new MenuData from another MenuData
     * 
     * @param src
     */
    public MenuData(MenuData src) {
        // Every menu in src must have a category list, and every such category must have a rates
        // entry; a missing one yields null, which put or the for loop rejects with
        // NullPointerException. categoryIdToItems, itemIdToMenuItemOrderData, menuIsEmpty and init
        // are left at their fresh defaults.
        this();
        // shallow copy of the menus, their categories and item rates
        for (Menu m : src.menus) {
            this.menus.add(m);
            this.menusIdToCategories.put(m.getId(), src.menusIdToCategories.get(m.getId()));

            for (MenuCategory c : src.menusIdToCategories.get(m.getId())) {
                this.categoryIdToCategory.put(c.getId(), c);
                this.categoryIdToItemsRates.put(c.getId(), src.categoryIdToItemsRates.get(c.getId()));

            }

        }
    }

    public boolean isMenuItemOrderDataExist(String menuItemId) {
        return this.itemIdToMenuItemOrderData.containsKey(menuItemId);
    }

    /**
     * Returns the pair's second element and ignores its Boolean; returns null when the id has no
     * entry.
     */
    public MenuItemOrderData getMenuItemOrderDataForMenuItemId(String menuItemId) {
        return (this.isMenuItemOrderDataExist(menuItemId) == true) ? itemIdToMenuItemOrderData
                .get(menuItemId).second : null;

    }
}
