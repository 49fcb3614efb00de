/*
 * Turns one JSON-RPC body plus its HTTP headers into a McpProcessResult. processRequest parses the
 * body, checks the JSON-RPC shape and builds a McpRequestContext. For modern-era versions it runs
 * the header checks of McpHttpValidator, then drops notifications and dispatches requests by
 * method name to the tool, resource or prompt service or to serverDescription. Every outcome,
 * including failures thrown during dispatch, is wrapped in an McpResponse carrying the request's
 * id, with IllegalArgumentException mapped to invalid params and any other exception to internal
 * error.
 */
package com.jalvelio.mcp;

import com.jalvelio.mcp.service.McpPromptExecutor;
import com.jalvelio.mcp.service.McpResourceProvider;
import com.jalvelio.mcp.service.McpToolExecutor;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP server core: reads one JSON-RPC message and answers it from the tool executor, the
 * resource provider and the prompt executor. Transport-independent; the controller decides how
 * the response travels.
 */
public class McpServer {

    private static final Logger LOGGER = LogManager.getLogger(McpServer.class.getName());

    /** Newest first; initialize answers with the client's version when listed, else the newest. */
    private static final List<String> SUPPORTED_VERSIONS = List.of(McpRequestContext.MODERN_PROTOCOL_VERSION,
            "2025-11-25", "2025-06-18", "2025-03-26", "2024-11-05");

    private final McpToolExecutor toolExecutor;
    private final McpResourceProvider resourceProvider;
    private final McpPromptExecutor promptExecutor;
    private final McpHttpValidator httpValidator = new McpHttpValidator();

    public McpServer(McpToolExecutor toolExecutor, McpResourceProvider resourceProvider,
            McpPromptExecutor promptExecutor) {
        this.toolExecutor = toolExecutor;
        this.resourceProvider = resourceProvider;
        this.promptExecutor = promptExecutor;
    }

    /**
     * The response is null for a notification, which gets no answer.
     */
    public record McpProcessResult(McpResponse response, boolean notification) {
    }

    public McpProcessResult processRequest(String requestBody, Map<String, String> headers) {
        McpRequest request;
        try {
            request = McpRequest.fromJson(requestBody);
        } catch (IllegalArgumentException e) {
            // The body could not be read, so there is no id to echo and the message is treated as
            // a request, even if it lacked an id.
            return new McpProcessResult(McpResponse.error(McpError.parseError(e.getMessage()), null), false);
        }
        Object id = request.getId();
        // The id is read before validation, so an invalid message still gets an error carrying its
        // own id when one was present.
        if (!request.isValid()) {
            return new McpProcessResult(McpResponse.error(
                    McpError.invalidRequest("jsonrpc must be \"2.0\" and method a string"), id), false);
        }

        McpRequestContext context = McpRequestContext.fromRequest(request, headers);
        // Header checks only apply when the version from the header, or else the body, is at least
        // MODERN_PROTOCOL_VERSION; a body-only "2025-06-18" skips them entirely.
        if (context.isModernEra()) {
            Optional<McpError> headerError = httpValidator.validateModernHeaders(request, context);
            if (headerError.isPresent()) {
                // The notification flag is passed through so the transport can decide whether a
                // header error for a notification is sent at all.
                return new McpProcessResult(McpResponse.error(headerError.get(), id), request.isNotification());
            }
        }
        // Notifications are logged and never dispatched, so a method name sent without an id has
        // no effect beyond the log line.
        if (request.isNotification()) {
            LOGGER.info("MCP notification: " + request.getMethod());
            return new McpProcessResult(null, true);
        }

        String method = request.getMethod();
        JSONObject params = request.getParamsAsObject();
        try {
            Object result;
            switch (method) {
                // A missing protocolVersion becomes "", which is not listed, so the answer names
                // the newest version; a client asking for "2025-03-26" gets "2025-03-26" back.
                case "initialize" -> result = serverDescription(params.optString("protocolVersion", ""));
                case "server/discover" -> result = serverDescription(null);
                case "ping" -> result = new JSONObject();
                case "tools/list" -> result = toolExecutor.listTools();
                // The arguments value is passed as found, which may be null or any JSON type; a
                // missing or blank name throws and becomes invalid params.
                case "tools/call" -> result = toolExecutor.callTool(requiredString(params, "name"), params.opt("arguments"));
                case "resources/list" -> result = resourceProvider.listResources();
                case "resources/read" -> {
                    String uri = requiredString(params, "uri");
                    result = resourceProvider.readResource(uri);
                    // A null read is the provider's signal for an unknown URI and becomes
                    // RESOURCE_NOT_FOUND (-32002) instead of an empty success.
                    if (result == null) {
                        return new McpProcessResult(McpResponse.error(
                                new McpError(McpError.RESOURCE_NOT_FOUND, "Resource not found: " + uri), id), false);
                    }
                }
                case "prompts/list" -> result = promptExecutor.listPrompts();
                case "prompts/get" -> result = promptExecutor.getPrompt(requiredString(params, "name"), params.opt("arguments"));
                default -> {
                    return new McpProcessResult(McpResponse.error(McpError.methodNotFound(method), id), false);
                }
            }
            return new McpProcessResult(McpResponse.success(result, id), false);
        } catch (IllegalArgumentException e) {
            return new McpProcessResult(McpResponse.error(McpError.invalidParams(e.getMessage()), id), false);
        } catch (Exception e) {
            LOGGER.error("McpServer:processRequest:E001: " + method + " failed: " + e.getMessage(), e);
            // The exception message is sent to the client as the error message, with no prefix.
            return new McpProcessResult(McpResponse.error(McpError.internalError(e.getMessage()), id), false);
        }
    }

    /**
     * The initialize result; server/discover (no version asked) lists every supported version
     * instead.
     */
    private static JSONObject serverDescription(String requestedVersion) {
        JSONObject result = new JSONObject();
        if (requestedVersion == null) {
            result.put("supportedVersions", new JSONArray(SUPPORTED_VERSIONS));
        } else {
            // Example: "2024-11-05" is listed and is echoed, while "2099-01-01" falls back to
            // SUPPORTED_VERSIONS.get(0), the modern version.
            result.put("protocolVersion", SUPPORTED_VERSIONS.contains(requestedVersion)
                    ? requestedVersion : SUPPORTED_VERSIONS.get(0));
        }
        // Capabilities are the same for both callers and declare no list-change notifications or
        // resource subscriptions.
        result.put("capabilities", new JSONObject()
                .put("tools", new JSONObject().put("listChanged", false))
                .put("resources", new JSONObject().put("subscribe", false).put("listChanged", false))
                .put("prompts", new JSONObject().put("listChanged", false)));
        result.put("serverInfo", new JSONObject()
                .put("name", "ecosystem-runtime")
                .put("version", GlobalSettings.getVersion()));
        return result;
    }

    private static String requiredString(JSONObject params, String key) {
        // The pattern test also rejects non-string values, so a name given as the number 5 fails
        // just like "  ".
        if (!(params.opt(key) instanceof String value) || value.isBlank()) {
            throw new IllegalArgumentException(key + " is required");
        }
        return value;
    }
}
