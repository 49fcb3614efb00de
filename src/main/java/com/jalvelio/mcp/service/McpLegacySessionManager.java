package com.jalvelio.mcp.service;

import com.jalvelio.mcp.McpResponse;
import com.jalvelio.mcp.McpSseFormatter;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Manages legacy HTTP+SSE sessions. Each session holds one {@link SseEmitter} keyed by a
 * server-generated session ID; responses for that session are delivered over the open
 * stream instead of being returned inline.
 */
@Component
public class McpLegacySessionManager {
    private static final Logger LOGGER = LogManager.getLogger(McpLegacySessionManager.class.getName());

    // 30 minutes
    private static final long DEFAULT_TIMEOUT_MS = 30L * 60L * 1000L;

    /**
     * Concurrent map, since sessions are added from request threads and removed from emitter
     * callbacks.
     */
    private final Map<String, SseEmitter> sessions = new ConcurrentHashMap<>();

    /**
     * Creates a new session, registers its emitter, and sends the SSE
     * {@code event: endpoint} frame telling the client where to POST JSON-RPC messages.
     */
    public SseEmitter openSession(String messageEndpointPath) {
        // A random UUID acts as the session key the client must echo back on each POST.
        String sessionId = UUID.randomUUID().toString();
        SseEmitter emitter = new SseEmitter(DEFAULT_TIMEOUT_MS);
        // Registered before the callbacks and first send, so the session is findable as soon as
        // the endpoint event reaches the client.
        sessions.put(sessionId, emitter);

        // Completion, timeout and error all drop the entry so dead emitters do not accumulate.
        emitter.onCompletion(() -> sessions.remove(sessionId));
        emitter.onTimeout(() -> sessions.remove(sessionId));
        emitter.onError((ex) -> sessions.remove(sessionId));

        try {
            // Example: path "/mcp/message" gives "/mcp/message?sessionId=<uuid>".
            String endpoint = messageEndpointPath + "?sessionId=" + sessionId;
            emitter.send(SseEmitter.event().name("endpoint").data(endpoint));
        } catch (IOException e) {
            // On a failed first send the emitter is still returned, but already completed and
            // unregistered.
            sessions.remove(sessionId);
            emitter.completeWithError(e);
            LOGGER.error("Failed to send legacy MCP endpoint event: " + e.getMessage(), e);
        }

        return emitter;
    }

    /**
     * Sends the JSON-RPC response down to the open stream for {@code sessionId} instead of
     * returning it inline.
     *
     * @return true if the response was sent, false if the session was not found or the
     *         send failed
     */
    public boolean deliverResponse(String sessionId, McpResponse response) {
        SseEmitter emitter = sessions.get(sessionId);
        if (emitter == null) {
            return false;
        }

        try {
            emitter.send(SseEmitter.event().name("message").data(response.toJsonString()));
            return true;
        } catch (IOException e) {
            // A failed send ends the session; later deliveries for this ID return false.
            sessions.remove(sessionId);
            emitter.completeWithError(e);
            LOGGER.error("Failed to deliver legacy MCP message: " + e.getMessage(), e);
            return false;
        }
    }

    public void closeSession(String sessionId) {
        SseEmitter emitter = sessions.remove(sessionId);
        if (emitter != null) {
            emitter.complete();
        }
    }

    public int activeSessionCount() {
        return sessions.size();
    }

    /**
     * Builds the same endpoint string as openSession, formatted as raw SSE text instead of through
     * an emitter.
     */
    public static String endpointEventData(String messageEndpointPath, String sessionId) {
        return McpSseFormatter.formatLegacyEndpointEvent(messageEndpointPath + "?sessionId=" + sessionId);
    }
}
