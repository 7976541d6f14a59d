package jp.co.peldarel.dknetlib.core;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helper for the token lifetime: the current time, and a time moved by a number of seconds.
 */
public final class DateUtil {

	private DateUtil() {
	}

	public static Date now() {
		return new Date();
	}

	public static Date add(Date date, int seconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.SECOND, seconds);
		return calendar.getTime();
	}
}
