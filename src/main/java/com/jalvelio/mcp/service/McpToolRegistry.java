/*
 * Holds the MCP tools by name in a concurrent map, so tools can be registered and looked up from
 * different threads. McpToolExecutor reads the map through getTool for tools/call and through
 * getAllTools for tools/list.
 */
package com.jalvelio.mcp.service;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Registry for MCP tools, keyed by tool name (what tools/list shows and tools/call looks up).
 */
@Component
public class McpToolRegistry {

    private static final Logger LOGGER = LogManager.getLogger(McpToolRegistry.class.getName());

    private final Map<String, McpTool> tools = new ConcurrentHashMap<>();

    public void register(McpTool tool) {
        if (tool == null) {
            throw new IllegalArgumentException("Tool cannot be null");
        }

        String name = tool.getName();
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Tool name cannot be null or empty");
        }

        // A second tool with the same name replaces the first without error.
        tools.put(name, tool);
        LOGGER.info("Registered MCP tool: " + name);
    }

    public McpTool getTool(String name) {
        return tools.get(name);
    }

    public Map<String, McpTool> getAllTools() {
        // Returns a copy, so callers may iterate or change it without touching the registry, and
        // they do not see tools registered afterwards.
        return new ConcurrentHashMap<>(tools);
    }

    public int size() {
        return tools.size();
    }
}
