package com.jalvelio.plugin.business;

import com.jalvelio.utils.DataTypeConversions;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONObject;

/**
 * Business logic functions run after the probability of an offer is known.
 *
 * The function is named in params "business_logic" and its inputs are read from params; the
 * outputs are written to params "business_logic_results".
 */
public class BusinessLogic {

    private static final Logger LOGGER = LogManager.getLogger(BusinessLogic.class.getName());

    public static JSONObject getValues(JSONObject params) {
        // A missing function name becomes "" and so falls to the unknown branch.
        String function = params.optString("business_logic", "");
        if (function.equals("value_calc")) {
            // Writes into the caller's params object, which is also what is returned.
            params.put("business_logic_results", valueCalc(params));
        } else {
            // An unknown function leaves params without business_logic_results rather than failing
            // the request.
            LOGGER.error("BusinessLogic:getValues:E001: Unknown business logic function: " + function);
        }
        return params;
    }

    /**
     * Value of an offer from its offer matrix row (singleOffer) and probability (p): price wins over
     * offer_price (default 1) and cost over offer_cost (default 0). For example, p 0.5, price 10 and
     * cost 4 give a modified_offer_score of 3.
     */
    private static JSONObject valueCalc(JSONObject params) {
        JSONObject singleOffer = params.optJSONObject("singleOffer");
        if (singleOffer == null) {
            singleOffer = new JSONObject();
        }
        // Without p the score is 0, whatever the offer's value.
        double p = params.optDouble("p", 0.0);
        double offer_value = 1;
        double offer_cost = 0;
        if (singleOffer.has("offer_price")) {
            offer_value = DataTypeConversions.getDouble(singleOffer, "offer_price");
        }
        // Read after offer_price so that price wins when both are present.
        if (singleOffer.has("price")) {
            offer_value = DataTypeConversions.getDouble(singleOffer, "price");
        }
        if (singleOffer.has("offer_cost")) {
            offer_cost = DataTypeConversions.getDouble(singleOffer, "offer_cost");
        }
        // Read after offer_cost so that cost wins when both are present.
        if (singleOffer.has("cost")) {
            offer_cost = DataTypeConversions.getDouble(singleOffer, "cost");
        }
        JSONObject results = new JSONObject();
        results.put("p", p);
        results.put("offer_value", offer_value);
        results.put("offer_cost", offer_cost);
        // With neither price nor cost the score equals p (value 1, cost 0).
        results.put("modified_offer_score", p * (offer_value - offer_cost));
        return results;
    }

}
