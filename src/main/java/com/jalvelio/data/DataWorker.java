package com.jalvelio.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puts a record into the stage data format shared by the feature store workers: type "c" gives
 * {"data": [{"input": [names], "value": [values]}]}, type "r" gives {"data": [{name: value}]}.
 */
public class DataWorker {

    /**
     * fields is a comma separated list of the fields to keep ("*" or "{}" for all); fields the
     * record does not hold are left out.
     */
    public static JSONObject resultSet(JSONObject record, String fields, String type) {
        List<String> names = new ArrayList<String>();
        // Null or empty fields also keeps every field, in the record's key order.
        if (fields == null || fields.isEmpty() || fields.equals("*") || fields.equals("{}")) {
            names.addAll(record.keySet());
        } else {
            for (String field : fields.split(",")) {
                // Names are trimmed. Skipping fields the record lacks keeps input and value
                // aligned.
                if (record.has(field.trim())) {
                    names.add(field.trim());
                }
            }
        }
        JSONObject data = new JSONObject();
        // type must not be null. Any type other than "c" gives the "r" form.
        if (type.equals("c")) {
            JSONArray input = new JSONArray();
            JSONArray value = new JSONArray();
            for (String name : names) {
                input.put(name);
                // input and value are filled in the same loop, so their positions always match.
                value.put(record.get(name));
            }
            data.put("input", input);
            data.put("value", value);
        } else {
            for (String name : names) {
                data.put(name, record.get(name));
            }
        }
        return new JSONObject().put("data", new JSONArray().put(data));
    }
}
