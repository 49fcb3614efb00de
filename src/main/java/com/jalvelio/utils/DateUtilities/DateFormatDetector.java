package com.jalvelio.utils.DateUtilities;

/**
 * Date patterns tried in turn by DateFormatConverter.convertStringToDate when the given format
 * does not fit; longer patterns come before their shorter forms.
 */
public class DateFormatDetector {

    /**
     * The first pattern that parses wins, so a new pattern goes before any shorter pattern it
     * extends.
     */
    public static final String[] FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSS",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss.SSSSSS",
            "yyyy-MM-dd HH:mm:ss.SSS",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd",
            "dd-MM-yyyy HH:mm:ss",
            "dd-MM-yyyy",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy",
            "MM/dd/yyyy hh:mm:ss a",
            "dd MMM yyyy HH:mm:ss",
            "dd MMM yyyy",
            "yyyyMMddHHmmss",
            "yyyyMMdd"
    };
}
