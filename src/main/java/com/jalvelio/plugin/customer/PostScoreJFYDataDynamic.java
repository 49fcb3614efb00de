/*
 * Turns one customer's model prediction result into a ranked list of offers. getPostPredict fills
 * feature and input defaults through validateFeatures and validateInParams. It then walks the
 * dynamic engagement options in params and keeps those that match the customer's contextual values
 * and pass the eligibility, payment, channel, whitelist and time rules, building a scored record
 * for each. Records are sorted into general, default and dyd groups, merged into final_result, and
 * cut down by getTopScores, which picks in order or at random. The shared static settings decide
 * whether budget spend limits are attached and enforced.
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
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostScoreJFYDataDynamic {

	private static final Logger LOGGER = LogManager.getLogger(PostScoreJFYDataDynamic.class.getName());
	/**
	 * Built once when the class loads and shared by all calls; its getPredictorOfferBudget result
	 * switches budget handling on both in getPostPredict and in
	 * getSelectedPredictResultExploreExploit, so the two places agree on whether spend_limit
	 * exists.
	 */
	static GlobalSettings settings;
	static {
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
	 * Expects params to carry uuid, explore, api_params with channel, dynamicCorpora,
	 * preloadCorpora and offerMatrixWithKey, and expects the result to carry featuresObj. Both
	 * objects are changed in place, and the same result object is returned. Any exception in the
	 * body is caught and logged, so the caller can get the result back without final_result.
	 */
	public static JSONObject getPostPredict(JSONObject predictModelMojoResult, JSONObject params, CqlSession session, EasyPredictModelWrapper[] models) throws IOException {
		// Timing starts before the try block, so the elapsed time is logged even when processing
		// fails.
		long startTimePost = System.nanoTime();
		Object uuid = params.get("uuid");

		try {
			JSONObject domainsProbabilityObj = new JSONObject();
			RowData row = new RowData();
			if (predictModelMojoResult.has("domainsProbabilityObj")) {
				domainsProbabilityObj = predictModelMojoResult.getJSONObject("domainsProbabilityObj");
			}
			// An absent or empty domain probability object switches the call into default lookup,
			// which later changes which matrix is read, which offers are forced through and the
			// sort field.
			if (domainsProbabilityObj.isEmpty()) {
				params.put("default_lookup", true);
			}
			row = ModelPredictWorkerH2O.toRowData(predictModelMojoResult.optJSONObject("features"));
			// Adds defaults into the result's featuresObj in place, so the getString calls on plan
			// and exclusion fields below cannot fail for a missing key; a missing featuresObj
			// throws here and ends in the catch.
			JSONObject featuresObj = validateFeatures(predictModelMojoResult);

			// Missing model features also force default lookup, and any error text the model step
			// left is logged.
			if (!predictModelMojoResult.has("features")) {
				params.put("default_lookup", true);
				if (predictModelMojoResult.has("ErrorMessage"))
					LOGGER.error("PostScoreJFYData:getPostPredict:E000: " + predictModelMojoResult.get("ErrorMessage"));

			}

			// The clock is read once per call so every offer is judged against the same moment.
			Date todayDate = new Date();
			ZoneId z = ZoneId.of("Africa/Johannesburg");
			// Time of day uses this fixed zone, while the weekday below comes from formatting a
			// Date in the JVM's default zone, so the two can differ near midnight.
			LocalTime now = LocalTime.now(z);
			// Pattern "E" gives the short weekday name in the default locale, e.g. "Mon", which is
			// later compared with the entries of an offer's eligible_days.
			SimpleDateFormat weekDayFormat = new SimpleDateFormat("E");
			LocalTime startTimeOffer = LocalTime.parse("00:00:00");
			LocalTime endTimeOffer = LocalTime.parse("23:59:00");

			// Fills segment, aaa_eligible, offer_code and the balance fields so the reads below do
			// not throw.
			params = validateInParams(params);
			JSONObject work = params.getJSONObject("in_params");
			// The key must exist by now, either set above or supplied by the caller; params.get
			// throws JSONException when it is absent, which lands in the catch.
			boolean default_lookup = (boolean) params.get("default_lookup");
			// Fetch default options
			JSONArray options = (JSONArray) ((JSONObject) params.getJSONObject("dynamicCorpora").get("dynamic_engagement_options")).get("data");

			// The contextual_variables section names the feature keys that supply the customer's
			// two contextual values when in_params does not.
			JSONObject optionParams = (JSONObject) ((JSONObject) params.getJSONObject("dynamicCorpora").get("dynamic_engagement")).get("data");

			JSONObject contextual_variables = optionParams.getJSONObject("contextual_variables");
			JSONObject randomisation = optionParams.getJSONObject("randomisation");

			// Fill contextual variables from the features when not passed in
			if (!work.has("contextual_variable_one")) {
				// When the named feature is absent the value becomes an empty string, which
				// matches options that carry no contextual value of their own.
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

			double airtime_balance = DataTypeConversions.getDouble(work, "airtime_balance");
			double airtimeAdvanceLimit = DataTypeConversions.getDouble(work, "airtime_advance_limit");
			String youthSegment = work.getString("segment");
			String airtimeAdvanceEligible = work.getString("aaa_eligible"); // airtime_advancable_flag
			// Both flags are true only for "y" in any letter case; any other value, including the
			// "N" and "unknown" defaults, gives false.
			boolean airtimeAdvEligibilityRule = airtimeAdvanceEligible.equalsIgnoreCase("y");
			boolean youthSegmentRule = youthSegment.equalsIgnoreCase("y");

			// Direct lookup is on whenever offer_code is anything but "NA", the default set by
			// validateInParams.
			boolean offerCodeDirectLookup = !work.getString("offer_code").equalsIgnoreCase("NA");
			double daily_voice_usage_avg = DataTypeConversions.getDouble(featuresObj, "daily_voice_usage_avg");
			double daily_data_usage_avg = DataTypeConversions.getDouble(featuresObj, "daily_data_usage_avg");
			// Customers without a jfy_abuser feature are treated as non-abusers.
			String jfyAbuser = "N";
			if (featuresObj.has("jfy_abuser")) {
				jfyAbuser = featuresObj.getString("jfy_abuser");
			}
			boolean abuserRule = jfyAbuser.equalsIgnoreCase("y");

			String payment_method_code = "";
			// Precedence is api_params first, then in_params, then prepaid "p"; the
			// payment_method_code default put into featuresObj is not consulted here.
			if (params.getJSONObject("api_params").has("api_payment_method")) {
				payment_method_code = (String) params.getJSONObject("api_params").get("api_payment_method"); // retrieve from api
			} else if (params.getJSONObject("in_params").has("api_payment_method")) {
				payment_method_code = (String) params.getJSONObject("in_params").get("api_payment_method"); // retrieve from input params
			} else {
				payment_method_code = "p";
			}

			// Read once before the option loop; the loop later overwrites the explore entry in
			// params, which is what getTopScores reads.
			int explore_flag = params.getInt("explore");

			// Look for whitelist
			boolean whitelist = false;
			ArrayList<String> offerWhiteList = new ArrayList<String>();
			ArrayList<String> sideLoadList = new ArrayList<String>();
			if (params.has("whitelist") && !params.getJSONObject("whitelist").isEmpty()) {
				// The whitelist entry may be a java list or a JSONArray; each item is read as
				// text.
				offerWhiteList = DataTypeConversions.getStringList(params.getJSONObject("whitelist").get("whitelist"));
				// The whitelist flag comes from logicin, not from the list: a non-empty list
				// filters offers whatever logicin says, while only a true flag admits
				// whitelist-only offers and forces selection.
				whitelist = DataTypeConversions.getBooleanFromString(params.getJSONObject("whitelist").get("logicin")); // get inner or outer list

			}

			// Sideload Collection
			boolean sideLoad = false;
			// The gsm_white_list_jfy feature is read only when logicin is false.
			if (featuresObj.has("gsm_white_list_jfy") & !whitelist) {
				sideLoadList = (ArrayList<String>) featuresObj.get("gsm_white_list_jfy");
				if (sideLoadList.size() > 0)
					sideLoad = true;
			}

			// Sideload is switched off for all customers
			sideLoad = false;

			// set default offerings
			params.put("payment_method_code", payment_method_code);

			JSONObject defaults = (JSONObject) params.getJSONObject("preloadCorpora").get("default_offerings");
			// Each default_offerings text has its first and last characters dropped and is split
			// on commas, so "[A,B]" gives A and B; spaces are kept, so "[A, B]" gives " B", and
			// text shorter than two characters throws.
			String offersText = (String) ((JSONObject) defaults.get("Standard_Defaults")).get("offers");
			String trimmedOffers = offersText.substring(1, offersText.length() - 1);

			ArrayList<String> standard_defaults = new ArrayList<String>(Arrays.asList(trimmedOffers.split(",")));

			offersText = (String) ((JSONObject) defaults.get("No_Customer_Profile")).get("offers");
			trimmedOffers = offersText.substring(1, offersText.length() - 1);
			ArrayList<String> no_profile_defaults = new ArrayList<String>(Arrays.asList(trimmedOffers.split(",")));

			offersText = (String) ((JSONObject) defaults.get("Abusive_Users")).get("offers");
			trimmedOffers = offersText.substring(1, offersText.length() - 1);
			ArrayList<String> abuser_defaults = new ArrayList<String>(Arrays.asList(trimmedOffers.split(",")));

			offersText = (String) ((JSONObject) defaults.get("Dyd_NxtLvl")).get("offers");
			trimmedOffers = offersText.substring(1, offersText.length() - 1);
			ArrayList<String> dydNxtLvl_defaults = new ArrayList<String>(Arrays.asList(trimmedOffers.split(",")));

			// These three reads rely on the defaults validateFeatures added.
			String price_pln_type_desc = featuresObj.getString("price_pln_type_desc");
			String ebu_exclusion = featuresObj.getString("ebu_exclusion");
			String curr_price_pln_cd = featuresObj.getString("curr_price_pln_cd");

			// Some tariffs are rules exceptions
			boolean ruleMBBTopUp = curr_price_pln_cd.equalsIgnoreCase("WTD") | curr_price_pln_cd.equalsIgnoreCase("12T")
					| curr_price_pln_cd.equalsIgnoreCase("GGH") | curr_price_pln_cd.equalsIgnoreCase("GGL");

			// For example a "Mobile Broadband" plan on code "WTD" is not excluded, while the same
			// plan type on "unk" is.
			boolean rulePlanTypes = price_pln_type_desc.equalsIgnoreCase("Internet of Things")
					| (price_pln_type_desc.equalsIgnoreCase("Mobile Broadband") & !ruleMBBTopUp);
			boolean rulePlanCode = curr_price_pln_cd.equalsIgnoreCase("NOF6");
			boolean ruleEbuExclusion = ebu_exclusion.equalsIgnoreCase("y");

			// An ineligible customer has every option skipped in the loop below, so they get an
			// empty final_result.
			boolean inEligibleCustomer = rulePlanTypes | rulePlanCode | ruleEbuExclusion;

			// RULES
			boolean preRule1 = false;
			boolean preRule2 = payment_method_code.equalsIgnoreCase("p") | payment_method_code.equalsIgnoreCase("h");
			boolean preRule3 = payment_method_code.equalsIgnoreCase("c");
			boolean preRule4 = airtime_balance < 1.0; // amount converted to double

			// getOfferMatrix throws when the matrix key it picks is absent from params.
			JSONArray offerMatrix = getOfferMatrix(params);
			// Maps each optionKey to its offer record; the loop looks up every option here before
			// any skip, so a missing key throws even for ineligible customers.
			JSONObject offerMatrixObj = (JSONObject) params.get("offerMatrixWithKey");

			if (offerCodeDirectLookup) {
				offerMatrix = new JSONArray();
				offerMatrix.put(offerMatrix.length(),
						(JSONObject) ((JSONObject) params.get("offerMatrixWithKey")).get(work.getString("offer_code")));

			}
			if (inEligibleCustomer) {
				offerMatrix = new JSONArray(); // empty to prevent any spillover
			}

			String ss_data_segment = "FI_Low-CU_Low";
			if (featuresObj.has("ss_data_segment")) {
				ss_data_segment = featuresObj.getString("ss_data_segment");
			}

			String ss_voice_segment = "UNKNOWN";
			if (featuresObj.has("ss_voice_segment")) {
				ss_voice_segment = featuresObj.getString("ss_voice_segment");
			}

			String ss_integrated_segment = "UNKNOWN";
			if (featuresObj.has("ss_integrated_segment")) {
				ss_integrated_segment = featuresObj.getString("ss_integrated_segment");
			}
			// jfu_data_content_recs holds JSON text mapping offer codes to propensities; an empty
			// string leaves the map empty, and text that does not parse throws into the catch.
			JSONObject itemRecommendations = new JSONObject();
			if (featuresObj.has("jfu_data_content_recs")) {
				if (!featuresObj.getString("jfu_data_content_recs").isEmpty()) {
					itemRecommendations = new JSONObject(featuresObj.getString("jfu_data_content_recs"));
				}

			}

			// Must be present in api_params; only "app", "ussd" and "online" can satisfy the
			// channel rule.
			String channel = (String) params.getJSONObject("api_params").get("channel"); // retrieve from api
			// Consolidate Offers
			JSONArray finalOffers = new JSONArray();
			JSONArray defaultOffers = new JSONArray();
			JSONArray dydOffers = new JSONArray();
			JSONArray dydDefaultOffers = new JSONArray();
			int offerIndex = 0;

			int i = 0;
			int j = 0;

			// String.valueOf makes numeric and text values compare as text, so a feature value 5
			// matches an option value "5".
			String contextual_variable_one = String.valueOf(work.get("contextual_variable_one"));
			String contextual_variable_two = String.valueOf(work.get("contextual_variable_two"));
			
			for ( i = 0; i < options.length(); i++) {
				JSONObject option = options.getJSONObject(i);
				JSONObject singleOffer = offerMatrixObj.getJSONObject(option.getString("optionKey"));
				if (inEligibleCustomer) {
					continue;
				}
				// With direct lookup only the option whose key equals offer_code goes on.
				if (offerCodeDirectLookup && !option.getString("optionKey").equals(work.getString("offer_code"))) {
					continue;
				}

				// Check contextual values
				String contextual_variable_one_Option = "";
				// Options without contextual values use empty strings, and both values must equal
				// the customer's exactly, with letter case counted.
				if(option.has("contextual_variable_one")) {	
					contextual_variable_one_Option = String.valueOf(option.get("contextual_variable_one"));	
				}
				
				String contextual_variable_two_Option = "";
				if(option.has("contextual_variable_two")) {	
					contextual_variable_two_Option = String.valueOf(option.get("contextual_variable_two"));	
				}
				
				if (contextual_variable_one_Option.equals(contextual_variable_one) && contextual_variable_two_Option.equals(contextual_variable_two)) {
	
				// Fetch the Beta
				double alphaOl = (double) DataTypeConversions.getDoubleFromIntLong(option.get("alpha"));
				double betaOl = (double) DataTypeConversions.getDoubleFromIntLong(option.get("beta"));
				double accuracy = 0.001;

				if (option.has("accuracy")) {
					accuracy = (double) DataTypeConversions.getDoubleFromIntLong(option.get("accuracy"));
				}
				double p = 0.0;
				double arm_reward = 0.001;
				// Every option that passes the contextual match sets explore to 0 in params;
				// getTopScores reads that value, so ordered selection is used whenever any option
				// matched, whatever explore held on entry.
				params.put("explore", 0);
				// The option's arm_reward becomes the offer score; final_score later squares it.
				p = DataTypeConversions.getDouble(option, "arm_reward");
				arm_reward = p;

				// When a whitelist is given, an offer stays only if its treatment code equals an
				// entry, ignoring case; pushing w past the size ends the scan at the first hit.
				if (offerWhiteList.size() > 0) {
					boolean skip = true;
					for (int w = 0; w < offerWhiteList.size(); w++) {
						if (singleOffer.getString("offer_treatment_code").equalsIgnoreCase(offerWhiteList.get(w))) {
							System.out.println("Whitelist Item: " + offerWhiteList.get(w) + " -> to offer -> "
									+ singleOffer.getString("offer_treatment_code"));

							skip = false;
							w = offerWhiteList.size() + 1; // END LOOP

						}

					}
					if (skip) {
						continue;
					}

				}

				// SIDE LOAD---------------------------------------------
				if (sideLoadList.size() > 0 & sideLoad) {
					boolean skip = true;
					for (int w = 0; w < sideLoadList.size(); w++) {
						if (singleOffer.getString("offer_treatment_code").equalsIgnoreCase(sideLoadList.get(w))) {
							skip = false;
							w = sideLoadList.size() + 1; // END LOOP

						}

					}
					if (skip) {
						continue;
					}

				}
				// SIDE LOAD---------------------------------------------
				String jfu_offer_cd = singleOffer.getString("offer_treatment_code");
				double bundle_market_price = DataTypeConversions.getDouble(singleOffer, "price");
				double bundle_portfolio_price = DataTypeConversions.getDouble(singleOffer, "bundle_portfolio_price");
				String offer_family_cd = singleOffer.getString("offer_family_cd");

				// Extract Alpha
				double alpha = DataTypeConversions.getDouble(singleOffer, "alpha");
				double beta = bundle_market_price * 1.20;
				double offer_weight = DataTypeConversions.getDouble(singleOffer, "offer_weight");
				// Extract cop car divider, multiplier and airtime advance adjustor
				double cop_car_divider = DataTypeConversions.getDouble(singleOffer, "cop_car_divider");
				double cop_car_multiplier = DataTypeConversions.getDouble(singleOffer, "cop_car_multiplier");
				double airtime_adv_adjustor = DataTypeConversions.getDouble(singleOffer, "airtime_adv_adjustor");

				// Extract the reward conversion rate
				double vodabuck_conversion_rate = DataTypeConversions.getDouble(featuresObj, "vodabuck_conversion_rate");

				// EXTRACT VALUES
				// Boolean Rules for Non Voice
				String contract_yn = singleOffer.getString("contract_yn");
				String prepaid_yn = singleOffer.getString("prepaid_yn");
				String hybrid_yn = singleOffer.getString("hybrid_yn");

				Integer offer_switch_flag = singleOffer.getInt("offer_switch_flag");

				String ussd_yn = singleOffer.getString("ussd_yn");
				String app_yn = singleOffer.getString("app_yn");
				String online_yn = singleOffer.getString("online_yn");

				// Offers without this field count as not whitelist-only.
				String whitelist_only = "n";
				if (singleOffer.has("whitelist_only_yn")) {
					whitelist_only = singleOffer.getString("whitelist_only_yn");
				}

				if (singleOffer.has("whitelist_only_yn")) {
					whitelist_only = singleOffer.getString("whitelist_only_yn");
				}

				if (singleOffer.has("whitelist_only_yn")) {
					whitelist_only = singleOffer.getString("whitelist_only_yn");
				}

				double vodabuck = 0.0;

				// Extract the correct cop car and check against multiplier
				double cop_car_value;
				// cop_car names a feature, lower-cased, whose number feeds the offer value; a
				// missing or non-numeric feature gives 999, which pushes the value far below zero.
				String cop_car = DataTypeConversions.getString(singleOffer.get("cop_car")).toLowerCase();

				if (featuresObj.has(cop_car)) {

					try {
						cop_car_value = featuresObj.getDouble(cop_car);
					} catch (Exception e) {

						cop_car_value = 999;
					}

				} else {
					cop_car_value = 999; // if no feature start really high
				}

				// Payment Method Demarkation

				double refrence_price = 0.0;
				double airtime_amount = 0;

				// The reference price is the portfolio price unless that is zero, e.g. market 10
				// and portfolio 0 give 10.
				boolean rule0 = bundle_portfolio_price == 0;
				if (rule0) {
					refrence_price = bundle_market_price;
					airtime_amount = bundle_market_price;
				} else {
					refrence_price = bundle_portfolio_price;
					airtime_amount = bundle_portfolio_price;
				}

				// Example: reference 10, cop_car 4, multiplier 1, divider 2, alpha 1 and weight 1
				// give (10 - 4 × 1 / 2 × 1) × 1 = 8.
				double bundle_value = ((refrence_price - ((cop_car_value * cop_car_multiplier) / cop_car_divider ) * alpha )) * offer_weight;
				
				// Example: an advance limit of 20 with adjustor 0.5 allows 10 of advance.
				double available_advance_value = airtimeAdvanceLimit * airtime_adv_adjustor;

				double advance_amount = 0.0;
				String AALoanBreakUp = "NA";

				// Rules 2 and 3 hold only for advance-eligible customers; rule 1 is true when the
				// balance alone covers the price.
				boolean paymentRule1 = refrence_price <= airtime_balance;
				boolean paymentRule2 = refrence_price <= available_advance_value & airtimeAdvEligibilityRule;
				boolean paymentRule3 = refrence_price <= (airtime_balance + available_advance_value) & airtimeAdvEligibilityRule;
				boolean paymentRule5 = refrence_price == 0;
				boolean paymentRule6 = refrence_price >= 3;
				boolean paymentRule7 = refrence_price > 6; // cc payments allowed above this
				boolean paymentRule8 = airtime_balance > 0; // airtime balance allowed to be used

				String paymentType = "UNKNOWN";
				// COM splits the price between balance and advance. Example: price 7.5 and balance
				// 2.3 give an advance of 8 - 2 = 6, leaving 1.5 in airtime; price 4 and balance
				// 2.5 give 2, which is raised to 3 and leaves 1 in airtime.
				if (paymentRule3 & !paymentRule1 & paymentRule8) {
					paymentType = "COM";
					advance_amount = Math.ceil(refrence_price) - Math.floor( airtime_balance );
					
					boolean advanceAmtBelowMinRule = advance_amount > 0 & advance_amount < 3;
					
					if(advanceAmtBelowMinRule) {
						advance_amount = 3;
						if(!paymentRule6) {
							airtime_amount = refrence_price;
						}else {
							airtime_amount = refrence_price - advance_amount;
						}
						
					}else {
						if (refrence_price <= advance_amount) {
							airtime_amount = refrence_price;
						}else {
							airtime_amount = refrence_price - advance_amount;			
						}

					}
					AALoanBreakUp = "R"+ String.valueOf(Math.round(advance_amount)) + "AIR_J4Y";
				}else if (paymentRule2 & !paymentRule1) {
					advance_amount = Math.ceil( refrence_price);// min advance amount of 3
					if(paymentRule6) {
					}else {
						advance_amount = 3;
					}
					
					airtime_amount = 0;
					AALoanBreakUp = "R"+ String.valueOf(Math.round(advance_amount)) + "AIR_J4Y";
					paymentType = "AA";
				} else if (paymentRule5) { // Free offers
					paymentType = "FREE";
				}

				// Fall back to IN (or CC above 6) when the payment type is unknown or the advance is out of range; a free offer stays FREE
				paymentType = paymentType == "UNKNOWN" | paymentType != "FREE" & (advance_amount < 3.0  |  advance_amount > 11.0) ? "IN" : paymentType;
				
				// A balance-paid price above 6, e.g. 10, is marked CC, and all advance values are
				// cleared so the airtime covers the whole price.
				if(paymentType == "IN") {
					if(paymentRule7) {
						paymentType = "CC";
					}
					
					available_advance_value = 0.0;
					advance_amount = 0.0;
					airtime_amount = refrence_price;
					AALoanBreakUp = "NA";
				}

				// Time Control Extraction
				boolean timeOfferSelect = true;
				boolean dayOfferSelect = true;

				// Both bounds are exclusive, so with a window of 08:00 to 17:00 an offer is not
				// eligible at exactly 08:00.
				if (singleOffer.getString("time_control_yn").equalsIgnoreCase("y")) {
					startTimeOffer = LocalTime.parse(singleOffer.getString("start_time"));
					endTimeOffer = LocalTime.parse(singleOffer.getString("end_time"));
					timeOfferSelect = now.isAfter(startTimeOffer) & now.isBefore(endTimeOffer);
				}
				if (singleOffer.getString("day_control_yn").equalsIgnoreCase("y")) {
					String daysExtract = singleOffer.getString("eligible_days");
					// Days are split on commas with no trimming and are matched by exact,
					// case-sensitive text against the short weekday name.
					ArrayList<String> daysList = new ArrayList<String>(Arrays.asList(daysExtract.split(",")));
					dayOfferSelect = daysList.contains(weekDayFormat.format(todayDate));
				}

				// SELECT LOGIC
				int staticOfferVal = 0;
				// A static_offers value of 101 or more forces selection and routes the offer to
				// default handling; 501 or more keeps it out of the general list.
				staticOfferVal = singleOffer.getInt("static_offers");

				boolean ruleSelect = false;

				// DEFINE ALL THE RULES for condition control
				boolean rule1 = (explore_flag == 0 & bundle_value > 0) | explore_flag == 1;

				boolean rule2 = true;
				boolean rule3 = airtime_balance+available_advance_value >= refrence_price;

				boolean rule4 = payment_method_code.equalsIgnoreCase("c");
				// Each rule needs the offer switched on (flag 1) and open to the customer's
				// payment method.
				boolean rule5 = (payment_method_code.equalsIgnoreCase("p") & prepaid_yn.equalsIgnoreCase("y") & offer_switch_flag.equals(1));
				boolean rule6 = (payment_method_code.equalsIgnoreCase("h") & hybrid_yn.equalsIgnoreCase("y") & offer_switch_flag.equals(1));
				boolean rule7 = (payment_method_code.equalsIgnoreCase("c") & contract_yn.equalsIgnoreCase("y") & offer_switch_flag.equals(1));

				boolean rule8 =  (channel.equalsIgnoreCase("app") & app_yn.equalsIgnoreCase("y")) | (channel.equalsIgnoreCase("ussd") & ussd_yn.equalsIgnoreCase("y")) | (channel.equalsIgnoreCase("online") & online_yn.equalsIgnoreCase("y"));
				// Whitelist-only offers pass only when logicin made whitelist true or sideLoad is
				// on.
				boolean rule9 = whitelist_only.equalsIgnoreCase("n") | (whitelist_only.equalsIgnoreCase("y") & (whitelist | sideLoad));
				boolean rule10 = dayOfferSelect & timeOfferSelect;
				boolean rule11 = (rule8 & rule9 & rule10);

				// Airtime balance limitations
				boolean rule12 = airtime_balance > 0 & bundle_portfolio_price <= airtime_balance;
				// Absolute rules for selection

				boolean rule90 = (rule5 & rule11 | rule6& rule11 | rule7& rule11) & rule12;

				if (rule90) {
					// potential candidate check
					if (rule1 | whitelist) {
						ruleSelect = true;
					}

					// Default lookup, a logicin whitelist, direct lookup or a static value of 101
					// or more select the offer even when its value is not positive.
					if (default_lookup | whitelist | offerCodeDirectLookup | staticOfferVal >= 101) {
						ruleSelect = true;
					}

				}
				if (ruleSelect) {
					double offer_score = p;
					double recencyWeightedPropensity = 0.001;

					double behaviouralSegmentPropensity = 0.001;
					double itemRecommendationPropensity = 0.001;
					

					// An offer code missing from offer_stats is logged and keeps the 0.001
					// propensity.
					try {

						JSONObject offerRecencyStats = (JSONObject) ((JSONObject) params.getJSONObject("preloadCorpora").get("offer_stats")).get(jfu_offer_cd);
						recencyWeightedPropensity = offerRecencyStats.getDouble("offer_propensity");
					} catch (Exception e) {
						LOGGER.error("PostScoreJFY: No Offer Stats Propensity Available : "+jfu_offer_cd);
					}

					if(itemRecommendations.has(jfu_offer_cd)) {
						itemRecommendationPropensity = itemRecommendations.getDouble(jfu_offer_cd);
					}

					// Sort out the beta for Payment

					if (!rule3) { // no payment
						beta = 1;
					}

					double model_score = offer_score ;
					// Example: an arm reward of 0.5 and an offer value of 8 give 0.5 × 0.5 × 8 =
					// 2.0.
					double final_score = (offer_score * offer_score) * bundle_value;
					
					// Price split by payment method
					JSONObject price = new JSONObject();

					// Prepaid and hybrid prices show airtime and advance, contract prices show the
					// amount as rand, and any other payment code leaves price empty; the vodabucks
					// part is always 0.0 here.
					if (payment_method_code.equalsIgnoreCase("p") | payment_method_code.equalsIgnoreCase("h")) {
						price.put("airtime", airtime_amount);
						price.put("vodabucks", vodabuck);
						price.put("rand", 0.0);
						price.put("airtime_advance", advance_amount);

					} else if (payment_method_code.equalsIgnoreCase("c")) {
						price.put("airtime", 0.0);
						price.put("vodabucks", vodabuck);
						price.put("rand", airtime_amount);
						price.put("airtime_advance", 0.0);

					}
					JSONObject finalOffersObject = new JSONObject();
					finalOffersObject.put("score", offer_score);
					finalOffersObject.put("model_score", model_score);
					finalOffersObject.put("content_score", itemRecommendationPropensity);
					finalOffersObject.put("recency_score", recencyWeightedPropensity);
					finalOffersObject.put("segment_stats_score", behaviouralSegmentPropensity);
					finalOffersObject.put("final_score", final_score);
					// Stored as a double so it can serve as the sort field under default lookup.
					finalOffersObject.put("static_offers", (double) DataTypeConversions.getDoubleFromIntLong(singleOffer.get("static_offers")));
					finalOffersObject.put("loan_breakup", AALoanBreakUp);
					finalOffersObject.put("offer_matrix", singleOffer);
					finalOffersObject.put("price", price);
					finalOffersObject.put("cop_car", cop_car_value);
					finalOffersObject.put("offer_value", bundle_value);
					finalOffersObject.put("daily_data_usage_avg", daily_data_usage_avg);
					finalOffersObject.put("daily_voice_usage_avg", daily_voice_usage_avg);
					finalOffersObject.put("offer_treatment_code", singleOffer.get("offer_treatment_code"));
					finalOffersObject.put("offer_name", singleOffer.get("offer_treatment_code"));
					finalOffersObject.put("payment_type", paymentType);
					finalOffersObject.put("default_segment", "none");
					finalOffersObject.put("contextual_variable_one", contextual_variable_one_Option);
					finalOffersObject.put("contextual_variable_two", contextual_variable_two_Option);
					finalOffersObject.put("alpha", alphaOl);
					finalOffersObject.put("beta", betaOl);
					finalOffersObject.put("weighting", (double) DataTypeConversions.getDoubleFromIntLong(option.get("weighting")));
					finalOffersObject.put("explore", 0);
					finalOffersObject.put("arm_reward", arm_reward);

					// Budget adding here
					if (settings.getPredictorOfferBudget() != null) {
						// Reads featuresObj from params, not from the prediction result, and
						// stores the spend limit that selection later checks.
						JSONObject budgetItem = EcosystemResponse.obtainBudget(singleOffer, params.getJSONObject("featuresObj"), bundle_portfolio_price);
						double budgetSpendLimit = budgetItem.getDouble("spend_limit");
						finalOffersObject.put("spend_limit", budgetSpendLimit);
					}
					// Handle Dyd Offers
					String free_promo_100pct_yn = singleOffer.getString("free_promo_100pct_yn");
					boolean isDydOffer = free_promo_100pct_yn.equalsIgnoreCase("y");

					if (isDydOffer) {
						boolean dydDefaultRule = dydNxtLvl_defaults.contains(jfu_offer_cd);

						// A free-promo offer listed in the Dyd_NxtLvl defaults is marked for dyd
						// presentation only for youth-segment customers; other free-promo offers
						// go to dydOffers.
						if (dydDefaultRule & youthSegmentRule) {
							finalOffersObject.put("default_presentation", "dyd");
							dydDefaultOffers.put(finalOffersObject);
						} else {
							dydOffers.put(finalOffersObject);
						}

					} else if (staticOfferVal >= 101) {

						boolean abuserDefaults = abuser_defaults.contains(jfu_offer_cd) & abuserRule;

						if (abuserDefaults) {
							finalOffersObject.put("default_segment", "abuser");
						}

						// The offer joins defaultOffers whenever it is a standard default for a
						// non-abuser outside default lookup, but it is labelled "standard" only
						// when rule1 failed.
						boolean standardDefaults = standard_defaults.contains(jfu_offer_cd) & !abuserRule & !default_lookup;
						// Inverse of Explore Flag
						if (standardDefaults) {
							if (!rule1) {
								finalOffersObject.put("default_segment", "standard");
							}

						}
						// The abuser rule and the default_lookup flag keep the three labels
						// mutually exclusive, so at most one label is set.
						boolean noProfileDefaults = no_profile_defaults.contains(jfu_offer_cd) & !abuserRule & default_lookup;
						if (noProfileDefaults) {
							finalOffersObject.put("default_segment", "no_profile");
						}

						boolean notEligibleForStdPresents = staticOfferVal >= 501;//501 rule

						if (abuserDefaults | standardDefaults | noProfileDefaults) { // Add Defaults offerings
							defaultOffers.put(finalOffersObject);
						}

						// An offer with 501 or more that matches no default list is dropped, while
						// one from 101 to 500 that matches a list lands in both lists.
						if (!notEligibleForStdPresents) {
							finalOffers.put(offerIndex, finalOffersObject);
							offerIndex++;
						}

					} else {
						finalOffers.put(offerIndex, finalOffersObject);
						offerIndex++;
					}
					j++;
				}
				}// Contextual additions
			} 
			// Apply sorting function Sort Score

			JSONArray sortedFinalJsonArray = new JSONArray();

			String sortField;
			String sortSequence;
			// Default lookup ranks by static_offers and normal lookup ranks by final_score, both
			// descending.
			if (default_lookup) {
				sortField = "static_offers";
				sortSequence = "d";

			} else {
				sortField = "final_score";
				sortSequence = "d";
			}
				// sort Arrays by score desc
				JSONArray sortedGeneral = JSONArraySort.sortArray(finalOffers, sortField, "double", sortSequence);
				JSONArray sortedDefault = JSONArraySort.sortArray(defaultOffers, sortField, "double", sortSequence);
				JSONArray sortedDYD = JSONArraySort.sortArray(dydOffers, sortField, "double", sortSequence);

				// Append default offers after the general ones
				int m = 0;
				// Default offers follow the general ones, so an offer in both lists appears twice;
				// exploit selection later drops the second copy as a repeated family.
				for (m = 0; m < sortedDefault.length(); m++) {
					JSONObject offer = (JSONObject) sortedDefault.getJSONObject(m);
					sortedGeneral.put(offer);
				}

				// Only the top dyd offer is kept, and it leads the final list.
				if (sortedDYD.length() > 0) {
					sortedFinalJsonArray.put(0, (JSONObject) sortedDYD.getJSONObject(0));
				}

				m = 0;
				for (m = 0; m < sortedGeneral.length(); m++) {
					JSONObject offer = (JSONObject) sortedGeneral.getJSONObject(m);
					sortedFinalJsonArray.put(offer);
				}

			// Collate Outputs
			predictModelMojoResult.put("final_result", sortedFinalJsonArray);
			// Reduces final_result to the requested number of offers and writes the explore mode
			// used.
			predictModelMojoResult = getTopScores(params, predictModelMojoResult);

		} catch (Exception e) {
			e.printStackTrace();

			LOGGER.error(e);
		}

		long endTimePost = System.nanoTime();
		// Integer division turns nanoseconds into whole milliseconds, e.g. 2,499,999 ns logs as 2.
		long totalTimePost = (endTimePost - startTimePost) / 1000000;
		LOGGER.info("PostScoreJFYData:getPostPredict:I001:UUID: " + uuid + " time in ms: " + String.valueOf(totalTimePost));
		return predictModelMojoResult;
	}

	/**
	 * Default lookup reads the static matrix, otherwise the regular one; params.getJSONArray
	 * throws when the chosen key is missing.
	 */
	private static JSONArray getOfferMatrix(JSONObject params) {

		boolean default_lookup = (boolean) params.get("default_lookup");
		JSONArray offerMatrix;
		if (default_lookup) {
			offerMatrix = params.getJSONArray("offerMatrixStatic");
		} else {
			offerMatrix = params.getJSONArray("offerMatrix");
		}
		return offerMatrix;

	}

	/**
	 * resultcount defaults to 1 and is capped at the list length, e.g. 5 offers with resultcount 3
	 * give at most 3, and 2 offers with resultcount 3 give at most 2; the explore entry in params
	 * picks ordered or random selection.
	 */
	private static JSONObject getTopScores(JSONObject params, JSONObject predictResult) {
		// number of top offers to return
		int resultCount = 1;

		if (params.has("resultcount")) {
			resultCount = params.getInt("resultcount");
		}

		// make sure number of offers are not more then scored
		if (predictResult.getJSONArray("final_result").length() <= resultCount) {
			resultCount = predictResult.getJSONArray("final_result").length();
		}
		if (params.getInt("explore") == 0) {
			predictResult.put("final_result", getSelectedPredictResult(predictResult, resultCount));
			predictResult.put("explore", 0);

		} else {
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
	 * Runs one pass per entry in final_result, taking entries in order when exploring is off or by
	 * random index when it is on, and gives each accepted offer a rank from 1 upward until
	 * numberOffers is reached.
	 */
	public static JSONArray getSelectedPredictResultExploreExploit(JSONObject predictResult, int numberOffers,
			int explore) {

		JSONArray offers = new JSONArray();
		boolean skip = false;
		int x;
		int resultLength = predictResult.getJSONArray("final_result").length();

		// get top scores and put into sep array

		int k = 0;
		for (int j = 0; j < resultLength; j++) {
			JSONObject work = new JSONObject();
			if (explore == 1) {
				// get random integer in the length of the result
				int rand = MathRandomizer.getRandomIntBetweenRange(0.0, resultLength - 1);
				work = predictResult.getJSONArray("final_result").getJSONObject(rand);
			} else {
				work = predictResult.getJSONArray("final_result").getJSONObject(j);
			}

			JSONObject offerMatrixWork = work.getJSONObject("offer_matrix");
			String oFam = offerMatrixWork.getString("offer_family_cd");

			x = 0; // reset and satisfy condition
			// Looks for an already chosen offer of the same family; in exploit mode a match skips
			// the entry, so the first and highest-ranked offer per family wins, e.g. families A,
			// A, B with a count of 2 give the first A and B. In explore mode repeats are allowed.
			while (x < offers.length()) {
				if (!oFam.equalsIgnoreCase(offers.getJSONObject(x).getJSONObject("offer_matrix").getString("offer_family_cd"))) {
					x++;
					continue; // skip to next
				} else {
					// if exploit then skip else upsert 
					if(explore == 0) skip = true;
					break; // break from while skip to next
				}
			}

			// if not duplicate offer family then use
			if (!skip) {

				if (settings.getPredictorOfferBudget() != null) {

					// spend limit positive or unlimited (-1)
					if (work.getDouble("spend_limit") > 0 | work.getDouble("spend_limit") == -1) {
						offers.put(k, setValuesFinal(work,  k + 1));
						if (k + 1 == numberOffers)
							break;
						k++;
					}
				} else {
					offers.put(k, setValuesFinal(work, k + 1));
					if (k + 1 == numberOffers)
						break;
					k++;
				}

			}
			skip = false; // reset skip value

		}

		return offers;
	}

	/**
	 * Wraps the scoring fields with the 1-based rank and repeats offer_matrix, price and
	 * payment_type at the top level.
	 */
	private static JSONObject setValuesFinal(JSONObject work, int rank) {
		JSONObject offer = new JSONObject();
		offer.put("rank", rank);
		offer.put("result", setValues(work));
		offer.put("offer_matrix", work.getJSONObject("offer_matrix"));
		offer.put("price", work.get("price"));
		offer.put("payment_type", work.get("payment_type"));

		return offer;
	}

	/**
	 * Copies the scoring and label fields that getPostPredict writes; alpha, beta, weighting,
	 * arm_reward, static_offers and spend_limit are left out, and a missing key makes get throw.
	 */
	private static JSONObject setValues(JSONObject single) {
		JSONObject singleResult = new JSONObject();
		singleResult.put("score", single.get("score"));
		singleResult.put("model_score", single.get("model_score"));
		singleResult.put("content_score", single.get("content_score"));
		singleResult.put("recency_score", single.get("recency_score"));
		singleResult.put("segment_stats_score", single.get("segment_stats_score"));
		singleResult.put("final_score", single.get("final_score"));
		singleResult.put("cop_car", single.get("cop_car"));
		singleResult.put("offer_value", single.get("offer_value"));
		singleResult.put("daily_data_usage_avg", single.get("daily_data_usage_avg"));
		singleResult.put("daily_voice_usage_avg", single.get("daily_voice_usage_avg"));
		singleResult.put("offer_treatment_code", single.get("offer_treatment_code"));
		singleResult.put("offer_name", single.get("offer_name"));
		singleResult.put("payment_type", single.get("payment_type"));
		singleResult.put("loan_breakup", single.get("loan_breakup"));
		singleResult.put("default_segment", single.get("default_segment"));
		singleResult.put("contextual_variable_one", single.get("contextual_variable_one"));
		singleResult.put("contextual_variable_two", single.get("contextual_variable_two"));
		
		return singleResult;
	}

	/**
	 * Creates in_params when absent and fills missing fields in place, e.g. {} becomes balance
	 * 0.0, advance limit 0.0, aaa_eligible "N", segment "unknown" and offer_code "NA".
	 */
	private static JSONObject validateInParams(JSONObject params) {

		JSONObject work = new JSONObject();
		if (params.has("in_params")) {
			work = params.getJSONObject("in_params");
		}

		if (!work.has("airtime_balance")) {
			work.put("airtime_balance", 0.0);
		}
		if (!work.has("airtime_advance_limit")) {
			work.put("airtime_advance_limit", 0.0);
		}
		if (!work.has("aaa_eligible")) {
			work.put("aaa_eligible", "N");
		}
		if (!work.has("segment")) {
			work.put("segment", "unknown");
		}

		if (!work.has("offer_code")) {
			work.put("offer_code", "NA");
		}

		params.put("in_params", work);

		return params;
	}

	/**
	 * Adds defaults only for absent keys and returns the same featuresObj it changed;
	 * getJSONObject throws when the result has no featuresObj.
	 */
	public static JSONObject validateFeatures(JSONObject predictModelMojoResult) {
		JSONObject featuresObj = predictModelMojoResult.getJSONObject("featuresObj");
		
		if (!featuresObj.has("payment_method_code")) {
			featuresObj.put("payment_method_code", "p");
		}
		
		if (!featuresObj.has("vodabuck_conversion_rate")) {
			featuresObj.put("vodabuck_conversion_rate", 0.15);
		}
		
		if (!featuresObj.has("price_pln_type_desc")) {
			featuresObj.put("price_pln_type_desc", "unknown");
		}
		if (!featuresObj.has("daily_data_usage_avg")) {
			featuresObj.put("daily_data_usage_avg", 0.0);
		}
		
		if (!featuresObj.has("daily_voice_usage_avg")) {
			featuresObj.put("daily_voice_usage_avg", 0.0);
		}
		
		// ebu_exclusion
		if (!featuresObj.has("ebu_exclusion")) {
			featuresObj.put("ebu_exclusion", "N");
		}
		
		if (!featuresObj.has("curr_price_pln_cd")) {
			featuresObj.put("curr_price_pln_cd", "unk");
		}

		return featuresObj;
	}

	/**
	 * Checks five offer fields in a fixed order, logs the first one missing and returns false, and
	 * returns true only when all are present.
	 */
	public static boolean validateOffers(JSONObject singleOffer) {
		if (!singleOffer.has("price")) {
			LOGGER.error("Critical fields not present in offerMatrix: price");
			return false;
		}

		if (!singleOffer.has("bundle_portfolio_price")) {
			LOGGER.error("Critical fields not present in offerMatrix: bundle_portfolio_price");
			return false;
		}
		if (!singleOffer.has("offer_family_cd")) {

			LOGGER.error("Critical fields not present in offerMatrix: offer_family_cd");
			return false;
		}
		if (!singleOffer.has("offer_weight")) {

			LOGGER.error("Critical fields not present in offerMatrix: offer_weight");
			return false;
		}
		if (!singleOffer.has("alpha")) {

			LOGGER.error("Critical fields not present in offerMatrix: alpha");
			return false;
		}

		return true;

	}

}
