/*
 * Holds the state of one order being built in the ordering tab: the current order, selected
 * business, branch, serving option, menu item and coupon values, plus menu data kept per business
 * in a concurrent map keyed by business id. Each per-business accessor swaps a null id for
 * Tools.getBusinessId(), calls createForBusiness so an entry exists, then reads or writes that
 * entry. getMinMaxPriceForItem reads that per-business data to build a price label, and
 * addBusinessesForGroup needs setBusinessGroupMappers called first. cleanOrder resets the
 * order-level selections but leaves the per-business menu data, the group lists and the card and
 * receipt amounts in place.
 */
package com.evdeto.views.tabs.fragments.data;

import com.evdeto.apptools.Tools;
import com.evdeto.data.OrderHeaderData;
import com.evdeto.model.Branch;
import com.evdeto.model.Business;
import com.evdeto.model.BusinessAppConfiguration;
import com.evdeto.model.BusinessGroupMapper;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.Price;
import com.evdeto.model.menu.Menu;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.model.order.Order;
import com.evdeto.model.order.OrderCreationReply;
import com.evdeto.model.order.OrderItemServingOption;
import com.evdeto.model.order.ServingOption;
import com.evdeto.model.order.SizeOption;
import com.evdeto.model.order.Upsale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class OrderTabData {
	private List<BusinessGroupMapper> businessGroupMappers;
	private List<Business> businessesForGroup;
	private MenuItem menuItem;
	private MenuCategory menuCategory=null;
	private Order order;
	private BusinessAppConfiguration businessAppConfiguration;
	private Branch selectedBranch;
	private ServingOption selectedServingOption;
	private Integer fromOrderIdx;
	private List<Upsale> upsales;
	private Integer couponBatchIndex;
	private Double priceUpdateByCoupon;
	private Business selectedBusiness;
	private OrderCreationReply orderCreationReply;
	/**
	 * A primitive, so it reads 0.0 until set, and cleanOrder does not reset it.
	 */
	private double requiredBalanceInCard;
	private Price requiredLoadAmount;
	private List<MenuItem> filterItems;
	private Double receiptPriceUpdatedByCoupons;

	/**
	 * ConcurrentHashMap throws on a null key, which is why every accessor below swaps a null
	 * business id for Tools.getBusinessId() before touching this map.
	 */
	private ConcurrentHashMap<String, MenuForBusinessData> menuForBusinessDataMap=new ConcurrentHashMap<String, MenuForBusinessData>();
	public BusinessAppConfiguration getBusinessAppConfiguration() {
		return businessAppConfiguration;
	}

	public void setBusinessAppConfiguration(
			BusinessAppConfiguration businessAppConfiguration) {
		this.businessAppConfiguration = businessAppConfiguration;
	}

	public Business getSelectedBusiness() {
		return selectedBusiness;
	}

	public void setSelectedBusiness(Business selectedBusiness) {
		this.selectedBusiness = selectedBusiness;
	}

	public void setOrderCreationReply(OrderCreationReply orderCreationReply) {
		this.orderCreationReply = orderCreationReply;
	}

	public OrderCreationReply getOrderCreationReply() {
		return orderCreationReply;
	}

	/**
	 * Lazily builds an order with an empty item list, so callers never get null here, even right
	 * after cleanOrder or setOrder(null).
	 */
	public Order getOrder() {
		if (order==null){
			order= new Order();
			order.setOrderItems(new ArrayList<>());
		}
		
		return order;
	}

	/**
	 * The counter becomes 1 only for a non-null order with a null or empty item list; it is just
	 * logged, and the order is stored in every case, including null.
	 */
	public void setOrder(Order order) {
		
		int i=0;
		if (order!=null && (order.getOrderItems()==null || order.getOrderItems().size()==0))
		{i++;}
		Tools.Log("setOrder",i+"");
		this.order = order;
	}

	/**
	 * createForBusiness guarantees an entry before the lookup, so a business seen for the first
	 * time yields whatever a fresh MenuForBusinessData holds.
	 */
	public OrderHeaderData getOrderHeaderData(String businessId) {
		
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		return menuForBusinessDataMap.get(businessId).getOrderHeaderData();
	}

	
	public OpenChargeCardInstance getOpenChargeCardInstance(String businessId) {
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		return menuForBusinessDataMap.get(businessId).getOpenChargeCardInstance();

	}

	public void setOpenChargeCardInstance(
			OpenChargeCardInstance openChargeCardInstance, String businessId) {
		
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		menuForBusinessDataMap.get(businessId).setOpenChargeCardInstance(openChargeCardInstance);
	}

	/**
	 * Like the other per-business getters, this adds an empty entry as a side effect, so reading a
	 * never-set business id still grows the map.
	 */
	public HashMap<String, List<MenuCategory>> getCategories(String businessId) {
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		return menuForBusinessDataMap.get(businessId)==null?null:menuForBusinessDataMap.get(businessId).getCategories();

	}

	public void setCategories(
			HashMap<String, List<MenuCategory>> categories, String businessId) {
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		menuForBusinessDataMap.get(businessId).setCategories(categories);
	}

	public HashMap<String, List<MenuItem>> getItems(String businessId) {
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);

		return menuForBusinessDataMap.get(businessId)==null?null:menuForBusinessDataMap.get(businessId).getItems();


	}

	public void setItems(HashMap<String, List<MenuItem>> items, String businessId) {
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		menuForBusinessDataMap.get(businessId).setItems(items);
	
	}
	
	public ConcurrentHashMap<String, MenuItem> getMenuItemToId(String businessId) {
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		return menuForBusinessDataMap.get(businessId)==null?null:menuForBusinessDataMap.get(businessId).getMenuItemToId();
		

	}
	
	public MenuCategory getMenuCategory() {
		return menuCategory;
	}
	public void setMenuCategory(MenuCategory menuCategory) {
		this.menuCategory = menuCategory;
	}
	
	public void setMenuCategoryItems(List<MenuItem> menuCategoryItems, String businessId) {
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		menuForBusinessDataMap.get(businessId).setMenuCategoryItems(menuCategoryItems);
	}
	
	public List<MenuItem> getMenuCategoryItems(String businessId) {
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		return menuForBusinessDataMap.get(businessId)==null?null:menuForBusinessDataMap.get(businessId).getMenuCategoryItems();
	
		
	}
	
	/**
	 * Puts an empty MenuForBusinessData only when none is stored, so existing data for the
	 * business is never overwritten; the null-id swap is repeated so it also holds when called
	 * directly.
	 */
	private void createForBusiness(String businessId)
	{
		if (businessId==null)businessId=Tools.getBusinessId();
		if (menuForBusinessDataMap.get(businessId)==null)
		{
			menuForBusinessDataMap.put(businessId, new MenuForBusinessData());}
	}
	
	public void setServingOptions(
			ArrayList<ServingOption> servingOptions,String businessId) {
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		menuForBusinessDataMap.get(businessId).setServingOptions(servingOptions);
	}

	public ArrayList<ServingOption> getServingOptions(String businessId) {
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		return menuForBusinessDataMap.get(businessId)==null?null:menuForBusinessDataMap.get(businessId).getServingOptions();
	
	}

	public void setMenus(List<Menu> menus,String businessId) {
		
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		menuForBusinessDataMap.get(businessId).setMenus(menus);

	}

	public List<Menu> getMenus(String businessId) {
		
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		return menuForBusinessDataMap.get(businessId)==null?null:menuForBusinessDataMap.get(businessId).getMenus();
		
	}
	
	/**
	 * Logs the id as passed, before the null swap, so a null here shows in the log as "null".
	 */
	public void setBranches(List<Branch> branches,String businessId) {
		
		Tools.SpecialLog("OrderTabData::setBranches()", businessId+" "+(branches));
		
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		menuForBusinessDataMap.get(businessId).setBranches(branches);
	}

	public List<Branch> getBranches(String businessId) {
		
		
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		 if (menuForBusinessDataMap.get(businessId)!=null)menuForBusinessDataMap.get(businessId).getBranches();
		return menuForBusinessDataMap.get(businessId)!=null?menuForBusinessDataMap.get(businessId).getBranches():null;
		
		

	}
	
	public HashMap<String, MenuItemOrderData> getMenuItemOrderDataMap(String businessId) {
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		return menuForBusinessDataMap.get(businessId)==null?null:menuForBusinessDataMap.get(businessId).getMenuItemOrderDataMap();
	
	}

	public void setMenuItemOrderDataMap(
			HashMap<String, MenuItemOrderData> menuItemOrderDataMap, String businessId) {
		if (businessId==null)businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		menuForBusinessDataMap.get(businessId).setMenuItemOrderDataMap(menuItemOrderDataMap);
	}
	
	
	public void setSelectedServingOption(ServingOption selectedServingOption) {
		
		
		this.selectedServingOption = selectedServingOption;
	}

	public ServingOption getSelectedServingOption() {
		return selectedServingOption;
	}

	public void setSelectedBranch(Branch selectedBranch) {
		this.selectedBranch = selectedBranch;
	}
	
	/**
	 * Returns null when no branch is selected, rather than failing.
	 */
	public String getPosInnerMenuId()
	{
		return selectedBranch!=null?selectedBranch.getInnerPosMenuId():null;
	}

	public Branch getSelectedBranch() {
		return selectedBranch;
	}

	public void setMenuItem(MenuItem menuItem) {
		this.menuItem = menuItem;
	}

	public MenuItem getMenuItem() {
		return menuItem;
	}
	
	/**
	 * Returns null when the item has no order data or no serving options, an empty string when no
	 * size has a real price, and otherwise a currency-prefixed single price or range; the business
	 * is the selected one, or Tools.getBusinessId() when none is selected.
	 */
	public String getMinMaxPriceForItem(String id)
	{
		String minMaxPrice = null;
		String businessId  = getSelectedBusiness()==null?Tools.getBusinessId():getSelectedBusiness().getId();
		if (getMenuItemOrderDataMap(businessId)!=null && 
				getMenuItemOrderDataMap(businessId).containsKey(id) && 
				getMenuItemOrderDataMap(businessId).get(id)!=null && 
				getMenuItemOrderDataMap(businessId).get(id).getMenuItemServingOptions()!=null)
		{
			MenuItemOrderData moid = getMenuItemOrderDataMap(businessId).get(id);
			// Double.MIN_VALUE is the smallest positive double, not the most negative, so any
			// positive price replaces the starting max; MAX_VALUE likewise yields to any price for
			// the min.
			double minPrice = Double.MAX_VALUE, maxPrice = Double.MIN_VALUE;
			boolean emptyPrice = true;
			for (OrderItemServingOption siOpt : moid.getMenuItemServingOptions().getServingOptions())
			{
				for (SizeOption szOpt: siOpt.getSizeOptions())
				{
					// Prices at or below 0.0001 do not count as real prices, but a zero price
					// still lowers minPrice, so sizes priced 5 and 0 produce the range "5.00 -
					// 0.00".
					if (szOpt.getPrice()!=null && szOpt.getPrice()>0.0001)emptyPrice = false;
					if (szOpt.getPrice()!=null  && szOpt.getPrice()>maxPrice) maxPrice = szOpt.getPrice();
					if (szOpt.getPrice()!=null  && szOpt.getPrice()<minPrice) minPrice = szOpt.getPrice();
				}
			}
			if (emptyPrice)
			{
				minMaxPrice ="";
			}
			else if (maxPrice>minPrice)
				{
					// The range is written high first: sizes priced 3.5 and 7 give currency +
					// "7.00 - " + currency + "3.50"; "%2.2f" always prints two decimals.
					minMaxPrice = Tools.getCurrency((OpenChargeCardInstance) null)+String.format("%2.2f",maxPrice)+
							" - "+Tools.getCurrency((OpenChargeCardInstance) null)+String.format("%2.2f",minPrice);
				}
			else
				{
					// Reached when every priced size has the same price, e.g. two sizes at 4 give
					// currency + "4.00".
					minMaxPrice = Tools.getCurrency((OpenChargeCardInstance) null)+String.format("%2.2f",minPrice);
				}
		}
		return minMaxPrice;
	}

	public void setFromOrderIdx(Integer fromOrderIdx) {
		this.fromOrderIdx = fromOrderIdx;
	}

	public Integer getFromOrderIdx() {
		return fromOrderIdx;
	}

	public void setUpsales(List<Upsale> upsales) {
		this.upsales = upsales;
	}

	public List<Upsale> getUpsales() {
		return upsales;
	}

	public void setCouponBatchIndex(Integer couponBatchIndex) {
		this.couponBatchIndex = couponBatchIndex;
	}

	public Integer getCouponBatchIndex() {
		return couponBatchIndex;
	}

	public void setBusinessGroupMappers(List<BusinessGroupMapper> businessGroupMappers) {
		this.businessGroupMappers = businessGroupMappers;
	}

	public List<BusinessGroupMapper> getBusinessGroupMappers() {
		return businessGroupMappers;
	}

	/**
	 * Skips null and any business whose id is already in the list; otherwise places it at the
	 * index of each mapper with the same id. A business with no matching mapper is not added, and
	 * mapper indexes must be below the mapper count.
	 */
	public void addBusinessesForGroup(Business business) {
		if(business != null){
			if(businessesForGroup != null){
				for(Business business_it:businessesForGroup){
					if(business_it != null && business_it.getId().equals(business.getId())){
						return;
					}
				}
			}else{
				// On the first add the list is sized to the mapper count and filled with nulls,
				// since set() only works on slots that already exist, not on spare capacity.
				// Example: mappers {B at 0, A at 1} give [null, null], and adding A gives [null,
				// A]. businessGroupMappers must already be set here.
				businessesForGroup = new ArrayList<Business>(businessGroupMappers.size());
				for(int i = 0;i < businessGroupMappers.size();++i){
					businessesForGroup.add(i,null);
				}
			}
			
			for(BusinessGroupMapper mapper_it:businessGroupMappers){
				if(mapper_it.getBusinessId().equals(business.getId())){
					businessesForGroup.set(mapper_it.getIndex(),business);
				}
			}
		}
	}

	public List<Business> getBusinessesForGroup() {
		return businessesForGroup;
	}

	/**
	 * createForBusiness has just ensured an entry, so the merge path runs: the incoming data
	 * (first argument) is combined with the stored entry under mergeFieldsFlags, and the merged
	 * result replaces the entry.
	 */
	public void updateMenuForBusinessData(String businessId, MenuForBusinessData menuForBusinessData, int mergeFieldsFlags) {
		if (businessId==null) businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		if(menuForBusinessDataMap.containsKey(businessId)){
			menuForBusinessDataMap.put(businessId, MenuForBusinessData.mergeData(menuForBusinessData, menuForBusinessDataMap.get(businessId), mergeFieldsFlags));
		}else{
			menuForBusinessDataMap.put(businessId, menuForBusinessData);
		}
	}

	/**
	 * Unlike updateMenuForBusinessData, this replaces the stored entry outright with no merge,
	 * discarding anything set earlier for that business.
	 */
	public void setMenuForBusinessData(String businessId, MenuForBusinessData menuForBusinessData) {
		if (businessId==null) businessId=Tools.getBusinessId();
		createForBusiness(businessId);
		menuForBusinessDataMap.put(businessId, menuForBusinessData);
	}

	public void setPriceUpdateByCoupon(Double priceUpdateByCoupon) {
		this.priceUpdateByCoupon = priceUpdateByCoupon;
	}

	public Double getPriceUpdateByCoupon() {
		return priceUpdateByCoupon;
	}
	
	/**
	 * Goes through setOrder, so the reset is logged and the next getOrder builds a fresh empty
	 * order; the per-business menu data, group lists, required balance and load amount, filter
	 * items and receipt coupon price are kept.
	 */
	public void cleanOrder(){
		setOrder(null);
		setMenuCategory(null);
		setMenuItem(null);
		setSelectedBranch(null);
		setSelectedServingOption(null);
		setFromOrderIdx(null);
		setCouponBatchIndex(null);
		setPriceUpdateByCoupon(null);
		setUpsales(null);
		setFromOrderIdx(null);
		setOrderCreationReply(null);
		setSelectedBusiness(null);
	}

	/**
	 * Plain store; no check ties it to requiredLoadAmount, so callers keep the two consistent.
	 */
	public void setRequiredBalanceInCard(double requiredBalanceInCard) {
		this.requiredBalanceInCard = requiredBalanceInCard;
	}

	public double getRequiredBalanceInCard() {
		return requiredBalanceInCard;
	}

	public void setRequiredLoadAmount(Price requiredLoadAmount) {
		this.requiredLoadAmount = requiredLoadAmount;
	}

	public Price getRequiredLoadAmount() {
		return requiredLoadAmount;
	}

	public void setFilterItems(List<MenuItem> filterItems) {
		this.filterItems = filterItems;
	}

	public List<MenuItem> getFilterItems() {
		return filterItems;
	}

	/**
	 * Separate from priceUpdateByCoupon: cleanOrder clears that value but keeps this one.
	 */
	public void setReceiptPriceUpdatedByCoupons(Double receiptPriceUpdatedByCoupons) {
		this.receiptPriceUpdatedByCoupons = receiptPriceUpdatedByCoupons;
	}

	public Double getReceiptPriceUpdatedByCoupons() {
		return receiptPriceUpdatedByCoupons;
	}
}
