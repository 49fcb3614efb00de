/*
 * Records timing and activity data. logStart stamps a JSON object or BSON Document with a start
 * date, a System.nanoTime start value and an error count of 0. logStop or logStopFromLogStats
 * later read that start value back to add an end date, the duration in milliseconds and
 * nanoseconds, and GlobalSettings.version. The two Cassandra methods write rows through a
 * caller-supplied CqlSession: one into modelactivity after switching to the ecosystem keyspace,
 * the other into ecosystem.activity.
 */
package com.jalvelio.utils;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.io.IOException;

import org.bson.Document;
import org.joda.time.DateTime;
import org.json.JSONObject;

public class ActivityLog {

	private final static Logger LOGGER = LogManager.getLogger(ActivityLog.class.getName());

	/**
	 * Built once by the static block; if the GlobalSettings constructor throws, the stack trace is
	 * printed and this stays null.
	 */
	static GlobalSettings settings = null;

	static {
		try {
			settings = new GlobalSettings();
		} catch (IOException e) {

			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private static com.jalvelio.utils.DateUtilities.DateUtils du;

	public static JSONObject logStart(JSONObject logStats) {

		// The nanoTime value only means something relative to another nanoTime reading, so the
		// logStop methods subtract it rather than use it as a clock time.
		double startTime = System.nanoTime();
		logStats.put("start_date", com.jalvelio.utils.DateUtilities.DateUtils.nowDate());
		logStats.put("start_time", startTime);
		logStats.put("error", 0);
		return logStats;

	}

	public static Document logStart(Document logStats) {

		double startTime = System.nanoTime();
		logStats.put("start_date", com.jalvelio.utils.DateUtilities.DateUtils.nowDate());
		logStats.put("start_time", startTime);
		logStats.put("error", 0);
		return logStats;

	}

	/**
	 * Requires a start_time written by logStart on the same object, or getDouble throws. Example:
	 * start 1,000,000,000 ns and end 1,250,000,000 ns give duration_ns 250,000,000 and duration
	 * 250.0 ms.
	 */
	public static JSONObject logStop(JSONObject logStats) {

		double endTime = System.nanoTime();
		logStats.put("end_date", com.jalvelio.utils.DateUtilities.DateUtils.nowDate());

		double duration = (endTime - logStats.getDouble("start_time"));
		logStats.put("duration", duration / 1000000);
		logStats.put("duration_ns", duration);
		logStats.put("runtime_version", GlobalSettings.version);

		return logStats;

	}

	/**
	 * Same calculation as the JSON version; append puts the key and returns the same Document.
	 */
	public static Document logStop(Document logStats) {

		double endTime = System.nanoTime();
		logStats.append("end_date", com.jalvelio.utils.DateUtilities.DateUtils.nowDate());

		double duration = (endTime - logStats.getDouble("start_time"));
		logStats.append("duration", duration / 1e6);
		logStats.append("duration_ns", duration);
		logStats.append("runtime_version", GlobalSettings.version);

		return logStats;

	}

	/**
	 * Copies the start fields from logStats into logStatsExisting and adds the
	 * stop fields.
	 */
	public static Document logStopFromLogStats(Document logStatsExisting, Document logStats) {

		if (logStats.containsKey("start_date")) {
			logStatsExisting.put("start_date", logStats.get("start_date"));
		}
		if (logStats.containsKey("start_time")) {
			logStatsExisting.put("start_time", logStats.get("start_time"));
		}
		if (logStats.containsKey("error")) {
			logStatsExisting.put("error", logStats.get("error"));
		}

		double endTime = System.nanoTime();
		logStatsExisting.append("end_date", com.jalvelio.utils.DateUtilities.DateUtils.nowDate());

		// The elapsed time is measured from the start_time in logStats, not from any value already
		// held in logStatsExisting.
		double duration = (endTime - logStats.getDouble("start_time"));
		logStatsExisting.put("duration", new Double(duration / 1e6));
		logStatsExisting.put("duration_ns", new Double(duration));
		logStatsExisting.put("runtime_version", GlobalSettings.version);

		return logStatsExisting;

	}

	public static String addModelActivity(CqlSession session, String model, String stage, JSONObject params,
			JSONObject response) {

		// The key is the current timestamp text, so the row key is unique only up to the clock's
		// resolution.
		SimpleStatement insert = SimpleStatement.newInstance(
				"INSERT INTO modelactivity(key, model, stagepredict, params, response) VALUES (?,?,?,?,?);",
				DateTime.now().toString().intern(), model, stage, params.toString().intern(),
				response.toString().intern());
		try {
			// The keyspace is selected on the shared session before every insert, because the
			// insert names the table without a keyspace.
			session.execute("use ecosystem;");
			session.execute(insert);

		} catch (Exception f) {
			f.printStackTrace();
			try {
				// Table may be missing: create it if needed
				session.execute(
						"CREATE TABLE IF NOT EXISTS modelactivity (key TEXT,model TEXT,stagepredict TEXT,params VARCHAR,response VARCHAR,"
								+ "PRIMARY KEY (key, model, stagepredict) " + ");");

				// Any failure of the insert leads here, and the activity that failed is written
				// again once the table exists.
				session.execute("select count(*) from modelactivity;");
				session.execute(insert);
			} catch (Exception g) {
				g.printStackTrace();
			}
		}

		// Always returns null, whether the insert succeeded, was retried or failed.
		return null;

	}

	/**
	 * Unlike addModelActivity, exceptions are not caught here and reach the caller. The activity
	 * must hold key, logMessage and logEvent, or the JSON getters throw.
	 */
	public String addActivity(CqlSession session, JSONObject activity) {
		// insertActivity
		session.execute(SimpleStatement.newInstance(
				"INSERT INTO ecosystem.activity(key, logDate, logMessage, logEvent) VALUES (?,?,?,?);",
				activity.get("key"), DateTime.now().toString(), activity.getString("logMessage"),
				activity.getString("logEvent")));

		return null;
	}

}
