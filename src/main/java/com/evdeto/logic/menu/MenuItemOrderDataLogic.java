/*
 * Validates and prices one configured menu item by delegating to the serving-option logic and then
 * to the component logic for each component. The results from both are merged. Each of the logic
 * classes is a lazily created process-wide instance reached through getInstance, and none of them
 * holds any per-call state.
 */
package com.evdeto.logic.menu;

import com.evdeto.logic.ILogic;
import com.evdeto.model.Branch;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.order.OrderItemComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MenuItemOrderDataLogic implements ILogic<MenuItemOrderData> {
    /**
     * Created on the first getInstance call and reused afterwards. There is no locking around the
     * null check.
     */
    private static MenuItemOrderDataLogic instance = null;
    protected MenuItemOrderDataLogic() {
        // Exists only to defeat instantiation.
    }
    public static MenuItemOrderDataLogic getInstance() {
        if (instance == null) {
            instance = new MenuItemOrderDataLogic();
        }
        return instance;
    }


    @Override
    public ArrayList<LogicValidation> isApproved(MenuItemOrderData data, List<Branch> branchList, ConcurrentHashMap<String, MenuItem> menuItemHashMap) {
        ArrayList<LogicValidation> statusList = new ArrayList<>();

        if (data.getMenuItemServingOptions() != null){
            statusList.addAll(MenuItemServingOptionLogic.getInstance().isApproved(data.getMenuItemServingOptions(), branchList, menuItemHashMap));
        }

        for (OrderItemComponent oic : data.getOrderItemComponents()) {
            statusList.addAll(OrderItemComponentLogic.getInstance().isApproved(oic, branchList, menuItemHashMap));
        }

        // Add current menu item id
        for (LogicValidation lv : statusList) {
            lv.setItemId(data.getMenuItemId());
        }

        return statusList;
    }

    @Override
    public Double getPrice(MenuItemOrderData data, String branchId, boolean ignoreIsInclude) {
        Double price = 0d;

        if (data.getMenuItemServingOptions() != null){
            // Assigned rather than added, so the serving-option price becomes the base price and
            // the component prices are then added on top of it.
            price = MenuItemServingOptionLogic.getInstance().getPrice(data.getMenuItemServingOptions(), branchId, ignoreIsInclude);
        }

        for (OrderItemComponent oic : data.getOrderItemComponents()) {
            price += OrderItemComponentLogic.getInstance().getPrice(oic, branchId, ignoreIsInclude);
        }

        return price;
    }

    @Override
    public void fixData(MenuItemOrderData data) {
    }

    @Override
    public boolean isPriceChangeForBranch(MenuItemOrderData data) {
        // Serving options are checked before components, and the first true from either returns
        // immediately.
        if (MenuItemServingOptionLogic.getInstance().isPriceChangeForBranch(data.getMenuItemServingOptions())){
            return true;
        }

        for (OrderItemComponent oic : data.getOrderItemComponents()) {
            if (OrderItemComponentLogic.getInstance().isPriceChangeForBranch(oic)){
                return true;
            }
        }

        return false;
    }
}
