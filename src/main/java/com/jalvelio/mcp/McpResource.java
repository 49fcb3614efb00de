package com.jalvelio.mcp;

/**
 * A readable MCP resource, addressed by its URI.
 */
public interface McpResource {
    /**
     * Get the URI that identifies the resource.
     */
    String getUri();

    /**
     * Get the display name of the resource.
     */
    String getName();

    /**
     * Get a description of the resource content.
     */
    String getDescription();

    /**
     * Get the MIME type of the content read.
     */
    String getMimeType();

    /**
     * Read the current content of the resource.
     */
    Object read() throws Exception;
}
