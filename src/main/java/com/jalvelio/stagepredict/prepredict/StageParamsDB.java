/*
 * Fetches a request's feature values from a configured store (Presto, Cassandra, MongoDB, REST or
 * an external runtime), keyed by the request's lookup key and value, and returns them as
 * {"data":[{"input":[names],"value":[values]}]}. getParamsDB takes one lookup config, or walks an
 * array of configs paired by index with feature lists and Mongo collections, and merges the
 * results with combinedParamLookupResults. Each lookup runs through getParamsDBInternal, which
 * formats the value, queries through getParamsDBMaster and records a whitelist lookup into the
 * caller's params. On an empty result it falls back to a default value or a default row, then
 * appends virtual variables. The whitelist collection is connected in the constructor, so
 * getWhiteList depends on it for the mongodb case.
 */
package com.jalvelio.stagepredict.prepredict;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.data.DataWorker;
import com.jalvelio.data.cassandra.CassandraWorker;
import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.data.mongodb.MongoDBWorkerRead;
import com.jalvelio.data.presto.PrestoWorker;
import com.jalvelio.data.rest.RestWorker;
import com.jalvelio.plugin.lib.ExternalRuntimeSync;
import com.jalvelio.runtime.ValidateParams;
import com.jalvelio.runtime.debug.InvocationDebug;
import com.jalvelio.utils.DataTypeConversions;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.api.GenericApiCaller;
import com.jalvelio.worker.api.GenericApiSource;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class StageParamsDB {

	private static final Logger LOGGER = LogManager.getLogger(StageParamsDB.class.getName());
	/**
	 * Source of the lookup, default and whitelist configuration strings, which are re-parsed on
	 * every call.
	 */
	public GlobalSettings settings;
	JSONObject whitelistSettings;
	public MongoCollection mongoCollectionWhitelist;
	ExternalRuntimeSync externalRuntimeSync;
	
	public StageParamsDB(
			MongoClient mongoClient,
		    GlobalSettings settingsIn, ConnectionFactory settingsConnection) 
	{
		this.settings = settingsIn;
		externalRuntimeSync = new ExternalRuntimeSync();
		// The whitelist collection is connected only when a whitelist lookup is configured,
		// whatever its "database" type, using its "db" and "table" keys; otherwise both fields
		// stay null and getWhiteList returns early.
		if (settings.gePredictorWhitelistLookup() != null) {
			this.whitelistSettings = new JSONObject(settings.gePredictorWhitelistLookup());
			this.mongoCollectionWhitelist = settingsConnection.connectMongoDB(mongoClient, 
				whitelistSettings.getString("db"),
				whitelistSettings.getString("table"));
		}
	}
	
	/**
	 * <p>
	 * Retrieve the parameter from a feature store like system (Cassandra or
	 * Presto), using the _id key, and lookup configuration stored in settings.
	 * </p>
	 * 
	 * @param params - JSON parameter data key value pairs, from which the feature
	 *               store data is retrieved.
	 * @param session
	 * @return JSONObject retrived from the feature store.
	 */
	public JSONObject getParamsDB(JSONObject params, String predictorFeatures, MongoCollection [] mongoCollection, CqlSession session)
	{
		// Starts empty so that the first merge in the loop simply returns the first lookup's
		// result.
		JSONObject combinedParamsResult = new JSONObject();
		
		// predictorFeatures must be non-empty. A leading '[' means it is a JSON array of arrays,
		// one per lookup, and the predictor param lookup setting must then also be a JSON array.
		if (predictorFeatures.charAt(0) == '[') {
			JSONArray predictorFeaturesArray = new JSONArray(predictorFeatures);
			JSONArray paramLookupArray = new JSONArray(settings.getPredictorParamLookup());
						
			// The loop length comes from the lookup configs, so the features array and
			// mongoCollection must have at least as many entries.
			for (int i=0;i<paramLookupArray.length();i++) {
				JSONObject combinedResultsIter = new JSONObject();
				// Strips quotes and brackets to get the comma-separated field list, e.g.
				// ["age","score"] becomes age,score.
				String predictorFeaturesIter = predictorFeaturesArray.getJSONArray(i).toString().replaceAll("[\"\\[\\]]", "");
				JSONObject paramLookup = paramLookupArray.getJSONObject(i);
				
				combinedResultsIter = getParamsDBInternal(params, predictorFeaturesIter, paramLookup, session, mongoCollection[i]);
					
				combinedParamsResult = combinedParamLookupResults(combinedParamsResult,combinedResultsIter);

			}
		}
		else {
			// A single lookup config always uses the first collection handle.
			JSONObject paramLookup = new JSONObject(settings.getPredictorParamLookup());
			combinedParamsResult = getParamsDBInternal(params, predictorFeatures, paramLookup, session, mongoCollection[0]);
		}
		
		return combinedParamsResult;
	}
	
	public static JSONObject combinedParamLookupResults(JSONObject combinedParamsResult, JSONObject combinedResultsIter) {
		// For scenarios with multiple lookups in which the first lookup may come from cassandra and the second may come from mongo, we
		// merge the results from all these lookups into a single result.
		
		//if combinedParamsResult is empty return combinedResultsIter directly
		if (combinedParamsResult.isEmpty()) return combinedResultsIter;
		
		JSONObject data_object = new JSONObject();
		JSONArray data = new JSONArray();
		// The first result's input and value arrays are extended in place. Both results need
		// data[0].input and data[0].value, so a failed lookup's placeholder row {} makes
		// getJSONArray throw here.
		JSONArray input = combinedParamsResult.getJSONArray("data").getJSONObject(0).getJSONArray("input");
		JSONArray value = combinedParamsResult.getJSONArray("data").getJSONObject(0).getJSONArray("value");
		JSONArray input_iter = combinedResultsIter.getJSONArray("data").getJSONObject(0).getJSONArray("input");
		JSONArray value_iter = combinedResultsIter.getJSONArray("data").getJSONObject(0).getJSONArray("value");
		//take each value and put it in input and value fields for the combinedParamsResult
		for (int i=0;i<input_iter.length();i++) {
			input.put(input_iter.get(i));
			value.put(value_iter.get(i));
		}
		data_object.put("input", input);
		data_object.put("value", value);
		data.put(data_object);
		// Replaces "data" with a single row, so any rows after the first are dropped.
		combinedParamsResult.put("data", data);
		return combinedParamsResult;
	}
	
	private JSONObject getParamsDBInternal(JSONObject params, String fields, JSONObject paramLookup, CqlSession session, MongoCollection mongoCollectionLookup)
	{
		LOGGER.debug("StageParamsDB.getParamsDB:I002: "+params.toString());
		JSONObject paramsResult = new JSONObject();
		
		String database = "";
		String db = "";
		String table = "";
		String url = "";
        String apiSource = "";
		JSONArray virtual_variables = new JSONArray();
		Object valueObj = null;
		String key = "";
		String value = "";
		
		try {
			// Any failure reading the config goes to the outer catch, which returns a placeholder
			// row.
			database = ValidateParams.getDatabaseType(paramLookup);
			db = ValidateParams.getDatabase(paramLookup);
			table = ValidateParams.getTable(paramLookup);
			url = ValidateParams.getURL(paramLookup);
            apiSource = paramLookup.optString("apiSource", "");
			virtual_variables = ValidateParams.getVirtualVariables(paramLookup);
			
			// The type of the configured default lookup value decides how the request's value is
			// formatted: a class name containing "string" selects string handling.
			Object lookupValueObj = paramLookup.getJSONObject("lookup").get("value");
			String type = "number";
			if (lookupValueObj.getClass().getName().toLowerCase(Locale.ROOT).contains("string")) {
				type = "string";
			}
			
			if (params.has("lookup")) {
				LOGGER.debug("StageParamsDB.getParamsDB:I003: Lookup");
				try {
					key = params.getJSONObject("lookup").getString("key");
					valueObj = params.getJSONObject("lookup").get("value");
					// For string lookups the request value is turned into text before getValue
					// quotes it, so 42 becomes "42" with quotes; for other lookups an Integer 42
					// stays 42.
					if(type.equals("string")) {
						value = getValue(String.valueOf(valueObj));
					}else {
						value = getValue(valueObj);
					}
							
				}catch(Exception e) {
					LOGGER.error("StageParamsDB.getParamsDB:E002: Lookup key definition error: "+e);
					InvocationDebug.record("StageParamsDB", "E002",
							"Lookup key definition error", e);
				}
				
			}
			
			paramsResult = getParamsDBMaster(fields, database, db, table, key, value, url, apiSource, session, params, mongoCollectionLookup);
			
			// Whitelist time is stored in milliseconds (nanosecond difference / 1E06). Both
			// entries are written into the caller's params and use the request value, even when
			// the default fallback runs afterward.
			double startTimeWL = System.nanoTime();
			params.put("whitelist", getWhiteList(value,session));
			double endTimeWL = System.nanoTime();
			params.put("duration_whitelist", (endTimeWL - startTimeWL)
					/ 1E06);
			
			//if lookup fails, rerun with default value
			if (paramsResult.getJSONArray("data").isEmpty()) {
				// Unless the configured default value's text equals "123" (ignoring case), the
				// query is retried with that default value; otherwise a row is built from a
				// default object. The retry's result is not checked again, so it can still be
				// empty.
				if (!paramLookup.getJSONObject("lookup").get("value").toString().equalsIgnoreCase("123")) {
					// Use default value
					valueObj = paramLookup.getJSONObject("lookup").get("value");
					// getValue gets the raw object here, so a String default is quoted and a
					// number is not.
					value = getValue(valueObj);
					paramsResult = getParamsDBMaster(fields, database, db, table, key, value, url, apiSource, session, params, mongoCollectionLookup);
					params.put("default_lookup", true);
				}
				else {
					if (paramLookup.has("default")) {
						// The lookup's own "default" object takes precedence over the global
						// default setting. The lookup key and value are also added as a top-level
						// entry of the result.
						paramsResult = DataWorker.resultSet(paramLookup.getJSONObject("default"), fields, "c");
						paramsResult.put(key,value);
						params.put("default_lookup", true);
					}
					else {
						paramsResult = DataWorker.resultSet(new JSONObject(settings.getPredictorParamLookupDefault()), fields, "c");
						paramsResult.put(key,value);
						params.put("default_lookup", true);
					}
				}
			}
			
			// Virtual variables are applied to any result, default rows included.
			paramsResult = getVirtualVariableValues(paramsResult, virtual_variables);
						
		}catch(Exception e) {
			LOGGER.error("StageParamsDB.getParamsDB:E001 Database or Collection/Table inaccessible. Type: "+database+", Database: "+db+", Table: "+table);
			LOGGER.error("StageParamsDB.getParamsDB:E001a Database or Collection/Table inaccessible valueObj:\n "+valueObj, "  - key: "+key,"  - value: "+value);
			
			e.printStackTrace();
			// Reports the formatted value when one was computed, else the raw request object.
			String lookupValue = (value != null && !value.isEmpty()) ? value : String.valueOf(valueObj);
			StringBuilder debugMsg = new StringBuilder();
			debugMsg.append("Feature-store lookup failed: ").append(database)
					.append(" ").append(db).append(".").append(table);
			debugMsg.append(" (key=").append(key)
					.append(", value=").append(lookupValue).append(")");
			if (mongoCollectionLookup == null) {
				debugMsg.append(". MongoCollection handle is null — check mongo.connect ")
						.append("and that the lookup collection initialized at campaign load.");
			}
			InvocationDebug.record("StageParamsDB", "E001", debugMsg.toString(), e);
			// The placeholder row {} has no input or value arrays, so code that reads
			// data[0].input from this result must expect it to be missing.
			paramsResult.put("data",new JSONArray().put(new JSONObject()));
		}
		
		return paramsResult;
	}
	
	private static JSONObject getVirtualVariableValues(JSONObject paramsResult, JSONArray virtual_variables) {
		//apply virtual variable transformations
		if (virtual_variables.isEmpty()) return paramsResult; //skip if there are no virtual variables requested
		// Requires data[0] with input and value arrays; virtual values are appended to these same
		// arrays.
		JSONArray input = paramsResult.getJSONArray("data").getJSONObject(0).getJSONArray("input");
		JSONArray value = paramsResult.getJSONArray("data").getJSONObject(0).getJSONArray("value");
		// Maps names to values by position, e.g. input [age], value [30] gives {"age":30}. Each
		// new virtual variable is also put here, so later entries can refer to earlier ones.
		JSONObject featuresObj = value.toJSONObject(input);
		
		for (int i=0;i<virtual_variables.length();i++) {
			JSONObject virtual_variable = virtual_variables.getJSONObject(i);
			// Joins the listed fields with single spaces and adds no separator after the last one,
			// e.g. "Porto" and "North" give "Porto North".
			if (virtual_variable.getString("type").equals("concatenate")) {
				String concat = "";
				JSONArray concat_fields = virtual_variable.getJSONArray("fields");
				for (int j=0; j<concat_fields.length(); j++) {
					String field_name = concat_fields.getJSONObject(j).getString("field_name");
					Object concat_field_value = featuresObj.get(field_name);
					if (concat_field_value != null  && j < concat_fields.length() - 1) concat = concat.concat(String.valueOf(concat_field_value)).concat(" ");
					else if (concat_field_value != null) concat = concat.concat(String.valueOf(concat_field_value));					
				}
				featuresObj.put(virtual_variable.getString("name"), concat);
				input.put(virtual_variable.getString("name"));
				value.put(concat);		
			}
			// Starts from the "default" value; each range bucket whose inclusive [from, to] holds
			// the original variable overwrites the label, so the last matching bucket wins. E.g.
			// buckets 0–18 "young" and 19–65 "adult" map 30 to "adult", and 70 keeps the default.
			if (virtual_variable.getString("type").equals("discretize")) {
				JSONArray buckets = virtual_variable.getJSONArray("buckets");
				featuresObj.put(virtual_variable.getString("name"), virtual_variable.get("default"));
				for (int j=0; j<buckets.length(); j++) {
					JSONObject bucket = buckets.getJSONObject(j);
					// A bucket without a type is treated as a range, and that type is written back
					// into the config object.
					if (!bucket.has("type")) bucket.put("type", "range");
					// If the original variable is absent, or the bucket is not a range, the
					// default is kept.
					if (bucket.getString("type").equals("range") && featuresObj.has(virtual_variable.getString("original_variable"))) {
						//for each bucket get the double values for the bucket range and the numeric variable and compare them to get the bucket label
						double var_value = (double) DataTypeConversions.getDoubleFromIntLong(featuresObj.get(virtual_variable.getString("original_variable")));
						if (var_value >= (double) DataTypeConversions.getDoubleFromIntLong(bucket.get("from")) && var_value <= (double) DataTypeConversions.getDoubleFromIntLong(bucket.get("to"))) {
							featuresObj.put(virtual_variable.getString("name"), bucket.getString("label"));
						}
					}
				}
				input.put(virtual_variable.getString("name"));
				value.put(featuresObj.get(virtual_variable.getString("name")));
			}			

		}
		
		// Rebuilds "data" as one row holding the extended input and value arrays.
		JSONObject data_object = new JSONObject();
		JSONArray data = new JSONArray();
		data_object.put("input", input);
		data_object.put("value", value);
		data.put(data_object);
		paramsResult.put("data", data);

		return paramsResult;
	}
	
	private JSONObject getWhiteList(String value, CqlSession session) throws Exception
	{
		JSONObject wlResult = new JSONObject();
		// With no whitelist configured, the result is an empty object with no "logicin".
		if (settings.gePredictorWhitelistLookup() == null) return wlResult;
		JSONObject whitelistLookup = new JSONObject(settings.gePredictorWhitelistLookup());
		try {
			
			String database = whitelistLookup.getString("database");
			String db = whitelistLookup.getString("db");
			String table = whitelistLookup.getString("table");
			
			// The whitelist is always looked up by column customer_key and returns the white_list
			// field.
			String key = "customer_key";
			String sql_fields = "white_list";
			// value arrives already formatted by getValue, e.g. "C1" with its quotes; sqlLiteral
			// strips them and rewraps in the given quote, doubling any inner quote character.
			String keyAndValue = key + "=" + sqlLiteral(value, "\"");
			
			if (database.equalsIgnoreCase("presto")) {
				String sql = "select " + sql_fields + " from " + table + " where " + keyAndValue;
				wlResult = PrestoWorker.getPrestoSQLResult("none",sql,"c");
			}
			else if (database.equalsIgnoreCase("cassandra")) {
				// Cassandra uses single quotes, e.g. a'b becomes 'a''b'.
				String sql = "select " + sql_fields + " from "
						+ table + " where " + key + "=" + sqlLiteral(value, "'");
				wlResult = CassandraWorker.selectCassandra(session, sql, "c", sql_fields);
			}
			else if (database.equalsIgnoreCase("mongodb")) {
				if (sql_fields.equalsIgnoreCase("*")) sql_fields = "{}";
				// The Mongo filter is built by string concatenation with the formatted value, e.g.
				// {customer_key:"C1"}.
				wlResult = MongoDBWorkerRead.getMongoDBfindOneMulti(
						mongoCollectionWhitelist,
					    "{"+key+":"+value+"}",
					    sql_fields,
					    "c");
			}
			else if (database.equalsIgnoreCase("rest")) {
				// For REST, "db" holds a URL template whose {key} and {value} tokens are filled
				// in.
				if (db.contains("{key}")) {
					db = db.replace("{key}", key);
				}
				if (db.contains("{value}") ) {
					db = db.replace("{value}", value);
				}
				wlResult = RestWorker.selectRest(db);
			}	
			JSONObject retVal = new JSONObject();
			// An unrecognised database type leaves wlResult without "data", so getJSONArray throws
			// and the outer catch returns the empty wlResult.
			if (wlResult.getJSONArray("data").length() == 0) {
				return retVal;
			}
			try {
				// No row or no values means an empty object with no "logicin"; otherwise the first
				// value of the first row becomes "whitelist".
				if (wlResult.getJSONArray("data").getJSONObject(0).length() == 0) return retVal;
				if (wlResult.getJSONArray("data").getJSONObject(0).getJSONArray("value").length() == 0) return retVal;				
				retVal.put("whitelist", wlResult.getJSONArray("data").getJSONObject(0).getJSONArray("value").get(0));
			}catch(Exception e) {
				e.printStackTrace();
			}
			
			// "logicin" is added whenever a row exists, even if the inner catch fired before
			// "whitelist" was set.
			return retVal.put("logicin", settings.getPredictorWhiteListLogicin());
		}catch(Exception e) {
			LOGGER.error("StageParamsDB.getWhiteList:E001: Error reading whitelist data from configured parameters"+whitelistLookup.toString()+" Error:"+e);
			InvocationDebug.record("StageParamsDB", "E004",
					"Error reading whitelist data from configured parameters", e);
		}
		return wlResult;
	}

	/**
	 * <p>
	 * Retrieve the parameter from a feature store like system (Cassandra, Presto or
	 * MongoDB), using the key index
	 * </p>
	 * 
	 * @param fields
	 * @param database
	 * @param db
	 * @param table
	 * @param key
	 * @param value
	 * @param session
	 * @return The retrieved parameters
	 * @throws Exception
	 */
	public JSONObject getParamsDBMaster(
			String fields, 
			String database, 
			String db, 
			String table, 
			String key, 
			Object value,
            String url,
            String apiSource,
			CqlSession session,
			JSONObject params,
			MongoCollection mongoCollectionLookup) 
	    throws Exception 
	{
		
		String sql_fields;
		// Null fields selects every column.
		if (fields == null) {
			sql_fields = "*";
		} else {
			sql_fields = getFields(fields);
		}
		
		// Presto literal, e.g. value "C1" with quotes gives key="C1", and a numeric 42 stays 42.
		String keyAndValue = key+"="+sqlLiteral(String.valueOf(value), "\"");
		JSONObject paramsResult = new JSONObject();
		
		if (database.equalsIgnoreCase("presto")) {
			String sql = "select " + sql_fields + " from " + table + " where " + keyAndValue;
			paramsResult = PrestoWorker.getPrestoSQLResult("none", sql, "c");
		}
		else if (database.equalsIgnoreCase("cassandra")) {
			// Double quotes in the key are swapped for single quotes, and the value is quoted the
			// Cassandra way.
			String sql = "select " + sql_fields + " from " + table + " where " + key.replace("\"", "'") + "=" + sqlLiteral(String.valueOf(value), "'");
			paramsResult = CassandraWorker.selectCassandra(session, sql, "c", sql_fields);
		}
		else if (database.equalsIgnoreCase("mongodb")) {
			if (sql_fields.equalsIgnoreCase("*")) sql_fields = "{}";
			// The filter is built through JSONObject so the value is escaped. lookupValue unquotes
			// strings and parses other text, e.g. 42 becomes the number 42, giving {"key":42}.
			String find = new JSONObject().put(key, lookupValue(String.valueOf(value))).toString();
			paramsResult = MongoDBWorkerRead.getMongoDBfindOneMulti(
					mongoCollectionLookup,
				    find,
				    sql_fields,
				    "c");
		}
		else if (database.equalsIgnoreCase("rest")) {
            // Resolve {key}/{value} tokens in the URL (or db when no URL is set)
            // and route through the configured or an implicit API source.
            String endpoint = (!url.isBlank()) ? url : db;
            if (endpoint.contains("{key}")) {
                endpoint = endpoint.replace("{key}", key);
            }
            if (endpoint.contains("{value}")) {
                endpoint = endpoint.replace("{value}", value.toString());
            }
            // A named API source from settings is preferred. Without one, a non-blank endpoint
            // gets an implicit source; with neither, the call falls back to RestWorker on db.
            GenericApiSource source = GenericApiSource.find(settings, apiSource);
            if (source == null && !endpoint.isBlank()) {
                source = GenericApiSource.implicit(
                    "implicit_lookup", "lookup", endpoint,
                    new JSONObject().put("result", new JSONObject()));
            }
            if (source != null) {
                // Works on a parsed copy of params, so adding "lookup" here does not change the
                // caller's object.
                JSONObject context = new JSONObject(params.toString());
                context.put("lookup", new JSONObject().put("key", key).put("value", value));
                paramsResult = new GenericApiCaller()
                    .callAndMapColumnData(source, context, sql_fields);
            } else {
                paramsResult = RestWorker.selectRest(db);
            }
		}
		else if (database.equalsIgnoreCase("runtime")) {
			try {
				// With no URL the request params object itself is returned unchanged, not a
				// data-shaped result.
				if (url.isEmpty()) {
					LOGGER.error("StageParamsDB.getParamsDBMaster:E001: Lookup from external runtime is configured but URL is empty, data not looked up");
					return params;
				}
				JSONObject overwrite_api = new JSONObject();
				// Asks the external runtime for a single offer.
				overwrite_api.put("numberoffers", 1);
				JSONObject resultFull = ExternalRuntimeSync.callExternalRuntimeSync(params, overwrite_api, url);
				
				// A missing featuresObj is only logged; the next line then throws into the catch
				// below.
				if (!resultFull.getJSONArray("final_result").getJSONObject(0).getJSONObject("result_full").has("featuresObj")) {
					LOGGER.error("StageParamsDB.getParamsDBMaster:E002: Lookup from external runtime "+url+" but featuresObj not found in response: "+resultFull.toString());
				}
				JSONObject resultData = resultFull.getJSONArray("final_result").getJSONObject(0).getJSONObject("result_full").getJSONObject("featuresObj");
				// Names and values are read in the same iteration order, so their positions line
				// up.
				JSONArray input = resultData.names();
				JSONArray data_values = new JSONArray();
				for (int i=0;i<input.length();i++) {
					data_values.put(resultData.get(input.getString(i)));
				}
				
				JSONObject dataObject = new JSONObject();
				dataObject.put("input", input);
				dataObject.put("value", data_values);
				JSONArray dataArray = new JSONArray();
				dataArray.put(dataObject);
				paramsResult.put("data", dataArray);
			}catch(Exception e) {
				LOGGER.error("StageParamsDB.getParamsDBMaster:E003: Unexpected error attempting to get data from external runtime: "+e.getMessage());
				InvocationDebug.record("StageParamsDB", "E003",
						"External runtime lookup failed for "
								+ database + " " + db + "." + table, e);
			}
				
				
		}

		// If fields are specified but results more than those must be returned drop
		// extra atts
		if (fields != null) {
			// The two differ only when fields held a colon, since getFields changes nothing else;
			// e.g. ":a,b" queries a,b and the result is then reshaped by extractFeatures.
			if (!sql_fields.equalsIgnoreCase(fields)) {
				paramsResult = extractFeatures(paramsResult, fields.substring(fields.indexOf(":") + 1));
			}
		}
		return paramsResult;
	}
	
	/**
	 * <p>
	 * Perform the retrieve data by key/value actions, for data + or c. Simpler
	 * version, may be extended to further process this output per standard formats.
	 * Support for retrieve parameters from cassandra and presto...
	 * </p>
	 * 
	 * @param database
	 * @param db
	 * @param table
	 * @param key
	 * @param value
	 * @param session
	 * @return The JSON ecosystem stage dataformat data from retrieve from the n
	 *         layers.
	 * @throws Exception
	 */
	public static JSONObject getData(
			String fields, 
			String database, 
			String db, 
			String table, 
			String key, 
			String value, 
			CqlSession session,
			MongoCollection mongoCollectionLookup) 
		throws Exception 
	{

		String sql_fields;
		if (fields == null) {
			sql_fields = "*";
		} else {
			sql_fields = getFields(fields);
		}
		// The key and value are joined as given, with no quoting, so the caller must pass an
		// already formatted value.
		String keyAndValue = key+"="+value;
		JSONObject dataResult = new JSONObject();

		if (database.equalsIgnoreCase("presto")) {
			String sql = "select " + sql_fields + " from " + table + " where " + keyAndValue;
			dataResult = PrestoWorker.getPrestoSQLResult("none", sql, "r");
		}
		else if (database.equalsIgnoreCase("cassandra")) {
			// replace binds to keyAndValue before concatenation, so only the key=value part gets
			// single quotes.
			String sql = "select " + sql_fields + " from " + table + " where " + keyAndValue
					.replace("\"", "'");
			dataResult = CassandraWorker.selectCassandra(session, sql, "r", sql_fields);
		}
		else if (database.equalsIgnoreCase("mongodb")) {
			if (sql_fields.equalsIgnoreCase("*")) sql_fields = "{}";
			dataResult = MongoDBWorkerRead.getMongoDBfindOneMulti(
					mongoCollectionLookup,
					"{"+key+":"+value+"}",
					sql_fields,
					"r");
		}
		else if (database.equalsIgnoreCase("rest")) {
			if (db.contains("{key}")) {
				db = db.replace("{key}", key);
			}
			if (db.contains("{value}") ) {
				db = db.replace("{value}", value);
			}
			dataResult = RestWorker.selectRest(db);
		}
		
		// An unrecognised database type returns an empty object.
		return dataResult;
	}

	/**
	 * Removes every colon, e.g. ":a,b" becomes a,b.
	 */
	private static String getFields(String fields) {
		if (fields.contains(":")) {
			fields = fields.replace(":", "");
			return fields;
		} else
			return fields;
	}

	/**
	 * A double-quoted string loses its outer quotes, e.g. "C1" in quotes becomes C1; other text is
	 * parsed by org.json, e.g. 42 becomes an Integer and true a Boolean.
	 */
	static Object lookupValue(String value) {
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return JSONObject.stringToValue(value);
	}

	/**
	 * Only string values are wrapped in the quote with inner quotes doubled; non-strings such as
	 * 42 return the original text unquoted.
	 */
	static String sqlLiteral(String value, String quote) {
		Object v = lookupValue(value);
		if (v instanceof String) {
			return quote + ((String) v).replace(quote, quote + quote) + quote;
		}
		return value;
	}

	private static JSONObject extractFeatures(JSONObject paramResult, String fields) {

		JSONArray x = new JSONArray();
		JSONArray y = new JSONArray();
		JSONArray rows = paramResult.optJSONArray("data");
		// An empty data array is returned as is. A missing "data" key goes on to the try block,
		// where the logged failure leaves x and y empty, so data becomes
		// [{"value":[],"input":[]}].
		if (rows != null && rows.isEmpty()) return paramResult;

		try {
			x = paramResult.getJSONArray("data").getJSONObject(0).getJSONArray("input");
			y = paramResult.getJSONArray("data").getJSONObject(0).getJSONArray("value");
		}catch( Exception e) {
			LOGGER.error("StageParamsDB.extractFeatures:E001: "+e);
			InvocationDebug.record("StageParamsDB", "E005",
					"Feature-store parse error extracting input/value fields", e);
		}
		JSONArray dataArray = new JSONArray();
		JSONObject data =  new JSONObject();
		data.put("value", y);
		data.put("input", x);
		// Index 0 of the fresh array is set, so the result holds exactly one row built from the
		// first row's arrays.
		paramResult.put("data", dataArray.put(0, data));

		return paramResult;
	}

	/**
	 * Prints each top-level key and value to standard output.
	 */
	public static void printJsonObject(JSONObject jsonObj) {
		
		for (String keyStr : jsonObj.keySet()) {		
			Object keyvalue = jsonObj.get(keyStr);
			
			System.out.println("key: " + keyStr + " value: " + keyvalue);
			
	        }
	}
	
	/**
	 * Checks run in order on the class name and the first match wins. Strings get double quotes
	 * without escaping, e.g. abc becomes "abc" with quotes; unmatched types such as
	 * JSONObject.NULL fall through to toString, giving null.
	 */
	public static String getValue(Object valueObj) {
		String value = "";
		if(valueObj.getClass().toString().intern().contains("String")) {
			value = (String) valueObj;
			value = "\""+value+"\"";
		}else if (valueObj.getClass().toString().toLowerCase().intern().contains("int")) {
			value = Integer.toString((Integer)valueObj);
		}else if (valueObj.getClass().toString().toLowerCase().intern().contains("long")) {
			value = Long.toString((Long)valueObj);
		}else if (valueObj.getClass().toString().toLowerCase().intern().contains("double")){
			value = Double.toString((Double)valueObj);
		}else if (valueObj.getClass().toString().toLowerCase().intern().contains("float")) {
			value = Float.toString((Float)valueObj);
		}else if (valueObj.getClass().toString().toLowerCase().intern().contains("boolean")) {
			// Unboxes the Boolean before converting it to text.
			value = Boolean.toString((boolean)valueObj);
		}else {
			value = valueObj.toString();
		}
		return value;
	}

}
