/*
 * Returns ProductMaster.listCampaigns to MCP clients unchanged. The tool takes no input: its
 * schema is empty and execute ignores the argument it receives.
 */
package com.jalvelio.mcp.tools;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP tool for listing all active campaigns.
 * <p>
 * Wraps the ProductMaster.listCampaigns() API to provide MCP protocol access.
 * This is the primary way to discover available campaigns.
 * </p>
 * 
 */
public class ListCampaignsTool implements McpTool {
    private static final Logger LOGGER = LogManager.getLogger(ListCampaignsTool.class.getName());
    
    private final ProductMaster productMaster;
    
    /**
     * Constructor.
     * 
     * @param productMaster The ProductMaster instance to use for API calls
     */
    public ListCampaignsTool(ProductMaster productMaster) {
        this.productMaster = productMaster;
    }
    
    @Override
    public String getName() {
        return "listCampaigns";
    }
    
    @Override
    public String getDescription() {
        return "List all active campaigns with their metadata. Returns campaign IDs, creation time, " +
               "model counts, and execution metrics. Use this tool to discover available campaigns " +
               "before calling campaign-specific tools.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        // Empty properties and an empty required array advertise a call with no inputs.
        schema.put("properties", new JSONObject());
        schema.put("required", new JSONArray());
        
        return schema;
    }
    
    @Override
    public Object execute(Object arguments) throws Exception {
        LOGGER.info("Executing listCampaigns tool");
        
        try {
            JSONObject result = productMaster.listCampaigns();
            // total is read only for this log line. A result without it logs 0 and is still
            // returned unchanged.
            LOGGER.info("Listed " + result.optInt("total", 0) + " active campaign(s)");
            return result;
        } catch (Exception e) {
            LOGGER.error("Error listing campaigns: " + e.getMessage(), e);
            // Every failure is rethrown as a generic Exception with the original as cause, so
            // callers see one message prefix for all errors from this tool.
            throw new Exception("Failed to list campaigns: " + e.getMessage(), e);
        }
    }
}
