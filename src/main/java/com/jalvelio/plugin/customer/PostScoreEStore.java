/*
 * Turns one customer's model prediction result into a ranked, trimmed list of offers.
 * getPostPredict reads the feature object and the request balances, and decides whether to use the
 * static offer matrix. For each offer it applies the whitelist and side-load filters, prices the
 * offer in vodabucks, computes a bundle value and a payment type, and keeps the offer if it passes
 * the eligibility rules. It then scores each kept offer with the first H2O model, or gives it 1.0
 * when there are no domain probabilities. The collected offers are sorted in descending order, and
 * getTopScores cuts them to resultcount with at most one offer per offer family, taken in order or
 * by random picks. params is changed along the way (default_lookup, in_params,
 * payment_method_code) and read again by later steps, so the order of these calls matters.
 */
package com.jalvelio.plugin.customer;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.EcosystemResponse;
import com.jalvelio.utils.DataTypeConversions;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.JSONArraySort;
import com.jalvelio.utils.MathRandomizer;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.h2o.ModelPredictWorkerH2O;

import hex.genmodel.easy.EasyPredictModelWrapper;
import hex.genmodel.easy.RowData;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods; the only shared state is the logger and the settings object loaded
 * once when the class is initialised.
 */
public class PostScoreEStore {

	private static final Logger LOGGER = LogManager.getLogger(PostScoreEStore.class.getName());
	static GlobalSettings settings;
	

	static {
		// Runs once at class load; either exception is printed and swallowed, so settings stays
		// null when the GlobalSettings constructor throws.
		try {
			settings = new GlobalSettings();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	public static void getPostPredict() {
	}



 

	/**
	 * Returns the same predictModelMojoResult object with "final_result" and "explore" set. On any
	 * exception the error is logged and the object is returned as it stood at that moment,
	 * possibly without a final_result.
	 */
	public static JSONObject getPostPredict(JSONObject predictModelMojoResult, JSONObject params, CqlSession session, EasyPredictModelWrapper[] models) {
		long startTime,endTime = 0;
		startTime = System.nanoTime();
		try {
			JSONObject domainsProbabilityObj = new JSONObject();
			RowData row = new RowData();
			// If domainsProbabilityObj is absent, the object stays empty. That both forces the
			// static matrix and later switches scoring to the fixed score of 1.0.
			if (predictModelMojoResult.has("domainsProbabilityObj")) {
				domainsProbabilityObj = (JSONObject) predictModelMojoResult.getJSONObject("domainsProbabilityObj");
			}
			if (domainsProbabilityObj.isEmpty()) {
				params.put("default_lookup", true);
			}
			// One RowData is built from "features" and reused for every scored offer; each scored
			// offer overwrites the same offer-level keys before prediction.
			row = ModelPredictWorkerH2O.toRowData(predictModelMojoResult.optJSONObject("features"));
			// Reads "featuresObj", not "features", and fills missing key fields with defaults in
			// place.
			JSONObject featuresObj = validateFeatures(predictModelMojoResult);
			if (!predictModelMojoResult.has("features")) {
				params.put("default_lookup", true);
				if (predictModelMojoResult.has("ErrorMessage"))
					LOGGER.error("PostScoreEStore:getPostPredict:E000: " + predictModelMojoResult.get("ErrorMessage"));
			}
			// After this call in_params always exists and holds the four balance keys, with 0.0
			// for any that were missing.
			params = validateInParams(params);
			JSONObject work = params.getJSONObject("in_params");
			// params must hold default_lookup by this point. It is set above only when domain
			// probabilities or features are missing, so otherwise the caller must supply it, or
			// get throws and the outer catch returns the input.
			boolean default_lookup = (boolean) params.get("default_lookup");
			// vodabuck, price information
			double voice_balance = DataTypeConversions.getDouble(work, "voice_balance");			
			double data_balance = DataTypeConversions.getDouble(work, "data_balance");
			double airtime_balance = DataTypeConversions.getDouble(work, "airtime_balance");
			double vodabucks_balance = DataTypeConversions.getDouble(work, "vodabucks_balance");
			double daily_voice_usage_avg = featuresObj.getDouble("daily_voice_usage_avg");
			double daily_data_usage_avg = featuresObj.getDouble("daily_data_usage_avg");		
			String payment_method_code = (String) featuresObj.get("payment_method_code");
			// On the fallback path the payment method comes from api_params.api_payment_method
			// instead of the feature store.
			if (default_lookup) {
				payment_method_code = (String) (params.getJSONObject("api_params")).get("api_payment_method");
			}
			boolean whitelist = false;
			ArrayList<String> offerWhiteList = new ArrayList<String>();
			ArrayList<String> sideLoadList = new ArrayList<String>();
			// The whitelist object carries a "whitelist" list of treatment codes and a "logicin"
			// flag. A true flag later makes every selection check pass.
			if ((params.has("whitelist")) && (!params.getJSONObject("whitelist").isEmpty())) {
				offerWhiteList = DataTypeConversions.getStringList(params.getJSONObject("whitelist").get("whitelist"));
				whitelist = DataTypeConversions.getBooleanFromString(params.getJSONObject("whitelist").get("logicin"));
			}
			
			boolean sideLoad = false;
			boolean tacticalDeal = false;
			
			// Side loading is only considered when gsm_tactical_offer is "y" (case ignored),
			// gsm_white_list exists and the whitelist flag is off. The value stored under
			// gsm_white_list must be an ArrayList for the cast to succeed.
			if (featuresObj.has("gsm_tactical_offer")) {
				String gsm_tactical_offer = (String) featuresObj.get("gsm_tactical_offer");
				tacticalDeal = gsm_tactical_offer.equalsIgnoreCase("y") ? true : false;
				if ((featuresObj.has("gsm_white_list") ) & !whitelist & tacticalDeal) {
					sideLoadList = (ArrayList<String>) featuresObj.get("gsm_white_list");
					if (sideLoadList.size() > 0) {
						sideLoad = true;
						LOGGER.info("Side Load Offers Available");
					}
				} 
			}
			
			// Stored so that later readers of params see the code actually used, including the
			// fallback one.
			params.put("payment_method_code", payment_method_code);
			
			// In the test below, & binds tighter than |, so it reads (preRule1 & preRule2) |
			// preRule3 | (preRule4 & preRule2). Example: a "p" customer with airtime 0.5 and
			// vodabucks 10 falls back through preRule4 & preRule2, and a "c" customer with
			// vodabucks 2 falls back through preRule3.
			boolean preRule1 = vodabucks_balance < 3.0;
			boolean preRule2 = (payment_method_code.equalsIgnoreCase("p") | payment_method_code.equalsIgnoreCase("h"));
			boolean preRule3 = (payment_method_code.equalsIgnoreCase("c") & vodabucks_balance < 3.0);
			boolean preRule4 = airtime_balance < 1.0;
			if ((preRule1 & preRule2) | preRule3 | preRule4 & preRule2) {
				params.put("default_lookup", true);
			}
			// Must come after the pre-rule update so that any fallback condition selects
			// offerMatrixStatic.
			JSONArray offerMatrix = getOfferMatrix(params);
			
			String channel = (String) (params.getJSONObject("api_params")).get("channel");
			
			// output offer data
			JSONArray finalOffers = new JSONArray();
			// offerIndex and j both count accepted offers. After the loop, i equals the matrix
			// length and is used in the log line.
			int offerIndex = 0;
			int i = 0;
			int j = 0;
			for (i = 0; i < offerMatrix.length(); i++) {
				JSONObject singleOffer = offerMatrix.getJSONObject(i);
				
				//Add data to final array if whitelist and offer treatment code matches
				if (offerWhiteList.size() > 0) {
					boolean skip = true;
					for (int w = 0; w < offerWhiteList.size();w++) {
						if (singleOffer.getString("offer_treatment_code").equalsIgnoreCase(offerWhiteList.get(w))) {
							System.out.println("Whitelist Item: " + offerWhiteList.get(w) + " -> to offer -> " + singleOffer.getString("offer_treatment_code"));
							skip = false;
							w=offerWhiteList.size()+1;
						}
					}
					if (skip) continue;
				}				
				
				//Add data to final array if Side Load contains offer code and if tactical deal is applicable
				if ((sideLoadList.size() > 0 ) & sideLoad) {
					boolean skip = true;
					for (int w = 0; w < sideLoadList.size();w++) {
						if (singleOffer.getString("offer_treatment_code").equalsIgnoreCase(sideLoadList.get(w))) {
							skip = false;
							w=sideLoadList.size()+1;
						}
					}
					if (skip) continue;
				}							
			

				double bundle_market_price = DataTypeConversions.getDouble(singleOffer, "price");
				double bundle_portfolio_price = DataTypeConversions.getDouble(singleOffer, "bundle_portfolio_price");
				singleOffer.getString("offer_family_cd");
				double alpha = DataTypeConversions.getDouble(singleOffer, "alpha");
				double beta = DataTypeConversions.getDouble(singleOffer, "beta");
				double offer_weight = DataTypeConversions.getDouble(singleOffer, "offer_weight");
				double cop_car_divider = DataTypeConversions.getDouble(singleOffer, "cop_car_divider");
				double cop_car_multiplier = DataTypeConversions.getDouble(singleOffer, "cop_car_multiplier");			
				
				double stretch_factor = DataTypeConversions.getDouble(featuresObj, "stretch_factor");
				double vodabuck_conversion_rate = DataTypeConversions.getDouble(featuresObj, "vodabuck_conversion_rate");
				double vodabuck_burn_factor = DataTypeConversions.getDouble(featuresObj, "vodabuck_burn_factor");
				double price_adjustment_factor = DataTypeConversions.getDouble(featuresObj, "price_adjustment_factor");				
								
				String contract_yn = singleOffer.getString("contract_yn");
				String prepaid_yn = singleOffer.getString("prepaid_yn");
				String hybrid_yn = singleOffer.getString("hybrid_yn");
				// getInt requires a numeric value; rules 5 to 7 compare it with 1.
				Integer offer_switch_flag = singleOffer.getInt("offer_switch_flag");
				String ussd_yn = singleOffer.getString("ussd_yn");
				String app_yn = singleOffer.getString("app_yn");

				// Defaults to "n", so offers without this key are not limited to whitelisted or
				// side-loaded customers.
				String whitelist_only = "n";
				if (singleOffer.has("whitelist_only_yn")) {
					whitelist_only = singleOffer.getString("whitelist_only_yn");
				}
				
				//Allow vodabucks for any number value price
				double vodabuck = 0.0;
				// Example: price 20, portfolio 10, adjustment 0.1, burn 0.2 and rate 2 give (20 -
				// 10×1.1×1.2)/2 = 3.4, rounded to 3. The result is negative when the adjusted
				// portfolio price exceeds the market price.
				vodabuck = (bundle_market_price-(bundle_portfolio_price*(1+price_adjustment_factor)*(1+vodabuck_burn_factor))) / vodabuck_conversion_rate;
				vodabuck = Double.valueOf(Math.round(vodabuck));

				//Stretch Value Calculation
				String cop_car = singleOffer.getString("cop_car").toLowerCase();
				double cop_car_value;
				if (featuresObj.has(cop_car)) {
					try {
						cop_car_value = featuresObj.getDouble(cop_car);
					} catch (Exception e) {
						cop_car_value = 0.0;
					}
				} else {
					cop_car_value = 0.0;
				}
				
				// Offers with no portfolio price are valued from their market price instead.
				Double refrence_price = 0.0;
				boolean rule0= (bundle_portfolio_price == 0.0);
				if (rule0) { 
					refrence_price = bundle_market_price;
				}
				else {
					refrence_price = bundle_portfolio_price;
				}
								
				// Example: reference 10, cop_car value 4, multiplier 1, divider 2, alpha 0.1,
				// stretch 0.4 and weight 1 give (10 - 2×1.5)×1 = 7.
				double bundle_value = (refrence_price-(cop_car_value*cop_car_multiplier/cop_car_divider)*(1+alpha+stretch_factor))*offer_weight;
				
				// Portfolio price > 0 with vodabucks > 0 gives "IN+VB"; with vodabucks 0 it gives
				// "IN". Vodabucks only gives "VB", and both zero gives "FREE". A negative vodabuck
				// matches no branch and stays "UNKNOWN". A card option is added when the portfolio
				// price exceeds 5.
				boolean paymentRule1 = bundle_portfolio_price > 0.0;
				boolean paymentRule2 = vodabuck > 0.0;
				boolean paymentRule3 = bundle_portfolio_price == 0.0;
				boolean paymentRule4 = vodabuck == 0.0;
				String paymentType = "UNKNOWN";
				String additionalPaymentType = "";
				if (paymentRule1 & paymentRule2) {
					paymentType = "IN+VB";
					
					//Check if we can Pay with CC
					if ( bundle_portfolio_price > 5 ) {
						additionalPaymentType += "CC+VB";
					}
					
				} else if (paymentRule1 & paymentRule4) {
					paymentType = "IN";
					
					//Check if we can Pay with CC
					if ( bundle_portfolio_price > 5 ) {
						additionalPaymentType += "CC";
					}					
				} else if (paymentRule2 & paymentRule3) {
					paymentType = "VB";
				} else if (paymentRule3 & paymentRule4) {
					paymentType = "FREE";
				}
				
				// The outer gate needs the payment method to match the offer (p, h or c with its
				// *_yn flag "y" and switch flag 1), the channel to match (app or ussd with its
				// flag), and the whitelist_only rule to hold. Inside the gate the third check
				// alone selects whenever a pre-rule, default_lookup or whitelist holds. Here
				// default_lookup is the local value read before the pre-rules ran. rule3 does not
				// affect selection; it only resets beta.
				boolean ruleSelect = false;
				boolean rule1 = bundle_value > 0.0;
				boolean rule2 = (vodabucks_balance - vodabuck) >= 0.0;
				boolean rule3 = airtime_balance >= bundle_portfolio_price;
				boolean rule4 = payment_method_code.equalsIgnoreCase("c");
				boolean rule5 = (payment_method_code.equalsIgnoreCase("p") & prepaid_yn.equalsIgnoreCase("y")
								& offer_switch_flag.equals(1));
				boolean rule6 = (payment_method_code.equalsIgnoreCase("h") & hybrid_yn.equalsIgnoreCase("y")
								& offer_switch_flag.equals(1));
				boolean rule7 = (payment_method_code.equalsIgnoreCase("c") & contract_yn.equalsIgnoreCase("y")
								& offer_switch_flag.equals(1));
				boolean rule8 = (channel.equalsIgnoreCase("app") & app_yn.equalsIgnoreCase("y")
								| channel.equalsIgnoreCase("ussd") & ussd_yn.equalsIgnoreCase("y"));
				boolean rule9 = whitelist_only.equalsIgnoreCase("n")
								| whitelist_only.equalsIgnoreCase("y") & (whitelist | sideLoad);	
				if (((rule5 & rule8 & rule9 | rule6 & rule8 & rule9) | (rule7 & rule8 & rule9))) {
					if ((rule1 & rule2 & preRule2) | whitelist) {ruleSelect = true;}	
					if ((rule1 & rule4) | whitelist) {ruleSelect = true;}
					if ((preRule1 & preRule2) | preRule3 | default_lookup | whitelist) {ruleSelect = true;}
					if (preRule3 | default_lookup | whitelist) {ruleSelect = true;};
				}

				// new logic flag - rules
				if (ruleSelect) {

					// With domain probabilities, offer attributes, balances and bundle_value go
					// into the shared row, and the first model's second class probability becomes
					// the score. A failed prediction is logged and leaves the score at 0.0.
					double offer_score = 0.00;
					if (!domainsProbabilityObj.isEmpty()) {
						row.put("offer_type", singleOffer.get("offer_type"));
						row.put("validity_unit", DataTypeConversions.getDoubleFromIntLong(singleOffer.get("validity_unit")));
						row.put("duration_category", singleOffer.get("duration_category"));
						
						row.put("bundle_allocation_mb", DataTypeConversions.getDoubleFromIntLong(singleOffer.get("bundle_allocation_mb")));
						row.put("bundle_allocation_mins", DataTypeConversions.getDoubleFromIntLong(singleOffer.get("bundle_allocation_mins")));
						row.put("bundle_allocation_sms", DataTypeConversions.getDoubleFromIntLong(singleOffer.get("bundle_allocation_sms")));
						row.put("bundle_allocation_airtime", DataTypeConversions.getDoubleFromIntLong(singleOffer.get("bundle_allocation_airtime")));

						row.put("bundle_portfolio_price", bundle_portfolio_price);
						row.put("airtime_balance", airtime_balance);
						row.put("vodabucks_balance", vodabucks_balance);

						row.put("bundle_value", bundle_value);

						
						try {

							double[] x = ModelPredictWorkerH2O
									.getProbabilities(ModelPredictWorkerH2O.getPredict(models[0], "none", row));

							offer_score = x[1];

						} catch (Exception e) {
							LOGGER.error(e);
						}
					} else {
						offer_score = 1.00;
					}

					// set costs and bundle values equal if airtime balance fails
					if (!rule3) {
						beta = 1.0; 
					}

					// Example: score 0.8, bundle value 7 and beta 0.5 give 0.64 × 3.5 = 2.24.
					double final_score = (offer_score * offer_score) * (bundle_value * beta);
					JSONObject price = new JSONObject();
					// Prepaid and hybrid customers pay the portfolio price in airtime, and
					// contract customers pay it in rand; the vodabuck part is the same for both.
					// Any other code leaves price empty.
					if (payment_method_code.equalsIgnoreCase("p") | payment_method_code.equalsIgnoreCase("h")) {
						price.put("airtime", bundle_portfolio_price);
						price.put("vodabucks", vodabuck);
						price.put("rand", 0.0);
					} else if (payment_method_code.equalsIgnoreCase("c")) {
						price.put("airtime", 0.0);
						price.put("vodabucks", vodabuck);
						price.put("rand", bundle_portfolio_price);
					}

					JSONObject finalOffersObject = new JSONObject();
					finalOffersObject.put("score", offer_score);
					finalOffersObject.put("final_score", final_score);
					// static_offers is the sort key on the fallback paths.
					finalOffersObject.put("static_offers", (Double) DataTypeConversions.getDoubleFromIntLong(singleOffer.get("static_offers")));
					finalOffersObject.put("offer_matrix", singleOffer);
					finalOffersObject.put("customer_segment", featuresObj.get("customer_segment"));
					finalOffersObject.put("price", price);
					finalOffersObject.put("offer_value", bundle_value);
					finalOffersObject.put("daily_data_usage_avg", daily_data_usage_avg);
					finalOffersObject.put("voice_balance", voice_balance);
					finalOffersObject.put("daily_voice_usage_avg", daily_voice_usage_avg);
					finalOffersObject.put("offer_treatment_code", singleOffer.get("offer_treatment_code"));
					finalOffersObject.put("offer_name", singleOffer.get("offer_treatment_code"));
					finalOffersObject.put("data_balance", data_balance);
					finalOffersObject.put("vodabucks_balance", vodabucks_balance);
					finalOffersObject.put("vodabuck_conversion_rate", vodabuck_conversion_rate);
					finalOffersObject.put("payment_type", paymentType);
					finalOffersObject.put("additional_payment_type", additionalPaymentType);			
					
					// When a budget is configured, params must hold featuresObj, and each offer
					// gets a spend_limit. getSelectedPredictResultExploreExploit then reads that
					// key for every candidate.
					if ( settings.getPredictorOfferBudget() != null) {
						JSONObject budgetItem = EcosystemResponse.obtainBudget(singleOffer, params.getJSONObject("featuresObj"), bundle_portfolio_price );
						double budgetSpendLimit = budgetItem.getDouble("spend_limit");						
						finalOffersObject.put("spend_limit", budgetSpendLimit);
					}
					
					// offerIndex keeps finalOffers dense, with no gaps left by skipped offers.
					finalOffers.put(offerIndex, finalOffersObject);
					offerIndex++;
					j++;
				}
			}
			
			LOGGER.info("PostScoreEStore: " +  params.get("uuid") + " - Offers processed: " + i + ", Offers scored: " + j );			
			//sort descending
			String sortField ;
			String sortSequence;		
			// On the fallback paths, the same pre-rules that pick the static matrix, offers are
			// ranked by their static_offers value, otherwise by final_score. Both sorts are
			// descending.
			if ((preRule1 & preRule2) | preRule3 | preRule4 & preRule2 | default_lookup ) {
				sortField = "static_offers";
				sortSequence = "d";
			} else {
				sortField = "final_score";
				sortSequence = "d";
			}
			// The sorted array replaces any earlier final_result, and getTopScores then trims it.
			JSONArray sortJsonArray = JSONArraySort.sortArray(finalOffers, sortField, "double", sortSequence);
			predictModelMojoResult.put("final_result", sortJsonArray);
			// Requires params to hold "explore"; without it getInt throws and the outer catch
			// returns the untrimmed sorted result.
			predictModelMojoResult = getTopScores(params, predictModelMojoResult);
			
		} catch (Exception e) {
			LOGGER.error(e);
			
		}
		endTime = System.nanoTime();
		LOGGER.info("PostScoreEStore:getPostPredict:I001: time in ms: " + String.valueOf((endTime - startTime)/1000000));
		return predictModelMojoResult;
	}

	/**
	 * Reads default_lookup from params, so it sees the pre-rule update, unlike the local copy in
	 * getPostPredict.
	 */
	private static JSONArray getOfferMatrix(JSONObject params) {
		boolean default_lookup = (boolean) params.get("default_lookup");
		JSONArray offerMatrix;
		if (default_lookup) {
			offerMatrix = (JSONArray) params.getJSONArray("offerMatrixStatic");
		} else {
			offerMatrix = (JSONArray) params.getJSONArray("offerMatrix");
		}
		return offerMatrix;
	}

	
	/**
	 * resultCount defaults to 1 and is capped at the list length. Example: 10 sorted offers with
	 * resultcount 3 keep the first three distinct families in exploit mode. An empty list yields
	 * an empty result.
	 */
	private static JSONObject getTopScores(JSONObject params, JSONObject predictResult) {

		int resultCount = 1;
		
		if (params.has("resultcount")) {
			resultCount = (int) params.getInt("resultcount");
		}

		if (predictResult.getJSONArray("final_result").length() <= resultCount ) {
			resultCount = predictResult.getJSONArray("final_result").length() ;
		} 		

		if (params.getInt("explore") == 0) {
			predictResult.put("final_result", getSelectedPredictResult(predictResult, resultCount));
			predictResult.put("explore", 0);
		}else { 
			predictResult.put("final_result", getSelectedPredictResultRandom(predictResult, resultCount));
			predictResult.put("explore", 1);
		}

		
		return predictResult;
	}


	public static JSONArray getSelectedPredictResultRandom(JSONObject predictResult, int numberOffers) {					
		return getSelectedPredictResultExploreExploit(predictResult, numberOffers, 1);
	}
	
	public static JSONArray getSelectedPredictResult(JSONObject predictResult, int numberOffers) {		
		return getSelectedPredictResultExploreExploit(predictResult, numberOffers, 0);
	}

	/**
	 * Keeps at most one offer per offer_family_cd (case ignored), ranked 1 upward in pick order,
	 * and stops once numberOffers offers are kept. Example: families A, A, B, C with numberOffers
	 * 2 keep the first A and B. With numberOffers 0 the stop test never matches, so every distinct
	 * family is kept. There is one pass per element, so random mode can return fewer offers,
	 * because repeated picks hit families already taken.
	 */
	public static JSONArray getSelectedPredictResultExploreExploit(JSONObject predictResult, int numberOffers, int explore) {
		JSONArray offers = new JSONArray();
		boolean skip = false;
		int resultLength = predictResult.getJSONArray("final_result").length();
		int k = 0;
		for (int j = 0; j < resultLength; j++) {
			JSONObject work = new JSONObject();
			
			if (explore == 1) {
				// Each step draws an index from MathRandomizer within 0 and resultLength-1 instead
				// of walking in sorted order.
				int rand = MathRandomizer.getRandomIntBetweenRange(0.0, resultLength-1);
				work = predictResult.getJSONArray("final_result").getJSONObject(rand);
			} else {
				work = predictResult.getJSONArray("final_result").getJSONObject(j);
			}
			
			JSONObject offerMatrixWork = work.getJSONObject("offer_matrix");
			String oFam = offerMatrixWork.getString("offer_family_cd");

			for (int x = 0; x < offers.length(); x++) {
				if (oFam.equalsIgnoreCase(offers.getJSONObject(x).getJSONObject("offer_matrix").getString("offer_family_cd"))) {
					skip = true;
					break;

				}
			}

			if (!skip) {
				
				// With budgeting on, only offers whose spend_limit is positive or exactly -1 are
				// kept and ranked.
				if (settings.getPredictorOfferBudget()!= null) {
					// OfferBudgeting - is turned on so check for -1 value, or positive value
					if (work.getDouble("spend_limit") > 0  | (work.getDouble("spend_limit")==-1)) {
						
						offers.put(k, setValuesFinal(work, (k + 1)));
						
						if ((k + 1) == numberOffers) {
							break;
						}
						k++;
					}
				} else {
					// OfferBudgeting is turned off - we dont have to care
					offers.put(k, setValuesFinal(work, (k + 1)));
					
					if ((k + 1) == numberOffers) {
						break;
					}
					k++;
				}
			}

			// Reset for each candidate so that one duplicate does not skip the following offers.
			skip = false;
		}
		return offers;
	}


	/**
	 * Builds the outward offer: its rank, a summary of its scoring fields, the offer matrix row,
	 * and price and payment details copied from the scored entry.
	 */
	private static JSONObject setValuesFinal(JSONObject work, int rank) {
		JSONObject offer = new JSONObject();
		offer.put("rank", rank);
		offer.put("result", setValues(work));
		offer.put("offer_matrix", work.getJSONObject("offer_matrix"));
		offer.put("price", work.get("price"));
		offer.put("customer_segment", work.get("customer_segment"));
		offer.put("vodabuck_conversion_rate", work.get("vodabuck_conversion_rate"));
		offer.put("payment_type", work.get("payment_type"));
		offer.put("additional_payment_type", work.get("additional_payment_type"));
		return offer;
	}
	
	/**
	 * Copies only the scoring and balance fields; missing keys make get throw.
	 */
	private static JSONObject setValues(JSONObject single) {
		JSONObject singleResult = new JSONObject();
		singleResult.put("score", single.get("score"));
		singleResult.put("final_score", single.get("final_score"));
		singleResult.put("offer_value", single.get("offer_value"));
		singleResult.put("daily_data_usage_avg", single.get("daily_data_usage_avg"));
		singleResult.put("voice_balance", single.get("voice_balance"));
		singleResult.put("daily_voice_usage_avg", single.get("daily_voice_usage_avg"));
		singleResult.put("offer_treatment_code", single.get("offer_treatment_code"));
		singleResult.put("offer_name", single.get("offer_name"));
		singleResult.put("data_balance", single.get("data_balance"));
		singleResult.put("vodabucks_balance", single.get("vodabucks_balance"));
		singleResult.put("vodabuck_conversion_rate", single.get("vodabuck_conversion_rate"));
		singleResult.put("payment_type", single.get("payment_type"));
		return singleResult;
	}
	
	/**
	 * Creates in_params when it is absent and fills missing balances with 0.0; values already
	 * present are kept.
	 */
	private static JSONObject validateInParams(JSONObject params) {
		JSONObject work = new JSONObject();
		if (params.has("in_params")) {
			work = params.getJSONObject("in_params");
		}
		if (!work.has("voice_balance")) work.put("voice_balance", 0.0);
		if (!work.has("airtime_balance")) work.put("airtime_balance", 0.0);
		if (!work.has("data_balance")) work.put("data_balance", 0.0);
		if (!work.has("vodabucks_balance")) work.put("vodabucks_balance", 0.0);
		params.put("in_params", work);
		return params;
	}
	
	/**
	 * Requires a featuresObj key, since getJSONObject throws without it. It fills three defaults
	 * in the same object and logs an error for each one it adds.
	 */
	public static JSONObject validateFeatures(JSONObject predictModelMojoResult) {
		JSONObject featuresObj = predictModelMojoResult.getJSONObject("featuresObj");

		// Payment Method Code
		if (!featuresObj.has("payment_method_code")) {
			featuresObj.put("payment_method_code", "p"); // default to Prepaid to avoid invalid data type
			LOGGER.error("PostScore:offerRecommender:validateFeatures:E001-1: " + " - Feature Store does not contain key fields: payment_method_code");
		}

		// daily voice usage avg
		if (!featuresObj.has("daily_voice_usage_avg")) {
			featuresObj.put("daily_voice_usage_avg", 0.0); // default to 0.0
			LOGGER.error("PostScore:offerRecommender:validateFeatures:E001-2: " + " - Feature Store does not contain key fields: daily_voice_usage_avg");
		}

		// Vodabuck Conversion Rate Code
		if (!featuresObj.has("vodabuck_conversion_rate")) {
			featuresObj.put("vodabuck_conversion_rate", 1.0); // default to 1.0
			LOGGER.error("PostScore:offerRecommender:validateFeatures:E001-3: " + " - Feature Store does not contain key fields: vodabuck_conversion_rate");
		}
		return featuresObj;
	}
	
	/**
	 * Returns false at the first of the five required keys that is missing, after logging which
	 * one; otherwise returns true.
	 */
	public static boolean validateOffers(JSONObject singleOffer) {
		// price
		if (!singleOffer.has("price")) {
			LOGGER.error("Critical fields not present in offerMatrix: price");
			return false;
		}

		// bundle_portfolio_price
		if (!singleOffer.has("bundle_portfolio_price")) {
			LOGGER.error("Critical fields not present in offerMatrix: bundle_portfolio_price");
			return false;
		}

		// offer_family_cd
		if (!singleOffer.has("offer_family_cd")) {
			LOGGER.error("Critical fields not present in offerMatrix: offer_family_cd");
			return false;
		}

		// offer_weight
		if (!singleOffer.has("offer_weight")) {
			LOGGER.error("Critical fields not present in offerMatrix: offer_weight");
			return false;
		}

		// alpha
		if (!singleOffer.has("alpha")) {
			LOGGER.error("Critical fields not present in offerMatrix: alpha");
			return false;
		}		
		return true;
	}
}
