/*
 * Writes properties-format text through WorkerFileService for MCP clients. execute requires a
 * non-empty fileString. A non-empty campaignId routes to the campaign-specific update; otherwise
 * the campaign is left for the service to find from the content. Either call returns a boolean
 * that is reported as a success flag plus message, so a failed write comes back as an ordinary
 * result. Missing arguments raise IllegalArgumentException unchanged, and other errors are wrapped
 * with their cause.
 */
package com.jalvelio.mcp.tools;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.runtime.WorkerFileService;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP tool for updating properties file.
 * <p>
 * Supports campaign-specific properties updates via the campaignId parameter.
 * If campaignId is provided, persists to ecosystem-{campaignId}.properties file.
 * If no campaign is provided, auto-detects from predictor.name in properties content.
 * </p>
 * 
 */
public class UpdatePropertiesTool implements McpTool {
    private static final Logger LOGGER = LogManager.getLogger(UpdatePropertiesTool.class.getName());
    
    /**
     * Does the writing; this tool only decides between its campaign-specific and auto-detect
     * updates.
     */
    private final WorkerFileService workerFileService;
    
    /**
     * Constructor.
     * 
     * @param workerFileService The WorkerFileService instance to use for updates
     */
    public UpdatePropertiesTool(WorkerFileService workerFileService) {
        this.workerFileService = workerFileService;
    }
    
    @Override
    public String getName() {
        return "updateProperties";
    }
    
    @Override
    public String getDescription() {
        return "Update properties file. Auto-detects campaign from predictor.name in properties content, or use campaignId parameter for explicit campaign-specific updates. " +
               "Properties are persisted to ecosystem-{campaignId}.properties file. " +
               "After updating, use refreshCampaign to load the changes.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        
        JSONObject properties = new JSONObject();
        properties.put("fileString", new JSONObject()
            .put("type", "string")
            .put("description", "Properties file content as string. Should include predictor.name=... for campaign detection."));
        properties.put("campaignId", new JSONObject()
            .put("type", "string")
            .put("description", "Optional: Explicit campaign ID. If provided, overrides auto-detection from predictor.name."));
        
        schema.put("properties", properties);
        
        JSONArray required = new JSONArray();
        // fileString is the only required input; without campaignId the auto-detect update is
        // used.
        required.put("fileString");
        schema.put("required", required);
        
        return schema;
    }
    
    @Override
    public Object execute(Object arguments) throws Exception {
        LOGGER.info("Executing updateProperties tool");
        
        try {
            JSONObject args;
            // Argument normalization matches the other tools. Text that is not a JSON object fails
            // with a JSONException that lands in the generic wrapper.
            if (arguments instanceof JSONObject) {
                args = (JSONObject) arguments;
            } else if (arguments instanceof String) {
                args = new JSONObject((String) arguments);
            } else {
                args = new JSONObject(arguments.toString());
            }
            
            // Extract fileString (required)
            String fileString = args.optString("fileString", null);
            // A missing, JSON-null or empty fileString is rejected before any service call is
            // made.
            if (fileString == null || fileString.isEmpty()) {
                throw new IllegalArgumentException("fileString parameter is required");
            }
            
            // Extract campaignId (optional - for explicit campaign-specific updates)
            String campaignId = args.optString("campaignId", null);
            
            // Empty headers; the campaign is passed as an argument
            Map<String, String> headers = new HashMap<String, String>();
            
            // Call appropriate WorkerFileService method
            boolean success;
            // "" is treated like an absent campaignId, so it selects the auto-detect path rather
            // than a campaign named by an empty string.
            if (campaignId != null && !campaignId.isEmpty()) {
                // Explicit campaign-specific update
                LOGGER.info("Updating properties for campaign: " + campaignId);
                // The content is passed through as given; no properties parsing happens in this
                // class.
                success = workerFileService.updateCampaignProperties(headers, campaignId, fileString);
            } else {
                // Auto-detect campaign from predictor.name in properties
                LOGGER.info("Updating properties (auto-detect campaign)");
               success = workerFileService.updateProperties(headers, fileString);
            }
            
            // Both outcomes produce the same keys; a true return gives {"success": true,
            // "message": "Properties updated successfully"}.
            JSONObject result = new JSONObject();
            result.put("success", success);
            result.put("message", success ? "Properties updated successfully" : "Failed to update properties");
            
            LOGGER.info("UpdateProperties tool completed: " + (success ? "success" : "failed"));
            return result;
            
        } catch (IllegalArgumentException e) {
            LOGGER.warn("UpdateProperties tool validation error: " + e.getMessage());
            // Rethrown as-is so the caller gets the original message without the update-failure
            // prefix.
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error executing updateProperties tool: " + e.getMessage(), e);
            // Wraps service and parsing errors alike, keeping the original as cause.
            throw new Exception("Failed to update properties: " + e.getMessage(), e);
        }
    }
}
