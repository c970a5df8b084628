/*
 * Records a hash string tied to a chosen payment-method token, a user and a business, with a
 * counter, the hash method name, a block flag with its date and a removal flag with its date.
 * Every field is @Expose-marked for Gson. The class enforces no link between each flag and its
 * date, so callers must set both of a pair themselves.
 */
package com.evdeto.model.payments;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape and any change to its
 * fields makes earlier serialized instances unreadable.
 */
public class UserTokenHash implements Serializable{
	
	@Expose
    private String hash;
	@Expose
    private Integer counter; 
	@Expose
    private String chosenPaymentMethodToken; 
	@Expose
    private String id; 
	@Expose
	private Boolean block;
	/**
	 * Date is mutable and the getters return the stored object, so changing a returned Date
	 * changes the recorded block or removal time.
	 */
	@Expose
	private Date blockDate;
	@Expose
    private String businessId; 
	@Expose
    private String userId;
	@Expose
	private String hashMethod;
	@Expose
	private Boolean wasRemoved;
	@Expose
	private Date removalDate;
	
	
	public String getHashMethod() {
		return hashMethod;
	}
	public void setHashMethod(String hashMethod) {
		this.hashMethod = hashMethod;
	}
	public Boolean getBlock() {
		return block;
	}
	public void setBlock(Boolean block) {
		this.block = block;
	}
	public Date getBlockDate() {
		return blockDate;
	}
	public void setBlockDate(Date blockDate) {
		this.blockDate = blockDate;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getChosenPaymentMethodToken() {
		return chosenPaymentMethodToken;
	}
	public void setChosenPaymentMethodToken(String chosenPaymentMethodToken) {
		this.chosenPaymentMethodToken = chosenPaymentMethodToken;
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
	public String getHash() {
		return hash;
	}
	public void setHash(String hash) {
		this.hash = hash;
	}
	public Integer getCounter() {
		return counter;
	}
	public void setCounter(Integer counter) {
		this.counter = counter;
	}
	public Boolean getWasRemoved() {
		return wasRemoved;
	}
	public void setWasRemoved(Boolean wasRemoved) {
		this.wasRemoved = wasRemoved;
	}
	public Date getRemovalDate() {
		return removalDate;
	}
	public void setRemovalDate(Date removalDate) {
		this.removalDate = removalDate;
	}

	
}
