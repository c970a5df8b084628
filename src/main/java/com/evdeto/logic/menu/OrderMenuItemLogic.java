/*
 * Bridges one order line to its configured menu item data for validation and pricing. The line's
 * count multiplies the unit price, and the price result is stored back into the line.
 */
package com.evdeto.logic.menu;

import com.evdeto.logic.ILogic;
import com.evdeto.logic.ILogicStatus;
import com.evdeto.model.Branch;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.order.OrderMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class OrderMenuItemLogic implements ILogic<OrderMenuItem> {
    private static OrderMenuItemLogic instance = null;
    protected OrderMenuItemLogic() {
        // Exists only to defeat instantiation.
    }
    public static OrderMenuItemLogic getInstance() {
        if (instance == null) {
            instance = new OrderMenuItemLogic();
        }
        return instance;
    }


    @Override
    public ArrayList<LogicValidation> isApproved(OrderMenuItem data, List<Branch> branchList, ConcurrentHashMap<String, MenuItem> menuItemHashMap) {
        ArrayList<LogicValidation> states = new ArrayList<>();
        if (data.getConfiguredMenuItemOrderData() != null) {
            states.addAll(MenuItemOrderDataLogic.getInstance().isApproved(data.getConfiguredMenuItemOrderData(), branchList, menuItemHashMap));
        }
        else {
            // A line without configured data produces a single OK entry rather than an empty list.
            states.add(new LogicValidation(null, ILogicStatus.OK));
        }

        return states;
    }

    @Override
    public Double getPrice(OrderMenuItem data, String branchId, boolean ignoreIsInclude) {
        Double price = 0d;

        if (data != null) {
            // Only lines marked as included are priced unless ignoreIsInclude forces them. A line
            // that is excluded or unflagged keeps the price 0.
            if (((data.getIsIncludedInOrder() != null) && (data.getIsIncludedInOrder()))
                    || ignoreIsInclude) {
                if (data.getConfiguredMenuItemOrderData() != null) {
                    price = MenuItemOrderDataLogic.getInstance().getPrice(data.getConfiguredMenuItemOrderData(), branchId, ignoreIsInclude);
                }
            }

            // Counts of 0 or 1, or a null count, leave the price unchanged. For example, a unit
            // price of 4.5 with a count of 3 gives 13.5.
            if (data.getCount() != null && data.getCount().intValue() > 1) {
                price = price * data.getCount().intValue();
            }
            // The price is written even when it is 0, so an excluded line's stored price is
            // overwritten as well.
            data.setPrice(price);
        }

        return price;
    }

    @Override
    public void fixData(OrderMenuItem data) {
    }

    @Override
    public boolean isPriceChangeForBranch(OrderMenuItem data) {
        return data.getConfiguredMenuItemOrderData() != null && MenuItemOrderDataLogic.getInstance().isPriceChangeForBranch(data.getConfiguredMenuItemOrderData());
    }
}
