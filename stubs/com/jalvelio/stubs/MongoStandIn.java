/*
 * Stand-in for the MongoDB server, which is not packaged here: it serves the in-memory Mongo
 * wire-protocol server of de.bwaldvogel:mongo-java-server (memory backend) on localhost, so that
 * the runtime and its tests have a data store at mongo.connect. Data lives only as long as the
 * process.
 */
package com.jalvelio.stubs;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	private static final Logger LOGGER = LogManager.getLogger(MongoStandIn.class.getName());

	public static MongoServer start(int port) {
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("localhost", port);
		LOGGER.info("MongoStandIn: in-memory MongoDB listening on localhost:" + port);
		return server;
	}

	public static void main(String[] args) throws InterruptedException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
		Thread.currentThread().join();
	}
}
