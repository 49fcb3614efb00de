/*
 * Forwards feedback about an earlier prediction to ProductMaster.processResponse. execute
 * normalizes the arguments and requires uuid, offers_accepted and channel_name. It reshapes
 * offers_accepted into a JSON array and sends the three fields as one JSON string, then parses the
 * returned JSON text into the result. The uuid is only checked for being non-empty here, not
 * matched against any prediction. Validation errors pass through as IllegalArgumentException;
 * other failures are wrapped.
 */
package com.jalvelio.mcp.tools;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP tool for processing response feedback.
 * <p>
 * Wraps the ProductMaster.processResponse() API to provide MCP protocol access
 * to response processing functionality. UUID parameter is required.
 * </p>
 * 
 */
public class ResponseTool implements McpTool {
    private static final Logger LOGGER = LogManager.getLogger(ResponseTool.class.getName());
    
    /**
     * Receives every feedback call this tool makes.
     */
    private final ProductMaster productMaster;
    
    /**
     * Constructor.
     * 
     * @param productMaster The ProductMaster instance to use for API calls
     */
    public ResponseTool(ProductMaster productMaster) {
        this.productMaster = productMaster;
    }
    
    @Override
    public String getName() {
        return "response";
    }
    
    @Override
    public String getDescription() {
        return "Send feedback for selected offers after prediction. Use the UUID returned from invoke " +
               "to track which prediction this response relates to. This is the primary API for sending " +
               "user selections after predictions.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        
        JSONObject properties = new JSONObject();
        properties.put("uuid", new JSONObject()
            .put("type", "string")
            .put("description", "UUID from invoke prediction result"));
        // Items are described as objects with an offer_name string, but execute checks only that
        // the value is present, not the shape of its items.
        properties.put("offers_accepted", new JSONObject()
            .put("type", "array")
            .put("description", "Array of accepted offers")
            .put("items", new JSONObject()
                .put("type", "object")
                .put("properties", new JSONObject()
                    .put("offer_name", new JSONObject().put("type", "string")))));
        properties.put("channel_name", new JSONObject()
            .put("type", "string")
            .put("description", "Channel name (e.g., 'app', 'web')"));
        
        schema.put("properties", properties);
        
        JSONArray required = new JSONArray();
        required.put("uuid");
        required.put("offers_accepted");
        required.put("channel_name");
        schema.put("required", required);
        
        return schema;
    }
    
    @Override
    public Object execute(Object arguments) throws Exception {
        LOGGER.info("Executing response tool");
        
        try {
            JSONObject args;
            // Same normalization as the other tools: parsed JSON as-is, text parsed, other objects
            // through toString.
            if (arguments instanceof JSONObject) {
                args = (JSONObject) arguments;
            } else if (arguments instanceof String) {
                args = new JSONObject((String) arguments);
            } else {
                args = new JSONObject(arguments.toString());
            }
            
            // Extract uuid (required)
            String uuid = args.optString("uuid", null);
            // Missing and empty uuid fail the same way, because optString turns an absent key into
            // null.
            if (uuid == null || uuid.isEmpty()) {
                throw new IllegalArgumentException("UUID parameter is required");
            }
            
            // Extract offers_accepted (required)
            Object offersAcceptedObj = args.opt("offers_accepted");
            // opt returns null only for an absent key, so an empty array passes this check and is
            // sent on as-is.
            if (offersAcceptedObj == null) {
                throw new IllegalArgumentException("offers_accepted parameter is required");
            }
            
            // Extract channel_name (required)
            String channelName = args.optString("channel_name", null);
            if (channelName == null || channelName.isEmpty()) {
                throw new IllegalArgumentException("channel_name parameter is required");
            }
            
            // Build response request JSON
            JSONObject request = new JSONObject();
            request.put("uuid", uuid);
            
            // Handle offers_accepted - can be array or JSON string
            if (offersAcceptedObj instanceof JSONArray) {
                // Three input shapes all end up as a JSON array; an array already parsed is passed
                // through untouched.
                request.put("offers_accepted", offersAcceptedObj);
            } else if (offersAcceptedObj instanceof String) {
                // A string is parsed as array text such as "[{\"offer_name\":\"a\"}]". Any other
                // value, for example a single {"offer_name":"a"} object, goes to the branch below
                // and becomes a one-element array. A string that is not array text throws a
                // JSONException and is reported by the generic wrapper.
                request.put("offers_accepted", new JSONArray((String) offersAcceptedObj));
            } else {
                // Wrap a single offer in an array
                request.put("offers_accepted", new JSONArray().put(offersAcceptedObj));
            }
            
            request.put("channel_name", channelName);
            
            // Call ProductMaster.processResponse() without headers
            String response = productMaster.processResponse(null, request.toString());
            
            // Parse response JSON
            JSONObject result = new JSONObject(response);
            LOGGER.info("Response tool completed for UUID: " + uuid);
            return result;
            
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Response tool validation error: " + e.getMessage());
            // Rethrown unchanged so the caller sees which required field was missing.
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error executing response tool: " + e.getMessage(), e);
            // Wrapped with the cause kept, covering parse errors as well as failures inside
            // processResponse.
            throw new Exception("Failed to process response: " + e.getMessage(), e);
        }
    }
}
