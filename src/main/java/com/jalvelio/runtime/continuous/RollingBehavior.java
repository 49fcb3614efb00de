/*
 * Scores offers for one request with whichever behaviour model the sub_approach names. The model
 * is built on first use, or again when update is true, then kept in a field. Later calls on the
 * same instance reuse it, and one instance can hold all three models at once.
 */
package com.jalvelio.runtime.continuous;

import com.jalvelio.algorithm.behavior.GenerativeModel;
import com.jalvelio.algorithm.behavior.LogisticRegressionLossAversion;
import com.jalvelio.algorithm.behavior.LongTailBoostMF;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.client.MongoClient;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Human behaviour recommender: the randomisation sub_approach picks the model of
 * algorithm/behavior (lossAversion, longTailBoostMF, generative) learned from the logged counts
 * per offer and training cell.
 */
public class RollingBehavior extends RollingMasterSuper {

    private static final Logger LOGGER = LogManager.getLogger(RollingBehavior.class.getName());

    /** Models of the last update run, kept for the scoring calls on this instance. */
    private LogisticRegressionLossAversion lossAversion;
    private LongTailBoostMF longTailBoostMF;
    private GenerativeModel generativeModel;

    public RollingBehavior(MongoClient mongoClient) {
        this(mongoClient, null);
    }

    public RollingBehavior(MongoClient mongoClient, GlobalSettings campaignSettings) {
        super(mongoClient, campaignSettings);
    }

    @Override
    protected JSONObject learnedScores(Document docParams, JSONObject params, JSONArray history, JSONArray interactions,
            String[] variables, boolean update) {
        JSONObject scores = new JSONObject();
        // If randomisation is missing, get returns null and this line throws NullPointerException.
        String subApproach = docParams.get("randomisation", Document.class).getString("sub_approach");
        if ("lossAversion".equals(subApproach)) {
            if (update || lossAversion == null) {
                // The offer is one of the one-hot variables, so each offer gets its own coefficient.
                JSONObject configuration = new JSONObject().put("variables", new JSONObject().put("offer", ""));
                // Each training field becomes another one-hot variable alongside offer.
                for (String variable : variables) {
                    configuration.getJSONObject("variables").put(variable, "");
                }
                lossAversion = new LogisticRegressionLossAversion(configuration, history);
                // The model must be trained before score is called below.
                lossAversion.train();
            }
            for (int i = 0; i < interactions.length(); i++) {
                JSONObject interaction = interactions.getJSONObject(i);
                // Keys are offer names, so a repeated offer keeps the score of its last
                // interaction. Only the first element of the score array is used.
                scores.put(interaction.getString("offer"), lossAversion.score(interaction)[0]);
            }
        } else if ("longTailBoostMF".equals(subApproach)) {
            if (update || longTailBoostMF == null) {
                // A fresh model replaces the old one, so nothing learned earlier carries over.
                longTailBoostMF = new LongTailBoostMF();
                longTailBoostMF.train(history, variables);
            }
            scores = longTailBoostMF.score(interactions, variables);
        } else if ("generative".equals(subApproach)) {
            // Unlike the other two models, this one is built only once. The update flag never
            // rebuilds it.
            if (generativeModel == null) {
                generativeModel = new GenerativeModel();
            }
            // The recommender document goes in as a fresh JSON copy on each call.
            scores = generativeModel.score(interactions, variables, new JSONObject(docParams.toJson()), params);
        } else {
            // An unknown or missing sub_approach returns an empty score object instead of
            // throwing.
            LOGGER.error("RollingBehavior:learnedScores:E001: No behavior model for sub_approach: " + subApproach);
        }
        return scores;
    }

}
