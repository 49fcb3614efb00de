package com.jalvelio.data.presto;

import com.jalvelio.data.DataWorker;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Presto/Trino queries through JDBC: presto.url is the JDBC URL (jdbc:trino://host:port/catalog/schema)
 * and presto.connection, when set, a JSON object of connection properties (user, password, ...).
 */
public class PrestoWorker {
    private static final Logger LOGGER = LogManager.getLogger(PrestoWorker.class.getName());

    /**
     * The rows of the query in the stage data format of type "c" or "r"; url "none" takes
     * presto.url from the settings.
     */
    public static JSONObject getPrestoSQLResult(String url, String sql, String type) throws Exception {
        // The connection properties always come from the settings, even when an explicit url is
        // passed.
        GlobalSettings settings = new GlobalSettings();
        if (url.equals("none")) {
            url = settings.getPrestoURL();
        }
        Properties properties = new Properties();
        if (settings.getPrestoConnection() != null) {
            JSONObject connection = new JSONObject(settings.getPrestoConnection());
            for (String name : connection.keySet()) {
                // Properties holds only strings, so numbers and booleans are stored as their text,
                // e.g. 5432 becomes "5432".
                properties.setProperty(name, String.valueOf(connection.get(name)));
            }
        }
        JSONArray data = new JSONArray();
        // Connection, statement and result set close in reverse order. Failures propagate to the
        // caller instead of being logged.
        try (Connection connection = DriverManager.getConnection(url, properties);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                JSONObject record = new JSONObject();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // Keys are column labels, so aliases win over names, and a repeated label
                    // keeps only the last column. wrap turns a SQL NULL into JSONObject.NULL,
                    // which keeps the key.
                    record.put(meta.getColumnLabel(i), JSONObject.wrap(resultSet.getObject(i)));
                }
                // Each row is converted on its own with "*" (all fields), and only the first entry
                // of that result is kept.
                data.put(DataWorker.resultSet(record, "*", type).getJSONArray("data").get(0));
            }
        }
        LOGGER.debug("PrestoWorker:getPrestoSQLResult:D001: " + data.length() + " rows: " + sql);
        return new JSONObject().put("data", data);
    }
}
