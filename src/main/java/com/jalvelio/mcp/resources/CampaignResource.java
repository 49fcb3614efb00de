/*
 * Exposes one campaign's status as a JSON text resource, addressed by a URI built from the
 * campaign ID. The getters only format that ID into strings. read asks the product master whether
 * the campaign exists, fetches its context and serialises the context's status object. An unknown
 * ID raises IllegalArgumentException, and a null context raises a plain Exception, so callers see
 * the two failures as different types.
 */
package com.jalvelio.mcp.resources;

import com.jalvelio.mcp.McpResource;
import com.jalvelio.runtime.CampaignContext;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONObject;

/**
 * Campaign resource for MCP - provides campaign status and metadata
 */
public class CampaignResource implements McpResource {

    private static final Logger LOGGER = LogManager.getLogger(CampaignResource.class.getName());

    private final ProductMaster productMaster;
    private final String campaignId;

    public CampaignResource(ProductMaster productMaster, String campaignId) {
        this.productMaster = productMaster;
        this.campaignId = campaignId;
    }

    @Override
    public String getUri() {
        return "ecosystem://campaign/" + campaignId;
    }

    @Override
    public String getName() {
        return "Campaign: " + campaignId;
    }

    @Override
    public String getDescription() {
        return "Campaign context, status, and metrics for campaign: " + campaignId;
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }

    @Override
    public Object read() throws Exception {
        LOGGER.info("Reading campaign resource: " + campaignId);

        // Check if campaign exists
        if (!productMaster.campaignExists(campaignId)) {
            throw new IllegalArgumentException("Campaign not found: " + campaignId);
        }

        // Get campaign context
        CampaignContext context = productMaster.getCampaignContext(campaignId);
        if (context == null) {
            throw new Exception("Campaign context not available: " + campaignId);
        }

        // Return campaign status
        JSONObject status = context.getStatus();
        // The status is serialised on every call, so each read shows the context's state at that
        // moment.
        return status.toString();
    }
}
