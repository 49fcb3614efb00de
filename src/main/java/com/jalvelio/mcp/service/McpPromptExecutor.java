/*
 * Answers prompt listing and prompt retrieval from the contents of a McpPromptRegistry.
 * listPrompts builds one definition per registered prompt. getPrompt looks a prompt up by name,
 * flattens the caller's arguments into a string map and lets the prompt render its messages from
 * it. Arguments may arrive as a JSONObject, a Map or null, and any other type yields an empty map.
 */
package com.jalvelio.mcp.service;

import com.jalvelio.mcp.McpPrompt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class McpPromptExecutor {

    private final McpPromptRegistry promptRegistry;

    public McpPromptExecutor(McpPromptRegistry promptRegistry) {
        this.promptRegistry = promptRegistry;
    }

    public JSONObject listPrompts() {
        List<JSONObject> promptsList = new ArrayList<>();
        for (McpPrompt prompt : promptRegistry.getAllPrompts().values()) {
            JSONObject def = new JSONObject();
            def.put("name", prompt.getName());
            def.put("description", prompt.getDescription());
            JSONArray args = prompt.getArguments();
            // The arguments key is left out when a prompt's arguments are null or empty, so such a
            // definition holds only name and description.
            if (args != null && !args.isEmpty()) {
                def.put("arguments", args);
            }
            promptsList.add(def);
        }

        JSONObject result = new JSONObject();
        result.put("prompts", new JSONArray(promptsList));
        return result;
    }

    /**
     * An unknown name throws IllegalArgumentException before any arguments are converted.
     */
    public JSONObject getPrompt(String name, Object arguments) throws IllegalArgumentException {
        McpPrompt prompt = promptRegistry.getPrompt(name);
        if (prompt == null) {
            throw new IllegalArgumentException("Prompt not found: " + name);
        }

        Map<String, String> argMap = toStringMap(arguments);

        JSONObject result = new JSONObject();
        result.put("description", prompt.getDescription());
        result.put("messages", prompt.renderMessages(argMap));
        return result;
    }

    /**
     * Entries with null or JSON null values are dropped rather than passed on as the text "null".
     * For example, {"a":1,"b":null} becomes {a="1"}, and other values become strings through
     * String.valueOf.
     */
    private static Map<String, String> toStringMap(Object arguments) {
        Map<String, String> argMap = new HashMap<>();
        if (arguments == null) {
            return argMap;
        }
        if (arguments instanceof JSONObject json) {
            for (String key : json.keySet()) {
                Object value = json.get(key);
                if (value != null && !JSONObject.NULL.equals(value)) {
                    argMap.put(key, String.valueOf(value));
                }
            }
            return argMap;
        }
        if (arguments instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    argMap.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        }
        return argMap;
    }
}
