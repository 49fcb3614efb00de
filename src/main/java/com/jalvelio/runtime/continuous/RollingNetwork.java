package com.jalvelio.runtime.continuous;

import com.jalvelio.algorithm.network.PageRank;
import com.jalvelio.utils.GlobalSettings;
import com.mongodb.client.MongoClient;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network recommender: PageRank over the offer graph whose links carry the logged response rate of
 * each offer.
 */
public class RollingNetwork extends RollingMasterSuper {

    /** PageRank per offer from the last update run, kept for the scoring calls on this instance. */
    private JSONObject pageRankScores;

    public RollingNetwork(MongoClient mongoClient) {
        this(mongoClient, null);
    }

    public RollingNetwork(MongoClient mongoClient, GlobalSettings campaignSettings) {
        super(mongoClient, campaignSettings);
    }

    @Override
    protected JSONObject learnedScores(Document docParams, JSONObject params, JSONArray history, JSONArray interactions,
            String[] variables, boolean update) {
        // PageRank is computed from history alone. Between updates, every call returns the same
        // scores whatever the interactions.
        if (update || pageRankScores == null) {
            PageRank pageRank = new PageRank();
            pageRankScores = pageRank.score(history, variables, false);
        }
        // The cached object itself is returned, so a caller that changes it changes the scores of
        // later calls.
        return pageRankScores;
    }

}
