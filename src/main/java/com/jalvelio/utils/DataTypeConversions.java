/*
 * Converts loosely typed values from JSON objects, BSON Documents or plain objects into doubles,
 * integers, strings and booleans. Each type test lower-cases the runtime class name and looks for
 * a fragment such as "double", "int" or "string". The first matching branch in order wins, so a
 * class whose name holds several fragments takes the earliest one. Values that no branch matches
 * come back unchanged, null or false rather than raising an error.
 */
package com.jalvelio.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;

import org.bson.Document;
import org.json.JSONObject;

public class DataTypeConversions {

	/**
	 * Returns null for a missing key or an unmatched type, and 0.0 when any conversion throws.
	 * Example: the string "3.5" gives 3.5, and an empty string is read as "0.0".
	 */
	public static Double getDouble(JSONObject inJson, String key) {
		try {

			// java.lang.Integer matches "int", while java.lang.Long and java.math.BigDecimal fall
			// through to their own branches.
			if (inJson.has(key)) {
				if (inJson.get(key).getClass().getName().toLowerCase().contains("double")
						|| inJson.get(key).getClass().getName().toLowerCase().contains("float")) {
					Double result = inJson.getDouble(key);
					return result;
				} else if (inJson.get(key).getClass().getName().toLowerCase().contains("int")) {
					int result = inJson.getInt(key);
					String text = String.valueOf(result).intern();
					return new Double(text);

				} else if (inJson.get(key).getClass().getName().toLowerCase().contains("bigint")) {
					BigInteger result = inJson.getBigInteger(key);
					String text = String.valueOf(result).intern();
					return new Double(text);

				} else if (inJson.get(key).getClass().getName().toLowerCase().contains("long")) {
					Long result = inJson.getLong(key);
					String text = String.valueOf(result).intern();
					return new Double(text);

				} else if (inJson.get(key).getClass().getName().toLowerCase().contains("decimal")) {
					BigDecimal result = inJson.getBigDecimal(key);
					String text = String.valueOf(result).intern();

					return new Double(text);
				} else if (inJson.get(key).getClass().getName().toLowerCase().contains("string")) {
					String result = inJson.getString(key);
					if (result.isEmpty()) {
						result = "0.0";
					}
					return new Double(result);

				}

			}
			else {
				return null;
			}

		} catch (Exception e) {

			e.printStackTrace();
			return 0.0;
		}

		return null;

	}

	/**
	 * Mirrors the JSON version, but nothing is caught, so an unparseable string throws
	 * NumberFormatException to the caller.
	 */
	public static Double getDouble(Document inDoc, String key) {

		if (inDoc.containsKey(key)) {
			if (inDoc.get(key).getClass().getName().toLowerCase().contains("double")) {

				Double result = inDoc.getDouble(key);
				return result;
			} else if (inDoc.get(key).getClass().getName().toLowerCase().contains("int")) {
				int result = inDoc.getInteger(key);
				String text = String.valueOf(result).intern();
				return new Double(text);

			} else if (inDoc.get(key).getClass().getName().toLowerCase().contains("bigint")) {
				BigInteger result = (BigInteger) inDoc.get(key);
				String text = String.valueOf(result).intern();
				return new Double(text);

			} else if (inDoc.get(key).getClass().getName().toLowerCase().contains("long")) {
				Long result = (Long) inDoc.get(key);
				String text = String.valueOf(result).intern();
				return new Double(text);
			} else if (inDoc.get(key).getClass().getName().toLowerCase().contains("decimal")) {
				Object result = inDoc.get(key);
				String text = String.valueOf(result).intern();
				return new Double(text);
			} else if (inDoc.get(key).getClass().getName().toLowerCase().contains("string")) {
				String result = inDoc.getString(key);
				if (result.isEmpty()) {
					result = "0.0";
				}
				return new Double(result);

			}

		}

		return null;

	}

	/**
	 * A string that does not parse as a number is returned as it came in. For example "12" becomes
	 * 12.0, while "abc" stays "abc".
	 */
	public static Object getDoubleFromIntLong(Object value) {

		if (value == null) {
			return value;
		}

		if (value.getClass().getName().toLowerCase().contains("double")) {

			return value;
		} else if (value.getClass().getName().toLowerCase().contains("int")) {

			String result = String.valueOf(value);
			return new Double(result);

		} else if (value.getClass().getName().toLowerCase().contains("bigint")) {

			String text = String.valueOf(value);
			return new Double(text);

		} else if (value.getClass().getName().toLowerCase().contains("decimal")) {

			String text = String.valueOf(value);
			if (text.isEmpty()) {
				text = "0.0";
			}
			return new Double(text);

		} else if (value.getClass().getName().toLowerCase().contains("long")) {

			Double result = Double.valueOf(value.toString());
			return result;
		} else if (value.getClass().getName().toLowerCase().contains("string")) {

			try {

				Double result = Double.valueOf(value.toString());
				return result;
			} catch (java.lang.NumberFormatException x) {
				return value;

			}
		}

		return value;
	}

	/**
	 * A null value throws NullPointerException at the first class-name test.
	 */
	public static Object getIntFromDoubleIntLong(Object value) {

		// A double is converted through its numeric value, so exponent form needs no text handling.
		if (value.getClass().getName().toLowerCase().contains("double")) {

			Integer result = ((Number) value).intValue();

			return result;
		} else if (value.getClass().getName().toLowerCase().contains("int")) {

			return value;
		} else if (value.getClass().getName().toLowerCase().contains("bigint")) {

			BigInteger result = BigInteger.valueOf(Long.parseLong(value.toString()));
			String text = String.valueOf(result).intern();
			return new Integer(text);

		} else if (value.getClass().getName().toLowerCase().contains("decimal")) {

			// RoundingMode.DOWN truncates toward zero, so 7.9 becomes 7 and -7.9 becomes -7.
			BigDecimal result = new BigDecimal(value.toString()).setScale(0, RoundingMode.DOWN);
			String text = String.valueOf(result).intern();
			if (text.isEmpty()) {
				text = "0";
			}
			return new Integer(text);

		} else if (value.getClass().getName().toLowerCase().contains("long")) {
			// A long outside the int range throws NumberFormatException.
			Integer result = Integer.valueOf(value.toString());

			return result;
		}

		return value;
	}

	/**
	 * Null comes back as the empty string, and non-boolean values come back unchanged.
	 */
	public static Object getStringFromBoolean(Object value) {

		if (value == null) {
			value = "";
		}
		if (value.getClass().getName().toLowerCase().contains("bool")) {
			try {
				return String.valueOf(value);
			} catch (Exception e) {
				return value;
			}
		}

		return value;
	}

	/**
	 * The items of a Java list or a JSONArray, each as text.
	 */
	public static ArrayList<String> getStringList(Object list) {
		ArrayList<String> items = new ArrayList<String>();
		for (Object item : (Iterable<?>) list) {
			items.add(String.valueOf(item));
		}
		return items;
	}

	/**
	 * The match is a substring test checked for "true" first, so any string containing "true"
	 * gives true. A null becomes Boolean false and takes the boolean branch.
	 */
	public static boolean getBooleanFromString(Object value) {

		if (value == null) {
			value = false;

		}

		if (value.getClass().getName().toLowerCase().contains("string")) {

			try {

				if (value.toString().contains("true")) {
					return true;
				} else if (value.toString().contains("false")) {
					return false;
				}

			} catch (Exception e) {
				return false;
			}

		}

		else if (value.getClass().getName().toLowerCase().contains("bool")) {
			return (boolean) value;
		}

		return false;
	}

	/**
	 * Strings are never numeric here, even when their text is a number, and a null value throws
	 * NullPointerException.
	 */
	public static boolean isNumeric(Object value) {
		if (value.getClass().getName().toLowerCase().contains("double")) {
			return true;
		} else if (value.getClass().getName().toLowerCase().contains("int")) {
			return true;
		} else if (value.getClass().getName().toLowerCase().contains("bigint")) {
			return true;
		} else if (value.getClass().getName().toLowerCase().contains("decimal")) {
			return true;
		} else if (value.getClass().getName().toLowerCase().contains("long")) {
			return true;
		}

		return false;
	}

	/**
	 * Null becomes the empty string; any other value uses its toString.
	 */
	public static String getString(Object value) {

		if (value == null) {
			value = "";
		}
		try {
			return String.valueOf(value);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Reads a double from doc; a source of the form "parent.child" reads the
	 * child key of the nested document.
	 */
	public static Double getDoubleFromDoc(Document doc, String source) {
		// Only one level of nesting is read. For "a.b.c" the split gives three parts and null is
		// returned.
		if (source.contains(".")) {
			String[] parts = source.split("\\.");
			if (parts.length > 2) {
				return null;
			}
			// When the parent key is absent there is nothing to read, so null is returned.
			Document parent = doc.get(parts[0], Document.class);
			if (parent == null) {
				return null;
			}
			return DataTypeConversions.getDouble(parent, parts[1]);
		} else {
			return DataTypeConversions.getDouble(doc, source);
		}

	}

}
