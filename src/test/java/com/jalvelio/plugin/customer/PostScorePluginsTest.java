/*
 * Drives the post-predict stage with one named post-score plugin at a time and checks the order of
 * the ranked results it returns. setUp starts the test MongoDB, seeds a binaryThompson recommender
 * with three options and a customer row, and builds a pre-predict stage whose parameter lookup
 * reads that customers collection. The params and parameterised helpers assemble the stage inputs,
 * and postPredict runs the stage and pulls one field out of each ranked result. The fields are
 * static and filled once by @BeforeAll; params needs prePredictStage and lookup to be set before
 * any test calls it.
 */
package com.jalvelio.plugin.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.MongoTestServer;
import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.runtime.continuous.RollingEcosystemRewards;
import com.jalvelio.stagepredict.postpredict.PostPredictStageOne;
import com.jalvelio.stagepredict.prepredict.PrePredictStageOne;
import com.jalvelio.stubs.GisStandIn;
import com.jalvelio.utils.GlobalSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.sun.net.httpserver.HttpServer;

import hex.genmodel.MojoModel;
import hex.genmodel.easy.EasyPredictModelWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The post-score plugins, run by the post-predict stage as plugin.postscore names them, on the
 * prediction result and parameters the campaign predictor hands the stage: the offer matrix
 * families (on the parameters of a customer the pre-predict stage looked up in the feature store),
 * and the parameterised ones on the options a Thompson-sampling recommender scored from its MongoDB
 * options store.
 */
class PostScorePluginsTest {

	/**
	 * One database holds the options store, the logging data and the customers table, so every
	 * setting below that names DB reads the rows seeded here.
	 */
	static final String DB = "plugins_parameterised";

	/**
	 * Campaign settings whose corpora name the options collection of DB and the recommender
	 * document in ecosystem_meta; parameterised passes them to RollingEcosystemRewards.
	 */
	private static GlobalSettings settings;
	private static MongoClient mongoClient;
	/**
	 * Passed again to score in parameterised; its uuid de1 is also the uuid of every options row
	 * and of the dynamic_engagement corpus.
	 */
	private static Document recommender;
	private static PrePredictStageOne prePredictStage;
	/**
	 * One-element array holding the customers collection, handed to prePredictParams as its lookup
	 * source.
	 */
	private static MongoCollection[] lookup;

	@BeforeAll
	static void setUp() throws Exception {
		// The server has to be running before the settings read MONGO_CONNECT and a client
		// connects.
		MongoTestServer.start();
		settings = new GlobalSettings("mongo.connect=" + System.getenv("MONGO_CONNECT") + "\nlogging.database=" + DB
				+ "\npredictor.corpora=[{\"type\":\"dynamic_engagement_options\",\"db\":\"" + DB + "\",\"table\":\"options\"},"
				+ "{\"type\":\"dynamic_engagement\",\"uuid\":\"de1\",\"db\":\"ecosystem_meta\",\"table\":\"dynamic_engagement\"}]\n", true);
		mongoClient = new ConnectionFactory(settings).getMongoClient();
		// The tracking key and both contextual variable names are blank and offer is the offer
		// key; the options rows below carry empty contextual_variable_one and
		// contextual_variable_two values alongside.
		recommender = new Document("uuid", "de1").append("randomisation", new Document("approach", "binaryThompson"))
				.append("contextual_variables", new Document("tracking_key", "").append("offer_key", "offer")
						.append("contextual_variable_one_name", "").append("contextual_variable_two_name", ""));
		mongoClient.getDatabase("ecosystem_meta").getCollection("dynamic_engagement").insertOne(recommender);
		// Beta(alpha, beta) samples close to 0.9, 0.5 and 0.1: the options rank A, B, C by arm reward
		for (Object[] option : new Object[][] {{"A", 900.0, 100.0}, {"B", 500.0, 500.0}, {"C", 100.0, 900.0}}) {
			// All three rows store the same arm_reward of 0.1, so they differ only in alpha and
			// beta.
			mongoClient.getDatabase(DB).getCollection("options").insertOne(new Document("uuid", "de1").append("optionKey", option[0])
					.append("contextual_variable_one", "").append("contextual_variable_two", "")
					.append("alpha", option[1]).append("beta", option[2]).append("arm_reward", 0.1));
		}
		// The lookup is keyed on customer with C0 as its configured value; the tests ask for C1,
		// which is the row stored here with segment S1.
		mongoClient.getDatabase(DB).getCollection("customers").insertOne(new Document("customer", "C1").append("segment", "S1"));
		// Separate settings for the pre-predict stage, whose predictor.param.lookup reads the
		// customers collection of DB by the customer field.
		GlobalSettings lookupSettings = new GlobalSettings("mongo.connect=" + System.getenv("MONGO_CONNECT")
				+ "\npredictor.param.lookup={\"database\":\"mongodb\",\"db\":\"" + DB + "\",\"table\":\"customers\",\"lookup\":{\"key\":\"customer\",\"value\":\"C0\"}}\n", true);
		ConnectionFactory connectionFactory = new ConnectionFactory(lookupSettings);
		prePredictStage = new PrePredictStageOne(null, mongoClient, lookupSettings, connectionFactory);
		// Opened through the same connection factory as the stage.
		lookup = new MongoCollection[] {connectionFactory.connectMongoDB(mongoClient, DB, "customers")};
	}

	/**
	 * The parameters the campaign predictor hands the post-predict stage: the options scored by the
	 * recommender (dynamicCorpora), the offer matrix by offer and the output parameters.
	 */
	private static List<String> parameterised(String plugin) throws Exception {
		// Price and cost per offer give the margins used by the rewards test: A 10 - 2 = 8, B 30 -
		// 1 = 29, C 20 - 19 = 1.
		JSONObject offers = new JSONObject();
		for (Object[] offer : new Object[][] {{"A", 10.0, 2.0}, {"B", 30.0, 1.0}, {"C", 20.0, 19.0}}) {
			offers.put((String) offer[0], new JSONObject().put("offer", offer[0]).put("price", offer[1]).put("cost", offer[2]));
		}
		JSONArray outputParameters = new JSONArray();
		// Output parameters that take offer and arm_reward from the scoring parameters and
		// modified_offer_score from the business logic results, nested under
		// preloadCorpora.output_parameters.data.
		for (String[] output : new String[][] {{"scoring_parameters", "offer"}, {"scoring_parameters", "arm_reward"},
				{"business_logic_results", "modified_offer_score"}}) {
			outputParameters.put(new JSONObject().put("source", output[0]).put("value", output[1]));
		}
		// Customer C1 and binaryThompson match the seeded customer and recommender; resultcount 3
		// matches the three options the tests expect back.
		JSONObject params = new JSONObject().put("uuid", "u1").put("customer", "C1").put("resultcount", 3).put("approach", "binaryThompson")
				.put("in_params", new JSONObject().put("aaa_eligible", "N").put("airtime_advance_limit", 0.0))
				.put("offerMatrixWithKey", offers)
				.put("preloadCorpora", new JSONObject().put("output_parameters", new JSONObject().put("data", outputParameters)));
		// The recommender's scores become dynamicCorpora; params is passed into score, so the
		// fields above must already be on it.
		params.put("dynamicCorpora", new RollingEcosystemRewards(mongoClient, settings).score(recommender, params, "de1", true));
		// Only two usage features are given and no domainsProbabilityObj is set.
		JSONObject mojoScore = new JSONObject().put("featuresObj", new JSONObject().put("daily_voice_usage_avg", 5.0).put("daily_data_usage_avg", 100.0));

		return postPredict(plugin, mojoScore, params, "offer");
	}

	/** An offer that every rule admits for a prepaid app customer with airtime; its value is its price. */
	private static JSONObject offer(String code, String family, double price, int staticOffers) {
		// Unit alpha, beta, weights, dividers and multipliers make the offers alike apart from
		// code, family, price and static_offers.
		JSONObject offer = new JSONObject().put("offer_treatment_code", code).put("offer_family_cd", family)
				.put("price", price).put("bundle_portfolio_price", 0.0).put("static_offers", staticOffers)
				.put("alpha", 1.0).put("beta", 1.0).put("offer_weight", 1.0).put("cop_car", "x")
				.put("cop_car_divider", 1.0).put("cop_car_multiplier", 1.0).put("airtime_adv_adjustor", 1.0)
				.put("offer_switch_flag", 1).put("free_promo_100pct_yn", "n").put("time_control_yn", "n").put("day_control_yn", "n");
		// Every channel flag and prepaid are y; contract and hybrid are set to n in the return
		// below.
		for (String flag : new String[] {"prepaid_yn", "app_yn", "ussd_yn", "online_yn"}) {
			offer.put(flag, "y");
		}
		return offer.put("contract_yn", "n").put("hybrid_yn", "n");
	}

	/**
	 * Four offers over three families, with F2 held by both J2 and J4.
	 */
	private static final JSONArray OFFERS = new JSONArray().put(offer("J1", "F1", 10.0, 1)).put(offer("J2", "F2", 40.0, 3))
			.put(offer("J3", "F3", 5.0, 2)).put(offer("J4", "F2", 1.0, 4));

	/** The parameters of known customer C1 after the pre-predict stage's feature-store lookup. */
	private static JSONObject params(JSONObject preloadCorpora) {
		// The same offer objects keyed by offer_treatment_code; the dynamic plugin test later adds
		// J5 to this map.
		JSONObject withKey = new JSONObject();
		for (int i = 0; i < OFFERS.length(); i++) {
			withKey.put(OFFERS.getJSONObject(i).getString("offer_treatment_code"), OFFERS.getJSONObject(i));
		}
		// explore is 0 here; the free-offer checks overwrite it with 1.
		JSONObject params = new JSONObject().put("uuid", "u1").put("explore", 0).put("resultcount", 3)
				.put("in_params", new JSONObject().put("airtime_balance", 50.0))
				.put("api_params", new JSONObject().put("customer", "C1").put("channel", "app").put("api_payment_method", "p"));
		// The offer matrices and preloadCorpora are put on the lookup's result, so they replace
		// any fields of the same names that the lookup returns.
		return prePredictStage.prePredictParams(params, lookup, null)
				.put("preloadCorpora", preloadCorpora).put("offerMatrix", OFFERS).put("offerMatrixStatic", OFFERS)
				.put("offerMatrixWithKey", withKey);
	}

	/**
	 * Model output with empty features, the given per-offer probabilities and zeroed adjustment
	 * factors; customer_segment S1 is the segment of the seeded customer.
	 */
	private static JSONObject mojoScore(JSONObject domainsProbabilityObj) {
		return new JSONObject().put("features", new JSONObject()).put("domainsProbabilityObj", domainsProbabilityObj)
				.put("featuresObj", new JSONObject().put("x", 0.0).put("daily_data_usage_avg", 0.0).put("customer_segment", "S1").put("stretch_factor", 0.0)
						.put("vodabuck_burn_factor", 0.0).put("price_adjustment_factor", 0.0));
	}

	/**
	 * The settings name the one plugin class to run; any model wrappers go to the stage as they
	 * are, and none are passed unless a test gives one. Each final_result entry's result object
	 * yields the field called name, and the list keeps rank order.
	 */
	private static List<String> postPredict(String plugin, JSONObject mojoScore, JSONObject params, String name, EasyPredictModelWrapper... models) throws Exception {
		GlobalSettings pluginSettings = new GlobalSettings("plugin.postscore=com.jalvelio.plugin.customer." + plugin + "\n", true);
		JSONArray ranked = PostPredictStageOne.postPredict(pluginSettings, mojoScore, params, null, models).getJSONArray("final_result");
		List<String> offers = new ArrayList<>();
		for (int i = 0; i < ranked.length(); i++) {
			offers.add(ranked.getJSONObject(i).getJSONObject("result").getString(name));
		}
		return offers;
	}

	/**
	 * The same offers value goes under all four default groups, so whichever group applies sees
	 * the same list; the parameter is an Object so a test can pass a Java list or a JSON string.
	 */
	private static JSONObject defaultOfferings(Object offers) {
		JSONObject defaults = new JSONObject();
		for (String group : new String[] {"Standard_Defaults", "No_Customer_Profile", "Abusive_Users", "Dyd_NxtLvl"}) {
			defaults.put(group, new JSONObject().put("offers", offers));
		}
		return new JSONObject().put("default_offerings", defaults);
	}

	@Test
	void jfyRanksByScoreSquaredTimesValueOneOfferPerFamily() throws Exception {
		// JFYData: model probabilities; the default lists as the Cassandra driver returns them
		JSONObject probabilities = new JSONObject().put("J1", 0.9).put("J2", 0.5).put("J3", 0.3).put("J4", 0.99);
		// Score squared times price: J1 0.81 * 10 = 8.1, J2 0.25 * 40 = 10, J3 0.09 * 5 = 0.45, J4
		// 0.9801 * 1 = 0.98; J4 loses family F2 to J2, leaving J2, J1, J3.
		assertEquals(List.of("J2", "J1", "J3"), postPredict("PostScoreJFYData", mojoScore(probabilities),
				params(defaultOfferings((Object) new ArrayList<String>())), "offer_name"));
		// without probabilities the static offers rank; a whitelist read from a JSON store is a JSONArray
		JSONObject defaults = defaultOfferings((Object) new ArrayList<String>());
		// Without probabilities the order follows static_offers: J4 (4), J3 (2), J1 (1), with J2
		// (3) left out as the second F2 offer.
		assertEquals(List.of("J4", "J3", "J1"), postPredict("PostScoreJFYData", mojoScore(new JSONObject()), params(defaults), "offer_name"));
		// Only J3 is whitelisted, with logicin true, and only J3 comes back.
		assertEquals(List.of("J3"), postPredict("PostScoreJFYData", mojoScore(probabilities), params(defaults)
				.put("whitelist", new JSONObject().put("whitelist", new JSONArray().put("J3")).put("logicin", true)), "offer_name"));

		// JFYDataDynamic: the arm rewards of the dynamic engagement options
		JSONArray options = new JSONArray();
		// The arm rewards repeat the probabilities used above, and the expected order is again J2,
		// J1, J3.
		for (Object[] option : new Object[][] {{"J1", 0.9}, {"J2", 0.5}, {"J3", 0.3}, {"J4", 0.99}}) {
			options.put(new JSONObject().put("optionKey", option[0]).put("arm_reward", option[1]).put("alpha", 1.0)
					.put("beta", 1.0).put("weighting", 1.0));
		}
		// Here the defaults are the JSON string "[]", and the recommender data carries blank
		// contextual variable names.
		JSONObject params = params(defaultOfferings("[]")).put("dynamicCorpora", new JSONObject()
				.put("dynamic_engagement_options", new JSONObject().put("data", options))
				.put("dynamic_engagement", new JSONObject().put("data", new JSONObject().put("randomisation", new JSONObject())
						.put("contextual_variables", new JSONObject().put("contextual_variable_one_name", "").put("contextual_variable_two_name", "")))));
		assertEquals(List.of("J2", "J1", "J3"), postPredict("PostScoreJFYDataDynamic", mojoScore(probabilities), params, "offer_name"));

		// a free offer, offered when exploring, keeps the FREE payment type
		JSONArray free = new JSONArray().put(offer("J5", "F5", 0.0, 1));
		probabilities.put("J5", 0.9);
		assertEquals(List.of("FREE"), postPredict("PostScoreJFYData", mojoScore(probabilities), params(defaults).put("explore", 1)
				.put("offerMatrix", free).put("offerMatrixStatic", free), "payment_type"));
		// Renaming the first option row in place makes J5 the only option, and the keyed matrix
		// gains J5's offer row too.
		params.getJSONObject("dynamicCorpora").getJSONObject("dynamic_engagement_options").put("data", new JSONArray().put(options.getJSONObject(0).put("optionKey", "J5")));
		params.getJSONObject("offerMatrixWithKey").put("J5", free.get(0));
		assertEquals(List.of("FREE"), postPredict("PostScoreJFYDataDynamic", mojoScore(probabilities), params.put("explore", 1), "payment_type"));
	}

	@Test
	void eStoreWithoutModelScoresRanksTheStaticOffers() throws Exception {
		// With no model probabilities the order is the static one, J4, J3, J1, as for the JFY
		// plugin.
		assertEquals(List.of("J4", "J3", "J1"), postPredict("PostScoreEStore", mojoScore(new JSONObject()), params(new JSONObject()), "offer_name"));
		// a model error leaves the result without features
		JSONObject modelError = mojoScore(new JSONObject());
		modelError.remove("features");
		assertEquals(List.of("J4", "J3", "J1"), postPredict("PostScoreEStore", modelError, params(new JSONObject()), "offer_name"));

		// a contract customer with vodabucks but under 1 in airtime is scored by the take-up model, which rises with the
		// offer's value, and ranked by final_score
		JSONArray contract = new JSONArray(OFFERS.toString());
		for (int i = 0; i < contract.length(); i++) {
			contract.getJSONObject(i).put("contract_yn", "y").put("offer_type", "data").put("validity_unit", 7).put("duration_category", "week")
					.put("bundle_allocation_mb", 0).put("bundle_allocation_mins", 0).put("bundle_allocation_sms", 0).put("bundle_allocation_airtime", 0);
		}
		JSONObject params = params(new JSONObject()).put("offerMatrix", contract);
		// Airtime 0.5 puts the customer under 1 in airtime while the other balance is 100.
		params.getJSONObject("in_params").put("airtime_balance", 0.5).put("vodabucks_balance", 100.0);
		JSONObject scored = mojoScore(new JSONObject().put("1", 0.5));
		scored.getJSONObject("featuresObj").put("payment_method_code", "c");
		// MOJO model loaded from the test resources and passed to the stage as its only model.
		EasyPredictModelWrapper takeUp = new EasyPredictModelWrapper(MojoModel.load("src/test/resources/models/glm_accept"));
		// J4, the second F2 offer, does not appear, and the rest follow price: J2 40, J1 10, J3 5.
		assertEquals(List.of("J2", "J1", "J3"), postPredict("PostScoreEStore", scored, params, "offer_name", takeUp));
	}

	/** A square GeoJSON feature of the given id and properties around lat, lon. */
	private static String area(String id, String properties, double lat, double lon) {
		// A closed ring of five points, longitude before latitude as GeoJSON orders them, 0.1
		// degrees either side of the centre.
		return "{\"type\":\"Feature\",\"id\":\"" + id + "\",\"properties\":" + properties + ",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[["
				+ "[" + (lon - 0.1) + "," + (lat - 0.1) + "],[" + (lon + 0.1) + "," + (lat - 0.1) + "],[" + (lon + 0.1) + "," + (lat + 0.1) + "],"
				+ "[" + (lon - 0.1) + "," + (lat + 0.1) + "],[" + (lon - 0.1) + "," + (lat - 0.1) + "]]]}}";
	}

	@Test
	void callToActionRanksTheOffersTheGisServiceCoversAtThePoint() throws Exception {
		// fibre from Vumatel around Johannesburg, LTE around Cape Town, asked of the GIS service set in gis.wfs.url
		Path coverage = Files.createTempFile("coverage", ".geojson");
		Files.writeString(coverage, "{\"type\":\"FeatureCollection\",\"features\":[" + area("BroadbandFibre.1", "{\"BitStream\":\"Vumatel\"}", -26.2, 28.0)
				+ "," + area("Mobile_LTE.1", "{}", -33.9, 18.4) + "]}");
		HttpServer gis = GisStandIn.start(0, coverage.toString());
		// Set on the plugin class's static field, so this setting stays in place after the test.
		PostScoreCallToAction.settings = new GlobalSettings("gis.wfs.url=http://localhost:" + gis.getAddress().getPort() + "/wfs\ngis.proxy=\n", true);
		JSONArray offers = new JSONArray();
		// Two fibre offers from different providers, one gigacube offer, and V2 whose provider
		// differs from V's only in case.
		for (String[] offer : new String[][] {{"V", "fibre", "Vumatel"}, {"O", "fibre", "Openserve"}, {"G", "gigacube", "x"}, {"V2", "fibre", "vumatel"}}) {
			offers.put(new JSONObject().put("offerid", offer[0]).put("product_name", offer[1]).put("provider", offer[2]));
		}
		JSONObject probabilities = new JSONObject().put("V", 0.2).put("O", 0.9).put("G", 0.8).put("V2", 0.6);
		try {
			// At the first point only V and V2 are kept, in probability order 0.6 then 0.2, so the
			// provider match ignores case; at the second point only the gigacube offer G is kept.
			for (Object[] at : new Object[][] {{-26.2, 28.0, List.of("V2", "V")}, {-33.9, 18.4, List.of("G")}}) {
				JSONObject params = params(new JSONObject()).put("offerMatrix", offers)
						.put("in_params", new JSONObject().put("latitude", at[0]).put("longitude", at[1]));
				assertEquals(at[2], postPredict("PostScoreCallToAction", mojoScore(probabilities), params, "offerid"));
			}
		} finally {
			gis.stop(0);
		}
	}

	@Test
	void rewardsRankByValueAndInteractionByArmReward() throws Exception {
		// value p * (price - cost): B 0.5 * 29, A 0.9 * 8, C 0.1 * 1
		assertEquals(List.of("B", "A", "C"), parameterised("PostScoreEcosystemRewardsParameterised"));
		// The interaction plugin ranks A, B, C, the order of the alpha to beta counts 900:100,
		// 500:500 and 100:900.
		assertEquals(List.of("A", "B", "C"), parameterised("PostScoreDynamicInteractionParameterised"));
	}
}
