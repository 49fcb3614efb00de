/*
 * Exposes a Model Context Protocol server over HTTP: POST /mcp answers JSON-RPC requests with JSON
 * or an event stream, GET /mcp opens a legacy event-stream session, POST /mcp/message feeds
 * requests into such a session, and DELETE /mcp is refused with 405. The constructor wires the
 * tool, prompt and resource registries into executors and a resource provider and builds one
 * McpServer from them, and every POST path hands the raw body to that shared server's
 * processRequest. Each handler except the DELETE guard first checks the request origin through one
 * shared McpHttpValidator. In the legacy flow the client opens a session with GET first, because
 * /mcp/message replies with an empty status and pushes the JSON-RPC response onto that session's
 * stream.
 */
package com.jalvelio.runtime;

import com.jalvelio.mcp.McpAcceptNegotiator;
import com.jalvelio.mcp.McpError;
import com.jalvelio.mcp.McpHttpValidator;
import com.jalvelio.mcp.McpRequest;
import com.jalvelio.mcp.McpResponse;
import com.jalvelio.mcp.McpServer;
import com.jalvelio.mcp.McpSseFormatter;
import com.jalvelio.mcp.McpSubscriptionStreamSupport;
import com.jalvelio.mcp.service.McpLegacySessionManager;
import com.jalvelio.mcp.service.McpPromptExecutor;
import com.jalvelio.mcp.service.McpPromptRegistry;
import com.jalvelio.mcp.service.McpResourceProvider;
import com.jalvelio.mcp.service.McpResourceRegistry;
import com.jalvelio.mcp.service.McpToolExecutor;
import com.jalvelio.mcp.service.McpToolRegistry;
import com.jalvelio.ontology.runtime.RuntimeOntologyService;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.security.RolesAllowed;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * MCP (Model Context Protocol) Controller.
 * <p>
 * Streamable HTTP (2026-07-28): POST on {@code /mcp} with per-request
 * SSE or JSON responses. GET {@code /mcp} also
 * serves legacy HTTP+SSE for old clients (protocol 2024-11-05).
 */
@CrossOrigin(origins = "*")
@RolesAllowed({ "ADMIN", "USER" })
@RestController
@Tag(name = "MCP", description = "Model Context Protocol (MCP) server for AI assistant integration. "
        + "Streamable HTTP (2026-07-28) with per-request SSE responses and legacy HTTP+SSE sessions.")
public class McpController {

    private static final Logger LOGGER = LogManager.getLogger(McpController.class.getName());

    // Single JSON-RPC dispatcher, built once in the constructor and shared by the /mcp and
    // /mcp/message POST handlers, so both transports run requests through the same executors.
    private final McpServer mcpServer;
    // Created here rather than injected; the same instance checks origins on the three guarded
    // endpoints and is also handed to the subscription stream helper.
    private final McpHttpValidator httpValidator = new McpHttpValidator();
    // Holds the legacy event-stream sessions: GET /mcp opens them and POST /mcp/message delivers
    // responses into them by session id.
    private final McpLegacySessionManager legacySessionManager;
    private final ProductMaster productMaster;
    private final McpToolRegistry toolRegistry;
    private final McpResourceRegistry resourceRegistry;

    // ResourceMaster, the ontology service and the prompt registry are used only to build the
    // executors and resource provider below and are not kept as fields.
    @Autowired
    public McpController(ProductMaster productMaster,
            ResourceMaster resourceMaster,
            McpToolRegistry toolRegistry,
            McpResourceRegistry resourceRegistry,
            McpPromptRegistry promptRegistry,
            RuntimeOntologyService ontologyService,
            McpLegacySessionManager legacySessionManager) {
        this.productMaster = productMaster;
        this.toolRegistry = toolRegistry;
        this.resourceRegistry = resourceRegistry;
        this.legacySessionManager = legacySessionManager;

        McpToolExecutor toolExecutor = new McpToolExecutor(toolRegistry);
        McpPromptExecutor promptExecutor = new McpPromptExecutor(promptRegistry);
        McpResourceProvider resourceProvider = new McpResourceProvider(resourceRegistry, productMaster, resourceMaster,
                ontologyService);

        // McpServer is constructed with only these three collaborators, so request handling
        // reaches tools, resources and prompts through them.
        this.mcpServer = new McpServer(toolExecutor, resourceProvider, promptExecutor);
        LOGGER.info("MCP Controller initialized (Streamable HTTP + legacy HTTP+SSE)");
    }

    // These accessors return the same registry and product master instances this controller was
    // built with.
    public McpToolRegistry getToolRegistry() {
        return toolRegistry;
    }

    public McpResourceRegistry getResourceRegistry() {
        return resourceRegistry;
    }

    public ProductMaster getProductMaster() {
        return productMaster;
    }

    // After the origin check, the body is parsed once to spot subscriptions/listen, which is
    // served as a long-lived stream and bypasses processRequest; every other request goes to the
    // shared server and then to buildPostResponse for status and format.
    @Operation(summary = "MCP Streamable HTTP endpoint", description = "POST JSON-RPC to /mcp. "
            + "Returns application/json or text/event-stream (per Accept). "
            + "Methods: server/discover, initialize, ping, tools/*, resources/*, prompts/*, subscriptions/listen (SSE stream).")
    @PostMapping(value = "/mcp", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> mcpEndpoint(
            @RequestHeader Map<String, String> headers,
            @RequestBody String requestBody) {
        // A null body is logged as length 0, so logging cannot throw before the origin check runs.
        LOGGER.info("/mcp POST - request length: " + (requestBody != null ? requestBody.length() : 0));

        Optional<String> originError = httpValidator.validateOrigin(headers);
        if (originError.isPresent()) {
            // A rejected origin still gets a JSON-RPC error body, with a null id because the body
            // has not been parsed yet, plus HTTP 403.
            McpResponse error = McpResponse.error(McpError.invalidRequest(originError.get()), null);
            return jsonErrorResponse(error, HttpStatus.FORBIDDEN);
        }

        try {
            McpRequest request = McpRequest.fromJson(requestBody);
            // Only a real request of subscriptions/listen opens a stream; a notification with that
            // method falls through to processRequest like any other message.
            if ("subscriptions/listen".equals(request.getMethod()) && !request.isNotification()) {
                return McpSubscriptionStreamSupport.openListenStream(request, headers, httpValidator);
            }

            // The raw body string is passed again, not the parsed request, together with the
            // headers.
            McpServer.McpProcessResult result = mcpServer.processRequest(requestBody, headers);
            return buildPostResponse(result, headers);
        } catch (IllegalArgumentException e) {
            McpResponse error = McpResponse.error(McpError.parseError(e.getMessage()), null);
            return jsonErrorResponse(error, HttpStatus.BAD_REQUEST);
        } catch (Exception e) {
            LOGGER.error("Error processing MCP request: " + e.getMessage(), e);
            McpResponse error = McpResponse.error(McpError.internalError("Internal server error: " + e.getMessage()), null);
            return jsonErrorResponse(error, HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }

    // Serves only legacy clients: after the origin check, a client that signals Streamable HTTP
    // gets 405 instead of a session, and any other client gets an open SseEmitter from the session
    // manager, which is told to advertise /mcp/message as the endpoint for its posts.
    @Operation(summary = "Legacy MCP SSE session (deprecated)", description = "Standalone HTTP+SSE transport (protocol 2024-11-05), deprecated since 2025-03-26 but kept for compatibility. "
            + "Opens a session stream and returns an endpoint event pointing to POST /mcp/message. "
            + "Prefer Streamable HTTP POST /mcp (2026-07-28). "
            + "SSE framing inside Streamable HTTP responses is unrelated to this legacy transport.")
    @GetMapping(value = "/mcp", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    public ResponseEntity<?> mcpLegacySseOrMethodNotAllowed(@RequestHeader Map<String, String> headers) {
        Optional<String> originError = httpValidator.validateOrigin(headers);
        if (originError.isPresent()) {
            // Unlike the /mcp POST handler, the legacy endpoints answer a bad origin with an empty
            // 403 and no JSON-RPC body.
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        if (isModernStreamableClient(headers)) {
            return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).build();
        }

        SseEmitter emitter = legacySessionManager.openSession("/mcp/message");
        // X-Accel-Buffering: no asks a buffering reverse proxy to pass events through as they are
        // written instead of holding the stream back.
        return ResponseEntity.ok()
                .header("X-Accel-Buffering", "no")
                .contentType(MediaType.TEXT_EVENT_STREAM)
                .body(emitter);
    }

    // The request is processed first, then its response is pushed onto the session stream named by
    // sessionId; the HTTP reply itself is only an empty 202, 404 or 500.
    @Operation(summary = "Legacy MCP message POST (deprecated)", description = "Standalone HTTP+SSE transport (protocol 2024-11-05), deprecated since 2025-03-26 but kept for compatibility. "
            + "Delivers JSON-RPC responses on the session SSE stream. Prefer Streamable HTTP POST /mcp (2026-07-28).")
    @PostMapping(value = "/mcp/message", consumes = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Void> mcpLegacyMessage(
            @RequestHeader Map<String, String> headers,
            @RequestParam("sessionId") String sessionId,
            @RequestBody String requestBody) {
        Optional<String> originError = httpValidator.validateOrigin(headers);
        if (originError.isPresent()) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        try {
            McpServer.McpProcessResult result = mcpServer.processRequest(requestBody, headers);
            // A null response, as for a notification, sends nothing to the session and is still
            // acknowledged with 202.
            if (result.response() == null) {
                return ResponseEntity.status(HttpStatus.ACCEPTED).build();
            }
            // Processing happens before this lookup, so a request sent with an unknown or closed
            // sessionId still runs; only its response is not delivered, and the caller sees 404.
            if (!legacySessionManager.deliverResponse(sessionId, result.response())) {
                return ResponseEntity.status(HttpStatus.NOT_FOUND).build();
            }
            return ResponseEntity.status(HttpStatus.ACCEPTED).build();
        } catch (Exception e) {
            LOGGER.error("Error processing legacy MCP message: " + e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    // Refuses DELETE with 405 and no body; no origin check is made on this path.
    @Operation(summary = "MCP endpoint method guard", description = "2026-07-28 servers return 405 for DELETE on /mcp.")
    @DeleteMapping("/mcp")
    public ResponseEntity<Void> mcpDeleteNotAllowed() {
        return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).build();
    }

    // A missing response gives 202 with no body whichever way the notification flag is set;
    // otherwise the status comes from resolveHttpStatus, and the body is either an event-stream
    // frame built by McpSseFormatter or plain JSON, chosen by Accept negotiation.
    private ResponseEntity<?> buildPostResponse(McpServer.McpProcessResult result, Map<String, String> headers) {
        McpResponse response = result.response();
        if (response == null && result.notification()) {
            return ResponseEntity.status(HttpStatus.ACCEPTED).build();
        }
        if (response == null) {
            return ResponseEntity.status(HttpStatus.ACCEPTED).build();
        }

        HttpStatus status = resolveHttpStatus(response);
        if (shouldRespondWithSse(headers, response)) {
            return ResponseEntity.status(status)
                    .header("X-Accel-Buffering", "no")
                    .contentType(MediaType.TEXT_EVENT_STREAM)
                    .body(McpSseFormatter.formatPostResponse(response));
        }
        return jsonResponse(response, status);
    }

    // SSE is chosen only when the negotiator returns SSE for these headers; any other outcome
    // makes buildPostResponse fall back to JSON.
    private static boolean shouldRespondWithSse(Map<String, String> headers, McpResponse response) {
        return McpAcceptNegotiator.negotiateResponseFormat(headers) == McpAcceptNegotiator.ResponseFormat.SSE;
    }

    // A non-blank MCP-Protocol-Version header, matched in any letter case, is enough to count as a
    // Streamable HTTP client; a blank value such as "  " is ignored, and the decision passes to
    // the Accept check.
    private static boolean isModernStreamableClient(Map<String, String> headers) {
        String protocolHeader = headerValue(headers, "MCP-Protocol-Version");
        if (protocolHeader != null && !protocolHeader.isBlank()) {
            return true;
        }
        return McpAcceptNegotiator.acceptsStreamableHttp(headers);
    }

    // Success, or an error flag without an error object, gives 200. For example, error code -32601
    // stays 200, while -32020 gives 400.
    private static HttpStatus resolveHttpStatus(McpResponse response) {
        if (!response.isError()) {
            return HttpStatus.OK;
        }
        McpError error = response.getError();
        if (error == null) {
            return HttpStatus.OK;
        }
        // Only these two error codes map to an HTTP 400; other JSON-RPC errors stay 200
        if (error.getCode() == -32022 || error.getCode() == -32020) {
            return HttpStatus.BAD_REQUEST;
        }
        return HttpStatus.OK;
    }

    // Serializes with toJsonString under application/json; used for processed results whose status
    // came from resolveHttpStatus.
    private static ResponseEntity<String> jsonResponse(McpResponse response, HttpStatus status) {
        return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_JSON)
                .body(response.toJsonString());
    }

    // Same serialization as jsonResponse, used on the POST handler's early-exit paths, where the
    // caller passes 403, 400 or 500 explicitly.
    private static ResponseEntity<String> jsonErrorResponse(McpResponse response, HttpStatus status) {
        return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_JSON)
                .body(response.toJsonString());
    }

    // Scans every entry, comparing keys case-insensitively, and returns the first match's value;
    // it returns null for a null map or when no key matches, so callers must handle null.
    private static String headerValue(Map<String, String> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
