/*
 * Exposes one runtime ontology concept, chosen by local name, as a JSON resource. Each method that
 * needs concept data looks it up in the ontology service again. When the concept is missing, name
 * and description fall back to text built from the local name, while read throws
 * IllegalArgumentException. Otherwise read returns the concept's own JSON as text.
 */
package com.jalvelio.mcp.resources;

import com.jalvelio.mcp.McpResource;
import com.jalvelio.ontology.runtime.RuntimeConcept;
import com.jalvelio.ontology.runtime.RuntimeOntologyService;

public class RuntimeConceptResource implements McpResource {
    private final RuntimeOntologyService ontologyService;
    private final String localName;

    public RuntimeConceptResource(RuntimeOntologyService ontologyService, String localName) {
        this.ontologyService = ontologyService;
        this.localName = localName;
    }

    @Override
    public String getUri() {
        // McpResourceProvider builds this class from URIs with this prefix only when the remaining
        // name is non-empty and has no slash.
        return "ontology://runtime/concept/" + localName;
    }

    @Override
    public String getName() {
        RuntimeConcept concept = ontologyService.getConcept(localName);
        return concept == null ? localName : concept.getPrefLabel();
    }

    @Override
    public String getDescription() {
        RuntimeConcept concept = ontologyService.getConcept(localName);
        return concept == null ? "Runtime ontology concept: " + localName : concept.getDefinition();
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }

    @Override
    public Object read() throws Exception {
        RuntimeConcept concept = ontologyService.getConcept(localName);
        if (concept == null) {
            throw new IllegalArgumentException("Unknown runtime ontology concept: " + localName);
        }
        return concept.toJson().toString();
    }
}
