/*
 * Reads three Turtle texts from the classpath at startup, pulls each `owl:Class` block out of the
 * main one with regular expressions into an ordered concept map, then attaches MCP tool names to
 * the concepts found. Public methods serve that map for listing and lookup, return the raw Turtle
 * texts, and build a fixed closed-loop recipe as JSON or markdown. Two validators check invoke and
 * response argument objects and collect every problem instead of stopping at the first.
 * `initialize` must run before any other call; until then the map is empty and every text is "".
 * When a resource cannot be read, a three-concept fallback replaces the parsed content.
 */
package com.jalvelio.ontology.runtime;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.annotation.PostConstruct;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Loads the runtime ontology from classpath TTL and serves MCP resources, tools,
 * downloads, and closed-loop recipes for ecosystem-runtime.
 */
@Component
public class RuntimeOntologyService {

    private static final Logger LOGGER = LogManager.getLogger(RuntimeOntologyService.class.getName());

    /**
     * Paths are resolved from the classpath root by the class loader, so they carry no leading
     * slash.
     */
    private static final String RUNTIME_TTL = "ontology/runtime/runtime.ttl";
    private static final String RUNTIME_SHAPES_TTL = "ontology/runtime/runtime-shapes.ttl";
    private static final String RUNTIME_EXAMPLES_TTL = "ontology/runtime/runtime-examples.ttl";

    // A class block runs until the next subject line, comment line, or the end of the input.
    private static final Pattern CLASS_BLOCK = Pattern.compile(
            ":(\\w+)\\s+a\\s+owl:Class\\s*;([\\s\\S]*?)(?=\\n\\s*:|\\n\\s*#|$)");

    /**
     * Each capture stops at the next double quote, so a language tag or datatype after the closing
     * quote of a literal is never part of the value.
     */
    private static final Pattern PREF_LABEL = Pattern.compile("skos:prefLabel\\s+\"([^\"]+)\"");
    private static final Pattern DEFINITION = Pattern.compile("skos:definition\\s+\"([^\"]+)\"");
    private static final Pattern ALT_LABEL = Pattern.compile("skos:altLabel\\s+\"([^\"]+)\"");

    /**
     * Keyed by local name. Insertion order follows the Turtle file, so listing returns concepts in
     * file order. Putting an existing key again replaces the value but keeps its original
     * position, which `applyMcpToolMappings` depends on.
     */
    private final Map<String, RuntimeConcept> conceptsByName = new LinkedHashMap<>();
    /**
     * Stays "" until loaded, and also for any file not reached when an earlier load fails; for
     * example, if the shapes file is missing, `runtimeTtl` is filled but the shapes and examples
     * texts stay "".
     */
    private String runtimeTtl = "";
    private String runtimeShapesTtl = "";
    private String runtimeExamplesTtl = "";

    /**
     * Order matters: parsing must finish before the tool mappings are applied, because mappings
     * only touch concepts already in the map. Any read failure throws before parsing, so the map
     * is still empty when the fallback seeds its three entries.
     */
    @PostConstruct
    public void initialize() {
        try {
            this.runtimeTtl = loadClasspathText(RUNTIME_TTL);
            this.runtimeShapesTtl = loadClasspathText(RUNTIME_SHAPES_TTL);
            this.runtimeExamplesTtl = loadClasspathText(RUNTIME_EXAMPLES_TTL);
            parseConceptsFromTtl(runtimeTtl);
            applyMcpToolMappings();
            LOGGER.info("Runtime ontology loaded: " + conceptsByName.size() + " concepts");
        } catch (IOException e) {
            LOGGER.error("Failed to load runtime ontology TTL: " + e.getMessage(), e);
            seedFallbackConcepts();
        }
    }

    /**
     * Everything here is fixed text except `conceptCount`, which reflects the live map; after a
     * failed load it reports 3.
     */
    public JSONObject getModuleSummary() {
        JSONObject summary = new JSONObject();
        summary.put("module", "runtime");
        summary.put("namespace", "https://vocab.example/ontology/runtime#");
        summary.put("version", "1.0.0");
        summary.put("description", "Closed-loop runtime vocabulary: invocations, response, ContactLog, ResponseLog, campaign context, offer matrix, and plugins.");
        summary.put("conceptCount", conceptsByName.size());
        summary.put("downloads", new JSONObject()
                .put("runtimeTtl", "/ontology/runtime/downloads/runtime.ttl")
                .put("runtimeShapesTtl", "/ontology/runtime/downloads/runtime-shapes.ttl")
                .put("runtimeExamplesTtl", "/ontology/runtime/downloads/runtime-examples.ttl"));
        summary.put("mcpResources", new JSONArray(List.of(
                "ontology://runtime",
                "ontology://runtime/closed-loop",
                "ontology://runtime/examples",
                "ontology://runtime/concept/{localName}")));
        summary.put("mcpTools", new JSONArray(List.of(
                "lookupRuntimeConcept",
                "getClosedLoopRecipe",
                "validateInvokeRequest",
                "validateResponseRequest")));
        return summary;
    }

    /**
     * A non-positive limit becomes 20 and larger limits are capped at 100: limit 0 gives 20, limit
     * 250 gives 100, limit 5 gives 5. Matching concepts are added in map order until the cap is
     * reached.
     */
    public JSONArray listConcepts(String query, int limit) {
        int max = limit <= 0 ? 20 : Math.min(limit, 100);
        JSONArray results = new JSONArray();
        for (RuntimeConcept concept : conceptsByName.values()) {
            if (!concept.matchesQuery(query)) {
                continue;
            }
            results.put(concept.toJson());
            if (results.length() >= max) {
                break;
            }
        }
        return results;
    }

    /**
     * Lookup trims the name but is otherwise exact and case-sensitive, so " InvocationRequest "
     * finds the concept while "invocationrequest" returns null. A null or blank name also returns
     * null.
     */
    public RuntimeConcept getConcept(String localName) {
        if (localName == null || localName.isBlank()) {
            return null;
        }
        return conceptsByName.get(localName.trim());
    }

    /**
     * Returns null for an unknown name, so callers must handle a missing concept.
     */
    public JSONObject getConceptJson(String localName) {
        RuntimeConcept concept = getConcept(localName);
        return concept == null ? null : concept.toJson();
    }

    /**
     * A new object is built on each call. The numbered steps follow the same order as `sequence`,
     * and `getClosedLoopRecipeText` renders them in that order.
     */
    public JSONObject getClosedLoopRecipe() {
        JSONObject recipe = new JSONObject();
        recipe.put("name", "runtime-closed-loop");
        recipe.put("description", "Canonical agent workflow for ecosystem-runtime scoring and learning feedback.");
        recipe.put("sequence", new JSONArray(List.of(
                "listCampaigns",
                "validateInvokeRequest",
                "invoke",
                "validateResponseRequest",
                "response")));

        JSONArray steps = new JSONArray();
        steps.put(step(1, "listCampaigns", "Resolve campaign",
                "Discover active CampaignContext names. Use the returned name as invoke.campaign.",
                List.of(), List.of("campaign")));
        steps.put(step(2, "validateInvokeRequest", "Pre-flight invoke",
                "Validate InvocationRequest shape before scoring (params must be a JSON string).",
                List.of("campaign", "customer", "channel"),
                List.of("subcampaign", "numberoffers", "userid", "params", "debug")));
        steps.put(step(3, "invoke", "Score customer",
                "POST /invocations via MCP invoke. Save uuid and offer_name from final_result by rank.",
                List.of("campaign", "customer", "channel"),
                List.of("params", "numberoffers", "subcampaign", "userid", "debug")));
        steps.put(step(4, "validateResponseRequest", "Pre-flight response",
                "Validate ResponseFeedback: uuid from invoke plus offers_accepted[].offer_name.",
                List.of("uuid", "offers_accepted", "channel_name"),
                List.of()));
        steps.put(step(5, "response", "Send feedback",
                "POST /response via MCP response. Same uuid ties ContactLog and ResponseLog for learning.",
                List.of("uuid", "offers_accepted", "channel_name"),
                List.of()));
        recipe.put("steps", steps);

        recipe.put("rules", new JSONArray(List.of(
                "params must be a JSON string (e.g. \"{}\" or \"{\\\"input\\\":[],\\\"value\\\":[]}\")",
                "match accepted offers using offer_name (also offer or offer_treatment_code)",
                "reuse the invoke uuid in response — never invent a new uuid",
                "optional: learningTrigger after response when batch learning is required",
                "optional: debug on invoke for developer diagnostics only (not production traffic)")));
        recipe.put("ontologyClasses", new JSONObject()
                .put("InvocationRequest", "invoke")
                .put("InvocationResponse", "invoke result")
                .put("ResponseFeedback", "response")
                .put("CampaignContext", "listCampaigns / campaignGet"));
        return recipe;
    }

    /**
     * A null argument object yields a single error. Otherwise every field is checked, and all
     * failures are returned together.
     */
    public ValidationResult validateInvoke(JSONObject args) {
        List<String> errors = new ArrayList<>();
        if (args == null) {
            return ValidationResult.invalid("arguments object is required");
        }

        requireNonBlank(args, "campaign", errors);
        requireNonBlank(args, "customer", errors);
        requireNonBlank(args, "channel", errors);

        // An absent or JSON-null `params` is accepted. A non-string value is rejected. A blank
        // string is accepted. Any other string must parse as a JSON object or, if that fails, as
        // an array: "{}" and "[1]" pass, "abc" fails.
        if (args.has("params") && !args.isNull("params")) {
            Object params = args.get("params");
            if (!(params instanceof String)) {
                errors.add("params must be a JSON string, not an object or array");
            } else {
                String paramsStr = ((String) params).trim();
                if (!paramsStr.isEmpty()) {
                    try {
                        new JSONObject(paramsStr);
                    } catch (Exception ignored) {
                        try {
                            new JSONArray(paramsStr);
                        } catch (Exception e2) {
                            errors.add("params string must be valid JSON");
                        }
                    }
                }
            }
        }

        // `getInt` in org.json also converts numeric strings, so "3" passes. A value it cannot
        // convert lands in the catch, and 0 or below fails the range check.
        if (args.has("numberoffers") && !args.isNull("numberoffers")) {
            try {
                int offers = args.getInt("numberoffers");
                if (offers < 1) {
                    errors.add("numberoffers must be >= 1");
                }
            } catch (Exception e) {
                errors.add("numberoffers must be an integer");
            }
        }

        return errors.isEmpty() ? ValidationResult.ok() : ValidationResult.invalid(errors);
    }

    /**
     * Checks `uuid` and `channel_name`, then requires `offers_accepted`. It may be a JSON array or
     * a string that parses as one; each entry must be an object.
     */
    public ValidationResult validateResponse(JSONObject args) {
        List<String> errors = new ArrayList<>();
        if (args == null) {
            return ValidationResult.invalid("arguments object is required");
        }

        requireNonBlank(args, "uuid", errors);
        requireNonBlank(args, "channel_name", errors);

        if (args.has("offers_accepted") && !args.isNull("offers_accepted")) {
            Object offers = args.get("offers_accepted");
            JSONArray arr;
            if (offers instanceof JSONArray) {
                arr = (JSONArray) offers;
            } else if (offers instanceof String) {
                try {
                    arr = new JSONArray((String) offers);
                } catch (Exception e) {
                    errors.add("offers_accepted must be a JSON array");
                    arr = null;
                }
            } else {
                errors.add("offers_accepted must be a JSON array");
                arr = null;
            }

            if (arr != null) {
                // An empty array is rejected outright, so the per-entry loop only runs when there
                // is at least one element.
                if (arr.isEmpty()) {
                    errors.add("offers_accepted must contain at least one accepted offer");
                } else {
                    for (int i = 0; i < arr.length(); i++) {
                        Object item = arr.get(i);
                        if (!(item instanceof JSONObject)) {
                            errors.add("offers_accepted[" + i + "] must be an object");
                            continue;
                        }
                        JSONObject offer = (JSONObject) item;
                        // An error is added only when all three keys are missing or blank.
                        // `[{"offer":"A"}]` passes, while `[{"offer_name":" "}]` fails.
                        // `optString` turns non-string values into text, so a numeric `offer_name`
                        // counts as present.
                        if ((!offer.has("offer_name") || offer.optString("offer_name", "").isBlank())
                                && (!offer.has("offer")
                                || offer.optString("offer", "").isBlank())
                                && (!offer.has("offer_treatment_code")
                                || offer.optString("offer_treatment_code", "").isBlank())) {
                            errors.add("offers_accepted[" + i + "] requires offer_name (preferred), offer, or offer_treatment_code");
                        }
                    }
                }
            }
        } else {
            errors.add("offers_accepted is required");
        }

        return errors.isEmpty() ? ValidationResult.ok() : ValidationResult.invalid(errors);
    }

    /**
     * Each getter returns "" before `initialize` or when its file was not loaded.
     */
    public String getRuntimeTtl() {
        return runtimeTtl;
    }

    public String getRuntimeShapesTtl() {
        return runtimeShapesTtl;
    }

    public String getRuntimeExamplesTtl() {
        return runtimeExamplesTtl;
    }

    /**
     * Wraps the examples text in a turtle fenced block. If the examples did not load, the block is
     * empty.
     */
    public String getExamplesSummary() {
        return "# Runtime ontology examples\n\n"
                + "Bundled from runtime-examples.ttl. Use with invoke/response to understand ContactLog, ResponseLog, and OfferMatrixEntry shapes.\n\n"
                + "```turtle\n" + runtimeExamplesTtl + "\n```";
    }

    /**
     * Reads the keys written by `step` ("order", "mcpTool", "title", "description"). Renaming any
     * of them there makes these `getString`/`getInt` calls throw.
     */
    public String getClosedLoopRecipeText() {
        JSONObject recipe = getClosedLoopRecipe();
        StringBuilder sb = new StringBuilder();
        sb.append("# Runtime closed-loop recipe\n\n");
        sb.append(recipe.getString("description")).append("\n\n");
        sb.append("## Steps\n");
        JSONArray steps = recipe.getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            sb.append(step.getInt("order")).append(". **").append(step.getString("mcpTool")).append("** — ")
                    .append(step.getString("title")).append("\n")
                    .append("   ").append(step.getString("description")).append("\n");
        }
        sb.append("\n## Rules\n");
        for (Object rule : recipe.getJSONArray("rules")) {
            sb.append("- ").append(rule).append("\n");
        }
        return sb.toString();
    }

    /**
     * Builds one recipe step. The required and optional name lists become JSON arrays, and an
     * empty list yields `[]`.
     */
    private static JSONObject step(int order, String tool, String title, String description,
                                   List<String> required, List<String> optional) {
        return new JSONObject()
                .put("order", order)
                .put("mcpTool", tool)
                .put("title", title)
                .put("description", description)
                .put("requiredFields", new JSONArray(required))
                .put("optionalFields", new JSONArray(optional));
    }

    /**
     * Group 1 is the local name and group 2 is the block body. The preferred label defaults to the
     * local name, the definition defaults to "", and every alternate label is kept. For
     * `:ContactLog a owl:Class ; skos:prefLabel "Contact Log" .` the result is a concept
     * ContactLog labelled "Contact Log". Tool lists start empty.
     */
    private void parseConceptsFromTtl(String ttl) {
        Matcher matcher = CLASS_BLOCK.matcher(ttl);
        while (matcher.find()) {
            String localName = matcher.group(1);
            String block = matcher.group(2);
            // Only the first `prefLabel` and `definition` in a block are used; any later ones are
            // ignored.
            String prefLabel = firstMatch(PREF_LABEL, block, localName);
            String definition = firstMatch(DEFINITION, block, "");
            List<String> altLabels = allMatches(ALT_LABEL, block);
            conceptsByName.put(localName, new RuntimeConcept(localName, "Class", prefLabel, definition,
                    altLabels, List.of()));
        }
    }

    /**
     * Rebuilds each listed concept with the same data plus its tool list. Names that did not
     * appear in the Turtle file are skipped, so this step never adds concepts. ContactLog and
     * ResponseLog receive an explicit empty list.
     */
    private void applyMcpToolMappings() {
        Map<String, List<String>> mappings = Map.ofEntries(
                Map.entry("InvocationRequest", List.of("invoke")),
                Map.entry("InvocationResponse", List.of("invoke")),
                Map.entry("FinalResultEntry", List.of("invoke")),
                Map.entry("OfferResult", List.of("invoke")),
                Map.entry("ResponseFeedback", List.of("response")),
                Map.entry("AcceptedOffer", List.of("response")),
                Map.entry("CampaignContext", List.of("listCampaigns", "campaignGet", "campaignCreate")),
                Map.entry("GlobalSettings", List.of("configGet", "updateProperties", "updatePropertiesJson")),
                Map.entry("ContactLog", List.of()),
                Map.entry("ResponseLog", List.of()),
                Map.entry("PrePredictPlugin", List.of("configGet")),
                Map.entry("PostPredictPlugin", List.of("configGet")),
                Map.entry("RewardPlugin", List.of("configGet", "learningTrigger")));

        // `Map.ofEntries` has no defined iteration order, but each `put` hits an existing key, so
        // the concept order from the file is unchanged.
        for (Map.Entry<String, List<String>> entry : mappings.entrySet()) {
            RuntimeConcept existing = conceptsByName.get(entry.getKey());
            if (existing != null) {
                conceptsByName.put(entry.getKey(), new RuntimeConcept(existing.getLocalName(), existing.getKind(),
                        existing.getPrefLabel(), existing.getDefinition(), existing.getAltLabels(), entry.getValue()));
            }
        }
    }

    /**
     * Reached only from the load-failure path, where the map is still empty, so the result is
     * exactly these three concepts with their tool names already set.
     */
    private void seedFallbackConcepts() {
        conceptsByName.put("InvocationRequest",
                new RuntimeConcept("InvocationRequest", "Class", "Invocation Request",
                        "POST /invocations body", List.of(), List.of("invoke")));
        conceptsByName.put("ResponseFeedback",
                new RuntimeConcept("ResponseFeedback", "Class", "Response Feedback",
                        "POST /response body", List.of(), List.of("response")));
        conceptsByName.put("CampaignContext",
                new RuntimeConcept("CampaignContext", "Class", "Campaign Context",
                        "Runtime campaign unit", List.of(), List.of("listCampaigns")));
    }

    /**
     * A null stream means the resource is absent; it is turned into an IOException so that
     * `initialize` falls back. The bytes are decoded as UTF-8, and the stream is closed by
     * try-with-resources.
     */
    private static String loadClasspathText(String path) throws IOException {
        try (InputStream in = RuntimeOntologyService.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IOException("Missing classpath resource: " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns capture group 1 of the first match only, or the given fallback when nothing matches.
     */
    private static String firstMatch(Pattern pattern, String text, String fallback) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(1) : fallback;
    }

    /**
     * Collects capture group 1 of every match in order; returns an empty list when nothing
     * matches.
     */
    private static List<String> allMatches(Pattern pattern, String text) {
        List<String> values = new ArrayList<>();
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            values.add(m.group(1));
        }
        return values;
    }

    /**
     * A field fails when it is missing, JSON null, or blank after string conversion, adding
     * "<field> is required". A numeric value such as 42 passes, because `optString` converts it to
     * text.
     */
    private static void requireNonBlank(JSONObject args, String field, List<String> errors) {
        if (!args.has(field) || args.isNull(field) || args.optString(field, "").isBlank()) {
            errors.add(field + " is required");
        }
    }

}
