package com.jalvelio.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.MongoTestServer;
import com.jalvelio.data.cassandra.CassandraWorker;
import com.jalvelio.stubs.CassandraStandIn;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Campaigns that read Cassandra (the stand-in server, through cassandra.conf) and a JDBC database
 * through presto.url (H2 in memory): the feature-store lookups score each customer from its own
 * row, and the post-score plugins that query Cassandra rank the offers of its tables.
 */
class FeatureStoreLookupTest {

	/**
	 * A relative path in the working directory; written in setUp before the first Cassandra
	 * session opens and deleted in tearDown.
	 */
	static final Path CASSANDRA_CONF = Path.of("cassandra.conf");
	/**
	 * The shared settings file, changed for this run and written back in tearDown.
	 */
	static final Path SETTINGS = Path.of("ecosystem.properties");
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive for the life of the JVM even when no
	 * connection is open, and DATABASE_TO_LOWER stores unquoted names in lower case.
	 */
	static final String H2_URL = "jdbc:h2:mem:feature_store;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
	/**
	 * Used by five of the campaigns: keyed on customer in fs.customers, with C0 as the configured
	 * value.
	 */
	static final String CASSANDRA_LOOKUP = "{\"database\":\"cassandra\",\"db\":\"fs\",\"table\":\"fs.customers\",\"lookup\":{\"key\":\"customer\",\"value\":\"C0\"}}";
	/**
	 * Ids of every campaign file setUp writes, so that tearDown can delete each one.
	 */
	static final String[] CAMPAIGNS = {"fs_cassandra", "fs_presto", "fs_connectu", "fs_gifts_free", "fs_gifts_purchased", "fs_selector"};

	/**
	 * Original bytes of ecosystem.properties.
	 */
	private static byte[] settings;
	/**
	 * Kept open for the whole run and closed in tearDown.
	 */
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
			// Statements are split on a semicolon followed by a newline, so each statement in the
			// file must end that way.
			for (String cql : Files.readString(Path.of("src/test/resources/cassandra/stores.cql")).split(";\n")) {
				session.execute(cql);
			}
		}
		h2 = DriverManager.getConnection(H2_URL);
		try (Statement statement = h2.createStatement()) {
			// Two customers, 1001 loyal aged 70 and 1002 new aged 20, which the presto campaign
			// asks for by id.
			statement.execute("create table customers (customer bigint primary key, segment varchar, age double)");
			statement.execute("insert into customers values (1001, 'loyal', 70.0), (1002, 'new', 20.0)");
		}
		// Saved before presto.url is appended so that tearDown can write the file back as it was.
		settings = Files.readAllBytes(SETTINGS);
		Files.writeString(SETTINGS, new String(settings) + "\npresto.url=" + H2_URL + "\n");

		// A separate client, closed once the offer data is stored.
		try (MongoClient mongoClient = MongoClients.create(System.getenv("MONGO_CONNECT"))) {
			MongoDatabase data = mongoClient.getDatabase("fs_data");
			// All three offers have the same price of 1.0.
			for (String offer : new String[] {"offer_a", "offer_b", "offer_c"}) {
				data.getCollection("offers").insertOne(new Document("offer_name", offer).append("price", 1.0));
			}
			// ConnectU offers priced 10, 40 and 25.
			for (Object[] offer : new Object[][] {{"CU1", 10.0}, {"CU2", 40.0}, {"CU3", 25.0}}) {
				data.getCollection("connectu_offers").insertOne(connectUOffer((String) offer[0], (double) offer[1]));
			}
			for (String gift : new String[] {"GFT_001", "GFT_002", "GFT_003"}) {
				data.getCollection("gifts").insertOne(new Document("id", gift).append("description", gift).append("static_offers", 1)
						.append("prepaid_yn", "y").append("contract_yn", "n").append("hybrid_yn", "n"));
			}
		}
		// Ends the offer matrix JSON after the collection name without a key field.
		campaign("fs_cassandra", "glm_offers", CASSANDRA_LOOKUP, "segment,age", "offers\"}");
		// The presto lookup reads the customers table, with the number 1000 as its configured
		// value.
		campaign("fs_presto", "glm_offers", "{\"database\":\"presto\",\"db\":\"fs\",\"table\":\"customers\",\"lookup\":{\"key\":\"customer\",\"value\":1000}}",
				"segment,age", "offers\"}");
		campaign("fs_connectu", "glm_accept", CASSANDRA_LOOKUP, "segment,age,payment_method_code,daily_voice_usage_avg,daily_data_usage_avg,customer_segment,"
				+ "stretch_factor,vodabuck_burn_factor,price_adjustment_factor,dmuc_prov_nm,dmuc_town_nm,dmuc_suburb_nm", "connectu_offers\",\"key\":\"offer_treatment_code\"}",
				"plugin.postscore=com.jalvelio.plugin.customer.PostScoreConnectU");
		// Three static Cassandra corpora, each a table in fs keyed by its own column, shared by
		// both gift campaigns.
		String corpora = "predictor.corpora=[" + corpus("defaults", "gift_defaults", "name") + "," + corpus("cycle_dates", "cycle_dates", "cycle")
				+ "," + corpus("gift_weight", "gift_weight", "cg_uid") + "]";
		campaign("fs_gifts_free", "glm_offers", CASSANDRA_LOOKUP, "segment,age,payment_method_code,gifts_free", "gifts\",\"key\":\"id\"}",
				"plugin.postscore=com.jalvelio.plugin.customer.PostScoreGiftsFree", corpora);
		campaign("fs_gifts_purchased", "glm_offers", CASSANDRA_LOOKUP, "segment,age,payment_method_code,cg_uid", "gifts\",\"key\":\"id\"}",
				"plugin.postscore=com.jalvelio.plugin.customer.PostScoreGiftsPurchased", corpora);
		// Two model keys, a selector lookup that reads the tier field of fs.tiers, and a selector
		// model given only for gold.
		campaign("fs_selector", "glm_offers,glm_accept", CASSANDRA_LOOKUP, "segment,age", "offers\"}",
				"predictor.selector.setup={\"database\":\"cassandra\",\"db\":\"fs\",\"table\":\"fs.tiers\",\"lookup\":{\"fields\":\"tier\"}}",
				"predictor.selector.model={\"gold\":[2]}");
		// Created after all the settings and campaign files are written.
		productMaster = new ProductMaster();
	}

	/** An offer that every ConnectU rule admits for a prepaid app customer; its value is its price. */
	private static Document connectUOffer(String code, double price) {
		// Each offer is its own family, since offer_family_cd repeats the code, and the window,
		// channel flags and zero bundle allocations are the same for all three.
		Document offer = new Document("offer_treatment_code", code).append("offer_family_cd", code).append("price", price)
				.append("bundle_portfolio_price", 0.0).append("static_offers", 1).append("alpha", 0.0).append("beta", 1.0)
				.append("offer_weight", 1.0).append("cop_car", "x").append("cop_car_divider", 1.0).append("cop_car_multiplier", 1.0)
				.append("offer_switch_flag", 1).append("effective_start_date", "2020-01-01").append("effective_end_date", "2099-12-31")
				.append("offer_type", "data").append("duration_category", "week").append("validity_unit", 7);
		for (String allocation : new String[] {"mb", "mins", "sms", "airtime"}) {
			offer.append("bundle_allocation_" + allocation, 0);
		}
		for (String flag : new String[] {"prepaid_yn", "app_yn", "ussd_yn"}) {
			offer.append(flag, "y");
		}
		for (String flag : new String[] {"contract_yn", "hybrid_yn", "flexzerod_yn"}) {
			offer.append(flag, "n");
		}
		return offer;
	}

	/**
	 * Static corpus entry in the JSON form that predictor.corpora lists; the table name is
	 * qualified with the fs keyspace.
	 */
	private static String corpus(String name, String table, String key) {
		return new JSONObject().put("type", "static").put("name", name).put("database", "cassandra").put("db", "fs")
				.put("table", "fs." + table).put("key", key).toString();
	}

	/**
	 * Writes ecosystem-<id>.properties one setting per line; offers supplies the rest of the offer
	 * matrix JSON after the collection name, either just its closing quote and brace or a key
	 * field first, and lines adds settings for this campaign only.
	 */
	private static void campaign(String id, String model, String lookup, String features, String offers, String... lines) throws Exception {
		Files.writeString(Path.of("ecosystem-" + id + ".properties"), String.join("\n",
				"predictor.name=" + id,
				"mongo.connect=" + System.getenv("MONGO_CONNECT"),
				"logging.database=logging",
				"mojo.key=" + model,
				"user.generated.models=src/test/resources/models/",
				"predictor.param.lookup=" + lookup,
				"predictor.param.lookup.features=" + features,
				"predictor.offer.matrix={\"database\":\"mongodb\",\"db\":\"fs_data\",\"table\":\"" + offers,
				String.join("\n", lines)));
	}

	@AfterAll
	static void tearDown() throws Exception {
		// Writes the settings file back byte for byte.
		Files.write(SETTINGS, settings);
		Files.deleteIfExists(CASSANDRA_CONF);
		for (String id : CAMPAIGNS) {
			Files.deleteIfExists(Path.of("ecosystem-" + id + ".properties"));
		}
		h2.close();
	}

	/**
	 * Sends campaign, customer, the app channel and three offers as JSON text to invoke and
	 * returns the offer_name of each final_result entry in order. The request is changed in place,
	 * so a caller that reuses it keeps the fields of the last call.
	 */
	private static List<String> offers(String campaign, String customer, JSONObject request) {
		JSONArray ranked = new JSONObject(productMaster.invoke(null, request.put("campaign", campaign).put("customer", customer)
				.put("channel", "app").put("numberoffers", 3).toString())).getJSONArray("final_result");
		List<String> offers = new ArrayList<>();
		for (int i = 0; i < ranked.length(); i++) {
			offers.add(ranked.getJSONObject(i).getJSONObject("result").getString("offer_name"));
		}
		return offers;
	}

	@Test
	void cassandraLookupScoresEachCustomerFromItsRow() {
		// C1 and C2 get different top offers from the same campaign, so each is scored from its
		// own row.
		assertEquals("offer_b", offers("fs_cassandra", "C1", new JSONObject()).get(0));
		assertEquals("offer_a", offers("fs_cassandra", "C2", new JSONObject()).get(0));
	}

	@Test
	void cassandraModelSelectorPicksTheModelOfTheCustomersTier() {
		// gold selects glm_accept, which puts offer_a first where glm_offers ranks offer_b first for loyal customers
		assertEquals("offer_a", offers("fs_selector", "O'Neil", new JSONObject()).get(0));
	}

	@Test
	void prestoUrlLookupScoresEachCustomerFromItsRow() {
		// Reaches H2 through presto.url; 1001 (loyal, 70) gets offer_b and 1002 (new, 20) gets
		// offer_a.
		assertEquals("offer_b", offers("fs_presto", "1001", new JSONObject()).get(0));
		assertEquals("offer_a", offers("fs_presto", "1002", new JSONObject()).get(0));
	}

	@Test
	void connectURanksTheOffersOfItsCellFromTheOfferFile() {
		// the cell gives the suburb and town rows; CU2 asks for age > 30; value price times the take-up model's score
		JSONObject request = new JSONObject().put("params", "{\"cell_id\":5000000001,\"vodabucks_balance\":100,\"airtime_balance\":50}");
		// C1's order follows price: CU2 40, CU3 25, CU1 10; C2 gets no CU2.
		assertEquals(List.of("CU2", "CU3", "CU1"), offers("fs_connectu", "C1", request));
		assertEquals(List.of("CU3", "CU1"), offers("fs_connectu", "C2", request));
		// a cell without a reference row takes the location of the customer's profile
		request.put("params", "{\"cell_id\":5000000002,\"vodabucks_balance\":100,\"airtime_balance\":50}");
		assertEquals(List.of("CU2", "CU3", "CU1"), offers("fs_connectu", "C1", request));
	}

	@Test
	void giftPluginsDrawTheGiftOfTheCustomerRow() {
		// GiftsFree takes gifts_free of the row, GiftsPurchased draws from the gift_weight row of cg_uid
		JSONObject request = new JSONObject().put("params", "{\"opt_in_status\":1}");
		// subcampaign stays on the shared request, so the C2 call below also runs as ShakeFree.
		assertEquals(List.of("GFT_001"), offers("fs_gifts_free", "C1", request.put("subcampaign", "ShakeFree")));
		assertEquals(List.of("GFT_002"), offers("fs_gifts_free", "C2", request));
		// Switching subcampaign to ShakeMega carries into the C2 call that follows.
		assertEquals(List.of("GFT_003"), offers("fs_gifts_purchased", "C1", request.put("subcampaign", "ShakeMega")));
		assertEquals(List.of("GFT_001"), offers("fs_gifts_purchased", "C2", request));
	}

	@Test
	void giftPluginsDrawTheDefaultGiftForARowWithoutGiftColumns() {
		// C3's row leaves gifts_free and cg_uid unset: the prepaid defaults CG_DP01 and PG_DP01 are drawn
		JSONObject request = new JSONObject().put("params", "{\"opt_in_status\":1}");
		// The request from the test before is not reused; this one starts with only opt_in_status
		// before subcampaign is added.
		assertEquals(List.of("GFT_002"), offers("fs_gifts_free", "C3", request.put("subcampaign", "ShakeFree")));
		assertEquals(List.of("GFT_003"), offers("fs_gifts_purchased", "C3", request.put("subcampaign", "ShakeMega")));
	}
}
