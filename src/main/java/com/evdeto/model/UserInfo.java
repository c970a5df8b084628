package com.evdeto.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class UserInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	@Expose
	private String id;
	@Expose
	private String userId;
	@Expose
	private String lastSeenVersion;
	/**
	 * Boxed Integer, so this is null until set, and unboxing it into an int throws a
	 * NullPointerException.
	 */
	@Expose
	private Integer lastSeenMessagePage;
	@Expose
	private String phoneType;
	@Expose
	private String preferedLanguage;
	@Expose
	private DateStruct birthDate;

	private String businessId;
	

	/**
	 * No args constructor for use in serialization
	 * 
	 */
	public UserInfo() {
	}

	/**
	 * 
	 * @return The id
	 */
	public String getId() {
		return id;
	}

	/**
	 * 
	 * @param id
	 *            The id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 
	 * @return The userId
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * 
	 * @param userId
	 *            The userId
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * @return the lastSeenVersion
	 */
	public String getLastSeenVersion() {
		return lastSeenVersion;
	}

	/**
	 * @param lastSeenVersion
	 *            the lastSeenVersion to set
	 */
	public void setLastSeenVersion(String lastSeenVersion) {
		this.lastSeenVersion = lastSeenVersion;
	}

	/**
	 * @return the lastSeenMessagePage
	 */
	public Integer getLastSeenMessagePage() {
		return lastSeenMessagePage;
	}

	/**
	 * @param lastSeenMessagePage
	 *            the lastSeenMessagePage to set
	 */
	public void setLastSeenMessagePage(Integer lastSeenMessagePage) {
		this.lastSeenMessagePage = lastSeenMessagePage;
	}

	/**
	 * @return the phoneType
	 */
	public String getPhoneType() {
		return phoneType;
	}

	/**
	 * @param phoneType
	 *            the phoneType to set
	 */
	public void setPhoneType(String phoneType) {
		this.phoneType = phoneType;
	}

	/**
	 * @return the businessId
	 */
	public String getBusinessId() {
		return businessId;
	}

	/**
	 * @param businessId
	 *            the businessId to set
	 */
	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	/**
	 * @return the preferedLanguage
	 */
	public String getPreferedLanguage() {
		return preferedLanguage;
	}

	/**
	 * @param preferedLanguage the preferedLanguage to set
	 */
	public void setPreferedLanguage(String preferedLanguage) {
		this.preferedLanguage = preferedLanguage;
	}

	/**
	 * @return the birthDate
	 */
	public DateStruct getBirthDate() {
		return birthDate;
	}

	/**
	 * @param birthDate the birthDate to set
	 */
	public void setBirthDate(DateStruct birthDate) {
		this.birthDate = birthDate;
	}

}
