package com.jalvelio.ontology.runtime;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Outcome of validating invoke or response arguments against the runtime ontology: valid, or
 * the list of every problem found.
 */
public final class ValidationResult {

    /**
     * Immutable copy: later changes to the caller's list never show here, and a null entry makes
     * List.copyOf throw.
     */
    private final List<String> errors;

    private ValidationResult(List<String> errors) {
        this.errors = List.copyOf(errors);
    }

    public static ValidationResult ok() {
        return new ValidationResult(List.of());
    }

    public static ValidationResult invalid(String error) {
        return new ValidationResult(List.of(error));
    }

    /**
     * An empty list gives a valid result, the same as ok().
     */
    public static ValidationResult invalid(List<String> errors) {
        return new ValidationResult(errors);
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("valid", isValid());
        json.put("errors", new JSONArray(errors));
        return json;
    }
}
