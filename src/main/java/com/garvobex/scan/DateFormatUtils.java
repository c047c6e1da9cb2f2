/*
 * Formats epoch milliseconds with the given SimpleDateFormat pattern, using the default locale and
 * time zone.
 */
package com.garvobex.scan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatUtils {

	public static String long2Str(long millis, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}
}
