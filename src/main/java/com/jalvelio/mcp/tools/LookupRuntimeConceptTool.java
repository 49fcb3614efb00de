/*
 * Serves two lookups from one tool. A non-blank localName fetches one concept's JSON from
 * RuntimeOntologyService. Otherwise the query text and limit go to listConcepts, and the results
 * come back with the query echoed. An unknown name raises IllegalArgumentException, which
 * McpToolExecutor turns into an error result.
 */
package com.jalvelio.mcp.tools;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.ontology.runtime.RuntimeOntologyService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Looks up one runtime ontology concept by local name, or searches the concepts by text.
 */
public class LookupRuntimeConceptTool implements McpTool {

    private final RuntimeOntologyService ontologyService;

    public LookupRuntimeConceptTool(RuntimeOntologyService ontologyService) {
        this.ontologyService = ontologyService;
    }

    @Override
    public String getName() {
        return "lookupRuntimeConcept";
    }

    @Override
    public String getDescription() {
        return "Look up a runtime ontology concept (e.g. InvocationRequest, ResponseFeedback, CampaignContext) by localName, "
                + "or search concepts by query; returns labels, definitions and the MCP tools that use each concept.";
    }

    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        JSONObject properties = new JSONObject();
        properties.put("localName", new JSONObject()
                .put("type", "string")
                .put("description", "Exact concept name, e.g. InvocationRequest"));
        properties.put("query", new JSONObject()
                .put("type", "string")
                .put("description", "Search text matched against names, labels, definitions and tools (used when localName is absent)"));
        properties.put("limit", new JSONObject()
                .put("type", "integer")
                .put("description", "Maximum search results (default 20, at most 100)"));
        schema.put("properties", properties);
        // No field is required because either localName or query may be given, and a call with
        // neither still runs a search.
        schema.put("required", new JSONArray());
        return schema;
    }

    @Override
    public Object execute(Object arguments) throws Exception {
        JSONObject args = toJson(arguments);
        String localName = args.optString("localName", "");
        // localName takes precedence: when it is non-blank, query and limit are ignored even if
        // supplied.
        if (!localName.isBlank()) {
            JSONObject concept = ontologyService.getConceptJson(localName);
            if (concept == null) {
                throw new IllegalArgumentException("Unknown runtime ontology concept: " + localName);
            }
            return concept;
        }
        // An absent query becomes an empty string and is passed on as it is, and a missing or
        // non-numeric limit becomes 20; this class applies no upper bound to the limit.
        String query = args.optString("query", "");
        JSONObject response = new JSONObject();
        response.put("query", query);
        response.put("concepts", ontologyService.listConcepts(query, args.optInt("limit", 20)));
        return response;
    }

    /**
     * Accepts a JSONObject, JSON text, or any object whose toString is JSON text; anything else
     * makes the JSONObject constructor throw JSONException.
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
