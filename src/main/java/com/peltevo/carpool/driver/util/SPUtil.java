/*
 * Keeps one app-private SharedPreferences file behind a process-wide singleton. getInstant must
 * run before any other call, because it fills the static sp and editor that save, get and remove
 * all use. save picks the typed putter from the value's runtime class and commits right away. get
 * picks the typed getter from the class of the default value.
 */
package com.peltevo.carpool.driver.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtil {
	/**
	 * Name of the preferences file, opened with MODE_PRIVATE.
	 */
	private static final String CONFIG = "COONFIG";
	private static SharedPreferences sp;
	private static SharedPreferences.Editor editor;
	private static SPUtil spUtil;

	/**
	 * Only the first call uses context to open the file; later calls return the same instance and
	 * ignore their argument.
	 */
	public static SPUtil getInstant(Context context) {
		if (spUtil == null)
			spUtil = new SPUtil();
		if (sp == null)
			sp = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE);
		if (editor == null)
			editor = sp.edit();
		return spUtil;
	}

	/**
	 * A null or unsupported obj (for example a Double) writes nothing, but the commit still runs.
	 * The method returns the singleton so calls can be chained.
	 */
	public SPUtil save(String key, Object obj) {
		if (obj instanceof String) {
			editor.putString(key, obj.toString());
		}
		if (obj instanceof Boolean) {
			editor.putBoolean(key, Boolean.valueOf(obj.toString()));
		}
		if (obj instanceof Long) {
			editor.putLong(key, Long.valueOf(obj.toString()));
		}
		if (obj instanceof Float) {
			editor.putFloat(key, Float.valueOf(obj.toString()));
		}
		if (obj instanceof Integer) {
			editor.putInt(key, Integer.valueOf(obj.toString()));
		}
		editor.commit();
		return spUtil;
	}

	/**
	 * The default value also selects the stored type, so a null def matches no branch and returns
	 * null without reading the file. An Integer default goes through toString and parseInt, so 5
	 * reads as getInt(key, 5).
	 */
	public Object get(String key, Object def) {
		if (def instanceof String) {
			return sp.getString(key, def == null ? "" : (String) def);
		} else if (def instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) def);
		} else if (def instanceof Long) {
			return sp.getLong(key, (Long) def);
		} else if (def instanceof Float) {
			return sp.getFloat(key, (Float) def);
		} else if (def instanceof Integer) {
			return sp.getInt(key, Integer.parseInt(def.toString()));
		} else {
			return null;
		}
	}

	/**
	 * Any exception from remove or commit is swallowed, so a failed removal is silent.
	 */
	public void remove(String key) {
		try {
			editor.remove(key);
			editor.commit();
		} catch (Exception e) {
		}
	}

}
