package com.jalvelio.mcp;

import java.util.Map;

import org.json.JSONArray;

/**
 * A prompt template exposed over MCP: listed with its arguments, rendered into messages on
 * prompts/get.
 */
public interface McpPrompt {
    /**
     * Get the name of the prompt.
     */
    String getName();

    /**
     * Get a description of what the prompt is for.
     */
    String getDescription();

    /**
     * Get the argument definitions (name, description, required).
     */
    JSONArray getArguments();

    /**
     * Render the prompt messages with the given argument values.
     */
    JSONArray renderMessages(Map<String, String> arguments);
}
