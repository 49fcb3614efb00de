package com.jalvelio.worker.h2o;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import hex.genmodel.MojoModel;
import hex.genmodel.easy.EasyPredictModelWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Scores customers with the hand-written GLM MOJO in src/test/resources/models/glm_offers: the
 * offer taken by a customer from segment (loyal/new) and age.
 */
class ModelPredictWorkerH2OTest {

	static final String MOJO = "src/test/resources/models/glm_offers";

	/** The wrapper as CampaignContext and EcosystemMaster load it. */
	static EasyPredictModelWrapper load() throws Exception {
		// Both NA conversions are needed by the second test. Without them, the unseen level and
		// the text age would fail scoring.
		return new EasyPredictModelWrapper(new EasyPredictModelWrapper.Config().setModel(MojoModel.load(MOJO))
				.setConvertInvalidNumbersToNa(true).setConvertUnknownCategoricalLevelsToNa(true));
	}

	@Test
	void scoresCustomersIntoRankedOffers() throws Exception {
		EasyPredictModelWrapper model = load();
		// new and young: logits 1, -1, 0
		double[] young = ModelPredictWorkerH2O.getScores(new JSONObject("{\"segment\":\"new\",\"age\":20}"), model);
		// Softmax of 1, -1, 0: e^1 = 2.718, e^-1 = 0.368, e^0 = 1, sum 4.086, so 2.718 / 4.086 =
		// 0.6652.
		assertArrayEquals(new double[] { 0.6652, 0.0900, 0.2447 }, young, 1e-4);

		JSONObject predict = ModelPredictWorkerH2O.getPredict(model, "all",
				ModelPredictWorkerH2O.toRowData(new JSONObject("{\"segment\":\"loyal\",\"age\":70.0}")));
		assertEquals("offer_b", predict.getJSONArray("label").get(0));
		// Only the top 2 of the three offers are kept, highest first.
		JSONArray top = ModelPredictWorkerH2O.getScores(predict, 2).getJSONArray("scores");
		assertEquals(2, top.length());
		assertEquals("offer_b", top.getJSONObject(0).getString("domain"));
		assertEquals("offer_c", top.getJSONObject(1).getString("domain"));
	}

	@Test
	void unseenLevelsAndBadNumbersScoreAsMissing() throws Exception {
		// the unseen level takes the mode (loyal) and the bad age the mean (40): logits -1, 1, 0
		JSONObject predict = ModelPredictWorkerH2O.getPredict(load(), "basic",
				ModelPredictWorkerH2O.toRowData(new JSONObject("{\"segment\":\"vip\",\"age\":\"old\"}")));
		// Missing values are scored, so no ErrorMessage key is set.
		assertEquals(false, predict.has("ErrorMessage"));
		assertEquals("offer_b", predict.getJSONArray("label").get(0));
	}
}
