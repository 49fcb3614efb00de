/*
 * Normalises a date string into an ISO-style timestamp with offset and writes derived calendar
 * fields into the caller's BSON Document. Epoch input is first converted to text. DateUtils then
 * splits the text into year, month, day, time and zone according to the given format. The parts
 * are reassembled and parsed into a ZonedDateTime, and each field is formatted from it. The
 * document passed in is changed in place and returned.
 */
package com.jalvelio.munge;

import com.jalvelio.utils.DateUtilities.DateUtils;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.text.ParseException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.bson.Document;

public class MungeDate {
  private static final Logger LOGGER = LogManager.getLogger(MungeDate.class.getName());
  static DateUtils du = new DateUtils();

  /**
   * Parses a date string and adds its derived date fields to the given document.
   *
   * @param dateTx
   * @param fid
   * @param format
   * @return
   * @throws ParseException
   */
  public static Document getDate(String dateTx, Document fid, String format) throws ParseException {
    // An empty format returns a new error document and leaves fid untouched.
    if (format.length() == 0)
      return Document.parse("{ErrorMessage:\"Assign format.\"}");
    //
    String dateTxWork = dateTx.replaceAll("/", "-");
    String in_format = "";
    String dateTxD = "";
    String dateTxT = "";
    DateTimeFormatter inputFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    ZonedDateTime parsed = null;

    if (format.equalsIgnoreCase("epoch")) {

      // The converted text replaces dateTx, so the splitting calls and the length check below see
      // it rather than the raw epoch value, while format is still "epoch".
      dateTx = DateUtils.epochConvert(dateTx); // epoch conversion
    } // endof epoch conversion

    String year = DateUtils.getYear(dateTx, format);
    String month = DateUtils.getMonth(dateTx, format);
    String day = DateUtils.getDay(dateTx, format);
    String hour = DateUtils.getHour(dateTx, format);
    String minutes = DateUtils.getMinutes(dateTx, format);
    String seconds = DateUtils.getSeconds(dateTx, format);
    DateUtils.getMillis(dateTx, format);
    String zone = DateUtils.getZone(dateTx, format);

    in_format = "yyyy-MM-dd'T'HH:mm:ssZ";
    inputFormat = DateTimeFormatter.ofPattern(in_format);

    // Reassembled as, for example, "2021-03-05T14:07:09+0100"; the zone part must match the Z
    // pattern, such as +0100, or ZonedDateTime.parse throws DateTimeParseException.
    dateTxWork = year + "-" + month + "-" + day + "T" + hour + ":" + minutes + ":" + seconds + zone;
    parsed = ZonedDateTime.parse(dateTxWork, inputFormat);

    fid.append("_date_full", dateTxWork);
    fid.put("_epoch", DateUtils.getEpoch(dateTxWork, in_format));

    // Length decides whether time fields are written: "2021-03-05" has 10 characters and counts as
    // date only, and anything longer counts as date and time.
    if (dateTx.length() <= 10) {
      fid.put("x", "date_only");
    } else {
      fid.put("x", "date_time");

      fid.put("_time", hour + ":" + minutes);
      fid.put("_hour", hour);
      fid.put("_minutes", minutes);
      fid.put("_time_of_day", DateUtils.getTimeDay(hour));
      fid.put("_time_eat", DateUtils.getTimeEat(hour));
    } // endof if
    //
    // format for day
    //
    DateTimeFormatter outputFormatDt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    String dateTxDate = outputFormatDt.format(parsed); // Full date ONLY
    fid.put("_date", dateTxDate);
    //
    // public holiday flag
    //
    fid.put("_public_holiday", DateUtils.getHoliday(dateTxDate));
    //
    // format Year-Month
    //
    DateTimeFormatter outputFormatYm = DateTimeFormatter.ofPattern("yyyy-MM");
    String dateTxYM = outputFormatYm.format(parsed);
    fid.put("_year_month", dateTxYM);
    //
    // format Year
    //
    DateTimeFormatter outputFormatY = DateTimeFormatter.ofPattern("yyyy");
    String dateY = outputFormatY.format(parsed);
    fid.put("_year", dateY);
    //
    // format Month
    //
    DateTimeFormatter outputFormatM = DateTimeFormatter.ofPattern("MM");
    String dateM = outputFormatM.format(parsed);
    fid.put("_month", dateM);
    //
    // format day
    //
    DateTimeFormatter outputFormatD = DateTimeFormatter.ofPattern("dd");
    String dateD = outputFormatD.format(parsed);
    fid.put("_day", dateD);

    //
    // format day of the year
    //
    DateTimeFormatter outputFormatDY = DateTimeFormatter.ofPattern("D");
    // Pattern D is the day of the year, so 5 March 2021 gives 64 (31 + 28 + 5).
    String dateDY = outputFormatDY.format(parsed);
    fid.put("_day_of_year", Integer.parseInt(dateDY));
    //
    // format week of the year
    //
    DateTimeFormatter outputFormatW = DateTimeFormatter.ofPattern("w");
    // ofPattern uses the default locale, so the week numbering here, and the day names and numbers
    // below, depend on it.
    String dateW = outputFormatW.format(parsed);
    fid.append("_week_of_year", Integer.parseInt(dateW));
    // day of week
    DateTimeFormatter outputFormatE = DateTimeFormatter.ofPattern("E");
    String dateE = outputFormatE.format(parsed);
    fid.put("_day_of_week", dateE);
    fid.put("_day_weekend", DateUtils.getDateWeekend(dateE));

    //
    // day of week no
    //
    DateTimeFormatter outputFormate = DateTimeFormatter.ofPattern("e");
    // Localised day-of-week number: which day counts as 1 follows the default locale's first day
    // of the week.
    String datee = outputFormate.format(parsed);
    fid.append("_day_of_week_no", Integer.parseInt(datee));

    //
    // week of month
    //
    int intWeekOfMonth =  ((parsed.getDayOfMonth() - 1) / 7) + 1;
    fid.append("_week_of_month", intWeekOfMonth);
    //
    // week and day of week
    //
    fid.append("_week_and_day", intWeekOfMonth + "-" + datee);


    return fid;
  } // endof getDate
} // endof class
