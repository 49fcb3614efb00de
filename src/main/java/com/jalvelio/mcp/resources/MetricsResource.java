/*
 * Builds a metrics snapshot for one campaign as JSON text. read checks that the campaign exists
 * and gets its context. It then copies the execution count, creation and last-access times and
 * model count into a fresh object, and nests the status's "metrics" object when one is present. An
 * unknown campaign raises IllegalArgumentException, and a null context raises a plain Exception.
 */
package com.jalvelio.mcp.resources;

import com.jalvelio.mcp.McpResource;
import com.jalvelio.runtime.CampaignContext;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONObject;

/**
 * Metrics resource for MCP - provides campaign performance metrics
 */
public class MetricsResource implements McpResource {

    private static final Logger LOGGER = LogManager.getLogger(MetricsResource.class.getName());

    private final ProductMaster productMaster;
    private final String campaignId;

    public MetricsResource(ProductMaster productMaster, String campaignId) {
        this.productMaster = productMaster;
        this.campaignId = campaignId;
    }

    @Override
    public String getUri() {
        return "ecosystem://campaign/" + campaignId + "/metrics";
    }

    @Override
    public String getName() {
        return "Metrics: " + campaignId;
    }

    @Override
    public String getDescription() {
        return "Performance metrics for campaign: " + campaignId;
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }

    @Override
    public Object read() throws Exception {
        LOGGER.info("Reading metrics resource: " + campaignId);

        // Check if campaign exists
        if (!productMaster.campaignExists(campaignId)) {
            throw new IllegalArgumentException("Campaign not found: " + campaignId);
        }

        // Get campaign context (which includes metrics)
        CampaignContext context = productMaster.getCampaignContext(campaignId);
        if (context == null) {
            throw new Exception("Campaign context not available: " + campaignId);
        }

        // Extract and return metrics
        JSONObject metrics = new JSONObject();
        // The ID is echoed into the payload so the JSON names its campaign even when read apart
        // from its URI.
        metrics.put("campaignId", campaignId);
        metrics.put("executionCount", context.getExecutionCount());
        metrics.put("createdAt", context.getCreatedAt());
        metrics.put("lastAccessedAt", context.getLastAccessedAt());
        metrics.put("totalModels", context.getTotalModels());

        // Add any additional metrics from context
        JSONObject status = context.getStatus();
        // has only tests whether the key is present. getJSONObject then requires the value to be a
        // JSON object and throws JSONException otherwise, which would end the read.
        if (status.has("metrics")) {
            metrics.put("detailedMetrics", status.getJSONObject("metrics"));
        }

        return metrics.toString();
    }
}
