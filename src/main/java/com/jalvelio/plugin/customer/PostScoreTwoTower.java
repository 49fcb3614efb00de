package com.jalvelio.plugin.customer;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.algorithm.similarity.SimilarityScorer;
import com.jalvelio.utils.GlobalSettings;

import hex.genmodel.easy.EasyPredictModelWrapper;

import org.json.JSONObject;

/**
 * Post-score plugin of two-tower campaigns (predictor.model.type=similarity, plugin.prescore
 * PrePredictTwoTower): ranks the offer matrix by the similarity of each offer's embedding to the
 * user embedding, with predictor.twotower.metric.
 */
public class PostScoreTwoTower extends PostScoreSuper {

    public void getPostPredict() {
    }

    public static JSONObject getPostPredict(JSONObject predictModelMojoResult, JSONObject params, CqlSession session, EasyPredictModelWrapper[] models) {
        // settings is null when ecosystem.properties cannot be loaded; the metric is then passed
        // as null.
        GlobalSettings settings = PreScoreSuper.getSettings(params);
        SimilarityScorer.apply(predictModelMojoResult, params, settings == null ? null : settings.getTwoTowerMetric());
        // Needs final_result, which SimilarityScorer.apply must leave in the result.
        return getTopScores(params, predictModelMojoResult);
    }

}
