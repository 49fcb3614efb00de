/*
 * Turns a model prediction result into a ranked list of offers for one customer. getPostPredict
 * takes per-offer probabilities and customer features from the prediction result, fills missing
 * inputs through validateInParams and validateFeatures, and picks an offer matrix with
 * getOfferMatrix. It then runs each offer through eligibility, whitelist, payment, channel and
 * day/time rules, works out a payment breakdown and a score, and places selected offers in
 * general, default or dyd lists. The lists are sorted and merged into final_result, which
 * getTopScores trims to the requested count: one offer per family in exploit mode, random draws in
 * explore mode. The params object is changed along the way, and the shared static settings decide
 * whether budget spend limits are attached and checked.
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

public class PostScoreJFYData {

	private static final Logger LOGGER = LogManager.getLogger(PostScoreJFYData.class.getName());
	/**
	 * Shared by every call and built once when the class loads. If construction throws, the stack
	 * trace is printed and the field stays null.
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
	 * Returns the same predictModelMojoResult object, with final_result replaced by the ranked and
	 * trimmed offers and an explore flag added. predictModelMojoResult must hold featuresObj.
	 * params must hold api_params (api_payment_method, channel), explore, preloadCorpora
	 * (default_offerings, offer_stats) and the offer matrices. Any exception is logged and the
	 * input object is returned as it stands at that point. If the failure comes after final_result
	 * was written but before getTopScores, that unsorted, untrimmed list stays in the result.
	 */
	public static JSONObject getPostPredict(JSONObject predictModelMojoResult, JSONObject params, CqlSession session,
			EasyPredictModelWrapper[] models) {

		// Timing starts here and is logged in milliseconds at the end, whether or not an exception
		// was caught.
		long startTimePost = System.nanoTime();

		try {

			// intialisation and set the defaults
			JSONObject domainsProbabilityObj = new JSONObject();
			RowData row = new RowData();

			// Probability Object
			if (predictModelMojoResult.has("domainsProbabilityObj")) {
				domainsProbabilityObj = predictModelMojoResult.getJSONObject("domainsProbabilityObj");
			}

			// No probabilities available, use the default lookup
			if (domainsProbabilityObj.isEmpty()) {
				// An empty probability map sends getOfferMatrix to offerMatrixStatic and later
				// gives every selected offer a score of 1.0.
				params.put("default_lookup", true);
			}

			// Reads "features" only when present. When the key is absent, the default lookup is
			// set below.
			row = ModelPredictWorkerH2O.toRowData(predictModelMojoResult.optJSONObject("features"));

			// Feature Object - set the key features to defaults
			JSONObject featuresObj = validateFeatures(predictModelMojoResult);

			// Set default lookup when no features are available
			if (!predictModelMojoResult.has("features")) {
				// When neither this branch nor the empty-probability branch sets default_lookup,
				// params must already carry that key, because it is read with params.get, which
				// throws when the key is missing.
				params.put("default_lookup", true);

				if (predictModelMojoResult.has("ErrorMessage")) {
					LOGGER.error("PostScoreJFYData:getPostPredict:E000: " + String.valueOf(predictModelMojoResult.get("ErrorMessage")));
				}
			}

			// Dates - base values on South African Time
			Date todayDate = new Date();
			// Offer time windows are checked against Johannesburg wall-clock time.
			ZoneId z = ZoneId.of("Africa/Johannesburg");
			LocalTime now = LocalTime.now(z);
			// The weekday is formatted with the JVM default time zone and locale, which gives a
			// short name such as "Mon". That name is compared against each offer's eligible_days
			// entries.
			SimpleDateFormat weekDayFormat = new SimpleDateFormat("E");
			// These defaults apply only to offers without time control. Time-controlled offers
			// parse their own start and end times.
			LocalTime startTimeOffer = LocalTime.parse("00:00:00");
			LocalTime endTimeOffer = LocalTime.parse("23:59:00");

			// inital call parameter validation and attributes setup
			params = validateInParams(params);
			// After validateInParams, in_params is guaranteed to hold every key read below, with
			// defaults filled in where missing.
			JSONObject work = (JSONObject) params.getJSONObject("in_params");
			// The cast requires default_lookup to be stored as a Boolean.
			boolean default_lookup = Boolean.valueOf((boolean) params.get("default_lookup"));
			double airtime_balance = DataTypeConversions.getDouble(work, "airtime_balance");
			double airtimeAdvanceLimit = DataTypeConversions.getDouble(work, "airtime_advance_limit");
			String youthSegment = (String) work.getString("segment");
			String airtimeAdvanceEligible = (String) work.getString("aaa_eligible");
			boolean airtimeAdvEligibilityRule = airtimeAdvanceEligible.equalsIgnoreCase("y");
			boolean youthSegmentRule = youthSegment.equalsIgnoreCase("y");
			// Any offer_code other than "NA" (compared case-insensitively) narrows scoring to that
			// single offer.
			boolean offerCodeDirectLookup = !work.getString("offer_code").equalsIgnoreCase("NA");

			// Feature validation and extraction - Feature Quality Rules
            double daily_voice_usage_avg = (double) featuresObj.getDouble("daily_voice_usage_avg");
            // validateFeatures guarantees both usage averages exist. When they were missing, they
            // default to 0.0.
            double daily_data_usage_avg = (double) featuresObj.getDouble("daily_data_usage_avg");
            String jfyAbuser = "N";
            if (featuresObj.has("jfy_abuser")) {
                jfyAbuser = (String) featuresObj.getString("jfy_abuser");
            }
            boolean abuserRule = jfyAbuser.equalsIgnoreCase("y");
            // The payment method comes from the request's api_params, not from featuresObj. Only
            // "p", "h" and "c" can pass the selection rules below.
            String payment_method_code = (String) params.getJSONObject("api_params").get("api_payment_method");
            // explore 1 relaxes rule1 during selection and makes getTopScores pick offers at
            // random.
            int explore_flag = (int) params.getInt("explore");

			// Whitelist offers
			boolean whitelist = false;
			ArrayList<String> offerWhiteList = new ArrayList<String>();
			ArrayList<String> sideLoadList = new ArrayList<String>();
			// A non-empty whitelist limits the matrix to the listed offer codes. Its logicin flag
			// also forces selection of offers that pass the payment rules, and it opens
			// whitelist-only offers.
			if (params.has("whitelist") && !params.getJSONObject("whitelist").isEmpty()) {
				// The whitelist entry may be a java.util.List or a JSONArray.
				offerWhiteList = DataTypeConversions.getStringList(params.getJSONObject("whitelist").get("whitelist"));
				whitelist = DataTypeConversions.getBooleanFromString(params.getJSONObject("whitelist").get("logicin"));
			}
			// Side load list or eligible offerts
			boolean sideLoad = false;
			if (featuresObj.has("gsm_white_list_jfy") & !whitelist) {
				sideLoadList = (ArrayList<String>) featuresObj.get("gsm_white_list_jfy");		
				if (sideLoadList.size() > 0) {
					sideLoad = true;
					LOGGER.info("Side Load Offers Available");
				}
			}
			// side load filtering is switched off
		    sideLoad = false;

			// Additional inputs
			params.put("payment_method_code", payment_method_code);

			// Extract the relevant Default Offers
			JSONObject defaults = (JSONObject) params.getJSONObject("preloadCorpora").get("default_offerings");
			// Each default group's offers value is cast to ArrayList<String>, so preloadCorpora
			// must store it as that type; any other type fails the cast and ends the call.
			ArrayList<String> standard_defaults = (ArrayList<String>) ((JSONObject) defaults.get("Standard_Defaults")).get("offers");
			ArrayList<String> no_profile_defaults = (ArrayList<String>) ((JSONObject) defaults.get("No_Customer_Profile")).get("offers");
			ArrayList<String> abuser_defaults = (ArrayList<String>) ((JSONObject) defaults.get("Abusive_Users")).get("offers");
			ArrayList<String> dydNxtLvl_defaults = (ArrayList<String>) ((JSONObject) defaults.get("Dyd_NxtLvl")).get("offers");

            // granular rules extraction
            String price_pln_type_desc = featuresObj.getString("price_pln_type_desc");
            String ebu_exclusion = (String) featuresObj.getString("ebu_exclusion");
            String curr_price_pln_cd = (String) featuresObj.getString("curr_price_pln_cd");

			// Customer eligibility and pre-rules
			boolean ruleMBBTopUp = curr_price_pln_cd.equalsIgnoreCase("WTD") | curr_price_pln_cd.equalsIgnoreCase("12T")
					| curr_price_pln_cd.equalsIgnoreCase("GGH") | curr_price_pln_cd.equalsIgnoreCase("GGL");
			// & binds tighter than |, so this reads IoT | (Mobile Broadband & !ruleMBBTopUp).
			// Internet of Things plans are always excluded, and Mobile Broadband plans are
			// excluded unless their plan code is one of the four top-up codes above.
			boolean rulePlanTypes = price_pln_type_desc.equalsIgnoreCase("Internet of Things")
					| price_pln_type_desc.equalsIgnoreCase("Mobile Broadband") & !ruleMBBTopUp;
			boolean rulePlanCode = curr_price_pln_cd.equalsIgnoreCase("NOF6");
			boolean ruleEbuExclusion = ebu_exclusion.equalsIgnoreCase("y");
			// Any one of these marks the customer ineligible. The matrix is then emptied below,
			// and final_result ends up empty.
			boolean inEligibleCustomer = rulePlanTypes | rulePlanCode | ruleEbuExclusion;
			boolean preRule1 = false;
			boolean preRule2 = payment_method_code.equalsIgnoreCase("p") | payment_method_code.equalsIgnoreCase("h");
			boolean preRule3 = payment_method_code.equalsIgnoreCase("c");
			boolean preRule4 = airtime_balance < 1.0;

			// Offer Matrix extraction and send to scoring based on offer applicability
			JSONArray offerMatrix = getOfferMatrix(params);

			// Direct offer code extraction / Remove offer matrix if customer is not eligible
			if (offerCodeDirectLookup) {
				// The direct lookup replaces the matrix with the single entry that
				// offerMatrixWithKey holds under offer_code. An unknown code makes get throw, and
				// the whole call ends in the outer catch.
				offerMatrix = new JSONArray();
				offerMatrix.put(offerMatrix.length(),
						(JSONObject) ((JSONObject) params.get("offerMatrixWithKey")).get(work.getString("offer_code")));
			}

			// This check runs after the direct lookup, so ineligibility wins even when an offer
			// code was requested.
			if (inEligibleCustomer) {
				offerMatrix = new JSONArray();
			}

            // Extract the Segment Stats
            String ss_data_segment = "FI_Low-CU_Low";
            if (featuresObj.has("ss_data_segment")) {
                ss_data_segment = (String) featuresObj.getString("ss_data_segment");
            }
            String ss_voice_segment = "UNKNOWN";
            if (featuresObj.has("ss_voice_segment")) {
                ss_voice_segment = (String) featuresObj.getString("ss_voice_segment");
            }
            String ss_integrated_segment = "UNKNOWN";
            if (featuresObj.has("ss_integrated_segment")) {
                ss_integrated_segment = (String) featuresObj.getString("ss_integrated_segment");
            }

            // extract the item recommendations
            JSONObject itemRecommendations = new JSONObject();
            if (featuresObj.has("jfu_data_content_recs")) {
                // jfu_data_content_recs is a JSON string mapping offer codes to propensities, and
                // it is parsed here into an object. Its values become each offer's content_score.
                itemRecommendations = new JSONObject(featuresObj.getString("jfu_data_content_recs"));
            }

            // Request channel
            String channel = (String) params.getJSONObject("api_params").get("channel");

			// **********************************************************************************//
			// Start Scoring Process
			// **********************************************************************************//

			// Scoring attribute setup
			JSONArray finalOffers = new JSONArray();
			JSONArray defaultOffers = new JSONArray();
			JSONArray finalResult = new JSONArray();
			JSONArray dydOffers = new JSONArray();
			JSONArray dydDefaultOffers = new JSONArray();
			// offerIndex is the next free slot in finalOffers. i ends as the number of matrix
			// entries processed and j as the number selected; both are logged after the loop.
			int offerIndex = 0;
			int i = 0;
			int j = 0;

			// Score the Offer Matrix
			for (i = 0; i < offerMatrix.length(); i++) {
				JSONObject singleOffer = offerMatrix.getJSONObject(i);

				// whitelist filter
				if (offerWhiteList.size() > 0) {
					// Offer codes are matched case-insensitively. Moving w past the end stops the
					// inner loop at the first match.
					boolean skip = true;
					for (int w = 0; w < offerWhiteList.size(); w++) {
						if (singleOffer.getString("offer_treatment_code").equalsIgnoreCase(offerWhiteList.get(w))) {
							System.out.println("Whitelist Item: " + offerWhiteList.get(w) + " -> to offer -> "
									+ singleOffer.getString("offer_treatment_code"));
							skip = false;
							w = offerWhiteList.size() + 1;
						}
					}
					if (skip)
						continue;
				}

				// Side Load filter
				if (sideLoadList.size() > 0 & sideLoad) {
					boolean skip = true;
					for (int w = 0; w < sideLoadList.size(); w++) {
						if (singleOffer.getString("offer_treatment_code").equalsIgnoreCase(sideLoadList.get(w))) {
							skip = false;
							w = sideLoadList.size() + 1;
						}
					}
					if (skip)
						continue;
				}

				// Scoring elements
				String jfu_offer_cd = (String) singleOffer.getString("offer_treatment_code");
				// DataTypeConversions.getDouble reads the numeric offer fields, while the string
				// and flag fields below use getString and getInt, which throw when the key is
				// missing.
				double bundle_market_price = DataTypeConversions.getDouble(singleOffer, "price");
				double bundle_portfolio_price = DataTypeConversions.getDouble(singleOffer, "bundle_portfolio_price");
				String offer_family_cd = singleOffer.getString("offer_family_cd");
				double alpha = DataTypeConversions.getDouble(singleOffer, "alpha");
				double beta_obj = bundle_market_price;
				double beta = beta_obj * 1.2;
				double offer_weight = DataTypeConversions.getDouble(singleOffer, "offer_weight");
				double cop_car_divider = DataTypeConversions.getDouble(singleOffer, "cop_car_divider");
				double cop_car_multiplier = DataTypeConversions.getDouble(singleOffer, "cop_car_multiplier");
				double airtime_adv_adjustor = DataTypeConversions.getDouble(singleOffer, "airtime_adv_adjustor");
				double vodabuck_conversion = DataTypeConversions.getDouble(featuresObj, "vodabuck_conversion_rate");
                String contract_yn = (String) singleOffer.getString("contract_yn");
                String prepaid_yn = (String) singleOffer.getString("prepaid_yn");
                String hybrid_yn = (String) singleOffer.getString("hybrid_yn");
                // offer_switch_flag must equal 1 for rules 5 to 7 to let the offer through.
                Integer offer_switch_flag = (Integer) singleOffer.getInt("offer_switch_flag");
                String ussd_yn = (String) singleOffer.getString("ussd_yn");
                String app_yn = (String) singleOffer.getString("app_yn");
                String online_yn = (String) singleOffer.getString("online_yn");
                String whitelist_only = "n";

                if (singleOffer.has("whitelist_only_yn")) {
                    whitelist_only = (String) singleOffer.getString("whitelist_only_yn");
                }

				// vodabuck integration
				double vodabuck = 0;
				// cop_car names a feature key, lowercased before lookup. The feature's value is
				// subtracted in bundle_value. A missing key, or a value getDouble cannot read,
				// falls back to 999.
				String cop_car = (String) singleOffer.getString("cop_car").toLowerCase();
				double cop_car_value = 0;
				if (featuresObj.has(cop_car)) {
					try {
						cop_car_value = (double) featuresObj.getDouble(cop_car);
					} catch (Exception e) {
						cop_car_value = 999;
					}
				} else {
					cop_car_value = 999;
				}

				// Rules Raw
				double refrence_price = 0.0;
				double airtime_amount = 0.0;
				// A portfolio price of exactly 0 makes the market price the reference price and
				// the starting airtime amount.
				boolean rule0 = bundle_portfolio_price == 0;

				// Payment breakdown Rules
				if (rule0) {
					refrence_price = bundle_market_price;
					airtime_amount = (double) bundle_market_price;
				} else {
					refrence_price = bundle_portfolio_price;
					airtime_amount = (double) bundle_portfolio_price;
				}

				// Evaluated left to right. For example, with reference 10, cop_car_value 4,
				// multiplier 1, divider 2, alpha 1 and weight 1.5, the value is (10 - 4*1/2*1)*1.5
				// = 12. The 999 fallback with the same inputs gives (10 - 499.5)*1.5 = -734.25. A
				// negative value fails rule1 when explore is 0.
				double bundle_value = (refrence_price - cop_car_value * cop_car_multiplier / cop_car_divider * alpha)
						* offer_weight;
				// The advance the customer can draw for this offer is the advance limit scaled by
				// the offer's adjustor.
				double available_advance_value = airtimeAdvanceLimit * airtime_adv_adjustor;
				double advance_amount = 0.0;
				String AALoanBreakUp = "NA";

				// Payment breakdown rules
				boolean paymentRule1 = refrence_price <= airtime_balance ? true : false;
				boolean paymentRule2 = (refrence_price <= available_advance_value & airtimeAdvEligibilityRule) ? true : false;
				boolean paymentRule3 = (refrence_price <= (airtime_balance + available_advance_value)
						& airtimeAdvEligibilityRule) ? true : false;
				boolean paymentRule5 = refrence_price == 0 ? true : false;
				boolean paymentRule6 = refrence_price >= 3;
				boolean paymentRule7 = refrence_price > 6;
				boolean paymentRule8 = airtime_balance > 0;
				String paymentType = "UNKNOWN";

				// Advice breakdown of payment
				if (paymentRule3 & !paymentRule1 & paymentRule8) {

					// COM (balance plus advance) applies when the balance is positive and too
					// small on its own, but balance plus available advance covers the price.
					// Example: price 7.5 and balance 5.2 give an advance of ceil(7.5) - floor(5.2)
					// = 3, airtime 4.5 and loan break-up "R3AIR_J4Y".
					paymentType = "COM";
					advance_amount = (double) Math.ceil(refrence_price) - Math.floor(airtime_balance);

					// An advance above 0 and below 3 is raised to 3. Example: price 5.5 and
					// balance 4.9 give 6 - 4 = 2, raised to 3, so airtime becomes 5.5 - 3 = 2.5. A
					// price below 3 keeps the full price as airtime.
					boolean advanceAmtBelowMinRule = advance_amount > 00 & advance_amount < 3.0 ? true : false;
					;

					if (advanceAmtBelowMinRule) {
						advance_amount = 3.0;
						if (!paymentRule6) {
							airtime_amount = (double) refrence_price;
						} else {
							airtime_amount = (double) (refrence_price - advance_amount);
						}
					} else {
						// When the advance already covers the whole price, for example a 0.5
						// balance (floored to 0) against a price of 5, the airtime amount stays at
						// the full price.
						if (refrence_price <= advance_amount) {
							airtime_amount = (double) refrence_price;
						} else {
							airtime_amount = (double) (refrence_price - advance_amount);
						}
					}

					AALoanBreakUp = "R" + String.valueOf(Math.round(advance_amount)) + "AIR_J4Y";
				} else if ((paymentRule2 & !paymentRule1)) {
					advance_amount = (double) Math.ceil(refrence_price);
					if (!paymentRule6) {
						advance_amount = 3.0;
					}
					airtime_amount = 0;
					AALoanBreakUp = "R" + String.valueOf(Math.round(advance_amount)) + "AIR_J4Y";
					paymentType = "AA";
				} else if (paymentRule5) {
					// FREE applies only to a reference price of exactly 0 when neither advance
					// path matched.
					paymentType = "FREE";
				}

				// Rule to check valid advance amount and otherwise default to zero; a free offer stays FREE
				boolean advanceRuleCheck = paymentType == "UNKNOWN" | paymentType != "FREE" & ((advance_amount < 3) | (advance_amount > 11));

				// & binds tighter than |. UNKNOWN always falls back, and COM or AA fall back when
				// the advance is outside 3 to 11, while FREE is kept. Example: AA at price 14
				// gives an advance of 14, which is above 11, so the type becomes IN and then CC
				// because 14 > 6.
				if (advanceRuleCheck) {
					paymentType = "IN";

					// CC Rules
					if (paymentRule7) {
						// CC depends only on the reference price being above 6, whatever the
						// payment method.
						paymentType = "CC";
					}

					available_advance_value = 0.0;
					advance_amount = 0.0;
					airtime_amount = (double) refrence_price;
					AALoanBreakUp = "NA";
				}

                // Selection based on offer promotion day and time offer start and stop
                boolean timeOfferSelect = true;
                boolean dayOfferSelect = true;
                // Both ends of the window are exclusive, so an offer is not selected at exactly
                // its start or end time. start_time and end_time must be strings that
                // LocalTime.parse accepts, such as "08:00".
                if (singleOffer.getString("time_control_yn").equalsIgnoreCase("y")) {
                    startTimeOffer = LocalTime.parse(singleOffer.getString("start_time"));
                    endTimeOffer = LocalTime.parse(singleOffer.getString("end_time"));
                    timeOfferSelect = now.isAfter(startTimeOffer) & now.isBefore(endTimeOffer);
                }
                // eligible_days is split on commas and each entry is matched exactly, with no
                // trimming or case folding. For example, "Mon,Tue" matches on Tuesday, but the "
                // Tue" in "Mon, Tue" does not.
                if (singleOffer.getString("day_control_yn").equalsIgnoreCase("y")) {
                    String daysExtract = singleOffer.getString("eligible_days");
                    ArrayList<String> daysList = new ArrayList<String>(Arrays.asList(daysExtract.split(",")));
                    // The weekday is formatted from the Date taken once before the loop, so every
                    // offer in one call is checked against the same day.
                    dayOfferSelect = daysList.contains(weekDayFormat.format(todayDate));
                }

                int staticOfferVal = 0;
                // A static_offers value of 101 or more forces selection and makes the offer a
                // default candidate. A value of 501 or more also keeps it out of the general list.
                staticOfferVal = (int) singleOffer.getInt("static_offers");
                boolean ruleSelect = false;

                // Select based on business rules
                boolean rule1 = (explore_flag == 0) & (bundle_value > 0) | (explore_flag == 1);
                boolean rule2 = true;
                boolean rule3 = (airtime_balance + available_advance_value) >= refrence_price ? true : false;
                boolean rule4 = payment_method_code.equalsIgnoreCase("c");
                // Each of these rules requires the request's payment method ("p", "h" or "c") to
                // match the offer's own flag set to "y", together with the switch flag.
                boolean rule5 = payment_method_code.equalsIgnoreCase("p") & prepaid_yn.equalsIgnoreCase("y") & offer_switch_flag.equals(1);
                boolean rule6 = payment_method_code.equalsIgnoreCase("h") & hybrid_yn.equalsIgnoreCase("y") & offer_switch_flag.equals(1);
                boolean rule7 = payment_method_code.equalsIgnoreCase("c") & contract_yn.equalsIgnoreCase("y") & offer_switch_flag.equals(1);

                // channel specific selection rule
                boolean rule8 = (channel.equalsIgnoreCase("app") & app_yn.equalsIgnoreCase("y")) |
                        (channel.equalsIgnoreCase("ussd") & ussd_yn.equalsIgnoreCase("y")) |
                        (channel.equalsIgnoreCase("online") & online_yn.equalsIgnoreCase("y"));
                // Offers marked whitelist-only are allowed only when the whitelist's logicin flag
                // is set.
                boolean rule9 = (whitelist_only.equalsIgnoreCase("n")) |
                        (whitelist_only.equalsIgnoreCase("y") & (whitelist | sideLoad));
                boolean rule10 = dayOfferSelect & timeOfferSelect;
                // rule8 requires the request channel to be "app", "ussd" or "online" and the offer
                // to enable that channel. Any other channel value fails every offer.
                boolean rule11 = (rule8 & rule9 & rule10);
                // The balance rule uses the portfolio price, not the reference price. A portfolio
                // price of 0 therefore passes for any positive balance, even when the market price
                // is higher.
                boolean rule12 = ((airtime_balance > 0) & (bundle_portfolio_price <= airtime_balance)) ;

                // main selection rule
                if ((rule5 & rule11 | rule6 & rule11 | rule7 & rule11) & rule12) {
                    // rule1 reads (explore == 0 & value > 0) | explore == 1. Example: with explore
                    // 0, a negative bundle_value, no whitelist, no default or direct lookup and
                    // static_offers 50, the offer is not selected even though it passed the
                    // payment, channel and balance rules.
                    if (rule1 | whitelist) {
                        ruleSelect = true;
                    }
                    // Default lookup, whitelist, direct lookup and static offers of 101 or more
                    // select the offer regardless of its value.
                    if (default_lookup | whitelist | offerCodeDirectLookup | staticOfferVal >= 101) {
                        ruleSelect = true;
                    }
                }

				// **********************************************************************************//
				// Offer scoring
				// **********************************************************************************//

				if (ruleSelect) {

					// setup the scoring attributes
					double offer_score = 0;

					// model scoring for each offer
					if (!domainsProbabilityObj.isEmpty()) {

						row.put("jfu_offer_cd", jfu_offer_cd);

						try {
							// The probability map is keyed by offer treatment code. A missing code
							// is logged and leaves the score at 0, which makes final_score 0.
							if (domainsProbabilityObj.has((String) singleOffer.getString("offer_treatment_code"))) {
								offer_score = (double) domainsProbabilityObj
										.getDouble((String) singleOffer.getString("offer_treatment_code"));
							} else {
								LOGGER.error("PostScorJFY: E002-1: " + String.valueOf(params.get("uuid")) + " - Not available: "
										+ (String) singleOffer.getString("offer_treatment_code"));
							}
						} catch (Exception e) {
							LOGGER.error(e);
						}
					} else {
						// Without model probabilities, every selected offer scores 1.0, so
						// final_score equals bundle_value.
						offer_score = 1.0;
					}

					// Confounding Scores
					double recencyWeightedPropensity = 0.001;
					// The 0.001 values are floors used when no statistic is found. The segment
					// propensity is never replaced.
					double behaviouralSegmentPropensity = 0.001;
					double itemRecommendationPropensity = 0.001;

                    //  offer propensity
                    try {
                        // A missing offer_stats entry, or one without offer_propensity, throws
                        // here. The error is logged and the 0.001 floor is kept.
                        JSONObject offerRecencyStats = (JSONObject) ((JSONObject) params.getJSONObject("preloadCorpora").get("offer_stats")).get(jfu_offer_cd);
                        recencyWeightedPropensity = (double) offerRecencyStats.getDouble("offer_propensity");
                    } catch (Exception e) {
                        LOGGER.error("PostScorJFY: No Offer Stats Propensity Available : " + (String) jfu_offer_cd);
                    }

                    // item recommendation propensity
                    if (itemRecommendations.has(jfu_offer_cd)) {
                        itemRecommendationPropensity = (double) itemRecommendations.getDouble(jfu_offer_cd);
                    }

					// Default the beta value if there is no airtime credit risk
					if (!rule3) {
						beta = 1;
					}

					// model score
					double model_score = (double) offer_score;

					// Final score from the squared offer score and the offer value
                    double final_score = offer_score * offer_score * bundle_value;


					// Price Break Down Object
					JSONObject price = new JSONObject();
					// Prepaid and hybrid customers are charged airtime plus advance. Contract
					// customers get the same amount under rand. Only "p", "h" and "c" can reach
					// this point, because rules 5 to 7 require one of them.
					if (payment_method_code.equalsIgnoreCase("p") | payment_method_code.equalsIgnoreCase("h")) {
						price.put("airtime", (double) airtime_amount);
						price.put("vodabucks", (double) vodabuck);
						price.put("rand", (double) 0);
						price.put("airtime_advance", advance_amount);
					} else if (payment_method_code.equalsIgnoreCase("c")) {
						price.put("airtime", (double) 0);
						price.put("vodabucks", (double) vodabuck);
						price.put("rand", (double) airtime_amount);
						price.put("airtime_advance", (double) 0);
					}

					// global intial appender object template
					JSONObject finalOffersObject = new JSONObject();

					// Final Scoring and appriopriate advsicory values
					finalOffersObject.put("score", (double) offer_score);
					finalOffersObject.put("model_score", (double) model_score);
					finalOffersObject.put("content_score", (double) itemRecommendationPropensity);
					finalOffersObject.put("recency_score", (double) recencyWeightedPropensity);
					finalOffersObject.put("segment_stats_score", (double) behaviouralSegmentPropensity);
					// final_score is offer_score squared times bundle_value. Example: a score of
					// 0.4 and a value of 12 give 0.16 * 12 = 1.92, while a negative value always
					// gives a negative score.
					finalOffersObject.put("final_score", (double) final_score);
					// static_offers is stored as a double so that it can serve as the sort key in
					// default lookup.
					finalOffersObject.put("static_offers",
							(Double) DataTypeConversions.getDoubleFromIntLong(singleOffer.get("static_offers")));
					finalOffersObject.put("loan_breakup", (String) AALoanBreakUp);

					// product advisory object elements
					finalOffersObject.put("offer_matrix", singleOffer);
					finalOffersObject.put("price", (JSONObject) price);
					finalOffersObject.put("cop_car", (double) cop_car_value);
					finalOffersObject.put("offer_value", (double) bundle_value);
					finalOffersObject.put("daily_data_usage_avg", (double) daily_data_usage_avg);
					finalOffersObject.put("daily_voice_usage_avg", (double) daily_voice_usage_avg);
					finalOffersObject.put("offer_treatment_code", (String) singleOffer.get("offer_treatment_code"));
					finalOffersObject.put("offer_name", (String) singleOffer.get("offer_treatment_code"));
					finalOffersObject.put("payment_type", (String) paymentType);
					finalOffersObject.put("default_segment", (String) "none");

					// Add Target Available Budgets
					if (settings.getPredictorOfferBudget() != null) {
						// With offer budgets configured, each offer carries a spend_limit, and
						// getSelectedPredictResultExploreExploit later keeps only offers whose
						// spend_limit is above 0 or exactly -1.
						JSONObject budgetItem = EcosystemResponse.obtainBudget(singleOffer, params.getJSONObject("featuresObj"),
								bundle_portfolio_price);
						double budgetSpendLimit = budgetItem.getDouble("spend_limit");
						finalOffersObject.put("spend_limit", (double) budgetSpendLimit);
					}

					String free_promo_100pct_yn = (String) singleOffer.getString("free_promo_100pct_yn");
					// Offers flagged as 100% free promotions go only to the dyd lists, never to
					// the general or default lists.
					boolean isDydOffer = free_promo_100pct_yn.equalsIgnoreCase("y");

					// A dyd offer that is in the Dyd_NxtLvl defaults, for a youth-segment
					// customer, is tagged default_presentation "dyd" and goes to dydDefaultOffers.
					// Every other dyd offer goes to dydOffers.
					if (isDydOffer) {
						boolean dydDefaultRule = dydNxtLvl_defaults.contains(jfu_offer_cd);
						if (dydDefaultRule & youthSegmentRule) {
							finalOffersObject.put("default_presentation", "dyd");
							dydDefaultOffers.put(finalOffersObject);
						} else {
							dydOffers.put(finalOffersObject);
						}
					} else {

						// Offer Select - Loop criteria scoring
						if (staticOfferVal >= 101) {

							// Abuser Defaults
							boolean abuserDefaults = abuser_defaults.contains(jfu_offer_cd) & abuserRule;
							// Tags are set in this order, so a later match overwrites an earlier
							// one. Standard and no-profile cannot both match, because they need
							// opposite default_lookup values.
							if (abuserDefaults) {
								finalOffersObject.put("default_segment", (String) "abuser");
							}

							// Standard Defaults
							boolean standardDefaults = standard_defaults.contains(jfu_offer_cd) & !abuserRule & !default_lookup;
							// The offer still counts as a standard default below even when rule1
							// holds, but in that case its segment tag stays "none".
							if (standardDefaults & !rule1) {
								finalOffersObject.put("default_segment", (String) "standard");
							}

							// No Profile Defaults
							boolean noProfileDefaults = no_profile_defaults.contains(jfu_offer_cd) & !abuserRule & default_lookup;
							// No-profile defaults apply only when the customer is abuser-free and
							// the lookup is a default one.
							if (noProfileDefaults) {
								finalOffersObject.put("default_segment", (String) "no_profile");
							}

							// Example: static_offers 150 in a matching default group goes to both
							// defaultOffers and finalOffers. The same object then appears twice in
							// final_result, and exploit mode drops the second copy because its
							// family is already taken.
							boolean notEligibleForStdPresents = staticOfferVal >= 501 ? true : false;

							// Membership in any default group adds the offer to defaultOffers,
							// whether or not the static threshold of 501 is reached.
							if (abuserDefaults | standardDefaults | noProfileDefaults) {
								defaultOffers.put(finalOffersObject);
							}
							// Offers at 501 or more reach the final result only through
							// defaultOffers.
							if (!notEligibleForStdPresents) {
								finalOffers.put(offerIndex, finalOffersObject);
								offerIndex++;
							}
						} else {
							finalOffers.put(offerIndex, finalOffersObject);
							offerIndex++;
						}
					}

					// selection counter
					j++;
				}
			}

			// i equals the matrix length after the loop, because skipped offers still advance it.
			LOGGER.info("PostScoreJFYData: " + String.valueOf(params.get("uuid")) + " - Offers processed: " + i + ", Offers scored: " + j);

			// Sort By Score
			JSONArray sortedFinalJsonArray = new JSONArray();
			String sortField = "none";
			String sortSequence = "d";

			// Sorting the final array result
			if (default_lookup) {
				// Default lookups rank by static_offers, and model lookups rank by final_score;
				// both are sorted in descending order.
				sortField = "static_offers";
			} else {
				sortField = "final_score";
			}

			// Serialise Sort on the selected field
			if (!sortField.equals("none")) {
				// Each list is sorted on its own before the lists are merged.
				JSONArray sortedGeneral = (JSONArray) JSONArraySort.sortArray(finalOffers, sortField, "double", sortSequence);
				JSONArray sortedDefault = (JSONArray) JSONArraySort.sortArray(defaultOffers, sortField, "double", sortSequence);
				JSONArray sortedDYD = (JSONArray) JSONArraySort.sortArray(dydOffers, sortField, "double", sortSequence);
				int m = 0;
				// Default offers are appended after the sorted general offers, so they rank below
				// every general offer.
				for (m = 0; m < sortedDefault.length(); m++) {
					JSONObject offer = sortedDefault.getJSONObject(m);
					sortedGeneral.put(offer);
				}
				// Only the highest-ranked dyd offer is kept, and it is placed first, ahead of all
				// other offers.
				if(sortedDYD.length() > 0) {
					sortedFinalJsonArray.put(0, sortedDYD.getJSONObject(0));
					}
				m = 0;
				// Final order, for example: [best dyd, general sorted..., defaults sorted...].
				for (m = 0; m < sortedGeneral.length(); m++) {
					JSONObject offer = sortedGeneral.getJSONObject(m);
					sortedFinalJsonArray.put(offer);
				}
			}

			// append to output object
			predictModelMojoResult.put("final_result", sortedFinalJsonArray);

			// setup topNResults
			predictModelMojoResult = getTopScores(params, predictModelMojoResult);


		} catch (Exception e) {
			// Any failure in parsing, casting or a missing key ends up here, and the input is
			// returned without a trimmed final_result.
			LOGGER.error(e);
		}

		long endTimePost = System.nanoTime();
		LOGGER.info("PostScoreJFYData:getPostPredict:I001: " + "time in ms: "
				.concat(String.valueOf((endTimePost - startTimePost) / 1000000)));

		// The timing log above runs before this return in every case.
		return predictModelMojoResult;
	}

	// Select the offer matrix for the lookup type
	private static JSONArray getOfferMatrix(JSONObject params) {
		// Reads default_lookup again from params, so it must run after the flag has been set. A
		// true flag selects offerMatrixStatic, and false selects offerMatrix.
		boolean default_lookup = Boolean.valueOf((boolean) params.get("default_lookup"));
		JSONArray offerMatrix;
		if (default_lookup) {
			offerMatrix = params.getJSONArray("offerMatrixStatic");
		} else {
			offerMatrix = params.getJSONArray("offerMatrix");
		}
		return offerMatrix;
	}

	/**
	 * Sets how many offers to return, defaulting to 1 and capped at the length of final_result.
	 * explore 0 keeps the best offer per family in ranked order; any other value draws offers at
	 * random. The explore value used is written back to the result.
	 */
	private static JSONObject getTopScores(JSONObject params, JSONObject predictResult) {
		// Intialise Top Results based on API request
		int resultCount = 1;
		// A resultcount of 0 or less never equals k + 1 in the selection loop, so in exploit mode
		// every offer with a new family is returned.
		if (params.has("resultcount")) {
			resultCount = params.getInt("resultcount");
		}

		// intial check to validate max results available against number of requests
		if (predictResult.getJSONArray("final_result").length() <= resultCount) {
			// Capping the count at the list length keeps the early-return count within reach when
			// budgets do not reject any offers.
			resultCount = predictResult.getJSONArray("final_result").length();
		}

		// setup the heading response and unpack top Scores
		if (params.getInt("explore") == 0) {
			predictResult.put("final_result", getSelectedPredictResult(predictResult, resultCount));
			predictResult.put("explore", 0);
		} else {
			predictResult.put("final_result", getSelectedPredictResultRandom(predictResult, resultCount));
			predictResult.put("explore", 1);
		}

		return predictResult;
	}

	/**
	 * Explore mode draws resultLength random picks from final_result.
	 */
	public static JSONArray getSelectedPredictResultRandom(JSONObject predictResult, int numberOffers) {
		return getSelectedPredictResultExploreExploit(predictResult, numberOffers, 1);
	}

	/**
	 * Exploit mode walks final_result in its ranked order.
	 */
	public static JSONArray getSelectedPredictResult(JSONObject predictResult, int numberOffers) {
		return getSelectedPredictResultExploreExploit(predictResult, numberOffers, 0);
	}

	/**
	 * Builds the returned list with 1-based ranks. Offers are wrapped by setValuesFinal, and the
	 * method returns as soon as numberOffers offers have been added. When budgets are configured,
	 * offers whose spend_limit is neither positive nor -1 are passed over without being counted,
	 * so fewer than numberOffers may come back.
	 */
	public static JSONArray getSelectedPredictResultExploreExploit(JSONObject predictResult, int numberOffers, int explore) {

		// set the returned array
		JSONArray offers = new JSONArray();
		// set when an offer of the same family has already been selected
		boolean skip = false;
		// The loop runs once per entry in final_result. In explore mode that is also the number of
		// random draws.
		int resultLength = predictResult.getJSONArray("final_result").length();
        int k = 0;
		for (int j = 0; j < resultLength; j++) {

			JSONObject work = new JSONObject();

			if (explore == 1) {
				// Each draw is independent, so the same offer can be drawn more than once.
				int rand = (int) MathRandomizer.getRandomIntBetweenRange(0, resultLength - 1);
				work = predictResult.getJSONArray("final_result").getJSONObject(rand);
			} else {
				work = predictResult.getJSONArray("final_result").getJSONObject(j);
			}

			JSONObject offerMatrixWork = work.getJSONObject("offer_matrix");
			String oFam = offerMatrixWork.getString("offer_family_cd");

			// check if already present in results object
			for (int x = 0; x < offers.length(); x++) {
				// Families are compared case-insensitively against the offers already chosen.
				if (oFam.equalsIgnoreCase(offers.getJSONObject(x).getJSONObject("offer_matrix").getString("offer_family_cd"))) {
					// Only exploit mode skips a repeated family. In explore mode the match just
					// ends the scan, so repeated families and repeated draws of the same offer are
					// kept.
					if (explore == 0) {
						skip = true;
					}
					break;
				}
			}

			if (!skip) {

                if (settings.getPredictorOfferBudget() != null) {
                    // The check reads spend_limit, which getPostPredict adds only when budgets are
                    // configured, so both need the same settings state.
                    if (work.getDouble("spend_limit") > 0 | work.getDouble("spend_limit") == -1) {
                        offers.put(k, setValuesFinal(work, k + 1));
                        // k + 1 is the rank just assigned. Reaching the requested count returns at
                        // once.
                        if (k + 1 == numberOffers) {
                            return offers;
                        }
                        k++;
                    }
                } else {
                    offers.put(k, setValuesFinal(work, k + 1));
                    if (k + 1 == numberOffers) {
                        return offers;
                    }
                    k++;
                }

			}
			// The flag is reset so that each candidate starts unskipped.
			skip = false;
		}

		return offers;
	}

	/**
	 * Wraps one scored offer for the response, with its rank, the flattened scores from setValues,
	 * the offer matrix entry, the price breakdown and the payment type.
	 */
	private static JSONObject setValuesFinal(JSONObject work, int rank) {
		JSONObject offer = new JSONObject();
		offer.put("rank", rank);
		offer.put("result", setValues(work));
		offer.put("offer_matrix", work.getJSONObject("offer_matrix"));
		offer.put("price", (JSONObject) work.get("price"));
		offer.put("payment_type", (String) work.get("payment_type"));
		return offer;
	}

	/**
	 * Copies the scoring fields into a flat object. The double casts depend on getPostPredict
	 * having stored these values as doubles. spend_limit, static_offers and default_presentation
	 * are not copied.
	 */
	private static JSONObject setValues(JSONObject single) {
		JSONObject singleResult = new JSONObject();
		singleResult.put("score", (double) single.get("score"));
		singleResult.put("model_score", (double) single.get("model_score"));
		singleResult.put("content_score", (double) single.get("content_score"));
		singleResult.put("recency_score", (double) single.get("recency_score"));
		singleResult.put("segment_stats_score", (double) single.get("segment_stats_score"));
		singleResult.put("final_score", (double) single.get("final_score"));
		singleResult.put("cop_car", (double) single.get("cop_car"));
		singleResult.put("offer_value", (double) single.get("offer_value"));
		singleResult.put("daily_data_usage_avg", (double) single.get("daily_data_usage_avg"));
		singleResult.put("daily_voice_usage_avg", (double) single.get("daily_voice_usage_avg"));
		singleResult.put("offer_treatment_code", (String) single.get("offer_treatment_code"));
		singleResult.put("offer_name", (String) single.get("offer_name"));
		singleResult.put("payment_type", (String) single.get("payment_type"));
		singleResult.put("loan_breakup", (String) single.get("loan_breakup"));
		singleResult.put("default_segment", (String) single.get("default_segment"));
		return singleResult;
	}

	// Parameter setup and validation
	private static JSONObject validateInParams(JSONObject params) {
		// If in_params is absent, a new empty object is created, filled with defaults and stored
		// in params.
		JSONObject work = new JSONObject();

		// use the incoming parameters when present
		if (params.has("in_params")) {
			// An existing in_params object is filled in place, so the caller's object gains the
			// defaults.
			work = (JSONObject) params.getJSONObject("in_params");
		}

		// set defaults for missing inputs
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

		// Update the request
		params.put("in_params", work);

		// Returns the same params object it was given, now changed.
		return params;
	}

	// Validate Features and natural defaults
	public static JSONObject validateFeatures(JSONObject predictModelMojoResult) {

		// getJSONObject throws when featuresObj is missing, which ends getPostPredict in its
		// catch. Defaults are written into the prediction result's own featuresObj.
		JSONObject featuresObj = (JSONObject) predictModelMojoResult.getJSONObject("featuresObj");

		// offer matrix deficiency and generic defaults
		if (!featuresObj.has("payment_method_code")) {
			// Each missing key is given its default and logged as an error. Keys that are present
			// are left as they are.
			featuresObj.put("payment_method_code", "p");
			LOGGER.error(
					"PostScore:offerRecommender:validateFeatures:E001-1:  - Feature Store does not contain key fields: payment_method_code");
		}

		if (!featuresObj.has("vodabuck_conversion_rate")) {
			featuresObj.put("vodabuck_conversion_rate", 0.15);
			LOGGER.error(
					"PostScore:offerRecommender:validateFeatures:E001-3:  - Feature Store does not contain key fields: vodabuck_conversion_rate");
		}

		// defaults for rule based logic
		if (!featuresObj.has("price_pln_type_desc")) {
			featuresObj.put("price_pln_type_desc", "unknown");
			LOGGER.error(
					"PostScore:offerRecommender:validateFeatures:E001-3:  - Feature Store does not contain key fields: price_pln_type_desc");
		}

		if (!featuresObj.has("daily_data_usage_avg")) {
			featuresObj.put("daily_data_usage_avg", 0.0);
			LOGGER.error(
					"PostScore:offerRecommender:validateFeatures:E001-3:  - Feature Store does not contain key fields: daily_data_usage_avg");
		}

		if (!featuresObj.has("daily_voice_usage_avg")) {
			featuresObj.put("daily_voice_usage_avg", 0.0);
			LOGGER.error(
					"PostScore:offerRecommender:validateFeatures:E001-3:  - Feature Store does not contain key fields: daily_voice_usage_avg");
		}

        if (!featuresObj.has("ebu_exclusion")) {
            featuresObj.put("ebu_exclusion", "N");
            LOGGER.error(
                    "PostScore:offerRecommender:validateFeatures:E001-3:  - Feature Store does not contain key fields: ebu_exclusion");
        }

        if (!featuresObj.has("curr_price_pln_cd")) {
            featuresObj.put("curr_price_pln_cd", "unk");
            LOGGER.error(
                    "PostScore:offerRecommender:validateFeatures:E001-3:  - Feature Store does not contain key fields: curr_price_pln_cd");
        }

		// Keys read by getPostPredict without a default here, such as jfy_abuser or the segment
		// stats, are checked with has before use.
		return featuresObj;
	}

	// Validate whether obligatory fields exist in the offer matrix
	public static boolean validateOffers(JSONObject singleOffer) {

		// payment matrix setup
		if (!singleOffer.has("price")) {
			// Checks run in a fixed order and stop at the first missing key, so only that key is
			// logged, and the result is false.
			LOGGER.error("Critical fields not present in offerMatrix: " + "price");
			return false;
		} else if (!singleOffer.has("bundle_portfolio_price")) {
			LOGGER.error("Critical fields not present in offerMatrix: " + "bundle_portfolio_price");
			return false;
		}

		// offer matrix deficiency and generic defaults
		if (!singleOffer.has("offer_family_cd")) {
			LOGGER.error("Critical fields not present in offerMatrix: " + "offer_family_cd");
			return false;
		} else if (!singleOffer.has("offer_weight")) {
			LOGGER.error("Critical fields not present in offerMatrix: " + "offer_weight");
			return false;
		} else if (!singleOffer.has("alpha")) {
			LOGGER.error("Critical fields not present in offerMatrix: " + "alpha");
			return false;
		}

		// True only when price, bundle_portfolio_price, offer_family_cd, offer_weight and alpha
		// are all present.
		return true;
	}

}
