/*
 * Publishes the product master's campaign listing as a single JSON resource at a fixed URI. The
 * name, description and MIME type are constants. read logs the access and then converts the
 * JSONObject from listCampaigns to text, so the listing is rebuilt on every read rather than
 * cached.
 */
package com.jalvelio.mcp.resources;

import com.jalvelio.mcp.McpResource;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONObject;

/**
 * Campaigns list resource for MCP - provides list of all campaigns
 */
public class CampaignsListResource implements McpResource {

    private static final Logger LOGGER = LogManager.getLogger(CampaignsListResource.class.getName());

    private final ProductMaster productMaster;

    public CampaignsListResource(ProductMaster productMaster) {
        this.productMaster = productMaster;
    }

    @Override
    public String getUri() {
        return "ecosystem://campaigns";
    }

    @Override
    public String getName() {
        return "Active Campaigns List";
    }

    @Override
    public String getDescription() {
        return "List of all active campaigns with basic metadata";
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }

    @Override
    public Object read() throws Exception {
        LOGGER.info("Reading campaigns list resource");

        JSONObject result = productMaster.listCampaigns();
        // Returning a String sends this content through the provider's String branch, where it
        // becomes the text field unchanged.
        return result.toString();
    }
}
