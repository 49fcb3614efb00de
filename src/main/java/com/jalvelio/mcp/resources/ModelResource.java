/*
 * Describes the models of one campaign as JSON text, either for all models or for one named model,
 * chosen at construction. Both modes read the same two values from the campaign context, the total
 * model count and the model names, and the named mode only adds the requested name. The URI, name
 * and description change wording depending on whether modelName is null. The campaign existence
 * and context checks match the other campaign resources.
 */
package com.jalvelio.mcp.resources;

import com.jalvelio.mcp.McpResource;
import com.jalvelio.runtime.CampaignContext;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONObject;

/**
 * Model resource for MCP - provides model metadata for a campaign
 */
public class ModelResource implements McpResource {

    private static final Logger LOGGER = LogManager.getLogger(ModelResource.class.getName());

    private final ProductMaster productMaster;
    private final String campaignId;
    /**
     * A null value selects the all-models form, and the two-argument constructor passes null.
     */
    private final String modelName; // null for all models

    /**
     * Constructor for all models in campaign
     */
    public ModelResource(ProductMaster productMaster, String campaignId) {
        this(productMaster, campaignId, null);
    }

    /**
     * Constructor for specific model
     */
    public ModelResource(ProductMaster productMaster, String campaignId, String modelName) {
        this.productMaster = productMaster;
        this.campaignId = campaignId;
        this.modelName = modelName;
    }

    @Override
    public String getUri() {
        if (modelName != null) {
            return "ecosystem://campaign/" + campaignId + "/model/" + modelName;
        }
        return "ecosystem://campaign/" + campaignId + "/models";
    }

    @Override
    public String getName() {
        if (modelName != null) {
            return "Model: " + modelName + " (Campaign: " + campaignId + ")";
        }
        return "Models (Campaign: " + campaignId + ")";
    }

    @Override
    public String getDescription() {
        if (modelName != null) {
            return "Model metadata for " + modelName + " in campaign " + campaignId;
        }
        return "All models for campaign " + campaignId;
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }

    @Override
    public Object read() throws Exception {
        LOGGER.info("Reading model resource: " + getUri());

        // Check if campaign exists
        if (!productMaster.campaignExists(campaignId)) {
            throw new IllegalArgumentException("Campaign not found: " + campaignId);
        }

        // Get campaign context
        CampaignContext context = productMaster.getCampaignContext(campaignId);
        if (context == null) {
            throw new Exception("Campaign context not available: " + campaignId);
        }

        // Build model metadata response
        JSONObject result = new JSONObject();
        result.put("campaignId", campaignId);
        result.put("totalModels", context.getTotalModels());
        result.put("modelNames", context.getModelNames());

        // The requested name is added as given and is not looked up in modelNames. For any name,
        // the response holds the same campaign-wide count and list plus that name.
        if (modelName != null) {
            // Specific model requested
            result.put("modelName", modelName);
        }

        return result.toString();
    }
}
