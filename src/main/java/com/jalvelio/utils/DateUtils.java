/*
 * Formats the current time and pulls date parts out of date strings. The formatting methods take
 * their default pattern from GlobalSettings, loaded once in the static block. Most extractors work
 * by position: they find a letter group such as "yyyy", "dd" or "ss" in the format and cut the
 * same character range from the date text, so text and format must line up character for
 * character. getMinutes instead parses the whole string. The remaining helpers turn an hour, a day
 * name or a month-day string into labels.
 */
package com.jalvelio.utils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
	static TimeZone timezone;
	/**
	 * Milliseconds added to the system clock, read only by nowDateDateTime.
	 */
	public static int TZ_OFFSET = 0;
	static String defaultFormat = GlobalSettings.DEFAULT_DATE_FORMAT;
	static GlobalSettings settings = null;

	static {
		try {
			settings = new GlobalSettings();
			defaultFormat = settings.getDefaultDateFormat();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
		// The JVM default time zone, used by epochConvert.
		java.util.Calendar c = java.util.Calendar.getInstance();
		timezone = c.getTimeZone();

	}

	public DateUtils() {

	}

	public static String newDate() {
		SimpleDateFormat sdf = new SimpleDateFormat(defaultFormat);

		Date now = new Date();
		String strDate = sdf.format(now);

		return strDate;
	}

	public static java.util.Date nowDateDateTime() {

		// With the default offset of 0 this is simply the current instant.
		return new Date(System.currentTimeMillis() + TZ_OFFSET);

	}

	public static String nowDate() {

		// The pattern is read from settings on each call, so it may differ from the defaultFormat
		// captured at class load.
		String pattern = nowDateDefault();
		// SimpleDateFormat has only milliseconds, so the six-digit default is formatted by java.time.
		if (GlobalSettings.DEFAULT_DATE_FORMAT.equals(pattern)) {
			return ZonedDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
		}
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		Date date = new java.util.Date(System.currentTimeMillis());
		return formatter.format(date);
	}

	public static String nowDate(String dateFormat) {

		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		Date date = new java.util.Date(System.currentTimeMillis());
		return formatter.format(date);
	}

	public static String nowDate(String dateFormat, String instruction) {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		long now = System.currentTimeMillis();
		LocalDate today = LocalDate.now();

		LocalDate startOfThisWeek = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
		LocalDate endOfThisWeek = today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
		// Only "tomorrow" moves the date; any other instruction uses the current time.
		Date date = new java.util.Date(now);
		if ("tomorrow".equals(instruction)) {
			// 86,400,000 ms is 24 hours, added to the current instant.
			now = now + 86400000;
			date = new java.util.Date(now);
		}
		return formatter.format(date);
	}

	public static String nowDateDefault() {

		try {
			// If the static block left settings null, the resulting NullPointerException is caught
			// and the built-in default is used.
			return settings.getDefaultDateFormat();
		} catch (Exception e) {
			return GlobalSettings.DEFAULT_DATE_FORMAT;
		}

	}

	public static Date nowDateDate() {

		Date date = new Date(System.currentTimeMillis());
		return date;
	}

	/**
	 * Takes whole epoch seconds as text and returns ISO text in UTC. For example "0" gives
	 * "1970-01-01T00:00Z". Non-numeric text throws NumberFormatException.
	 */
	public static String epochConvert(String dateTx) {
		Instant instant = Instant.from(Instant.ofEpochSecond(Long.parseLong(dateTx)).atZone(timezone.toZoneId()));
		dateTx = ZonedDateTime.ofInstant(instant, ZoneOffset.UTC).toString().intern();
		return dateTx;
	}

	public static String getYear(String dateTx, String format) {

		// Example: format "dd-MM-yy" with text "05-03-24" has no "yyyy", "yy" is found at 6, and
		// the result is "2024". With neither group the index is -1 and substring throws.
		int y = format.toLowerCase().indexOf("yyyy");
		String year = null;
		if (y >= 0) {
			year = dateTx.substring(y, y + 4);
		} else {
			y = format.toLowerCase().indexOf("yy");
			year = "20".concat(dateTx.substring(y, y + 2));
		}
		return year;
	}

	public static String getMonth(String dateTx, String format) {

		// The "MMM" test is case-sensitive and maps English three-letter month abbreviations; any
		// other text becomes "01".
		int m = format.indexOf("MMM");
		String month = null;
		if (m >= 0) {
			month = dateTx.substring(m, m + 3).toUpperCase();

			switch (month) {
			case "JAN":
				month = "01";
				break;
			case "FEB":
				month = "02";
				break;
			case "MAR":
				month = "03";
				break;
			case "APR":
				month = "04";
				break;
			case "MAY":
				month = "05";
				break;
			case "JUN":
				month = "06";
				break;
			case "JUL":
				month = "07";
				break;
			case "AUG":
				month = "08";
				break;
			case "SEP":
				month = "09";
				break;
			case "OCT":
				month = "10";
				break;
			case "NOV":
				month = "11";
				break;
			case "DEC":
				month = "12";
				break;
			default:
				month = "01";
				break;
			}

		} else {
			// Example: format "yyyy-MM-dd" with text "2024-3-15" cuts "3-", which contains the
			// separator, so the result is "03".
			m = format.toLowerCase().indexOf("mm");
			month = dateTx.substring(m, m + 2);

			// Single-digit month followed by the separator
			if (month.contains("-")) {
				month = "0" + dateTx.substring(m, m + 1);
			}

		}
		return month;
	}

	public static String getDay(String dateTx, String format) {
		int d = format.toLowerCase().indexOf("dd");
		String day = "01";
		if (d >= 0) {
			day = dateTx.substring(d, d + 2);
		}
		return day;
	}

	public static String getHour(String dateTx, String format) {

		int h = format.toLowerCase(Locale.ROOT).indexOf("hh");
		String hour = "00";

		if (h >= 0) {
			hour = dateTx.substring(h, h + 2);

			// Both sides are evaluated because | does not short-circuit; the format needs AM or PM
			// after its first character.
			if (format.indexOf("AM") > 0 | format.indexOf("PM") > 0) {
				if (dateTx.indexOf("PM") > 0) {

					// The PM adjustment keeps 12 PM as "12"; other PM hours become 13 to 23.
					int w = Integer.parseInt(hour) + 12;

					if (w < 24) {
						hour = String.valueOf(w).intern();
					}

				}
			}

		}
		return hour;
	}

	public static String getMinutes(String dateTx, String format) throws ParseException {
		// A bare T in the format is quoted so SimpleDateFormat treats it as a literal character.
		// For example "yyyy-MM-ddTHH:mm" becomes "yyyy-MM-dd'T'HH:mm".
		if (format.contains("T") && !format.contains("'T'")) {
			format = format.replace("T", "'T'");
		}

		SimpleDateFormat formatNew = new SimpleDateFormat(format);
		Date date = formatNew.parse(dateTx);
		int min = date.getMinutes();
		// Pads to two digits, so minute 5 becomes "05".
		if (min < 10) {
			return "0".concat(String.valueOf(min).intern());
		}

		return String.valueOf(min).intern();

	}

	public static String getSeconds(String dateTx, String format) {
		int s = format.toLowerCase().indexOf("ss");
		String seconds = "00";
		if (s >= 0) {

			seconds = dateTx.substring(s, s + 2);
		}
		return seconds;
	}

	public static String getMillis(String dateTx, String format) {

		// "nnnnnn" marks six fractional digits, and "nnn" is tried next for three. When neither is
		// found, "000000" is returned.
		int ms = format.toLowerCase().indexOf("nnnnnn");
		String millis = "000000";

		if (ms >= 0) {

			millis = dateTx.substring(ms, ms + 6);

		} else {
			ms = format.toLowerCase().indexOf("nnn");
			if (ms > 0) {
				millis = dateTx.substring(ms, ms + 3);
			}

		}
		return millis;
	}

	public static String getZone(String dateTx, String format) {
		// Without a Z in the format the result is "+0200"; with one, it is the five characters at
		// the Z position.
		int z = format.indexOf("Z");
		String zone = null;
		zone = "+0200";
		if (z >= 0) {
			if (zone.length() == 5) {
				zone = dateTx.substring(z, z + 5);
			}
		} else {

			zone = "+0200";
		}

		return zone;
	}

	/**
	 * Hours 0–5, 6–11, 12–17, 18–22 and 23–24 map to the five labels; any other number gives null.
	 * Non-numeric text throws NumberFormatException.
	 */
	public static String getTimeDay(String hourD) {
		if (Integer.parseInt(hourD) >= 0 && Integer.parseInt(hourD) < 6) {
			return "earlymorning";
		} else if (Integer.parseInt(hourD) >= 6 && Integer.parseInt(hourD) < 12) {
			return "morning";
		} else if (Integer.parseInt(hourD) >= 12 && Integer.parseInt(hourD) < 18) {
			return "afternoon";
		} else if (Integer.parseInt(hourD) >= 18 && Integer.parseInt(hourD) <= 22) {
			return "evening";
		} else if (Integer.parseInt(hourD) > 22 && Integer.parseInt(hourD) <= 24) {
			return "late evening";
		}
		return null;
	}

	/**
	 * Hours outside the three meal ranges, such as 16 or 22, give "not".
	 */
	public static String getTimeEat(String hourD) {
		if (Integer.parseInt(hourD) >= 6 && Integer.parseInt(hourD) <= 11) {
			return "breakfast";
		} else if (Integer.parseInt(hourD) >= 12 && Integer.parseInt(hourD) <= 15) {
			return "lunch";
		} else if (Integer.parseInt(hourD) >= 17 && Integer.parseInt(hourD) <= 21) {
			return "dinner";
		}
		return "not";
	}

	public static int getDateWeekend(String day) {

		// The test is case-insensitive and substring based, so "Saturday", "SAT" and "sun" all
		// give 1.
		if ((day.toLowerCase().contains("sat") | day.toLowerCase().contains("sun"))) {
			return 1;
		} else {
			return 0;
		}

	}

	/**
	 * The text is parsed without a zone and read as UTC. Example: "1970-01-01 00:00:01" with
	 * "yyyy-MM-dd HH:mm:ss" gives 1000.
	 */
	public static Long getEpoch(String dateTxWork, String format) {
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern(format);
		Long epoch = LocalDateTime.parse(dateTxWork, dtf).atOffset(ZoneOffset.UTC).toInstant().toEpochMilli();

		return epoch;
	}

	public static String getHoliday(String dateTxWork) {
		// substring(5) drops the first five characters, so a "yyyy-MM-dd" date is compared by its
		// "MM-dd" part. For example "2024-12-25" gives "Christmas", while text with a time
		// appended matches nothing.
		if (dateTxWork.substring(5).equals("01-01"))
			return "New Years";
		else if (dateTxWork.substring(5).equals("04-27"))
			return "Freedom Day";
		else if (dateTxWork.substring(5).equals("08-09"))
			return "Womans Day";
		else if (dateTxWork.substring(5).equals("09-24"))
			return "Heritage Day";
		else if (dateTxWork.substring(5).equals("12-16"))
			return "Day of Reconciliation";
		else if (dateTxWork.substring(5).equals("12-25"))
			return "Christmas";
		else if (dateTxWork.substring(5).equals("12-26"))
			return "Boxing Day";

		return "not";
	}
}
