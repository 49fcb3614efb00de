package com.jalvelio.worker;

import ai.djl.Application;
import ai.djl.huggingface.translator.QuestionAnsweringTranslatorFactory;
import ai.djl.huggingface.translator.TextClassificationTranslatorFactory;
import ai.djl.huggingface.translator.TokenClassificationTranslatorFactory;
import ai.djl.inference.Predictor;
import ai.djl.modality.Classifications;
import ai.djl.modality.nlp.qa.QAInput;
import ai.djl.modality.nlp.translator.NamedEntity;
import ai.djl.repository.zoo.Criteria;
import ai.djl.repository.zoo.ZooModel;
import ai.djl.translate.TranslateException;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Deep learning model named by a tensorflow:/pytorch: entry of the mojo property, loaded once with
 * DJL for its task from the local file and scored through the HuggingFace translators (tokenizer.json
 * and config.json beside the model). Only the PyTorch engine and its native library are on the class
 * path, so other models are held but not loaded or scored.
 */
public class ModelPreloadWorkerDJL {

	private static final Logger LOGGER = LogManager.getLogger(ModelPreloadWorkerDJL.class.getName());

	private final String deepType;
	private ZooModel<?, ?> model;

	/*
	 * --parm: modelPath: file under the models folder, or an online/ai.djl reference
	 * --parm: deepType: c text classification, q question answer, t token classification
	 */
	public ModelPreloadWorkerDJL(String modelPath, String deepType) {
		this.deepType = deepType;
		try {
			Criteria.Builder<?, ?> criteria;
			// Any deepType other than c or q is loaded as token classification.
			if ("c".equals(deepType)) {
				criteria = Criteria.builder().setTypes(String.class, Classifications.class)
						.optApplication(Application.NLP.TEXT_CLASSIFICATION).optTranslatorFactory(new TextClassificationTranslatorFactory());
			} else if ("q".equals(deepType)) {
				criteria = Criteria.builder().setTypes(QAInput.class, String.class)
						.optApplication(Application.NLP.QUESTION_ANSWER).optTranslatorFactory(new QuestionAnsweringTranslatorFactory());
			} else {
				criteria = Criteria.builder().setTypes(String.class, NamedEntity[].class)
						.optApplication(Application.NLP.TOKEN_CLASSIFICATION).optTranslatorFactory(new TokenClassificationTranslatorFactory());
			}
			// Loaded once here. On failure model stays null, and predict returns an empty result.
			model = criteria.optModelPath(Paths.get(modelPath)).build().loadModel();
			LOGGER.info("ModelPreloadWorkerDJL:I001: preloaded " + modelPath + " as type " + deepType);
		} catch (Exception e) {
			LOGGER.error("ModelPreloadWorkerDJL:E001: " + modelPath + " not loaded, it is not scored: " + e);
		}
	}

	/**
	 * Scores the feature values joined by spaces: c puts the class probabilities in domainsProbabilityObj,
	 * t the entities found in entities; q answers the feature question from the feature paragraph.
	 * Without a loaded model the result is empty.
	 */
	@SuppressWarnings("unchecked")
	public JSONObject predict(JSONArray input, JSONArray value) throws TranslateException {
		JSONObject result = new JSONObject();
		if (model == null) {
			return result;
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			// Values are joined by single spaces in array order: ["a", 3] gives "a 3".
			text.append(i == 0 ? "" : " ").append(value.get(i));
		}
		// A predictor is opened and closed for each call, while the model is shared.
		try (Predictor<Object, Object> predictor = (Predictor<Object, Object>) model.newPredictor()) {
			if ("c".equals(deepType)) {
				JSONObject domainsProbabilityObj = new JSONObject();
				for (Classifications.Classification item : ((Classifications) predictor.predict(text.toString())).items()) {
					domainsProbabilityObj.put(item.getClassName(), item.getProbability());
				}
				result.put("domainsProbabilityObj", domainsProbabilityObj);
			} else if ("q".equals(deepType)) {
				// Question answering reads the features named question and paragraph, not the
				// joined text. A missing one is an empty string.
				JSONObject features = value.toJSONObject(input);
				result.put("answer", predictor.predict(new QAInput(features.optString("question"), features.optString("paragraph"))));
			} else {
				JSONArray entities = new JSONArray();
				for (NamedEntity entity : (NamedEntity[]) predictor.predict(text.toString())) {
					// The toString text of each entity is parsed as a JSON object, and any other
					// text throws.
					entities.put(new JSONObject(entity.toString()));
				}
				result.put("entities", entities);
			}
		}
		return result;
	}
}
