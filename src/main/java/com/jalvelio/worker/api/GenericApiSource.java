package com.jalvelio.worker.api;

import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An API data source: an entry of predictor.api.sources, e.g.
 * {"id":"crm","type":"lookup","url":"https://crm/customers/{lookup.value}","method":"GET",
 * "headers":{...},"body":"...","result":"$.data"}. "{path}" in url and body takes the value at
 * that path of the call context; "result" is the path of the rows in the answer, or an object
 * that maps each output field to a path in the row ({} keeps the row as it is).
 */
public class GenericApiSource {
    private static final Logger LOGGER = LogManager.getLogger(GenericApiSource.class.getName());

    private final JSONObject config;

    private GenericApiSource(JSONObject config) {
        this.config = config;
    }

    /**
     * The source with this id in predictor.api.sources, or null.
     */
    public static GenericApiSource find(GlobalSettings settings, String id) {
        // A null or blank id, or no sources setting, gives null without parsing anything.
        if (id == null || id.isBlank() || settings == null || settings.getPredictorApiSources() == null) {
            return null;
        }
        try {
            // The setting is parsed again on every call. A malformed array or an entry that is not
            // an object is logged and gives null instead of throwing.
            JSONArray sources = new JSONArray(settings.getPredictorApiSources());
            for (int i = 0; i < sources.length(); i++) {
                // The first entry with a matching id wins. Entries without an id read as "" and
                // never match, since a blank id was turned away above.
                if (id.equals(sources.getJSONObject(i).optString("id"))) {
                    return new GenericApiSource(sources.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            LOGGER.error("GenericApiSource:find:E001: predictor.api.sources: " + e.getMessage());
        }
        return null;
    }

    /**
     * A source that is not configured by id: a GET of url, with the result mapping of mapping.
     */
    public static GenericApiSource implicit(String id, String type, String url, JSONObject mapping) {
        // mapping is copied through its text, so the caller's object is left unchanged. id, type
        // and url overwrite any keys of those names in it. mapping must not be null.
        return new GenericApiSource(new JSONObject(mapping.toString()).put("id", id).put("type", type).put("url", url));
    }

    public String getId() {
        return config.optString("id");
    }

    public String getUrl() {
        return config.optString("url");
    }

    public String getMethod() {
        // Defaults to GET and is upper-cased, so "post" is sent as POST.
        return config.optString("method", "GET").toUpperCase();
    }

    public JSONObject getHeaders() {
        return config.optJSONObject("headers", new JSONObject());
    }

    public String getBody() {
        // Returns null, not "", when the entry has no body.
        return config.optString("body", null);
    }

    public Object getResult() {
        return config.opt("result");
    }
}
