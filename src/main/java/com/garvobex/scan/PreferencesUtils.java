/*
 * Reads and writes strings and booleans in one private SharedPreferences file that is looked up on
 * every call. The put methods use apply, so a following get sees the new value immediately while
 * the disk write happens later.
 */
package com.garvobex.scan;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地偏好存储
 */
public class PreferencesUtils {

	/**
	 * ASPSESSIONID and security_session_verify hold the cookie pairs that saveSession extracts.
	 * LoginID and LoginPwd hold the saved name and Base64 password. ReturnList holds the record
	 * list as JSON.
	 */
	public static final String ASPSESSIONID = "ASPSESSIONID";
	public static final String security_session_verify = "security_session_verify";
	public static final String LoginID = "LoginID";
	public static final String LoginPwd = "LoginPwd";
	public static final String ReturnList = "ReturnList";
	public static final String mClass = "mClass";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("garvobex_scan", Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}
}
