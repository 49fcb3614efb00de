package com.jalvelio.mcp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the Accept header of a Streamable HTTP request to choose between a JSON body and an SSE
 * stream.
 */
public final class McpAcceptNegotiator {

    public enum ResponseFormat { JSON, SSE }

    private McpAcceptNegotiator() {
    }

    /**
     * SSE when text/event-stream is listed before application/json (or alone); JSON otherwise.
     */
    public static ResponseFormat negotiateResponseFormat(Map<String, String> headers) {
        List<String> types = mediaTypes(headers);
        int json = types.indexOf("application/json");
        int sse = types.indexOf("text/event-stream");
        return sse >= 0 && (json < 0 || sse < json) ? ResponseFormat.SSE : ResponseFormat.JSON;
    }

    /**
     * Streamable HTTP clients list both application/json and text/event-stream.
     */
    public static boolean acceptsStreamableHttp(Map<String, String> headers) {
        List<String> types = mediaTypes(headers);
        return types.contains("application/json") && types.contains("text/event-stream");
    }

    /**
     * The media types of the Accept header in order, lower case and without parameters.
     */
    private static List<String> mediaTypes(Map<String, String> headers) {
        List<String> types = new ArrayList<>();
        String accept = McpRequestContext.headerValue(headers, "Accept");
        if (accept == null) {
            return types;
        }
        for (String range : accept.split(",")) {
            int semicolon = range.indexOf(';');
            // "Application/JSON; q=0.9" becomes "application/json". q values are dropped, so only
            // list order matters.
            String type = (semicolon >= 0 ? range.substring(0, semicolon) : range).trim().toLowerCase(Locale.ROOT);
            if (!type.isEmpty()) {
                types.add(type);
            }
        }
        return types;
    }
}
