/*
 * Starts learning runs for MCP clients through a single optional argument. execute normalizes the
 * arguments into a JSONObject. When campaignId is non-empty it confirms the campaign exists and
 * sends a body naming it; otherwise it calls ProductMaster.triggerLearning with a null body. The
 * returned JSON text is parsed into the result. IllegalArgumentException passes through unchanged,
 * and anything else is wrapped.
 */
package com.jalvelio.mcp.tools;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP tool for triggering learning.
 * <p>
 * Wraps the ProductMaster.triggerLearning() API to provide MCP protocol access
 * to learning trigger functionality. Campaign parameter is optional - if not specified,
 * triggers legacy single-campaign learning path.
 * </p>
 * 
 */
public class LearningTriggerTool implements McpTool {
    private static final Logger LOGGER = LogManager.getLogger(LearningTriggerTool.class.getName());
    
    /**
     * Used both for the campaign existence check and for the learning call itself.
     */
    private final ProductMaster productMaster;
    
    /**
     * Constructor.
     * 
     * @param productMaster The ProductMaster instance to use for API calls
     */
    public LearningTriggerTool(ProductMaster productMaster) {
        this.productMaster = productMaster;
    }
    
    @Override
    public String getName() {
        return "learningTrigger";
    }
    
    @Override
    public String getDescription() {
        return "Trigger learning for a specific campaign or all campaigns. If campaignId is not specified, " +
               "triggers legacy single-campaign learning. Use listCampaigns to discover available campaigns.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        
        JSONObject properties = new JSONObject();
        properties.put("campaignId", new JSONObject()
            .put("type", "string")
            .put("description", "Optional: Campaign identifier. If not provided, triggers legacy single-campaign learning."));
        
        schema.put("properties", properties);
        // An empty required array lets clients call the tool with no arguments at all.
        schema.put("required", new JSONArray());
        
        return schema;
    }
    
    @Override
    public Object execute(Object arguments) throws Exception {
        LOGGER.info("Executing learningTrigger tool");
        
        try {
            JSONObject args;
            // Accepts parsed JSON, raw JSON text, or any object whose toString is JSON. Malformed
            // text ends in the generic wrapper, not the validation branch.
            if (arguments instanceof JSONObject) {
                args = (JSONObject) arguments;
            } else if (arguments instanceof String) {
                args = new JSONObject((String) arguments);
            } else {
                args = new JSONObject(arguments.toString());
            }
            
            // Extract campaignId (optional)
            String campaignId = args.optString("campaignId", null);
            
            // Build request JSON
            String requestBody = null;
            // An empty string counts the same as an absent campaignId. So {"campaignId": ""} takes
            // the legacy path with a null body instead of failing the existence check.
            if (campaignId != null && !campaignId.isEmpty()) {
                // Check if campaign exists
                if (!productMaster.campaignExists(campaignId)) {
                    throw new IllegalArgumentException("Campaign '" + campaignId + "' not found. Use listCampaigns to see available campaigns.");
                }
                
                JSONObject request = new JSONObject();
                // The body names the campaign under the key campaign, not campaignId; for example,
                // campaignId "c1" is sent as {"campaign":"c1"}.
                request.put("campaign", campaignId);
                requestBody = request.toString();
                
                LOGGER.info("Triggering learning for campaign: " + campaignId);
            } else {
                LOGGER.info("Triggering legacy single-campaign learning");
            }
            
            // Call ProductMaster.triggerLearning() without headers
            String response = productMaster.triggerLearning(null, requestBody);
            
            // Parse response JSON
            JSONObject result = new JSONObject(response);
            LOGGER.info("LearningTrigger tool completed");
            return result;
            
        } catch (IllegalArgumentException e) {
            LOGGER.warn("LearningTrigger tool validation error: " + e.getMessage());
            // Rethrown unchanged so an unknown campaign is reported with its own message rather
            // than the learning-failure prefix.
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error executing learningTrigger tool: " + e.getMessage(), e);
            // Keeps the original exception as cause, so the underlying failure stays in the stack
            // trace.
            throw new Exception("Failed to trigger learning: " + e.getMessage(), e);
        }
    }
}
