/*
 * Serializable data holder for a business: identity, city and category, contact details, branches,
 * branding colours, image update dates, app name and splash options. Every field has a plain
 * getter and setter pair that stores or returns the value with no checks or conversion, so nulls
 * pass straight through.
 */
package com.evdeto.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Business implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as field changes stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String cityId;
	/**
	 * categoryId and category are separate fields; setting one never updates the other, so callers
	 * must keep them consistent.
	 */
	private String categoryId;
	private String address;
	private String phoneNumber;
	private String name;
	private String logoPath;
	/**
	 * The setter stores the given list reference and the getter returns that same list, so changes
	 * a caller makes to it change this business.
	 */
	private List<Branch> branches;
	/**
	 * isPunchCardActive, isUsingChargeCard and isUsingOpenChargeCard are Strings rather than
	 * Booleans, so callers compare text values instead of testing a flag.
	 */
	private String isPunchCardActive;
	private String webPage;
	private String isUsingChargeCard;
    private String isUsingOpenChargeCard;
	private Category category;
	/**
	 * The four colour fields hold raw strings; unlike BaseCard.getBorderColor, nothing here parses
	 * them into ints.
	 */
	private String brandColor;
	private String brandTextColor;
	private String secondaryColor;
	private String secondaryTextColor;
	/**
	 * The Date setters store the caller's object directly, so later mutation of that Date also
	 * changes the value held here.
	 */
	private Date lastUpdateHeaderImageDate;
	private Date lastUpdateAppIconDate;
	private Date lastUpdateLogoDate;
	private Date lastUpdateSplashScreenDate;
	/**
	 * drawable has the same getter and setter form as the other fields; it is the only field typed
	 * as an Android graphics object.
	 */
	private Drawable drawable;
	private String appName;
	/**
	 * A Boolean that may be null; callers that unbox it into a boolean get a NullPointerException
	 * when it is unset.
	 */
	private Boolean showLogoOnSplashScreen;
    /**
     * Nullable Integer; null means it was never set, which is distinct from tab 0.
     */
    private Integer defaultTab;

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLogoPath() {
		return logoPath;
	}

	/**
	 * The parameter name differs from the field name, but the value is stored in logoPath.
	 */
	public void setLogoPath(String imgPath) {
		this.logoPath = imgPath;
	}

	public String getIsUsingChargeCard() {
		return isUsingChargeCard;
	}

	public void setIsUsingChargeCard(String isUsingChargeCard) {
		this.isUsingChargeCard = isUsingChargeCard;
	}

	public String getWebPage() {
		return webPage;
	}

	public void setWebPage(String webPage) {
		this.webPage = webPage;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public List<Branch> getBranches() {
		return branches;
	}

	public void setBranches(List<Branch> branches) {
		this.branches = branches;
	}

	public String getCityId() {
		return cityId;
	}

	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	public String getIsPunchCardActive() {
		return isPunchCardActive;
	}

	public void setIsPunchCardActive(String isPunchCardActive) {
		this.isPunchCardActive = isPunchCardActive;
	}

    public String getIsUsingOpenChargeCard() {
        return isUsingOpenChargeCard;
    }

    public void setIsUsingOpenChargeCard(String isUsingOpenChargeCard) {
        this.isUsingOpenChargeCard = isUsingOpenChargeCard;
    }

    public Date getLastUpdateHeaderImageDate() {
		return lastUpdateHeaderImageDate;
	}

	public void setLastUpdateHeaderImageDate(Date lastUpdateHeaderImageDate) {
		this.lastUpdateHeaderImageDate = lastUpdateHeaderImageDate;
	}

	public Date getLastUpdateAppIconDate() {
		return lastUpdateAppIconDate;
	}

	public void setLastUpdateAppIconDate(Date lastUpdateAppIconDate) {
		this.lastUpdateAppIconDate = lastUpdateAppIconDate;
	}

	public Date getLastUpdateLogoDate() {
		return lastUpdateLogoDate;
	}

	public void setLastUpdateLogoDate(Date lastUpdateLogoDate) {
		this.lastUpdateLogoDate = lastUpdateLogoDate;
	}

	public String getSecondaryTextColor() {
		return secondaryTextColor;
	}

	public void setSecondaryTextColor(String secondaryTextColor) {
		this.secondaryTextColor = secondaryTextColor;
	}

	public String getSecondaryColor() {
		return secondaryColor;
	}

	public void setSecondaryColor(String secondaryColor) {
		this.secondaryColor = secondaryColor;
	}

	public String getBrandTextColor() {
		return brandTextColor;
	}

	public void setBrandTextColor(String brandTextColor) {
		this.brandTextColor = brandTextColor;
	}

	public String getBrandColor() {
		return brandColor;
	}

	public void setBrandColor(String brandColor) {
		this.brandColor = brandColor;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public Date getLastUpdateSplashScreenDate() {
		return lastUpdateSplashScreenDate;
	}

	public void setLastUpdateSplashScreenDate(Date val) {
		this.lastUpdateSplashScreenDate = val;
	}

	public Boolean getShowLogoOnSplashScreen() {
		return showLogoOnSplashScreen;
	}

	public void setShowLogoOnSplashScreen(Boolean val) {
		this.showLogoOnSplashScreen = val;
	}

	public Integer getDefaultTab() {
		return defaultTab;
	}

	public void setDefaultTab(Integer defaultTab) {
		this.defaultTab = defaultTab;
	}
}
