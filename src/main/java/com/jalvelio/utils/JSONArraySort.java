package com.jalvelio.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sorts a JSONArray of JSONObjects on the value of one key. Sorting is stable, so equal values
 * keep their order; a missing or unreadable value counts as 0 (or "" for strings).
 */
public class JSONArraySort {

	private static final int TYPE_STRING = 1;
	private static final int TYPE_INTEGER = 2;
	private static final int TYPE_DOUBLE = 3;

	/**
	 * Ascending sort.
	 */
	public static JSONArray sortArray(JSONArray jsonArray, String key, String type) {
		return sortArray(jsonArray, key, type, "a");
	}

	/**
	 * @param type  "double" or "number", "integer", anything else compares as text
	 * @param order "d" for descending, anything else ascending
	 */
	public static JSONArray sortArray(JSONArray jsonArray, String key, String type, String order) {
		Comparator<JSONObject> comparator = getComparator(key, getType(type));
		if ("d".equalsIgnoreCase(order)) {
			// Reversal keeps stability, because equal values still compare as 0 and keep their
			// input order.
			comparator = comparator.reversed();
		}
		return sort(jsonArray, comparator);
	}

	public static JSONArray sort(JSONArray jsonArray, Comparator<JSONObject> comparator) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < jsonArray.length(); i++) {
			// getJSONObject throws when an element is not an object.
			list.add(jsonArray.getJSONObject(i));
		}
		list.sort(comparator);
		// A new array is returned, and the input keeps its order.
		return new JSONArray(list);
	}

	public static Comparator<JSONObject> getComparator(String key, int type) {
		if (type == TYPE_DOUBLE) {
			// Non-numeric values read as 0 and sort together with missing ones.
			return Comparator.comparingDouble(o -> o.optDouble(key, 0));
		} else if (type == TYPE_INTEGER) {
			// optLong drops decimals, so 2.9 and 2 compare equal and keep their input order.
			return Comparator.comparingLong(o -> o.optLong(key, 0));
		}
		// Strings compare by char code, so upper case sorts before lower case.
		return Comparator.comparing(o -> o.optString(key, ""));
	}

	private static int getType(String type) {
		String t = type == null ? "" : type.toLowerCase();
		if (t.equals("double") || t.equals("number")) {
			return TYPE_DOUBLE;
		} else if (t.equals("integer")) {
			return TYPE_INTEGER;
		}
		return TYPE_STRING;
	}
}
