package com.evdeto.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the business's own server, the REST server that the app's backend classes
 * (com.evdeto.backend.*, through NetworkTools) talk to. It is used for runs and tests: it serves
 * every endpoint the backends call under /evdeto/rest/&lt;Service&gt;/&lt;method&gt;/&lt;k=v&amp;k=v&gt;,
 * the coupons policy page /evdeto/coupons/couponinfo and the terms of use page /docs/TermsOfUse
 * (also at /app/docs/TermsOfUse), from the sample data in
 * stubs/server/data.json, keeping every change in memory. SMS codes are printed to the console.
 * Payment confirmations answer unpaid unless a test sets {@link #paymentsPaid}.
 *
 * Start it alone (from the project root; args: data file, port):
 *   G=~/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar
 *   javac --release 8 -cp $G -d /tmp/srv $(find stubs/server/src -name '*.java')
 *   java -cp $G:/tmp/srv com.evdeto.stubserver.StubServer stubs/server/data.json 8080
 * It listens on 127.0.0.1 only; the app's default address (Tools.getServerAddress()) is
 * 127.0.0.1:8080 (host and port, -Dserver.address=...). Tests start it in-process with {@link #start}.
 */
public class StubServer {

	/** While false, the confirmations a real payment service would give answer unpaid. Only tests set it. */
	public static volatile boolean paymentsPaid = false;

	interface Endpoint {
		Object call(Req r) throws Exception;
	}

	/** An answer with an HTTP error status. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Fail(int status, String msg) {
			super(msg);
			this.status = status;
		}
	}

	/** One call: path parameters, body and the session's user (null without a SessionId header). */
	static class Req {
		final Map<String, String> params = new HashMap<String, String>();
		String body = "", contentType, sessionUser;
		byte[] raw = new byte[0];

		String opt(String k) {
			String v = params.get(k);
			return v == null || v.isEmpty() || v.equals("null") ? null : v;
		}

		String p(String k) {
			if (opt(k) == null) throw new Fail(400, "missing parameter " + k);
			return opt(k);
		}

		double num(String k) {
			try {
				return Double.parseDouble(p(k).replace(',', '.'));
			} catch (NumberFormatException e) {
				throw new Fail(400, "bad number " + k);
			}
		}

		JsonElement json() {
			try {
				return JsonParser.parseString(body);
			} catch (RuntimeException e) {
				throw new Fail(400, "body is not JSON");
			}
		}

		JsonObject obj() {
			if (!json().isJsonObject()) throw new Fail(400, "body is not a JSON object");
			return json().getAsJsonObject();
		}
	}

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final JsonObject db;
	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	final Random rnd = new SecureRandom();
	private HttpServer http;
	private ExecutorService pool;

	private StubServer(JsonObject db) {
		this.db = db;
		Services.register(this);
		ShopServices.register(this);
		MenuOrderServices.register(this);
	}

	/** Starts the server on 127.0.0.1 (port 0 = a free port). A null path reads stubs/server/data.json. */
	public static StubServer start(String dataFilePathOrNull, int port) throws IOException {
		File f = new File(dataFilePathOrNull != null ? dataFilePathOrNull : "stubs/server/data.json");
		StubServer s = new StubServer(JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::serve);
		s.http.setExecutor(s.pool = Executors.newFixedThreadPool(4));
		s.http.start();
		return s;
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The live data tree; a test may read or alter it (synchronized on this server while the app may call). */
	public JsonObject data() {
		return db;
	}

	/** The last SMS code issued for this phone number, or null. */
	public synchronized String lastSmsCode(String phone) {
		return smsCodes.get(Services.phoneKey(phone));
	}

	synchronized void putSmsCode(String phone, String code) {
		smsCodes.put(Services.phoneKey(phone), code);
	}

	/** Test helper: a till asks the user to approve a purchase; returns the purchase event id. */
	public synchronized String createPurchaseEvent(String userId, String branchId, double amount) {
		return ShopServices.createPurchaseEvent(this, userId, branchId, amount);
	}

	/** Test helper: sets an order's status (an OrderStatus value, e.g. 5 = ORDER_READY). */
	public synchronized void setOrderStatus(String orderId, int status) {
		MenuOrderServices.setStatus(this, get("orders", orderId), status);
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? args[0] : null, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Stand-in server listening at " + s.url() + "/evdeto/rest");
	}

	// ---- HTTP ----

	void on(String service, String method, Endpoint e) {
		endpoints.put(service + "/" + method, e);
	}

	private void serve(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "text/plain; charset=utf-8", path = ex.getRequestURI().getRawPath(), sid = ex.getRequestHeaders().getFirst("SessionId");
		byte[] out;
		try {
			String[] parts = path.startsWith("/evdeto/rest/") ? path.substring(13).split("/", 3) : new String[0];
			Endpoint e = parts.length >= 2 ? endpoints.get(parts[0] + "/" + parts[1]) : null;
			boolean page = path.startsWith("/evdeto/coupons/couponinfo") || path.startsWith("/evdeto/messages/") || path.matches("(/app)?/docs/TermsOfUse");
			if (e == null && !page) throw new Fail(404, "no such endpoint " + path);
			Req r = new Req();
			for (String kv : parts.length == 3 ? parts[2].split("&") : new String[0]) {
				if (kv.indexOf('=') > 0) r.params.put(decode(kv.substring(0, kv.indexOf('='))), decode(kv.substring(kv.indexOf('=') + 1)));
			}
			r.raw = readAll(ex.getRequestBody());
			r.body = new String(r.raw, StandardCharsets.UTF_8);
			r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
			synchronized (this) {
				if (sid != null && !sid.isEmpty() && !page) {
					if (!obj("sessions").has(sid)) throw new Fail(401, "session not valid");
					r.sessionUser = obj("sessions").get(sid).getAsString();
				}
				Object res = page ? Services.page(this, path, ex.getRequestURI().getRawQuery()) : e.call(r);
				type = page ? "text/html; charset=utf-8" : res instanceof byte[] ? "image/png" : res instanceof JsonElement ? "application/json; charset=utf-8" : type;
				out = res instanceof byte[] ? (byte[]) res : (res instanceof JsonElement ? GSON.toJson((JsonElement) res) : res == null ? "" : String.valueOf(res)).getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			if (!(e instanceof Fail)) e.printStackTrace();
			status = e instanceof Fail ? ((Fail) e).status : 500;
			type = "text/plain; charset=utf-8";
			out = String.valueOf(e instanceof Fail ? e.getMessage() : e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static String decode(String s) {
		// percent-decoding only: a '+' (e.g. in a phone number) stays a '+'
		try {
			return java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
		return bo.toByteArray();
	}

	// ---- data helpers (callers hold the lock) ----

	JsonArray arr(String name) {
		if (!db.has(name) || !db.get(name).isJsonArray()) db.add(name, new JsonArray());
		return db.getAsJsonArray(name);
	}

	JsonObject obj(String name) {
		if (!db.has(name) || !db.get(name).isJsonObject()) db.add(name, new JsonObject());
		return db.getAsJsonObject(name);
	}

	/** The objects of the table whose fields match the key/value pairs (all objects without pairs). */
	List<JsonObject> where(String table, String... kv) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : arr(table)) {
			boolean match = true;
			for (int i = 0; i + 1 < kv.length; i += 2) match &= Objects.equals(kv[i + 1], str(e.getAsJsonObject(), kv[i]));
			if (match) out.add(e.getAsJsonObject());
		}
		return out;
	}

	JsonObject find(String table, String... kv) {
		List<JsonObject> l = where(table, kv);
		return l.isEmpty() ? null : l.get(0);
	}

	JsonObject get(String table, String id) {
		JsonObject o = find(table, "id", id);
		if (o == null) throw new Fail(404, "no " + table + " with id " + id);
		return o;
	}

	String newId(String prefix) {
		int n = db.has("nextId") ? db.get("nextId").getAsInt() : 1;
		db.addProperty("nextId", n + 1);
		return prefix + n;
	}

	String code(int digits) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < digits; i++) b.append(rnd.nextInt(10));
		return b.toString();
	}

	static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static double dbl(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
	}

	static boolean bool(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	static double round2(double v) {
		return Math.round(v * 100) / 100.0;
	}

	static long now() {
		return System.currentTimeMillis();
	}

	/** A JSON object from key/value pairs (values: JsonElement, String, Number, Boolean or null). */
	static JsonObject o(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
		return o;
	}

	static JsonElement el(Object v) {
		if (v == null) return JsonNull.INSTANCE;
		if (v instanceof JsonElement) return (JsonElement) v;
		if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
		if (v instanceof Number) return new JsonPrimitive((Number) v);
		if (v instanceof List) {
			JsonArray a = new JsonArray();
			for (Object x : (List<?>) v) a.add(el(x));
			return a;
		}
		return new JsonPrimitive(String.valueOf(v));
	}

	/** Copies the non-null fields of from (except those skipped) into into; returns into. */
	static JsonObject merge(JsonObject into, JsonObject from, String... skip) {
		for (String k : from.keySet()) {
			if (!from.get(k).isJsonNull() && !Arrays.asList(skip).contains(k)) into.add(k, from.get(k));
		}
		return into;
	}

	static JsonArray copyAll(List<JsonObject> l) {
		JsonArray a = new JsonArray();
		for (JsonObject x : l) a.add(x.deepCopy());
		return a;
	}

	// ---- media ----

	/** A plain 64x64 PNG of one colour picked from the key. */
	static byte[] png(String key) {
		int h = key.hashCode(), w = 64;
		byte[] raw = new byte[w * (1 + 3 * w)];
		for (int i = 0; i < raw.length; i++) raw[i] = i % (1 + 3 * w) == 0 ? 0 : (byte) (80 + ((h >> (8 * ((i % (1 + 3 * w) - 1) % 3))) & 0x7f));
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) z.write(buf, 0, d.deflate(buf));
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, 0, 8);
		chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		ByteBuffer b = ByteBuffer.allocate(12 + data.length).putInt(data.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(data).putInt((int) crc.getValue());
		out.write(b.array(), 0, b.capacity());
	}
}
