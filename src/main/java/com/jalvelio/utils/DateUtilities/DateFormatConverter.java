package com.jalvelio.utils.DateUtilities;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.WeekFields;
import java.util.Locale;

public class DateFormatConverter {

    // Attach the system default time zone to the date
    public static ZonedDateTime getFullISOFormat(LocalDateTime dateTime) {
        // The wall-clock time is kept and the JVM default zone is attached, so the same input
        // yields different instants on hosts in different zones.
        ZonedDateTime zonedDateTime = dateTime.atZone(ZoneId.systemDefault());
        return zonedDateTime;
    }

    public static String getFormattedDateTime(LocalDateTime dateTime) {
        ZonedDateTime zonedDateTime = dateTime.atZone(ZoneId.systemDefault());
        // Z prints the offset without a colon, e.g. 2024-03-05T14:07:09.120+0200.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return formatter.format(zonedDateTime);
    }

    public static String getFormattedDateTime(ZonedDateTime dateTime) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return formatter.format(dateTime);
    }

    // Parse a date that carries an AM/PM marker
    private static LocalDateTime convertPMAM(String inputDate, String format) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format);
        return LocalDateTime.parse(inputDate, formatter);
    }

    // Convert all formats to date
    public static ZonedDateTime convertStringToDate(String inputDate, String inputFormat) {
        LocalDateTime dateTime = null;

        // Direct pattern first
        if(inputFormat!=null) {
            try {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(inputFormat);
                dateTime = LocalDateTime.parse(inputDate, formatter);
                return getFullISOFormat(dateTime);
            } catch (Exception ee) {
                System.out.println("Not fitting for: " + inputDate);
            }
        }
        // Explore dates
        for(String format: DateFormatDetector.FORMATS) {
            DateTimeFormatter formatter;
            try {
                // Create a formatter with the input date format
                if(format.contains(".SSS") || format.contains(".SSSSSS") || format.contains(":SSS") || format.contains(":SSSSSS")) {
                    formatter = new DateTimeFormatterBuilder()
                            .append(DateTimeFormatter.ofPattern(format))
                            .toFormatter();                } else {
                    formatter = new DateTimeFormatterBuilder()
                            .append(DateTimeFormatter.ofPattern(format))
                            .parseDefaulting(ChronoField.MILLI_OF_SECOND, 0)
                            .parseDefaulting(ChronoField.MICRO_OF_SECOND, 0)
                            .toFormatter();                }

                // The check is a plain substring test, so any input containing "am" or "pm"
                // anywhere, such as a month name like "Mar" followed by "am" text, takes this
                // branch and is parsed with the raw pattern.
                if((inputDate.toLowerCase().contains("pm")) || (inputDate.toLowerCase().contains("am"))){
                    dateTime =  convertPMAM(inputDate, format);
                } else {
                    try {
                        dateTime = LocalDateTime.parse(inputDate, formatter);
                    } catch (Exception ee) {
                        // Date-only patterns cannot build a LocalDateTime, so the same formatter
                        // is retried as a LocalDate; if that also fails the outer catch moves to
                        // the next format.
                        LocalDate date = LocalDate.parse(inputDate, formatter);
                        // Convert LocalDate to LocalDateTime by setting the start of the day
                        dateTime = date.atStartOfDay();
                    }
                }
                return getFullISOFormat(dateTime);
            } catch (Exception ex) {
                // Not this format; try the next one
            }

        }
        System.out.println("Not fitting for: " + inputDate);
        // Callers get null, not an exception, when no format matches.
        return null;
    }






    // Check if the date is on a weekend (Saturday or Sunday)
    public boolean isWeekend(ZonedDateTime date) {
        DayOfWeek day = date.getDayOfWeek();
        return (day == DayOfWeek.SATURDAY || day == DayOfWeek.SUNDAY);
    }

    // Check if the date is a public holiday (customize the logic as per the country's holidays)
    public boolean isPublicHoliday(ZonedDateTime date, String country) {
        // Day and month are read in the zone the ZonedDateTime carries, not UTC.
        int day = date.getDayOfMonth();
        int month = date.getMonthValue();
        if (day == 1 && month == 1) {
            return true; // New Year's Day is a public holiday
        }
        if (day == 25 && month == 12) {
            return true; // Christmas Day is a public holiday
        }
        // country must be non-null; matching ignores case, and unknown countries get only the two
        // shared holidays above.
        switch (country.toLowerCase()) {
            case "south africa":
                // South African public holidays (simplified)
                if (day == 21 && month == 3) return true; // Human Rights Day
                if (day == 27 && month == 4) return true; // Freedom Day
                if (day == 1 && month == 5) return true; // Workers' Day
                if (day == 16 && month == 6) return true; // Youth Day
                if (day == 9 && month == 8) return true; // National Women's Day
                if (day == 24 && month == 9) return true; // Heritage Day
                if (day == 16 && month == 12) return true; // Day of Reconciliation
                if (day == 26 && month == 12) return true; // Day of Goodwill (Boxing Day)
                break;
            case "usa":
                // USA public holidays (simplified)

                if (day == 4 && month == 7) return true; // Independence Day
                if (date.getDayOfWeek() == DayOfWeek.MONDAY) {
                    // The first Monday of September always falls on day 1 to 7, and the last
                    // Monday of May on day 25 to 31.
                    if (day <= 7 && month == 9) return true; // Labor Day
                    if (day >= 25 && month == 5) return true; // Memorial Day
                }
                if (date.getDayOfWeek() == DayOfWeek.THURSDAY) {
                    // The fourth Thursday of November always falls on day 22 to 28.
                    if (day >= 22 && day <= 28 && month == 11) return true; // Thanksgiving Day
                }
                break;
            case "canada":
                if (day == 1 && month == 7) return true; // Canada Day
                if (day >= 1 && day <= 7 && month == 9 && date.getDayOfWeek() == DayOfWeek.MONDAY) return true; // Labor Day
                break;
        }
        return false;
    }

    // Get the day of the week
    public DayOfWeek getDayOfWeek(ZonedDateTime date) {
        return date.getDayOfWeek();
    }

    // Get the day of the week
    public String getDayOfWeekString(ZonedDateTime date) {
        int day = date.getDayOfWeek().getValue();
        // ISO numbering, Monday 1 to Sunday 7, zero-padded: Sunday gives "07".
        return String.format("%02d", day);
    }

    // Get the day of the week
    public int getDayOfWeekNumber(ZonedDateTime date) {
        return date.getDayOfWeek().getValue();
    }

    // Get the week of the month
    public int getWeekOfMonth(ZonedDateTime date) {
        // Week-of-month depends on the default locale's first day of week and minimal days, so
        // results vary by host.
        return date.get(WeekFields.of(Locale.getDefault()).weekOfMonth());
    }

    // Get the week number of the year
    public int getWeekOfYear(ZonedDateTime date) {
        // Weeks start on Sunday and week 1 is the week holding 1 January, so early January is week
        // 1 and late December can reach 53.
        return date.get(WeekFields.of(Locale.US).weekOfYear());
    }

    // Get the month of the year
    public Month getMonthOfYear(ZonedDateTime date) {
        return date.getMonth();
    }

    // Get the month of the year
    public String getMonthOfYearString(ZonedDateTime date) {
        int month = date.getMonthValue();
        return String.format("%02d", month);
    }


    // Get the time of day classification (morning, afternoon, evening)
    public String getTimeOfDay(ZonedDateTime date) {
        int hour = date.getHour();
        if (hour < 12) {
            return "Morning";
        } else if (hour < 17) {
            return "Afternoon";
        } else {
            return "Evening";
        }
    }

    // Get the hour
    public int getHour(ZonedDateTime date) {
        return date.getHour();
    }

    // Get the minutes
    public int getMinutes(ZonedDateTime date) {
        return date.getMinute();
    }

    // Get the epoch time in seconds
    public long getEpoch(ZonedDateTime date) {
        return date.toEpochSecond();
    }

    // Get the day of the month
    public int getDayOfMonth(ZonedDateTime date) {
        return date.getDayOfMonth();
    }

    // Get the year
    public int getYear(ZonedDateTime date) {
        return date.getYear();
    }

    // Get the day of the year
    public int getDayOfYear(ZonedDateTime date) {
        return date.getDayOfYear();
    }

    // Get the date in format year-month-day
    public String getDate(ZonedDateTime date) {
        return date.toLocalDate().toString();
    }

    // Get the time in format hours:minutes:seconds
    public String getTime(ZonedDateTime date) {
        return date.toLocalTime().toString();
    }


}
