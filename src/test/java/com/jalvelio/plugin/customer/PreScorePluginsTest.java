package com.jalvelio.plugin.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.MongoTestServer;
import com.jalvelio.algorithm.similarity.SimilarityScorer;
import com.jalvelio.utils.GlobalSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

import java.util.List;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pre-score plugins, run as the pre-predict stage runs them: getPrePredict(MongoClient, params, session).
 */
class PreScorePluginsTest {

	private static MongoClient mongoClient;

	@BeforeAll
	static void startMongo() {
		MongoTestServer.start();
		mongoClient = MongoClients.create(System.getenv("MONGO_CONNECT"));
		MongoCollection<Document> users = mongoClient.getDatabase("logging").getCollection("two_tower_user_embeddings");
		users.insertOne(new Document("customer_id", "C1").append("run_id", "r1").append("embedding", List.of(1.0, 0.0, 0.0)));
		users.insertOne(new Document("customer_id", "DEF").append("run_id", "r1").append("embedding", List.of(0.0, 1.0, 0.0)));
		MongoCollection<Document> items = mongoClient.getDatabase("logging").getCollection("two_tower_item_embeddings");
		items.insertOne(new Document("offer", "A").append("run_id", "r1").append("embedding", List.of(1.0, 0.1, 0.0)));
		items.insertOne(new Document("offer", "B").append("run_id", "r1").append("embedding", List.of(0.0, 1.0, 0.0)));
		items.insertOne(new Document("offer", "C").append("run_id", "r1").append("embedding", List.of(0.6, 0.6, 0.0)));
	}

	@AfterAll
	static void closeMongo() {
		mongoClient.close();
	}

	private static JSONObject params(String customer, String properties) throws Exception {
		JSONObject params = new JSONObject();
		params.put("uuid", "u1");
		params.put("customer", customer);
		params.put("resultcount", 3);
		params.put("_campaignSettings", new GlobalSettings("predictor.twotower.run.id=r1\n" + properties, true));
		JSONArray offerMatrix = new JSONArray();
		for (String offer : new String[] {"B", "C", "A"}) {
			offerMatrix.put(new JSONObject().put("offer", offer));
		}
		params.put("offerMatrix", offerMatrix);
		return params;
	}

	@Test
	void twoTowerEmbeddingsRankTheOffers() throws Exception {
		JSONObject params = PrePredictTwoTower.getPrePredict(mongoClient, params("C1", ""), null);

		JSONObject result = SimilarityScorer.apply(new JSONObject().put("type", "similarity"), params, "cosine");
		JSONArray ranked = result.getJSONArray("final_result");
		assertEquals(3, ranked.length());
		assertEquals("A", ranked.getJSONObject(0).getString("offer"));
		assertEquals("C", ranked.getJSONObject(1).getString("offer"));
		assertEquals("B", ranked.getJSONObject(2).getString("offer"));
	}

	@Test
	void unknownCustomerTakesTheDefaultEmbeddingFusedWithContext() throws Exception {
		JSONObject params = params("NOBODY", "predictor.param.lookup.default={\"customer_id\":\"DEF\"}\n"
				+ "predictor.twotower.context.features=hour,channel\n");
		params.put("in_params", new JSONObject().put("hour", 14).put("channel", "app"));

		PrePredictTwoTower.getPrePredict(mongoClient, params, null);

		assertTrue(params.getBoolean("default_lookup"));
		assertEquals(3, params.getJSONArray("context_embedding").length());
		JSONArray user = params.getJSONArray("user_embedding");
		assertNotEquals(1.0, user.getDouble(1), 1e-6, "context fused into the default customer's embedding");
	}

	@Test
	void insertWritesTheDocumentOrReportsWhatIsMissing() throws Exception {
		JSONObject in = new JSONObject().put("database", "logging").put("collection", "prescore_insert")
				.put("insert_type", "sync").put("document", new JSONObject().put("customer", "C9"));
		JSONObject params = PreScoreInsert.getPrePredict(mongoClient, new JSONObject().put("in_params", in), null);
		assertTrue(params.getBoolean("insert_success"));
		assertEquals(1, mongoClient.getDatabase("logging").getCollection("prescore_insert")
				.countDocuments(new Document("customer", "C9")));

		in.remove("collection");
		params = PreScoreInsert.getPrePredict(mongoClient, new JSONObject().put("in_params", in), null);
		assertFalse(params.getBoolean("insert_success"));
	}
}
