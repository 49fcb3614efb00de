/*
 * Records a task's status as a document in a MongoDB collection and returns the id that ties such
 * records together. Settings supply the database name stored alongside each record.
 */
package com.jalvelio.utils;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.client.MongoCollection;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import org.bson.Document;
import org.json.JSONObject;

public class ThreadLogger {

	private static final Logger LOGGER = LogManager.getLogger(ThreadLogger.class.getName());

	public static String logThread(MongoCollection collResult, String status, String category, String uuid, String user) {

		GlobalSettings settings = null;

		try {
			settings = new GlobalSettings();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		LOGGER.info("ThreadLogger: " + category + " - " + status + " - for user - " + user);

		// A null uuid starts a new record id. The method returns either this new id or the one
		// passed in.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
		}

		JSONObject log = new JSONObject();

		log.put("database", settings.getProfiles());
		log.put("collection", "threads");

		log.put("document", new JSONObject()
				.put("uuid", uuid)
				.put("user", user)
				.put("task", category)
				.put("status", status)
				.put("date", new Date()));

		// Insert failures are printed and swallowed, so the id is still returned.
		try {
			collResult.insertOne(Document.parse(log.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return uuid;
	}
}
