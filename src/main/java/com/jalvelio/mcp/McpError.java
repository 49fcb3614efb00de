package com.jalvelio.mcp;

import org.json.JSONObject;

/**
 * A JSON-RPC 2.0 error object: the standard codes plus the MCP header errors of Streamable HTTP.
 */
public class McpError {

    /**
     * Standard JSON-RPC 2.0 codes; the ones below them are MCP-specific.
     */
    public static final int PARSE_ERROR = -32700;
    public static final int INVALID_REQUEST = -32600;
    public static final int METHOD_NOT_FOUND = -32601;
    public static final int INVALID_PARAMS = -32602;
    public static final int INTERNAL_ERROR = -32603;
    public static final int RESOURCE_NOT_FOUND = -32002;
    /** MCP-Protocol-Version header missing or not matching the version the request declares. */
    public static final int HEADER_MISMATCH = -32020;
    /** Accept header that allows neither application/json nor text/event-stream. */
    public static final int NOT_ACCEPTABLE = -32022;

    private final int code;
    private final String message;

    public McpError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static McpError parseError(String detail) {
        return new McpError(PARSE_ERROR, "Parse error: " + detail);
    }

    public static McpError invalidRequest(String detail) {
        return new McpError(INVALID_REQUEST, "Invalid request: " + detail);
    }

    public static McpError methodNotFound(String method) {
        return new McpError(METHOD_NOT_FOUND, "Method not found: " + method);
    }

    public static McpError invalidParams(String detail) {
        return new McpError(INVALID_PARAMS, "Invalid params: " + detail);
    }

    public static McpError internalError(String detail) {
        // The detail is the whole message, without a prefix. A null detail leaves the message key
        // out of toJson, since JSONObject.put drops null values.
        return new McpError(INTERNAL_ERROR, detail);
    }

    public int getCode() {
        return code;
    }

    public JSONObject toJson() {
        return new JSONObject().put("code", code).put("message", message);
    }
}
