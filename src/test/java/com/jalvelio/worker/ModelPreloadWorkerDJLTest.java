package com.jalvelio.worker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.MongoTestServer;
import com.jalvelio.runtime.ProductMaster;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A campaign whose mojo.key is pytorch:TEXT_CLASSIFICATION:textclass.zip ranks the offers by the
 * class probabilities of the model. src/test/resources/models/textclass.zip was written by a short
 * Python script (no torch): model.pt is a TorchScript zip archive of a module with no parameters
 * (code/__torch__.py, data.pkl pickling __torch__.TextClassifier with training=False, an empty
 * constants.pkl tuple, version 3) whose forward(input_ids, attention_mask) sums the rows of a constant
 * weight torch.tensor over the unmasked token ids into the logits of offer_a, offer_b, offer_c:
 * [UNK] 0 0 0, loyal 0 2 1, new 2 0 1. Beside it are the HuggingFace tokenizer.json (Lowercase,
 * Whitespace, WordLevel vocabulary [UNK], loyal, new) and config.json with that id2label.
 */
class ModelPreloadWorkerDJLTest {

	@Test
	void pytorchCampaignRanksOffersByClassProbabilities() throws Exception {
		MongoTestServer.start();
		Path properties = Path.of("ecosystem-djl_offers.properties");
		try (MongoClient mongoClient = MongoClients.create(System.getenv("MONGO_CONNECT"))) {
			MongoDatabase data = mongoClient.getDatabase("djl_data");
			data.getCollection("customers").insertMany(List.of(
					new Document("customer", "C1").append("segment", "loyal").append("age", 70.0),
					new Document("customer", "C2").append("segment", "new").append("age", 20.0)));
			for (String offer : new String[] {"offer_a", "offer_b", "offer_c"}) {
				data.getCollection("offers").insertOne(new Document("offer_name", offer).append("price", 1.0));
			}
			Files.writeString(properties, String.join("\n",
					"predictor.name=djl_offers",
					"mongo.connect=" + System.getenv("MONGO_CONNECT"),
					"logging.database=logging",
					"mojo.key=pytorch:TEXT_CLASSIFICATION:textclass.zip",
					"user.generated.models=src/test/resources/models/",
					"predictor.param.lookup={\"database\":\"mongodb\",\"db\":\"djl_data\",\"table\":\"customers\",\"lookup\":{\"key\":\"customer\",\"value\":\"C1\"}}",
					"predictor.param.lookup.features=segment,age",
					"predictor.offer.matrix={\"database\":\"mongodb\",\"db\":\"djl_data\",\"table\":\"offers\"}"));
			ProductMaster productMaster = new ProductMaster();
			String[] ranked = new String[2];
			double[] best = new double[2];
			for (int c = 0; c < 2; c++) {
				JSONArray offers = new JSONObject(productMaster.invoke(null, new JSONObject().put("campaign", "djl_offers")
						.put("customer", "C" + (c + 1)).put("channel", "app").put("numberoffers", 3).toString())).getJSONArray("final_result");
				ranked[c] = "";
				for (int i = 0; i < offers.length(); i++) {
					ranked[c] += offers.getJSONObject(i).getJSONObject("result").getString("offer_name") + " ";
				}
				best[c] = offers.getJSONObject(0).getJSONObject("result").getDouble("score");
			}
			// "loyal 70.0": logits 0 2 1; "new 20.0": 2 0 1; softmax e^2 / (1 + e + e^2) = 0.6652
			assertEquals("offer_b offer_c offer_a ", ranked[0]);
			assertEquals("offer_a offer_c offer_b ", ranked[1]);
			assertEquals(0.6652, best[0], 1e-4);
			assertEquals(0.6652, best[1], 1e-4);
		} finally {
			Files.deleteIfExists(properties);
		}
	}
}
