/*
 * Order sent to and received from the server: ids, items, dates, status, prices, discounts, tax,
 * delivery address and pickup time. Every field is @Expose, so Gson configured to serialize only
 * exposed fields writes the whole order. The class holds values only, and each accessor reads or
 * writes one field with no checks or derived values.
 */
package com.evdeto.model.order;

import com.evdeto.model.menu.DeliveryAddress;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Order implements Serializable
{
	@Expose private String id;
	@Expose private String userId;
	@Expose private String businessId;
	@Expose private String remark;
	/**
	 * getOrderItems returns this list itself, so adding or removing through it changes the order.
	 */
	@Expose private List<OrderMenuItem> orderItems;
	@Expose private Date creationDate;
	/**
	 * A duration in milliseconds held as a boxed Integer, so it is null when not set.
	 */
	@Expose private Integer msToOrderReady;
	/**
	 * Numeric status code; its meanings are not defined in this class.
	 */
	@Expose private Integer status;
	@Expose private Date statusChangeDate;
	@Expose private Double deliveryPrice;
	/**
	 * Stored as a list separate from status and statusChangeDate; adding an entry does not update
	 * those fields.
	 */
	@Expose private List<OrderStatusChange> statusChangeLog;
	/**
	 * finalPrice, finalDiscountAmount, finalTax and the two DetailedPrice fields are set
	 * independently; nothing here keeps them consistent with each other or with the items.
	 */
	@Expose private Double finalPrice;
	@Expose private String branchId;
	@Expose private String purchaseEventId;
	@Expose private Double finalDiscountAmount;
	@Expose private String defaultServingOptionId;
	@Expose private DeliveryAddress deliveryAddress;
	/**
	 * Boxed Boolean, null until set, so unboxing it needs a null check.
	 */
	@Expose private Boolean passedValidation;
	@Expose private String posTransactionId;
	@Expose private List<DiscountItem> discountItems;
	@Expose private Double finalTax;
	@Expose private DetailedPrice detailedFinalPrice;
	@Expose private DetailedPrice detailedDiscountAmount;
	/**
	 * Kept as a String, not a Date, so any time format is stored unchecked.
	 */
	@Expose private String pickupTime;
	
	public String getPickupTime() {
    	return pickupTime;
    }

	public void setPickupTime(String pickupTime) {
    	this.pickupTime = pickupTime;
    }
	
	public String getPosTransactionId() {
		return posTransactionId;
	}

	public void setPosTransactionId(String posTransactionId) {
		this.posTransactionId = posTransactionId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBusinessId() {
		return businessId;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public List<OrderMenuItem> getOrderItems() {
		return orderItems;
	}

	public void setOrderItems(List<OrderMenuItem> orderItems) {
		this.orderItems = orderItems;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * The argument is stored as the creation date, whatever the parameter name says.
	 */
	public void setCreationDate(Date expectedOrderDoneDate) {
		this.creationDate = expectedOrderDoneDate;
	}

	public Integer getMsToOrderReady() {
		return msToOrderReady;
	}

	public void setMsToOrderReady(Integer msToOrderReady) {
		this.msToOrderReady = msToOrderReady;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Date getStatusChangeDate() {
		return statusChangeDate;
	}

	public void setStatusChangeDate(Date statusChangeDate) {
		this.statusChangeDate = statusChangeDate;
	}

	public Double getDeliveryPrice() {
		return deliveryPrice;
	}

	public void setDeliveryPrice(Double deliveryPrice) {
		this.deliveryPrice = deliveryPrice;
	}

	public Double getFinalPrice() {
		return finalPrice;
	}

	public void setFinalPrice(Double finalPrice) {
		this.finalPrice = finalPrice;
	}

	public List<OrderStatusChange> getStatusChangeLog() {
		return statusChangeLog;
	}

	public void setStatusChangeLog(List<OrderStatusChange> statusChangeLog) {
		this.statusChangeLog = statusChangeLog;
	}

	public String getBranchId() {
		return branchId;
	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}

	public String getPurchaseEventId() {
		return purchaseEventId;
	}

	public void setPurchaseEventId(String purchaseEventId) {
		this.purchaseEventId = purchaseEventId;
	}

	public Double getFinalDiscountAmount() {
		return finalDiscountAmount;
	}

	public void setFinalDiscountAmount(Double finalDiscountAmount) {
		this.finalDiscountAmount = finalDiscountAmount;
	}

	public String getDefaultServingOptionId() {
		return defaultServingOptionId;
	}
	
	public void setDefaultServingOptionId(String defaultServingOptionId) {
		this.defaultServingOptionId = defaultServingOptionId;
	}

	public DeliveryAddress getDeliveryAddress() {
		return deliveryAddress;
	}

	public void setDeliveryAddress(DeliveryAddress deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	public Boolean getPassedValidation() {
		return passedValidation;
	}

	public void setPassedValidation(Boolean passedValidation) {
		this.passedValidation = passedValidation;
	}

	public List<DiscountItem> getDiscountItems() {
		return discountItems;
	}

	public void setDiscountItems(List<DiscountItem> discountItems) {
		this.discountItems = discountItems;
	}

	public Double getFinalTax() {
		return finalTax;
	}

	public void setFinalTax(Double finalTax) {
		this.finalTax = finalTax;
	}

	public DetailedPrice getDetailedFinalPrice() {
		return detailedFinalPrice;
	}

	public void setDetailedFinalPrice(DetailedPrice detailedFinalPrice) {
		this.detailedFinalPrice = detailedFinalPrice;
	}

	public DetailedPrice getDetailedDiscountAmount() {
		return detailedDiscountAmount;
	}

	public void setDetailedDiscountAmount(DetailedPrice detailedDiscountAmount) {
		this.detailedDiscountAmount = detailedDiscountAmount;
	}
}
