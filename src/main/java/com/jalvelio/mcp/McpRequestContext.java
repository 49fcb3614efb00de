package com.jalvelio.mcp;

import java.util.Map;

import org.json.JSONObject;

/**
 * What a request says about its client: the HTTP headers and the protocol version named in the
 * MCP-Protocol-Version header or in the body.
 */
public class McpRequestContext {

    /** First protocol revision with per-request headers and subscriptions/listen. */
    public static final String MODERN_PROTOCOL_VERSION = "2026-07-28";

    private final Map<String, String> headers;
    private final String headerVersion;
    private final String bodyVersion;

    private McpRequestContext(Map<String, String> headers, String headerVersion, String bodyVersion) {
        this.headers = headers;
        this.headerVersion = headerVersion;
        this.bodyVersion = bodyVersion;
    }

    /**
     * The body names its version in params._meta.protocolVersion, or in params.protocolVersion
     * for initialize.
     */
    public static McpRequestContext fromRequest(McpRequest request, Map<String, String> headers) {
        JSONObject params = request.getParamsAsObject();
        JSONObject meta = params.optJSONObject("_meta");
        // _meta.protocolVersion wins whenever that key exists. Otherwise a missing
        // params.protocolVersion gives null.
        String bodyVersion = meta != null && meta.has("protocolVersion")
                ? meta.optString("protocolVersion") : params.optString("protocolVersion", null);
        String headerVersion = headerValue(headers, "MCP-Protocol-Version");
        // A blank header counts as absent. A present one is trimmed.
        return new McpRequestContext(headers, headerVersion == null || headerVersion.isBlank() ? null : headerVersion.trim(),
                bodyVersion);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getHeaderVersion() {
        return headerVersion;
    }

    public String getBodyVersion() {
        return bodyVersion;
    }

    /**
     * The header wins over the body; versions are dates, so they compare as strings.
     */
    public String getProtocolVersion() {
        return headerVersion != null ? headerVersion : bodyVersion;
    }

    public boolean isModernEra() {
        String version = getProtocolVersion();
        // Dates in this form order like strings: "2025-11-25" is older and "2026-07-28" or later
        // is modern.
        return version != null && version.compareTo(MODERN_PROTOCOL_VERSION) >= 0;
    }

    /**
     * Header names are matched case-insensitively; null when absent or the map is null.
     */
    static String headerValue(Map<String, String> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            // When a name appears in two casings, the first entry found by iteration wins.
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
}
