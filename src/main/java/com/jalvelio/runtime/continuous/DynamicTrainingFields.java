/*
 * Turns configured training fields into bucket labels and joins them with "|" into one training
 * cell string. It does this both in Java and as MongoDB aggregation JSON text. resolveSpecs builds
 * the per-field specs from settings, and their order fixes the order of segments in every cell.
 * buildTrainingCell bins single requests with sigmoid bins, since it passes no edges.
 * binAggregateRows rewrites a batch of rows in place, using quantile edges and category counts
 * gathered from that same batch. The mongo methods emit string fragments that apply the sigmoid
 * formula on the server and match a stored cell.
 */
package com.jalvelio.runtime.continuous;

import com.jalvelio.utils.GlobalSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Training-field bucketing.
 *
 * <p>Configured training fields are bucketed (numeric into quantile or sigmoid bins,
 * categorical by frequency) and joined into a composite training cell string.
 */
public final class DynamicTrainingFields {

    public static final String CELL_SEPARATOR = "|";
    public static final String OTHER_BUCKET = "other";
    public static final String NONE_VALUE = "none";
    public static final int DEFAULT_BINS = 5;
    public static final int DEFAULT_MAX_CARDINALITY = 50;
    public static final int MAX_CELL_LENGTH = 256;
    public static final double NUMERIC_SCALE = 10.0;

    public enum FieldType {
        CATEGORICAL,
        NUMERIC
    }

    /**
     * The compact constructor rejects a blank name and replaces bins or maxCardinality below 2
     * with the defaults. For example, bins 1 becomes 5, so every spec has at least two bins and a
     * cardinality of at least two.
     */
    public record TrainingFieldSpec(String name, FieldType type, int bins, int maxCardinality) {
        public TrainingFieldSpec {
            if (name == null || name.isBlank()) {
                throw new IllegalArgumentException("Training field name is required");
            }
            if (bins < 2) {
                bins = DEFAULT_BINS;
            }
            if (maxCardinality < 2) {
                maxCardinality = DEFAULT_MAX_CARDINALITY;
            }
        }
    }

    private DynamicTrainingFields() {
    }

    /**
     * Type definitions are looked up by the lower-cased field name, because parseTypes lower-cases
     * its keys. A name with no entry becomes a categorical spec with default bins and cardinality.
     */
    public static List<TrainingFieldSpec> resolveSpecs(GlobalSettings settings) {
        String[] names = Utilities.resolveDynamicTrainingFields(settings);
        Map<String, JSONObject> types = parseTypes(settings == null
                ? null : settings.getPredictorParamDynamicTypes());
        List<TrainingFieldSpec> out = new ArrayList<>();
        for (String name : names) {
            JSONObject typeDef = types.get(name.toLowerCase(Locale.ROOT));
            out.add(specFrom(name, typeDef));
        }
        return out;
    }

    public static List<TrainingFieldSpec> resolveTabularSpecs(GlobalSettings settings) {
        return resolveSpecs(settings);
    }

    public static boolean hasTrainingFields(List<TrainingFieldSpec> specs) {
        return specs != null && !specs.isEmpty();
    }

    public static List<TrainingFieldSpec> resolveFactorisedSpecs(GlobalSettings settings) {
        return resolveSpecs(settings);
    }

    /**
     * Only the training_cell key is removed; a null document is ignored.
     */
    public static void stripCompositeCell(Document optionsDoc) {
        if (optionsDoc == null) {
            return;
        }
        optionsDoc.remove("training_cell");
    }

    /**
     * Each spec adds one segment, and a missing or unparseable value gives "none". Edges are
     * passed as null, so numeric fields always use the sigmoid bins here, never quantiles.
     * Example: for a numeric field "age" with 5 bins and a categorical field "region", the values
     * {age:0, region:"north"} give sigmoid 0.5, floor(2.5) = 2, and so "q2|north". Cutting the
     * result at 256 characters can split a segment.
     */
    public static String buildTrainingCell(Map<String, Object> values,
                                           List<TrainingFieldSpec> specs) {
        if (!hasTrainingFields(specs)) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (TrainingFieldSpec spec : specs) {
            if (out.length() > 0) {
                out.append(CELL_SEPARATOR);
            }
            Object raw = values == null ? null : values.get(spec.name());
            out.append(binValue(raw, spec, null));
        }
        String cell = out.toString();
        if (cell.length() > MAX_CELL_LENGTH) {
            return cell.substring(0, MAX_CELL_LENGTH);
        }
        return cell;
    }

    /**
     * Only keys named by a spec are copied. The loop reads specs before any null check, so specs
     * must be non-null whenever values is non-null.
     */
    public static String buildTrainingCell(JSONObject values, List<TrainingFieldSpec> specs) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (values != null) {
            for (TrainingFieldSpec spec : specs) {
                if (values.has(spec.name())) {
                    map.put(spec.name(), values.get(spec.name()));
                }
            }
        }
        return buildTrainingCell(map, specs);
    }

    /**
     * The first pass collects parseable numbers and category counts, skipping absent or null
     * entries. The middle step turns these into quantile edges per numeric field and the top
     * maxCardinality-1 categories. The second pass then overwrites each row's fields in place. The
     * edges and the kept sets depend on the whole batch, so the same value can land in a different
     * bucket in another batch.
     */
    public static void binAggregateRows(JSONArray rows, List<TrainingFieldSpec> specs) {
        if (rows == null || rows.isEmpty() || !hasTrainingFields(specs)) {
            return;
        }
        Map<String, List<Double>> numericValues = new HashMap<>();
        Map<String, Map<String, Integer>> freqs = new HashMap<>();
        for (TrainingFieldSpec spec : specs) {
            if (spec.type() == FieldType.NUMERIC) {
                numericValues.put(spec.name(), new ArrayList<>());
            } else {
                freqs.put(spec.name(), new HashMap<>());
            }
        }
        for (int r = 0; r < rows.length(); r++) {
            JSONObject row = rows.getJSONObject(r);
            for (TrainingFieldSpec spec : specs) {
                if (!row.has(spec.name()) || row.isNull(spec.name())) {
                    continue;
                }
                if (spec.type() == FieldType.NUMERIC) {
                    Double v = toDouble(row.get(spec.name()));
                    if (v != null) {
                        numericValues.get(spec.name()).add(v);
                    }
                } else {
                    String key = stringify(row.get(spec.name()));
                    Map<String, Integer> freq = freqs.get(spec.name());
                    freq.put(key, freq.getOrDefault(key, 0) + 1);
                }
            }
        }
        Map<String, double[]> numericEdges = new HashMap<>();
        Map<String, Set<String>> kept = new HashMap<>();
        for (TrainingFieldSpec spec : specs) {
            if (spec.type() == FieldType.NUMERIC) {
                numericEdges.put(spec.name(), quantileEdges(
                        numericValues.get(spec.name()), spec.bins()));
            } else {
                kept.put(spec.name(), topKeys(freqs.get(spec.name()),
                        spec.maxCardinality() - 1));
            }
        }
        for (int r = 0; r < rows.length(); r++) {
            JSONObject row = rows.getJSONObject(r);
            for (TrainingFieldSpec spec : specs) {
                if (!row.has(spec.name())) {
                    row.put(spec.name(), NONE_VALUE);
                    continue;
                }
                Object raw = row.get(spec.name());
                if (spec.type() == FieldType.NUMERIC) {
                    row.put(spec.name(), binNumeric(raw, spec.bins(),
                            numericEdges.get(spec.name())));
                } else {
                    String key = stringify(raw);
                    Set<String> keep = kept.get(spec.name());
                    // A category becomes "other" only when it is not kept, is not "none", and the
                    // kept set is full. With maxCardinality 3, the two most frequent values are
                    // kept and any third value becomes "other", so at most three labels appear
                    // besides "none".
                    if (keep != null && !keep.contains(key) && !NONE_VALUE.equals(key)
                            && keep.size() >= spec.maxCardinality() - 1) {
                        row.put(spec.name(), OTHER_BUCKET);
                    } else {
                        row.put(spec.name(), key);
                    }
                }
            }
        }
    }

    /**
     * With null or short edges, binNumeric falls back to sigmoid bins.
     */
    public static String binValue(Object raw, TrainingFieldSpec spec, double[] edges) {
        if (spec.type() == FieldType.NUMERIC) {
            return binNumeric(raw, spec.bins(), edges);
        }
        return stringify(raw);
    }

    /**
     * The stage ends with a comma so it can be spliced ahead of further stages in a pipeline
     * string. It returns an empty string when there are no specs, so nothing is inserted.
     */
    public static String mongoAddFieldsStage(List<TrainingFieldSpec> specs) {
        String concat = mongoConcatExpression(specs, "scoring_data");
        if (concat == null) {
            return "";
        }
        return "{\"$addFields\":{\"training_cell\":" + concat + "}},";
    }

    /**
     * Reads field values from the first accepted offer in the response rather than from
     * scoring_data.
     */
    public static String mongoResponseAddFieldsStage(List<TrainingFieldSpec> specs) {
        String concat = mongoConcatExpression(specs, "response.offers_accepted.0");
        if (concat == null) {
            return "";
        }
        return "{\"$addFields\":{\"training_cell\":" + concat + "}},";
    }

    /**
     * Example: specs [a, b] with prefix p give {"$concat":[exprA,"|",exprB]}, where each
     * expression comes from mongoFieldExpression.
     */
    public static String mongoConcatExpression(List<TrainingFieldSpec> specs, String prefix) {
        if (!hasTrainingFields(specs)) {
            return null;
        }
        StringBuilder concat = new StringBuilder("{\"$concat\":[");
        for (int i = 0; i < specs.size(); i++) {
            if (i > 0) {
                concat.append(",\"").append(CELL_SEPARATOR).append("\",");
            }
            concat.append(mongoFieldExpression(specs.get(i), prefix));
        }
        concat.append("]}");
        return concat.toString();
    }

    /**
     * Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled.
     * The leading comma lets the result be appended to an existing match object.
     */
    public static String mongoMatchTrainingCell(String trainingCell) {
        if (trainingCell == null || trainingCell.isBlank()) {
            return "";
        }
        String escaped = trainingCell.replace("\\", "\\\\").replace("\"", "\\\"");
        return ",\"training_cell\":\"" + escaped + "\"";
    }

    /**
     * The type strings "numeric", "number" and "continuous", in any case, give NUMERIC; anything
     * else stays categorical. When both keys are present, maxCardinality takes precedence over
     * max_cardinality, and both values are raised to at least 2.
     */
    static TrainingFieldSpec specFrom(String name, JSONObject typeDef) {
        FieldType type = FieldType.CATEGORICAL;
        int bins = DEFAULT_BINS;
        int maxCardinality = DEFAULT_MAX_CARDINALITY;
        if (typeDef != null) {
            String t = typeDef.optString("type", "categorical");
            if ("numeric".equalsIgnoreCase(t) || "number".equalsIgnoreCase(t)
                    || "continuous".equalsIgnoreCase(t)) {
                type = FieldType.NUMERIC;
            }
            if (typeDef.has("bins")) {
                bins = Math.max(2, typeDef.optInt("bins", DEFAULT_BINS));
            }
            if (typeDef.has("maxCardinality")) {
                maxCardinality = Math.max(2, typeDef.optInt("maxCardinality", DEFAULT_MAX_CARDINALITY));
            } else if (typeDef.has("max_cardinality")) {
                maxCardinality = Math.max(2, typeDef.optInt("max_cardinality",
                        DEFAULT_MAX_CARDINALITY));
            }
        }
        return new TrainingFieldSpec(name, type, bins, maxCardinality);
    }

    /**
     * Two formats are accepted: a JSON object, whose non-object values are wrapped as {"type":
     * value}, or comma-separated name:type:bins entries. Example: "age:numeric:4, region" gives
     * age {type numeric, bins 4} and region {}. Any exception stops parsing and returns the
     * entries collected so far.
     */
    static Map<String, JSONObject> parseTypes(String raw) {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        if (raw == null) {
            return out;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty() || "{}".equals(trimmed)) {
            return out;
        }
        try {
            if (trimmed.startsWith("{")) {
                JSONObject doc = new JSONObject(trimmed);
                for (String key : doc.keySet()) {
                    Object value = doc.get(key);
                    if (value instanceof JSONObject) {
                        out.put(key.toLowerCase(Locale.ROOT), (JSONObject) value);
                    } else {
                        JSONObject wrapper = new JSONObject();
                        wrapper.put("type", String.valueOf(value));
                        out.put(key.toLowerCase(Locale.ROOT), wrapper);
                    }
                }
                return out;
            }
            // Comma-separated "name:type:bins" entries
            for (String part : trimmed.split(",")) {
                // Blank entries, such as one from a leading comma, are skipped. A bins part that
                // is not an integer is dropped, so the default applies.
                String[] parts = part.trim().split(":");
                if (parts.length == 0 || parts[0].isBlank()) {
                    continue;
                }
                JSONObject wrapper = new JSONObject();
                if (parts.length > 1) {
                    wrapper.put("type", parts[1].trim());
                }
                if (parts.length > 2) {
                    try {
                        wrapper.put("bins", Integer.parseInt(parts[2].trim()));
                    } catch (NumberFormatException ignored) {
                    }
                }
                out.put(parts[0].trim().toLowerCase(Locale.ROOT), wrapper);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Null, JSON null, blank strings and the literal "null" in any case all map to "none". Any
     * other value is trimmed.
     */
    static String stringify(Object v) {
        if (v == null || JSONObject.NULL.equals(v)) {
            return NONE_VALUE;
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() || "null".equalsIgnoreCase(s) ? NONE_VALUE : s;
    }

    /**
     * A value that cannot be read as a number gives "none".
     */
    static String binNumeric(Object raw, int bins, double[] edges) {
        Double value = toDouble(raw);
        if (value == null) {
            return NONE_VALUE;
        }
        if (edges != null && edges.length >= 2) {
            // The index is the last edge the value reaches. Values below edges[0] therefore also
            // fall in q0. Example: edges [1,2,3,4,5] and value 3.5 give q2. The cap at bins-1
            // covers edge arrays longer than bins.
            int idx = 0;
            for (int i = 1; i < edges.length; i++) {
                if (value >= edges[i]) {
                    idx = i;
                }
            }
            idx = Math.min(bins - 1, idx);
            return "q" + idx;
        }
        // No edges: bin on a sigmoid of the scaled value
        double u = 1.0 / (1.0 + Math.exp(-value / NUMERIC_SCALE));
        int idx = (int) Math.min(bins - 1, Math.floor(u * bins));
        if (idx < 0) {
            idx = 0;
        }
        return "q" + idx;
    }

    /**
     * Numbers pass through unchanged and other values are parsed from their trimmed string form. A
     * parse failure yields null rather than an exception.
     */
    static Double toDouble(Object raw) {
        if (raw == null || JSONObject.NULL.equals(raw)) {
            return null;
        }
        if (raw instanceof Number) {
            return ((Number) raw).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(raw).trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * edges[0] is the minimum, and edges[i] is the i/bins quantile, linearly interpolated between
     * neighbouring sorted values; no top edge is stored. Example: values [0,10,20,30,40] with bins
     * 4 give edges [0,10,20,30], and 40 falls in q3. If all values are equal, every edge is that
     * value and each row goes to the top bin. An empty list yields an empty array, which sends
     * binNumeric to the sigmoid fallback.
     */
    static double[] quantileEdges(List<Double> values, int bins) {
        if (values == null || values.isEmpty()) {
            return new double[0];
        }
        List<Double> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        double[] edges = new double[bins];
        edges[0] = sorted.get(0);
        for (int i = 1; i < bins; i++) {
            double rank = (sorted.size() - 1) * ((double) i / bins);
            int lo = (int) Math.floor(rank);
            int hi = (int) Math.ceil(rank);
            if (lo == hi) {
                edges[i] = sorted.get(lo);
            } else {
                double w = rank - lo;
                edges[i] = sorted.get(lo) * (1 - w) + sorted.get(hi) * w;
            }
        }
        return edges;
    }

    /**
     * Entries are sorted by descending count with ties broken by ascending key, so the kept set
     * does not depend on map order. A limit of zero or less returns an empty set.
     */
    static Set<String> topKeys(Map<String, Integer> freq, int limit) {
        if (freq == null || freq.isEmpty() || limit <= 0) {
            return Collections.emptySet();
        }
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(freq.entrySet());
        entries.sort(Comparator
                .<Map.Entry<String, Integer>>comparingInt(Map.Entry::getValue)
                .reversed()
                .thenComparing(Map.Entry::getKey));
        Set<String> keep = new LinkedHashSet<>();
        for (int i = 0; i < Math.min(limit, entries.size()); i++) {
            keep.add(entries.get(i).getKey());
        }
        return keep;
    }

    /**
     * The numeric expression computes min(bins-1, floor(bins / (1 + exp(-0.1·x)))). Here -0.1
     * equals -1/NUMERIC_SCALE, and a missing or null value is treated as 0. Categorical values are
     * converted to strings, with "none" used when the result is null.
     */
    static String mongoFieldExpression(TrainingFieldSpec spec, String prefix) {
        String path = "$" + prefix + "." + spec.name();
        if (spec.type() == FieldType.NUMERIC) {
            int bins = spec.bins();
            return "{\"$concat\":[\"q\",{\"$toString\":{\"$min\":[" + (bins - 1)
                    + ",{\"$floor\":{\"$multiply\":["
                    + bins
                    + ",{\"$divide\":[1,{\"$add\":[1,{\"$exp\":{\"$multiply\":[-"
                    + "0.1,{\"$ifNull\":[" + path + ",0]}]}}]}]}]}}]}]}";
        }
        return "{\"$ifNull\":[{\"$toString\":" + path + "},\"none\"]}";
    }

    /**
     * The feature object is taken from featuresObj, then scoring_data, then in_params.featuresObj,
     * and the first JSON object found wins. If in_params is present but not an object,
     * getJSONObject throws. Only fields named by a spec are copied.
     */
    public static JSONObject scoringValuesFromParams(JSONObject requestParams,
                                                     List<TrainingFieldSpec> specs) {
        JSONObject values = new JSONObject();
        if (requestParams == null || !hasTrainingFields(specs)) {
            return values;
        }
        JSONObject features = null;
        if (requestParams.has("featuresObj")
                && requestParams.get("featuresObj") instanceof JSONObject) {
            features = requestParams.getJSONObject("featuresObj");
        } else if (requestParams.has("scoring_data")
                && requestParams.get("scoring_data") instanceof JSONObject) {
            features = requestParams.getJSONObject("scoring_data");
        } else if (requestParams.has("in_params")
                && requestParams.getJSONObject("in_params").has("featuresObj")) {
            Object nested = requestParams.getJSONObject("in_params").get("featuresObj");
            if (nested instanceof JSONObject) {
                features = (JSONObject) nested;
            }
        }
        if (features == null) {
            return values;
        }
        for (TrainingFieldSpec spec : specs) {
            if (features.has(spec.name())) {
                values.put(spec.name(), features.get(spec.name()));
            }
        }
        return values;
    }
}
