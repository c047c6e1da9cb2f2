/*
 * Converts text to and from UTF-8 Base64 with no line breaks. The login screen stores the password
 * with encodeToString, and decodeToString reverses it.
 */
package com.garvobex.scan;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * 登录密码以 Base64 保存
 */
public class Base64Utils {

	public static String encodeToString(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String decodeToString(String base64) {
		return new String(Base64.decode(base64, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}
}
