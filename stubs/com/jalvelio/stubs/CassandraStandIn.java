/*
 * Stand-in for the Cassandra server, which runs outside: it starts the real server of
 * org.apache.cassandra:cassandra-all (CassandraDaemon) in-process on localhost, with the smallest
 * cassandra.yaml it needs, written with its data into a fresh temporary folder, so that
 * CassandraWorker's driver session (cassandra.conf) has a server. Every start begins with no data.
 */
package com.jalvelio.stubs;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.cassandra.service.CassandraDaemon;

public class CassandraStandIn {

	private static final Logger LOGGER = LogManager.getLogger(CassandraStandIn.class.getName());

	/**
	 * Starts the server with its CQL (native) port and its internode storage port on localhost.
	 */
	public static CassandraDaemon start(int port, int storagePort) throws IOException {
		Path dir = Files.createTempDirectory("cassandra-standin");
		Path yaml = dir.resolve("cassandra.yaml");
		Files.writeString(yaml, "cluster_name: standin\n"
				+ "partitioner: org.apache.cassandra.dht.Murmur3Partitioner\n"
				+ "endpoint_snitch: SimpleSnitch\n"
				+ "commitlog_sync: periodic\n"
				+ "commitlog_sync_period: 10s\n"
				+ "seed_provider:\n"
				+ "  - class_name: org.apache.cassandra.locator.SimpleSeedProvider\n"
				+ "    parameters:\n"
				+ "      - seeds: \"127.0.0.1:" + storagePort + "\"\n"
				+ "listen_address: 127.0.0.1\n"
				+ "rpc_address: 127.0.0.1\n"
				+ "storage_port: " + storagePort + "\n"
				+ "native_transport_port: " + port + "\n");
		System.setProperty("cassandra.config", yaml.toUri().toString());
		System.setProperty("cassandra.storagedir", dir.toString());
		System.setProperty("cassandra-foreground", "true");
		CassandraDaemon daemon = new CassandraDaemon(true);
		daemon.activate();
		LOGGER.info("CassandraStandIn: Cassandra listening on localhost:" + port + " (storage port " + storagePort + ")");
		return daemon;
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 9042, args.length > 1 ? Integer.parseInt(args[1]) : 7000);
		Thread.currentThread().join();
	}
}
