package com.jalvelio.runtime.continuous;

import com.jalvelio.algorithm.network.PageRank;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.client.MongoClient;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network recommender: PageRank over the offer graph whose links carry the logged response rate of
 * each offer.
 */
public class RollingNetwork extends RollingMasterSuper {

    private static final Logger LOGGER = LogManager.getLogger(RollingNetwork.class.getName());

    private static final String ALGO = "Network";

    /** PageRank per offer from the last update run, kept for the scoring calls on this instance. */
    private JSONObject pageRankScores;

    public RollingNetwork(MongoClient mongoClient) {
        this(mongoClient, null);
    }

    public RollingNetwork(MongoClient mongoClient, GlobalSettings campaignSettings) {
        super(mongoClient, campaignSettings);
    }

    /**
     * Runs an update pass (train and write the options store), using the document's own uuid.
     */
    public void process(JSONObject paramDoc) {
        LOGGER.info("RollingNetwork:process:I001: " + paramDoc.getString("uuid"));
        score(Document.parse(paramDoc.toString()), new JSONObject(), paramDoc.getString("uuid"), true);
    }

    public JSONObject score(Document docParams, JSONObject params, String uuid, boolean update) {
        return scoreLearned(docParams, params, uuid, update, ALGO);
    }

    @Override
    protected JSONObject learnedScores(Document docParams, JSONObject params, JSONArray history, JSONArray interactions,
            String[] variables, boolean update) {
        if (update || pageRankScores == null) {
            PageRank pageRank = new PageRank();
            pageRank.setData(interactions);
            pageRankScores = pageRank.score(history, variables, false);
        }
        return pageRankScores;
    }

}
