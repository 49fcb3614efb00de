package com.jalvelio.runtime.continuous;

import com.jalvelio.utils.GlobalSettings;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/**
 * Shared helpers of the rolling learners: randomisation settings read from the dynamic
 * recommender document and the training fields set in predictor.param.dynamic.
 */
public class Utilities {

    /** Defaults put into a randomisation document when the keys are absent. */
    private static final String DEFAULT_APPROACH = "binaryThompson";
    private static final double DEFAULT_EPSILON = 0.0;

    /**
     * Makes sure docParams holds a randomisation Document (a missing one is created) with
     * approach, epsilon, success_reward and fail_reward set; callers read randomisation again
     * afterwards.
     */
    public static void ensureRandomisationDefaults(Document docParams) {
        if (docParams == null) {
            return;
        }
        Object raw = docParams.get("randomisation");
        // A randomisation value that is not a Document is dropped and replaced by a new, empty
        // one.
        Document randomisation = raw instanceof Document ? (Document) raw : new Document();
        // Values already present are kept, so only missing keys receive defaults.
        randomisation.putIfAbsent("approach", DEFAULT_APPROACH);
        randomisation.putIfAbsent("epsilon", DEFAULT_EPSILON);
        randomisation.putIfAbsent("success_reward", DynamicPriors.DEFAULT_REWARD);
        randomisation.putIfAbsent("fail_reward", DynamicPriors.DEFAULT_REWARD);
        // Put back so that a newly created document reaches docParams.
        docParams.put("randomisation", randomisation);
    }

    /**
     * The approach named in the randomisation document, trimmed; blank or missing gives
     * DEFAULT_APPROACH.
     */
    public static String resolveRandomisationApproach(Document randomisation) {
        Object approach = randomisation == null ? null : randomisation.get("approach");
        // Example: "  " gives binaryThompson, and " ucb " gives "ucb".
        if (approach == null || String.valueOf(approach).isBlank()) {
            return DEFAULT_APPROACH;
        }
        return String.valueOf(approach).trim();
    }

    /**
     * Values may be stored as numbers or as text ("86400000"); missing or unreadable values give
     * the fallback.
     */
    public static double parseRandomisationDouble(Document randomisation, String key, double fallback) {
        Double value = parseNumber(randomisation, key);
        return value == null ? fallback : value;
    }

    public static long parseRandomisationLong(Document randomisation, String key, long fallback) {
        Double value = parseNumber(randomisation, key);
        // Fractions truncate toward zero, so "2.9" gives 2. Values outside the long range clamp to
        // Long.MAX_VALUE or Long.MIN_VALUE, and NaN gives 0.
        return value == null ? fallback : value.longValue();
    }

    public static int parseRandomisationInt(Document randomisation, String key, int fallback) {
        Double value = parseNumber(randomisation, key);
        // The same truncation applies: 3.7 gives 3, and values past the int range clamp to
        // Integer.MAX_VALUE or Integer.MIN_VALUE.
        return value == null ? fallback : value.intValue();
    }

    private static Double parseNumber(Document randomisation, String key) {
        Object value = randomisation == null ? null : randomisation.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value != null) {
            try {
                // The text is trimmed first, so " 86400000 " parses. Double.parseDouble also
                // accepts "NaN" and "Infinity".
                return Double.parseDouble(String.valueOf(value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Splits a comma or semicolon delimited field list. Each token is trimmed; empty tokens
     * inside the list are kept in place.
     */
    public static String[] splitTrainingFields(String fields) {
        if (fields == null) {
            return new String[0];
        }
        // String.split drops only trailing empty tokens. "a,,b;" gives [a, "", b], and an empty
        // string gives a single empty token.
        String[] parts = fields.split("[,;]");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = parts[i].trim();
        }
        return parts;
    }

    /**
     * Training fields from predictor.param.dynamic, blanks dropped; empty when none are set.
     */
    public static String[] resolveDynamicTrainingFields(GlobalSettings settings) {
        List<String> fields = new ArrayList<String>();
        if (settings != null) {
            for (String field : splitTrainingFields(settings.getPredictorParamDynamic())) {
                // Drops the empty tokens that splitTrainingFields keeps.
                if (!field.isEmpty()) {
                    fields.add(field);
                }
            }
        }
        return fields.toArray(new String[0]);
    }

    /**
     * As resolveDynamicTrainingFields, but with no fields configured the offer key is the single
     * field.
     */
    public static String[] resolveDynamicTrainingFieldsWithOfferFallback(GlobalSettings settings, String offerKey) {
        String[] fields = resolveDynamicTrainingFields(settings);
        if (fields.length == 0) {
            // Example: with no fields set and offerKey null, the result is [offer].
            return new String[] { normalizeOfferTrainingKey(offerKey) };
        }
        return fields;
    }

    public static String resolveDynamicTrainingFieldsString(GlobalSettings settings) {
        return String.join(",", resolveDynamicTrainingFields(settings));
    }

    public static String resolveDynamicTrainingFieldsStringWithOfferFallback(GlobalSettings settings, String offerKey) {
        return String.join(",", resolveDynamicTrainingFieldsWithOfferFallback(settings, offerKey));
    }

    /**
     * The configured offer_key trimmed; null or blank gives "offer".
     */
    public static String normalizeOfferTrainingKey(String offerKey) {
        if (offerKey == null || offerKey.isBlank()) {
            return "offer";
        }
        return offerKey.trim();
    }

    /**
     * The predictor (predictor.name) that logging and options rows are stored under.
     */
    public static String getProject(GlobalSettings settings) {
        // settings must be non-null here. Unlike the resolvers above, null is not handled.
        return settings.getProjectDeploymentID();
    }
}
