package com.evdeto.provider;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AppCompatActivity;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.BaseActivityAnalytics;
import com.evdeto.apptools.Tools;
import com.evdeto.backend.MediaBackend;
import com.evdeto.backend.UserBackend;
import com.evdeto.data.DataRunnable;
import com.evdeto.data.ProviderData;
import com.evdeto.exception.ExceptionRunnable;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.DateStruct;
import com.evdeto.model.PushNotificationIdentifier;
import com.evdeto.model.User;
import com.evdeto.model.UserBranchNotifier;
import com.evdeto.model.UserPreferences;
import com.evdeto.model.UserPushNotificationAcceptReport;
import com.evdeto.model.payments.ApproveNewUserCodeResponse;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

/**
 * User provider, fetch user data represent it in the cache and saving it to the backend
 * 
 */
public class UserProvider {
	/** Provider instance */
	static UserProvider instance = null;

	/** User in the app */
	private ProviderData<User> mUser = null;

	/**
	 * Get provider instance
	 * 
	 * @return provider instance
	 */
	public static UserProvider getInstance() {
		// The provider is created on the first call and reused afterwards, so every screen shares
		// one provider and its cached user.
		if (instance == null) {
			instance = new UserProvider();
		}
		return instance;
	}

	/** Private constructor */
	private UserProvider() {
	}


	/**
	 * Approve a code the new user got
	 *
	 * @param phoneNumber phone number of the user
	 * @param code code to approve
	 * @return UserId of the user we approved
	 * @exception ServerException For seriours error in the backend
	 * @exception UserSessionNotValidException Session not valid
	 */
	private synchronized ProviderData<String> approveNewUsersCode(String phoneNumber, String code) throws ServerException, UserSessionNotValidException {
		// Approve code
		ProviderData<String> userId = new ProviderData<String>(UserBackend.approveNewUsersCode(phoneNumber, code));

		return userId;
	}

	/**
	 * Approve a code the new user got
	 *
	 * @param caller activity we are caled from, will be used to represent cache to the activity. Can be null if for exmaple it's a service
	 * @param runnable this runnable gets the approved user id, null on server error
	 * @param phoneNumber phone number of the user
	 * @param code code to approve
	 */
	public synchronized void approveNewUsersCode(final BaseActivityAnalytics caller, final DataRunnable<String> runnable, final String phoneNumber, final String code) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);

				try {
					// Approve code
					ProviderData<String> userId = approveNewUsersCode(phoneNumber, code);
					// Set to the runnable and run on the UI thread
					if ((caller != null) && (runnable != null)) {
						// The data is set on the worker thread before posting, and the UI thread
						// reads it when the runnable runs. When either caller or runnable is null,
						// the result is dropped without notice.
						runnable.setData(userId.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					Tools.Log(e);
					if ((caller != null) && (runnable != null)) {
						// On a server error the same data runnable is posted with null instead of
						// going to an exception runnable, so null is its only sign of failure.
						runnable.setData(null);
						caller.runOnUiThread(runnable);
					}
				} catch (UserSessionNotValidException e) {
					// A session failure posts neither runnable. The caller is handed to the
					// session handler as it is, even when it is null.
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		// The public method is synchronized, but that lock covers only creating and starting this
		// thread. The backend call runs later, inside the private synchronized helper, which locks
		// the same singleton. It therefore waits behind any other synchronized helper call that is
		// in progress.
		new Thread(r).start();
	}

	/**
	 * Add a new user to the backend
	 *
	 * @return true if the user was added
	 * @exception ServerException For seriours error in the backend
	 * @exception UserSessionNotValidException Session not valid
	 */
	private synchronized ProviderData<Boolean> addNewUser(String number, String macAddress,
	String appName) throws ServerException, UserSessionNotValidException {
		// The platform string sent to the backend is always "Android".
		return new ProviderData<>(UserBackend.addNewUser(number, macAddress, "Android", appName));
	}
	
	/**
	 * Add new user without name or email or birthday
	 * 
	 * @param caller Activity that called
	 * @param number Phone tumber
	 */
	public void addNewUser(final BaseActivityAnalytics caller, final DataRunnable<Boolean> runnable, final String number) {
		// Run
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				// The MAC address is written to preferences before the backend call, so it stays
				// stored even when adding the user throws.
				try {
					// Get macAddress
					String macAddress = Tools.getMacAddress();
					// The app name comes from a string resource, so each white-label build reports
					// its own name to the backend.
					String appName = AppWrapper.getAppWrapper().getResources().getString(R.string.app_name_to_new_user);
					// Save mac address
					AppPreferences.setString(AppWrapper.getAppWrapper(), R.string.pref_user_macaddress, macAddress);
					// Add new user
					ProviderData<Boolean> res = addNewUser(number, macAddress, appName);
					// Represent
					if ((caller != null) && (runnable != null)) {
						runnable.setData(res.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					Tools.Log(e);
					if ((caller != null) && (runnable != null)) {
						runnable.setData(null);
						caller.runOnUiThread(runnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		// Each call starts a new thread that first sets its own priority to 9 on the Android
		// scale, where 0 is the default and larger numbers get less CPU, so the UI thread is
		// favoured. No reference to the thread is kept, so it cannot be joined or cancelled, and
		// the public method returns before the backend call begins.
		new Thread(r).start();
	}

	/**
	 * Add a new user with full information to the backend
	 *
	 * @param user the information for the new user
	 * @exception ServerException For seriours error in the backend
	 * @exception UserSessionNotValidException Session not valid
	 */
	private synchronized ProviderData<Boolean> addNewUser(User user) throws ServerException, UserSessionNotValidException {
		ProviderData<Boolean> ret = new ProviderData<>(UserBackend.addNewUser(user));// Add a new user
		return ret;
	}

	/**
	 * Add a new user with full information to the backend
	 *
	 * @param caller Activity that called
	 * @param runnable this runnable gets the result, null on server error
	 * @param user the information for the new user
	 */
	public void addNewUser(final BaseActivityAnalytics caller, final DataRunnable<Boolean> runnable, final User user) {
		// Run
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);

				// The order is the same as in the number-only variant: the MAC address is saved
				// first and survives a failed add.
				try {
					// Get macAddress
					String macAddress = Tools.getMacAddress();
					// Save mac address
					AppPreferences.setString(AppWrapper.getAppWrapper(), R.string.pref_user_macaddress, macAddress);
					// Add new user
					ProviderData<Boolean> res = addNewUser(user);
					// Represent
					if ((caller != null) && (runnable != null)) {
						runnable.setData(res.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					Tools.Log(e);
					if ((caller != null) && (runnable != null)) {
						runnable.setData(null);
						caller.runOnUiThread(runnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Update preferedLanguage for the user
	 *
	 * @param preferedLanguage Prefered language
	 * @param userId User ID we need to save preferedLanguage for
	 * @param businessId it's the id of the branch user is active in
	 * @exception ServerException For seriours error in the backend
	 * @exception UserSessionNotValidException Session not valid
	 */
	private synchronized void savePreferedLanguageForUser(String preferedLanguage, String userId, String businessId) throws ServerException, UserSessionNotValidException {
		// This call returns nothing, so the public wrapper has no result to post and reports only
		// failures.
		UserBackend.savePreferedLanguageForUser(preferedLanguage, userId, businessId);
	}

	/**
	 * Update preferedLanguage for the user
	 *
	 * @param caller activity we are caled from, will be used to represent cache to the activity. Can be null if for exmaple it's a service
	 * @param preferedLanguage Prefered language
	 * @param userId User ID we need to save preferedLanguage for
	 * @param businessId it's the id of the branch user is active in
	 * @param exceptionRunnable Represent exception
	 */
	public void savePreferedLanguageForUser(final AppCompatActivity caller, final String preferedLanguage, final String userId, final String businessId, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				// Success is silent. Only a server error reaches the caller, through
				// exceptionRunnable, and only when both caller and exceptionRunnable are non-null.
				try {
					// Save preferred language
					savePreferedLanguageForUser(preferedLanguage, userId, businessId);
				} catch (ServerException e) {
					Tools.Log(e);
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Get Minimum version for the white label app
	 *
	 * @param version Current app version
	 * @param userId User Id
	 * @param phoneType Phone Type
	 * @param businessId it's the id of the branch user is active in
	 * @exception ServerException For seriours error in the backend
	 * @exception UserSessionNotValidException Session not valid
	 */
	private synchronized ProviderData<String> checkMinimumVersionForWhiteLabel(String version, String userId, String phoneType, String businessId) throws ServerException, UserSessionNotValidException {
		// No comparison with the current version happens here; the returned string is passed
		// straight to the runnable.
		ProviderData<String> minimumVersion =  new ProviderData<String>(UserBackend.checkMinimumVersionForWhiteLabel(version, userId, phoneType, businessId));
		
		return minimumVersion;
	}	
	
	/**
	 * Get Minimum version for the white label app
	 *
	 * @param caller activity we are caled from, will be used to represent cache to the activity. Can be null if for exmaple it's a service
	 * @param runnable this runnable contains data to represent to the caller
	 * @param version Current app version
	 * @param userId User Id
	 * @param phoneType Phone Type
	 * @param businessId it's the id of the branch user is active in
	 * @param exceptionRunnable Represent exception
	 */
	public void checkMinimumVersionForWhiteLabel(final AppCompatActivity caller, final DataRunnable<String> runnable, final String version, final String userId, final String phoneType, final String businessId, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				try {
					// Check minimum version
					ProviderData<String> minVersion = checkMinimumVersionForWhiteLabel(version, userId, phoneType, businessId);
					// Results go to runnable and server errors go to exceptionRunnable. With a
					// null caller, neither is posted.
					if ((runnable != null) && (caller != null)) {
						runnable.setData(minVersion.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}	
	
	
	/**
	 * Update user location
	 *
	 * @param latitude
	 * @param longitude
	 * @exception ServerException For seriours error in the backend
	 * @exception UserSessionNotValidException Session not valid
	 */
	private synchronized void updateUserLocation(double latitude, double longitude) throws ServerException, UserSessionNotValidException {
		// The user and business ids are read from Tools when the worker runs, not when the public
		// method was called.
		UserBackend.updateUserLocation(Tools.getBusinessId(), Tools.getUserId(), latitude, longitude);
	}

	/**
	 * Update user location
	 *
	 * @param caller activity we are caled from, will be used to represent cache to the activity. Can be null if for exmaple it's a service
	 * @param latitude
	 * @param longitude
	 * @param exceptionRunnable Represent exception
	 */
	public void updateUserLocation(final AppCompatActivity caller, final double latitude, final double longitude, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				// As with the language update, nothing is posted on success; only a server error
				// is reported.
				try {
					// Update user location
					updateUserLocation(latitude, longitude);
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Load user
	 *
	 * @exception ServerException For seriours error in the backend
	 * @exception UserSessionNotValidException Session not valid
	 */
	private synchronized ProviderData<User> loadUser() throws ServerException, UserSessionNotValidException {
		// Every load replaces the cached user, and this is the only assignment to mUser in the
		// provider. A failed load throws before the assignment, so the previous value stays in
		// place.
		mUser = new ProviderData<User>(UserBackend.getUser(Tools.getUserId()));
		return mUser;
	}

	/**
	 * Load user
	 *
	 * @param caller activity we are caled from, will be used to represent cache to the activity. Can be null if for exmaple it's a service
	 * @param runnable this runnable contains data to represent to the caller
	 */
	public void loadUser(final AppCompatActivity caller, final DataRunnable<User> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				try {
					// Load user
					ProviderData<User> user = loadUser();
					// Represent user
					if (runnable != null && caller != null) {
						runnable.setData(user.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Load user user preferences
	 *
	 * @param userId
	 * @param businessId
	 * @exception ServerException For seriours error in the backend
	 * @exception UserSessionNotValidException Session not valid
	 */
	private synchronized ProviderData<UserPreferences> loadPrefernces(String userId, String businessId) throws ServerException, UserSessionNotValidException {
		// The preferences are returned but not cached, unlike the user in loadUser.
		return new ProviderData<UserPreferences>(UserBackend.getPrefernces(userId, businessId));
	}

	/**
	 * Load user user preferences
	 *
	 * @param caller activity we are caled from, will be used to represent cache to the activity. Can be null if for exmaple it's a service
	 * @param runnable this runnable contains data to represent to the caller
	 */
	public void loadPrefernces(final AppCompatActivity caller, final DataRunnable<UserPreferences> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				try {
					// Load preferences
					ProviderData<UserPreferences> user = loadPrefernces(Tools.getUserId(), Tools.getBusinessId());
					// Represent preferences
					if (runnable != null && caller != null) {
						runnable.setData(user.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Update user preferences
	 *
	 * @param preferences
	 * @exception ServerException For seriours error in the backend
	 * @exception UserSessionNotValidException Session not valid
	 */
	private synchronized ProviderData<Boolean> updatePrefernces(UserPreferences preferences) throws ServerException, UserSessionNotValidException {
		return new ProviderData<Boolean>(UserBackend.updatePrefernces(preferences));
	}

	/**
	 * Update user preferences
	 *
	 * @param caller activity we are caled from, will be used to represent cache to the activity. Can be null if for exmaple it's a service
	 * @param runnable this runnable contains data to represent to the caller
	 */
	public void updatePrefernces(final AppCompatActivity caller, final DataRunnable<Boolean> runnable, final UserPreferences preferences, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				// The Boolean returned by the backend is passed to the runnable unchanged.
				try {
					// Update preferences
					ProviderData<Boolean> user = updatePrefernces(preferences);
					// Represent result
					if (runnable != null && caller != null) {
						runnable.setData(user.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Update user
	 *
	 * @param userId
	 * @param userName
	 * @param userEmail
	 * @param userBirthday
	 * @param businessId
	 * @exception ServerException For seriours error in the backend
	 * @exception UserSessionNotValidException Session not valid
	 */
	private synchronized ProviderData<Boolean> updateUser(String userId, String userName, String userEmail, String userBirthday, String businessId) throws ServerException, UserSessionNotValidException {
		ProviderData<Boolean> updateRetValue = new ProviderData<>(UserBackend.updateUser(userId, userName, userEmail, userBirthday, businessId));
		return updateRetValue;
	}

	/**
	 * Update user
	 *
	 * @param user
	 * @exception ServerException For seriours error in the backend
	 * @exception UserSessionNotValidException Session not valid
	 */
	private synchronized ProviderData<Boolean> updateUser(User user) throws ServerException, UserSessionNotValidException {
		ProviderData<Boolean> updateRetValue = new ProviderData<>(UserBackend.updateUser(user));
		return updateRetValue;
	}

	/**
	 * Update user profile
	 *
	 * @param caller activity we are caled from, will be used to represent cache to the activity. Can be null if for exmaple it's a service
	 * @param userId
	 * @param userName
	 * @param userEmail
	 * @param userBirthday
	 * @param businessId
	 * @param runnable this runnable contains data to represent to the caller
	 */
	public void updateUser(final AppCompatActivity caller, final DataRunnable<Boolean> runnable, final String userId, final String userName, final String userEmail, final String userBirthday, final String businessId, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				try {
					// Update user
					ProviderData<Boolean> updateUser = updateUser(userId, userName, userEmail, userBirthday, businessId);
					// Represent result
					if (runnable != null && caller != null) {
						runnable.setData(updateUser.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Update user profile
	 *
	 * @param caller activity we are caled from, will be used to represent cache to the activity. Can be null if for exmaple it's a service
	 * @param userId
	 * @param userName
	 * @param userEmail
	 * @param userBirthday
	 * @param businessId
	 * @param runnable this runnable contains data to represent to the caller
	 */
	public void updateUserObj(final AppCompatActivity caller, final DataRunnable<Boolean> runnable, final String userId, final String userName, final String userEmail, final String userBirthday, final String businessId, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				// This goes through the same field-by-field update as updateUser with separate
				// fields; the User-object overload is not called here.
				try {
					// Save result
					ProviderData<Boolean> updateUser = updateUser(userId, userName, userEmail, userBirthday, businessId);
					// Represent result
					if (runnable != null && caller != null) {
						runnable.setData(updateUser.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Update user
	 *
	 * @param caller activity we are caled from, will be used to represent cache to the activity. Can be null if for exmaple it's a service
	 * @param user
	 * @param runnable this runnable contains data to represent to the caller
	 */
	public void updateUser(final AppCompatActivity caller, final DataRunnable<Boolean> runnable, final User user, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				// This overload sends the whole User object rather than separate fields.
				try {
					// Save result
					ProviderData<Boolean> updateUser = updateUser(user);
					// Represent result
					if (runnable != null && caller != null) {
						runnable.setData(updateUser.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Get user push notification settings
	 *
	 * @param userId User ID
	 * @param businessId Business ID
	 * @throws ServerException
	 * @throws UserSessionNotValidException
	 */
	private synchronized ProviderData<PushNotificationIdentifier> getUserPushNotificationSettings(String userId,
	String businessId) throws ServerException, UserSessionNotValidException {
		ProviderData<PushNotificationIdentifier> pushSettings = new ProviderData<PushNotificationIdentifier>(UserBackend.getUserPushNotificationSettings(userId, businessId));
		return pushSettings;
	}

	/**
	 * Get user push notification settings
	 *
	 * @param caller activity we are caled from, will be used to represent cache to the activity. Can be null if for exmaple it's a service
	 * @param runnable this runnable contains data to represent to the caller
	 * @param businessId Currenmt businessId
	 * @param userId Current userId
	 * @param exceptionRunnable accept runnables with ServerException
	 */
	public void getUserPushNotificationSettings(final AppCompatActivity caller, final DataRunnable<PushNotificationIdentifier> runnable, final String userId, final String businessId, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				// The ids come from the caller's arguments, whereas the birthday and
				// registration-day lookups read them from Tools.
				try {
					// Save result
					ProviderData<PushNotificationIdentifier> pushSettings = getUserPushNotificationSettings(userId, businessId);
					// Represent result
					if (runnable != null && caller != null) {
						runnable.setData(pushSettings.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Add register to the push notification user information on this device
	 *
	 * @param pni Push notification object
	 * @throws ServerException
	 * @throws UserSessionNotValidException
	 */
	private ProviderData<Boolean> addUserPushNotificationIdentifier(PushNotificationIdentifier pni) throws ServerException, UserSessionNotValidException {
		// Unlike the other private helpers, this one is not synchronized, so its backend call can
		// run at the same time as calls made through them.
		return new ProviderData<Boolean>(UserBackend.addUserPushNotificationIdentifier(pni));
	}

	/**
	 * Add register to the push notification user information on this device
	 *
	 * @param pni Push notification object
	 * @param caller caller activity
	 * @param runnable accept runnables with the result
	 * @param exceptionRunnable accept runnables with ServerException
	 */
	public void addUserPushNotificationIdentifier(final AppCompatActivity caller, final DataRunnable<Boolean> runnable, final PushNotificationIdentifier pni, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				try {
					// Save result
					ProviderData<Boolean> pushSettings = addUserPushNotificationIdentifier(pni);
					// Represent result
					if (runnable != null && caller != null) {
						runnable.setData(pushSettings.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Update user branch notifier.
	 *
	 * @param userBranchNotifier User and Branch biject
	 * @throws ServerException
	 * @throws UserSessionNotValidException
	 */
	private synchronized ProviderData<Boolean> updateUserBranchNotifier(UserBranchNotifier userBranchNotifier) throws ServerException, UserSessionNotValidException {
		return new ProviderData<Boolean>(UserBackend.updateUserBranchNotifier(userBranchNotifier));
	}

	/**
	 * Update user branch notifier.
	 *
	 * @param userBranchNotifier User and Branch biject
	 * @param caller caller activity
	 * @param runnable Represent the result if update succesed
	 * @param exceptionRunnable accept runnables with ServerException
	 */
	public void updateUserBranchNotifier(final AppCompatActivity caller, final DataRunnable<Boolean> runnable, final UserBranchNotifier userBranchNotifier, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				try {
					// Save result
					ProviderData<Boolean> ret = updateUserBranchNotifier(userBranchNotifier);
					// Represent result
					if (runnable != null && caller != null) {
						runnable.setData(ret.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Get the number of user visits in the business Id we config
	 *
	 * @throws ServerException
	 * @throws UserSessionNotValidException
	 */
	private synchronized ProviderData<Integer> getNumberOfVisits() throws ServerException, UserSessionNotValidException {
		// Visits are counted for the user and business currently held by Tools.
		return new ProviderData<Integer>(UserBackend.getNumberOfVisits(Tools.getUserId(), Tools.getBusinessId()));
	}
	
	/**
	 * Get the number of user visits in the business Id we config
	 *
	 * @param caller caller activity
	 * @param runnable accept runnables with the number of visits
	 * @param exceptionRunnable accept runnables with ServerException
	 */
	public void getNumberOfVisits(final AppCompatActivity caller, final DataRunnable<Integer> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				try {
					// Save result
					ProviderData<Integer> ret = getNumberOfVisits();
					// Represent result
					if (runnable != null && caller != null) {
						runnable.setData(ret.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Get user profile image
	 * 
	 * @throws ServerException
	 * @throws UserSessionNotValidException
	 */
	private synchronized ProviderData<Drawable> getUserProfileImage() throws ServerException, UserSessionNotValidException {
		// The profile picture request takes no user or business id.
		return new ProviderData<Drawable>(MediaBackend.getProfilePicture());
	}
	
	/**
	 * Get user profile image
	 *
	 * @param caller caller activity
	 * @param runnable accept runnables with the profile image
	 * @param exceptionRunnable accept runnables with ServerException
	 */
	public void getUserProfileImage(final AppCompatActivity caller, final DataRunnable<Drawable> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				try {
					// Save result
					ProviderData<Drawable> ret = getUserProfileImage();
					// Represent result
					if (runnable != null && caller != null) {
						runnable.setData(ret.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Save user profile image
	 *
	 * @param bitmap Image
	 */
	public void saveUserProfileImage(final Bitmap bitmap) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
					// Save image
					MediaBackend.saveProfileImageToFile(bitmap);
			}
		};
		// There is no caller, no callback and no exception handling. The image is saved on the
		// worker thread, and nothing reports whether that succeeded.
		new Thread(r).start();
	}

	/**
	 * Get user birthday
	 *
	 * @param userId User ID
	 * @param businessId Business ID
	 * @throws ServerException
	 * @throws UserSessionNotValidException
	 */
	private synchronized ProviderData<DateStruct> getUserBirthday(String userId, String businessId) throws ServerException,
	UserSessionNotValidException {
		return new ProviderData<>(UserBackend.getUserBirthday(userId, businessId));
	}
	
	/**
	 * Get user birthday
	 * 
	 * @param caller caller activity
	 * @param runnable accept runnables with the birthday
	 * @param exceptionRunnable accept runnables with ServerException
	 */
	public void getUserBirthday(final AppCompatActivity caller, final DataRunnable<DateStruct> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				// The birthday is fetched for the ids held in Tools at the time the worker runs.
				try {
					// Save result
					ProviderData<DateStruct> ret = getUserBirthday(Tools.getUserId(), Tools.getBusinessId());
					// Represent result
					if (runnable != null && caller != null) {
						runnable.setData(ret.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Save user birthday
	 *
	 * @param userId User ID
	 * @param businessId Business ID
	 * @param date Birthday date
	 * @throws ServerException
	 * @throws UserSessionNotValidException
	 */
	private synchronized void saveUserBirthday(String userId, String businessId, DateStruct date) throws ServerException, UserSessionNotValidException {
		UserBackend.saveBirthDateForUser(userId, businessId, date);
	}
	
	/**
	 * Save user birthday
	 *
	 * @param caller caller activity
	 * @param date date to save
	 * @param exceptionRunnable accept runnables with ServerException
	 */
	public void saveUserBirthday(final AppCompatActivity caller, final DateStruct date, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				// The ids are taken from Tools on the worker thread. Success posts nothing; only a
				// server error reaches exceptionRunnable.
				try {
					// Save result
					saveUserBirthday(Tools.getUserId(), Tools.getBusinessId(), date);
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Get registration day
	 *
	 * @param userId User ID
	 * @param businessId Business ID
	 * @throws ServerException
	 * @throws UserSessionNotValidException
	 */
	private synchronized ProviderData<DateStruct> getRegistrationDay(String userId, String businessId) throws ServerException, UserSessionNotValidException {
		return new ProviderData<>(UserBackend.getRegistrationDay(userId, businessId));
	}
	
	/**
	 * Get registration day
	 *
	 * @param caller caller activity
	 * @param runnable accept runnables with the registration day
	 * @param exceptionRunnable accept runnables with ServerException
	 */
	public void getRegistrationDay(final AppCompatActivity caller, final DataRunnable<DateStruct> runnable, final ExceptionRunnable<ServerException> exceptionRunnable) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);
				// The registration day is fetched the same way, for the ids held in Tools when the
				// worker runs.
				try {
					// Save result
					ProviderData<DateStruct> ret = getRegistrationDay(Tools.getUserId(), Tools.getBusinessId());
					// Represent result
					if (runnable != null && caller != null) {
						runnable.setData(ret.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					e.printStackTrace();
					if ((caller != null) && (exceptionRunnable != null)) {
						exceptionRunnable.setException(e);
						caller.runOnUiThread(exceptionRunnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}
	
	/**
	 * Approve a code the new user got, with the full response
	 *
	 * @param phone phone number of the user
	 * @param code code to approve
	 * @return response of the approval
	 * @exception ServerException For seriours error in the backend
	 * @exception UserSessionNotValidException Session not valid
	 */
	private synchronized ProviderData<ApproveNewUserCodeResponse> approveNewUsersCodeWithResponse(String phone, String code) throws ServerException, UserSessionNotValidException {
		// Approve code
		ProviderData<ApproveNewUserCodeResponse> userId = new ProviderData<ApproveNewUserCodeResponse>(UserBackend.approveNewUsersCodeWithResponse(code, phone , Tools.getBusinessId()));

		// The backend call takes the code before the phone number, the reverse of this method's
		// parameter order. It also adds the business id read from Tools at the moment of the call.
		return userId;
	}

	/**
	 * Approve a code the new user got, with the full response
	 *
	 * @param caller activity we are caled from, will be used to represent cache to the activity. Can be null if for exmaple it's a service
	 * @param runnable this runnable gets the response, null on server error
	 * @param phoneNumber phone number of the user
	 * @param code code to approve
	 */
	public synchronized void approveNewUsersCodeWithResponse(final BaseActivityAnalytics caller, final DataRunnable<ApproveNewUserCodeResponse> runnable, final String phoneNumber, final String code) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);

				try {
					// Approve code
					ProviderData<ApproveNewUserCodeResponse> userId = approveNewUsersCodeWithResponse(phoneNumber, code);
					// Set to the runnable and run on the UI thread
					if ((caller != null) && (runnable != null)) {
						runnable.setData(userId.getData());
						caller.runOnUiThread(runnable);
					}
				} catch (ServerException e) {
					// This is the same fallback as in approveNewUsersCode: the data runnable
					// receives null on a server error.
					Tools.Log(e);
					if ((caller != null) && (runnable != null)) {
						runnable.setData(null);
						caller.runOnUiThread(runnable);
					}
				} catch (UserSessionNotValidException e) {
					UserSessionNotValidException.Handle(caller);
				}

			}
		};
		new Thread(r).start();
	}

	/**
	 * Sends the push-notification acceptance report on a background thread; nothing is delivered
	 * back to any caller.
	 */
	public void updateUserPushNotificationAccepted(final UserPushNotificationAcceptReport report) {
		// Start thread
		Runnable r = new Runnable() {
			// Start the run
			public void run() {
				// Set thread priority
				android.os.Process.setThreadPriority(9);

				// The result is discarded. A server error and an invalid session are both only
				// logged, and the session handler is never called from here.
				try {
					// Report to backend
					new ProviderData<Boolean>(UserBackend.updateUserPushNotificationAccepted(report));
				} catch (ServerException e) {
					Tools.Log(e);
				} catch (UserSessionNotValidException e) {
					Tools.Log(e);
				}
			}
		};
		new Thread(r).start();

	}
}
