package com.jalvelio.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.MongoTestServer;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An invoke on a campaign whose mojo.key names the GLM MOJO of src/test/resources/models: the
 * customer's features from the feature store are scored and the offers ranked by the model.
 */
class MojoCampaignInvokeTest {

	static final String CAMPAIGN = "h9_mojo_offers";
	static ProductMaster productMaster;

	@BeforeAll
	static void setUp() {
		MongoTestServer.start();
		try (MongoClient client = MongoClients.create(System.getenv("MONGO_CONNECT"))) {
			MongoDatabase db = client.getDatabase(CAMPAIGN);
			db.getCollection("customers").insertMany(List.of(
					new Document("customer", "c1").append("segment", "new").append("age", 20.0),
					new Document("customer", "c2").append("segment", "loyal").append("age", 70.0)));
			db.getCollection("offers").insertMany(List.of(new Document("offer_name", "offer_a"),
					new Document("offer_name", "offer_b"), new Document("offer_name", "offer_c")));
		}
		productMaster = new ProductMaster();
		String models = Paths.get("src/test/resources/models").toAbsolutePath() + "/";
		JSONObject status = productMaster.createCampaign(CAMPAIGN, String.join("\n",
				"mongo.connect=" + System.getenv("MONGO_CONNECT"),
				"predictor.name=" + CAMPAIGN,
				"user.generated.models=" + models,
				"mojo.key=glm_offers",
				"predictor.epsilon=0",
				"predictor.param.lookup={\"database\":\"mongodb\",\"db\":\"" + CAMPAIGN + "\",\"table\":\"customers\",\"lookup\":{\"key\":\"customer\",\"value\":\"c\"}}",
				"predictor.offer.matrix={\"database\":\"mongodb\",\"db\":\"" + CAMPAIGN + "\",\"table\":\"offers\"}",
				"logging.database=" + CAMPAIGN));
		assertEquals(1, status.getInt("models_loaded"));
	}

	@AfterAll
	static void tearDown() {
		productMaster.deleteCampaign(CAMPAIGN);
	}

	/** The offers of final_result, best first. */
	static JSONArray invoke(String customer) {
		JSONObject result = new JSONObject(productMaster.invoke(Map.of(), new JSONObject().put("campaign", CAMPAIGN)
				.put("customer", customer).put("channel", "app").put("numberoffers", 3).toString()));
		JSONArray offers = new JSONArray();
		for (Object ranked : result.getJSONArray("final_result"))
			offers.put(((JSONObject) ranked).getJSONObject("result"));
		return offers;
	}

	@Test
	void invokeRanksOffersByTheModelScores() {
		// new, 20 years: logits 1, -1, 0
		JSONArray young = invoke("c1");
		assertEquals(List.of("offer_a", "offer_c", "offer_b"), List.of(young.getJSONObject(0).getString("offer"),
				young.getJSONObject(1).getString("offer"), young.getJSONObject(2).getString("offer")));
		assertEquals(0.6652, young.getJSONObject(0).getDouble("score"), 1e-4);
		// loyal, 70 years: logits -2.5, 2.5, 0
		JSONArray old = invoke("c2");
		assertEquals("offer_b", old.getJSONObject(0).getString("offer"));
		assertEquals(0.9184, old.getJSONObject(0).getDouble("score"), 1e-4);
	}
}
