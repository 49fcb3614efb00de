/*
 * Immutable description of one ontology concept. Defaults are filled in at construction, and the
 * class offers a case-insensitive text search and a JSON form whose IRI is built from a fixed
 * namespace.
 */
package com.jalvelio.ontology.runtime;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RuntimeConcept {

    public static final String NAMESPACE = "https://vocab.example/ontology/runtime#";

    private final String localName;
    private final String kind;
    private final String prefLabel;
    private final String definition;
    private final List<String> altLabels;
    private final List<String> mcpTools;

    public RuntimeConcept(String localName,
                          String kind,
                          String prefLabel,
                          String definition,
                          List<String> altLabels,
                          List<String> mcpTools) {
        this.localName = localName;
        // Null arguments get defaults: kind becomes "Class", prefLabel falls back to localName,
        // and definition falls back to an empty string.
        this.kind = kind == null ? "Class" : kind;
        this.prefLabel = prefLabel == null ? localName : prefLabel;
        this.definition = definition == null ? "" : definition;
        // List.copyOf makes unmodifiable copies, so later changes to the caller's lists don't show
        // here and the getters can return these lists directly; it throws if a list holds a null
        // element.
        this.altLabels = altLabels == null ? List.of() : List.copyOf(altLabels);
        this.mcpTools = mcpTools == null ? List.of() : List.copyOf(mcpTools);
    }

    public String getLocalName() {
        return localName;
    }

    public String getKind() {
        return kind;
    }

    public String getPrefLabel() {
        return prefLabel;
    }

    public String getDefinition() {
        return definition;
    }

    public List<String> getAltLabels() {
        return altLabels;
    }

    public List<String> getMcpTools() {
        return mcpTools;
    }

    /**
     * A null or blank query matches everything. Otherwise the trimmed, lower-cased query is looked
     * for as a substring in each field in turn, so " MCP " matches a tool named "mcp_search".
     */
    public boolean matchesQuery(String query) {
        if (query == null || query.isBlank()) {
            return true;
        }
        String q = query.trim().toLowerCase();
        if (localName.toLowerCase().contains(q)) return true;
        if (prefLabel.toLowerCase().contains(q)) return true;
        if (definition.toLowerCase().contains(q)) return true;
        for (String alt : altLabels) {
            if (alt.toLowerCase().contains(q)) return true;
        }
        for (String tool : mcpTools) {
            if (tool.toLowerCase().contains(q)) return true;
        }
        return false;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("localName", localName);
        // The IRI is the namespace followed directly by localName, so a localName of "Agent" ends
        // the IRI with "#Agent".
        json.put("iri", NAMESPACE + localName);
        json.put("kind", kind);
        json.put("prefLabel", prefLabel);
        json.put("definition", definition);
        json.put("altLabels", new JSONArray(altLabels));
        json.put("mcpTools", new JSONArray(mcpTools));
        return json;
    }
}
