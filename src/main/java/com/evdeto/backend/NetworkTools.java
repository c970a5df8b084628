/*
 * Sends GET and POST requests to the business server and turns the replies into text or model
 * objects. Each public call goes through request, which opens a connection with timeouts and the
 * saved session id, writes an optional UTF-8 body, then lets readReply turn the status into an
 * exception or read the body; the connection is disconnected once opened. Json holds one shared
 * Gson set up for the model classes. MultipartUtility reuses open and readReply for uploads, and
 * its parts must all be added before finish is called.
 */
package com.evdeto.backend;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.evdeto.apptools.AppPreferences;
import com.evdeto.apptools.Tools;
import com.evdeto.exception.ServerException;
import com.evdeto.exception.UserSessionNotValidException;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Plain HttpURLConnection calls to the business server. Every call carries the saved session id
 * as the "SessionId" header. HTTP 401 means the session is gone (UserSessionNotValidException);
 * any other failure is a ServerException.
 */
public class NetworkTools {

	private static final String TAG = "NetworkTools";
	public static final String baseUrl = "http://" + Tools.getServerAddress() + "/evdeto/rest";
	/**
	 * Fifteen seconds to connect and thirty seconds per read wait; a stall past either comes up as
	 * an IOException, which request wraps in a ServerException.
	 */
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	/**
	 * GET request. With readReply false the reply body is not read and null is returned.
	 */
	public static String issueHttpRequest(String url, boolean readReply) throws ServerException, UserSessionNotValidException {
		// No body, and the session id header is sent.
		return request("GET", url, null, null, readReply, true);
	}

	public static String issueHttpPostRequest(String url, String body, String contentType)
			throws ServerException, UserSessionNotValidException {
		return request("POST", url, body, contentType, true, true);
	}

	public static String postJson(String url, String json) throws ServerException, UserSessionNotValidException {
		return issueHttpPostRequest(url, json, "application/json");
	}

	/**
	 * The server answers the plain text "true" or "false".
	 */
	public static Boolean postJsonWithBooleanResult(String url, String json) throws ServerException, UserSessionNotValidException {
		String ret = postJson(url, json);
		// Boolean.valueOf ignores case, so " TRUE\n" gives true after the trim; a null reply or
		// any other text gives false, never null.
		return ret != null && Boolean.valueOf(ret.trim());
	}

	/**
	 * True when the server answers its check endpoint with "true"; false when it is unreachable or
	 * answers anything else. Sent without the session id, so a stale session does not count as a
	 * dead server.
	 */
	public static boolean checkServer() {
		try {
			// withSession false keeps the SessionId header off this call.
			String ret = request("GET", baseUrl + "/UsersService/checkServer", null, null, true, false);
			return ret != null && Boolean.valueOf(ret.trim());
		} catch (Exception e) {
			Tools.Log(TAG, "checkServer failed: " + e);
			return false;
		}
	}

	private static String getSessionId() {
		AppWrapper app = AppWrapper.getAppWrapper();
		// Before the application object exists there is no session, and open sends no header.
		return app == null ? null : AppPreferences.getString(app, R.string.pref_session_id);
	}

	private static HttpURLConnection open(String url, String method, boolean withSession) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
		connection.setReadTimeout(READ_TIMEOUT_MS);
		// Replies are never taken from the HTTP cache.
		connection.setUseCaches(false);
		String sessionId = withSession ? getSessionId() : null;
		// An id that is empty or only spaces is not sent either.
		if (!Tools.isStringEmpty(sessionId)) {
			connection.setRequestProperty("SessionId", sessionId);
		}
		return connection;
	}

	private static String request(String method, String url, String body, String contentType, boolean readReply,
			boolean withSession) throws ServerException, UserSessionNotValidException {
		Tools.Log(TAG, method + " " + url);
		HttpURLConnection connection = null;
		try {
			connection = open(url, method, withSession);
			if (body != null) {
				// Output must be enabled before getOutputStream, and the body must be written
				// before the reply is read.
				connection.setDoOutput(true);
				// The charset is appended to the type, so a JSON body is sent as
				// "application/json; charset=UTF-8".
				connection.setRequestProperty("Content-Type", (contentType == null ? "application/json" : contentType) + "; charset=UTF-8");
				OutputStream os = connection.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			// Asking for the status is what completes the exchange, so this also sends a GET.
			return readReply(connection, url, readReply);
		} catch (IOException e) {
			throw new ServerException(url, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String readReply(HttpURLConnection connection, String url, boolean readReply)
			throws IOException, ServerException, UserSessionNotValidException {
		// 401 is checked before the general 400 rule so that it becomes the session exception.
		int status = connection.getResponseCode();
		if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new UserSessionNotValidException();
		}
		if (status >= 400) {
			throw new ServerException(url + " HTTP " + status, null);
		}
		// The body is left unread; the finally in request still disconnects.
		if (!readReply) {
			return null;
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Bytes are collected first and decoded once at the end, so a multi-byte UTF-8 character
		// split across two reads is still decoded whole.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/**
	 * Gson over the app's model classes; java.util.Date travels as epoch milliseconds. Images
	 * (Drawable and Bitmap fields) never travel: the app loads them from the MediaService.
	 */
	public static class Json {

		/**
		 * One Gson for all calls; Gson instances may be shared across threads.
		 */
		private static final Gson gson = new GsonBuilder()
				.setExclusionStrategies(new ExclusionStrategy() {
					@Override
					public boolean shouldSkipField(FieldAttributes f) {
						// The test uses the declared type, so a field declared as a Drawable or
						// Bitmap subclass is skipped, while one declared as Object is not.
						return Drawable.class.isAssignableFrom(f.getDeclaredClass())
								|| Bitmap.class.isAssignableFrom(f.getDeclaredClass());
					}

					@Override
					public boolean shouldSkipClass(Class<?> clazz) {
						return false;
					}
				})
				.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
					@Override
					public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
						// A Date one second past the epoch is written as the number 1000.
						return new JsonPrimitive(src.getTime());
					}
				})
				.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
					@Override
					public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
							throws JsonParseException {
						// A non-numeric value such as a date string throws, and getObjectFromJson
						// then returns null.
						return new Date(json.getAsLong());
					}
				})
				.create();

		/**
		 * Returns null for an empty or unparsable reply.
		 */
		public static <T> T getObjectFromJson(String json, Class<T> clazz) {
			if (Tools.isStringEmpty(json)) {
				return null;
			}
			try {
				return gson.fromJson(json, clazz);
			} catch (Exception e) {
				Tools.Log(TAG, "getObjectFromJson " + clazz.getSimpleName() + " failed: " + e);
				return null;
			}
		}

		/**
		 * Parses a JSON array; returns null for an empty or unparsable reply.
		 */
		@SuppressWarnings("unchecked")
		public static <T> ArrayList<T> getArrayFromJson(String json, Class<T> clazz) {
			if (Tools.isStringEmpty(json)) {
				return null;
			}
			try {
				// The parameterized type makes Gson build clazz elements instead of generic maps,
				// which is why the unchecked cast holds.
				return (ArrayList<T>) gson.fromJson(json, TypeToken.getParameterized(ArrayList.class, clazz).getType());
			} catch (Exception e) {
				Tools.Log(TAG, "getArrayFromJson " + clazz.getSimpleName() + " failed: " + e);
				return null;
			}
		}

		public static String createJsonStringFromObject(Object object) {
			// A null object gives the text "null".
			return gson.toJson(object);
		}
	}

	/**
	 * multipart/form-data POST: add parts, then finish() sends them and returns the reply.
	 */
	public static class MultipartUtility {
		private static final String LINE_FEED = "\r\n";
		private final String boundary;
		private final String charset;
		private final HttpURLConnection connection;
		private final OutputStream outputStream;
		private final PrintWriter writer;

		public MultipartUtility(String requestUrl, String charset) throws IOException {
			this.charset = charset;
			// The boundary comes from the current time and must not occur inside any uploaded
			// file.
			boundary = "===" + System.currentTimeMillis() + "===";
			connection = open(requestUrl, "POST", true);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Taking the output stream here fixes the request line and headers, so no header can
			// be added afterwards.
			outputStream = connection.getOutputStream();
			// This PrintWriter flushes automatically only on println, so the append calls below
			// flush it explicitly.
			writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
		}

		public void addFilePart(String fieldName, File uploadFile) throws IOException {
			writer.append("--" + boundary).append(LINE_FEED);
			writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"")
					.append(LINE_FEED);
			writer.append("Content-Type: application/octet-stream").append(LINE_FEED);
			writer.append(LINE_FEED);
			// The part headers have to reach the stream before the raw file bytes are written
			// straight to outputStream.
			writer.flush();
			FileInputStream inputStream = new FileInputStream(uploadFile);
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, n);
				}
				outputStream.flush();
			} finally {
				inputStream.close();
			}
			// The line break ends the file bytes before the next boundary.
			writer.append(LINE_FEED);
			writer.flush();
		}

		/**
		 * Ends the request and returns the server's reply text.
		 */
		public String finish() throws IOException, ServerException, UserSessionNotValidException {
			// The final boundary carries a trailing "--" to end the body.
			writer.append("--" + boundary + "--").append(LINE_FEED);
			// Closing the writer also closes outputStream, ending the body.
			writer.close();
			try {
				// Same status rules as request: 401 is the session exception and any other code
				// from 400 up is a ServerException.
				return readReply(connection, connection.getURL().toString(), true);
			} finally {
				connection.disconnect();
			}
		}
	}
}
