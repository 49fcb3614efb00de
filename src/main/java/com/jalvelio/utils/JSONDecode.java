/*
 * Percent-decodes a string as UTF-8 only when its trimmed form starts with '%'; any other input is
 * returned unchanged.
 */
package com.jalvelio.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class JSONDecode {
    public static String decode(String jsonParams) throws UnsupportedEncodingException {
        if (jsonParams.trim().startsWith("%"))
            return URLDecoder.decode(jsonParams, StandardCharsets.UTF_8.toString());
        else
            return jsonParams;
    }
}
