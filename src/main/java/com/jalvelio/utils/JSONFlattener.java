/*
 * Flattens nested org.json objects and arrays into a single flat JSONObject whose keys are path
 * segments joined by underscores. The public flatten starts the recursion with an empty prefix and
 * a fresh result object. The two private overloads call each other whenever they meet a nested
 * object or array, and each scalar leaf is written into that shared result. main runs the
 * flattener on a sample scoring response and prints every resulting key.
 */
package com.jalvelio.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONFlattener {

    public static JSONObject flatten(JSONObject json) {
        JSONObject flatJson = new JSONObject();
        // The empty prefix keeps top-level keys under their own names, with no leading underscore.
        flatten(json, "", flatJson);
        return flatJson;
    }

    private static void flatten(JSONObject json, String prefix, JSONObject flatJson) {
        for (String key : json.keySet()) {
            Object value = json.get(key);
            // Keys build up along the path: "offer" inside "result" inside element 0 of
            // "final_result" becomes "final_result_0_result_offer".
            String newKey = prefix.isEmpty() ? key : prefix + "_" + key;

            // Only leaves produce keys, so an empty nested object or array, such as
            // "offer_matrix": {}, leaves no trace in the output.
            if (value instanceof JSONObject) {
                flatten((JSONObject) value, newKey, flatJson);
            } else if (value instanceof JSONArray) {
                flatten((JSONArray) value, newKey, flatJson);
            } else {
                // Different paths can collide, so {"a_b":1} and {"a":{"b":2}} both yield "a_b";
                // the later put overwrites the earlier value.
                flatJson.put(newKey, value);
            }
        }
    }

    private static void flatten(JSONArray array, String prefix, JSONObject flatJson) {
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            // Array elements are keyed by their zero-based index, so [x, y] under "list" gives
            // "list_0" and "list_1".
            String newKey = prefix + "_" + i;

            if (value instanceof JSONObject) {
                flatten((JSONObject) value, newKey, flatJson);
            } else if (value instanceof JSONArray) {
                flatten((JSONArray) value, newKey, flatJson);
            } else {
                flatJson.put(newKey, value);
            }
        }
    }

    public static void main(String[] args) {
        String jsonString = "{\n" +
                "  \"cache\": 0,\n" +
                "  \"datetime\": \"2024-12-20T13:07:31.000734Z\",\n" +
                "  \"explore\": 0,\n" +
                "  \"final_result\": [\n" +
                "    {\n" +
                "      \"result\": {\n" +
                "        \"offer\": \"Industrious\",\n" +
                "        \"score\": 0.4742771310552009,\n" +
                "        \"final_score\": 0.4742771310552009,\n" +
                "        \"cost\": 1,\n" +
                "        \"price\": 1,\n" +
                "        \"offer_value\": 1,\n" +
                "        \"uuid\": \"bc88165d-2054-4ba2-a1c1-8a8271d5c400\",\n" +
                "        \"arm_reward\": 0.4742771310552009,\n" +
                "        \"modified_offer_score\": 0.5204656402553511,\n" +
                "        \"offer_name\": \"Industrious\"\n" +
                "      },\n" +
                "      \"result_full\": {\n" +
                "        \"cost\": 1,\n" +
                "        \"intentional\": 0.09500563274502441,\n" +
                "        \"industrious\": 0.4742771310552009,\n" +
                "        \"transaction_count\": 2663,\n" +
                "        \"offer_matrix\": {},\n" +
                "        \"offer_details\": {\n" +
                "          \"0\": 0,\n" +
                "          \"1\": 1\n" +
                "        },\n" +
                "        \"uuid\": \"bc88165d-2054-4ba2-a1c1-8a8271d5c400\",\n" +
                "        \"offer_id\": \"Industrious\",\n" +
                "        \"offer_name\": \"Industrious\",\n" +
                "        \"modified_offer_score\": 0.5204656402553511,\n" +
                "        \"offer\": \"Industrious\",\n" +
                "        \"enthusiastic\": 0.06759294029290275,\n" +
                "        \"score\": 0.4742771310552009,\n" +
                "        \"extrovert\": 0.5204656402553511,\n" +
                "        \"personality\": \"Industrious\",\n" +
                "        \"experiential\": 0.12129177619226436,\n" +
                "        \"price\": 1,\n" +
                "        \"offer_value\": 1,\n" +
                "        \"trait\": \"Extrovert\",\n" +
                "        \"introvert\": 0.2377018400300413\n" +
                "      },\n" +
                "      \"rank\": 1\n" +
                "    }\n" +
                "  ],\n" +
                "  \"id\": \"spend_personality\",\n" +
                "  \"uuid\": \"bc88165d-2054-4ba2-a1c1-8a8271d5c400\",\n" +
                "  \"in_params\": {}\n" +
                "}";

        JSONObject jsonObject = new JSONObject(jsonString);
        JSONObject flatJson = flatten(jsonObject);

        // Keys print in the JSONObject's own iteration order, which is not guaranteed to match the
        // input order.
        for (String key : flatJson.keySet()) {
            System.out.println(key + ": " + flatJson.get(key));
        }
    }
}
