/*
 * Ranks the offer matrix against one prediction result. getPostPredict takes domainsProbabilityObj
 * and featuresObj from the prediction result and offerMatrix from params, and builds one scored
 * entry per matrix row. It sorts the entries by final_score with JSONArraySort and stores them as
 * final_result. It then passes the result to getTopScores of PostScoreSuper, which reads that
 * sorted final_result and replaces it with the ranked top resultcount entries. Any exception is
 * logged and the result is returned as it stood, so final_result may be missing or unranked.
 */
package com.jalvelio.plugin.customer;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.utils.JSONArraySort;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import hex.genmodel.easy.EasyPredictModelWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Post-score plugin used when plugin.postscore names none: scores every offer of the offer matrix
 * for the customer and keeps the best resultcount offers in final_result.
 */
public class PostScoreBasic extends PostScoreSuper {

    private static final Logger LOGGER = LogManager.getLogger(PostScoreBasic.class.getName());

    /**
     * Only PluginLoader.invokeClassMethod calls this overload, to check the class; the scoring is
     * done by the static overload.
     */
    public void getPostPredict() {
    }

    /**
     * An offer (offer_name, else offer_id) scores the model probability of that name when the model
     * predicts offers, else the customer's feature of that name in lower case, else 0. Offers are
     * ranked by score times offer value (price, 1 without one).
     */
    public static JSONObject getPostPredict(JSONObject predictModelMojoResult, JSONObject params, CqlSession session, EasyPredictModelWrapper[] models) {
        // Held as a double, so the elapsed time logged at the end keeps its fraction of a
        // millisecond.
        double startTimePost = System.nanoTime();
        try {
            // A missing probability or feature object becomes empty, so offers score 0 instead of
            // throwing.
            JSONObject domainsProbabilityObj = predictModelMojoResult.optJSONObject("domainsProbabilityObj");
            if (domainsProbabilityObj == null) {
                domainsProbabilityObj = new JSONObject();
            }
            JSONObject featuresObj = predictModelMojoResult.optJSONObject("featuresObj");
            if (featuresObj == null) {
                featuresObj = new JSONObject();
            }
            // Without a matrix the loop does nothing, final_result is empty and getTopScores
            // returns no offers.
            JSONArray offerMatrix = params.optJSONArray("offerMatrix");
            if (offerMatrix == null) {
                LOGGER.error("PostScoreBasic:getPostPredict:E001: " + params.opt("uuid") + " No offer matrix loaded, check predictor.offer.matrix.");
                offerMatrix = new JSONArray();
            }

            JSONArray finalOffers = new JSONArray();
            for (int i = 0; i < offerMatrix.length(); i++) {
                JSONObject singleOffer = offerMatrix.getJSONObject(i);
                // A row with neither offer_name nor offer_id gets the key "null", because
                // String.valueOf of a null reference gives that text.
                String offer = String.valueOf(singleOffer.has("offer_name") ? singleOffer.get("offer_name") : singleOffer.opt("offer_id"));
                // For offer "Gold", an exact key "Gold" in the model probabilities wins; otherwise
                // the feature "gold" is used, else 0.
                double score = domainsProbabilityObj.has(offer) ? domainsProbabilityObj.optDouble(offer, 0.0) : featuresObj.optDouble(offer.toLowerCase(), 0.0);
                // Example: score 0.4 and price 20 give final_score 8; without a price it stays
                // 0.4.
                double offerValue = singleOffer.optDouble("price", 1.0);

                JSONObject finalOffersObject = new JSONObject();
                finalOffersObject.put("offer", offer);
                finalOffersObject.put("offer_name", offer);
                finalOffersObject.put("score", score);
                finalOffersObject.put("final_score", score * offerValue);
                finalOffersObject.put("offer_value", offerValue);
                finalOffersObject.put("uuid", params.opt("uuid"));
                finalOffersObject.put("offer_matrix", singleOffer);
                finalOffers.put(finalOffersObject);
            }
            // The sort must come first because getTopScores takes the head of final_result as the
            // best offers.
            predictModelMojoResult.put("final_result", JSONArraySort.sortArray(finalOffers, "final_score", "double", "d"));
            predictModelMojoResult = getTopScores(params, predictModelMojoResult);
        } catch (Exception e) {
            LOGGER.error("PostScoreBasic:getPostPredict:E002: " + params.opt("uuid") + " " + e);
        }
        // Logged on the failure path too.
        LOGGER.info("PostScoreBasic:getPostPredict:I001: time in ms: " + (System.nanoTime() - startTimePost) / 1000000);
        return predictModelMojoResult;
    }

}
