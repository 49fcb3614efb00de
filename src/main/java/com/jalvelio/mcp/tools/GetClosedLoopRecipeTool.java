/*
 * Exposes the runtime ontology's closed-loop recipe as an MCP tool that takes no arguments.
 * execute ignores whatever arguments arrive and returns what
 * RuntimeOntologyService.getClosedLoopRecipe gives on each call.
 */
package com.jalvelio.mcp.tools;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.ontology.runtime.RuntimeOntologyService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Returns the canonical closed-loop workflow (listCampaigns, validate, invoke, validate,
 * response) from the runtime ontology.
 */
public class GetClosedLoopRecipeTool implements McpTool {

    private final RuntimeOntologyService ontologyService;

    public GetClosedLoopRecipeTool(RuntimeOntologyService ontologyService) {
        this.ontologyService = ontologyService;
    }

    @Override
    public String getName() {
        return "getClosedLoopRecipe";
    }

    @Override
    public String getDescription() {
        return "Get the runtime closed-loop recipe: the ordered MCP tool sequence with required and optional fields per step, "
                + "and the rules for params, uuid reuse and offer matching.";
    }

    @Override
    public JSONObject getInputSchema() {
        // An empty properties object and an empty required list advertise that the tool takes no
        // input.
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        schema.put("properties", new JSONObject());
        schema.put("required", new JSONArray());
        return schema;
    }

    @Override
    public Object execute(Object arguments) throws Exception {
        // Nothing is caught here, so any exception from the service reaches McpToolExecutor, which
        // reports it as an error result.
        return ontologyService.getClosedLoopRecipe();
    }
}
