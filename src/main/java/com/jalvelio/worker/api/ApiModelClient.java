package com.jalvelio.worker.api;

import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A model served over HTTP, from a predictor.mojo entry "api:framework:base_url[:model_id]" or
 * "api-ref:source_id" (an entry of predictor.api.sources). The features are posted as
 * {"instances": [{name: value}]} and the answer's "predictions" are returned; the framework picks
 * the path: tfserving and kserve /v1/models/{model_id}:predict, mlflow /invocations, any other
 * base_url[/model_id].
 */
public class ApiModelClient {
    private static final Logger LOGGER = LogManager.getLogger(ApiModelClient.class.getName());

    private final String entry;
    private final GenericApiSource source;

    private ApiModelClient(String entry, GenericApiSource source) {
        this.entry = entry;
        this.source = source;
    }

    /**
     * The client of the entry, or null when the entry is malformed or its source is not
     * configured.
     */
    public static ApiModelClient fromEntry(String entry, GlobalSettings settings) {
        String trimmed = entry.trim();
        // The prefixes match regardless of case. The rest of the entry keeps its case.
        if (trimmed.toLowerCase().startsWith("api-ref:")) {
            GenericApiSource source = GenericApiSource.find(settings, trimmed.substring("api-ref:".length()).trim());
            return source == null ? null : new ApiModelClient(trimmed, source);
        }
        if (!trimmed.toLowerCase().startsWith("api:")) {
            return null;
        }
        String body = trimmed.substring("api:".length());
        int firstColon = body.indexOf(':');
        // A non-empty framework and a non-empty rest are required.
        if (firstColon <= 0 || firstColon == body.length() - 1) {
            return null;
        }
        String framework = body.substring(0, firstColon).toLowerCase();
        String baseUrl = body.substring(firstColon + 1);
        String modelId = "";
        int lastColon = baseUrl.lastIndexOf(':');
        String last = baseUrl.substring(lastColon + 1);
        if (lastColon > 0 && !last.isEmpty() && !last.contains("/") && !last.matches("\\d+")) {
            modelId = last;
            baseUrl = baseUrl.substring(0, lastColon);
        }
        // A trailing slash is dropped so the appended paths do not double it.
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        String url;
        if (framework.equals("tfserving") || framework.equals("kserve")) {
            url = baseUrl + "/v1/models/" + modelId + ":predict";
        } else if (framework.equals("mlflow")) {
            url = baseUrl + "/invocations";
        } else {
            url = modelId.isEmpty() ? baseUrl : baseUrl + "/" + modelId;
        }
        // The answer's predictions array becomes the result.
        return new ApiModelClient(trimmed, GenericApiSource.implicit(trimmed, "model", url,
                new JSONObject().put("method", "POST").put("result", "$.predictions")));
    }

    public String describe() {
        return entry + " -> " + source.getUrl();
    }

    /**
     * {"predictions": [...]} for the features named in input with the values in value; the list
     * is empty when the call fails.
     */
    public JSONObject predict(JSONArray input, JSONArray value) {
        JSONObject features = value.toJSONObject(input);
        // An empty input or value sends one empty instance.
        JSONObject context = new JSONObject().put("instances", new JSONArray().put(features == null ? new JSONObject() : features));
        return new JSONObject().put("predictions", new GenericApiCaller().callAndMapArray(source, context));
    }

    /**
     * The first prediction as a vector, or null when there is none.
     */
    public float[] embed(JSONArray input, JSONArray value) {
        // Only the first prediction is used. Its elements must be numbers, or getDouble throws.
        JSONArray vector = predict(input, value).getJSONArray("predictions").optJSONArray(0);
        if (vector == null) {
            LOGGER.warn("ApiModelClient:embed:W001: No embedding from " + describe());
            return null;
        }
        float[] embedding = new float[vector.length()];
        for (int i = 0; i < vector.length(); i++) {
            embedding[i] = (float) vector.getDouble(i);
        }
        return embedding;
    }
}
