/*
 * Supplies current-time strings in a configurable pattern and pulls single fields out of date
 * text. The pattern comes from a GlobalSettings instance built once in the static block, with
 * DEFAULT_DATE_FORMAT used whenever that instance or its value is unavailable. Most extractors
 * find a field's letters in the pattern string and cut the same character positions from the date
 * text, so the text must line up with the pattern character for character. getMinutes and
 * getSeconds instead parse the whole text with SimpleDateFormat. Other helpers sort an hour string
 * into day periods or meal times, flag weekend day names, convert to epoch values and name
 * fixed-date holidays.
 */
package com.jalvelio.utils.DateUtilities;

import com.jalvelio.utils.GlobalSettings;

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

public class DateUtils {
    public final static String DEFAULT_DATE_FORMAT = GlobalSettings.DEFAULT_DATE_FORMAT;
    /**
     * Set once by the static block below; null means construction threw, and nowDateDefault then
     * falls back to DEFAULT_DATE_FORMAT.
     */
    static GlobalSettings settings = null;

    static {
        try {
            // Any exception from the constructor is caught, so loading DateUtils does not fail
            // when settings cannot be built.
            settings = new GlobalSettings();
        } catch (Exception ee) {
            settings = null;
        }
    }

    public static String nowDate() {
        String pattern = DateUtils.nowDateDefault();
        // The default pattern is formatted with java.time on a zoned now, while any configured
        // pattern goes through SimpleDateFormat, so the same letters may be read under different
        // rules depending on the branch.
        if (DEFAULT_DATE_FORMAT.equals(pattern)) {
            return ZonedDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
        }
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        Date date = new Date(System.currentTimeMillis());
        return formatter.format(date);
    }

    /**
     * Formats the current instant in the JVM default time zone; an invalid pattern makes the
     * SimpleDateFormat constructor throw IllegalArgumentException.
     */
    public static String nowDate(String dateFormat) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        Date date = new Date(System.currentTimeMillis());
        return formatter.format(date);
    }


    public static String nowDate(String dateFormat, String instruction) {
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
        // TODO this is NOT IMPLEMENTED
        long now = System.currentTimeMillis();
        LocalDate today = LocalDate.now();
        today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
        today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
        Date date = null;
        switch (instruction) {
            case "tomorrow":
                now = now + 1000 * 60 * 60 * 24;
                date = new Date(now);
                break;
        }

        return formatter.format(date);
    }


    /**
     * Resolution order: missing settings, then a null or empty configured format, then any
     * exception while reading it each give DEFAULT_DATE_FORMAT.
     */
    public static String nowDateDefault() {
        try {
            if (settings == null) {
                return DEFAULT_DATE_FORMAT;
            }
            String format = settings.getDefaultDateFormat();
            if (format == null || format.isEmpty()) {
                return DEFAULT_DATE_FORMAT;
            }
            return format;
        } catch (Exception ee) {
            return DEFAULT_DATE_FORMAT;
        }
    }

    public static Date nowDateDate() {
        return new Date(System.currentTimeMillis());
    }


    public static Date nowDateDateTime() {
        return new Date(System.currentTimeMillis());
    }


    /**
     * Reads the text as whole seconds since the epoch and returns the ISO-8601 UTC form, e.g. "0"
     * gives "1970-01-01T00:00Z"; non-numeric text throws NumberFormatException.
     */
    public static String epochConvert(String dateTx) {
        Instant instant = Instant.ofEpochSecond(Long.parseLong(dateTx));
        dateTx = ZonedDateTime.ofInstant(instant, ZoneOffset.UTC).toString().intern();
        return dateTx;
    }



    /**
     * Example: format "dd/MM/yyyy" and text "05/03/2024" find yyyy at index 6 and return "2024";
     * with "dd/MM/yy" and "05/03/24" the two digits at index 6 get the prefix "20", giving "2024".
     * The format must contain "yy".
     */
    public static String getYear(String dateTx, String format) {
        int y = format.toLowerCase().indexOf("yyyy");
        String year = null;
        if (y >= 0) {
            year = dateTx.substring(y, y + 4);
        } else {
            y = format.toLowerCase().indexOf("yy");
            year = "20" + dateTx.substring(y, y + 2);
        }
        return year;
    }

    /**
     * "MMM" is searched case-sensitively and the three letters are mapped by their uppercase
     * abbreviation, with unknown text giving "01". Otherwise a one-digit month followed by a
     * separator is padded, e.g. pattern "MM/dd" over "3/15" cuts "3/" and returns "03".
     */
    public static String getMonth(String dateTx, String format) {
        int m = format.indexOf("MMM");
        String month = null;
        if (m >= 0) {
            month = dateTx.substring(m, m + 3);
            month = month.toUpperCase();
            switch (month) {
                case "OCT":
                    month = "10";
                    break;
                case "NOV":
                    month = "11";
                    break;
                case "DEC":
                    month = "12";
                    break;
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
                default:
                    month = "01";
            }
        } else {
            m = format.toLowerCase().indexOf("mm");
            month = dateTx.substring(m, m + 2);
            if (month.contains("-") || month.contains("/") || month.contains(".")) {
                month = "0" + month.substring(0, 1);
            }
        }
        return month;
    }

    /**
     * Returns "01" when the pattern has no "dd"; a one-digit day followed by '-', '/' or '.' is
     * padded, e.g. "5-03" gives "05".
     */
    public static String getDay(String dateTx, String format) {
        int d = format.toLowerCase().indexOf("dd");
        String day = "01";
        if (d >= 0) {
            day = dateTx.substring(d, d + 2);
            if (day.contains("-") || day.contains("/") || day.contains(".")) {
                day = "0" + day.substring(0, 1);
            }
        }
        return day;
    }

    /**
     * "hh" is preferred over "HH", and "00" is returned when neither is present. The PM adjustment
     * applies only if a literal "AM" or "PM" sits past the first character of the format and "PM"
     * appears past the first character of the text.
     */
    public static String getHour(String dateTx, String format) {
        int h = format.indexOf("hh");
        if (h < 0) {
            h = format.indexOf("HH");
        }
        String hour = "00";
        if ((h >= 0)) {
            hour = dateTx.substring(h, h + 2);
            // With a PM marker, 12 hours are added, e.g. "03" plus 12 gives 15; "12" stays 12.
            if ((format.indexOf("AM") > 0) | (format.indexOf("PM") > 0)) {
                if (dateTx.indexOf("PM") > 0) {
                    int w = Integer.parseInt(hour);
                    w = w + 12;
                    if (w < 24) {
                        hour = String.valueOf(w);
                    }
                }
            }
        }
        return hour;
    }

    /**
     * Two-digit minute from a full SimpleDateFormat parse; any exception, a parse failure
     * included, is caught and gives "00".
     */
    public static String getMinutes(String dateTx, String format) throws ParseException {
        try {
            SimpleDateFormat formatNew = new SimpleDateFormat(format);
            Date date = formatNew.parse(dateTx);
            int min = date.getMinutes();
            if (min < 10) {
                return "0" + String.valueOf(min);
            } else {
                return String.valueOf(min);
            }
        } catch (Exception ee) {
            return "00";
        }
    }

        /**
         * Same approach as getMinutes, for seconds.
         */
        public static String getSeconds (String dateTx, String format) throws ParseException {
            try {
                SimpleDateFormat formatNew = new SimpleDateFormat(format);
                Date date = formatNew.parse(dateTx);
                int sec = date.getSeconds();
                if (sec < 10) {
                    return "0" + String.valueOf(sec);
                } else {
                    return String.valueOf(sec);
                }
            } catch (Exception ee) {
                return "00";
            }
        }

        /**
         * Six "n" letters are preferred over three, and the three-letter form counts only past
         * index 0. Example: "HH:mm:ss.nnn" over "10:15:30.250" finds index 9 and returns "250";
         * with neither form it returns "000000".
         */
        public static String getMillis (String dateTx, String format){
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

        /**
         * With a "Z" in the pattern, five characters are cut at that position, e.g. "+0530";
         * without one, or on any exception, "+0200" is returned.
         */
        public static String getZone (String dateTx, String format){
            try {
                int z = format.indexOf("Z");
                String zone = "+0200";
                if (z >= 0) {
                    if (zone.length() == 5) {
                        zone = dateTx.substring(z, z + 5);
                    }
                } else {
                    zone = "+0200";
                }
                return zone;
            } catch (Exception ee) {
                return "+0200";
            }
        }




        /**
         * Bands: 0 to 5 earlymorning, 6 to 11 morning, 12 to 17 afternoon, 18 to 22 evening, 23 to
         * 24 late evening; any other number gives null, and non-numeric text throws
         * NumberFormatException. Example: "07" gives "morning".
         */
        public static String getTimeDay (String hourD){
            if (Integer.parseInt(hourD) >= 00 && Integer.parseInt(hourD) < 06) {
                return "earlymorning";
            } else if (Integer.parseInt(hourD) >= 06 && Integer.parseInt(hourD) < 12) {
                return "morning";
            } else if (Integer.parseInt(hourD) >= 12 && Integer.parseInt(hourD) < 18) {
                return "afternoon";
            } else if (Integer.parseInt(hourD) >= 18 && Integer.parseInt(hourD) <= 22) {
                return "evening";
            } else if (Integer.parseInt(hourD) > 22 && Integer.parseInt(hourD) <= 24) {
                return "late evening";
            } else {
                return null;
            }

        }

        /**
         * Bands: 6 to 11 breakfast, 12 to 15 lunch, 17 to 21 dinner; 16 and every other hour give
         * "not".
         */
        public static String getTimeEat (String hourD){
            if (Integer.parseInt(hourD) >= 06 && Integer.parseInt(hourD) <= 11) {
                return "breakfast";
            } else if (Integer.parseInt(hourD) >= 12 && Integer.parseInt(hourD) <= 15) {
                return "lunch";
            } else if (Integer.parseInt(hourD) >= 17 && Integer.parseInt(hourD) <= 21) {
                return "dinner";
            } else {
                return "not";
            }
        }

        /**
         * Case-insensitive substring test, so "Saturday", "SUN" and "sun." all give 1 and
         * everything else gives 0.
         */
        public static int getDateWeekend (String day){
            if ((day.toLowerCase().contains("sat")) | (day.toLowerCase().contains("sun"))) {
                return 1;
            }
            return 0;
        }

        /**
         * Treats the parsed local date-time as UTC and returns milliseconds, not seconds as
         * epochConvert reads. Example: "1970-01-01 00:00:01" with "yyyy-MM-dd HH:mm:ss" gives
         * 1000. The pattern must yield both a date and a time.
         */
        public static Long getEpoch (String dateTxWork, String format){
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern(format);
            Long epoch = LocalDateTime.parse(dateTxWork, dtf)
                    .atOffset(ZoneOffset.UTC).toInstant().toEpochMilli();
            return epoch;
        }

        /**
         * Compares everything from index 5 on, so input must be exactly "yyyy-MM-dd". "2024-12-25"
         * gives "Christmas", while any trailing time part makes the match fail and gives "not".
         */
        public static String getHoliday (String dateTxWork){
           if ( (dateTxWork.substring(5)).equals("01-01") ) {
                return "New Years";
            } else
                if ( (dateTxWork.substring(5)).equals("04-27") ) {
                    return "Freedom Day";
                } else
                    if ( (dateTxWork.substring(5)).equals("08-09") ) {
                        return "Womans Day";
                    } else
                        if ( (dateTxWork.substring(5)).equals("09-24") ) {
                            return "Heritage Day";
                        } else
                            if ( (dateTxWork.substring(5)).equals("12-16") ) {
                                return "Day of Reconciliation";
                            } else
                                if ( (dateTxWork.substring(5)).equals("12-25") ) {
                                    return "Christmas";
                                } else
                                    if ( (dateTxWork.substring(5)).equals("12-26") ) {
                                        return "Boxing Day";
                                    } else {
                                        return "not";
                                    }
        }


}
