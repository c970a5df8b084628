package com.evdeto.model.history;

import com.evdeto.apptools.Tools;
import com.evdeto.backend.NetworkTools;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;

/**
 * Base of every entry in the user's charge card history.
 */
public abstract class HistoryChargeItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date date;

	public Date getDate() {
		return date;
	}

	/**
	 * Parses the server's history list. Discriminator: each item carries "type", the simple name of
	 * its class in this package (e.g. "HistoryStampOpenChargeItem"). Items whose type is missing,
	 * unknown or not a concrete subclass of base are skipped. An empty or non-array reply gives an
	 * empty list.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends HistoryChargeItem> ArrayList<T> getArrayHistoryFromJson(String json, Class<T> base) {
		ArrayList<T> ret = new ArrayList<T>();
		if (Tools.isStringEmpty(json)) {
			return ret;
		}
		JsonElement root;
		try {
			root = JsonParser.parseString(json);
		} catch (JsonParseException e) {
			Tools.Log("HistoryChargeItem", "history reply is not JSON: " + e);
			return ret;
		}
		if (!root.isJsonArray()) {
			return ret;
		}
		for (JsonElement item : root.getAsJsonArray()) {
			if (!item.isJsonObject()) {
				continue;
			}
			JsonObject obj = item.getAsJsonObject();
			JsonElement type = obj.get("type");
			if (type == null || !type.isJsonPrimitive()) {
				continue;
			}
			try {
				Class<?> cls = Class.forName(HistoryChargeItem.class.getPackage().getName() + "."
						+ type.getAsString());
				if (base.isAssignableFrom(cls) && !Modifier.isAbstract(cls.getModifiers())) {
					T parsed = (T) NetworkTools.Json.getObjectFromJson(obj.toString(), cls);
					if (parsed != null) {
						ret.add(parsed);
					}
				}
			} catch (ClassNotFoundException e) {
				Tools.Log("HistoryChargeItem", "unknown history item type " + type.getAsString());
			}
		}
		return ret;
	}
}
