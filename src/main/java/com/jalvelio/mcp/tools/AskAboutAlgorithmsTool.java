/*
 * Answers a question about which algorithm to choose, in one of two shapes. execute parses the
 * arguments and asks the guide service for a direct recommendation. Failing that, it searches the
 * guide sections for the question's terms and returns the ones found, up to the limit. Both shapes
 * carry the question and the guide's resource URI, and match_type tells a caller which other
 * fields to read.
 */
package com.jalvelio.mcp.tools;

import com.jalvelio.algorithm.guide.AlgorithmRecommendation;
import com.jalvelio.algorithm.guide.AlgorithmSelectionGuideService;
import com.jalvelio.mcp.McpTool;

import java.util.Optional;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers a natural-language question about which algorithm to use from the algorithm
 * selection guide.
 */
public class AskAboutAlgorithmsTool implements McpTool {

    private final AlgorithmSelectionGuideService guideService;

    public AskAboutAlgorithmsTool(AlgorithmSelectionGuideService guideService) {
        this.guideService = guideService;
    }

    @Override
    public String getName() {
        return "askAboutAlgorithms";
    }

    @Override
    public String getDescription() {
        return "Recommend an algorithm (randomisation approach and sub_approach) from a natural-language question. "
                + "match_type \"direct\" carries an answer and a recommendation with its config; "
                + "match_type \"exploratory\" carries the matching sections of " + AlgorithmSelectionGuideService.RESOURCE_URI + ".";
    }

    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        JSONObject properties = new JSONObject();
        properties.put("question", new JSONObject()
                .put("type", "string")
                .put("description", "Question about which algorithm or approach to use"));
        properties.put("limit", new JSONObject()
                .put("type", "integer")
                .put("description", "Maximum guide sections for an exploratory answer (default 3)"));
        schema.put("properties", properties);
        schema.put("required", new JSONArray().put("question"));
        return schema;
    }

    @Override
    public Object execute(Object arguments) throws Exception {
        JSONObject args = toJson(arguments);
        String question = args.optString("question", "");
        // A missing, empty or whitespace-only question is rejected; the exception reaches
        // McpToolExecutor, which reports it as an error result rather than a protocol error.
        if (question.isBlank()) {
            throw new IllegalArgumentException("question is required");
        }

        JSONObject response = new JSONObject();
        response.put("question", question);
        response.put("resource", AlgorithmSelectionGuideService.RESOURCE_URI);
        Optional<AlgorithmRecommendation> recommendation = guideService.resolveRecommendation(question);
        // A direct match returns at once, so a direct response never holds matching_sections.
        if (recommendation.isPresent()) {
            response.put("match_type", "direct");
            response.put("answer", recommendation.get().toAnswerText());
            response.put("recommendation", recommendation.get().toJson());
            return response;
        }
        // No keyword row matched: hand back the guide sections that mention the question's terms.
        JSONArray sections = new JSONArray();
        // A missing or non-numeric limit falls back to 3 through optInt.
        for (AlgorithmSelectionGuideService.GuideSection section : guideService.searchSections(question, args.optInt("limit", 3))) {
            sections.put(new JSONObject().put("heading", section.heading()).put("content", section.content()));
        }
        response.put("match_type", "exploratory");
        response.put("matching_sections", sections);
        return response;
    }

    /**
     * Accepts the arguments as a JSONObject, as JSON text, or as any object whose toString is JSON
     * text; text that is not a JSON object makes the JSONObject constructor throw JSONException.
     */
    private static JSONObject toJson(Object arguments) {
        if (arguments instanceof JSONObject) {
            return (JSONObject) arguments;
        }
        if (arguments instanceof String) {
            return new JSONObject((String) arguments);
        }
        return new JSONObject(arguments.toString());
    }
}
