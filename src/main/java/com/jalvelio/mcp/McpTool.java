package com.jalvelio.mcp;

import org.json.JSONObject;

/**
 * A callable tool exposed over MCP: its name, description and input schema describe it, and
 * execute runs it.
 */
public interface McpTool {
    /**
     * Get the name of the tool.
     */
    String getName();

    /**
     * Get a description of what the tool does.
     */
    String getDescription();

    /**
     * Get the input schema for the tool as a JSONObject.
     */
    JSONObject getInputSchema();

    /**
     * Execute the tool with the given arguments.
     */
    Object execute(Object args) throws Exception;
}
