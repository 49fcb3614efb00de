/*
 * Exposes a prediction call to MCP clients. getInputSchema advertises the argument names, and
 * execute turns whatever argument object arrives into a JSONObject, checks campaign, customer and
 * channel, and fills defaults for the optional fields. It then sends one JSON request string to
 * ProductMaster.invoke and parses the JSON text it returns into the tool result. Validation
 * failures surface as IllegalArgumentException with their own message; any other failure is logged
 * and rethrown inside a generic Exception that keeps the cause.
 */
package com.jalvelio.mcp.tools;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP tool for making model predictions.
 * <p>
 * Wraps the ProductMaster.invoke() API to provide MCP protocol access
 * to model prediction functionality. Campaign parameter is required.
 * </p>
 * 
 */
public class InvokeTool implements McpTool {
    private static final Logger LOGGER = LogManager.getLogger(InvokeTool.class.getName());
    
    /**
     * Shared by every execute call, both for the campaign existence check and for the prediction
     * itself.
     */
    private final ProductMaster productMaster;
    
    /**
     * Constructor.
     * 
     * @param productMaster The ProductMaster instance to use for API calls
     */
    public InvokeTool(ProductMaster productMaster) {
        this.productMaster = productMaster;
    }
    
    @Override
    public String getName() {
        return "invoke";
    }
    
    @Override
    public String getDescription() {
        return "Execute model prediction/scoring for a customer. Returns prediction results with UUID for tracking selected offers. " +
               "This is the primary API for getting prediction scores. " +
               "Requires a valid campaign identifier - use listCampaigns to discover available campaigns.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        
        JSONObject properties = new JSONObject();
        properties.put("campaign", new JSONObject()
            .put("type", "string")
            .put("description", "Campaign identifier. Use listCampaigns to discover available campaigns."));
        properties.put("subcampaign", new JSONObject()
            .put("type", "string")
            .put("description", "Subcampaign identifier (default: 'none')"));
        properties.put("customer", new JSONObject()
            .put("type", "string")
            .put("description", "Customer identifier"));
        properties.put("channel", new JSONObject()
            .put("type", "string")
            .put("description", "Channel (e.g., 'app', 'web', 'sms')"));
        properties.put("numberoffers", new JSONObject()
            .put("type", "integer")
            .put("description", "Number of offers to return"));
        properties.put("userid", new JSONObject()
            .put("type", "string")
            .put("description", "User identifier"));
        properties.put("params", new JSONObject()
            .put("type", "string")
            .put("description", "Escaped JSON string with additional parameters"));
        properties.put("debug", new JSONObject()
            .put("type", "string")
            .put("description", "When \"true\" or \"1\", include a debug object on the response with pipeline errors and config snapshots (opt-in; not for production traffic)"));
        
        schema.put("properties", properties);
        
        // Only these three are listed as required, and execute enforces the same three itself
        // instead of relying on the client to honor the schema.
        JSONArray required = new JSONArray();
        required.put("campaign");
        required.put("customer");
        required.put("channel");
        schema.put("required", required);
        
        return schema;
    }
    
    @Override
    public Object execute(Object arguments) throws Exception {
        LOGGER.info("Executing invoke tool");
        
        try {
            JSONObject args;
            // Arguments may arrive already parsed, as raw JSON text, or as any object whose
            // toString yields JSON. Malformed text throws a JSONException, which is not an
            // IllegalArgumentException, so it is reported through the generic wrapper below.
            if (arguments instanceof JSONObject) {
                args = (JSONObject) arguments;
            } else if (arguments instanceof String) {
                args = new JSONObject((String) arguments);
            } else {
                args = new JSONObject(arguments.toString());
            }
            
            // Extract campaign (required)
            String campaign = args.optString("campaign", null);
            // optString gives null only when the key is absent or JSON null. A non-string value
            // such as 42 comes back as the text "42" and passes this check.
            if (campaign == null || campaign.isEmpty()) {
                throw new IllegalArgumentException("Campaign parameter is required");
            }
            
            // Check if campaign exists
            if (!productMaster.campaignExists(campaign)) {
                // The existence check runs before the customer and channel checks, so a request
                // with an unknown campaign and no customer reports the campaign error first.
                throw new IllegalArgumentException("Campaign '" + campaign + "' not found. Use listCampaigns to see available campaigns.");
            }
            
            // Extract customer (required)
            String customer = args.optString("customer", null);
            if (customer == null || customer.isEmpty()) {
                throw new IllegalArgumentException("Customer parameter is required");
            }
            
            // Extract channel (required)
            String channel = args.optString("channel", null);
            if (channel == null || channel.isEmpty()) {
                throw new IllegalArgumentException("Channel parameter is required");
            }
            
            // Build invoke request JSON
            JSONObject request = new JSONObject();
            request.put("campaign", campaign);
            // The request sent downstream always carries subcampaign, numberoffers, userid and
            // params. Arguments holding only campaign, customer and channel produce subcampaign
            // "none", numberoffers 1 (also used when the value cannot be read as a number), userid
            // "mcp-user" and params "{}".
            request.put("subcampaign", args.optString("subcampaign", "none"));
            request.put("customer", customer);
            request.put("channel", channel);
            request.put("numberoffers", args.optInt("numberoffers", 1));
            request.put("userid", args.optString("userid", "mcp-user"));
            request.put("params", args.optString("params", "{}"));
            // debug is copied only when present and keeps whatever JSON type it arrived with, so
            // an absent debug leaves the key out of the request instead of sending a default.
            if (args.has("debug")) {
                request.put("debug", args.get("debug"));
            }
            
            // Call ProductMaster.invoke() without headers
            String response = productMaster.invoke(null, request.toString());
            
            // Parse response JSON
            JSONObject result = new JSONObject(response);
            LOGGER.info("Invoke tool completed for campaign: " + campaign + ", customer: " + customer);
            return result;
            
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Invoke tool validation error: " + e.getMessage());
            // Rethrown unchanged so the caller sees the original validation message without the
            // prediction-failure prefix.
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error executing invoke tool: " + e.getMessage(), e);
            // Everything else is wrapped with the original exception as cause, including a
            // downstream reply that does not parse as a JSON object.
            throw new Exception("Failed to execute prediction: " + e.getMessage(), e);
        }
    }
}
