/*
 * Ranks contextual bandit offers for one scoring request and attaches the ranked list to the
 * prediction result. The static getPostPredict fills the request's two contextual variables and
 * keeps only options whose variables match them. For each matching option it applies the
 * configured business-logic and rule steps, then calls BusinessLogic and
 * getAirtimeAdvanceParameters, whose payment figures come from balances and the offer price. Each
 * surviving option becomes an output row built from the configured output parameters. The rows are
 * sorted and passed to getTopScores. A single params object is mutated and reused for every
 * option, so keys written while processing one option remain until the next option overwrites
 * them.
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
 * The inherited no-argument getPostPredict is left empty, so callers must use the static overload,
 * which receives its state through arguments.
 */
public class PostScoreDynamicInteractionParameterised extends PostScoreSuper {
	private static final Logger LOGGER = LogManager.getLogger(PostScoreDynamicInteractionParameterised.class.getName());

	/**
	 * Default constructor
	 */
	public PostScoreDynamicInteractionParameterised() {
		// default constructor
	}
	
	/**
	 * This method is not implemented as different get post predict method is
	 * implemented
	 */
	@Override
	public void getPostPredict() {
	  // method not implemented
	}

	/**
	 * Returns the same predictModelMojoResult object it was given, with final_result set and then
	 * reshaped by getTopScores; params is mutated along the way.
	 */
	public static JSONObject getPostPredict(JSONObject predictModelMojoResult, JSONObject params, CqlSession session,
			EasyPredictModelWrapper[] models) {
		double startTimePost = System.nanoTime();
		try {
			JSONObject featuresObj = predictModelMojoResult.getJSONObject("featuresObj");
			// With no configured matrix this stays empty, so each option later gets a defaultOffer
			// entry added inside the loop.
			JSONObject offerMatrixWithKey = new JSONObject();
			// fetch multi arm bandit offer matrix with key
			if (params.has("offerMatrixWithKey")) {
				offerMatrixWithKey = params.getJSONObject("offerMatrixWithKey");
			} else {
				LOGGER.info("No Offer Matrix with key configured, using generated defaults.");
			}
			// in_params is the object nested in params, so the contextual variables written below
			// become visible to the caller's params as well.
			JSONObject work = params.getJSONObject("in_params");
			JSONArray options = getOptions(params);
			JSONObject optionParams = getOptionsParams(params);
			getLocations(params);
			JSONObject contextual_variables = optionParams.getJSONObject("contextual_variables");
			JSONObject randomisation = optionParams.getJSONObject("randomisation");
			JSONArray outputParams = (JSONArray) ((JSONObject) params.getJSONObject("preloadCorpora")
					.get("output_parameters")).get("data");

			// Precedence is: a value already in in_params, then the feature whose name is
			// configured, then the empty string; an empty string later lets options match on this
			// variable whatever they hold.
			if (!work.has("contextual_variable_one")) {
				if (featuresObj.has(contextual_variables.getString("contextual_variable_one_name"))) {
					work.put("contextual_variable_one",
							featuresObj.get(contextual_variables.getString("contextual_variable_one_name")));
				} else {
					work.put("contextual_variable_one", "");
				}
			}
			if (!work.has("contextual_variable_two")) {
				if (featuresObj.has(contextual_variables.getString("contextual_variable_two_name"))) {
					work.put("contextual_variable_two",
							featuresObj.get(contextual_variables.getString("contextual_variable_two_name")));
				} else {
					work.put("contextual_variable_two", "");
				}
			}
			
			// Dynamic eligibilty config below
			boolean businessLogicPostProbability = false;
			boolean rulesPostProbability = false;

			JSONArray businessLogicPostProbabilityParams = new JSONArray();
			JSONArray rulesPostProbabilityParams = new JSONArray();
			String sortField = "arm_reward";
			
			// If either lookup throws, the flags keep what was set before the failure; for
			// example, a failure in the rules lookup still leaves business logic enabled.
			try {
				// get business_logic_post_probability parameters from config
				businessLogicPostProbabilityParams = RollingMasterSuper.getDynamicEligibilityParams(params, "business_logic_post_probability");
				if (businessLogicPostProbabilityParams.length() > 0) {
					businessLogicPostProbability = true;
				}
				// get rules_post_probability parameters from config
				rulesPostProbabilityParams = RollingMasterSuper.getDynamicEligibilityParams(params, "rules_post_probability");
				if (rulesPostProbabilityParams.length() > 0) {
					rulesPostProbability = true;
				}
			} catch (Exception e) {
				LOGGER.warn("PostScoreDynamicInteractionParameterised:E001: Error processing dynamic eligibilty criteria Error: " + e.getMessage());
			}

			String preferred = getPreferredType(work, featuresObj);

			JSONArray finalOffers = new JSONArray();
			int explore;
			int offerIndex = 0;
			int[] optionsSequence = generateOptionsSequence(options.length(), options.length());
			String contextual_variable_one = String.valueOf(work.get("contextual_variable_one"));
			String contextual_variable_two = String.valueOf(work.get("contextual_variable_two"));
			for (int j : optionsSequence) {
				JSONObject option = options.getJSONObject(j);
				JSONObject airtimeAdvanceParameters = new JSONObject();
				JSONObject scoringParameters = new JSONObject();
				// get offer key
				{
					String offer = option.getString("optionKey");
					// Adding the missing key here means the matrix lookup further down normally
					// finds an entry, and the nested matrix in params is changed too.
					if (!offerMatrixWithKey.has(option.getString("optionKey"))) {
						JSONObject singleOffer = defaultOffer(offer);
						offerMatrixWithKey.put(option.getString("optionKey"), singleOffer);
						LOGGER.warn("BEWARE, DEFAULT OFFER GENERATED. IN OPTIONS STORE AND NOT OFFER MATRIX: "
								+ option.getString("optionKey"));
					}
					// get contextual variable one and two for options
					String contextual_variable_one_Option = "";
					// The option's value is read only when the request value is non-empty, so an
					// empty request value matches any option, while a non-empty one needs an equal
					// option value and skips options that lack the key.
					if (option.has("contextual_variable_one")) {
						if (!contextual_variable_one.equals("")) {
							contextual_variable_one_Option = String.valueOf(option.get("contextual_variable_one"));
						}
					}
					String contextual_variable_two_Option = "";
					if (option.has("contextual_variable_two")) {
						if (!contextual_variable_two.equals("")) {
							contextual_variable_two_Option = String.valueOf(option.get("contextual_variable_two"));
						}
					}
					// if contextual_variable_one_Option and
					// contextual_variable_two_Option matches
					if (contextual_variable_one_Option.equals(contextual_variable_one)
							&& contextual_variable_two_Option.equals(contextual_variable_two)) {
						// get alpha, beta, arm_reward, exploratory status
						double alpha = (Double) DataTypeConversions.getDoubleFromIntLong(option.get("alpha"));
						double beta = (Double) DataTypeConversions.getDoubleFromIntLong(option.get("beta"));
						double accuracy = 0.001;
						if (option.has("accuracy")) {
							accuracy = (Double) DataTypeConversions.getDoubleFromIntLong(option.get("accuracy"));
						}
						double p = 0;
						double arm_reward = 0.001;
						explore = 0;
						// get options arm reward
						if (option.has("arm_reward")) {
							// Without arm_reward both p and arm_reward fall back to 0.001.
							p = (double) option.get("arm_reward");
							arm_reward = p;
						} else {
							p = arm_reward;
						}
						// x != x holds only for NaN, so NaN statistics are replaced by 0 before
						// they reach the outputs and the numeric sort.
						if (p != p) {
							p = 0;
						}
						if (alpha != alpha) {
							alpha = 0;
						}
						if (beta != beta) {
							beta = 0;
						}
						if (arm_reward != arm_reward) {
							arm_reward = 0;
						}
						// get cost and price of offers
						JSONObject singleOffer = new JSONObject();
						double offer_value = 1;
						double offer_cost = 1;
						double modified_offer_score = p;
						if (offerMatrixWithKey.has(offer)) {
							singleOffer = offerMatrixWithKey.getJSONObject(offer);
							if (singleOffer.has("offer_price")) {
								offer_value = DataTypeConversions.getDouble(singleOffer, "offer_price");
							}
							// When an offer has both forms, price overrides offer_price and cost
							// overrides offer_cost, because they are checked second.
							if (singleOffer.has("price")) {
								offer_value = DataTypeConversions.getDouble(singleOffer, "price");
							}
							if (singleOffer.has("offer_cost")) {
								offer_cost = singleOffer.getDouble("offer_cost");
							}
							if (singleOffer.has("cost")) {
								offer_cost = singleOffer.getDouble("cost");
							}
							modified_offer_score = p * (offer_value - offer_cost);
							boolean ruleFilter = false;
							
							try {
								if (businessLogicPostProbability) {
									RollingMasterSuper.eligibilityLogging(params, "============================Start business logic calculation====================================");
									// Each configuration entry replaces params with the returned
									// object, and the last sort_field seen wins; sortField lives
									// outside the option loop, so it persists for every later
									// option and for the final sort.
									for (int b=0; b<businessLogicPostProbabilityParams.length(); b++) {
										JSONObject businessLogicPostProbabilityParam = businessLogicPostProbabilityParams.getJSONObject(b);
										RollingMasterSuper.eligibilityLogging(params, "Adding business logic values to params");
										params = RollingMasterSuper.getBusinessLogicValues(params, businessLogicPostProbabilityParam,
												null, null, singleOffer);
										RollingMasterSuper.eligibilityLogging(params, "Calculated business logic values: "
												+ params.get("business_logic_results").toString());
										if (businessLogicPostProbabilityParam.has("sort_field")) {
											sortField = businessLogicPostProbabilityParam.getString("sort_field");
											RollingMasterSuper.eligibilityLogging(params, "Changing sort field from arm_reward to: "+sortField);
										}	
									}
									RollingMasterSuper.eligibilityLogging(params, "============================Completed business logic calculation====================================");
								}
								if (rulesPostProbability) {
									RollingMasterSuper.eligibilityLogging(params, "============================Start post probability rules calculation====================================");
									// rule processing
									for (int r=0; r<rulesPostProbabilityParams.length(); r++) {
										JSONObject rulesPostProbabilityParam = rulesPostProbabilityParams.getJSONObject(r);
										if (!RollingMasterSuper.checkRuleCondition(rulesPostProbabilityParam, params)) {
											// rule condition not met, continue to next offer
											ruleFilter = true;
											RollingMasterSuper.eligibilityLogging(params, "Rule condition not met, offer will not be added to output array: "+rulesPostProbabilityParam.toString());
											RollingMasterSuper.eligibilityLogging(params, "============================Completed post probability rules calculation====================================");
											break;
										}
									}
									if (ruleFilter == false) {
										RollingMasterSuper.eligibilityLogging(params, "All post probability rule conditions met, offer is eligible to be added to output array");
									}
									RollingMasterSuper.eligibilityLogging(params, "============================Completed post probability rules calculation====================================");
								}
							} catch (Exception e) {
								// An exception leaves ruleFilter as it was, so a failure before
								// any rule has failed still lets the option through to the output.
								LOGGER.error("PostScoreDynamicInteractionParameterised:E002: Error processing post probability dynamic eligibility criteria" + e.getMessage());
							}

							if (ruleFilter == false) {
								// These keys are overwritten for each option on the shared params
								// object, so the output mapping below reads the current option's
								// values.
								params.put("business_logic", "value_calc");
								params.put("singleOffer", singleOffer);
								params.put("p", p);
								params = BusinessLogic.getValues(params);
	
								airtimeAdvanceParameters = getAirtimeAdvanceParameters(work, featuresObj, singleOffer);
								params.put("airtime_advance_parameters", airtimeAdvanceParameters);
								// record all scoring parameters
								scoringParameters.put("alpha", alpha);
								scoringParameters.put("beta", beta);
								scoringParameters.put("arm_reward", arm_reward);
								scoringParameters.put("p", p);
								scoringParameters.put("explore", explore);
								scoringParameters.put("contextual_variable_one", contextual_variable_one);
								scoringParameters.put("contextual_variable_two", contextual_variable_two);
								scoringParameters.put("preferred", preferred);
								scoringParameters.put("offer", offer);
								params.put("scoring_parameters", scoringParameters);
		
								JSONObject finalOffersObject = new JSONObject();
								// outputName defaults to value; for example
								// {source:"scoring_parameters", value:"p", name:"score"} copies
								// the scoring_parameters p into the row as score, while source
								// top_level reads params.p directly.
								for (int i=0; i<outputParams.length(); i++) {
									JSONObject outputParam = outputParams.getJSONObject(i);
									String outputName = outputParam.getString("value");
									if (outputParam.has("name")) {
										outputName = outputParam.getString("name");
									}
									if (outputParam.getString("source").equals("top_level")) {
										finalOffersObject.put(outputName, params.get(outputParam.getString("value")));
									} else {
										finalOffersObject.put(outputName, params.getJSONObject(outputParam.getString("source")).get(outputParam.getString("value")));
									}
								}
								// offerIndex advances only for kept options, so the array has no
								// gaps.
								finalOffers.put(offerIndex, finalOffersObject);
								offerIndex++;
							}
						}
					}
				}
			}
			
			// The sort uses whichever sortField was last set, which is arm_reward unless a
			// business-logic entry changed it.
			JSONArray sortJsonArray = JSONArraySort.sortArray(finalOffers, sortField, "double", "d");
			
			predictModelMojoResult.put("final_result", sortJsonArray);
			predictModelMojoResult = getTopScores(params, predictModelMojoResult);
	
			double endTimePost = System.nanoTime();
			// nanoTime differences divided by 1,000,000 give milliseconds.
			LOGGER.info("PlatformDynamicEngagement:I001: time in ms: ".concat(String.valueOf((endTimePost - startTimePost) / 1000000)));
		} catch (Exception e) {
			// print error
			e.printStackTrace();
			LOGGER.error(e);
		}
		// After any exception above, the input object comes back without a fresh final_result.
		return predictModelMojoResult;
	}

	/**
	 * Compares balances from in_params with average daily usage from the features; a missing
	 * balance counts as 0.
	 */
	public static String getPreferredType(JSONObject work, JSONObject featuresObj) {
		Double voice_balance = 0.0;
		Double data_balance = 0.0;
		if (work.has("voice_balance")) {
			voice_balance = DataTypeConversions.getDouble(work, "voice_balance");
		} else {
			LOGGER.error("PostScoreBalanceEnquiryOnline: voice_balance not present in params, using default of 0");
		}
		if (work.has("data_balance")) {
			data_balance = DataTypeConversions.getDouble(work, "data_balance");
		} else {
			LOGGER.error("PostScoreBalanceEnquiryOnline: data_balance not present in params, using default of 0");
		}
		// getDouble throws when the feature is absent; inside getPostPredict that lands in the
		// outer handler, and no offers are ranked.
		double daily_voice_usage_avg = featuresObj.getDouble("daily_voice_usage_avg");
		double daily_data_usage_avg = featuresObj.getDouble("daily_data_usage_avg");
		String preferred = "Voice";
		// The four tests cover every combination of the two comparisons, e.g. voice 10 vs avg 5
		// and data 0.5 vs avg 1 gives Data; if NaN makes every comparison false, Voice remains.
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
		return preferred;
	}

	/**
	 * Chooses how the offer price would be paid from in_balance, airtime advance, or both, and
	 * returns the amounts with the eligibility inputs.
	 */
	public static JSONObject getAirtimeAdvanceParameters(JSONObject work, JSONObject featuresObj,
			JSONObject singleOffer) {
		JSONObject airtimeAdvanceParameters = new JSONObject();

		// J4YPaymentLogic
		Double in_balance = 0.0;
		if (work.has("in_balance")) {
			in_balance = DataTypeConversions.getDouble(work, "in_balance");
		} else {
			LOGGER.error("PostScoreBalanceEnquiryOnline: in_balance not present in params, using default of 0");
		}
		// if aaa_eligible is "Y"
		String airtimeAdvanceEligible = work.getString("aaa_eligible");
		boolean airtimeAdvEligibilityRule = airtimeAdvanceEligible.equalsIgnoreCase("y");
		// Airtime Advance Limit
		Double airtimeAdvanceLimit = DataTypeConversions.getDouble(work, "airtime_advance_limit");
		// price associated with the reference product
		Double refrence_price = 0.0;
		// Airtime Amount to be dispensed for this scoring pass.
		Double airtime_amount = 0.0;
		refrence_price = singleOffer.getDouble("price");
		// Available Advance Balance
		Double available_advance_value = airtimeAdvanceLimit;
		// Advance Amount to be applied for this scoring pass.
		Double advance_amount = 0.0;
		// Set up a catgorical variable to denote the how airtime is expected to be
		// conditioned
		String AALoanBreakUp = "NA";
		// in_balance can cover the cost of the reference service
		boolean paymentRule1 = refrence_price <= in_balance;
		// available advance can cover the cost of the reference service
		boolean paymentRule2 = refrence_price <= available_advance_value & airtimeAdvEligibilityRule;
		// available advance plus in_balance can cover the cost of the reference service
		boolean paymentRule3 = refrence_price <= (in_balance + available_advance_value) & airtimeAdvEligibilityRule;
		// refrence_price is zero : free offer
		boolean paymentRule5 = refrence_price == 0;
		// refrence_price is at least 3.0
		boolean paymentRule6 = refrence_price >= 3.0;
		// in_balance is at least 1.0 : what the client has now
		boolean paymentRule8 = in_balance >= 1.0;
		// Preferred Payment Options
		String paymentType = "UNKNOWN";
		// Combination payment needs at least 1.0 of balance that cannot cover the price alone,
		// e.g. price 5.5, balance 2.3, limit 10: advance = 6 - 2 = 4, airtime = 1.5, break-up
		// R4AIR_J4Y.
		if (paymentRule3 & !paymentRule1 & paymentRule8) {
			// use combination of advance and in_balance
			paymentType = "COM";
			// calculate the expected advance amount
			advance_amount = Math.ceil(refrence_price) - Math.floor(in_balance);

			// Advances are at least 3.0; e.g. price 2.5, balance 1.2 gives 3 - 1 = 2, raised to 3,
			// and since 2.5 < 3 the airtime is the full 2.5.
			if ((advance_amount > 0) & (advance_amount < 3.0)) {
				advance_amount = 3.0;
			}

			if ((advance_amount > 0) & (advance_amount < 3.0) & !paymentRule6) {
				advance_amount = 3.0;
				airtime_amount = refrence_price;
			} else if (refrence_price < advance_amount) {
				airtime_amount = refrence_price;
			} else {
				// airtime covers the price minus the advance amount
				airtime_amount = refrence_price - advance_amount;
			}
			// what advance should be granted (to nearest Rand)
			AALoanBreakUp = "R" + String.valueOf(Math.round(advance_amount)) + "AIR_J4Y";

		} else if (paymentRule2 & paymentRule6 & !paymentRule1) {
			// Advance-only payment for prices of at least 3.0 within the limit when the balance is
			// short, e.g. price 5.5, balance 0.5 (too low for COM): advance 6, airtime 0.
			paymentType = "AA";
			advance_amount = Math.ceil(refrence_price);
			airtime_amount = 0d;
			AALoanBreakUp = "R" + String.valueOf(Math.round(advance_amount)) + "AIR_J4Y";
		} else if (paymentRule5) {
			paymentType = "FREE";
		}
		// If UNKNOWN and advance amount below 3.0 or above 11.0 then:
		// set paymentType to "IN"
		if ((paymentType == "UNKNOWN") & ((advance_amount < 3.0) | (advance_amount > 11.0))) {
			// UNKNOWN is still the original literal only when no branch ran, and then
			// advance_amount is still 0, so every such case becomes IN, with the full price paid
			// from balance and no advance.
			paymentType = "IN";
			available_advance_value = 0.0;
			advance_amount = 0.0;
			airtime_amount = refrence_price;
			AALoanBreakUp = "NA";
		}
		airtimeAdvanceParameters.put("paymentType", paymentType);
		airtimeAdvanceParameters.put("advance_amount", advance_amount);
		airtimeAdvanceParameters.put("airtime_amount", airtime_amount);
		airtimeAdvanceParameters.put("AALoanBreakUp", AALoanBreakUp);
		airtimeAdvanceParameters.put("available_advance_value", available_advance_value);

		airtimeAdvanceParameters.put("airtimeAdvanceEligible", airtimeAdvanceEligible);
		airtimeAdvanceParameters.put("airtimeAdvanceLimit", airtimeAdvanceLimit);

		return airtimeAdvanceParameters;
	}

}
