/*
 * Contract shared by the menu and order rule classes: each one validates a model of type T, prices
 * it for a branch, repairs its selections, and reports whether any price depends on the branch.
 */
package com.evdeto.logic;

import com.evdeto.logic.menu.LogicValidation;
import com.evdeto.model.Branch;
import com.evdeto.model.menu.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public interface ILogic<T> {
    public ArrayList<LogicValidation> isApproved(T data, List<Branch> branchList, ConcurrentHashMap<String, MenuItem> menuItemHashMap);

    public Double getPrice(T data, String branchId, boolean ignoreIsInclude);

    public void fixData(T data);

    public boolean isPriceChangeForBranch(T data);
}
