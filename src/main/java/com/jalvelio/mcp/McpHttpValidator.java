package com.jalvelio.mcp;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * HTTP-level checks of the Streamable HTTP transport: the Origin header (against DNS rebinding)
 * and the headers that modern-era requests must carry.
 */
public class McpHttpValidator {

    private static final Set<String> LOOPBACK_HOSTS = Set.of("localhost", "127.0.0.1", "[::1]", "::1");

    /**
     * A present Origin must name a loopback host or the host the request was sent to.
     *
     * @return the reason for rejecting the request, empty when it may proceed
     */
    public Optional<String> validateOrigin(Map<String, String> headers) {
        String origin = McpRequestContext.headerValue(headers, "Origin");
        // Clients that send no Origin, such as non-browser ones, are let through.
        if (origin == null || origin.isBlank()) {
            return Optional.empty();
        }
        String originHost;
        try {
            // An unparsable Origin, or one without a host such as "null", is rejected below.
            originHost = URI.create(origin.trim()).getHost();
        } catch (IllegalArgumentException e) {
            originHost = null;
        }
        if (originHost == null) {
            return Optional.of("Invalid Origin header: " + origin);
        }
        String host = McpRequestContext.headerValue(headers, "Host");
        // Host is "name:port" or "[v6]:port"; only the name part is compared.
        if (host != null) {
            host = host.trim().replaceFirst(":\\d+$", "");
        }
        // Ports are not compared, so any localhost port passes. Without a Host header, only
        // loopback origins match.
        if (LOOPBACK_HOSTS.contains(originHost.toLowerCase()) || originHost.equalsIgnoreCase(host)) {
            return Optional.empty();
        }
        return Optional.of("Origin not allowed: " + origin);
    }

    /**
     * Modern-era requests accept both response formats and repeat their protocol version in the
     * MCP-Protocol-Version header.
     */
    public Optional<McpError> validateModernHeaders(McpRequest request, McpRequestContext context) {
        // Accept is checked first, so a request failing both checks gets NOT_ACCEPTABLE.
        if (!McpAcceptNegotiator.acceptsStreamableHttp(context.getHeaders())) {
            return Optional.of(new McpError(McpError.NOT_ACCEPTABLE,
                    "Not acceptable: Accept must list application/json and text/event-stream"));
        }
        String headerVersion = context.getHeaderVersion();
        if (headerVersion == null) {
            return Optional.of(new McpError(McpError.HEADER_MISMATCH,
                    "Header mismatch: MCP-Protocol-Version header is required for " + request.getMethod()));
        }
        String bodyVersion = context.getBodyVersion();
        // When the body names no version, the header alone is enough.
        if (bodyVersion != null && !bodyVersion.equals(headerVersion)) {
            return Optional.of(new McpError(McpError.HEADER_MISMATCH, "Header mismatch: MCP-Protocol-Version "
                    + headerVersion + " differs from protocolVersion " + bodyVersion));
        }
        return Optional.empty();
    }
}
