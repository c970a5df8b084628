package com.evdeto.apptools;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.evdeto.backend.UserBackend;
import com.evdeto.design.RoundDrawableLayoutListener;
import com.evdeto.enums.MainActivityTabs;
import com.evdeto.exception.BranchLocationNullException;
import com.evdeto.model.Branch;
import com.evdeto.model.BusinessAppConfiguration;
import com.evdeto.model.Charity;
import com.evdeto.model.OpenChargeCardInstance;
import com.evdeto.model.Price;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;
import com.google.android.gms.maps.GoogleMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the whole app: logging, the current user and business, language,
 * card amounts and currency, branch distances, dialogs and bitmaps.
 */
public class Tools {

	private static final String TAG = "Tools";
	private static final String LOADING_TAG = "Tools.loading";
	/**
	 * Preference holding the id of the order last saved to the server and not yet paid.
	 */
	private static final String LATEST_ORDER_ID_KEY = "latest_order_id";
	/**
	 * Signs of the currency codes that Price.getCurrency() carries: 0 shekel, 1 dollar, 2 euro,
	 * 3 pound.
	 */
	private static final String[] CURRENCY_SIGNS = { "\u20aa", "$", "\u20ac", "\u00a3" };

	// ---------------------------------------------------------------- logging

	public static void Log(String tag, String msg) {
		android.util.Log.d(tag == null ? TAG : tag, String.valueOf(msg));
	}

	public static void Log(String tag, String msg, Object source) {
		Log(tag, msg + " [" + source + "]");
	}

	public static void Log(Throwable e) {
		android.util.Log.e(TAG, String.valueOf(e), e);
	}

	/**
	 * Logs at info level so these lines stand out from the debug log.
	 */
	public static void SpecialLog(String tag, String msg) {
		android.util.Log.i(tag == null ? TAG : tag, String.valueOf(msg));
	}

	// ---------------------------------------------------------------- ids and settings

	/**
	 * Host and port of the business server, set with -Dserver.address=host:port; this machine by default.
	 */
	public static String getServerAddress() {
		return System.getProperty("server.address", "127.0.0.1:8080");
	}

	/**
	 * The business this build belongs to (string resource business_id).
	 */
	public static String getBusinessId() {
		return AppWrapper.getAppWrapper().getString(R.string.business_id);
	}

	/**
	 * The business chosen for ordering when the app serves several businesses, otherwise this
	 * build's business.
	 */
	public static String getBusinessIdToOrder() {
		AppWrapper app = AppWrapper.getAppWrapper();
		if (app.getMultiBusiness() && app.getOrderTabData() != null
				&& app.getOrderTabData().getSelectedBusiness() != null
				&& !isStringEmpty(app.getOrderTabData().getSelectedBusiness().getId())) {
			return app.getOrderTabData().getSelectedBusiness().getId();
		}
		return getBusinessId();
	}

	/**
	 * The id saved at login (pref_user_id); null before registration.
	 */
	public static String getUserId() {
		return AppPreferences.getString(AppWrapper.getAppWrapper(), R.string.pref_user_id);
	}

	public static boolean isStringEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * The device identifier the server knows the user by: the saved one, else the Android id,
	 * else a random one, saved for next time.
	 */
	public static String getMacAddress() {
		AppWrapper app = AppWrapper.getAppWrapper();
		String mac = AppPreferences.getString(app, R.string.pref_user_macaddress);
		if (isStringEmpty(mac)) {
			mac = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (isStringEmpty(mac)) {
				mac = UUID.randomUUID().toString();
			}
			AppPreferences.setString(app, R.string.pref_user_macaddress, mac);
		}
		return mac;
	}

	public static String getLatestOrderId() {
		return AppPreferences.getString(AppWrapper.getAppWrapper(), LATEST_ORDER_ID_KEY);
	}

	public static void setLatestOrderId(String orderId) {
		AppPreferences.setString(AppWrapper.getAppWrapper(), LATEST_ORDER_ID_KEY, orderId);
	}

	public static void cleanLatestOrderId() {
		AppPreferences.removeKey(AppWrapper.getAppWrapper(), LATEST_ORDER_ID_KEY);
	}

	/**
	 * Index of the tab the tabs screen returns to (server configuration, else R.integer.default_tab).
	 */
	public static int getDefaultTab() {
		return AppWrapper.getAppWrapper().getBusinessAppConfiguration().getIndexOfTabToOpen();
	}

	/**
	 * The footer tab the old main screen opens on: the configured index when it names a tab that
	 * exists, else the card tab.
	 */
	public static MainActivityTabs getDefaultETab() {
		BusinessAppConfiguration conf = AppWrapper.getAppWrapper().getBusinessAppConfiguration();
		int index = getDefaultTab();
		for (MainActivityTabs tab : MainActivityTabs.values()) {
			if (tab.getValue() == index && tab != MainActivityTabs.MAX_TAB
					&& (tab != MainActivityTabs.POS_TAB || conf.getCheckForPendingPurchaseEvents())) {
				return tab;
			}
		}
		return MainActivityTabs.CARD_TAB;
	}

	/**
	 * Payment type used when the server names none.
	 */
	public static String getDefaultPaymentType() {
		return "zooz";
	}

	public static void logUserToCrashlytics(Context context) {
		Crashlytics.setUserIdentifier(getUserId());
		Crashlytics.setUserName(AppPreferences.getString(context, R.string.pref_user_name));
		Crashlytics.setUserEmail(AppPreferences.getString(context, R.string.pref_user_email));
	}

	// ---------------------------------------------------------------- language

	/**
	 * Language code of a LanguageType value: 0 Hebrew, 1 English, 2 German; "" for any other.
	 */
	public static String getLang(int lang) {
		switch (lang) {
		case 0:
			return "iw";
		case 1:
			return "en";
		case 2:
			return "de";
		default:
			return "";
		}
	}

	/**
	 * The saved language (pref_user_langaugh), or R.integer.default_language when none is saved.
	 */
	public static int getLanguageInteger() {
		AppWrapper app = AppWrapper.getAppWrapper();
		int lang = AppPreferences.getInteger(app, R.string.pref_user_langaugh);
		return lang == -1 ? app.getResources().getInteger(R.integer.default_language) : lang;
	}

	/**
	 * Applies the saved language to the context's and the application's resources without
	 * restarting anything; views inflated afterwards use it. An activity whose window is already
	 * shown also takes the language's layout direction (a new window takes it from the resources).
	 */
	public static void setLanguageNoReset(Context context) {
		String lang = getLang(getLanguageInteger());
		if (isStringEmpty(lang)) {
			return;
		}
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		applyLocale(context.getResources(), locale);
		applyLocale(AppWrapper.getAppWrapper().getResources(), locale);
		View decor = context instanceof Activity ? ((Activity) context).getWindow().peekDecorView() : null;
		if (decor != null) {
			decor.setLayoutDirection(context.getResources().getConfiguration().getLayoutDirection());
		}
	}

	@SuppressWarnings("deprecation")
	private static void applyLocale(Resources res, Locale locale) {
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(locale);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * True when the first letter of the text is written left to right; a text without letters
	 * follows the app language (Hebrew is right to left).
	 */
	public static boolean isLTRLanguage(String text) {
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				byte dir = Character.getDirectionality(text.charAt(i));
				if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
					return false;
				}
				if (dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
					return true;
				}
			}
		}
		return getLanguageInteger() != 0;
	}

	/**
	 * Fills the string resource (one %s) with the date: its time when it is today, else the day.
	 */
	public static String generateDestinationDateString(Context context, Date date, int stringResId) {
		if (date == null) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
		String formatted = new SimpleDateFormat(today ? "HH:mm" : "dd/MM/yyyy", Locale.getDefault()).format(date);
		return String.format(context.getResources().getString(stringResId), formatted);
	}

	// ---------------------------------------------------------------- card and currency

	public static String getCurrency(int currency) {
		return currency >= 0 && currency < CURRENCY_SIGNS.length ? CURRENCY_SIGNS[currency] : CURRENCY_SIGNS[0];
	}

	/**
	 * The currency of the user's loaded card, or the shekel sign before a card is loaded.
	 */
	public static String getCurrency() {
		AppWrapper app = AppWrapper.getAppWrapper();
		OpenChargeCardInstance card = app == null ? null : app.getGeneralAppData().getOpenChargeCardInstance();
		Price price = card == null || card.getChargeCard() == null ? null : card.getChargeCard().getPrice();
		return getCurrency(price == null ? 0 : price.getCurrency());
	}

	/**
	 * The card's currency; a null card gives the app's currency (see getCurrency()).
	 */
	public static String getCurrency(OpenChargeCardInstance card) {
		if (card == null || card.getChargeCard() == null || card.getChargeCard().getPrice() == null) {
			return getCurrency();
		}
		return getCurrency(card.getChargeCard().getPrice().getCurrency());
	}

	public static String getCurrency(Price price) {
		return price == null ? getCurrency() : getCurrency(price.getCurrency());
	}

	/**
	 * Loaded minus used amount; 0 for no card.
	 */
	public static Double getLeftAmountFromCard(OpenChargeCardInstance card) {
		if (card == null) {
			return 0d;
		}
		double loaded = card.getLoadedAmount() == null ? 0d : card.getLoadedAmount();
		double used = card.getUsedAmount() == null ? 0d : card.getUsedAmount();
		return loaded - used;
	}

	/**
	 * "Pay X, get Y" (R.string.buy_credit_text) for one load of the card (its price and card amount); "" without a card.
	 */
	public static String getBuyCreditTextFromCard(OpenChargeCardInstance card) {
		if (card == null || card.getChargeCard() == null || card.getChargeCard().getPrice() == null
				|| card.getChargeCard().getCardAmount() == null) {
			return "";
		}
		return buyCreditText(card, card.getChargeCard().getPrice().getAmount(), card.getChargeCard().getCardAmount().getAmount());
	}

	/**
	 * "Pay X, get Y" for the load that covers requiredBalance (see calcRequiredLoadAmountFromCard).
	 */
	public static String getBuyCreditTextFromCard(OpenChargeCardInstance card, double requiredBalance) {
		Price pay = calcRequiredLoadAmountFromCard(card, requiredBalance);
		return buyCreditText(card, pay.getAmount(), pay.getAmount() / payRatio(card));
	}

	private static String buyCreditText(OpenChargeCardInstance card, double pay, double get) {
		String currency = getCurrency(card);
		return String.format(AppWrapper.getAppWrapper().getResources().getString(R.string.buy_credit_text),
				currency + String.format("%.0f", pay), currency + String.format("%.0f", get));
	}

	/**
	 * Price paid per unit of card credit (price / card amount), 1 when the card does not say.
	 */
	private static double payRatio(OpenChargeCardInstance card) {
		if (card == null || card.getChargeCard() == null || card.getChargeCard().getPrice() == null
				|| card.getChargeCard().getCardAmount() == null || card.getChargeCard().getCardAmount().getAmount() <= 0
				|| card.getChargeCard().getPrice().getAmount() <= 0) {
			return 1d;
		}
		return card.getChargeCard().getPrice().getAmount() / card.getChargeCard().getCardAmount().getAmount();
	}

	/**
	 * The payment that loads at least requiredBalance onto the card, rounded up to whole units:
	 * with price 90 for 100 credit, 17.5 missing gives a payment of 16.
	 */
	public static Price calcRequiredLoadAmountFromCard(OpenChargeCardInstance card, double requiredBalance) {
		Price price = new Price();
		price.setAmount((float) Math.ceil(requiredBalance * payRatio(card) - 0.0001));
		if (card != null && card.getChargeCard() != null && card.getChargeCard().getPrice() != null) {
			price.setCurrency(card.getChargeCard().getPrice().getCurrency());
		}
		return price;
	}

	// ---------------------------------------------------------------- branches and location

	public static Branch getBranchFromList(String branchId, List<Branch> branches) {
		if (branchId != null && branches != null) {
			for (Branch b : branches) {
				if (b != null && branchId.equals(b.getId())) {
					return b;
				}
			}
		}
		return null;
	}

	/**
	 * The branches whose id is in ids, in the order of branches.
	 */
	public static ArrayList<Branch> getBranchesFromIdList(List<Branch> branches, Collection<String> ids) {
		ArrayList<Branch> ret = new ArrayList<Branch>();
		if (branches != null && ids != null) {
			for (Branch b : branches) {
				if (b != null && ids.contains(b.getId())) {
					ret.add(b);
				}
			}
		}
		return ret;
	}

	/**
	 * The freshest last-known location of any provider, or null (also without permission).
	 */
	private static Location getLastLocation(Context context, LocationManager lm) {
		if (lm == null || (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			return null;
		}
		Location best = null;
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime())) {
					best = l;
				}
			}
		} catch (SecurityException e) {
			Log(e);
		}
		return best;
	}

	private static boolean hasLocation(Branch b) {
		return b != null && b.getLatitude() != null && b.getLongitude() != null;
	}

	private static double distance(Location location, double latitude, double longitude) {
		float[] results = new float[1];
		Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
		return results[0];
	}

	/**
	 * Fills each branch's distance in meters from location.
	 *
	 * @throws BranchLocationNullException when location is null or a branch has no coordinates
	 */
	public static void fillDistanceToBranches(Context context, List<Branch> branches, Location location)
			throws BranchLocationNullException {
		if (branches == null) {
			return;
		}
		if (location == null) {
			throw new BranchLocationNullException("fillDistanceToBranches: no location", null);
		}
		for (Branch b : branches) {
			if (!hasLocation(b)) {
				throw new BranchLocationNullException("fillDistanceToBranches: branch without location "
						+ (b == null ? null : b.getId()), null);
			}
			b.setDistanceToBranch(distance(location, b.getLatitude(), b.getLongitude()));
		}
	}

	/**
	 * Fills each charity's distance in meters from location; charities without coordinates keep
	 * none.
	 */
	public static void fillDistanceToCharity(Context context, List<Charity> charities, Location location) {
		if (charities == null || location == null) {
			return;
		}
		for (Charity c : charities) {
			if (c != null && c.getLatitude() != null && c.getLongitude() != null) {
				c.setDistanceToUser(distance(location, c.getLatitude(), c.getLongitude()));
			}
		}
	}

	/**
	 * The branch nearest to the device's last known location, with every branch's distance
	 * filled. The map is left to the caller.
	 *
	 * @throws BranchLocationNullException when there is no location or no branch with coordinates
	 */
	public static Branch getClosestBranch(Context context, GoogleMap map, LocationManager lm, List<Branch> branches)
			throws BranchLocationNullException {
		Location location = getLastLocation(context, lm);
		if (location == null) {
			throw new BranchLocationNullException("getClosestBranch: no location", null);
		}
		Branch closest = null;
		if (branches != null) {
			for (Branch b : branches) {
				if (hasLocation(b)) {
					b.setDistanceToBranch(distance(location, b.getLatitude(), b.getLongitude()));
					if (closest == null || b.getDistanceToBranch() < closest.getDistanceToBranch()) {
						closest = b;
					}
				}
			}
		}
		if (closest == null) {
			throw new BranchLocationNullException("getClosestBranch: no branch with location", null);
		}
		return closest;
	}

	/**
	 * True when location lies within the branch's ordering radius (always, without a radius or a
	 * location).
	 *
	 * @throws BranchLocationNullException when the branch is null or has no coordinates
	 */
	public static boolean isBranchIsValidToOrder(Context context, Branch branch, Location location)
			throws BranchLocationNullException {
		if (!hasLocation(branch)) {
			throw new BranchLocationNullException("isBranchIsValidToOrder: branch without location", null);
		}
		double radius = branch.getRadiusInMeters();
		if (location == null || radius <= 0) {
			return true;
		}
		return distance(location, branch.getLatitude(), branch.getLongitude()) <= radius;
	}

	public static boolean isGPSEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Sends the device's last known location to the server in the background; does nothing
	 * without a location or a registered user.
	 */
	public static void postUserLocation(Context context) {
		final Location location = getLastLocation(context,
				(LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		final String userId = getUserId();
		if (location == null || isStringEmpty(userId)) {
			return;
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					UserBackend.updateUserLocation(getBusinessId(), userId, location.getLatitude(), location.getLongitude());
				} catch (Exception e) {
					Log(e);
				}
				return null;
			}
		}.executeOnExecutor(AppWrapper.getAppWrapper().getCachedThreadPool());
	}

	// ---------------------------------------------------------------- views and bitmaps

	public static void setDimToDialog(Dialog dialog) {
		Window window = dialog.getWindow();
		if (window != null) {
			window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.dimAmount = 0.6f;
			window.setAttributes(lp);
		}
	}

	/**
	 * Puts a spinner in the middle of the view (a ViewGroup); HideLoading removes it.
	 */
	public static void ShowLoading(View view) {
		if (!(view instanceof ViewGroup) || view.findViewWithTag(LOADING_TAG) != null) {
			return;
		}
		ViewGroup group = (ViewGroup) view;
		ProgressBar progress = new ProgressBar(view.getContext());
		progress.setTag(LOADING_TAG);
		int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
		if (group instanceof RelativeLayout) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wrap, wrap);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			group.addView(progress, lp);
		} else if (group instanceof FrameLayout) {
			group.addView(progress, new FrameLayout.LayoutParams(wrap, wrap, Gravity.CENTER));
		} else {
			group.addView(progress);
		}
	}

	public static void HideLoading(View view) {
		if (view instanceof ViewGroup) {
			View progress = view.findViewWithTag(LOADING_TAG);
			if (progress != null && progress.getParent() instanceof ViewGroup) {
				((ViewGroup) progress.getParent()).removeView(progress);
			}
		}
	}

	/**
	 * A color given as "#RRGGBB", "#AARRGGBB" or without the '#'; transparent when missing or
	 * malformed.
	 */
	public static int parseColor(String color) {
		if (isStringEmpty(color)) {
			return Color.TRANSPARENT;
		}
		String c = color.trim();
		try {
			return Color.parseColor(c.startsWith("#") ? c : "#" + c);
		} catch (IllegalArgumentException e) {
			return Color.TRANSPARENT;
		}
	}

	/**
	 * A null drawable, or one without a size, gives a 1x1 transparent bitmap.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		return RoundDrawableLayoutListener.drawableToBitmap(drawable);
	}

	/**
	 * The bitmap scaled to width x height with corners of the given radius in pixels.
	 */
	public static Bitmap getRoundedCornerBitmapWithSizes(Bitmap bitmap, int radius, int width, int height) {
		Bitmap output = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect dst = new Rect(0, 0, output.getWidth(), output.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(dst), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), dst, paint);
		return output;
	}
}
