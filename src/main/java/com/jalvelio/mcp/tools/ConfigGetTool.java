package com.jalvelio.mcp.tools;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.runtime.ResourceMaster;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP tool for reading the runtime configuration.
 * <p>
 * Wraps the ResourceMaster.getConfig() API to provide MCP protocol access
 * to the global settings and plugin configuration.
 * </p>
 * 
 */
public class ConfigGetTool implements McpTool {
    private static final Logger LOGGER = LogManager.getLogger(ConfigGetTool.class.getName());
    
    private final ResourceMaster resourceMaster;
    
    /**
     * Constructor.
     * 
     * @param resourceMaster The ResourceMaster instance to use for API calls
     */
    public ConfigGetTool(ResourceMaster resourceMaster) {
        this.resourceMaster = resourceMaster;
    }
    
    @Override
    public String getName() {
        return "configGet";
    }
    
    @Override
    public String getDescription() {
        return "Get the runtime configuration: global settings and the pre-predict, post-predict and reward plugins in use. " +
               "Use campaignGet for the settings of one campaign.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        // No inputs, so clients may send {} or nothing.
        schema.put("properties", new JSONObject());
        schema.put("required", new JSONArray());
        
        return schema;
    }
    
    @Override
    public Object execute(Object arguments) throws Exception {
        LOGGER.info("Executing configGet tool");
        
        try {
            // Arguments are ignored. Any failure in getConfig or in building the JSONObject is
            // rethrown with the "Failed to get config" prefix and its cause kept.
            return new JSONObject(resourceMaster.getConfig());
        } catch (Exception e) {
            LOGGER.error("Error executing configGet tool: " + e.getMessage(), e);
            throw new Exception("Failed to get config: " + e.getMessage(), e);
        }
    }
}
