package com.jalvelio.mcp;

import org.json.JSONObject;

/**
 * Writes MCP messages as Server-Sent Events frames ("event:" and "data:" lines ending in a blank
 * line).
 */
public final class McpSseFormatter {

    private McpSseFormatter() {
    }

    /**
     * A POST answered as an SSE stream carries its one JSON-RPC response as a message event.
     */
    public static String formatPostResponse(McpResponse response) {
        return formatEvent("message", response.toJsonString());
    }

    /**
     * The first event of a legacy HTTP+SSE session: the URL to POST messages to.
     */
    public static String formatLegacyEndpointEvent(String endpoint) {
        return formatEvent("endpoint", endpoint);
    }

    /**
     * The notification that opens a subscriptions/listen stream, naming the subscription and the
     * notifications it asked for.
     */
    public static JSONObject buildSubscriptionAck(Object subscriptionId, JSONObject notifications) {
        JSONObject params = new JSONObject();
        // JSONObject.put with a null value removes the key, so JSONObject.NULL keeps
        // subscriptionId present as an explicit JSON null.
        params.put("subscriptionId", subscriptionId == null ? JSONObject.NULL : subscriptionId);
        params.put("notifications", notifications == null ? new JSONObject() : notifications);
        return new JSONObject()
                .put("jsonrpc", "2.0")
                .put("method", "notifications/subscriptions/acknowledged")
                .put("params", params);
    }

    private static String formatEvent(String event, String data) {
        StringBuilder sb = new StringBuilder("event: ").append(event).append('\n');
        // A data field may not hold a line break, so each line of the payload gets its own field.
        for (String line : data.split("\n", -1)) {
            // The -1 limit keeps trailing empty strings: "a\nb\n" gives data lines "a", "b" and
            // "", which a client joins back to "a\nb\n".
            sb.append("data: ").append(line).append('\n');
        }
        // The blank line ends the event; without it the client keeps buffering the data lines.
        return sb.append('\n').toString();
    }
}
