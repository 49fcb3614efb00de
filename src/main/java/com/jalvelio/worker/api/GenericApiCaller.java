package com.jalvelio.worker.api;

import com.jalvelio.data.DataWorker;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.rest.RestAccess;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calls a GenericApiSource and maps its answer to rows.
 */
public class GenericApiCaller {
    private static final Logger LOGGER = LogManager.getLogger(GenericApiCaller.class.getName());
    /**
     * Placeholder paths use letters, digits, _ and ., as in {instances.0.x}.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z0-9_.]+)\\}");

    /**
     * The value at a "$.a.b.0" path (numbers index arrays); "$" is the value itself.
     */
    private static Object select(Object json, String path) {
        Object value = json;
        // A leading $ or $. is stripped: "$.data.0.id" walks to data, then index 0, then id.
        for (String part : path.replaceFirst("^\\$\\.?", "").split("\\.")) {
            // Empty parts are skipped, so "$" returns the value itself. Once the value is null, it
            // stays null.
            if (part.isEmpty() || value == null) {
                continue;
            }
            if (value instanceof JSONArray) {
                // A non-numeric part on an array, or any part on a plain value, gives null.
                value = part.matches("\\d+") ? ((JSONArray) value).opt(Integer.parseInt(part)) : null;
            } else if (value instanceof JSONObject) {
                value = ((JSONObject) value).opt(part);
            } else {
                value = null;
            }
        }
        return value;
    }

    /**
     * The template with each {path} placeholder replaced by its value in context; in a URL the
     * values are encoded.
     */
    private static String fill(String template, JSONObject context, boolean url) {
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder filled = new StringBuilder();
        while (matcher.find()) {
            Object value = select(context, matcher.group(1));
            // URLEncoder writes spaces as +, which a URL path reads literally, so they become %20.
            String text = url ? URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20") : String.valueOf(value);
            // A placeholder with no value is left as written. quoteReplacement keeps any $ or \ in
            // values literal.
            matcher.appendReplacement(filled, Matcher.quoteReplacement(value == null ? matcher.group() : text));
        }
        return matcher.appendTail(filled).toString();
    }

    /**
     * The answer of the source for this context (an array answer under "data").
     */
    private JSONObject call(GenericApiSource source, JSONObject context) throws IOException, InterruptedException {
        Map<String, String> headers = new HashMap<String, String>();
        for (String name : source.getHeaders().keySet()) {
            headers.put(name, fill(source.getHeaders().getString(name), context, false));
        }
        String body = source.getBody() == null ? null : fill(source.getBody(), context, false);
        // A non-GET source without a body template sends the whole context as JSON.
        if (body == null && !source.getMethod().equals("GET")) {
            body = context.toString();
        }
        // Only the URL gets encoded values. Headers and body are filled raw.
        return RestAccess.toJSON(RestAccess.send(source.getMethod(), fill(source.getUrl(), context, true), headers, body, null));
    }

    /**
     * The rows of the answer, mapped by the result of the source; empty when the call fails.
     */
    public JSONArray callAndMapArray(GenericApiSource source, JSONObject context) {
        JSONObject answer;
        try {
            answer = call(source, context);
        } catch (Exception e) {
            LOGGER.error("GenericApiCaller:callAndMapArray:E001: " + source.getId() + " " + e.getMessage());
            return new JSONArray();
        }
        Object result = source.getResult();
        // A String result is a path into the answer. A mapping object, or no result, takes the
        // whole answer as the rows.
        Object rows = result instanceof String ? select(answer, (String) result) : answer;
        if (rows instanceof JSONObject) {
            // A single object becomes one row.
            rows = new JSONArray().put(rows);
        }
        if (!(rows instanceof JSONArray)) {
            return new JSONArray();
        }
        // Without a non-empty mapping the rows are returned unchanged.
        if (!(result instanceof JSONObject) || ((JSONObject) result).isEmpty()) {
            return (JSONArray) rows;
        }
        JSONObject mapping = (JSONObject) result;
        JSONArray mapped = new JSONArray();
        for (int i = 0; i < ((JSONArray) rows).length(); i++) {
            JSONObject row = new JSONObject();
            for (String field : mapping.keySet()) {
                // Each mapping value is a path within one row: {"id": "$.key"} turns {"key": 5}
                // into {"id": 5}.
                row.put(field, select(((JSONArray) rows).get(i), mapping.getString(field)));
            }
            mapped.put(row);
        }
        return mapped;
    }

    /**
     * The first row of the answer in the stage column format (input/value) for the comma
     * separated fields; data is empty when the answer has no row.
     */
    public JSONObject callAndMapColumnData(GenericApiSource source, JSONObject context, String fields) {
        JSONArray rows = callAndMapArray(source, context);
        if (rows.isEmpty()) {
            return new JSONObject().put("data", new JSONArray());
        }
        // Only the first row is used.
        return DataWorker.resultSet(rows.getJSONObject(0), fields, "c");
    }
}
