/*
 * Wraps fixed metadata and a content supplier into a resource whose content is produced lazily.
 * The metadata is stored at construction, with the MIME type defaulting to application/json when
 * null. read calls the supplier every time and turns its result into a string.
 */
package com.jalvelio.mcp.resources;

import com.jalvelio.mcp.McpResource;

import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public class StaticOntologyResource implements McpResource {
    private final String uri;
    private final String name;
    private final String description;
    private final String mimeType;
    private final Supplier<Object> contentSupplier;

    public StaticOntologyResource(String uri, String name, String description, String mimeType,
            Supplier<Object> contentSupplier) {
        this.uri = uri;
        this.name = name;
        this.description = description;
        this.mimeType = mimeType == null ? "application/json" : mimeType;
        this.contentSupplier = contentSupplier;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public Object read() {
        Object content = contentSupplier.get();
        if (content instanceof JSONObject || content instanceof JSONArray) {
            return content.toString();
        }
        // A null result becomes an empty string, so read never returns null. JSON values and other
        // objects all come out through toString, so the earlier type check changes nothing in the
        // result.
        return content == null ? "" : content.toString();
    }
}
