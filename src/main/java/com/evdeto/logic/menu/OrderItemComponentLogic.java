/*
 * Validates how many options are chosen within one order item component against its minimum and
 * maximum limits. It prices the chosen options together with any surcharge for options beyond the
 * included count. Each limit read as null becomes -1, meaning "no limit". Option prices are
 * delegated to OrderItemComponentOptionLogic.
 */
package com.evdeto.logic.menu;

import com.evdeto.logic.ILogic;
import com.evdeto.logic.ILogicStatus;
import com.evdeto.model.Branch;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.order.OrderItemComponent;
import com.evdeto.model.order.OrderItemComponentOption;
import com.evdeto.model.order.PosMenuSpecificPrice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class OrderItemComponentLogic implements ILogic<OrderItemComponent> {
    private static OrderItemComponentLogic instance = null;
    public static OrderItemComponentLogic getInstance() {
        if (instance == null) {
            instance = new OrderItemComponentLogic();
        }
        return instance;
    }
    protected OrderItemComponentLogic() {
        // Exists only to defeat instantiation.
    }

    @Override
    public ArrayList<LogicValidation> isApproved(OrderItemComponent data, List<Branch> branchList, ConcurrentHashMap<String, MenuItem> menuItemHashMap) {
        ArrayList<LogicValidation> ret = new ArrayList<>();
        if (data != null) {

            int maxInc = (data.getMaxNumOfMarkedOptionsIncluded() != null ? data.getMaxNumOfMarkedOptionsIncluded() : -1);
            int min = (data.getMinNumOfMakredComponentOptions() != null ? data.getMinNumOfMakredComponentOptions(): -1);
            int maxAdd = (data.getMaxNumOfMarkedOptions() != null ? data.getMaxNumOfMarkedOptions(): -1);

            int currentNum = (data.getChosenOrderItemComponentOptions() != null ? data.getChosenOrderItemComponentOptions().size() : 0);

            // Exactly one status is produced for non-null data, and the minimum is checked first.
            // A positive maxAdd replaces the included-count limit. For example, with min 1, maxAdd
            // 3, maxInc 1 and 2 chosen, the result is OK. A maxAdd of 0 falls through to the
            // maxInc check.
            if (min != -1 && currentNum < min) {
                ret.add(new LogicValidation(null, ILogicStatus.NOT_ENOUGH_OPTION_MARKED));
            } else if (maxAdd > 0){
                if (currentNum > maxAdd) {
                    ret.add(new LogicValidation(null, ILogicStatus.TOO_MANY_OPTION_MARKED));
                }
            } else if (maxInc != -1 && currentNum > maxInc) {
                ret.add(new LogicValidation(null, ILogicStatus.TOO_MANY_OPTION_MARKED));
            } else ret.add(new LogicValidation(null, ILogicStatus.OK));

        } else {
            ret.add(new LogicValidation(null, ILogicStatus.NULL_DATA));
        }

        // Attach the component and its minimum amount to the first validation
        if (ret.size() > 0){
            // The list always holds exactly one entry here, so that entry carries the component,
            // which may be null, and its minimum when one is set.
            ret.get(0).setOrderItemComponent(data);
            int intValue = (data != null && data.getMinNumOfMakredComponentOptions() != null ? data.getMinNumOfMakredComponentOptions(): -1);
            if (intValue != -1)
                ret.get(0).setMinChosenAmount(intValue);
        }

        return ret;
    }

    @Override
    public Double getPrice(OrderItemComponent data, String branchId, boolean ignoreIsInclude) {
        int maxInc = (data.getMaxNumOfMarkedOptionsIncluded() != null ? data.getMaxNumOfMarkedOptionsIncluded() : -1);
        int maxAdd = (data.getMaxNumOfMarkedOptions() != null ? data.getMaxNumOfMarkedOptions(): -1);

        int currentNum = (data.getChosenOrderItemComponentOptions() != null ? data.getChosenOrderItemComponentOptions().size() : 0);
        int addionalItems = 0;
        // Extra items are charged only when an add-on limit above the included count exists. For
        // example, maxInc 2, maxAdd 5 and 4 chosen give 2 extra items. If maxInc is unset,
        // Math.max makes it 0, so every chosen option counts as extra.
        if (maxAdd != -1 && maxAdd > maxInc && currentNum > maxInc) {
            addionalItems = currentNum - Math.max(maxInc, 0);
        }

        Double price = 0d;
        if (data.getPriceAdditional() != null) {
            boolean innerMenuPrice = false;
            if (data.getPosInnerMenuSpecificPrices() != null && data.getPosInnerMenuSpecificPrices().size() > 0 && branchId != null) {
                for (PosMenuSpecificPrice pmsp : data.getPosInnerMenuSpecificPrices()) {
                    // Each branch price entry whose id equals branchId adds its own surcharge, and
                    // only when none match is the general additional price used.
                    if (pmsp.getPosInnerMenuId().equals(branchId)) {
                        price += (pmsp.getPrice() * addionalItems);
                        innerMenuPrice = true;
                    }
                }
            }
            if (!innerMenuPrice) {
                price += (data.getPriceAdditional() * addionalItems);
            }
        }

        if (data.getChosenOrderItemComponentOptions() != null) {
            // Chosen ids are matched against the listed options, so an id with no listed option
            // adds nothing. These option prices are added on top of the surcharge.
            for (String oicoStr : data.getChosenOrderItemComponentOptions()) {
                for (OrderItemComponentOption oico : data.getComponentOptions()) {
                    if (oico.getId().equals(oicoStr)) {
                        price += OrderItemComponentOptionLogic.getInstance().getPrice(oico, branchId, ignoreIsInclude);
                    }
                }
            }
        }

        return price;
    }

    @Override
    public void fixData(OrderItemComponent data) {
    }

    @Override
    public boolean isPriceChangeForBranch(OrderItemComponent data) {
        // The component's own branch price list, even if empty, decides the answer. Only when that
        // list is null are the options asked.
        if (data.getPosInnerMenuSpecificPrices() == null){
            for (OrderItemComponentOption oico : data.getComponentOptions()) {
                if (OrderItemComponentOptionLogic.getInstance().isPriceChangeForBranch(oico)){
                    return true;
                }
            }
        }
        else
            return true;

        return false;
    }
}
