/*
 * Checks invoke-style arguments without running a prediction. execute takes the nested arguments
 * object, passes it to RuntimeOntologyService.validateInvoke and returns the ValidationResult as
 * JSON, tagged with the ontology class and the tool the arguments belong to.
 */
package com.jalvelio.mcp.tools;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.ontology.runtime.RuntimeOntologyService;
import com.jalvelio.ontology.runtime.ValidationResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates invoke arguments against the runtime ontology.
 */
public class ValidateInvokeRequestTool implements McpTool {

    private final RuntimeOntologyService ontologyService;

    /**
     * Constructs the tool with the runtime ontology service.
     *
     * @param ontologyService ontology service
     */
    public ValidateInvokeRequestTool(RuntimeOntologyService ontologyService) {
        this.ontologyService = ontologyService;
    }

    @Override
    public String getName() {
        return "validateInvokeRequest";
    }

    @Override
    public String getDescription() {
        return "Validate invoke arguments against the runtime InvocationRequest ontology (campaign, customer, channel required; params must be a JSON string).";
    }

    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        JSONObject properties = new JSONObject();
        properties.put("arguments", new JSONObject()
                .put("type", "object")
                .put("description", "Same shape as the invoke tool arguments"));
        schema.put("properties", properties);
        // The invoke arguments are nested under one key, so clients send {"arguments": {...}}
        // rather than the fields at top level.
        schema.put("required", new JSONArray().put("arguments"));
        return schema;
    }

    @Override
    public Object execute(Object arguments) throws Exception {
        JSONObject args = toJson(arguments);
        JSONObject invokeArgs = args.optJSONObject("arguments");
        // optJSONObject returns null when the key is missing or holds a non-object, so arguments
        // sent as a JSON string are rejected here. Nothing in execute catches exceptions; they
        // reach the caller as thrown.
        if (invokeArgs == null) {
            throw new IllegalArgumentException("arguments object is required");
        }
        ValidationResult result = ontologyService.validateInvoke(invokeArgs);
        JSONObject response = result.toJson();
        // Both tags are added after toJson, so they replace any keys of the same name the result
        // already had.
        response.put("ontologyClass", "InvocationRequest");
        response.put("mcpTool", "invoke");
        return response;
    }

    /**
     * Parsed JSON is used as-is, text is parsed, and any other object goes through toString before
     * parsing.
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
