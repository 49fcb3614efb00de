/*
 * Holds one recommendation and renders it two ways: toJson builds an object with snake_case keys,
 * and toAnswerText builds readable text with the config lines. Both leave out the detail when it
 * is null or blank, and both end with a fixed note about logging the response after invoke.
 */
package com.jalvelio.algorithm.guide;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Recommended randomisation approach, rendered either as JSON or as answer text.
 */
public record AlgorithmRecommendation(
        String family,
        String approach,
        String subApproach,
        String displayName,
        String confidence,
        String rationale,
        List<String> requirements,
        JSONObject configSnippet,
        String detailExcerpt,
        String matchedPhrase
) {

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("family", family);
        json.put("approach", approach);
        // A null or empty sub-approach is written as JSONObject.NULL, which keeps the key with a
        // JSON null, since org.json's put with a plain null removes the key; a whitespace-only
        // value is kept, because isEmpty, not isBlank, is checked.
        json.put("sub_approach", subApproach != null && !subApproach.isEmpty() ? subApproach : JSONObject.NULL);
        json.put("display_name", displayName);
        json.put("confidence", confidence);
        json.put("rationale", rationale);
        json.put("requirements", new JSONArray(requirements));
        // With org.json a null snippet removes the key, so config_snippet is then absent rather
        // than null.
        json.put("config_snippet", configSnippet);
        if (detailExcerpt != null && !detailExcerpt.isBlank()) {
            json.put("detail", detailExcerpt);
        }
        if (matchedPhrase != null && !matchedPhrase.isBlank()) {
            json.put("matched_phrase", matchedPhrase);
        }
        json.put("closed_loop", "Dynamic Engagement requires POST /response with uuid + offer_name after invoke.");
        return json;
    }

    public String toAnswerText() {
        StringBuilder sb = new StringBuilder();
        // The first line reads like "Name (family)", followed by a blank line.
        sb.append(displayName).append(" (").append(family).append(")\n\n");
        sb.append("Config:\n");
        sb.append("  randomisation.approach: ").append(approach).append('\n');
        if (subApproach != null && !subApproach.isEmpty()) {
            sb.append("  randomisation.sub_approach: ").append(subApproach).append('\n');
        }
        sb.append('\n').append(rationale).append('\n');
        // requirements must be non-null here; an empty list leaves the Requirements line out.
        if (!requirements.isEmpty()) {
            sb.append("\nRequirements: ").append(String.join(", ", requirements)).append('\n');
        }
        sb.append("\nClosed loop: log accept/reject via POST /response (uuid + offer_name from invoke).");
        if (detailExcerpt != null && !detailExcerpt.isBlank()) {
            sb.append("\n\n").append(detailExcerpt.trim());
        }
        return sb.toString();
    }
}
