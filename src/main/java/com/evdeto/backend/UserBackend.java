/*
 * Static client for the users service, covering registration and code approval, profile,
 * preference, language, birthday and location updates, push notification settings, visit counts
 * and a minimum-version check. Each method forms a URL under the shared base, with lookup
 * parameters placed in the path as name=value pairs joined by &. It then either issues a request
 * and decodes the JSON reply, or posts a serialized model and returns the service's Boolean or
 * text answer. Some calls take the business id from Tools.getBusinessId() while others take it as
 * an argument, so only the latter let the caller choose the target business.
 */
package com.evdeto.backend;

import com.evdeto.apptools.Tools;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.model.DateStruct;
import com.evdeto.model.PushNotificationIdentifier;
import com.evdeto.model.User;
import com.evdeto.model.UserBranchNotifier;
import com.evdeto.model.UserInfo;
import com.evdeto.model.UserPreferences;
import com.evdeto.model.UserPushNotificationAcceptReport;
import com.evdeto.model.payments.ApproveNewUserCodeResponse;
import com.google.gson.Gson;

import java.util.Locale;

public class UserBackend {

    /**
     * Log tag for the registration calls, taken from the class's simple name.
     */
    private static String TAG = UserBackend.class.getSimpleName();
    private static final String userServiceBaseUrl = NetworkTools.baseUrl + "/UsersService";

    /**
     * Returns the preferences for a user that are saved in the server
     */
    public static UserPreferences getPrefernces(String userId, String businessId) throws ServerException, UserSessionNotValidException {

        // With userId u1 and businessId b2 this yields
        // .../UsersService/getPreferences/userId=u1&businessId=b2; the URL is logged before the
        // request is sent.
        String url = String.format("%s/getPreferences/userId=%s&businessId=%s", userServiceBaseUrl, userId, businessId);
        Tools.Log("getPrefernces",url);
        String json = NetworkTools.issueHttpRequest(url, true);
        return NetworkTools.Json.getObjectFromJson(json, UserPreferences.class);
    }

    /**
     * Updates the preferences of the user in the server
     */
    public static Boolean updatePrefernces(UserPreferences preferences) throws ServerException, UserSessionNotValidException {

        // The endpoint path carries no parameters; the user and business are identified only by
        // what the serialized preferences contain.
        String url = String.format("%s/updatePreferences", userServiceBaseUrl);
        Tools.Log("updatePreferences",url);
        return NetworkTools.postJsonWithBooleanResult(url, NetworkTools.Json.createJsonStringFromObject(preferences));
    }

    /**
     * Registers a new user in the server.
     */
    public static boolean addNewUser(String phoneNumber, String macAddress, String osName,
            String appName) throws ServerException, UserSessionNotValidException {

        Tools.Log(TAG, "addNewUser phoneNumber:" + phoneNumber
                + " macAddress:" + macAddress + " os:" + osName + " appName:" + appName);
        // Only these four setters are called on the new User before it is serialized.
        User user = new User();
        user.setAppName(appName);
        user.setMacAddress(macAddress);
        user.setOs(osName);
        user.setPhoneNumber(phoneNumber);

        // The business id comes from Tools.getBusinessId() rather than an argument, so
        // registration targets whichever business Tools reports.
        return NetworkTools.postJsonWithBooleanResult(userServiceBaseUrl + "/addNewUser/businessId="
                + Tools.getBusinessId(), NetworkTools.Json.createJsonStringFromObject(user));
    }

    /**
     * Overload that posts a caller-built User as given, to the same addNewUser endpoint and
     * business as the four-argument form.
     */
    public static boolean addNewUser(User user) throws ServerException, UserSessionNotValidException {

        Tools.Log(TAG, "addNewUser phoneNumber:" + user.getPhoneNumber()
                + " macAddress:" + user.getMacAddress() + " os:" + user.getOs() + " appName:" + user.getAppName());

        return NetworkTools.postJsonWithBooleanResult(userServiceBaseUrl + "/addNewUser/businessId="
                + Tools.getBusinessId(), NetworkTools.Json.createJsonStringFromObject(user));
    }

    /**
     * Sends the approval code received for the user's phone number to the server
     */
    public static String approveNewUsersCode(String phoneNumber, String code) throws ServerException, UserSessionNotValidException {
        // The code, phone number and business id ride in the path, an empty text/plain body is
        // posted, and the reply text is returned without decoding.
        String result = NetworkTools.issueHttpPostRequest(
                String.format("%s/approveNewUsersCode/code=%s&phoneNumber=%s&businessId=%s",
                        userServiceBaseUrl, code, phoneNumber, Tools.getBusinessId()), "", "text/plain");
        return result;
    }

    /**
     * Updates the location of the user in the server
     */
    public static void updateUserLocation(
            String businessId,
            String userId,
            double latitude,
            double longitude) throws ServerException, UserSessionNotValidException {

        // Locale.US fixes the decimal point for %f, so latitude 32.0853 becomes 32.085300 instead
        // of using a comma under locales such as German; with no precision given, %f prints six
        // decimals.
        String url = String.format(Locale.US, "%s/" + "updateUserLocation/businessId=%s&userId=%s&latitude=%f&longitude=%f",
                userServiceBaseUrl, businessId, userId, latitude, longitude);
        // The reply is discarded, so only a thrown exception signals failure to the caller.
        NetworkTools.issueHttpRequest(url, false);
    }

    /**
     * Returns the user from the server
     */
    public static User getUser(String userId) throws ServerException, UserSessionNotValidException {

        String url = String.format("%s/getUser/userId=%s", userServiceBaseUrl, userId);
        String json = NetworkTools.issueHttpRequest(url, true);
        User user = NetworkTools.Json.getObjectFromJson(json, User.class);
        return user;
    }

    /**
     * Updates user's private details in the server
     */
    public static boolean updateUser(String userId, String name, String email,
            String birthday, String businessId) throws ServerException, UserSessionNotValidException {

        // Only id, name, email and birthday are set on the posted User, and the target business is
        // the argument given here, not Tools.getBusinessId().
        String url = String.format("%s/updateUserForBusiness/businessId=%s", userServiceBaseUrl, businessId);
        User user = new User();
        user.setId(userId);
        user.setName(name);
        user.setEmail(email);
        user.setBirthday(birthday);
        String json = NetworkTools.Json.createJsonStringFromObject(user);
        return NetworkTools.postJsonWithBooleanResult(url, json);
    }

    public static boolean updateUser(User user) throws ServerException, UserSessionNotValidException {

        // Overload posting a whole caller-built User, with the business taken from
        // Tools.getBusinessId().
        String url = String.format("%s/updateUserForBusiness/businessId=%s", userServiceBaseUrl, Tools.getBusinessId());
        String json = NetworkTools.Json.createJsonStringFromObject(user);
        return NetworkTools.postJsonWithBooleanResult(url, json);
    }

    /**
     * Sends the user's push notification identifier to the server
     */
    public static boolean addUserPushNotificationIdentifier(
            PushNotificationIdentifier pushNotificationIdentifier)
            throws ServerException, UserSessionNotValidException {
        // Serialized with a new Gson instance rather than NetworkTools.Json, then posted to the
        // parameterless endpoint.
        Gson gson = new Gson();
        String json = gson.toJson(pushNotificationIdentifier);
        return NetworkTools.postJsonWithBooleanResult(userServiceBaseUrl + "/addUserPushNotificationIdentifier", json);
    }

    /**
     * Saving the prefered language of the user in the server
     */
    public static void savePreferedLanguageForUser(String preferedLanguage, String userId,
            String businessId) throws ServerException, UserSessionNotValidException {

        String url = String.format("%s/savePreferedLanguageForUser", userServiceBaseUrl);
        User user = new User();
        UserInfo up = new UserInfo();
        // The language travels in a UserInfo that carries business, user and language together;
        // the reply of postJson is ignored.
        up.setBusinessId(businessId);
        up.setUserId(userId);
        up.setPreferedLanguage(preferedLanguage);
        String json = NetworkTools.Json.createJsonStringFromObject(up);

        Tools.Log("savePreferedLanguageForUser", url + " " + json);
        NetworkTools.postJson(url, json);
    }

    public static String checkMinimumVersionForWhiteLabel(
            String version, String userId, String phoneType, String businessId)
            throws ServerException, UserSessionNotValidException {

        // All four values go into the path, and the raw reply text is returned undecoded, so the
        // caller must interpret it.
        String url = String.format("%s/checkMinimumVersionForWhiteLabel/version=%s&userId=%s&phoneType=%s&businessId=%s",
                userServiceBaseUrl, version, userId, phoneType, businessId);
        Tools.Log("checkMinimumVersionForWhiteLabel", url);
        String json = NetworkTools.issueHttpRequest(url, true);
        return json;
    }

    /**
     * Returns the push notification settings of the user for a specific
     * business
     */
    public static PushNotificationIdentifier getUserPushNotificationSettings(String userId, String businessId)
            throws ServerException, UserSessionNotValidException {

        // Reads the settings back as a PushNotificationIdentifier, the same type that
        // addUserPushNotificationIdentifier sends.
        String url = String.format("%s/getUserPushNotificationSettings/userId=%s&businessId=%s",
                userServiceBaseUrl, userId, businessId);
        Tools.Log("getUserPushNotificationSettings", url);
        String json = NetworkTools.issueHttpRequest(url, true);
        return NetworkTools.Json.getObjectFromJson(json, PushNotificationIdentifier.class);
    }

    /**
     * Sends the user's branch notifier settings to the server
     */
    public static boolean updateUserBranchNotifier(UserBranchNotifier userBranchNotifier)
            throws ServerException, UserSessionNotValidException {

        // Posts the serialized notifier to a parameterless endpoint and returns the service's
        // Boolean answer.
        String url = String.format("%s/updateUserBranchNotifier", userServiceBaseUrl);
        String json = NetworkTools.Json.createJsonStringFromObject(userBranchNotifier);
        return NetworkTools.postJsonWithBooleanResult(url, json);
    }

    /**
     * Returns the number of user visits to the business, or 0 if the response
     * is empty
     */
    public static Integer getNumberOfVisits(String userId, String businessId)
            throws ServerException, UserSessionNotValidException {

        String url = String.format("%s/getNumberOfVisits/userId=%s&businessId=%s", userServiceBaseUrl, userId, businessId);
        String ret = NetworkTools.issueHttpRequest(url, true);
        // A reply of "7" yields 7, while non-numeric text throws NumberFormatException from
        // Integer.valueOf, which is not caught here.
        Integer result = 0;
        if (!Tools.isStringEmpty(ret)) {
            result = Integer.valueOf(ret);
        }
        return result;

    }

    /**
     * Returns user's birthday
     */
    public static DateStruct getUserBirthday(String userId, String businessId)
            throws ServerException, UserSessionNotValidException {

        // The endpoint is getBirthDateForUser, and its JSON reply is decoded into a DateStruct.
        String url = String.format("%s/getBirthDateForUser/userId=%s&businessId=%s", userServiceBaseUrl, userId, businessId);
        String ret = NetworkTools.issueHttpRequest(url, true);
        return NetworkTools.Json.getObjectFromJson(ret, DateStruct.class);
    }

    /**
     * Saving the birthday of the user in the server
     */
    public static void saveBirthDateForUser(String userId, String businessId, DateStruct date)
            throws ServerException, UserSessionNotValidException {

        // Posts the DateStruct as JSON with user and business in the path; the reply is ignored.
        String url = String.format("%s/saveBirthDateForUser/userId=%s&businessId=%s", userServiceBaseUrl, userId, businessId);
        NetworkTools.postJson(url, NetworkTools.Json.createJsonStringFromObject(date));
    }

    /**
     * Returns the date of registration of a user in this business
     */
    public static DateStruct getRegistrationDay(String userId, String businessId)
            throws ServerException, UserSessionNotValidException {

        // Same shape as getUserBirthday, but it reads the getRegistrationDateForUser endpoint
        // instead.
        String url = String.format("%s/getRegistrationDateForUser/userId=%s&businessId=%s", userServiceBaseUrl, userId, businessId);
        String ret = NetworkTools.issueHttpRequest(url, true);
        return NetworkTools.Json.getObjectFromJson(ret, DateStruct.class);
    }

    /**
     * Sends the approval code received for the user's phone number to the
     * server and returns the server's response object
     */
    public static ApproveNewUserCodeResponse approveNewUsersCodeWithResponse(String code,
            String phonenumber, String businessId)
            throws ServerException, UserSessionNotValidException {

        // Unlike approveNewUsersCode, this goes through postJson with an empty body, takes the
        // business id as an argument, and decodes the reply into an ApproveNewUserCodeResponse.
        String ret = NetworkTools.postJson(String.format("%s/approveNewUsersCodeWithResponse/code=%s&phoneNumber=%s&businessId=%s",
                userServiceBaseUrl, code, phonenumber, businessId), "");
        return NetworkTools.Json.getObjectFromJson(ret, ApproveNewUserCodeResponse.class);
    }

    /**
     * The method is to update via the REST service that the user has approved
     * in his phone to receive push notifications.
     */
    public static Boolean updateUserPushNotificationAccepted(
            UserPushNotificationAcceptReport report)
            throws ServerException, UserSessionNotValidException {

        // Posts the serialized report to a parameterless endpoint and returns the service's
        // Boolean answer.
        String url = String.format("%s/updateUserPushNotificationAccepted", userServiceBaseUrl);
        String json = NetworkTools.Json.createJsonStringFromObject(report);
        boolean result = NetworkTools.postJsonWithBooleanResult(url, json);
        return result;
    }

}
