package com.jalvelio.runtime.continuous;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalvelio.utils.GlobalSettings;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class UtilitiesTest {

	@Test
	void fillsAndReadsRandomisationSettings() {
		Document docParams = new Document();
		Utilities.ensureRandomisationDefaults(docParams);
		Document randomisation = (Document) docParams.get("randomisation");
		assertEquals("binaryThompson", Utilities.resolveRandomisationApproach(randomisation));

		randomisation = Document.parse("{\"approach\":\" QLearning \",\"epsilon\":0.3,\"processing_window\":\"86400000\",\"processing_count\":\"x\"}");
		docParams.put("randomisation", randomisation);
		Utilities.ensureRandomisationDefaults(docParams);
		randomisation = (Document) docParams.get("randomisation");
		assertEquals("QLearning", Utilities.resolveRandomisationApproach(randomisation));
		assertEquals(0.3, randomisation.getDouble("epsilon"));
		assertEquals(86400000L, Utilities.parseRandomisationLong(randomisation, "processing_window", 0));
		assertEquals(5000, Utilities.parseRandomisationInt(randomisation, "processing_count", 5000));
		assertEquals(1.0, Utilities.parseRandomisationDouble(randomisation, "decay_gamma", 1.0));
	}

	@Test
	void resolvesTrainingFieldsWithTheOfferKeyAsFallback() throws Exception {
		assertArrayEquals(new String[] {"age", "region"}, Utilities.resolveDynamicTrainingFieldsWithOfferFallback(
				new GlobalSettings("predictor.param.dynamic=age; region,\n", true), "sku"));
		GlobalSettings none = new GlobalSettings("predictor.name=x\n", true);
		assertArrayEquals(new String[] {"sku"}, Utilities.resolveDynamicTrainingFieldsWithOfferFallback(none, " sku "));
		assertEquals("offer", Utilities.resolveDynamicTrainingFieldsStringWithOfferFallback(none, null));
		assertArrayEquals(new String[] {"a", "", "b"}, Utilities.splitTrainingFields("a,,b"));
	}
}
