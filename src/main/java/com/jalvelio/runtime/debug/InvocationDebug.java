package com.jalvelio.runtime.debug;

import com.jalvelio.runtime.CampaignContext;
import com.jalvelio.runtime.ProductMasterSuper;
import com.jalvelio.runtime.config.RuntimeConfig;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.client.MongoClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-invocation debug capture. When enabled, collects safe runtime state
 * (errors, campaign config, database status) into result.debug.
 *
 * <p>State is held in a ThreadLocal bound to the current request thread.
 */
public final class InvocationDebug {

    private static final Logger LOGGER = LogManager.getLogger(InvocationDebug.class.getName());
    private static final int MAX_STRING = 500;
    private static final int MAX_ARRAY = 50;

    private static final ThreadLocal<State> STATE = new ThreadLocal<>();

    private InvocationDebug() {
    }

    /**
     * Accepts boolean, string, or numeric parameter values from the API.
     *
     * @param value raw parameter from params
     * @return true when the parameter should be treated as enabled
     */
    public static boolean isTruthy(Object value) {
        // A null parameter or JSON null counts as off, so an absent flag never enables capture.
        if (value == null || JSONObject.NULL.equals(value)) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Numbers are narrowed to int first, so 1.7 becomes 1 and counts as enabled, while 2
            // does not.
            return ((Number) value).intValue() == 1;
        }
        // Any other type is compared by its trimmed text, so " TRUE " and "1" enable capture but
        // "yes" does not.
        String text = String.valueOf(value).trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * Starts collection for the current request thread.
     */
    public static void enable() {
        // Each call replaces any earlier state on this thread, so calling it twice drops errors
        // that were already recorded.
        STATE.set(new State());
    }

    /**
     * @return true when debug capture is active for the current thread
     */
    public static boolean isEnabled() {
        return STATE.get() != null;
    }

    /**
     * Clears ThreadLocal state after the request completes.
     */
    public static void clear() {
        // Pooled request threads keep ThreadLocal values, so skipping this leaks one request's
        // errors and snapshots into the next request on that thread.
        STATE.remove();
    }

    /**
     * Records an error at a pipeline stage.
     *
     * @param stage   short stage name (for example Prescore)
     * @param code    stable error code (for example E001)
     * @param message human-readable message
     */
    public static void record(String stage, String code, String message) {
        // Recording costs nothing when capture is off, so callers can call this without checking
        // first.
        if (!isEnabled()) {
            return;
        }
        JSONObject entry = new JSONObject();
        entry.put("stage", stage);
        entry.put("code", code);
        entry.put("message", truncate(message));
        // Errors keep insertion order; attach relies on index 0 being the first error recorded.
        STATE.get().errors.add(entry);
    }

    /**
     * Records an error at a pipeline stage, including exception class and top stack frame.
     *
     * @param stage     short stage name (for example Prescore)
     * @param code      stable error code (for example E001)
     * @param message   human-readable message
     * @param throwable caught exception, when available
     */
    public static void record(String stage, String code, String message, Throwable throwable) {
        if (!isEnabled()) {
            return;
        }
        JSONObject entry = new JSONObject();
        entry.put("stage", stage);
        entry.put("code", code);
        entry.put("message", truncate(message));
        if (throwable != null) {
            // Only the simple class name is stored, so the package does not appear in the output.
            entry.put("exception", throwable.getClass().getSimpleName());
            String frame = firstStackFrame(throwable);
            if (frame != null) {
                entry.put("at", frame);
            }
        }
        STATE.get().errors.add(entry);
    }

    /**
     * Formats an exception for recording when getMessage() is null.
     *
     * @param throwable caught exception
     * @return exception class and message
     */
    public static String formatThrowable(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String name = throwable.getClass().getSimpleName();
        String message = throwable.getMessage();
        // A blank message counts as missing, so the result is "IOException" rather than
        // "IOException: ".
        if (message == null || message.isBlank()) {
            return name;
        }
        return name + ": " + message;
    }

    /**
     * Returns the top stack frame as class.method:line, or null when there is none.
     */
    public static String firstStackFrame(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        StackTraceElement[] stack = throwable.getStackTrace();
        if (stack == null || stack.length == 0) {
            return null;
        }
        StackTraceElement frame = stack[0];
        // A native or unknown line number comes out as a negative value, such as ":-1" or ":-2".
        return frame.getClassName() + "." + frame.getMethodName() + ":" + frame.getLineNumber();
    }

    /**
     * Saves the campaign id for the config snapshot.
     *
     * @param campaignId resolved campaign id from the request
     */
    public static void setCampaignId(String campaignId) {
        // A null id is ignored, so an id that was set earlier is kept.
        if (!isEnabled() || campaignId == null) {
            return;
        }
        STATE.get().campaignId = campaignId;
    }

    /**
     * Saves a sanitized copy of the request params for debug output.
     *
     * @param inpObj          original invoke body
     * @param sanitizedParams sanitized params section
     */
    public static void snapshotRequest(JSONObject inpObj, JSONObject sanitizedParams) {
        if (!isEnabled() || inpObj == null) {
            return;
        }
        JSONObject snapshot = new JSONObject();
        // Only these four top-level fields are copied, each truncated; other body fields stay out
        // of the debug output.
        copyString(inpObj, snapshot, "campaign");
        copyString(inpObj, snapshot, "customer");
        copyString(inpObj, snapshot, "channel");
        copyString(inpObj, snapshot, "userid");
        if (inpObj.has("numberoffers")) {
            // The value is copied as it is, without truncation, so a long string here is not
            // shortened.
            snapshot.put("numberoffers", inpObj.get("numberoffers"));
        }
        if (sanitizedParams != null) {
            // Even params that were already sanitized are capped again at 50 entries per level and
            // 500 characters per string.
            snapshot.put("in_params", sanitizeObject(sanitizedParams));
        }
        STATE.get().requestSnapshot = snapshot;
    }

    /**
     * Saves sanitized lookup parameters and a feature summary.
     *
     * @param params internal parameter JSON
     */
    public static void snapshotPipelineParams(JSONObject params) {
        if (!isEnabled() || params == null) {
            return;
        }
        JSONObject lookup = new JSONObject();
        if (params.has("lookup")) {
            try {
                JSONObject lookupObj = params.getJSONObject("lookup");
                if (lookupObj.has("key")) {
                    lookup.put("key", truncate(String.valueOf(lookupObj.get("key"))));
                }
                if (lookupObj.has("value")) {
                    lookup.put("value", truncate(String.valueOf(lookupObj.get("value"))));
                }
            } catch (Exception exc) {
                // ignore malformed lookup
            }
        }
        lookup.put("dbparam", params.optBoolean("dbparam", false));
        if (params.has("default_lookup")) {
            lookup.put("default_lookup", params.get("default_lookup"));
        }
        STATE.get().lookupSnapshot = lookup;

        JSONObject featuresSummary = new JSONObject();
        JSONArray featureKeys = new JSONArray();
        if (params.has("input")) {
            try {
                JSONArray inputs = params.getJSONArray("input");
                // Key names are capped at 50, but count reports the full length, so 120 inputs
                // give count=120 with 50 keys.
                int limit = Math.min(inputs.length(), MAX_ARRAY);
                for (int i = 0; i < limit; i++) {
                    featureKeys.put(String.valueOf(inputs.get(i)));
                }
                featuresSummary.put("count", inputs.length());
            } catch (Exception exc) {
                featuresSummary.put("count", 0);
            }
        } else if (params.has("featuresObj")) {
            try {
                JSONObject features = params.getJSONObject("featuresObj");
                java.util.Iterator<String> keys = features.keys();
                int count = 0;
                while (keys.hasNext() && count < MAX_ARRAY) {
                    featureKeys.put(keys.next());
                    count++;
                }
                featuresSummary.put("count", features.length());
            } catch (Exception exc) {
                featuresSummary.put("count", 0);
            }
        } else {
            featuresSummary.put("count", 0);
        }
        featuresSummary.put("keys", featureKeys);
        STATE.get().featuresSnapshot = featuresSummary;
    }

    /**
     * Attaches the debug payload to the invocation result when enabled.
     *
     * @param result response object built for invoke
     */
    public static void attach(JSONObject result) {
        if (!isEnabled() || result == null) {
            return;
        }
        State state = STATE.get();
        // Repeats the isEnabled check so that state can be read safely after the guard.
        if (state == null) {
            return;
        }

        JSONObject debug = new JSONObject();
        // Config and database snapshots are built here, at attach time, so they show the state at
        // the end of the request, not when the errors happened.
        debug.put("errors", new JSONArray(state.errors));

        // This snapshot can itself record W001 into state.errors; the errors array was already
        // copied above, so W001 misses the payload but still counts in ErrorMessage and the log
        // lines below.
        JSONObject config = buildConfigSnapshot(state.campaignId);
        if (config != null) {
            debug.put("config", config);
        }

        JSONObject database = buildDatabaseSnapshot();
        if (database != null) {
            debug.put("database", database);
        }

        JSONObject params = new JSONObject();
        if (state.requestSnapshot != null) {
            params.put("request", state.requestSnapshot);
        }
        if (state.lookupSnapshot != null) {
            params.put("lookup", state.lookupSnapshot);
        }
        if (state.featuresSnapshot != null) {
            params.put("features", state.featuresSnapshot);
        }
        if (params.length() > 0) {
            debug.put("params", params);
        }

        // Explanations read the finished debug object, so every section must be in place before
        // this call.
        debug.put("explanations", InvocationDebugExplanations.build(debug, result));
        result.put("debug", debug);

        // An ErrorMessage that is already there is never overwritten; only debug mode promotes the
        // first recorded error into error=1.
        if (!result.has("ErrorMessage") && !state.errors.isEmpty()) {
            String firstMsg = state.errors.get(0).optString("message", "Invocation debug error");
            result.put("ErrorMessage", firstMsg);
            result.put("error", 1);
        }

        int errorCount = state.errors.size();
        String uuid = result.optString("uuid", "");
        LOGGER.info("/invocations:UUID: " + uuid + " debug=true errors=" + errorCount);
        if (errorCount > 0) {
            LOGGER.warn("/invocations:UUID: " + uuid + " debug first error: "
                    + state.errors.get(0).optString("message", ""));
        }
    }

    /**
     * Builds a small config snapshot for the debug panel.
     *
     * @param campaignId campaign id when known
     * @return config JSON or null when unavailable
     */
    private static JSONObject buildConfigSnapshot(String campaignId) {
        try {
            ProductMasterSuper pms = ProductMasterSuper.getInstance();
            // A known campaign returns the status object from its context, with mongo_client added
            // to it.
            if (campaignId != null && !campaignId.isBlank() && pms.campaignExists(campaignId)) {
                CampaignContext ctx = pms.getCampaignContext(campaignId);
                if (ctx != null) {
                    JSONObject status = ctx.getStatus();
                    MongoClient client = ctx.getMongoClient();
                    status.put("mongo_client", client != null ? "present" : "null");
                    return status;
                }
            }
            // Without settings no config section is emitted, and explanations then cannot see
            // mongo_client.
            if (pms.settings == null) {
                return null;
            }
            JSONObject config = new JSONObject();
            config.put("plugin_prescore", pms.settings.getPluginPreScore());
            config.put("plugin_postscore", pms.settings.getPluginPostScore());
            config.put("mongo_client", pms.mongoClient != null ? "present" : "null");
            return config;
        } catch (Exception exc) {
            record("InvocationDebug", "W001", "Could not build config snapshot: " + exc.getMessage());
            return null;
        }
    }

    /**
     * Builds MongoDB status for the debug panel.
     *
     * @return database snapshot JSON or null when unavailable
     */
    private static JSONObject buildDatabaseSnapshot() {
        try {
            ProductMasterSuper pms = ProductMasterSuper.getInstance();
            // A null client is reported as disconnected without querying RuntimeConfig.
            if (pms.mongoClient == null) {
                JSONObject disconnected = new JSONObject();
                disconnected.put("status", "disconnected");
                disconnected.put("error", "MongoDB client is null - connection may have failed at startup");
                return disconnected;
            }
            return RuntimeConfig.getDatabaseStatus();
        } catch (Exception exc) {
            JSONObject disconnected = new JSONObject();
            disconnected.put("status", "disconnected");
            disconnected.put("error", exc.getClass().getSimpleName() + ": " + exc.getMessage());
            return disconnected;
        }
    }

    private static void copyString(JSONObject from, JSONObject to, String key) {
        // Absent keys and JSON null are skipped rather than written as empty strings.
        if (from.has(key) && !from.isNull(key)) {
            to.put(key, truncate(String.valueOf(from.get(key))));
        }
    }

    /**
     * Deep-copies JSON values while truncating large strings and arrays.
     *
     * @param value source value
     * @return sanitized copy
     */
    private static Object sanitizeObject(Object value) {
        if (value instanceof JSONObject) {
            JSONObject source = (JSONObject) value;
            JSONObject out = new JSONObject();
            java.util.Iterator<String> keys = source.keys();
            int count = 0;
            // Only the first 50 keys in iteration order are kept; JSONObject does not define that
            // order, so which keys survive can vary.
            while (keys.hasNext() && count < MAX_ARRAY) {
                String key = keys.next();
                out.put(key, sanitizeObject(source.get(key)));
                count++;
            }
            return out;
        }
        if (value instanceof JSONArray) {
            JSONArray source = (JSONArray) value;
            JSONArray out = new JSONArray();
            int limit = Math.min(source.length(), MAX_ARRAY);
            for (int i = 0; i < limit; i++) {
                // The 50-item cap applies at every nesting level, so a deep structure can still
                // grow large.
                out.put(sanitizeObject(source.get(i)));
            }
            return out;
        }
        if (value == null || JSONObject.NULL.equals(value)) {
            return JSONObject.NULL;
        }
        // Numbers and booleans keep their JSON types; anything else is turned into truncated text.
        if (value instanceof Number || value instanceof Boolean) {
            return value;
        }
        return truncate(String.valueOf(value));
    }

    private static String truncate(String value) {
        if (value == null) {
            return "";
        }
        if (value.length() <= MAX_STRING) {
            return value;
        }
        // The result can reach 503 characters: 500 kept plus "...".
        return value.substring(0, MAX_STRING) + "...";
    }

    /**
     * Mutable per-thread debug state.
     */
    private static final class State {
        /**
         * Errors are added here and read by attach in insertion order.
         */
        final List<JSONObject> errors = new ArrayList<>();
        JSONObject requestSnapshot;
        JSONObject lookupSnapshot;
        JSONObject featuresSnapshot;
        String campaignId;
    }
}
