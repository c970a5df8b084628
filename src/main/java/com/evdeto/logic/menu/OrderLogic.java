/*
 * Top-level rules for a whole order, fanning out to OrderMenuItemLogic for each order item.
 * Validation merges the item results with checks that each item is available in the order's
 * branch. Pricing sums the items, adds delivery, subtracts discounts and writes the result back
 * into the order.
 */
package com.evdeto.logic.menu;

import com.evdeto.logic.ILogic;
import com.evdeto.logic.ILogicStatus;
import com.evdeto.model.Branch;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.order.DiscountItem;
import com.evdeto.model.order.Order;
import com.evdeto.model.order.OrderMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class OrderLogic implements ILogic<Order> {
    private static OrderLogic instance = null;
    public static OrderLogic getInstance() {
        if (instance == null) {
            instance = new OrderLogic();
        }
        return instance;
    }

    @Override
    public ArrayList<LogicValidation> isApproved(Order data, List<Branch> branchList, ConcurrentHashMap<String, MenuItem> menuItemHashMap) {
        ArrayList<LogicValidation> statusList = new ArrayList<>();

        for (OrderMenuItem omi : data.getOrderItems()) {
            statusList.addAll(OrderMenuItemLogic.getInstance().isApproved(omi, branchList, menuItemHashMap));
        }

        String branchId = data.getBranchId();
        if (branchId != null){
            // Availability is checked only when both a branch id and the menu item map are
            // supplied, and only for items whose id is found in the map.
            for (OrderMenuItem omi : data.getOrderItems()) {
                String menuItemId = (omi.getConfiguredMenuItemOrderData() != null ? omi.getConfiguredMenuItemOrderData().getMenuItemId() : null);
                if (menuItemHashMap != null && menuItemId != null && menuItemHashMap.containsKey(menuItemId)){
                    MenuItem mi = menuItemHashMap.get(menuItemId);
                    if (mi.getUnavailableInBranches() != null && mi.getUnavailableInBranches().contains(branchId)) {
                        statusList.add(new LogicValidation(omi.getConfiguredMenuItemOrderData().getMenuItemId(), ILogicStatus.ITEM_NOT_AVAILABLE_AT_BRANCH));
                    }
                }
            }
        }

        // Child results may already contain OK entries, so the single trailing OK is appended only
        // when every entry is OK. An order with no items gets just that OK.
        boolean allOk = LogicValidation.isAllOk(statusList);

        if (allOk) {
            statusList.add(new LogicValidation(null, ILogicStatus.OK));
        }

        return statusList;
    }

    @Override
    public Double getPrice(Order data, String branchId, boolean ignoreIsInclude) {
        Double price = 0d;

        for (OrderMenuItem omi : data.getOrderItems()) {
            // Each item call also stores its own price into the item as a side effect.
            price = price + OrderMenuItemLogic.getInstance().getPrice(omi, branchId, ignoreIsInclude);
        }

        if (data.getDeliveryPrice() != null) price += data.getDeliveryPrice();
        if (data.getDiscountItems() != null){
            for (DiscountItem discountItem : data.getDiscountItems()) {
                // Discounts are subtracted with no lower bound, so the total can end up below
                // zero.
                price -= discountItem.getDiscountAmount();
            }
        }
        // The computed total is written into the order as well as returned.
        data.setFinalPrice(price);

        return price;
    }

    @Override
    public void fixData(Order data) {
    }

    @Override
    public boolean isPriceChangeForBranch(Order data) {
        if (data.getOrderItems() != null){
            for (OrderMenuItem omi : data.getOrderItems()) {
                if (OrderMenuItemLogic.getInstance().isPriceChangeForBranch(omi)){
                    return true;
                }
            }
        }

        return false;
    }
}
