/*
 * Reads the status of one campaign in one MCP call. execute turns the arguments into a JSONObject,
 * requires a campaignId and checks that ProductMaster knows the campaign. It then fetches the
 * campaign's CampaignContext and returns that context's getStatus JSON unchanged. Missing or
 * unknown ids propagate as IllegalArgumentException; a null context or any other failure is
 * wrapped with a "Failed to get campaign" prefix.
 */
package com.jalvelio.mcp.tools;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.runtime.CampaignContext;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP tool for reading one campaign.
 * <p>
 * Wraps the ProductMaster.getCampaignContext() API to provide MCP protocol access
 * to the status of a campaign: models, offers, plugins and execution metrics.
 * </p>
 * 
 */
public class CampaignGetTool implements McpTool {
    private static final Logger LOGGER = LogManager.getLogger(CampaignGetTool.class.getName());
    
    private final ProductMaster productMaster;
    
    /**
     * Constructor.
     * 
     * @param productMaster The ProductMaster instance to use for API calls
     */
    public CampaignGetTool(ProductMaster productMaster) {
        this.productMaster = productMaster;
    }
    
    @Override
    public String getName() {
        return "campaignGet";
    }
    
    @Override
    public String getDescription() {
        return "Get the status of a campaign: models and offers loaded, plugins, epsilon and execution metrics. " +
               "Use listCampaigns to discover available campaigns.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        
        JSONObject properties = new JSONObject();
        properties.put("campaignId", new JSONObject()
            .put("type", "string")
            .put("description", "Campaign identifier. Use listCampaigns to discover available campaigns."));
        
        schema.put("properties", properties);
        
        JSONArray required = new JSONArray();
        required.put("campaignId");
        schema.put("required", required);
        
        return schema;
    }
    
    @Override
    public Object execute(Object arguments) throws Exception {
        LOGGER.info("Executing campaignGet tool");
        
        // Because parsing is inside the try, malformed argument text ends in the generic catch and
        // is wrapped, since JSONException is not an IllegalArgumentException.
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
                // The existence check produces a not-found message that points to listCampaigns;
                // only an id that passes it reaches getCampaignContext.
                throw new IllegalArgumentException("Campaign '" + campaignId + "' not found. Use listCampaigns to see available campaigns.");
            }
            
            CampaignContext context = productMaster.getCampaignContext(campaignId);
            // A null context is still handled after the existence check. The Exception thrown here
            // is caught below, so for campaignId c1 the caller sees "Failed to get campaign:
            // Campaign context not available: c1".
            if (context == null) {
                throw new Exception("Campaign context not available: " + campaignId);
            }
            
            // The status object is returned exactly as the context produces it, with nothing
            // added, so its fields are whatever getStatus builds.
            JSONObject result = context.getStatus();
            LOGGER.info("CampaignGet tool completed for campaign: " + campaignId);
            return result;
            
        } catch (IllegalArgumentException e) {
            // Validation messages are rethrown unchanged so the caller reads the exact reason.
            LOGGER.warn("CampaignGet tool validation error: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error executing campaignGet tool: " + e.getMessage(), e);
            throw new Exception("Failed to get campaign: " + e.getMessage(), e);
        }
    }
}
