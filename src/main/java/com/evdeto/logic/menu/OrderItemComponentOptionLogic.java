/*
 * Prices a single chosen component option, using a branch-specific price when one matches the
 * branch id. The option otherwise falls back to its base price, or to 0. Validation never rejects
 * an option.
 */
package com.evdeto.logic.menu;

import com.evdeto.logic.ILogic;
import com.evdeto.logic.ILogicStatus;
import com.evdeto.model.Branch;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.order.OrderItemComponentOption;
import com.evdeto.model.order.PosMenuSpecificPrice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class OrderItemComponentOptionLogic implements ILogic<OrderItemComponentOption> {
    private static OrderItemComponentOptionLogic instance = null;
    public static OrderItemComponentOptionLogic getInstance() {
        if (instance == null) {
            instance = new OrderItemComponentOptionLogic();
        }
        return instance;
    }
    protected OrderItemComponentOptionLogic() {
        // Exists only to defeat instantiation.
    }


    @Override
    public ArrayList<LogicValidation> isApproved(OrderItemComponentOption data, List<Branch> branchList, ConcurrentHashMap<String, MenuItem> menuItemHashMap) {
        ArrayList<LogicValidation> ret = new ArrayList<>();

        ret.add(new LogicValidation(null, ILogicStatus.OK));

        return ret;
    }

    @Override
    public Double getPrice(OrderItemComponentOption data, String branchId, boolean ignoreIsInclude) {
        Double price = 0d;
        boolean innerMenuPrice = false;
        // With a null branchId, the branch list is skipped and only the base price applies.
        if (data.getPosInnerMenuSpecificPrices() != null && data.getPosInnerMenuSpecificPrices().size() > 0 && branchId != null) {
            for (PosMenuSpecificPrice pmsp : data.getPosInnerMenuSpecificPrices()) {
                if (pmsp.getPosInnerMenuId().equals(branchId)) {
                    // When several entries match the branch, the last one wins.
                    price = pmsp.getPrice();
                    innerMenuPrice = true;
                }
            }
        }
        // A null base price with no branch match leaves the price at 0.
        if (!innerMenuPrice && data.getPrice() != null) {
            price = data.getPrice();
        }

        return price;
    }

    @Override
    public void fixData(OrderItemComponentOption data) {
    }


    @Override
    public boolean isPriceChangeForBranch(OrderItemComponentOption data) {
        // A non-null list counts as branch-dependent even when it is empty.
        if (data.getPosInnerMenuSpecificPrices() != null){
            return true;
        }

        return false;
    }
}
