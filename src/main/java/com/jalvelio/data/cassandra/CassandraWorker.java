package com.jalvelio.data.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;
import com.datastax.oss.driver.api.core.cql.ColumnDefinition;
import com.datastax.oss.driver.api.core.cql.Row;
import com.jalvelio.data.DataWorker;
import com.jalvelio.utils.EnvironmentalVariables;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cassandra access through the DataStax driver, configured by the driver configuration file
 * named by CASSANDRA_CONFIG (default cassandra.conf, the file /updateCassandraConfig writes).
 */
public class CassandraWorker {
    private static final Logger LOGGER = LogManager.getLogger(CassandraWorker.class.getName());

    /**
     * A session from the configuration file, or null when there is no file or no connection.
     */
    public static CqlSession getCassandraSession() {
        String config = EnvironmentalVariables.getEnvKey("CASSANDRA_CONFIG");
        // With CASSANDRA_CONFIG unset, cassandra.conf is resolved against the working directory.
        File configFile = new File(config == null ? "cassandra.conf" : config);
        if (!configFile.exists()) {
            LOGGER.info("CassandraWorker:getCassandraSession:I001: No Cassandra configuration: " + configFile.getPath());
            return null;
        }
        try {
            // Each call opens a new session, which the caller owns and must close.
            return CqlSession.builder().withConfigLoader(DriverConfigLoader.fromFile(configFile)).build();
        } catch (Exception e) {
            LOGGER.error("CassandraWorker:getCassandraSession:E001: " + e.getMessage());
            return null;
        }
    }

    private static JSONObject getRecord(Row row) {
        JSONObject record = new JSONObject();
        // Columns are read by position, which follows the order of the column definitions.
        int i = 0;
        for (ColumnDefinition column : row.getColumnDefinitions()) {
            // list columns stay the driver's lists: the plugins read them as ArrayList; unset
            // columns are left out, as a Mongo document leaves out a field it lacks
            Object value = row.getObject(i++);
            if (value == null) {
                continue;
            }
            // asInternal gives the exact, unquoted column name. Other values go through
            // JSONObject.wrap, which turns maps and collections into JSON types.
            record.put(column.getName().asInternal(), value instanceof List ? value : JSONObject.wrap(value));
        }
        return record;
    }

    /**
     * The rows of the query in the stage data format of type "c" or "r", limited to the comma
     * separated fields ("*" for all).
     */
    public static JSONObject selectCassandra(CqlSession session, String sql, String type, String fields) {
        JSONArray data = new JSONArray();
        // The driver fetches further result pages while this loop iterates. Query errors are not
        // caught here.
        for (Row row : session.execute(sql)) {
            data.put(DataWorker.resultSet(getRecord(row), fields, type).getJSONArray("data").get(0));
        }
        return new JSONObject().put("data", data);
    }

    /**
     * The rows of the query as {"data": {value of key: row}}.
     */
    public static JSONObject selectCassandraWithKey(CqlSession session, String sql, String type, String fields, String key) {
        JSONObject data = new JSONObject();
        JSONArray rows = selectCassandra(session, sql, type, fields).getJSONArray("data");
        for (int i = 0; i < rows.length(); i++) {
            // key is read from the formatted row, so it must be a kept field (type "r"). Rows
            // sharing a key value keep only the last one, and a missing key files the row under
            // "null".
            data.put(String.valueOf(rows.getJSONObject(i).opt(key)), rows.getJSONObject(i));
        }
        return new JSONObject().put("data", data);
    }

    public static boolean sqlCassandra(CqlSession session, String sql) {
        // For a plain statement this is true. For a conditional (IF) statement it tells whether
        // the condition held.
        return session.execute(sql).wasApplied();
    }

    public static String selectCassandraVer(CqlSession session) {
        Row row = session.execute("select release_version from system.local").one();
        // system.local describes the node that answered, so this is that node's version.
        return row == null ? null : row.getString("release_version");
    }
}
