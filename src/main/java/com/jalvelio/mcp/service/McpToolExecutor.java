package com.jalvelio.mcp.service;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements tools/list and tools/call over the tool registry.
 */
public class McpToolExecutor {

    private static final Logger LOGGER = LogManager.getLogger(McpToolExecutor.class.getName());

    private final McpToolRegistry toolRegistry;

    public McpToolExecutor(McpToolRegistry toolRegistry) {
        this.toolRegistry = toolRegistry;
    }

    public JSONObject listTools() {
        List<JSONObject> toolsList = new ArrayList<>();
        // getAllTools returns a copy, so registrations during the loop do not affect it. The order
        // follows the map, not registration.
        for (McpTool tool : toolRegistry.getAllTools().values()) {
            JSONObject def = new JSONObject();
            def.put("name", tool.getName());
            def.put("description", tool.getDescription());
            def.put("inputSchema", tool.getInputSchema());
            toolsList.add(def);
        }

        JSONObject result = new JSONObject();
        result.put("tools", new JSONArray(toolsList));
        return result;
    }

    /**
     * A failure inside the tool is reported in the result (isError true) so the caller can
     * correct its arguments; only an unknown tool is a protocol error.
     *
     * @throws IllegalArgumentException when no tool has this name
     */
    public JSONObject callTool(String name, Object arguments) {
        McpTool tool = toolRegistry.getTool(name);
        if (tool == null) {
            throw new IllegalArgumentException("Tool not found: " + name);
        }

        JSONObject result = new JSONObject();
        String text;
        try {
            // Missing arguments become {}, so tools that parse their input never see null.
            Object output = tool.execute(arguments == null ? new JSONObject() : arguments);
            // A JSONObject result is sent as its JSON text. No output gives an empty text.
            text = output == null ? "" : output.toString();
            result.put("isError", false);
        } catch (Exception e) {
            LOGGER.warn("McpToolExecutor:callTool:E001: tool " + name + " failed: " + e.getMessage());
            // Some exceptions carry no message; toString then gives at least the class name.
            text = e.getMessage() == null ? e.toString() : e.getMessage();
            result.put("isError", true);
        }
        result.put("content", new JSONArray().put(new JSONObject().put("type", "text").put("text", text)));
        return result;
    }
}
