package com.jalvelio.plugin.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class BusinessLogicTest {

    @Test
    void valueCalcUsesPriceAndCostBeforeTheirOfferFields() {
        JSONObject singleOffer = new JSONObject().put("offer_price", 99).put("price", "10").put("offer_cost", 50).put("cost", 4);
        JSONObject params = BusinessLogic.getValues(new JSONObject().put("business_logic", "value_calc")
                .put("singleOffer", singleOffer).put("p", 0.5));
        assertEquals(3.0, params.getJSONObject("business_logic_results").getDouble("modified_offer_score"));

        assertFalse(BusinessLogic.getValues(new JSONObject().put("business_logic", "other")).has("business_logic_results"));
    }
}
