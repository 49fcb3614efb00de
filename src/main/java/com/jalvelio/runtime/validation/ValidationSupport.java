/*
 * Builds the list of MongoDB database/collection pairs to sample during validation, drawn from
 * global settings. Targets are added in a fixed order: the logging collections, a fixed calendar
 * target, then the param lookup, offer matrix, corpora and whitelist JSON blocks. Malformed JSON
 * is skipped silently rather than reported. A JSON block becomes a target only when its database
 * type is mongodb, ignoring case, and both database and table resolve. Duplicate pairs are not
 * removed.
 */
package com.jalvelio.runtime.validation;

import com.jalvelio.runtime.ValidateParams;
import com.jalvelio.utils.GlobalSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves MongoDB sampling targets from ecosystem settings JSON.
 *
 * <p>Database type, database and table are read through {@link ValidateParams}; this layer only discovers
 * which database/collection pairs validation should sample.
 */
public final class ValidationSupport {

    /** Logical MongoDB probe target resolved from ecosystem JSON. */
    public static final class MongoProbeTarget {
        /**
         * Label naming the settings source, with an index for array entries, for example
         * param_lookup[0].
         */
        public final String id;
        public final String database;
        public final String collection;

        public MongoProbeTarget(String id, String database, String collection) {
            this.id = id;
            this.database = database;
            this.collection = collection;
        }
    }

    private ValidationSupport() {}

    /**
     * Collects sample targets from logging settings and declarative MongoDB JSON blocks.
     */
    public static List<MongoProbeTarget> collectMongoProbeTargets(GlobalSettings gs) {
        // Null settings yield an empty list, not null.
        List<MongoProbeTarget> out = new ArrayList<>();
        if (gs == null) {
            return out;
        }
        // Both logging targets use the logging database and differ only in collection.
        if (gs.getLoggingDatabase() != null && gs.getLoggingCollection() != null) {
            out.add(new MongoProbeTarget("logging_collection", gs.getLoggingDatabase(), gs.getLoggingCollection()));
        }
        if (gs.getLoggingDatabase() != null && gs.getLoggingCollectionResponse() != null) {
            out.add(new MongoProbeTarget("logging_collection_response", gs.getLoggingDatabase(), gs.getLoggingCollectionResponse()));
        }
        // Added whenever settings are non-null, with fixed database and collection names.
        out.add(new MongoProbeTarget("calendar", "ecosystem_meta", "calendar"));
        addParamLookupTargets(gs.getPredictorParamLookup(), out);
        addOfferMatrixTarget(gs.getPredictorOfferMatrix(), out);
        addCorporaTargets(gs.getCorpora(), out);
        addWhitelistTarget(gs.gePredictorWhitelistLookup(), out);
        return out;
    }

    static void addParamLookupTargets(String raw, List<MongoProbeTarget> out) {
        // Null, empty and "{}" after trimming add nothing. A whitespace-only string passes this
        // test, but charAt(0) then throws, and the catch leaves the list unchanged.
        if (raw == null || raw.isEmpty() || "{}".equals(raw.trim())) {
            return;
        }
        try {
            // A leading [ selects array form, where element i gets id param_lookup[i]. One try
            // wraps the whole loop, so a non-object element ends processing of the remaining
            // elements.
            if (raw.trim().charAt(0) == '[') {
                JSONArray arr = new JSONArray(raw);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    maybeAddMongoJson(out, "param_lookup[" + i + "]", o);
                }
            } else {
                JSONObject o = new JSONObject(raw);
                maybeAddMongoJson(out, "param_lookup", o);
            }
        } catch (Exception ignored) {
        }
    }

    static void addOfferMatrixTarget(String raw, List<MongoProbeTarget> out) {
        if (raw == null || raw.isEmpty() || "{}".equals(raw.trim())) {
            return;
        }
        try {
            JSONObject o = new JSONObject(raw);
            maybeAddMongoJson(out, "offer_matrix", o);
        } catch (Exception ignored) {
        }
    }

    static void addCorporaTargets(JSONArray corpora, List<MongoProbeTarget> out) {
        if (corpora == null) {
            return;
        }
        // Each element has its own try, so one bad corpus entry skips only itself.
        for (int i = 0; i < corpora.length(); i++) {
            try {
                JSONObject o = corpora.getJSONObject(i);
                String type = o.optString("type", "");
                // Sample static corpora and any type starting with dynamic_engagement.
                if ("static".equals(type) || type.startsWith("dynamic_engagement")) {
                    // Element 2 of type static gets the id corpora[2]_static. A missing type
                    // becomes "" and is not sampled.
                    maybeAddMongoJson(out, "corpora[" + i + "]_" + type, o);
                }
            } catch (Exception ignored) {
            }
        }
    }

    static void addWhitelistTarget(String raw, List<MongoProbeTarget> out) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        try {
            JSONObject o = new JSONObject(raw);
            maybeAddMongoJson(out, "whitelist_lookup", o);
        } catch (Exception ignored) {
        }
    }

    static void maybeAddMongoJson(List<MongoProbeTarget> out, String id, JSONObject o) {
        String dbType = ValidateParams.getDatabaseType(o);
        // Case-insensitive, so MongoDB and MONGODB both qualify. Any other or missing type adds
        // nothing.
        if (dbType == null || !dbType.equalsIgnoreCase("mongodb")) {
            return;
        }
        String db = ValidateParams.getDatabase(o);
        String table = ValidateParams.getTable(o);
        // Both names are required. A block with a database but no table is dropped.
        if (db != null && table != null) {
            out.add(new MongoProbeTarget(id, db, table));
        }
    }
}
