package com.jalvelio.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class JSONArraySortTest {

	private static String ids(JSONArray array) {
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < array.length(); i++) {
			ids.append(array.getJSONObject(i).getString("id"));
		}
		return ids.toString();
	}

	@Test
	void sortsOnTheValueOfTheKeyAsANumber() {
		// Numbers stored as text compare by value, not as strings ("9.5" < "10")
		JSONArray offers = new JSONArray("[{\"id\":\"a\",\"score\":10},{\"id\":\"b\",\"score\":\"9.5\"},"
				+ "{\"id\":\"c\",\"score\":100},{\"id\":\"d\",\"score\":10}]");
		assertEquals("cadb", ids(JSONArraySort.sortArray(offers, "score", "double", "d")));
		assertEquals("badc", ids(JSONArraySort.sortArray(offers, "score", "number", "a")));
		assertEquals("badc", ids(JSONArraySort.sortArray(offers, "score", "double")));
		assertEquals("badc", ids(JSONArraySort.sort(offers, JSONArraySort.getComparator("score", 3))));
		assertEquals("adcb", ids(JSONArraySort.sortArray(offers, "score", "text", "a")));
	}
}
