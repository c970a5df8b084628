/*
 * Holds the state of an ordering flow on top of CreditCardFlowData. That state is an order made of
 * OrderMenuItems, a cursor index naming the item being edited, branch and serving-option lists,
 * and coupon-adjusted prices. addMenuItemOrderDataToOrder appends an item and moves the cursor to
 * it. The counter methods change that item's count, and setCurrentMenuItemOrderDataIndex moves the
 * cursor while syncing menuItemId and menuItem from menuItemIdToMenuItem. getServingOption,
 * getServingOptionString and isDelivery resolve the order's default serving-option id against
 * servingOptions, so the order and that list must be set first.
 */
package com.evdeto.data;

import com.evdeto.backend.NetworkTools;
import com.evdeto.model.Branch;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.order.Order;
import com.evdeto.model.order.OrderCreationReply;
import com.evdeto.model.order.OrderMenuItem;
import com.evdeto.model.order.ServingOption;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class OrderFlowData extends CreditCardFlowData {
    private List<Branch> branches;
    private List<ServingOption> servingOptions;
    private boolean locationRequestIgnore = false;
    private ConcurrentHashMap<String, MenuItem> menuItemIdToMenuItem = null;
    private String menuItemId = null;
    private MenuItem menuItem = null;
    private Order order = null;
    /**
     * Cursor into the order items. It may equal the list size to mean a free slot, in which case
     * getCurrentOrdermenuItem returns null.
     */
    private int currentMenuItemOrderDataIndex = 0;
    private OrderCreationReply orderCreationReply;
    private int latestIdxScreeneHisrtory = 0;
    private String menuPosInnerId = null;
    private boolean popUpGpsNotAvailable = true;
    private Double priceUpdatedByCoupons;
    private Double receiptPriceUpdatedByCoupons;
    private Integer couponBatchIndex;

    private OrderStartupArgs orderStartupArgs = null;

    private OrderHeaderData orderHeaderData;

    public OrderHeaderData getOrderHeaderData() {
        return orderHeaderData;
    }

    public void setOrderHeaderData(OrderHeaderData orderHeaderData) {
        this.orderHeaderData = orderHeaderData;
    }

    /**
     * The map starts out empty rather than null, so setCurrentMenuItemOrderDataIndex syncs
     * menuItemId and menuItem from the start.
     */
    public OrderFlowData() {
        setMenuItemId(null);
        setMenuItem(null);
        setOrder(null);
        this.menuItemIdToMenuItem = new ConcurrentHashMap<String, MenuItem>();
    }

    public void setPriceUpdatedByCoupons(Double priceUpdatedByCoupons) {
        this.priceUpdatedByCoupons = priceUpdatedByCoupons;
    }

    public Double getPriceUpdatedByCoupons() {
        return this.priceUpdatedByCoupons;
    }

    public void setReceiptPriceUpdatedByCoupons(Double receiptPriceUpdatedByCoupons) {
        this.receiptPriceUpdatedByCoupons = receiptPriceUpdatedByCoupons;
    }

    public Double getReceiptPriceUpdatedByCoupons() {
        return this.receiptPriceUpdatedByCoupons;
    }

    public boolean isPopUpGpsNotAvailable() {
        return popUpGpsNotAvailable;
    }

    public void setPopUpGpsNotAvailable(boolean popUpGpsNotAvailable) {
        this.popUpGpsNotAvailable = popUpGpsNotAvailable;
    }

    @Override
    public Integer getCouponBatchIndex() {
        return couponBatchIndex;
    }

    @Override
    public void setCouponBatchIndex(Integer couponBatchIndex) {
        this.couponBatchIndex = couponBatchIndex;
    }

    /**
     * Points the cursor one past the last item. For example, with 3 items the cursor becomes 3, so
     * there is no current item until one is added.
     */
    public void setCurrentMenuItemOrderDataIndexToFreeSlot() {
        if (order != null) {
            currentMenuItemOrderDataIndex = order.getOrderItems().size();
        } else {
            currentMenuItemOrderDataIndex = 0;
        }
    }

    /**
     * The count is capped at 10, so a count of 10 stays 10. With no current item, this does
     * nothing.
     */
    public void IncrementCounterForCurrentOrderMenuItem() {
        if (getCurrentOrdermenuItem() != null) {
            getCurrentOrdermenuItem().setCount(Math.min(10, getCurrentOrdermenuItem().getCount() + 1));
        }
    }

    /**
     * The count never drops below 1, so a count of 1 stays 1.
     */
    public void DecrementCounterForCurrentOrderMenuItem() {
        if (getCurrentOrdermenuItem() != null) {
            getCurrentOrdermenuItem().setCount(Math.max(1, getCurrentOrdermenuItem().getCount() - 1));
        }
    }

    /**
     * Unlike the increment and decrement methods, this one needs a current item at the cursor.
     * Counts of 0 or below are stored as 1.
     */
    public void setCounterForCurrentOrderMenuItem(int count) {
        getCurrentOrdermenuItem().setCount(Math.max(1, count));
    }

    /**
     * Returns null when there is no order, the item list is null, or the cursor is at or past the
     * end of the list.
     */
    public OrderMenuItem getCurrentOrdermenuItem() {
        if (order != null && order.getOrderItems() != null && order.getOrderItems().size() > currentMenuItemOrderDataIndex) {
            return order.getOrderItems().get(currentMenuItemOrderDataIndex);
        } else {
            return null;
        }
    }

    /**
     * Only builds a new empty order, with its cursor reset to 0, when none exists. An existing
     * order and cursor are left as they are.
     */
    public void initOrder() {
        if (order == null) {
            order = new Order();
            currentMenuItemOrderDataIndex = 0;
            order.setOrderItems(new ArrayList<OrderMenuItem>());
        }
    }

    public void addMenuItemOrderDataToOrder(MenuItemOrderData miod) {
        initOrder();
        OrderMenuItem omi = new OrderMenuItem();
        omi.setCount(1);
        omi.setIsIncludedInOrder(false);
        // Round-trips miod through JSON, so the item stores data rebuilt from a serialized
        // snapshot rather than the caller's instance.
        omi.setConfiguredMenuItemOrderData((MenuItemOrderData) NetworkTools.Json.getObjectFromJson(NetworkTools.Json.createJsonStringFromObject(miod), MenuItemOrderData.class));
        omi.setRemark("");
        order.getOrderItems().add(omi);
        // The cursor moves to the new item. For example, with 2 items the new one goes in at index
        // 2 and the cursor becomes 2.
        currentMenuItemOrderDataIndex = order.getOrderItems().size() - 1;
    }

    public String getMenuItemId() {
        return menuItemId;
    }

    public void setMenuItemId(String menuItemId) {
        this.menuItemId = menuItemId;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public void setMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public boolean isDelivery() {
        ServingOption servingOption = getServingOption();
        // Null-safe on the Boolean: returns true only when a serving option resolves and its
        // needsAddress is true.
        return servingOption != null && servingOption.getNeedsAddress() != null && servingOption.getNeedsAddress();
    }

    public ConcurrentHashMap<String, MenuItem> getMenuItemIdToMenuItem() {
        return menuItemIdToMenuItem;
    }

    public void setMenuItemIdToMenuItem(ConcurrentHashMap<String, MenuItem> menuItemIdToMenuItem) {
        this.menuItemIdToMenuItem = menuItemIdToMenuItem;
    }

    public void setBranches(List<Branch> data) {
        this.branches = data;
    }

    public List<Branch> getBranches() {
        return branches;
    }

    public int getCurrentMenuItemOrderDataIndex() {
        return currentMenuItemOrderDataIndex;
    }

    /**
     * Dereferences order, so an order must exist. An index outside 0 to size-1 is ignored without
     * changing anything. When it is in range, menuItemId comes from the item's configured data,
     * and menuItem becomes null if that id is not in the map.
     */
    public void setCurrentMenuItemOrderDataIndex(int currentMenuItemOrderDataIndex) {
        if (currentMenuItemOrderDataIndex >= 0 && currentMenuItemOrderDataIndex < order.getOrderItems().size()) {
            this.currentMenuItemOrderDataIndex = currentMenuItemOrderDataIndex;
            if (menuItemIdToMenuItem != null) {
                String menuItemId = getCurrentOrdermenuItem().getConfiguredMenuItemOrderData().getMenuItemId();
                this.menuItemId = menuItemId;
                this.menuItem = menuItemIdToMenuItem.get(menuItemId);
            }
        }
    }

    public void deleteCurrentItemFromOrder() {
        // Removes the item only when the cursor is on the last item and that item's included flag
        // is null or false. This discards an item that was added but not yet included. The cursor
        // is not moved, so 3 items with cursor 2 become 2 items with cursor 2, which is a free
        // slot.
        if (order != null && order.getOrderItems() != null && ((currentMenuItemOrderDataIndex + 1 == order.getOrderItems().size()) && (order.getOrderItems().get(currentMenuItemOrderDataIndex).getIsIncludedInOrder() == null || !order.getOrderItems().get(currentMenuItemOrderDataIndex).getIsIncludedInOrder()))) {
            order.getOrderItems().remove(currentMenuItemOrderDataIndex);
        }
    }

    public void setServingOptions(List<ServingOption> data) {
        this.servingOptions = data;
    }

    public List<ServingOption> getServingOptions() {
        return servingOptions;
    }

    /**
     * Linear search that needs a non-null order and servingOptions list. Returns null when the
     * order has no default id or no option matches it.
     */
    public ServingOption getServingOption() {
        String soId = getOrder().getDefaultServingOptionId();
        if (soId != null) {
            for (ServingOption option : getServingOptions()) {
                if (option.getId().equals(soId)) {
                    return option;
                }
            }
        }
        return null;
    }

    public String getServingOptionString() {
        String soId = getOrder().getDefaultServingOptionId();
        if (soId != null) {
            for (ServingOption miso : getServingOptions()) {
                if (miso.getId().equals(soId)) {
                    return miso.getServingOptionTag();
                }
            }
        }
        // "?" is returned when the id is missing or matches no option.
        return "?";
    }

    public void setOrderCreationReply(OrderCreationReply ocr) {
        this.orderCreationReply = ocr;
    }

    public OrderCreationReply getOrderCreationReply() {
        return orderCreationReply;
    }

    public int getLatestIdxScreeneHisrtory() {
        return latestIdxScreeneHisrtory;
    }

    public void setLatestIdxScreeneHisrtory(int latestIdxScreeneHisrtory) {
        this.latestIdxScreeneHisrtory = latestIdxScreeneHisrtory;
    }

    public String getMenuPosInnerId() {
        return menuPosInnerId;
    }

    public void setMenuPosInnerId(String menuPosInnerId) {
        this.menuPosInnerId = menuPosInnerId;
    }

    public OrderStartupArgs getOrderStartupArgs() {
        return orderStartupArgs;
    }

    public void setOrderStartupArgs(OrderStartupArgs orderStartupArgs) {
        this.orderStartupArgs = orderStartupArgs;
    }

    public void setLocationRequestIgnore(boolean locationRequestIgnore) {
        this.locationRequestIgnore = locationRequestIgnore;
    }

    public boolean getLocationRequestIgnore() {
        return this.locationRequestIgnore;
    }

    /**
     * Pairs the free-item and buy-item option lists given at construction. There are no setters,
     * and each list is stored as passed.
     */
    public static class OrderStartupArgs {
        private List<OrderMenuItem> freeItemOptions;
        private List<OrderMenuItem> buyItemOptions;

        public OrderStartupArgs(List<OrderMenuItem> freeItemOptions, List<OrderMenuItem> buyItemOptions) {
            this.freeItemOptions = freeItemOptions;
            this.buyItemOptions = buyItemOptions;
        }

        public List<OrderMenuItem> getFreeItemOptions() {
            return freeItemOptions;
        }

        public List<OrderMenuItem> getBuyItemOptions() {
            return buyItemOptions;
        }
    }
}
