package com.jalvelio.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.jalvelio.MongoTestServer;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The campaign jobs through ProductMaster's routes and as the MCP tools call it: a campaign from its
 * properties (its own predictor.name, logging collections and offer cache), scoring customers from
 * the MongoDB feature store with the test GLM (or a TorchScript classifier) over the offer matrix,
 * the responses to scored offers, batch scoring and the invoke errors.
 */
class ProductMasterTest {

	static final String CAMPAIGN = "product_offers";
	static final String PREDICTOR = "product_predictor";
	static final Path PROPERTIES = Path.of("ecosystem-" + CAMPAIGN + ".properties");
	static final Path PYTORCH = Path.of("ecosystem-product_pytorch.properties");

	private static MongoClient mongoClient;
	private static MongoDatabase data;
	private static MongoDatabase logging;
	private static ProductMaster productMaster;
	private static MockMvc routes;

	@BeforeAll
	static void setUp() throws Exception {
		MongoTestServer.start();
		mongoClient = MongoClients.create(System.getenv("MONGO_CONNECT"));
		data = mongoClient.getDatabase("product_data");
		logging = mongoClient.getDatabase("logging");
		data.getCollection("customers").insertMany(List.of(
				new Document("customer", "C1").append("segment", "loyal").append("age", 70.0),
				new Document("customer", "C2").append("segment", "new").append("age", 20.0),
				new Document("customer", "C3").append("segment", "loyal").append("age", 70.0)));
		for (String offer : new String[] {"offer_a", "offer_b", "offer_c"}) {
			data.getCollection("offers").insertOne(new Document("offer_name", offer).append("price", 1.0));
		}
		Files.writeString(PROPERTIES, String.join("\n",
				"predictor.name=" + PREDICTOR,
				"mongo.connect=" + System.getenv("MONGO_CONNECT"),
				"logging.database=logging",
				"logging.collection=product_log",
				"logging.collection.response=product_response",
				"predictor.offercache=600",
				"mojo.key=glm_offers",
				"user.generated.models=src/test/resources/models/",
				"predictor.param.lookup={\"database\":\"mongodb\",\"db\":\"product_data\",\"table\":\"customers\",\"lookup\":{\"key\":\"customer\",\"value\":\"C1\"}}",
				"predictor.param.lookup.features=segment,age",
				"predictor.offer.matrix={\"database\":\"mongodb\",\"db\":\"product_data\",\"table\":\"offers\"}"));
		Files.writeString(PYTORCH, Files.readString(PROPERTIES).replace("predictor.name=" + PREDICTOR, "predictor.name=product_pytorch")
				.replace("predictor.offercache=600\n", "")
				.replace("mojo.key=glm_offers", "mojo.key=pytorch:TEXT_CLASSIFICATION:textclass.zip"));
		// two campaigns whose model selectors pick the model from the customer's tier, each by its own list
		data.getCollection("tiers").insertMany(List.of(new Document("customer", "C1").append("tier", "gold"),
				new Document("customer", "ACME\\c4").append("tier", "gold")));
		data.getCollection("customers").insertOne(new Document("customer", "ACME\\c4").append("segment", "loyal").append("age", 70.0));
		for (String[] selected : new String[][] {{"product_gold_accept", "[2]"}, {"product_gold_offers", "[1]"}}) {
			Files.writeString(Path.of("ecosystem-" + selected[0] + ".properties"), Files.readString(PROPERTIES)
					.replace("predictor.name=" + PREDICTOR, "predictor.name=" + selected[0]).replace("predictor.offercache=600\n", "")
					.replace("mojo.key=glm_offers", "mojo.key=glm_offers,glm_accept")
					+ "\npredictor.selector.setup={\"database\":\"mongodb\",\"db\":\"product_data\",\"table\":\"tiers\",\"lookup\":{\"fields\":\"tier\"}}"
					+ "\npredictor.selector.model={\"gold\":" + selected[1] + "}\n");
		}
		productMaster = new ProductMaster();
		routes = MockMvcBuilders.standaloneSetup(productMaster).build();
	}

	@AfterAll
	static void tearDown() throws Exception {
		Files.deleteIfExists(PROPERTIES);
		Files.deleteIfExists(PYTORCH);
		Files.deleteIfExists(Path.of("ecosystem-product_gold_accept.properties"));
		Files.deleteIfExists(Path.of("ecosystem-product_gold_offers.properties"));
		mongoClient.close();
	}

	private static JSONObject route(RequestBuilder request) throws Exception {
		return new JSONObject(routes.perform(request).andReturn().getResponse().getContentAsString());
	}

	private static JSONObject invoke(String customer) throws Exception {
		return route(post("/invocations").content(new JSONObject().put("campaign", CAMPAIGN).put("customer", customer)
				.put("channel", "app").put("numberoffers", 2).toString()));
	}

	/** The contact logged with this uuid in the campaign's logging collection, once it is written. */
	private static Document contact(String uuid) throws Exception {
		for (int i = 0; i < 50 && logging.getCollection("product_log").countDocuments(Filters.eq("uuid", uuid)) == 0; i++) {
			Thread.sleep(100);
		}
		return logging.getCollection("product_log").find(Filters.eq("uuid", uuid)).first();
	}

	private static Document recorded(String uuid) {
		return logging.getCollection("product_response").find(Filters.eq("uuid", uuid)).first();
	}

	@Test
	void campaignFromPropertiesIsListed() {
		JSONArray campaigns = productMaster.listCampaigns().getJSONArray("campaigns");
		JSONObject campaign = null;
		String legacy = null;
		for (int i = 0; i < campaigns.length(); i++) {
			if (CAMPAIGN.equals(campaigns.getJSONObject(i).getString("campaign_id"))) {
				campaign = campaigns.getJSONObject(i);
			}
			if ("ecosystem_predictor".equals(campaigns.getJSONObject(i).getString("campaign_id"))) {
				legacy = campaigns.getJSONObject(i).getString("status");
			}
		}
		assertEquals("active", campaign.getString("status"));
		assertEquals(3, campaign.getInt("offers_loaded"));
		assertEquals("legacy", legacy);
	}

	@Test
	void routesScoreOffersLogContactsAndRecordResponsesInTheCampaignCollections() throws Exception {
		JSONObject result = invoke("C3");
		JSONArray offers = result.getJSONArray("final_result");
		assertEquals(2, offers.length());
		assertEquals("offer_b", offers.getJSONObject(0).getJSONObject("result").getString("offer_name"));
		assertEquals(0.9184, offers.getJSONObject(0).getJSONObject("result").getDouble("score"), 1e-4);
		String uuid = result.getString("uuid");
		Document contact = contact(uuid);
		assertEquals("C3", contact.get("api_params", Document.class).getString("customer"));
		// the learners find a customer's contacts by params.value
		assertEquals("C3", contact.get("params", Document.class).getString("value"));
		assertEquals(PREDICTOR, contact.getString("predictor"));
		// Within predictor.offercache the logged contact is handed back with its own uuid
		assertEquals(uuid, invoke("C3").getString("uuid"));

		JSONObject response = route(post("/response").content(new JSONObject().put("uuid", uuid)
				.put("offers_accepted", new JSONArray().put(new JSONObject().put("offer_name", "offer_b")))
				.put("channel_name", "app").toString()));
		assertEquals(uuid, response.getString("uuid"));
		assertEquals("offer_b", recorded(uuid).get("response", Document.class).getList("offers_accepted", Document.class).get(0).getString("offer_name"));

		JSONObject other = route(get("/offerRecommendations").param("campaign", CAMPAIGN).param("customer", "C2").param("channel", "app"));
		assertEquals("offer_a", other.getJSONArray("final_result").getJSONObject(0).getJSONObject("result").getString("offer_name"));
		assertEquals(other.getString("uuid"), route(put("/offerRecommendations").param("document", other.toString())).getString("uuid"));
		assertNotNull(recorded(other.getString("uuid")));
	}

	/**
	 * A pytorch:TEXT_CLASSIFICATION campaign ranks the offers by the model's class probabilities.
	 * src/test/resources/models/textclass.zip was written by a short Python script (no torch):
	 * model.pt is a TorchScript zip archive (code/__torch__.py, data.pkl pickling a
	 * __torch__.TextClassifier with training False, an empty constants.pkl tuple, version 3) of a
	 * module with no parameters whose forward(input_ids, attention_mask) sums the rows of a constant
	 * torch.tensor over the unmasked token ids into the logits of offer_a, offer_b, offer_c: [UNK]
	 * 0 0 0, loyal 0 2 1, new 2 0 1. Beside it are the HuggingFace tokenizer.json (Lowercase,
	 * Whitespace, WordLevel vocabulary [UNK] loyal new) and config.json with that id2label.
	 */
	@Test
	void pytorchCampaignRanksOffersByClassProbabilities() {
		for (String[] expected : new String[][] {{"C1", "offer_b offer_c offer_a"}, {"C2", "offer_a offer_c offer_b"}}) {
			JSONArray offers = new JSONObject(productMaster.invoke(null, new JSONObject().put("campaign", "product_pytorch")
					.put("customer", expected[0]).put("channel", "app").put("numberoffers", 3).toString())).getJSONArray("final_result");
			StringJoiner ranked = new StringJoiner(" ");
			for (int i = 0; i < offers.length(); i++) {
				ranked.add(offers.getJSONObject(i).getJSONObject("result").getString("offer_name"));
			}
			assertEquals(expected[1], ranked.toString());
			// "loyal 70.0" has the logits 0 2 1, "new 20.0" 2 0 1: softmax e^2 / (1 + e + e^2)
			assertEquals(0.6652, offers.getJSONObject(0).getJSONObject("result").getDouble("score"), 1e-4);
		}
	}

	@Test
	void modelSelectorOfEachCampaignPicksItsModel() {
		// a gold customer gets glm_accept (offer_a first) in one campaign and glm_offers (offer_b first) in the other
		for (String[] expected : new String[][] {{"product_gold_accept", "offer_a"}, {"product_gold_offers", "offer_b"}}) {
			for (String customer : new String[] {"C1", "ACME\\c4"}) {
				JSONArray offers = new JSONObject(productMaster.invoke(null, new JSONObject().put("campaign", expected[0]).put("customer", customer)
						.put("channel", "app").put("numberoffers", 3).toString())).getJSONArray("final_result");
				assertEquals(expected[1], offers.getJSONObject(0).getJSONObject("result").getString("offer_name"), expected[0] + " " + customer);
			}
		}
	}

	@Test
	void batchScoresEveryCustomer() {
		data.getCollection("batch_in").insertMany(List.of(new Document("customer", "C1"), new Document("customer", "C2")));
		JSONObject batch = new JSONObject().put("contextual_variables", new JSONObject()).put("batch_settings", new JSONObject()
				.put("database", "product_data").put("collection", "batch_in").put("find", "{}").put("database_out", "product_data")
				.put("collection_out", "batch_out").put("campaign", CAMPAIGN).put("userid", "batch").put("threads", 1));
		JSONObject info = new JSONObject(productMaster.processBatch(null, batch.toString()));
		assertEquals(2, info.getInt("totalSize"));
		assertEquals("offer_b", data.getCollection("batch_out").find(Filters.eq("customer", "C1")).first().getString("offer_0"));
		assertEquals("offer_a", data.getCollection("batch_out").find(Filters.eq("customer", "C2")).first().getString("offer_0"));
		// eight threads still score every customer in the one pass; contextual variables may sit in the batch settings
		batch.getJSONObject("batch_settings").put("threads", 8).put("collection_out", "batch_out_8").put("contextual_variables", batch.remove("contextual_variables"));
		productMaster.processBatch(null, batch.toString());
		assertEquals(2, data.getCollection("batch_out_8").countDocuments());
	}

	@Test
	void invokeAnswersUnknownCampaignAndMissingFieldWithError() {
		JSONObject unknown = new JSONObject(productMaster.invoke(null, "{\"campaign\":\"nope\",\"customer\":\"C1\",\"channel\":\"app\",\"debug\":true}"));
		assertEquals("ProductMaster:getOfferRecommendations:E001: Campaign not found: nope", unknown.getString("ErrorMessage"));
		assertTrue(unknown.getJSONObject("debug").has("explanations"));
		JSONObject missing = new JSONObject(productMaster.invoke(null, "{\"campaign\":\"" + CAMPAIGN + "\",\"customer\":\"C1\"}"));
		assertTrue(missing.getString("ErrorMessage").contains("no 'channel' provided"));
	}
}
