package com.jalvelio.mcp;

/**
 * A channel that carries MCP responses back to the client, either HTTP or stdio.
 */
public interface McpTransport {
    /**
     * The type of the transport.
     */
    Type getType();

    /**
     * Send a response through the transport.
     */
    void sendResponse(McpResponse response);

    /**
     * Check if the transport is available.
     */
    boolean isAvailable();

    enum Type {HTTP, STDIO}
}
