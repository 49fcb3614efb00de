/*
 * Picks one item's idKey value at random, weighting each item by its numeric weightKey value, and
 * returns the pick cast to String.
 */
package com.jalvelio.utils;

import org.json.JSONArray;

public class WeightedRandomGenerator {

	public static String getValue(JSONArray items, String idKey, String weightKey) {

		RandomCollection<Object> rc = new RandomCollection<>();

		for(int j=0; j<items.length();j++){

			rc.add((double)DataTypeConversions.getDouble(items.getJSONObject(j), weightKey), items.getJSONObject(j).get(idKey));
		}

		return (String)rc.next();
	}
}
