/*
 * Implements resource listing and reading on top of a McpResourceRegistry, with a fallback that
 * builds resource objects from the URI on demand. listResources describes every registered
 * resource. readResource first asks the registry, then parses the URI into a concept, campaign,
 * model, config or metrics resource, reads it and wraps the text in a contents array. Which URIs
 * the fallback can serve depends on the constructor: concept URIs need the ontology service, and
 * ecosystem URIs need both the product master and the resource master.
 */
package com.jalvelio.mcp.service;

import com.jalvelio.mcp.McpResource;
import com.jalvelio.mcp.resources.CampaignResource;
import com.jalvelio.mcp.resources.ConfigResource;
import com.jalvelio.mcp.resources.MetricsResource;
import com.jalvelio.mcp.resources.ModelResource;
import com.jalvelio.mcp.resources.RuntimeConceptResource;
import com.jalvelio.ontology.runtime.RuntimeOntologyService;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.runtime.ResourceMaster;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP Resource Provider - handles MCP resource operations
 * Implements resources/list and resources/read endpoints
 */
public class McpResourceProvider {

    private static final Logger LOGGER = LogManager.getLogger(McpResourceProvider.class.getName());

    private final McpResourceRegistry resourceRegistry;
    private final ProductMaster productMaster;
    private final ResourceMaster resourceMaster;
    private final RuntimeOntologyService ontologyService;

    /**
     * With only a registry, every dependency is null, so only registered URIs can be read.
     */
    public McpResourceProvider(McpResourceRegistry resourceRegistry) {
        this.resourceRegistry = resourceRegistry;
        this.productMaster = null;
        this.resourceMaster = null;
        this.ontologyService = null;
    }

    public McpResourceProvider(McpResourceRegistry resourceRegistry, ProductMaster productMaster,
            ResourceMaster resourceMaster) {
        // The ontology service stays null in this form, so concept URIs resolve only if they are
        // registered.
        this(resourceRegistry, productMaster, resourceMaster, null);
    }

    public McpResourceProvider(McpResourceRegistry resourceRegistry, ProductMaster productMaster,
            ResourceMaster resourceMaster, RuntimeOntologyService ontologyService) {
        this.resourceRegistry = resourceRegistry;
        this.productMaster = productMaster;
        this.resourceMaster = resourceMaster;
        this.ontologyService = ontologyService;
    }

    /**
     * List all available MCP resources
     */
    public Object listResources() {
        List<JSONObject> resourcesList = new ArrayList<>();

        // Only registered resources are listed; URIs served by the dynamic fallback never appear
        // here.
        for (Map.Entry<String, McpResource> entry : resourceRegistry.getAllResources().entrySet()) {
            McpResource resource = entry.getValue();
            JSONObject resourceDef = new JSONObject();
            resourceDef.put("uri", resource.getUri());
            resourceDef.put("name", resource.getName());
            resourceDef.put("description", resource.getDescription());
            resourceDef.put("mimeType", resource.getMimeType());
            resourcesList.add(resourceDef);
        }

        JSONObject result = new JSONObject();
        result.put("resources", new JSONArray(resourcesList));
        return result;
    }

    /**
     * Read a specific MCP resource
     *
     * @param uri The resource URI
     * @return Resource contents, or null if no resource matches the URI
     * @throws Exception if the read fails
     */
    public Object readResource(String uri) throws Exception {
        McpResource resource = resourceRegistry.getResource(uri);

        // A registered URI takes precedence and is never parsed.
        if (resource == null) {
            // Try to create resource dynamically from the URI
            resource = findResourceByPattern(uri);
            if (resource == null) {
                // Null tells the caller that nothing matched, while a failed read throws instead.
                return null; // Resource not found
            }
        }

        LOGGER.info("Reading MCP resource: " + uri);

        try {
            // Campaign existence is checked inside read, so an unknown campaign still yields an
            // object above and fails only here.
            Object content = resource.read();

            // MCP resource response format
            JSONObject result = new JSONObject();
            result.put("uri", uri);
            result.put("mimeType", resource.getMimeType());

            // Both branches give the same shape:
            // {"uri":u,"mimeType":m,"contents":[{"uri":u,"mimeType":m,"text":…}]}.
            if (content instanceof String) {
                result.put("contents", new JSONArray().put(
                        new JSONObject()
                                .put("uri", uri)
                                .put("mimeType", resource.getMimeType())
                                .put("text", content)
                ));
            } else {
                result.put("contents", new JSONArray().put(
                        new JSONObject()
                                .put("uri", uri)
                                .put("mimeType", resource.getMimeType())
                                .put("text", content.toString())
                ));
            }

            return result;

        } catch (Exception e) {
            LOGGER.error("Error reading resource: " + uri + " - " + e.getMessage(), e);
            // Every failure, including IllegalArgumentException for an unknown campaign, is
            // rethrown as a plain Exception with the original as its cause.
            throw new Exception("Failed to read resource: " + e.getMessage(), e);
        }
    }

    /**
     * Find and create a resource dynamically based on URI pattern
     * Supports:
     * - ontology://runtime/concept/{name}
     * - ecosystem://campaign/{id}
     * - ecosystem://campaign/{id}/model/{name}
     * - ecosystem://campaign/{id}/models
     * - ecosystem://campaign/{id}/config
     * - ecosystem://campaign/{id}/metrics
     */
    private McpResource findResourceByPattern(String uri) {
        // This check runs before the master check, so concept URIs resolve even when both masters
        // are null. An empty name or one containing a slash falls through and ends in null.
        if (uri.startsWith("ontology://runtime/concept/") && ontologyService != null) {
            String localName = uri.substring("ontology://runtime/concept/".length());
            if (!localName.isEmpty() && !localName.contains("/")) {
                return new RuntimeConceptResource(ontologyService, localName);
            }
        }

        // Both masters are required here, even though only ConfigResource uses the resource
        // master.
        if (productMaster == null || resourceMaster == null) {
            return null;
        }

        // Pattern: ecosystem://campaign/{id}/model/{name}
        if (uri.startsWith("ecosystem://campaign/")) {
            String remaining = uri.substring("ecosystem://campaign/".length());

            // Check for model resource: {id}/model/{name}
            if (remaining.contains("/model/")) {
                // "c1/model/m" splits into ["c1","m"]. "c1/model/" loses its trailing empty part
                // and "c1/model/a/model/b" gives three parts, so both return null.
                String[] parts = remaining.split("/model/");
                if (parts.length == 2) {
                    String campaignId = parts[0];
                    String modelName = parts[1];
                    return new ModelResource(productMaster, campaignId, modelName);
                }
                return null;
            }

            // Check for models resource: {id}/models
            if (remaining.contains("/models")) {
                // The check matches anywhere in the remainder, and replace strips every
                // occurrence; "c1/models" gives the ID "c1".
                String campaignId = remaining.replace("/models", "");
                return new ModelResource(productMaster, campaignId);
            }

            // Check for config resource: {id}/config
            if (remaining.contains("/config")) {
                String campaignId = remaining.replace("/config", "");
                return new ConfigResource(resourceMaster, productMaster, campaignId);
            }

            // Check for metrics resource: {id}/metrics
            if (remaining.contains("/metrics")) {
                String campaignId = remaining.replace("/metrics", "");
                return new MetricsResource(productMaster, campaignId);
            }

            // Default: campaign status resource
            return new CampaignResource(productMaster, remaining);
        }

        // Any scheme other than the two handled above has no dynamic form.
        return null;
    }
}
