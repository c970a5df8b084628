/*
 * Reads and writes key/value settings in one private SharedPreferences file. The file's name comes
 * from a string resource, resolved through the application wrapper rather than the caller's
 * context. Overloads that take an int treat it as a string resource id and use the resolved string
 * as the key. Each setter commits synchronously before returning.
 */
package com.evdeto.apptools;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

public class AppPreferences
{
	public static SharedPreferences getSettings(Context context)
	{
		return context.getSharedPreferences(AppWrapper.getAppWrapper().getResources().getString(R.string.db_file_name), Context.MODE_PRIVATE);
	}

	public static void removeKey(Context context, String key)
	{
		getSettings(context).edit().remove(key).commit();
	}

	/**
	 * The int overloads need a valid string resource id, since context.getString throws for an
	 * unknown id.
	 */
	public static void removeKey(Context context, int key_string_id)
	{
		getSettings(context).edit().remove(context.getString(key_string_id)).commit();
	}

	/**
	 * A missing key reads as null here, as -1 for integers, false for booleans and 0 for floats,
	 * so a stored -1 or 0 can't be told apart from an absent key.
	 */
	public static String getString(Context context, String key)
	{
		return getSettings(context).getString(key, null);
	}

	public static void setInteger(Context context, String key, int value)
	{
		getSettings(context).edit().putInt(key, value).commit();
	}

	public static void setInteger(Context context, int key_string_id, int value)
	{
		getSettings(context).edit().putInt(context.getString(key_string_id), value).commit();
	}

	public static int getInteger(Context context, String key)
	{
		return getSettings(context).getInt(key, -1);
	}

	public static int getInteger(Context context, int key_string_id)
	{
		return getSettings(context).getInt(context.getString(key_string_id), -1);
	}

	public static void setString(Context context, String key, String value)
	{
		getSettings(context).edit().putString(key, value).commit();
	}

	public static String getString(Context context, int key_string_id)
	{
		return getSettings(context).getString(context.getString(key_string_id), null);
	}

	public static void setString(Context context, int key_string_id, String value)
	{
		getSettings(context).edit().putString(context.getString(key_string_id), value).commit();
	}

	public static boolean getBoolean(Context context, int key_string_id)
	{
		return getSettings(context).getBoolean(context.getString(key_string_id), false);
	}

	public static void setBoolean(Context context, int key_string_id, boolean value)
	{
		getSettings(context).edit().putBoolean(context.getString(key_string_id), value).commit();
	}

	/**
	 * Uses the application wrapper as context, so it can be called without an Activity; an amount
	 * never set reads as 0.
	 */
	public static float getCardAmount()
	{
		return getSettings(AppWrapper.getAppWrapper()).getFloat(AppWrapper.getAppWrapper().getResources().getString(R.string.inner_pref_card_amount), 0f);
	}

	public static void setCardAmount(float value)
	{
		getSettings(AppWrapper.getAppWrapper()).edit().putFloat(AppWrapper.getAppWrapper().getResources().getString(R.string.inner_pref_card_amount), value).commit();
	}

	public static float getFloat(Context context, int key_string_id)
	{
		return getSettings(context).getFloat(context.getString(key_string_id), 0f);
	}

	public static void setFloat(Context context, int key_string_id, float value)
	{
		getSettings(context).edit().putFloat(context.getString(key_string_id), value).commit();
	}
}
