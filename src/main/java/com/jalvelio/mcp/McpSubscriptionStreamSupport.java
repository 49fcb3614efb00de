/*
 * Serves subscriptions/listen as a Server-Sent Events stream. The request must be in the modern
 * protocol era and pass header validation, or it gets a JSON error body instead of a stream. On
 * success the emitter is returned at once. A shared single-thread scheduler sends the
 * acknowledgement event, then a comment frame every 15 seconds until the stream completes, times
 * out or fails, and at that point the repeating task is cancelled.
 */
package com.jalvelio.mcp;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * Opens an SSE stream for {@code subscriptions/listen}, sends an immediate
 * acknowledgement and keeps the connection alive with periodic comment frames.
 */
public final class McpSubscriptionStreamSupport {

    private static final Logger LOGGER = LogManager.getLogger(McpSubscriptionStreamSupport.class.getName());

    /**
     * One daemon thread serves every open stream for both the acknowledgement and the keep-alives,
     * so sends run one at a time and the thread does not block JVM exit.
     */
    private static final ScheduledExecutorService KEEPALIVE_EXECUTOR =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "mcp-subscription-keepalive");
                thread.setDaemon(true);
                return thread;
            });

    private McpSubscriptionStreamSupport() {
    }

    public static ResponseEntity<?> openListenStream(McpRequest request,
                                                       Map<String, String> headers,
                                                       McpHttpValidator httpValidator) {
        McpRequestContext context = McpRequestContext.fromRequest(request, headers);
        // Older-era clients get a 404 carrying a JSON-RPC method-not-found error for the request
        // id, not a stream.
        if (!context.isModernEra()) {
            McpResponse errorResponse =
                    McpResponse.error(McpError.methodNotFound("subscriptions/listen"), request.getId());
            return ResponseEntity.status((HttpStatusCode) HttpStatus.NOT_FOUND)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(errorResponse.toJsonString());
        }

        // A header problem found by the validator is returned as a 400 with the validator's own
        // error.
        Optional<McpError> headerError = httpValidator.validateModernHeaders(request, context);
        if (headerError.isPresent()) {
            McpResponse errorResponse = McpResponse.error(headerError.get(), request.getId());
            return ResponseEntity.status((HttpStatusCode) HttpStatus.BAD_REQUEST)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(errorResponse.toJsonString());
        }

        JSONObject params = request.getParamsAsObject();
        // optJSONObject yields null when notifications is absent or not an object, and that null
        // is passed on to the acknowledgement builder.
        JSONObject notifications = params.optJSONObject("notifications");
        Object subscriptionId = request.getId();

        // With a timeout of 0, Spring's SseEmitter never times out, so the stream ends only by
        // completion or error.
        SseEmitter emitter = new SseEmitter(0L);
        // The first keep-alive fires 15 s after opening and then every 15 s.
        ScheduledFuture<?> keepAliveTask =
                KEEPALIVE_EXECUTOR.scheduleAtFixedRate(
                        () -> sendKeepAlive(emitter), 15_000L, 15_000L, TimeUnit.MILLISECONDS);

        // cancel(false) stops future runs without interrupting a send already in progress; the
        // same action is shared by all three callbacks.
        Runnable cleanup = () -> keepAliveTask.cancel(false);
        emitter.onCompletion(cleanup);
        emitter.onTimeout(cleanup);
        emitter.onError(ex -> cleanup.run());

        // The acknowledgement is queued on the same single thread. It runs long before the first
        // keep-alive is due, so clients see it first.
        KEEPALIVE_EXECUTOR.execute(() -> {
            try {
                JSONObject ack = McpSseFormatter.buildSubscriptionAck(subscriptionId, notifications);
                emitter.send(SseEmitter.event()
                        .name("message")
                        .data(ack.toString()));
            } catch (IOException e) {
                // The keep-alive task is cancelled before the emitter is failed, so no further
                // frame is attempted on a broken stream.
                cleanup.run();
                emitter.completeWithError(e);
                LOGGER.error("Failed to open MCP subscription stream: " + e.getMessage(), e);
            }
        });

        return ResponseEntity.ok()
                .header("X-Accel-Buffering", "no")
                .contentType(MediaType.TEXT_EVENT_STREAM)
                .body(emitter);
    }

    /**
     * Sends an SSE comment, which clients ignore as data. A failed write ends the emitter with
     * that error, so the response does not stay open.
     */
    private static void sendKeepAlive(SseEmitter emitter) {
        try {
            emitter.send(SseEmitter.event().comment("keep-alive"));
        } catch (IOException e) {
            emitter.completeWithError(e);
        }
    }
}
