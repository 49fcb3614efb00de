package com.jalvelio.plugin.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.MongoTestServer;
import com.jalvelio.runtime.ProductMaster;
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
 * The parameterised post-score plugins on a Thompson-sampling recommender: the options store ranked
 * by arm reward, the offers of the offer matrix, and the output parameters, all in MongoDB.
 */
class PostScoreParameterisedTest {

	static final String DB = "h8_parameterised";
	static final String REWARDS = "h8_rewards";
	static final String INTERACTION = "h8_interaction";

	private static ProductMaster productMaster;

	@BeforeAll
	static void setUp() {
		MongoTestServer.start();
		try (MongoClient mongoClient = MongoClients.create(System.getenv("MONGO_CONNECT"))) {
			MongoDatabase db = mongoClient.getDatabase(DB);
			db.getCollection("customers").insertOne(new Document("customer", "C1")
					.append("daily_voice_usage_avg", 5.0).append("daily_data_usage_avg", 100.0));
			Document recommender = new Document("uuid", "de1")
					.append("randomisation", new Document("approach", "binaryThompson"))
					.append("contextual_variables", new Document("tracking_key", "").append("offer_key", "offer")
							.append("contextual_variable_one_name", "").append("contextual_variable_two_name", ""));
			db.getCollection("dynamic_engagement").insertOne(recommender);
			mongoClient.getDatabase("ecosystem_meta").getCollection("dynamic_engagement").insertOne(new Document(recommender));
			// Beta(alpha, beta) samples close to 0.9, 0.5 and 0.1: the options rank A, B, C by arm reward
			Object[][] offers = {{"A", 900.0, 100.0, 10.0, 2.0}, {"B", 500.0, 500.0, 30.0, 1.0}, {"C", 100.0, 900.0, 20.0, 19.0}};
			for (Object[] offer : offers) {
				db.getCollection("options").insertOne(new Document("uuid", "de1").append("optionKey", offer[0])
						.append("contextual_variable_one", "").append("contextual_variable_two", "")
						.append("alpha", offer[1]).append("beta", offer[2]).append("arm_reward", 0.1));
				db.getCollection("offers").insertOne(new Document("offer", offer[0]).append("price", offer[3]).append("cost", offer[4]));
			}
			db.getCollection("output_parameters").insertMany(List.of(
					new Document("source", "scoring_parameters").append("value", "offer"),
					new Document("source", "scoring_parameters").append("value", "arm_reward"),
					new Document("source", "business_logic_results").append("value", "modified_offer_score")));
		}
		productMaster = new ProductMaster();
		for (String campaign : new String[] {REWARDS, INTERACTION}) {
			productMaster.createCampaign(campaign, String.join("\n",
					"mongo.connect=" + System.getenv("MONGO_CONNECT"),
					"predictor.name=" + campaign,
					"predictor.epsilon=0",
					"logging.database=" + DB,
					"plugin.postscore=com.jalvelio.plugin.customer.PostScore"
							+ (campaign.equals(REWARDS) ? "EcosystemRewardsParameterised" : "DynamicInteractionParameterised"),
					"predictor.param.lookup={\"database\":\"mongodb\",\"db\":\"" + DB + "\",\"table\":\"customers\",\"lookup\":{\"key\":\"customer\",\"value\":\"x\"}}",
					"predictor.offer.matrix={\"database\":\"mongodb\",\"db\":\"" + DB + "\",\"table\":\"offers\",\"key\":\"offer\"}",
					"predictor.corpora=[{\"name\":\"options\",\"type\":\"dynamic_engagement_options\",\"uuid\":\"de1\",\"database\":\"mongodb\",\"db\":\"" + DB + "\",\"table\":\"options\",\"update\":true},"
							+ "{\"name\":\"dynamic_engagement\",\"type\":\"dynamic_engagement\",\"uuid\":\"de1\",\"database\":\"mongodb\",\"db\":\"" + DB + "\",\"table\":\"dynamic_engagement\",\"update\":true},"
							+ "{\"name\":\"output_parameters\",\"type\":\"static\",\"database\":\"mongodb\",\"db\":\"" + DB + "\",\"table\":\"output_parameters\"}]"));
		}
	}

	@AfterAll
	static void tearDown() {
		productMaster.deleteCampaign(REWARDS);
		productMaster.deleteCampaign(INTERACTION);
	}

	private static String[] invoke(String campaign) {
		JSONObject result = new JSONObject(productMaster.invoke(Map.of(), new JSONObject().put("campaign", campaign).put("customer", "C1")
				.put("channel", "app").put("numberoffers", 3)
				.put("params", new JSONObject().put("aaa_eligible", "N").put("airtime_advance_limit", 0.0).toString()).toString()));
		JSONArray ranked = result.getJSONArray("final_result");
		String[] offers = new String[ranked.length()];
		for (int i = 0; i < offers.length; i++) {
			offers[i] = ranked.getJSONObject(i).getJSONObject("result").getString("offer");
		}
		return offers;
	}

	@Test
	void rewardsRankByValueAndInteractionByArmReward() {
		// value p * (price - cost): B 0.5 * 29, A 0.9 * 8, C 0.1 * 1
		assertEquals(List.of("B", "A", "C"), List.of(invoke(REWARDS)));
		assertEquals(List.of("A", "B", "C"), List.of(invoke(INTERACTION)));
	}
}
