/*
 * Fluent builders over org.json objects and arrays, for assembling nested JSON and reading it back
 * as a JSONObject, a JSONArray or text. A nested builder is built at the moment it is added. Each
 * builder keeps one live container, and build returns that same container, so anything added after
 * build also shows in the returned object.
 */
package com.jalvelio.utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Json {

	public static Builder objectBuilder() {
		return new Builder();
	}
	
	public static class Builder {

		private final JSONObject data = new JSONObject();
		
		public Builder add(final String key, final Object value) {
			this.data.put(key, value);
			return this;
		}

		/**
		 * The key is the current entry count as text. On an empty builder, add("x") then add("y")
		 * gives keys "0" and "1", and after add("a", 1) a following add(2) uses key "1".
		 */
		public Builder add(final Object value) {
			this.data.put(String.valueOf(data.length()), value);
			return this;
		}
	
		public Builder add(final String key, final Builder builder) {
			this.data.put(key, builder.build());
			return this;
		}

		public Builder add(final Builder builder) {
			this.data.put(String.valueOf(data.length()), builder.build());
			return this;
		}

		public Builder add(final String key, final ArrayBuilder builder) {
			this.data.put(key, builder.build());
			return this;
		}

		public JSONObject build() {
			return this.data;
		}
		
		public String toJson() {
			return this.data.toString();
		}

		/**
		 * Parses the text, turns it into a plain map and copies each top-level entry into a new
		 * builder. Invalid JSON throws from the JSONObject constructor.
		 */
		public static Builder fromJson(final String json) {
			Builder builder = new Builder();
			
			JSONObject obj = new JSONObject(json);
			for(Map.Entry<String, Object> item : obj.toMap().entrySet()) {
				builder.data.put(item.getKey(), item.getValue());
			}
			
			return builder;
		}

		@Override
		public String toString() {
			return data.toString();
		}
	}

	
	
	public static ArrayBuilder arrayBuilder() {
		return new ArrayBuilder();
	}
	
	public static class ArrayBuilder {
		private final JSONArray data = new JSONArray();
		
		public ArrayBuilder add(final Object value) {
			this.data.put(value);
			return this;
		}
		
		/**
		 * org.json pads any gap before index with nulls, so set(2, v) on an empty array gives
		 * [null, null, v].
		 */
		public ArrayBuilder set(final int index, final Object value) {
			this.data.put(index, value);
			return this;
		}

		public ArrayBuilder add(final ArrayBuilder builder) {
			this.data.put(builder.build());
			return this;
		}

		public ArrayBuilder add(final Builder builder) {
			this.data.put(builder.build());
			return this;
		}

		public JSONArray build() {
			return this.data;
		}
		
		public String toJson() {
			return this.data.toString();
		}
		
		public static ArrayBuilder fromJson(final String json) {
			ArrayBuilder builder = new ArrayBuilder();
			
			// Each parsed element goes in on its own, so "[1,2]" builds [1,2].
			for(Object item : new JSONArray(json).toList()) {
				builder.data.put(item);
			}
			
			return builder;
		}
		
		@Override
		public String toString() {
			return data.toString();
		}
	}
}
