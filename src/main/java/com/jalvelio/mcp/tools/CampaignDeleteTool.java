/*
 * Removes a campaign in one MCP call. execute turns the arguments into a JSONObject, requires a
 * campaignId, confirms with ProductMaster that the campaign exists, then calls deleteCampaign and
 * reports its boolean outcome in a small JSON result. Missing or unknown ids propagate as
 * IllegalArgumentException with their message intact; other failures are wrapped with a "Failed to
 * delete campaign" prefix.
 */
package com.jalvelio.mcp.tools;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP tool for deleting a campaign.
 * <p>
 * Wraps the ProductMaster.deleteCampaign() API to provide MCP protocol access
 * to campaign removal: the campaign is unloaded and its properties and JSON files deleted.
 * </p>
 * 
 */
public class CampaignDeleteTool implements McpTool {
    private static final Logger LOGGER = LogManager.getLogger(CampaignDeleteTool.class.getName());
    
    private final ProductMaster productMaster;
    
    /**
     * Constructor.
     * 
     * @param productMaster The ProductMaster instance to use for API calls
     */
    public CampaignDeleteTool(ProductMaster productMaster) {
        this.productMaster = productMaster;
    }
    
    @Override
    public String getName() {
        return "campaignDelete";
    }
    
    @Override
    public String getDescription() {
        return "Delete a campaign: unload it, release its resources and delete its properties and JSON files. " +
               "Use listCampaigns to discover available campaigns.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        
        JSONObject properties = new JSONObject();
        properties.put("campaignId", new JSONObject()
            .put("type", "string")
            .put("description", "Campaign identifier"));
        
        schema.put("properties", properties);
        
        JSONArray required = new JSONArray();
        required.put("campaignId");
        schema.put("required", required);
        
        return schema;
    }
    
    @Override
    public Object execute(Object arguments) throws Exception {
        LOGGER.info("Executing campaignDelete tool");
        
        // Parsing is inside the try, so JSON text that cannot be parsed ends in the generic catch
        // and is wrapped rather than treated as a validation error.
        try {
            JSONObject args;
            if (arguments instanceof JSONObject) {
                args = (JSONObject) arguments;
            } else if (arguments instanceof String) {
                args = new JSONObject((String) arguments);
            } else {
                args = new JSONObject(arguments.toString());
            }
            
            // Extract campaignId (required)
            String campaignId = args.optString("campaignId", null);
            if (campaignId == null || campaignId.isEmpty()) {
                throw new IllegalArgumentException("campaignId parameter is required");
            }
            
            // Check if campaign exists
            if (!productMaster.campaignExists(campaignId)) {
                // An unknown id is answered here with a message that points to listCampaigns;
                // deleteCampaign is reached only for a campaign ProductMaster reports as existing.
                throw new IllegalArgumentException("Campaign '" + campaignId + "' not found. Use listCampaigns to see available campaigns.");
            }
            
            // A false outcome is not treated as a failure: the tool still returns normally, so
            // McpToolExecutor marks the call as not in error, and only the success flag and
            // message tell the two outcomes apart.
            boolean success = productMaster.deleteCampaign(campaignId);
            
            JSONObject result = new JSONObject();
            result.put("campaignId", campaignId);
            result.put("success", success);
            // For campaignId c1 and a false outcome the result is
            // {"campaignId":"c1","success":false,"message":"Campaign unloaded, files not
            // deleted"}.
            result.put("message", success ? "Campaign deleted successfully" : "Campaign unloaded, files not deleted");
            
            LOGGER.info("CampaignDelete tool completed for campaign: " + campaignId);
            return result;
            
        } catch (IllegalArgumentException e) {
            LOGGER.warn("CampaignDelete tool validation error: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error executing campaignDelete tool: " + e.getMessage(), e);
            throw new Exception("Failed to delete campaign: " + e.getMessage(), e);
        }
    }
}
