/*
 * Holds one record linking a user to a business branch with a speed, a distance from that branch
 * and a date. It is a plain bean whose fields are only read and written through paired getters and
 * setters, with no checks or derived values.
 */
package com.evdeto.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;

public class UserBranchNotifier implements Serializable {

	private static final long serialVersionUID = 1L;
	@Expose
	private String id;
	@Expose
	private String userId;
	@Expose
	private String businessId;
	@Expose
	private String branchId;
	/**
	 * Speed and distance are boxed Doubles, so both stay null until set, and callers must check
	 * before unboxing them.
	 */
	@Expose
	private Double speed;
	@Expose
	private Double distanceFromBranch;
	@Expose
	private Date date;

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

	public void setBusinessId(String bussinessId) {
		this.businessId = bussinessId;
	}

	public String getBranchId() {
		return branchId;
	}

	public void setBranchId(String branchId) {
		this.branchId = branchId;
	}

	public Double getSpeed() {
		return speed;
	}

	public void setSpeed(Double speed) {
		this.speed = speed;
	}

	public Double getDistanceFromBranch() {
		return distanceFromBranch;
	}

	public void setDistanceFromBranch(Double distanceFromBranch) {
		this.distanceFromBranch = distanceFromBranch;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

}
