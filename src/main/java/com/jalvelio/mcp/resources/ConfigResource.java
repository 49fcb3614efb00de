/*
 * Serves configuration as JSON text in one of two modes fixed at construction. With a campaign ID
 * it describes that campaign's settings; with a null ID it returns the resource master's global
 * config. The getters and read all branch on campaignId being null, so the URI, name and content
 * always match the mode. Campaign mode checks that the campaign exists and that its context is not
 * null, as the other campaign resources do, and then copies three settings fields into a new
 * object.
 */
package com.jalvelio.mcp.resources;

import com.jalvelio.mcp.McpResource;
import com.jalvelio.runtime.CampaignContext;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.runtime.ResourceMaster;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONObject;

/**
 * Configuration resource for MCP - provides runtime and campaign configuration
 */
public class ConfigResource implements McpResource {

    private static final Logger LOGGER = LogManager.getLogger(ConfigResource.class.getName());

    private final ResourceMaster resourceMaster;
    private final ProductMaster productMaster;
    /**
     * A null value selects global mode, and the two-argument constructor sets it that way.
     */
    private final String campaignId; // null for global config

    /**
     * Constructor for global config resource
     */
    public ConfigResource(ResourceMaster resourceMaster, ProductMaster productMaster) {
        this(resourceMaster, productMaster, null);
    }

    /**
     * Constructor for campaign-specific config resource
     */
    public ConfigResource(ResourceMaster resourceMaster, ProductMaster productMaster, String campaignId) {
        this.resourceMaster = resourceMaster;
        this.productMaster = productMaster;
        this.campaignId = campaignId;
    }

    @Override
    public String getUri() {
        if (campaignId != null) {
            return "ecosystem://campaign/" + campaignId + "/config";
        }
        return "ecosystem://config";
    }

    @Override
    public String getName() {
        if (campaignId != null) {
            return "Config: " + campaignId;
        }
        return "Runtime Config";
    }

    @Override
    public String getDescription() {
        if (campaignId != null) {
            return "Campaign-specific configuration for: " + campaignId;
        }
        return "Global runtime configuration";
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }

    @Override
    public Object read() throws Exception {
        LOGGER.info("Reading config resource: " + getUri());

        // The same null test as the getters picks the branch, so a global instance never touches
        // the product master.
        if (campaignId != null) {
            // Campaign-specific config
            if (!productMaster.campaignExists(campaignId)) {
                throw new IllegalArgumentException("Campaign not found: " + campaignId);
            }

            CampaignContext context = productMaster.getCampaignContext(campaignId);
            if (context == null) {
                throw new Exception("Campaign context not available: " + campaignId);
            }

            // Return campaign-specific settings
            JSONObject result = new JSONObject();
            // The output has the shape {"campaignId":…, "settings":{projectDeploymentID, mojo,
            // models}}, and only these three settings are exposed. org.json's put removes a key
            // when the value is null, so a null setting leaves its key out.
            result.put("campaignId", campaignId);
            JSONObject settingsObj = new JSONObject();
            settingsObj.put("projectDeploymentID", context.getSettings().getProjectDeploymentID());
            settingsObj.put("mojo", context.getSettings().getMojo());
            settingsObj.put("models", context.getSettings().getModels());
            result.put("settings", settingsObj);
            return result.toString();
        } else {
            // Global runtime config
            String config = resourceMaster.getConfig();
            // The global string is returned as the resource master gives it, without parsing, so
            // its format is whatever that string holds.
            return config;
        }
    }
}
