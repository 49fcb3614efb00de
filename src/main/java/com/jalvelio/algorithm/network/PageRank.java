/*
 * Scores offers by running NetworkSuper's PageRank over a directed graph built from interaction
 * records, and can optionally write each offer's score back to its record and push it to storage.
 * score links every record's offer to every record's offer, weighting each link by the target
 * record's accepted/count. It then runs calculatePageRank with alpha 1 for as many rounds as there
 * are records. train is score with updates switched on.
 */
package com.jalvelio.algorithm.network;

import com.jalvelio.runtime.continuous.RollingMasterSuper;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

public class PageRank extends NetworkSuper {

    private static final Logger LOGGER = LogManager.getLogger(PageRank.class.getName());
    private JSONArray productData;

	private final JSONArray variableProbs = new JSONArray();
	private final JSONArray offerProbs = new JSONArray();

    static String ALGO = "Network";

    public void setData(JSONArray productData) {
        this.productData = productData;
    }

    public static void main(String[] args) {
    }


	public void train (JSONArray dataArrayFinal) {
		LOGGER.info("PageRank:train:");
		this.score(dataArrayFinal, new String[] {}, true);
	}

    public JSONObject score(JSONArray interactions, String[] variables, boolean update) {
		LOGGER.info("PageRank:score:");  
        JSONObject scores = new JSONObject();
        Map<String, Set<String>> graph = new HashMap<String, Set<String>>();
        Map<String, Double> edgeWeights = new HashMap<String, Double>();
        for (int i = 0; i < interactions.length(); i++) {
            JSONObject interaction = interactions.getJSONObject(i);
            // Pairs every record with every record, itself included, so n records give up to n*n
            // links. A target whose count is 0 gets no inbound link from this pair.
            for (int x = 0; x < interactions.length(); x++) {
                JSONObject interaction2 = interactions.getJSONObject(x);
                double count = interaction2.getDouble("count");
                double accepted = interaction2.getDouble("accepted");
                if (count == 0) continue;
                double score = accepted / count;
                // Each link is directed and keeps its own weight; addEdge would give the reverse
                // link the same weight, and a later pair would overwrite it.
                String from = interaction.getString("offer");
                String to = interaction2.getString("offer");
                // Registers the target as a key even when it has no outbound links, since
                // calculatePageRank looks up every neighbour in graph.
                graph.putIfAbsent(to, new HashSet<String>());
                graph.computeIfAbsent(from, offer -> new HashSet<String>()).add(to);
                edgeWeights.put(from + to, score);
            }
        }
        // With alpha 1 the teleport term is zero, so scores come only from the weights passed
        // along links.
        double alpha = 1;
        int iterations = interactions.length();
        JSONObject pageRankScores = calculatePageRank(graph, edgeWeights, alpha, iterations);
        if (update) {
            for (int i = 0; i < interactions.length(); i++) {
                JSONObject optionsDoc = interactions.getJSONObject(i);
                String offer = optionsDoc.getString("offer");
                // Each record receives its offer's final PageRank value, and records that share an
                // offer get the same value. The record is changed in place before being converted
                // to a BSON Document.
                double p = pageRankScores.getDouble(offer); 
                optionsDoc.put("score", p);
                optionsDoc.put("alpha", p);
                optionsDoc.put("beta", 1 - p);
                optionsDoc.put("propensity", p);
                optionsDoc.put("arm_reward", p);
                RollingMasterSuper.updateOptionsAsync(optionsDoc.get("optionKey"), Document.parse(optionsDoc.toString()), ALGO);
            }
        }
        return pageRankScores;
    }
}
