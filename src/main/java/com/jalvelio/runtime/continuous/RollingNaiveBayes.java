package com.jalvelio.runtime.continuous;

import com.jalvelio.bayesien.BernoulliNaiveBayes;
import com.jalvelio.utils.GlobalSettings;
import com.mongodb.client.MongoClient;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Naive Bayes recommender: P(response | offer) times P(training field value | offer), learned from
 * the logged counts per offer and training cell.
 */
public class RollingNaiveBayes extends RollingMasterSuper {

    /** Model of the last update run, kept for the scoring calls on this instance. */
    private BernoulliNaiveBayes bernoulliNaiveBayes;

    public RollingNaiveBayes(MongoClient mongoClient) {
        this(mongoClient, null);
    }

    public RollingNaiveBayes(MongoClient mongoClient, GlobalSettings campaignSettings) {
        super(mongoClient, campaignSettings);
    }

    @Override
    protected JSONObject learnedScores(Document docParams, JSONObject params, JSONArray history, JSONArray interactions,
            String[] variables, boolean update) {
        if (update || bernoulliNaiveBayes == null) {
            BernoulliNaiveBayes trained = new BernoulliNaiveBayes();
            trained.train(history, interactions, variables, new JSONArray());
            bernoulliNaiveBayes = trained;
        }
        return bernoulliNaiveBayes.score(interactions, variables);
    }

}
