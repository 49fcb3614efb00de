package com.jalvelio.stagepredict.postpredict;

import org.json.JSONObject;

/**
 * Post-prediction value assessment; currently returns the result unchanged
 */
public class PostPredictValueAssess {

    public PostPredictValueAssess() {
    }

    /**
     * Returns the same object it was given; params is not read.
     */
    public static JSONObject postPredictValueAssess(JSONObject predictModelMojoResult, JSONObject params) {

        return predictModelMojoResult;
    }

}
