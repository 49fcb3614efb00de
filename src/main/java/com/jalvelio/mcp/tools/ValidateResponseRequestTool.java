/*
 * Checks response-style arguments without sending feedback. execute pulls the nested arguments
 * object, hands it to RuntimeOntologyService.validateResponse and returns the ValidationResult as
 * JSON, labeled with the ontology class and the matching tool name.
 */
package com.jalvelio.mcp.tools;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.ontology.runtime.RuntimeOntologyService;
import com.jalvelio.ontology.runtime.ValidationResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates response arguments against the runtime ontology.
 */
public class ValidateResponseRequestTool implements McpTool {

    /**
     * Shared by every validation call; the tool keeps no other state.
     */
    private final RuntimeOntologyService ontologyService;

    public ValidateResponseRequestTool(RuntimeOntologyService ontologyService) {
        this.ontologyService = ontologyService;
    }

    @Override
    public String getName() {
        return "validateResponseRequest";
    }

    @Override
    public String getDescription() {
        return "Validate response arguments against the runtime ResponseFeedback ontology (uuid, channel_name, offers_accepted with offer_name).";
    }

    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        JSONObject properties = new JSONObject();
        properties.put("arguments", new JSONObject()
                .put("type", "object")
                .put("description", "Same shape as the response tool arguments"));
        schema.put("properties", properties);
        // Clients wrap the real response arguments as {"arguments": {...}} instead of sending the
        // fields at top level.
        schema.put("required", new JSONArray().put("arguments"));
        return schema;
    }

    @Override
    public Object execute(Object arguments) throws Exception {
        JSONObject args = toJson(arguments);
        JSONObject responseArgs = args.optJSONObject("arguments");
        // A missing key, or a value that is not a JSON object, such as the same arguments sent as
        // text, yields null and is rejected. Exceptions are not caught or wrapped here.
        if (responseArgs == null) {
            throw new IllegalArgumentException("arguments object is required");
        }
        ValidationResult result = ontologyService.validateResponse(responseArgs);
        JSONObject response = result.toJson();
        // Put after toJson, so these two keys override any same-named keys in the validation
        // output.
        response.put("ontologyClass", "ResponseFeedback");
        response.put("mcpTool", "response");
        return response;
    }

    /**
     * Normalizes the raw argument: a JSONObject is returned as-is, a String is parsed, and
     * anything else is parsed from its toString.
     */
    private static JSONObject toJson(Object arguments) {
        if (arguments instanceof JSONObject) {
            return (JSONObject) arguments;
        }
        if (arguments instanceof String) {
            return new JSONObject((String) arguments);
        }
        return new JSONObject(arguments.toString());
    }
}
