/*
 * Turns a finished debug payload and the scored result into an ordered array of diagnosis rows,
 * each holding a code, severity, title, message and optional hint. build scans the recorded errors
 * first for known message fragments, setting flags that later stop overlapping generic rows from
 * appearing, then checks config and database status, the lookup customer, feature count,
 * contextual variables and the size of final_result. Every row goes through add, which keeps only
 * the first row per code, so the order of the checks decides which text survives. The helpers read
 * optional JSON sections and fall back to empty strings or zero when a section is missing.
 */
package com.jalvelio.runtime.debug;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Human-facing diagnosis for a debug invoke. Turns the raw debug snapshot and
 * pipeline result into short, actionable lines so operators understand *why*
 * offers are empty without reading every stage field by hand.
 */
public final class InvocationDebugExplanations {

    /**
     * Only static methods are used, so instances are not created.
     */
    private InvocationDebugExplanations() {
    }

    /**
     * Builds the plain-language diagnosis array for result.debug.explanations.
     *
     * @param debugPayload finished debug snapshot (errors, config, params, ...)
     * @param result       scored invocation payload (final_result, pattern_include, ...)
     * @return diagnosis lines, never null
     */
    public static JSONArray build(JSONObject debugPayload, JSONObject result) {
        // The array is created before the null check so that a null payload still yields an empty
        // array rather than null.
        JSONArray out = new JSONArray();
        if (debugPayload == null) {
            return out;
        }

        // Each section is optional; when params is absent, request, lookup and features all stay
        // null and the checks below treat them as empty.
        JSONArray errors = debugPayload.optJSONArray("errors");
        JSONObject config = debugPayload.optJSONObject("config");
        JSONObject database = debugPayload.optJSONObject("database");
        JSONObject params = debugPayload.optJSONObject("params");
        JSONObject request = params != null ? params.optJSONObject("request") : null;
        JSONObject lookup = params != null ? params.optJSONObject("lookup") : null;
        JSONObject features = params != null ? params.optJSONObject("features") : null;

        // These flags are set in the error loop and later suppress MONGO_CLIENT_NULL,
        // FEATURES_EMPTY and the empty-offer rows, which would only restate the same root cause.
        boolean mongoLookupNull = false;
        boolean featureStoreFailed = false;
        boolean noInput = false;

        // Errors are read in recording order, so the first error decides whether PIPELINE_ERROR
        // appears.
        if (errors != null) {
            for (int i = 0; i < errors.length(); i++) {
                JSONObject err = errors.optJSONObject(i);
                if (err == null) {
                    continue;
                }
                String message = err.optString("message", "");
                // Matching is by substring on a lowercased copy, so the case of the recorded
                // message does not matter; the original message is still used for display and for
                // collectionHint.
                String lower = message.toLowerCase();
                if (lower.contains("mongocollection handle is null")
                        || lower.contains("lookup collection initialized at campaign load")) {
                    mongoLookupNull = true;
                    add(out, "MONGO_LOOKUP_NULL", "error",
                            "Feature-store collection was not bound",
                            "The campaign Mongo client never initialized the lookup handle, so scoring could not read "
                                    + collectionHint(message)
                                    + ". Typical cause: mongo.connect uses replicaSet=rs0 and the driver follows a Docker hostname that does not resolve on this machine.",
                            "Use a host URI without replicaSet (or with directConnection=true), then refresh the campaign. Check mongo.connect on the deployment.");
                } else if (lower.contains("feature-store lookup failed")) {
                    // Because add keeps the first row per code, only the first matching error's
                    // message is shown when several lookups fail.
                    featureStoreFailed = true;
                    add(out, "FEATURE_STORE_FAILED", "error",
                            "Feature-store lookup failed",
                            message,
                            "Confirm mongo.connect, that the lookup collection exists, and that the Customer value matches the lookup key.");
                } else if (lower.contains("no input parameters")) {
                    noInput = true;
                    add(out, "NO_INPUT_PARAMS", "error",
                            "No feature-store row was loaded",
                            "After lookup the runtime had no input/value arrays, so scoring aborted. This usually follows a failed or empty lookup.",
                            "Send a customer id that exists in the lookup collection, or set predictor.param.lookup.default.");
                } else if (i == 0) {
                    add(out, "PIPELINE_ERROR", "error",
                            "Scoring recorded a pipeline error",
                            message.isBlank() ? "See pipeline errors below." : message,
                            "Open the pipeline error for stage and code. Fix that step, then invoke again with Debug on.");
                }
            }
        }

        // The "null" string is the marker the config snapshot writes for a missing client, and
        // "disconnected" is the status the database snapshot reports; a missing section gives an
        // empty string and matches neither.
        String mongoClient = config != null ? config.optString("mongo_client", "") : "";
        String dbStatus = database != null ? database.optString("status", "") : "";
        // Skipped when MONGO_LOOKUP_NULL already explains the missing Mongo handle.
        if (!mongoLookupNull && ("null".equalsIgnoreCase(mongoClient) || "disconnected".equalsIgnoreCase(dbStatus))) {
            add(out, "MONGO_CLIENT_NULL", "error",
                    "MongoDB is not connected for this campaign",
                    "The in-memory Mongo client is missing, so lookups and logging cannot run.",
                    "Check mongo.connect, wait for a replica-set timeout to finish, then refresh or restart the runtime.");
        }

        // The lookup value wins over the request customer, and the result is trimmed; for example
        // a blank lookup value with customer " None " gives "None", which then matches the
        // sentinel check case-insensitively.
        String customer = firstNonBlank(
                lookup != null ? lookup.optString("value", "") : "",
                request != null ? request.optString("customer", "") : "");
        if ("none".equalsIgnoreCase(customer)) {
            add(out, "LOOKUP_CUSTOMER_NONE", "info",
                    "Lookup used customer \"none\"",
                    "Workbench Test and the runtime default Customer to \"none\" when no id is sent. Dynamic engagement options stores often key every arm on that sentinel, which is valid.",
                    "To score a real profile, set Customer to a value that exists in the lookup collection.");
        }

        // default_lookup is read as a boolean, so an absent key means the requested customer's row
        // was used.
        if (lookup != null && lookup.optBoolean("default_lookup", false)) {
            add(out, "DEFAULT_LOOKUP", "warning",
                    "Used the default lookup row",
                    "No document matched the requested customer, so the runtime fell back to the default lookup value from campaign properties.",
                    "Use a customer id that exists in the lookup collection, or confirm predictor.param.lookup.default.");
        }

        // The count comes from the feature summary when present, otherwise from
        // result.data.featuresObj, otherwise zero.
        int featureCount = featureCount(features, result);
        if (!mongoLookupNull && !featureStoreFailed && !noInput && featureCount == 0) {
            add(out, "FEATURES_EMPTY", "warning",
                    "No feature-store fields were attached",
                    "Lookup did not populate input/value (or the row was empty), so post-score has little customer context.",
                    "Confirm the lookup key/value and that the collection has a matching document.");
        }

        int offerCount = offerCount(result);
        String cv1 = contextValue(request, result, "contextual_variable_one");
        String cv2 = contextValue(request, result, "contextual_variable_two");
        // The key must be present and read as false; an absent key, or a value that optBoolean
        // cannot read as a boolean, counts as included.
        boolean patternExcluded = result != null
                && result.has("pattern_include")
                && !result.optBoolean("pattern_include", true);
        boolean contextDefaulted = result != null && result.optBoolean("contextual_variable_defaulted", false);

        // This row can appear together with an offer row, because it explains where the context
        // came from rather than why offers are missing.
        if (contextDefaulted) {
            add(out, "CONTEXT_DEFAULTED", "info",
                    "Used the first options-store context",
                    "The API did not pass contextual_variable_one/two (both were empty), so scoring used the first non-empty cell: "
                            + summarizeContext(cv1, cv2) + ".",
                    "Pass those fields in params when you need a specific segment; otherwise this default keeps offers returning.");
        }

        // When a lookup-handle or no-input error was recorded, neither branch runs, so no offer
        // row is added and the error row stands alone.
        if (offerCount == 0 && !mongoLookupNull && !noInput) {
            // The branches are ordered by specificity: a pattern exclusion is reported before any
            // context problem, and EMPTY_OFFERS_CONTEXT is chosen only when both variables are
            // empty and were not defaulted.
            if (patternExcluded) {
                add(out, "PATTERN_EXCLUDED", "warning",
                        "No offers — pattern filter excluded this request",
                        "The campaign pattern selector set pattern_include=false, so final_result was cleared.",
                        "Adjust predictor.pattern / pattern duration, or invoke without hitting an excluded pattern.");
            } else if (!contextDefaulted && cv1.isEmpty() && cv2.isEmpty()) {
                add(out, "EMPTY_OFFERS_CONTEXT", "warning",
                        "No offers — empty contextual variables",
                        "Scoring finished without a pipeline crash, but empty contextual_variable_one/two does not match option rows that have a context value (for example Enthusiastic or Experiential).",
                        "Pass params such as {\"contextual_variable_one\":\"Enthusiastic\",\"contextual_variable_two\":\"\"} using values that exist on the options store.");
            } else {
                add(out, "EMPTY_OFFERS", "warning",
                        "No offers were returned",
                        "final_result is empty. Context was " + summarizeContext(cv1, cv2)
                                + ". Post-score may have filtered every arm (context mismatch, eligibility, or empty options).",
                        "Enable Debug, compare contextual variables to the options store, and confirm the offer matrix contains those option keys.");
            }
        } else if (offerCount > 0) {
            // The title is made singular for exactly one offer, for example "Returned 1 offer"
            // versus "Returned 3 offers"; a null hint means the row has no hint key.
            add(out, "SCORED_OFFERS", "info",
                    "Returned " + offerCount + " offer" + (offerCount == 1 ? "" : "s"),
                    "Ranked rows are in final_result. Accept an offer to close the loop with POST /response (singular) using that row’s uuid and offer_name.",
                    null);
        }

        if (out.isEmpty()) {
            add(out, "DEBUG_OK", "info",
                    "Debug snapshot attached",
                    "No pipeline errors were recorded. Expand campaign config and the request snapshot below if you need more detail.",
                    null);
        }

        return out;
    }

    /**
     * One human-readable diagnosis entry.
     *
     * @param code     stable machine code (for example MONGO_LOOKUP_NULL)
     * @param severity info, warning, or error
     * @param title    short headline
     * @param message  what happened in plain language
     * @param hint     optional next step
     * @return JSON object row
     */
    static JSONObject explanation(String code, String severity, String title, String message, String hint) {
        JSONObject row = new JSONObject();
        row.put("code", code);
        row.put("severity", severity);
        row.put("title", title);
        row.put("message", message);
        // A null or blank hint is left out entirely rather than stored as an empty string.
        if (hint != null && !hint.isBlank()) {
            row.put("hint", hint);
        }
        return row;
    }

    /**
     * Adds a row once so repeated errors do not duplicate explanations.
     *
     * @param out target array
     * @param code stable code
     * @param severity severity label
     * @param title headline
     * @param message body text
     * @param hint optional hint
     */
    private static void add(JSONArray out, String code, String severity, String title, String message, String hint) {
        // A linear scan is enough because the array holds at most one row per code; the first row
        // added for a code is kept and later ones are dropped.
        for (int i = 0; i < out.length(); i++) {
            JSONObject existing = out.optJSONObject(i);
            if (existing != null && code.equals(existing.optString("code"))) {
                return;
            }
        }
        out.put(explanation(code, severity, title, message, hint));
    }

    private static int offerCount(JSONObject result) {
        if (result == null) {
            return 0;
        }
        // A missing or non-array final_result counts as zero offers.
        JSONArray finalResult = result.optJSONArray("final_result");
        return finalResult == null ? 0 : finalResult.length();
    }

    private static int featureCount(JSONObject features, JSONObject result) {
        // A present count is trusted even when it is zero, so the result's featuresObj is
        // consulted only when the summary has no count.
        if (features != null && features.has("count")) {
            return features.optInt("count", 0);
        }
        if (result != null) {
            JSONObject data = result.optJSONObject("data");
            JSONObject featuresObj = data != null ? data.optJSONObject("featuresObj") : null;
            if (featuresObj != null) {
                return featuresObj.length();
            }
        }
        return 0;
    }

    /**
     * Finds a contextual variable from the response, request params, or result echo.
     *
     * @param request debug request snapshot (in_params)
     * @param result  scored invoke payload
     * @param name    contextual_variable_one or contextual_variable_two
     * @return trimmed context value, or empty string when unset
     */
    private static String contextValue(JSONObject request, JSONObject result, String name) {
        // A value echoed on the result wins only when it is non-empty after trimming; a blank echo
        // falls through to the request parameters.
        if (result != null && result.has(name) && !result.isNull(name)) {
            String fromResult = String.valueOf(result.opt(name)).trim();
            if (!fromResult.isEmpty()) {
                return fromResult;
            }
        }
        JSONObject inParams = null;
        if (request != null) {
            inParams = request.optJSONObject("in_params");
        }
        // The result's own in_params is tried when the request snapshot has no in_params or lacks
        // this key; for example, when request in_params lacks contextual_variable_two but result
        // in_params has it as " Experiential ", the method returns "Experiential".
        if ((inParams == null || !inParams.has(name)) && result != null) {
            inParams = result.optJSONObject("in_params");
        }
        // A JSON null value here yields an empty string, the same as an unset key.
        if (inParams != null && inParams.has(name) && !inParams.isNull(name)) {
            return String.valueOf(inParams.opt(name)).trim();
        }
        return "";
    }

    private static String summarizeContext(String cv1, String cv2) {
        return "contextual_variable_one=\"" + cv1 + "\", contextual_variable_two=\"" + cv2 + "\"";
    }

    /**
     * Extracts a collection name hint from a Mongo null-handle error message.
     *
     * @param message raw error text
     * @return collection label when found, otherwise a generic placeholder
     */
    private static String collectionHint(String message) {
        // The search is case-insensitive, and the label runs from "mongodb " up to the next " ("
        // after it; for a message containing "MongoDB offers_lookup (not bound)" the label is
        // "MongoDB offers_lookup".
        int idx = message.toLowerCase().indexOf("mongodb ");
        if (idx >= 0) {
            int end = message.indexOf(" (", idx);
            // indexOf returns -1 when no " (" follows, which fails this test and falls back to the
            // generic label.
            if (end > idx) {
                return message.substring(idx, end);
            }
        }
        return "the configured lookup collection";
    }

    /**
     * Blank strings are skipped and the chosen value is returned trimmed, so callers compare
     * against a clean value or an empty string.
     */
    private static String firstNonBlank(String a, String b) {
        if (a != null && !a.isBlank()) {
            return a.trim();
        }
        if (b != null && !b.isBlank()) {
            return b.trim();
        }
        return "";
    }
}
