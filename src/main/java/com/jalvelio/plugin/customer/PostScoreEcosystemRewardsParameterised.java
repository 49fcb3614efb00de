/*
 * Turns scored engagement options into a ranked list of offer records under final_result on the
 * model result, driven entirely by configuration carried in params. getPostPredict reads the offer
 * matrix, the options, contextual variable names and output mappings from params, picks a default
 * offer from preload rules, and then builds one record per option. For each option,
 * getPreferredType and getAirtimeAdvanceParameters add a bundle preference and payment breakdown,
 * and BusinessLogic.getValues adds value figures. All of these results meet in the shared params
 * object, from which the output mapping copies fields. If no record is built, the default offer
 * fills in before sorting and getTopScores.
 */
package com.jalvelio.plugin.customer;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.plugin.business.BusinessLogic;
import com.jalvelio.runtime.continuous.RollingMasterSuper;
import com.jalvelio.utils.DataTypeConversions;
import com.jalvelio.utils.JSONArraySort;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import hex.genmodel.easy.EasyPredictModelWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless holder of static scoring helpers; the only field is the logger.
 */
public class PostScoreEcosystemRewardsParameterised extends PostScoreSuper {

    private static final Logger LOGGER = LogManager.getLogger(PostScoreEcosystemRewardsParameterised.class.getName());

    /**
     * Empty no-argument overload; the static getPostPredict below does the work.
     */
    public void getPostPredict() {
    }

    /**
     * Returns the same result object it received, with final_result set on success; params is
     * mutated along the way (in_params, singleOffer, p, scoring_parameters and others are written
     * into it).
     */
    public static JSONObject getPostPredict(JSONObject predictModelMojoResult, JSONObject params, CqlSession session, EasyPredictModelWrapper[] models) {

        // Nanosecond timestamps are held as doubles and divided by 1,000,000 when logged, so the
        // logged figure is elapsed milliseconds.
        double startTimePost = System.nanoTime();
        JSONObject featuresObj, singleOffer;
        try {
            featuresObj = predictModelMojoResult.getJSONObject("featuresObj");
            JSONObject offerMatrixWithKey = new JSONObject();
            if (params.has("offerMatrixWithKey")) {
                offerMatrixWithKey = params.getJSONObject("offerMatrixWithKey");
                // An offer matrix that is present but empty short-circuits: final_result becomes
                // an empty array and still passes through getTopScores before returning.
                if (offerMatrixWithKey.length() == 0) {
                    LOGGER.error("PostScoreEcosystemRewardsParameterised:E001: offerMatrixWithKey is configured by empty, returning empty array of offers");
                    JSONArray finalOffers = new JSONArray();
                    predictModelMojoResult.put("final_result", finalOffers);
                    predictModelMojoResult = getTopScores(params, predictModelMojoResult);
                    double endTimePostH = System.nanoTime();
                    LOGGER.info("PostScoreEcosystemRewardsParameterised:I001: time in ms: "
                            + String.valueOf((double) (endTimePostH - startTimePost) / 1000000));
                    return predictModelMojoResult;
                }
            } else {
                // When the key is absent the matrix stays an empty object, so looking up any
                // option's offer at the singleOffer step throws and ends in the outer catch.
                LOGGER.warn("PostScoreEcosystemRewardsParameterised:I001: offerMatrixWithKey not present in params");
            }
            // These lookups need in_params, dynamicCorpora.dynamic_engagement_options.data,
            // dynamic_engagement.data.contextual_variables and
            // preloadCorpora.output_parameters.data; a missing one throws and the result comes
            // back without final_result.
            JSONObject work = params.getJSONObject("in_params");
            JSONArray options = (JSONArray) ((JSONObject) params.getJSONObject("dynamicCorpora").get("dynamic_engagement_options")).get("data");
            JSONObject optionParams = (JSONObject) ((JSONObject) params.getJSONObject("dynamicCorpora").get("dynamic_engagement")).get("data");
            JSONObject contextual_variables = optionParams.getJSONObject("contextual_variables");
            JSONArray outputParams = (JSONArray) ((JSONObject) params.getJSONObject("preloadCorpora").get("output_parameters")).get("data");
            String default_offer = "";
            //catch any default_offers
            try {
                if (params.getJSONObject("preloadCorpora").has("default_offer")) {
                    JSONObject default_obj;
                    JSONArray source = new JSONArray();
                    JSONArray defaults = (JSONArray) ((JSONObject) params.getJSONObject("preloadCorpora").get("default_offer")).get("data");
                    boolean use_default = false;
                    int count_defaults = 0;
                    String default_default = "";
                    Object source_object;
                    Object value_object;

                    // Rules with a source are matched by equality against the looked-up value, and
                    // each match overwrites default_offer, so the last matching rule wins. A rule
                    // without a source only records the fallback, and the last such rule counts.
                    // Example: rules A and B both match, so default_offer is B, count_defaults is
                    // 2 and W001 is logged.
                    for (int i = 0; i < defaults.length(); i++) {
                        default_obj = defaults.getJSONObject(i);
                        if (default_obj.has("source")) {
                            source = default_obj.getJSONArray("source");
                            source_object = RollingMasterSuper.getLookupValueFromParams(params, new JSONObject(), source);
                            value_object = default_obj.get("value");
                            use_default = RollingMasterSuper.ruleCompareMongoSyntax(params, source_object, value_object, "$eq");
                            if (use_default) {
                                default_offer = default_obj.getString("offer");
                                count_defaults++;
                                use_default = false;
                            }
                        } else {
                            default_default = default_obj.getString("offer");

                        }
                    }

                    // The fallback is used only when no sourced rule matched and a non-empty
                    // fallback was configured.
                    if (count_defaults == 0 & !default_default.equals("")) {
                        RollingMasterSuper.eligibilityLogging(params, "Using default offer: " + default_default);
                        default_offer = default_default;
                        count_defaults++;
                    }
                    if (count_defaults > 1) {
                        LOGGER.warn("PostScoreEcosystemRewardsParameterised:W001: More than one matching default offer found, using " + default_offer);
                    } else if (count_defaults == 0) {
                        LOGGER.warn("PostScoreEcosystemRewardsParameterised:W002: No matching default offer found, default offer set to empty string");
                    }
                }
            } catch (Exception e) {
                LOGGER.error("PostScoreEcosystemRewardsParameterised:E001: Error getting default offer from preloadCorpora, no default offer set: " + e);
            }
            // A value already in in_params wins. Otherwise the feature named by the configuration
            // is copied, or an empty string if the features lack it. The value is written into the
            // in_params object itself, so later readers of params see it.
            if (!work.has("contextual_variable_one")) {
                if (featuresObj.has(contextual_variables.getString("contextual_variable_one_name"))) {
                    work.put("contextual_variable_one", featuresObj.get(contextual_variables.getString("contextual_variable_one_name")));
                } else {
                    work.put("contextual_variable_one", "");
                }
            }
            if (!work.has("contextual_variable_two")) {
                if (featuresObj.has(contextual_variables.getString("contextual_variable_two_name"))) {
                    work.put("contextual_variable_two", featuresObj.get(contextual_variables.getString("contextual_variable_two_name")));
                } else {
                    work.put("contextual_variable_two", "");
                }
            }
            //TO DO:
            //Do we need to get this from in_params, and use actual balance etc?
            String preferred = getPreferredType(work, featuresObj);
            JSONArray finalOffers = new JSONArray();
            int offerIndex = 0;
            // Each j is used directly as an index into options, so the sequence must stay within 0
            // to options.length()-1.
            int[] optionsSequence = generateOptionsSequence(options.length(), options.length());
            String contextual_variable_one = String.valueOf(work.get("contextual_variable_one"));
            String contextual_variable_two = String.valueOf(work.get("contextual_variable_two"));
            for (int j : optionsSequence) {
                JSONObject option = options.getJSONObject(j);
                JSONObject airAdvParams = new JSONObject();
                JSONObject scoringParams = new JSONObject();
                //Zero out bad values
                //TO DO: need to think of a more parameterisable way to do this
                double alpha = (Double) DataTypeConversions.getDoubleFromIntLong(option.get("alpha"));
                double beta = (Double) DataTypeConversions.getDoubleFromIntLong(option.get("beta"));
                double p = 0.0;
                double arm_reward = 0.001;
                // explore is reported as 0 for every option.
                int explore = 0;

                p = DataTypeConversions.getDouble(option, "arm_reward");
                arm_reward = p;

                // NaN is the only double not equal to itself. p was copied into arm_reward before
                // this check, so each of the two needs its own NaN reset.
                if (p != p) {
                    p = 0.0;
                }
                if (alpha != alpha) {
                    alpha = 0.0;
                }
                if (beta != beta) {
                    beta = 0.0;
                }
                if (arm_reward != arm_reward) {
                    arm_reward = 0.0;
                }
                // TO DO: catch different types of explore
                String offer = option.getString("optionKey");

                // params is reused across iterations: each option overwrites singleOffer, p and
                // business_logic before calling getValues. The returned object replaces params, so
                // later puts and the output mapping work on that object.
                singleOffer = (JSONObject) offerMatrixWithKey.getJSONObject(offer);
                params.put("business_logic", "value_calc");
                params.put("singleOffer", singleOffer);
                params.put("p", p);
                params = BusinessLogic.getValues(params);

                // The payment breakdown depends on this option's price, so it is recomputed for
                // every option.
                airAdvParams = getAirtimeAdvanceParameters(work, featuresObj, singleOffer);
                params.put("airtime_advance_parameters", airAdvParams);
                //put scoring and contextual variables in params
                scoringParams.put("alpha", alpha);
                scoringParams.put("beta", beta);
                scoringParams.put("arm_reward", arm_reward);
                scoringParams.put("p", p);
                scoringParams.put("explore", explore);

                scoringParams.put("contextual_variable_one", contextual_variable_one);
                scoringParams.put("contextual_variable_two", contextual_variable_two);
                scoringParams.put("preferred", preferred);
                scoringParams.put("offer", offer);

                params.put("scoring_parameters", scoringParams);

                JSONObject finalOffersObject = new JSONObject();
                // Each output entry copies params[value] when source is top_level, or
                // params[source][value] otherwise, and it is stored under name when given.
                // Example: {source: scoring_parameters, value: alpha, name: a} stores the option's
                // alpha as a. A missing key throws and aborts the whole call.
                for (int i = 0; i < outputParams.length(); i++) {
                    JSONObject op = outputParams.getJSONObject(i);
                    String outputName = op.getString("value");
                    if (op.has("name")) {
                        outputName = op.getString("name");
                    }
                    if (op.getString("source").equals("top_level")) {

                        finalOffersObject.put(outputName, params.get(op.getString("value")));
                    } else {
                        finalOffersObject.put(outputName, params.getJSONObject(op.getString("source")).get(op.getString("value")));
                    }
                }
                // Set after the mapping, so these two values replace any mapped field with the
                // same name.
                finalOffersObject.put("contextual_variable_one", contextual_variable_one);
                finalOffersObject.put("contextual_variable_two", contextual_variable_two);

                finalOffers.put(offerIndex, finalOffersObject);
                offerIndex++;
                // The cap is checked only after an add, so at least one record is kept whenever an
                // option is processed, even if resultcount is zero or negative. Example:
                // resultcount 3 with 10 options gives 3 records.
                if (offerIndex >= params.getInt("resultcount")) {
                    break;
                }

            }
            // Reached only when the sequence produced no options, so offerIndex is still 0 and the
            // default goes in first position.
            if (finalOffers.isEmpty()) {
                LOGGER.warn("PostScoreEcosystemRewardsParameterised:W002: No eligible offers, attempting to use default offer " + default_offer);
                if (!default_offer.equals("")) {
                    JSONObject defaultOffersObject = new JSONObject();
                    defaultOffersObject.put("offer", default_offer);
                    defaultOffersObject.put("offer_name", default_offer);
                    //TO DO: Replace with parameterisable lookup
                    defaultOffersObject.put("contextual_variable_one", contextual_variable_one);
                    defaultOffersObject.put("contextual_variable_two", contextual_variable_two);
                    defaultOffersObject.put("modified_offer_score", 0.0);
                    defaultOffersObject.put("score", 0.0);
                    defaultOffersObject.put("explore", 0);
                    // uuid must be in params, or this throws into the outer catch and no default
                    // is returned.
                    defaultOffersObject.put("uuid", params.get("uuid"));
                    defaultOffersObject.put("offer_value", 1.0);
                    finalOffers.put(offerIndex, defaultOffersObject);
                } else {
                    LOGGER.warn("PostScoreEcosystemRewardsParameterised:W003: No default offer configured");
                }
            }
            // Sorting reads modified_offer_score as a double; the default record sets it to 0.0
            // explicitly so it can be sorted.
            JSONArray sortJsonArray = JSONArraySort.sortArray(finalOffers, "modified_offer_score", "double", "d");
            predictModelMojoResult.put("final_result", sortJsonArray);
            predictModelMojoResult = getTopScores(params, predictModelMojoResult);
            double endTimePost = System.nanoTime();
            LOGGER.info("PlatformDynamicEngagement:I001: time in ms: "
                    + String.valueOf((double) (endTimePost - startTimePost) / 1000000));
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.error(e);
        }

        return predictModelMojoResult;

    }

    /**
     * The four conditions split every pair of comparisons with no overlap, so exactly one sets the
     * answer. Example: voice balance 5 against an average of 2, and data balance 10 against an
     * average of 50, gives Data. If a daily average feature is missing, the exception leaves the
     * default Voice.
     */
    public static String getPreferredType(JSONObject work, JSONObject featuresObj) {
        Double voice_balance = 0.0;
        Double data_balance = 0.0;
        String preferred = "Voice";
        try {
            if (work.has("voice_balance")) {
                voice_balance = DataTypeConversions.getDouble(work, "voice_balance");
            } else {
                LOGGER.error("PostScoreEcosystemRewardsParameterised: voice_balance not present in params, using default of 0");
            }
            if (work.has("data_balance")) {
                data_balance = DataTypeConversions.getDouble(work, "data_balance");
            } else {
                LOGGER.error("PostScoreEcosystemRewardsParameterised: data_balance not present in params, using default of 0");
            }
            double daily_voice_usage_avg = featuresObj.getDouble("daily_voice_usage_avg");
            double daily_data_usage_avg = featuresObj.getDouble("daily_data_usage_avg");
            if (voice_balance >= daily_voice_usage_avg & data_balance < daily_data_usage_avg) {
                preferred = "Data";
            }
            if (voice_balance < daily_voice_usage_avg & data_balance >= daily_data_usage_avg) {
                preferred = "Voice";
            }
            if (voice_balance < daily_voice_usage_avg & data_balance < daily_data_usage_avg) {
                preferred = "IntegratedBundle";
            }
            if (voice_balance >= daily_voice_usage_avg & data_balance >= daily_data_usage_avg) {
                preferred = "Any";
            }
        } catch (Exception e) {
            LOGGER.error("PostScoreEcosystemRewardsParameterised: Error in getPreferredType: " + e);
        }

        return preferred;
    }

    /**
     * Classifies how an offer's price would be paid from balance and airtime advance. Every field
     * starts with a default, so the map is still complete when any lookup throws partway through.
     */
    public static JSONObject getAirtimeAdvanceParameters(JSONObject work, JSONObject featuresObj, JSONObject singleOffer) {
        JSONObject airAdvParams = new JSONObject();
        String paymentType = "UNKNOWN";
        Double advance_amount = 0.0;
        String AALoanBreakUp = "NA";
        Double airtime_amount = 0.0;
        Double airtimeAdvanceLimit = 0.0;
        Double available_advance_value = 0.0;
        String airtimeAdvanceEligible = "missing";
        try {
            Double in_balance = 0.0;
            if (work.has("in_balance")) {
                in_balance = DataTypeConversions.getDouble(work, "in_balance");
            } else {
                LOGGER.error("PostScoreEcosystemRewardsParameterised: in_balance not present in params, using default of 0");
            }
            // TO DO: Hard coded values 3 and 11 for min and max advance, may need to parameterise.
            airtimeAdvanceEligible = work.getString("aaa_eligible"); // Eligible for airtime advance
            // Only y or Y makes the customer advance-eligible; a missing aaa_eligible throws
            // before classification and leaves the payment type UNKNOWN.
            boolean airtimeAdvEligibilityRule = airtimeAdvanceEligible.equalsIgnoreCase("y");
            airtimeAdvanceLimit = DataTypeConversions.getDouble(work, "airtime_advance_limit");
            // Reference price of the offer
            Double refrence_price = 0.0;
            refrence_price = singleOffer.getDouble("price");
            // The full advance limit is treated as available, with nothing deducted.
            available_advance_value = airtimeAdvanceLimit;
            //Payment rules
            boolean paymentRule1 = (refrence_price <= in_balance);
            boolean paymentRule2 = ((refrence_price <= available_advance_value) & (airtimeAdvEligibilityRule)); // Airtime advance
            boolean paymentRule3 = ((refrence_price <= (in_balance + available_advance_value)) & (airtimeAdvEligibilityRule)); // COM
            boolean paymentRule5 = (refrence_price == 0.0); // Free rule
            boolean paymentRule6 = (refrence_price >= 3.0); // 3 Rand rule
            boolean paymentRule8 = (in_balance >= 1.0);

            // Combined payment applies when balance plus advance covers the price, the balance
            // alone does not, and the balance is at least 1. Example: price 7.5, balance 2.4,
            // limit 10 gives advance ceil(7.5) - floor(2.4) = 6, airtime 7.5 - 6 = 1.5, and
            // R6AIR_J4Y.
            if (paymentRule3 & !paymentRule1 & paymentRule8) { // Do airtime Advance leg for J4Y
                paymentType = "COM";
                advance_amount = Math.ceil(refrence_price) - Math.floor(in_balance);
                // Advances between 0 and 3 are raised to 3. Example: price 2.5, balance 1.2 gives
                // 3 - 1 = 2, raised to 3; because the price is below 3, the airtime amount is the
                // full 2.5.
                if (advance_amount > 0.0 & advance_amount < 3.0) {
                    advance_amount = 3.0;
                }
                if (advance_amount > 0.0 & advance_amount < 3.0 & !paymentRule6) {
                    advance_amount = 3.0;
                    airtime_amount = refrence_price;
                } else if (refrence_price < advance_amount) {
                    airtime_amount = refrence_price;
                } else {
                    airtime_amount = refrence_price - advance_amount;
                }
                // Math.round returns a long, so the label holds a whole number such as R3AIR_J4Y.
                AALoanBreakUp = "R" + String.valueOf(Math.round((advance_amount))) + "AIR_J4Y";
            } else if (paymentRule2 & paymentRule6 & !paymentRule1) { // Airtime advance
                advance_amount = Math.ceil(refrence_price);
                airtime_amount = 0.0;
                AALoanBreakUp = "R" + String.valueOf(Math.round((advance_amount))) + "AIR_J4Y";
                paymentType = "AA";

            } else if (paymentRule5) {
                paymentType = "FREE";
            }
            // paymentType only ever holds string literals, and Java interns literals, so == works
            // as an equality test here. When no branch chose a type the advance is still 0.0, so
            // the range test passes and the offer falls back to IN, paid fully from balance.
            if ((paymentType == "UNKNOWN") & ((advance_amount < 3.0) | (advance_amount > 11.0))) {
                paymentType = "IN";
                available_advance_value = 0.0;
                advance_amount = 0.0;
                airtime_amount = refrence_price;
                AALoanBreakUp = "NA";
            }
        } catch (Exception e) {
            LOGGER.error("PostScoreEcosystemRewardsParameterised: Error in getAirtimeAdvanceParameters: " + e);
        }
        airAdvParams.put("paymentType", paymentType);
        airAdvParams.put("advance_amount", advance_amount);
        airAdvParams.put("airtime_amount", airtime_amount);
        airAdvParams.put("AALoanBreakUp", AALoanBreakUp);
        airAdvParams.put("available_advance_value", available_advance_value);
        airAdvParams.put("airtimeAdvanceEligible", airtimeAdvanceEligible);
        airAdvParams.put("airtimeAdvanceLimit", airtimeAdvanceLimit);
        return airAdvParams;
    }

}
