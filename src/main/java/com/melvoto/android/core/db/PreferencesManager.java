package com.melvoto.android.core.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.symenix.android.base.util.Logger;
import com.melvoto.android.core.app.CoreApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Typed key/value store over the app's private SharedPreferences. Each prefFile names one
 * preferences file. Supported value types are Boolean, Integer, Long and String; any other type
 * is logged and read back as the default.
 */
public enum PreferencesManager {
	Instance;

	private final String mLogTag = "PREFS_MGR";

	/**
	 * Returns the stored value, or defValue when the key is absent.
	 */
	public <T> T retrieveValue(Class<T> type, String prefFile, String key, T defValue) {
		SharedPreferences prefs = getPrefs(prefFile);
		return prefs.contains(key) ? readValue(type, prefs, key, defValue) : defValue;
	}

	/**
	 * Reads several keys of one type. Every requested key is in the map: absent keys map to the
	 * type's default (false, 0, 0L, or null for String), so callers can unbox the numbers.
	 */
	public <T> Map<String, T> retrieveValueList(Class<T> type, String prefFile, String[] keys) {
		Map<String, T> result = new HashMap<String, T>();
		T defValue = getTypeDefault(type);
		for (String key : keys) {
			result.put(key, retrieveValue(type, prefFile, key, defValue));
		}
		return result;
	}

	/**
	 * Stores one value synchronously. A null value removes the key. Returns true if it was written.
	 */
	public <T> boolean storeKeyValue(Class<T> type, String prefFile, String key, T value) {
		SharedPreferences.Editor editor = getPrefs(prefFile).edit();
		boolean retVal = putValue(type, editor, key, value);
		return retVal && editor.commit();
	}

	/**
	 * Stores all entries of the map in one commit. Returns true if every entry was written.
	 */
	public <T> boolean storeKeyValueList(Class<T> type, String prefFile, Map<String, T> values) {
		SharedPreferences.Editor editor = getPrefs(prefFile).edit();
		boolean retVal = true;
		for (Map.Entry<String, T> entry : values.entrySet()) {
			retVal &= putValue(type, editor, entry.getKey(), entry.getValue());
		}
		return editor.commit() && retVal;
	}

	private SharedPreferences getPrefs(String prefFile) {
		return CoreApplication.getInstance().getApplicationContext().getSharedPreferences(prefFile, Context.MODE_PRIVATE);
	}

	@SuppressWarnings("unchecked")
	private <T> T readValue(Class<T> type, SharedPreferences prefs, String key, T defValue) {
		Object value;
		if (type == Boolean.class) {
			value = prefs.getBoolean(key, defValue == null ? false : (Boolean) defValue);
		}
		else if (type == Integer.class) {
			value = prefs.getInt(key, defValue == null ? 0 : (Integer) defValue);
		}
		else if (type == Long.class) {
			value = prefs.getLong(key, defValue == null ? 0L : (Long) defValue);
		}
		else if (type == String.class) {
			value = prefs.getString(key, (String) defValue);
		}
		else {
			Logger.e(mLogTag, String.format("Error - unsupported preference type %s", type.getName()));
			value = defValue;
		}
		return (T) value;
	}

	private <T> boolean putValue(Class<T> type, SharedPreferences.Editor editor, String key, T value) {
		boolean retVal = true;
		if (value == null) {
			editor.remove(key);
		}
		else if (type == Boolean.class) {
			editor.putBoolean(key, (Boolean) value);
		}
		else if (type == Integer.class) {
			editor.putInt(key, (Integer) value);
		}
		else if (type == Long.class) {
			editor.putLong(key, (Long) value);
		}
		else if (type == String.class) {
			editor.putString(key, (String) value);
		}
		else {
			Logger.e(mLogTag, String.format("Error - unsupported preference type %s", type.getName()));
			retVal = false;
		}
		return retVal;
	}

	@SuppressWarnings("unchecked")
	private <T> T getTypeDefault(Class<T> type) {
		Object value = null;
		if (type == Boolean.class) {
			value = Boolean.FALSE;
		}
		else if (type == Integer.class) {
			value = Integer.valueOf(0);
		}
		else if (type == Long.class) {
			value = Long.valueOf(0L);
		}
		return (T) value;
	}
}
