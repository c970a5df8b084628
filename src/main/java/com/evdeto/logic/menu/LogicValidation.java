/*
 * Holds one validation result, which is an item id plus a status. It can also carry the order item
 * component that produced it and that component's minimum number of chosen options. The rule
 * classes create these with a null id. The menu-item level then overwrites the id afterwards.
 */
package com.evdeto.logic.menu;

import com.evdeto.logic.ILogicStatus;
import com.evdeto.model.order.OrderItemComponent;

import java.util.ArrayList;

public class LogicValidation {
    private String itemId;
    private ILogicStatus status;
    private OrderItemComponent orderItemComponent;
    private Integer minChosenAmount;

    public LogicValidation(String menuItemId, ILogicStatus status){
        this.itemId = menuItemId;
        this.status = status;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public ILogicStatus getStatus() {
        return status;
    }

    public void setStatus(ILogicStatus status) {
        this.status = status;
    }

    public OrderItemComponent getOrderItemComponent() {
        return orderItemComponent;
    }

    public void setOrderItemComponent(OrderItemComponent orderItemComponent) {
        this.orderItemComponent = orderItemComponent;
    }

    public Integer getMinChosenAmount() {
        return minChosenAmount;
    }

    public void setMinChosenAmount(Integer minChosenAmount) {
        this.minChosenAmount = minChosenAmount;
    }

    /**
     * Visits every entry with no early exit and returns false if any status differs from OK. An
     * empty list returns true, which OrderLogic relies on to append its overall OK.
     */
    public static boolean isAllOk(ArrayList<LogicValidation> stateList){
        boolean ret = true;
        for (LogicValidation ils : stateList) {
            if (ils.getStatus() != ILogicStatus.OK){
                ret = false;
            }
        }
        return ret;
    }
}
