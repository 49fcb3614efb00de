package com.jalvelio.mcp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One JSON-RPC 2.0 message sent by the client: a request when it carries an id, otherwise a
 * notification.
 */
public class McpRequest {

    private final JSONObject json;

    private McpRequest(JSONObject json) {
        this.json = json;
    }

    /**
     * @throws IllegalArgumentException when the body is not a JSON object
     */
    public static McpRequest fromJson(String body) {
        if (body == null || body.isBlank()) {
            throw new IllegalArgumentException("Empty request body");
        }
        try {
            // A top-level array, such as a batch, is not a JSONObject and fails here as invalid
            // JSON.
            return new McpRequest(new JSONObject(body));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
        }
    }

    /**
     * A JSON-RPC request needs jsonrpc "2.0" and a method name.
     */
    public boolean isValid() {
        // jsonrpc must be the string "2.0". The number 2.0 fails.
        return "2.0".equals(json.opt("jsonrpc")) && json.opt("method") instanceof String;
    }

    public String getMethod() {
        return json.opt("method") instanceof String method ? method : null;
    }

    /**
     * A string or number; null for a notification.
     */
    public Object getId() {
        Object id = json.opt("id");
        // An explicit "id": null gives null here, yet isNotification stays false, so it is
        // answered with a null id.
        return id == null || JSONObject.NULL.equals(id) ? null : id;
    }

    public boolean isNotification() {
        return !json.has("id");
    }

    /**
     * The params object, empty when absent or not an object.
     */
    public JSONObject getParamsAsObject() {
        JSONObject params = json.optJSONObject("params");
        return params == null ? new JSONObject() : params;
    }
}
