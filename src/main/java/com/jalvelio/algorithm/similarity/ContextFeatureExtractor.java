package com.jalvelio.algorithm.similarity;

import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the context features named in predictor.twotower.context.features (comma separated) from
 * a request, in that order, as one raw numeric vector for the {@link ContextTower}.
 */
public final class ContextFeatureExtractor {

    private static final Logger LOGGER = LogManager.getLogger(ContextFeatureExtractor.class.getName());

    private ContextFeatureExtractor() {
    }

    /**
     * Each feature is looked up in in_params, then featuresObj, then the input/value feature
     * arrays, then params itself. Numbers are used as they are, booleans are 1 or 0, numeric
     * strings are parsed and any other string is a category bucket in [0, 1). A missing feature
     * is 0. Returns an empty vector when no features are configured.
     */
    public static double[] extractAll(JSONObject params, GlobalSettings settings) {
        String configured = settings == null ? null : settings.getContextTowerFeatures();
        if (params == null || configured == null || configured.isBlank()) {
            return new double[0];
        }
        // The vector length is the configured count, so a blank entry such as the middle of "a,,b"
        // keeps its slot at 0. The tower input size stays fixed either way.
        String[] names = configured.split(",");
        // Sources are tried in this order, and the first source holding the name wins. A JSON null
        // counts as missing, so the lookup falls through to the next source.
        JSONObject[] sources = {
                params.optJSONObject("in_params"),
                params.optJSONObject("featuresObj"),
                featureArrays(params),
                params};
        double[] out = new double[names.length];
        for (int i = 0; i < names.length; i++) {
            String name = names[i].trim();
            for (JSONObject source : sources) {
                if (source != null && !name.isEmpty() && source.has(name) && !source.isNull(name)) {
                    out[i] = toDouble(source.get(name));
                    break;
                }
            }
        }
        return out;
    }

    /**
     * An empty vector counts as all zero.
     */
    public static boolean isAllZero(double[] v) {
        for (double x : v) {
            if (x != 0.0) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject featureArrays(JSONObject params) {
        JSONArray input = params.optJSONArray("input");
        JSONArray value = params.optJSONArray("value");
        if (input == null || value == null || input.length() == 0) {
            return null;
        }
        // Names in input are paired with entries of value by position.
        return value.toJSONObject(input);
    }

    private static double toDouble(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // NaN and infinities become 0, so they cannot reach the tower.
            return Double.isFinite(d) ? d : 0.0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1.0 : 0.0;
        }
        String s = String.valueOf(value).trim();
        if (s.isEmpty()) {
            return 0.0;
        }
        try {
            double d = Double.parseDouble(s);
            return Double.isFinite(d) ? d : 0.0;
        } catch (NumberFormatException e) {
            // "true" and "false" are only checked after the number parse fails.
            if (s.equalsIgnoreCase("true")) {
                return 1.0;
            }
            if (s.equalsIgnoreCase("false")) {
                return 0.0;
            }
            LOGGER.debug("ContextFeatureExtractor:toDouble: categorical value bucketed: " + s);
            // Clearing the sign bit keeps the remainder non-negative, giving buckets 0.000 to
            // 0.999 in steps of 0.001. String.hashCode is fixed by the language, so a category
            // always maps to the same bucket.
            return (s.hashCode() & 0x7fffffff) % 1000 / 1000.0;
        }
    }
}
