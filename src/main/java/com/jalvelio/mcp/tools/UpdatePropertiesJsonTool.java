/*
 * Writes JSON configuration text through WorkerFileService for MCP clients. execute requires a
 * non-empty fileString. With a non-empty campaignId it calls the campaign-specific update;
 * otherwise it calls the update that finds the campaign from the content. The boolean from either
 * call becomes a result object with success and message, so a false return is reported as a normal
 * result, not as an exception. Argument errors pass through as IllegalArgumentException and
 * anything else is wrapped.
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
 * MCP tool for updating JSON config.
 * <p>
 * Supports campaign-specific JSON config updates via the campaignId parameter.
 * If campaignId is provided, persists to ecosystem-{campaignId}.json file.
 * If no campaign is provided, auto-detects from deployment_id in JSON content.
 * </p>
 * 
 */
public class UpdatePropertiesJsonTool implements McpTool {
    private static final Logger LOGGER = LogManager.getLogger(UpdatePropertiesJsonTool.class.getName());
    
    /**
     * Performs the actual write; this tool only chooses which of its two update methods to call.
     */
    private final WorkerFileService workerFileService;
    
    /**
     * Constructor.
     * 
     * @param workerFileService The WorkerFileService instance to use for updates
     */
    public UpdatePropertiesJsonTool(WorkerFileService workerFileService) {
        this.workerFileService = workerFileService;
    }
    
    @Override
    public String getName() {
        return "updatePropertiesJson";
    }
    
    @Override
    public String getDescription() {
        return "Update JSON config file. Auto-detects campaign from deployment_id in JSON content, or use campaignId parameter for explicit campaign-specific updates. " +
               "JSON config is persisted to ecosystem-{campaignId}.json file. " +
               "After updating, use refreshCampaign to load the changes.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        
        JSONObject properties = new JSONObject();
        properties.put("fileString", new JSONObject()
            .put("type", "string")
            .put("description", "JSON config content as string. Should include deployment_id for campaign detection."));
        properties.put("campaignId", new JSONObject()
            .put("type", "string")
            .put("description", "Optional: Explicit campaign ID. If provided, overrides auto-detection from deployment_id."));
        
        schema.put("properties", properties);
        
        JSONArray required = new JSONArray();
        // Only fileString is required. Leaving out campaignId selects the auto-detect branch.
        required.put("fileString");
        schema.put("required", required);
        
        return schema;
    }
    
    @Override
    public Object execute(Object arguments) throws Exception {
        LOGGER.info("Executing updatePropertiesJson tool");
        
        try {
            JSONObject args;
            // Accepts parsed JSON, raw JSON text, or any object whose toString is JSON. Malformed
            // text is reported through the generic wrapper.
            if (arguments instanceof JSONObject) {
                args = (JSONObject) arguments;
            } else if (arguments instanceof String) {
                args = new JSONObject((String) arguments);
            } else {
                args = new JSONObject(arguments.toString());
            }
            
            // Extract fileString (required)
            String fileString = args.optString("fileString", null);
            // optString gives null for an absent or JSON-null key; a non-string value is used as
            // its text.
            if (fileString == null || fileString.isEmpty()) {
                throw new IllegalArgumentException("fileString parameter is required");
            }
            
            // Extract campaignId (optional - for explicit campaign-specific updates)
            String campaignId = args.optString("campaignId", null);
            
            // Empty headers; the campaign is passed as an argument
            Map<String, String> headers = new HashMap<String, String>();
            
            // Call appropriate WorkerFileService method
            boolean success;
            // An empty campaignId counts as absent, so "" takes the auto-detect branch instead of
            // being passed on as an id.
            if (campaignId != null && !campaignId.isEmpty()) {
                // Explicit campaign-specific update
                LOGGER.info("Updating JSON config for campaign: " + campaignId);
                // fileString is passed on without parsing here, so whether it is valid JSON is
                // left to the service.
                success = workerFileService.updateCampaignPropertiesJSON(headers, campaignId, fileString);
            } else {
                // Auto-detect campaign from deployment_id in JSON
                LOGGER.info("Updating JSON config (auto-detect campaign)");
                success = workerFileService.updatePropertiesJSON(headers, fileString);
            }
            
            // The result has the same two keys on both outcomes; for example, a false return gives
            // {"success": false, "message": "Failed to update JSON config"}.
            JSONObject result = new JSONObject();
            result.put("success", success);
            result.put("message", success ? "JSON config updated successfully" : "Failed to update JSON config");
            
            LOGGER.info("UpdatePropertiesJson tool completed: " + (success ? "success" : "failed"));
            return result;
            
        } catch (IllegalArgumentException e) {
            LOGGER.warn("UpdatePropertiesJson tool validation error: " + e.getMessage());
            // Rethrown unchanged so a missing fileString keeps its own message.
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error executing updatePropertiesJson tool: " + e.getMessage(), e);
            // Any other failure, including one thrown by the service, is wrapped with the cause
            // kept.
            throw new Exception("Failed to update JSON config: " + e.getMessage(), e);
        }
    }
}
