package com.jalvelio.stagepredict.predict;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.ModelPreloadWorkerDJL;
import com.jalvelio.worker.api.ApiModelClient;
import com.jalvelio.worker.h2o.ModelPredictWorkerH2O;

import hex.genmodel.easy.EasyPredictModelWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Primary prediction: scores the customer's features with the model in the selected slot.
 */
public class PredictPrimary {

    private static final Logger LOGGER = LogManager.getLogger(PredictPrimary.class.getName());

    /**
     * Scores with the H2O MOJO given, else with the API model of slot modelSelected, else with the DJL
     * model (tensorflow:/pytorch: entries keep no slot). The result holds the model output, its class
     * probabilities in domainsProbabilityObj and the features scored; without a model only the
     * features. A scoring error is returned in ErrorMessage.
     */
    public static JSONObject predict(JSONArray inputArray, JSONArray inputArrayValue, String detail, EasyPredictModelWrapper model,
            EasyPredictModelWrapper[] models, ModelPreloadWorkerDJL modelPreloadWorkerDJL, ApiModelClient[] apiModels,
            JSONObject params, int modelSelected, String uuid) {
        // toJSONObject gives null when either array is empty, so features falls back to an empty
        // object.
        JSONObject features = inputArrayValue.toJSONObject(inputArray);
        if (features == null) {
            features = new JSONObject();
        }
        JSONObject mojoScore = new JSONObject();
        try {
            if (model != null) {
                mojoScore = ModelPredictWorkerH2O.getPredict(model, detail, ModelPredictWorkerH2O.toRowData(features));
                mojoScore.put("domainsProbabilityObj", ModelPredictWorkerH2O.getDomainsScores(mojoScore));
            } else if (modelSelected >= 0 && apiModels[modelSelected] != null) {
                mojoScore = apiModels[modelSelected].predict(inputArray, inputArrayValue);
                // A missing predictions array throws here. A first prediction that is a plain
                // value is wrapped as {"score": value}.
                Object prediction = mojoScore.getJSONArray("predictions").opt(0);
                if (prediction instanceof JSONObject) {
                    mojoScore.put("domainsProbabilityObj", prediction);
                } else if (prediction != null) {
                    mojoScore.put("domainsProbabilityObj", new JSONObject().put("score", prediction));
                }
            } else if (modelPreloadWorkerDJL != null) {
                mojoScore = modelPreloadWorkerDJL.predict(inputArray, inputArrayValue);
            }
        } catch (Exception e) {
            // mojoScore keeps whatever was assigned before the failure, and the error is added to
            // it.
            LOGGER.error("PredictPrimary:predict:E001: " + uuid + " Model " + modelSelected + " scoring failed: " + e);
            mojoScore.put("ErrorMessage", "PredictPrimary:predict:E001: " + uuid + " Model scoring failed: " + e.getMessage());
        }
        // Features are added on every path, including failures and the case with no model.
        mojoScore.put("features", features);
        return mojoScore;
    }

}
