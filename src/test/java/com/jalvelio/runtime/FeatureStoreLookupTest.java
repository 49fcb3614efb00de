package com.jalvelio.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.MongoTestServer;
import com.jalvelio.data.cassandra.CassandraWorker;
import com.jalvelio.stubs.CassandraStandIn;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.bson.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Campaigns whose predictor.param.lookup reads the customers from Cassandra (the stand-in server,
 * through cassandra.conf) and from a JDBC database through presto.url (H2 in memory), scored with
 * the test GLM from each customer's own row.
 */
class FeatureStoreLookupTest {

	static final Path CASSANDRA_CONF = Path.of("cassandra.conf");
	static final Path SETTINGS = Path.of("ecosystem.properties");
	static final String H2_URL = "jdbc:h2:mem:feature_store;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";

	private static byte[] settings;
	private static Connection h2;
	private static ProductMaster productMaster;

	@BeforeAll
	static void setUp() throws Exception {
		MongoTestServer.start();
		int port = Integer.getInteger("test.cassandra.port", 9142);
		CassandraStandIn.start(port, port + 1);
		Files.writeString(CASSANDRA_CONF, "datastax-java-driver {\n basic.contact-points = [\"127.0.0.1:" + port
				+ "\"]\n basic.load-balancing-policy.local-datacenter = datacenter1\n basic.request.timeout = 10 seconds\n}\n");
		try (CqlSession session = CassandraWorker.getCassandraSession()) {
			session.execute("create keyspace fs with replication = {'class':'SimpleStrategy','replication_factor':1}");
			session.execute("create table fs.customers (customer text primary key, segment text, age double)");
			session.execute("insert into fs.customers (customer, segment, age) values ('C1', 'loyal', 70.0)");
			session.execute("insert into fs.customers (customer, segment, age) values ('C2', 'new', 20.0)");
		}
		h2 = DriverManager.getConnection(H2_URL);
		try (Statement statement = h2.createStatement()) {
			statement.execute("create table customers (customer bigint primary key, segment varchar, age double)");
			statement.execute("insert into customers values (1001, 'loyal', 70.0), (1002, 'new', 20.0)");
		}
		settings = Files.readAllBytes(SETTINGS);
		Files.writeString(SETTINGS, new String(settings) + "\npresto.url=" + H2_URL + "\n");

		try (MongoClient mongoClient = MongoClients.create(System.getenv("MONGO_CONNECT"))) {
			for (String offer : new String[] {"offer_a", "offer_b", "offer_c"}) {
				mongoClient.getDatabase("fs_data").getCollection("offers").insertOne(new Document("offer_name", offer).append("price", 1.0));
			}
		}
		campaign("fs_cassandra", "{\"database\":\"cassandra\",\"db\":\"fs\",\"table\":\"fs.customers\",\"lookup\":{\"key\":\"customer\",\"value\":\"C0\"}}");
		campaign("fs_presto", "{\"database\":\"presto\",\"db\":\"fs\",\"table\":\"customers\",\"lookup\":{\"key\":\"customer\",\"value\":1000}}");
		productMaster = new ProductMaster();
	}

	private static void campaign(String id, String lookup) throws Exception {
		Files.writeString(Path.of("ecosystem-" + id + ".properties"), String.join("\n",
				"predictor.name=" + id,
				"mongo.connect=" + System.getenv("MONGO_CONNECT"),
				"logging.database=logging",
				"mojo.key=glm_offers",
				"user.generated.models=src/test/resources/models/",
				"predictor.param.lookup=" + lookup,
				"predictor.param.lookup.features=segment,age",
				"predictor.offer.matrix={\"database\":\"mongodb\",\"db\":\"fs_data\",\"table\":\"offers\"}"));
	}

	@AfterAll
	static void tearDown() throws Exception {
		Files.write(SETTINGS, settings);
		Files.deleteIfExists(CASSANDRA_CONF);
		Files.deleteIfExists(Path.of("ecosystem-fs_cassandra.properties"));
		Files.deleteIfExists(Path.of("ecosystem-fs_presto.properties"));
		h2.close();
	}

	private static String topOffer(String campaign, String customer) {
		JSONObject result = new JSONObject(productMaster.invoke(null, new JSONObject().put("campaign", campaign).put("customer", customer)
				.put("channel", "app").put("numberoffers", 2).toString()));
		return result.getJSONArray("final_result").getJSONObject(0).getJSONObject("result").getString("offer_name");
	}

	@Test
	void cassandraLookupScoresEachCustomerFromItsRow() {
		assertEquals("offer_b", topOffer("fs_cassandra", "C1"));
		assertEquals("offer_a", topOffer("fs_cassandra", "C2"));
	}

	@Test
	void prestoUrlLookupScoresEachCustomerFromItsRow() {
		assertEquals("offer_b", topOffer("fs_presto", "1001"));
		assertEquals("offer_a", topOffer("fs_presto", "1002"));
	}
}
