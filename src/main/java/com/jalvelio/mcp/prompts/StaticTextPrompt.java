/*
 * Builds a prompt with a single user message by putting each declared argument into a fixed
 * template. The constructor takes the argument descriptors (usually made with arg), a defaults map
 * and the template. renderMessages walks the descriptors in order and takes the caller's value,
 * else the default, else an empty string, then replaces that argument's {{name}} placeholder with
 * it.
 */
package com.jalvelio.mcp.prompts;

import com.jalvelio.mcp.McpPrompt;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A prompt whose single user message is a fixed text with {{name}} placeholders, filled from the
 * arguments given or else from the defaults.
 */
public class StaticTextPrompt implements McpPrompt {

    private final String name;
    private final String description;
    private final JSONArray arguments;
    private final Map<String, String> defaults;
    private final String template;

    public StaticTextPrompt(String name, String description, JSONArray arguments, Map<String, String> defaults,
            String template) {
        this.name = name;
        this.description = description;
        this.arguments = arguments;
        this.defaults = defaults;
        this.template = template;
    }

    /**
     * Produces one descriptor in the shape renderMessages reads: name is read with getString and
     * required with optBoolean, so a descriptor without required counts as optional.
     */
    public static JSONObject arg(String name, String description, boolean required) {
        return new JSONObject().put("name", name).put("description", description).put("required", required);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public JSONArray getArguments() {
        return arguments;
    }

    /**
     * @throws IllegalArgumentException when a required argument has neither a value nor a default
     */
    @Override
    public JSONArray renderMessages(Map<String, String> values) {
        String text = template;
        for (int i = 0; i < arguments.length(); i++) {
            JSONObject arg = arguments.getJSONObject(i);
            String argName = arg.getString("name");
            // The caller's value is used only when its key is present; otherwise the default
            // applies, and null from both means there is no value.
            String value = values.getOrDefault(argName, defaults.get(argName));
            if (value == null) {
                if (arg.optBoolean("required")) {
                    throw new IllegalArgumentException("Missing required argument: " + argName);
                }
                value = "";
            }
            // String.replace swaps every occurrence, so template "Explain {{topic}} to {{topic}}
            // users" with topic "ranking" becomes "Explain ranking to ranking users"; placeholders
            // with no matching descriptor stay as written.
            text = text.replace("{{" + argName + "}}", value);
        }
        JSONObject message = new JSONObject()
                .put("role", "user")
                .put("content", new JSONObject().put("type", "text").put("text", text));
        return new JSONArray().put(message);
    }
}
