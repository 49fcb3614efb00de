/*
 * Serves the bundled runtime ontology over HTTP under /ontology/runtime by passing every request
 * to the injected RuntimeOntologyService and turning its results into string responses. The
 * summary, concept search, single concept lookup and closed-loop recipe endpoints return JSON
 * through the jsonOk helper. The three download endpoints return Turtle text as text/turtle. The
 * two validation endpoints parse the posted body into a JSONObject, hand it to the matching
 * service validator and pick 200 or 400 from the result. The controller keeps no state of its own
 * beyond the service reference.
 */
package com.jalvelio.runtime;

import com.jalvelio.ontology.runtime.RuntimeConcept;
import com.jalvelio.ontology.runtime.RuntimeOntologyService;
import com.jalvelio.ontology.runtime.ValidationResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.security.RolesAllowed;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API for the bundled Runtime ontology module (runtime.ttl).
 *
 * <p>Provides concept search and lookup, the closed-loop recipe, validation
 * of invocation and response documents, and downloads of the bundled Turtle files.
 */
@CrossOrigin(origins = "*")
@RolesAllowed({"ADMIN", "USER"})
@RestController
@RequestMapping("/ontology/runtime")
@Tag(name = "Runtime Ontology", description = "Runtime closed-loop ontology catalog, recipes, and validators")
public class RuntimeOntologyController {

    // Set once by constructor injection and never reassigned; every endpoint reads from it.
    private final RuntimeOntologyService ontologyService;

    @Autowired
    public RuntimeOntologyController(RuntimeOntologyService ontologyService) {
        this.ontologyService = ontologyService;
    }

    @Operation(summary = "Runtime ontology module summary")
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getModuleSummary() {
        return jsonOk(ontologyService.getModuleSummary());
    }

    @Operation(summary = "Search runtime ontology concepts")
    @GetMapping(value = "/concepts", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> listConcepts(
            @RequestParam(name = "q", required = false, defaultValue = "") String query,
            @RequestParam(name = "limit", required = false, defaultValue = "20") int limit) {
        // The query is echoed back with the results, so a call without q answers with query ""
        // next to whatever the service returns for an empty search. The limit is handed over as
        // given, so the service decides how zero or negative values behave.
        JSONObject body = new JSONObject();
        body.put("query", query);
        body.put("concepts", ontologyService.listConcepts(query, limit));
        return jsonOk(body);
    }

    @Operation(summary = "Get a single runtime ontology concept by local name")
    @GetMapping(value = "/concepts/{localName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getConcept(@PathVariable String localName) {
        RuntimeConcept concept = ontologyService.getConcept(localName);
        // A null result is treated as an unknown local name; the 404 still carries a JSON object
        // with an error message, so clients can parse both outcomes of this endpoint as JSON.
        if (concept == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(new JSONObject().put("error", "Concept not found: " + localName).toString());
        }
        return jsonOk(concept.toJson());
    }

    @Operation(summary = "Closed-loop agent workflow recipe")
    @GetMapping(value = "/recipes/closed-loop", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> getClosedLoopRecipe() {
        return jsonOk(ontologyService.getClosedLoopRecipe());
    }

    @Operation(summary = "Validate invoke (InvocationRequest) arguments")
    @PostMapping(value = "/validate/invoke",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> validateInvoke(@RequestBody String body) {
        // org.json throws JSONException when the body is not a JSON object, for example a
        // top-level array or malformed text; nothing here catches it, so it leaves the method
        // before any validation runs.
        JSONObject args = new JSONObject(body);
        ValidationResult result = ontologyService.validateInvoke(args);
        JSONObject response = result.toJson();
        // Added after toJson so the caller can tell which ontology class the arguments were
        // checked against; put replaces any ontologyClass key the result already had.
        response.put("ontologyClass", "InvocationRequest");
        // Invalid arguments still return the full result body, only with status 400, so clients
        // read the same fields for both outcomes.
        HttpStatus status = result.isValid() ? HttpStatus.OK : HttpStatus.BAD_REQUEST;
        return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_JSON)
                .body(response.toString());
    }

    @Operation(summary = "Validate response (ResponseFeedback) arguments")
    @PostMapping(value = "/validate/response",
            consumes = MediaType.APPLICATION_JSON_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> validateResponse(@RequestBody String body) {
        JSONObject args = new JSONObject(body);
        // Same flow as validateInvoke, but the arguments are checked as ResponseFeedback and
        // tagged with that class name.
        ValidationResult result = ontologyService.validateResponse(args);
        JSONObject response = result.toJson();
        response.put("ontologyClass", "ResponseFeedback");
        HttpStatus status = result.isValid() ? HttpStatus.OK : HttpStatus.BAD_REQUEST;
        return ResponseEntity.status(status)
                .contentType(MediaType.APPLICATION_JSON)
                .body(response.toString());
    }

    @Operation(summary = "Download bundled runtime.ttl")
    @GetMapping(value = "/downloads/runtime.ttl", produces = "text/turtle")
    public ResponseEntity<String> downloadRuntimeTtl() {
        // The service's Turtle text is returned unchanged with content type text/turtle, set the
        // same way in all three download endpoints.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("text/turtle"))
                .body(ontologyService.getRuntimeTtl());
    }

    @Operation(summary = "Download bundled runtime-shapes.ttl")
    @GetMapping(value = "/downloads/runtime-shapes.ttl", produces = "text/turtle")
    public ResponseEntity<String> downloadRuntimeShapesTtl() {
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("text/turtle"))
                .body(ontologyService.getRuntimeShapesTtl());
    }

    @Operation(summary = "Download bundled runtime-examples.ttl")
    @GetMapping(value = "/downloads/runtime-examples.ttl", produces = "text/turtle")
    public ResponseEntity<String> downloadRuntimeExamplesTtl() {
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("text/turtle"))
                .body(ontologyService.getRuntimeExamplesTtl());
    }

    // Shared by the read endpoints: status 200, JSON content type, and the object's compact
    // toString form as the body.
    private static ResponseEntity<String> jsonOk(JSONObject json) {
        return ResponseEntity.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .body(json.toString());
    }
}
