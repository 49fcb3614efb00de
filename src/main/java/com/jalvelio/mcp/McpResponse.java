package com.jalvelio.mcp;

import org.json.JSONObject;

/**
 * A JSON-RPC 2.0 response: a result or an error, answering the request with the same id.
 */
public class McpResponse {

    private final Object id;
    private final Object result;
    private final McpError error;

    private McpResponse(Object id, Object result, McpError error) {
        this.id = id;
        this.result = result;
        this.error = error;
    }

    public static McpResponse success(Object result, Object id) {
        return new McpResponse(id, result, null);
    }

    /**
     * The id is null when the request could not be read far enough to know it.
     */
    public static McpResponse error(McpError error, Object id) {
        return new McpResponse(id, null, error);
    }

    public boolean isError() {
        return error != null;
    }

    public McpError getError() {
        return error;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        json.put("jsonrpc", "2.0");
        // JSON-RPC requires the id member, so an unknown id is written as JSON null.
        json.put("id", id == null ? JSONObject.NULL : id);
        if (error != null) {
            json.put("error", error.toJson());
        } else {
            // A null result is sent as {}, because JSONObject.put would drop a null value and
            // leave no result member.
            json.put("result", result == null ? new JSONObject() : result);
        }
        return json.toString();
    }
}
