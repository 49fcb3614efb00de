/*
 * Creates or refreshes a campaign in one MCP call. execute turns the arguments into a JSONObject
 * and requires campaignId and properties. It writes the optional JSON config through
 * GlobalSettingsUpdate, and only then passes the properties to ProductMaster.createCampaign, whose
 * JSON result is the tool output. Validation failures propagate as IllegalArgumentException, while
 * any other failure is wrapped with a "Failed to create campaign" prefix.
 */
package com.jalvelio.mcp.tools;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.utils.GlobalSettingsUpdate;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP tool for creating or refreshing a campaign.
 * <p>
 * Wraps the ProductMaster.createCampaign() API to provide MCP protocol access
 * to campaign creation. The properties are persisted to ecosystem-{campaignId}.properties,
 * the optional JSON config to ecosystem-{campaignId}.json, and the campaign is (re)loaded.
 * </p>
 * 
 */
public class CampaignCreateTool implements McpTool {
    private static final Logger LOGGER = LogManager.getLogger(CampaignCreateTool.class.getName());
    
    private final ProductMaster productMaster;
    
    /**
     * Constructor.
     * 
     * @param productMaster The ProductMaster instance to use for API calls
     */
    public CampaignCreateTool(ProductMaster productMaster) {
        this.productMaster = productMaster;
    }
    
    @Override
    public String getName() {
        return "campaignCreate";
    }
    
    @Override
    public String getDescription() {
        return "Create a campaign, or refresh an existing one, from properties content and an optional JSON config. " +
               "Returns the status of the loaded campaign. Use campaignGet or listCampaigns to inspect campaigns.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        
        JSONObject properties = new JSONObject();
        properties.put("campaignId", new JSONObject()
            .put("type", "string")
            .put("description", "Campaign identifier"));
        properties.put("properties", new JSONObject()
            .put("type", "string")
            .put("description", "Properties file content of the campaign (predictor.name, mongo.connect, mojo.key, ...)"));
        // Not listed in required, so leaving json out skips the config write entirely.
        properties.put("json", new JSONObject()
            .put("type", "string")
            .put("description", "Optional: JSON config content of the campaign"));
        
        schema.put("properties", properties);
        
        JSONArray required = new JSONArray();
        required.put("campaignId");
        required.put("properties");
        schema.put("required", required);
        
        return schema;
    }
    
    @Override
    public Object execute(Object arguments) throws Exception {
        LOGGER.info("Executing campaignCreate tool");
        
        // Argument parsing sits inside the try, so malformed JSON text ends up as a wrapped
        // "Failed to create campaign" exception rather than a validation error, because
        // JSONException is not an IllegalArgumentException.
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
            // Only an absent or empty value is rejected; optString turns a non-string value into
            // its text form, and that text is used as the id.
            if (campaignId == null || campaignId.isEmpty()) {
                throw new IllegalArgumentException("campaignId parameter is required");
            }
            
            // Extract properties (required)
            String propertiesContent = args.optString("properties", null);
            if (propertiesContent == null || propertiesContent.isEmpty()) {
                throw new IllegalArgumentException("properties parameter is required");
            }
            
            // The JSON config is written first, so the campaign loads with it.
            String jsonContent = args.optString("json", null);
            // When the write reports false, createCampaign is never called; the Exception thrown
            // below is caught by the generic catch, so for campaignId c1 the caller sees "Failed
            // to create campaign: JSON config not written for campaign: c1".
            if (jsonContent != null && !jsonContent.isEmpty()
                    && !new GlobalSettingsUpdate().updateCampaignPropertiesJSON(campaignId, jsonContent)) {
                throw new Exception("JSON config not written for campaign: " + campaignId);
            }
            
            JSONObject result = productMaster.createCampaign(campaignId, propertiesContent);
            LOGGER.info("CampaignCreate tool completed for campaign: " + campaignId);
            return result;
            
        } catch (IllegalArgumentException e) {
            // Validation messages reach the caller unchanged, for example "properties parameter is
            // required".
            LOGGER.warn("CampaignCreate tool validation error: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            // Wrapping keeps the original exception as the cause in the error log, while
            // McpToolExecutor shows the caller only this combined message.
            LOGGER.error("Error executing campaignCreate tool: " + e.getMessage(), e);
            throw new Exception("Failed to create campaign: " + e.getMessage(), e);
        }
    }
}
