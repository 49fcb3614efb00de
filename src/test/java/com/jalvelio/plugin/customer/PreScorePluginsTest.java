/*
 * Sets up two campaigns over a shared MongoDB database, one ranking offers by two-tower embeddings
 * through its pre-score and post-score plugins and one inserting a document before scoring, then
 * invokes them through ProductMaster. The embedding and offer collections are filled once in
 * setUp, and both campaigns are removed in tearDown. One test calls PrePredictTwoTower directly to
 * check the fallback to a default customer's embedding with context features fused in.
 */
package com.jalvelio.plugin.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.MongoTestServer;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.utils.GlobalSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The pre-score plugins a campaign's plugin.prescore names: two-tower embeddings from MongoDB
 * ranking the offers (with PostScoreTwoTower), and the document insert.
 */
class PreScorePluginsTest {

	static final String DB = "plugins_prescore";
	static final String TWO_TOWER = "plugins_twotower";
	static final String INSERT = "plugins_insert";

	private static MongoClient mongoClient;
	private static ProductMaster productMaster;

	@BeforeAll
	static void setUp() {
		MongoTestServer.start();
		// The test server's connection string comes from MONGO_CONNECT, the same one the campaign
		// properties point at.
		mongoClient = MongoClients.create(System.getenv("MONGO_CONNECT"));
		MongoDatabase db = mongoClient.getDatabase(DB);
		// Embeddings are three-dimensional and tagged with run r1, the run id the campaigns are
		// configured to read.
		db.getCollection("two_tower_user_embeddings").insertMany(List.of(
				new Document("customer_id", "C1").append("run_id", "r1").append("embedding", List.of(1.0, 0.0, 0.0)),
				new Document("customer_id", "DEF").append("run_id", "r1").append("embedding", List.of(0.0, 1.0, 0.0))));
		db.getCollection("two_tower_item_embeddings").insertMany(List.of(
				new Document("offer", "A").append("run_id", "r1").append("embedding", List.of(1.0, 0.1, 0.0)),
				new Document("offer", "B").append("run_id", "r1").append("embedding", List.of(0.0, 1.0, 0.0)),
				new Document("offer", "C").append("run_id", "r1").append("embedding", List.of(0.6, 0.6, 0.0))));
		// Offers are inserted as B, C, A so the expected ranking cannot come from insertion order.
		for (String offer : new String[] {"B", "C", "A"}) {
			db.getCollection("offers").insertOne(new Document("offer", offer).append("offer_name", offer));
		}
		productMaster = new ProductMaster();
		String common = "mongo.connect=" + System.getenv("MONGO_CONNECT") + "\npredictor.epsilon=0\nlogging.database=" + DB
				+ "\npredictor.offer.matrix={\"database\":\"mongodb\",\"db\":\"" + DB + "\",\"table\":\"offers\"}\n";
		productMaster.createCampaign(TWO_TOWER, common + twoTowerProperties() + String.join("\n",
				"predictor.name=" + TWO_TOWER,
				"predictor.model.type=similarity",
				"plugin.prescore=com.jalvelio.plugin.customer.PrePredictTwoTower",
				"plugin.postscore=com.jalvelio.plugin.customer.PostScoreTwoTower",
				"predictor.param.lookup={\"database\":\"mongodb\",\"db\":\"" + DB + "\",\"table\":\"customers\",\"lookup\":{\"key\":\"customer_id\",\"value\":\"x\"}}"));
		productMaster.createCampaign(INSERT, common + "predictor.name=" + INSERT
				+ "\nplugin.prescore=com.jalvelio.plugin.customer.PreScoreInsert\n");
	}

	@AfterAll
	static void tearDown() {
		productMaster.deleteCampaign(TWO_TOWER);
		productMaster.deleteCampaign(INSERT);
		mongoClient.close();
	}

	private static String twoTowerProperties() {
		return "predictor.twotower.run.id=r1\npredictor.twotower.embedding.db=" + DB + "\n";
	}

	/**
	 * The inbound params travel as a JSON string inside the request, not as a nested object.
	 */
	private static JSONObject invoke(String campaign, String customer, JSONObject inParams) {
		return new JSONObject(productMaster.invoke(Map.of(), new JSONObject().put("campaign", campaign).put("customer", customer)
				.put("channel", "app").put("numberoffers", 3).put("params", inParams.toString()).toString()));
	}

	@Test
	void twoTowerEmbeddingsRankTheOffers() {
		JSONArray ranked = invoke(TWO_TOWER, "C1", new JSONObject()).getJSONArray("final_result");
		assertEquals(3, ranked.length());
		// C1's embedding is (1,0,0): against A (1,0.1,0) the dot product is 1.0, against C
		// (0.6,0.6,0) it is 0.6 and against B (0,1,0) it is 0, giving A, C, B.
		assertEquals("A", ranked.getJSONObject(0).getJSONObject("result").getString("offer"));
		assertEquals("C", ranked.getJSONObject(1).getJSONObject("result").getString("offer"));
		assertEquals("B", ranked.getJSONObject(2).getJSONObject("result").getString("offer"));
	}

	@Test
	void unknownCustomerTakesTheDefaultEmbeddingFusedWithContext() throws Exception {
		JSONObject params = new JSONObject().put("customer", "NOBODY").put("in_params", new JSONObject().put("hour", 14).put("channel", "app"));
		// The settings are built here rather than read from a campaign, naming DEF as the default
		// lookup and hour and channel as context features.
		params.put("_campaignSettings", new GlobalSettings(twoTowerProperties()
				+ "predictor.param.lookup.default={\"customer_id\":\"DEF\"}\npredictor.twotower.context.features=hour,channel\n", true));

		PrePredictTwoTower.getPrePredict(mongoClient, params, null);

		assertTrue(params.getBoolean("default_lookup"));
		assertEquals(3, params.getJSONArray("context_embedding").length());
		// DEF's embedding is (0,1,0), so a second component that is no longer 1.0 shows the
		// context changed it.
		assertNotEquals(1.0, params.getJSONArray("user_embedding").getDouble(1), 1e-6, "context fused into the default customer's embedding");
	}

	@Test
	void insertWritesTheDocumentOrReportsWhatIsMissing() throws Exception {
		JSONObject in = new JSONObject().put("database", DB).put("collection", "inserted")
				.put("insert_type", "sync").put("document", new JSONObject().put("customer", "C9"));
		invoke(INSERT, "C9", in);
		// A sync insert through a full invoke leaves the document in the named collection.
		assertEquals(1, mongoClient.getDatabase(DB).getCollection("inserted").countDocuments(new Document("customer", "C9")));

		in.remove("collection");
		// Without a collection the plugin is expected to report insert_success false rather than
		// throw.
		JSONObject params = PreScoreInsert.getPrePredict(mongoClient, new JSONObject().put("in_params", in), null);
		assertFalse(params.getBoolean("insert_success"));
	}
}
