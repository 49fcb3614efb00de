package com.jalvelio;

import com.jalvelio.stubs.MongoStandIn;

/**
 * Starts the MongoDB stand-in once per test JVM on the port that mongo.connect is pointed at
 * (MONGO_CONNECT, set by the surefire configuration).
 */
public final class MongoTestServer {

	private static boolean started = false;

	private MongoTestServer() {
	}

	/**
	 * Synchronized so that test classes sharing the JVM start the server only once.
	 */
	public static synchronized void start() {
		if (!started) {
			// The port comes from test.mongo.port, default 27018. It must match the port in
			// MONGO_CONNECT.
			MongoStandIn.start(Integer.getInteger("test.mongo.port", 27018));
			started = true;
		}
	}
}
