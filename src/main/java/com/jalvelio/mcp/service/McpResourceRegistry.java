package com.jalvelio.mcp.service;

import com.jalvelio.mcp.McpResource;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Registry for MCP resources
 * Manages registration and lookup of MCP resources
 */
@Component
public class McpResourceRegistry {

    private static final Logger LOGGER = LogManager.getLogger(McpResourceRegistry.class.getName());

    /**
     * Keyed by URI, so registering a second resource with the same URI replaces the first.
     */
    private final Map<String, McpResource> resources = new ConcurrentHashMap<>();

    /**
     * Register an MCP resource
     *
     * @param resource The MCP resource to register
     */
    public void register(McpResource resource) {
        if (resource == null) {
            throw new IllegalArgumentException("Resource cannot be null");
        }

        String uri = resource.getUri();
        // The URI is read once at registration; a resource whose URI later changes stays filed
        // under the old key.
        if (uri == null || uri.isEmpty()) {
            throw new IllegalArgumentException("Resource URI cannot be null or empty");
        }

        resources.put(uri, resource);
        LOGGER.info("Registered MCP resource: " + uri);
    }

    /**
     * Unregister a resource by URI
     *
     * @param uri The resource URI
     */
    public void unregister(String uri) {
        // Removing an unknown URI is a silent no-op.
        McpResource removed = resources.remove(uri);
        if (removed != null) {
            LOGGER.info("Unregistered MCP resource: " + uri);
        }
    }

    /**
     * Get a resource by URI
     *
     * @param uri The resource URI
     * @return The MCP resource or null if not found
     */
    public McpResource getResource(String uri) {
        return resources.get(uri);
    }

    /**
     * Check if a resource exists
     *
     * @param uri The resource URI
     * @return true if resource exists
     */
    public boolean hasResource(String uri) {
        return resources.containsKey(uri);
    }

    /**
     * Get all registered resources
     *
     * @return Map of URI to resource
     */
    public Map<String, McpResource> getAllResources() {
        // Returns a copy, so callers can iterate safely and changes to it do not affect the
        // registry.
        return new ConcurrentHashMap<>(resources);
    }

    /**
     * Get the number of registered resources
     *
     * @return Resource count
     */
    public int size() {
        return resources.size();
    }
}
