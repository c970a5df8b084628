/*
 * Builds the ordering data for a business as a chain of background tasks that fill the shared
 * OrderTabData held by AppWrapper. The constructor starts LoadBusinesses: when group mappers
 * exist, each mapped business is fetched by LoadBusiness, which loads its branch image and starts
 * FullMenuLoader; otherwise FullMenuLoader runs for the given business id. LoadMenus,
 * LoadCategories and LoadItems form a cascade in which each onPostExecute stores its result in
 * OrderTabData and starts the next level once per entry. Item images and item order data come
 * last. Each level reuses what OrderTabData already holds before calling a backend.
 */
package com.evdeto.views.tabs.actions;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.apptools.Tools;
import com.evdeto.backend.BusinessBackend;
import com.evdeto.backend.BusinessGroupBackend;
import com.evdeto.backend.MediaBackend;
import com.evdeto.backend.MenuBackend;
import com.evdeto.backend.OrderBackend;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.Business;
import com.evdeto.model.BusinessGroupMapper;
import com.evdeto.model.menu.Menu;
import com.evdeto.model.menu.MenuCategory;
import com.evdeto.model.menu.MenuItem;
import com.evdeto.model.menu.MenuItemOrderData;
import com.evdeto.views.tabs.fragments.data.OrderTabData;
import com.evdeto.views.tabs.fragments.loader.FullMenuLoader;
import com.evdeto.whitelabel.AppWrapper;

import java.util.List;

public class LoadMenusForBusiness {

	/**
	 * Looked up on each call, so every task reads whatever OrderTabData the app wrapper holds at
	 * that moment.
	 */
	private OrderTabData getOrderTabData(){
		return AppWrapper.getAppWrapper().getOrderTabData();
	}
	private final AppCompatActivity homeActivity;
	private final String businessId;
	public LoadMenusForBusiness(String businessId, AppCompatActivity homeActivity){
		this.businessId = businessId;
		this.homeActivity = homeActivity;
		// The constructor starts the whole load at once and keeps no handle to it, so results
		// arrive only through OrderTabData.
		new LoadBusinesses().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
	}

	/**
	 * Fetches one category image and, on the UI thread, sets it on every cached category with that
	 * id across all of the business's menus.
	 */
	class LoadImageForCategory extends AsyncTask<String, Void, Drawable> {
		String categoryId;
		String businessId;
		public LoadImageForCategory(String businessId){
			this.businessId = businessId;
		}
		@Override
		protected Drawable doInBackground(String... params) {
			// A positive priority is less favoured on Android, so these loads yield to the UI
			// thread; every task here does the same.
			android.os.Process.setThreadPriority(9);
			try {
				// Kept in a field because onPostExecute receives only the drawable and needs the
				// id to find the categories.
				categoryId = params[0];
				return MediaBackend.GetCategoryDrawable(params[0], businessId);
			} catch (ServerException e) {
				e.printStackTrace();
			}
			// A ServerException falls through to here, so the matching categories are given a null
			// drawable.
			return null;
		}

		@Override
		protected void onPostExecute(final Drawable result) {
			super.onPostExecute(result);

			// Every menu's list is scanned because the task knows only the category id, not which
			// menu holds it.
			for (List<MenuCategory> categories: getOrderTabData().getCategories(businessId).values()) {
				if (categories!=null && categories.size() > 0) {
					for (MenuCategory categorie : categories) {
						if (categorie.getId().equals(categoryId))
							categorie.setDrawable(result);
					}
				}
			}
		}
	}

	/**
	 * Asks MediaBackend to load an item's image; the task returns nothing and changes no model
	 * object itself.
	 */
	class LoadImageForItem extends AsyncTask<String, Void, Void> {
		String itemId;
		String businessId;
		public LoadImageForItem(String businessId){
			this.businessId = businessId;
		}
		@Override
		protected Void doInBackground(String... params) {
			android.os.Process.setThreadPriority(9);
			try {
				itemId = params[0];
				MediaBackend.LoadMenuItemDrawable(params[0], businessId);
			} catch (ServerException e) {
				e.printStackTrace();
			}

			return null;
		}

	}

	class LoadMenuItemOrderData extends AsyncTask<String, Void, MenuItemOrderData>{
		String itemId;
		String businessId;
		public LoadMenuItemOrderData(String businessId){
			this.businessId = businessId;
		}
		@Override
		protected MenuItemOrderData doInBackground(String... itemIds) {
			android.os.Process.setThreadPriority(9);
			itemId = itemIds[0];
			try {
				// A cached entry is reused whenever the key exists, even if its value is null;
				// otherwise OrderBackend is asked for it.
				return getOrderTabData().getMenuItemOrderDataMap(businessId).containsKey(itemId) ? getOrderTabData().getMenuItemOrderDataMap(businessId).get(itemId)
						: OrderBackend.loadMenuItemOrderDataForMenuItemId(itemId);
			} catch (ServerException e) {
				e.printStackTrace();
			} catch (UserSessionNotValidException e) {
				// The session error goes to the shared handler with the activity, and the task
				// then returns null.
				UserSessionNotValidException.Handle(homeActivity);
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(MenuItemOrderData result) {
			super.onPostExecute(result);
			// Stored even when null, so a failed lookup leaves a null entry that later runs return
			// instead of fetching again.
			getOrderTabData().getMenuItemOrderDataMap(businessId).put(itemId, result);
		}
	}

	class LoadItems extends AsyncTask<String, Void, List<MenuItem>> {
		private String categoryId;
		private final String businessId;

		/**
		 * The constructor's categoryId is overwritten by params[0] in doInBackground; callers here
		 * pass the same id to both.
		 */
		public LoadItems(String categoryId, String businessId){
			this.businessId = businessId;
			this.categoryId = categoryId;
		}
		@Override
		protected List<MenuItem> doInBackground(String... menuCategoryIds) {
			android.os.Process.setThreadPriority(9);
			Tools.Log("MenusFragment","LoadItems::doInBackground()");
			// check if we have the items
			try {
				categoryId = menuCategoryIds[0];
				// The cache is used only if the items map exists and has this category; a null map
				// or missing key makes it fetch from MenuBackend.
				return getOrderTabData().getItems(businessId) != null && getOrderTabData().getItems(businessId).containsKey(categoryId) ? getOrderTabData().getItems(businessId).get(categoryId)
						: MenuBackend.getItemsForMenuCategory(menuCategoryIds[0]);
			} catch (ServerException e) {
				e.printStackTrace();
			} catch (UserSessionNotValidException e) {
				UserSessionNotValidException.Handle(homeActivity);
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<MenuItem> result) {
			super.onPostExecute(result);
			Tools.Log("MenusFragment","LoadItems::onPostExecute()");
			// The list is cached even when null, which a later run then returns instead of
			// fetching again.
			getOrderTabData().getItems(businessId).put(categoryId,result);
			if (result != null) {
				for (final MenuItem item: result) {
					// Registers each item under its own id so it can be found later without
					// knowing its category.
					getOrderTabData().getMenuItemToId(businessId).put(item.getId(), item);
					// An image already on the device is read on a plain thread and set from there;
					// a missing one is fetched on the fixed pool instead of the cached one.
					if(MediaBackend.isMenuItemDrawableLocalExist(item.getId())){
						new Thread(new Runnable() {
							@Override
							public void run() {
								item.setDrawable( MediaBackend.GetMenuItemDrawableLocal(item.getId()) );
							}
						}).start();
					}else {
						new LoadImageForItem(businessId).executeOnExecutor(AppWrapper.getAppWrapper().getFixedThreadPool(), item.getId());
					}
					// Order data is requested for each item whether or not its image is local.
					new LoadMenuItemOrderData(businessId).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), item.getId());
				}
			}
		}
	}

	class LoadCategories extends AsyncTask<String, Void, List<MenuCategory>> {
		private String menuId;
		private String businessId;
		public LoadCategories(String menuId, String businessId){
			this.businessId = businessId;
			this.menuId = menuId;
		}
		@Override
		protected List<MenuCategory> doInBackground(String... menuIds) {
			android.os.Process.setThreadPriority(9);
			Tools.Log("MenusFragment","LoadCategories::doInBackground()");
			// check if we have the categories
			try {
				menuId = menuIds[0];
				// A non-null categories map that already holds this menu id is reused; otherwise
				// the categories come from MenuBackend.
				return getOrderTabData().getCategories(businessId) != null && getOrderTabData().getCategories(businessId).containsKey(menuId) ? getOrderTabData().getCategories(businessId).get(menuId)
						: MenuBackend.getCategoriesForMenu(menuIds[0]);
			} catch (ServerException e) {
				e.printStackTrace();
			} catch (UserSessionNotValidException e) {
				UserSessionNotValidException.Handle(homeActivity);
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<MenuCategory> result) {
			super.onPostExecute(result);

			Tools.Log("MenusFragment","LoadCategories::onPostExecute()");
			// Stored under the menu id, even when null, then one LoadItems per category starts on
			// the cached pool, so the categories load side by side.
			getOrderTabData().getCategories(businessId).put(menuId,result);
			if(result != null){
				for (MenuCategory category: result) {
					new LoadItems(category.getId(), businessId).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), category.getId());
				}
			}
		}
	}

	class LoadMenus extends AsyncTask<String, Void, List<Menu>>{
		private String businessId;
		public LoadMenus(String businessId){
			this.businessId = businessId;
		}
		@Override
		protected List<Menu> doInBackground(String... business) {
			android.os.Process.setThreadPriority(9);
			Tools.Log("LoadMenusForBusiness", "LoadMenus::doInBackground()");
			try {
				// A non-empty cached menu list is reused; a null or empty one triggers a backend
				// fetch for the business id.
				if( getOrderTabData().getMenus(businessId) != null && getOrderTabData().getMenus(businessId).size() > 0 )
					return getOrderTabData().getMenus(businessId);
				else
					return MenuBackend.getMenuForOrderByBusiness(businessId);
			} catch (ServerException e) {
				e.printStackTrace();
			} catch (UserSessionNotValidException e) {
				UserSessionNotValidException.Handle(homeActivity);
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Menu> result) {
			super.onPostExecute(result);
			Tools.Log("MenusFragment","LoadMenus::onPostExecute()");
			// setMenus receives the result even when it is null after an error.
			getOrderTabData().setMenus(result, businessId);
			if(result != null){
				for(Menu menu: result)
					new LoadCategories(menu.getId(), businessId).executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(),menu.getId());
			}
		}
	}

	class LoadImageForBusiness extends AsyncTask<String, Void, Drawable> {
		String branchId;
		@Override
		protected Drawable doInBackground(String... params) {
			android.os.Process.setThreadPriority(9);
			try {
				branchId = params[0];
				// params[0] is the branch id and params[1] the business id, the order LoadBusiness
				// passes them in.
				return MediaBackend.GetBranchDrawable(params[0], params[1]);
			} catch (ServerException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Drawable result) {
			super.onPostExecute(result);
			// Finds the first mapper for this branch, sets the image on every cached business
			// whose id matches that mapper's business, then stops, so later mappers for the same
			// branch are skipped.
			for (BusinessGroupMapper groupMapper : getOrderTabData().getBusinessGroupMappers() ) {
				if(groupMapper.getBranchId().equals(branchId)){
					for (Business business : getOrderTabData().getBusinessesForGroup()) {
						if(business != null && business.getId().equals(groupMapper.getBusinessId()))
							business.setDrawable(result);
					}
					break;
				}
			}
		}
	}

	class LoadBusiness extends AsyncTask<String, Void, Business> {
		@Override
		protected Business doInBackground(String... params) {
			android.os.Process.setThreadPriority(9);
			try {
				return BusinessBackend.getBusiness(params[0]);
			} catch (ServerException e) {
				e.printStackTrace();
			} catch (UserSessionNotValidException e) {
				UserSessionNotValidException.Handle(homeActivity);
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Business result) {
			super.onPostExecute(result);
			// The result is added before the null check, so a failed fetch still passes null to
			// addBusinessesForGroup.
			getOrderTabData().addBusinessesForGroup(result);
			if (result == null)
				return;

			for (final BusinessGroupMapper groupMapper : getOrderTabData().getBusinessGroupMappers()){
				// Each mapper that points to this business and has a branch id gets its own image
				// load and FullMenuLoader run; a business mapped to two branches is loaded twice.
				if(result.getId().equals(groupMapper.getBusinessId()) && groupMapper.getBranchId() != null)
				{
					if(MediaBackend.isBranchDrawableLocalExist(groupMapper.getBranchId())){
						new Thread(new Runnable() {
							@Override
							public void run() {
								// result and groupMapper are final so the anonymous thread can
								// capture them.
								result.setDrawable(MediaBackend.GetBranchDrawableLocal(groupMapper.getBranchId(), groupMapper.getBusinessId()));
							}
						}).start();
					}else {
						new LoadImageForBusiness().executeOnExecutor(AppWrapper.getAppWrapper().getFixedThreadPool(), groupMapper.getBranchId(), groupMapper.getBusinessId());
					}
					new FullMenuLoader().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), result.getId());
				}
			}
		}
	}

	class LoadBusinesses extends AsyncTask<Void, Void, List<BusinessGroupMapper>> {
		@Override
		protected List<BusinessGroupMapper> doInBackground(Void... params) {
			android.os.Process.setThreadPriority(9);
			try {
				// Cached mappers are reused if non-empty; otherwise they are fetched with
				// Tools.getBusinessId(), not the constructor's businessId.
				return getOrderTabData().getBusinessGroupMappers()!=null && getOrderTabData().getBusinessGroupMappers().size() > 0 ? getOrderTabData().getBusinessGroupMappers() :
						BusinessGroupBackend.getBusinessGroupMappersForBusinessId(Tools.getBusinessId());
			} catch (ServerException e) {
				e.printStackTrace();
			} catch (UserSessionNotValidException e) {
				UserSessionNotValidException.Handle(homeActivity);
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<BusinessGroupMapper> result) {
			super.onPostExecute(result);
			// A non-empty list turns on multi-business mode and loads each mapped business; a null
			// or empty list, including after an error, loads the full menu for the constructor's
			// business id instead.
			if(result != null && result.size() > 0){
				AppWrapper.getAppWrapper().setMultiBusiness(true);
				getOrderTabData().setBusinessGroupMappers(result);
				for (final BusinessGroupMapper groupMapper : result)
					new LoadBusiness().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), groupMapper.getBusinessId());
			}else{
				AppWrapper.getAppWrapper().setMultiBusiness(false);
				new FullMenuLoader().executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool(), businessId);
			}
		}
	}

}
