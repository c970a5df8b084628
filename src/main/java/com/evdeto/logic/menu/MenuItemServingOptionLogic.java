/*
 * Checks and repairs which serving option and which size are selected for a menu item, and prices
 * the selected size. isApproved reports SERVING_OPTION_INVALID or SIZE_OPTION_INVALID entries; it
 * never adds an OK entry, so an empty list means the selection is valid. fixData feeds those
 * statuses back into defaults and recurses until the serving option resolves. getPrice and
 * isPriceChangeForBranch both locate the selected size through the same nested id match.
 */
package com.evdeto.logic.menu;

import com.evdeto.apptools.Tools;
import com.evdeto.logic.ILogic;
import com.evdeto.logic.ILogicStatus;
import com.evdeto.model.Branch;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemServingOptions;
import com.evdeto.model.order.OrderItemServingOption;
import com.evdeto.model.order.SizeOption;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MenuItemServingOptionLogic implements ILogic<MenuItemServingOptions> {
    private static MenuItemServingOptionLogic instance = null;
    protected MenuItemServingOptionLogic() {
        // Exists only to defeat instantiation.
    }
    public static MenuItemServingOptionLogic getInstance() {
        if (instance == null) {
            instance = new MenuItemServingOptionLogic();
        }
        return instance;
    }


    @Override
    public ArrayList<LogicValidation> isApproved(MenuItemServingOptions data, List<Branch> branchList, ConcurrentHashMap<String, MenuItem> menuItemHashMap) {
        ArrayList<LogicValidation> ret = new ArrayList<>();

        String selectedServingOptionId = null;
        String selectedMenuSizeId = null;
        if (data.getSelectedServingOption() != null){
            selectedServingOptionId = data.getSelectedServingOption().getSelectedServingOptionId();
            selectedMenuSizeId = data.getSelectedServingOption().getSelectedMenuSizeId();
        }

        if (selectedServingOptionId != null){
            // Starts as invalid and only becomes OK if some listed option id matches the
            // selection.
            LogicValidation lv = new LogicValidation(null, ILogicStatus.SERVING_OPTION_INVALID);
            for (OrderItemServingOption oiso: data.getServingOptions()) {
                if (oiso.getServingOptionId().equals(selectedServingOptionId)){

                    lv.setStatus(ILogicStatus.OK);

                    LogicValidation lvSize = new LogicValidation(null, ILogicStatus.SIZE_OPTION_INVALID);
                    for (SizeOption so: oiso.getSizeOptions()) {
                        if (so.getMenuSizeId().equals(selectedMenuSizeId)){
                            lvSize.setStatus(ILogicStatus.OK);
                        }
                    }
                    if (lvSize.getStatus() != ILogicStatus.OK){
                        ret.add(lvSize);
                    }
                }
            }

            if (lv.getStatus() != ILogicStatus.OK){
                ret.add(lv);
            }
        }
        else {
            ret.add(new LogicValidation(null, ILogicStatus.SERVING_OPTION_INVALID));
        }
        if (selectedMenuSizeId == null){
            ret.add(new LogicValidation(null, ILogicStatus.SIZE_OPTION_INVALID));
        }

        return ret;
    }

    @Override
    public Double getPrice(MenuItemServingOptions data, String branchId, boolean ignoreIsInclude) {
        Double price = 0d;

        String selectedServingOptionId = data.getSelectedServingOption().getSelectedServingOptionId();
        String selectedMenuSizeId = data.getSelectedServingOption().getSelectedMenuSizeId();

        // When no option is selected, the first listed option is priced. The selection itself is
        // not changed by this fallback.
        if (selectedServingOptionId == null && data.getServingOptions() != null && data.getServingOptions().size() > 0) {
            //use first option
            selectedServingOptionId = data.getServingOptions().get(0).getServingOptionId();
        }

        if (selectedServingOptionId != null) {
            for (OrderItemServingOption oiso : data.getServingOptions()) {
                if (oiso.getServingOptionId().equals(selectedServingOptionId)) {
                    for (SizeOption so : oiso.getSizeOptions()) {
                        // If several sizes share the id, the last match sets the price. If nothing
                        // matches, for example because the size is null, the price stays 0.
                        if (so.getMenuSizeId().equals(selectedMenuSizeId)) {
                            price = SizeOptionLogic.getInstance().getPrice(so, branchId, ignoreIsInclude);
                        }
                    }
                }
            }
        }

        return price;
    }

    @Override
    public void fixData(MenuItemServingOptions data) {
        // The validation list is computed once, so entries that were produced before the recursive
        // call below are still handled after it returns.
        ArrayList<LogicValidation> approveList = isApproved(data, null, null);
        for (LogicValidation lv : approveList) {
            switch (lv.getStatus()) {
                case SERVING_OPTION_INVALID:
                    if (data.getServingOptions() != null && data.getServingOptions().size() > 0) {
                        //set default serving option
                        data.getSelectedServingOption().setSelectedServingOptionId(data.getServingOptions().get(0).getServingOptionId());
                        // The recursion re-validates with the new default. The SIZE_OPTION_INVALID
                        // case can then resolve sizes against the newly chosen option.
                        fixData(data);
                    }
                    break;
                case SIZE_OPTION_INVALID:
                    String selectedServingOptionId = data.getSelectedServingOption().getSelectedServingOptionId();
                    if (selectedServingOptionId != null) {
                        for (OrderItemServingOption oiso : data.getServingOptions()) {
                            if (oiso.getServingOptionId().equals(selectedServingOptionId)) {
                                for (SizeOption so : oiso.getSizeOptions()) {
                                    // The loop does not stop, so the last size with a positive
                                    // price wins. For example, sizes priced 0, 5 and 8 select the
                                    // size priced 8, and sizes with a null or zero price are never
                                    // chosen.
                                    if (so.getPrice() != null && so.getPrice() > 0) {
                                        data.getSelectedServingOption().setSelectedMenuSizeId(so.getMenuSizeId());
                                    }
                                }
                            }
                        }
                    }
                    break;

            }

            Tools.Log("MenuItemServingOptionLogic", " " + lv.getItemId() + " " + lv.getStatus().name());
        }
    }

    @Override
    public boolean isPriceChangeForBranch(MenuItemServingOptions data) {
        String selectedServingOptionId = data.getSelectedServingOption().getSelectedServingOptionId();
        String selectedMenuSizeId = data.getSelectedServingOption().getSelectedMenuSizeId();

        if (selectedServingOptionId != null) {
            for (OrderItemServingOption oiso : data.getServingOptions()) {
                if (oiso.getServingOptionId().equals(selectedServingOptionId)) {
                    for (SizeOption so : oiso.getSizeOptions()) {
                        if (so.getMenuSizeId().equals(selectedMenuSizeId)) {
                            // Only the selected size decides the answer. A non-null list counts as
                            // branch-dependent even when it is empty.
                            if (so.getPosInnerMenuSpecificPrices() != null) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
