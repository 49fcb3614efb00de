/*
 * Ranks the offers open to one customer and returns the best of them, with at most one offer per
 * offer family. getPostPredict finds the customer's location from a cell reference or from the
 * profile, then loads suburb and town offer lists from Cassandra. It keeps the offers whose
 * profile rule, time window and weekday hold, and applies payment-method, channel, whitelist and
 * date gates. Each offer that passes is scored from its price-based value and, when domain
 * probabilities exist, a model probability. The scored list is sorted, and getTopScores with
 * getSelectedPredictResultExploreExploit picks the top or random distinct families and reshapes
 * them through setValuesFinal and setValues; params and the model result are changed in place
 * along the way.
 */
package com.jalvelio.plugin.customer;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.EcosystemResponse;
import com.jalvelio.data.cassandra.CassandraWorker;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 *   getPostPredict:
 *
 *   Calculate scorecard per offer and select the highest score for each offer family or static offer
 */

public class PostScoreConnectU {
	private static final Logger LOGGER = LogManager.getLogger(PostScoreConnectU.class.getName());

	/**
	 * Built once when the class initialises; if construction throws, the stack trace is printed
	 * and class loading continues. Only its offer-budget setting is read, both when scoring adds
	 * spend_limit and when selection filters on it.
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
	};
	
	/**
	 * Stores the ranked picks under final_result in predictModelMojoResult and returns that
	 * object; an exception escaping the steps below is logged and the object comes back without
	 * the selection step. params must carry api_params with channel, offerMatrixWithKey mapping
	 * treatment codes to offers, and explore, plus default_lookup unless a check below sets it.
	 */
	public static JSONObject getPostPredict(JSONObject predictModelMojoResult, JSONObject params, CqlSession session, 
			EasyPredictModelWrapper[] models) {
		
		long startTimePost = System.nanoTime();
		
		try {
			JSONObject domainsProbabilityObj = new JSONObject();
			RowData row = new RowData();

			// An absent or empty domainsProbabilityObj forces default_lookup; the same emptiness
			// later skips model scoring and gives every selected offer a score of 1.
			if (predictModelMojoResult.has("domainsProbabilityObj")) {
				domainsProbabilityObj = predictModelMojoResult.getJSONObject("domainsProbabilityObj");
			}
			if (domainsProbabilityObj.isEmpty()) {
				params.put("default_lookup", true);
			}
			
			//Convert features to the row data used in the model
			row = ModelPredictWorkerH2O.toRowData(predictModelMojoResult.optJSONObject("features"));
			
			// validateFeatures reads featuresObj, not features, and throws if it is missing; a
			// missing features object on its own only sets default_lookup and logs any upstream
			// ErrorMessage.
			JSONObject featuresObj = validateFeatures(predictModelMojoResult);
			if (!predictModelMojoResult.has("features")) {
				params.put("default_lookup", true);
				if (predictModelMojoResult.has("ErrorMessage")) {
					LOGGER.error("PostScoreConnectU:getPostPredict:E000: " + predictModelMojoResult.get("ErrorMessage"));
				}
			}
			
			// Must run before in_params is read. It fills balance defaults and cell_id -999 as a
			// long, which the later getLong reads.
			params = validateInParams(params);
			
			JSONObject work = params.getJSONObject("in_params");

			// Read once here, before the BTL checks below may set default_lookup in params again,
			// so this local keeps the earlier value; the sort choice adds preRule4 itself, and
			// getOfferMatrix reads params.
			boolean default_lookup = (boolean) params.get("default_lookup");
			double voice_balance = DataTypeConversions.getDouble(work, "voice_balance");
			double data_balance = DataTypeConversions.getDouble(work, "data_balance");
			double airtime_balance = DataTypeConversions.getDouble(work, "airtime_balance");
			double vodabucks_balance = DataTypeConversions.getDouble(work, "vodabucks_balance");
			// Only daily_voice_usage_avg gets a default from validateFeatures; a missing
			// daily_data_usage_avg throws and ends the method through the outer catch.
			double daily_voice_usage_avg = featuresObj.getDouble("daily_voice_usage_avg");
			double daily_data_usage_avg = featuresObj.getDouble("daily_data_usage_avg");
			String payment_method_code = (String) featuresObj.get("payment_method_code");
			// Under default lookup the payment method comes from the API request instead of the
			// profile, and it drives every later prepaid, hybrid and contract check.
			if (default_lookup) {
				payment_method_code = (String) params.getJSONObject("api_params").get("api_payment_method");
			}
			
			//check if customer is in white list
			boolean whitelist = false;
			ArrayList<String> offerWhiteList = new ArrayList<String>();
			// A non-empty whitelist object gives a list of treatment codes, which filters offers
			// whenever it is non-empty, and a logicin flag that, when true, replaces the offer
			// matrix and lets whitelist-only offers pass.
			if (params.has("whitelist")) {
				if (!params.getJSONObject("whitelist").isEmpty()) {
					offerWhiteList = DataTypeConversions.getStringList(params.getJSONObject("whitelist").get("whitelist"));
					whitelist = DataTypeConversions.getBooleanFromString(params.getJSONObject("whitelist").get("logicin"));
				}
			}

			//Add payment method
			params.put("payment_method_code", payment_method_code);
				
		//Check BTL rules to use only default matrix
		boolean preRule1 = vodabucks_balance <= 5;
		boolean preRule2 = payment_method_code.equalsIgnoreCase("p") | payment_method_code.equalsIgnoreCase("h");
		boolean preRule3 = payment_method_code.equalsIgnoreCase("c") & vodabucks_balance <= 5;
		boolean preRule4 = airtime_balance < 1;

		// & binds tighter than |, so this reads (preRule1 & preRule2) | preRule3 | preRule4: a
		// prepaid customer with 3 vodabucks, or any customer with airtime below 1, marks params
		// for default lookup.
		if (preRule1 & preRule2 | preRule3 | preRule4) {
			params.put("default_lookup", true);
		};
		
		//get channel from params;
		String channel = (String)params.getJSONObject("api_params").get("channel");
		
		// connect U arrays
		
		long cellId = work.getLong("cell_id");
        // -999 is the value validateInParams stores when no cell_id was sent; only a real id
        // triggers the network reference query.
        boolean ruleCellIdProvided = cellId != -999;
		
		double bundle_portfolio_price;
		double bundle_market_price;
		double offer_weight;
		double alpha;
		double beta;
		double cop_car_multiplier;
		double cop_car_divider;
		double stretch_factor;
		double vodabuck_conversion_rate;
		double vodabuck_burn_factor;
		double price_adjustment_factor;
		
		double cop_car_value;
		
		double bundle_value;
		double offer_score;
		double final_score;
		
		String cop_car;
		String payment_type;
		
		JSONObject singleOffer;
		
		JSONObject network_info = new JSONObject();
        
        JSONArray suburbOffers = new JSONArray();
        JSONArray townOffers = new JSONArray();
        JSONArray cResult = new JSONArray();
        
        String networkRefsql = "select * from prod_connectu.network_cell_reference where cell_id =" + cellId;
        String queryType = "r";
        String columns = "*";
        
        String province = "";
        String town = "";
        String suburb = "";

        try {
        	if (ruleCellIdProvided) {
        		cResult = CassandraWorker.selectCassandra(session, networkRefsql, queryType, columns).getJSONArray("data");    
        	}
        	// A cell without a reference row falls back to the profile's location, as no cell does.
        	if (!cResult.isEmpty()) {
				// The reference row keeps its attributes as a JSON string in the data column; if
				// prov_nm, town_nm or suburb_nm is missing, the JSONException jumps to the catch
				// with no offers loaded.
				network_info = new JSONObject(cResult.getJSONObject(0).getString("data"));
				province = (String)network_info.get("prov_nm");
				town = (String)network_info.get("town_nm");
				suburb = (String)network_info.get("suburb_nm");	   
        	} else {
        		province = featuresObj.has("dmuc_prov_nm") ? (String)featuresObj.get("dmuc_prov_nm") : "Unknown";
				town = featuresObj.has("dmuc_town_nm") ? (String)featuresObj.get("dmuc_town_nm") : "Unknown";
				suburb = featuresObj.has("dmuc_suburb_nm") ? (String)featuresObj.get("dmuc_suburb_nm") : "Unknown";	
        	}
    		LOGGER.info("PostScoreConnectU: Location-Info " + province + ":" + town + ":" + suburb);
            
            String campaign = "ConnectU";
            	
        	// Location and payment values are lower-cased to match the stored keys and
        	// quote-escaped so they stay inside the string literals.
        	String getSuburbOffersql = "select * from prod_connectu.network_offer_file_test where offer_presented ='" + campaign + 
        			"'and payment_method ='" + escapeCql(payment_method_code.toLowerCase()) + 
        			"'and province_name ='" + escapeCql(province.toLowerCase()) + 
        			"'and town_name ='" + escapeCql(town.toLowerCase()) + 
        			"'and suburb_name ='" + escapeCql(suburb.toLowerCase()) + 
        			"'";
        	
        	//load suburb offers
			cResult = CassandraWorker.selectCassandra(session, getSuburbOffersql, queryType, columns).getJSONArray("data");
			
			// Only the first matching row is used; its offers column holds a JSON array of offer
			// entries.
			if (cResult.length() > 0) {
				suburbOffers = new JSONArray(cResult.getJSONObject(0).getString("offers"));	
			}
			
			// Town-level offers are stored with suburb_name 'blank' and are appended after any
			// suburb offers, so a location with no suburb row still gets its town's list.
			String getTownOffersql = "select * from prod_connectu.network_offer_file_test where offer_presented ='" + campaign + 
					"'and payment_method ='" + escapeCql(payment_method_code.toLowerCase()) + 
        			"'and province_name ='" + escapeCql(province.toLowerCase()) + 
					"'and town_name ='" + escapeCql(town.toLowerCase()) + 
					"'and suburb_name ='blank'";
        	
			//load town offers
			cResult = CassandraWorker.selectCassandra(session, getTownOffersql, queryType, columns).getJSONArray("data");
			if (cResult.length() > 0) {
				townOffers = new JSONArray(cResult.getJSONObject(0).getString("offers"));
				
				for (int n=0;n<townOffers.length();n++) {
					suburbOffers.put(suburbOffers.length(),townOffers.getJSONObject(n));
				}
			}
        } catch (JSONException e) {
        	// A missing key or malformed JSON in the location or offer lookups keeps the offers
        	// collected so far and carries on.
        	LOGGER.error("Key not found: " + e);
        }
			
			//check offer validity rules
			Date todayDate = new Date(); 
			// Time of day uses this fixed zone, while the date and weekday checks use the JVM
			// default zone and locale through the formatters.
			ZoneId zone = ZoneId.of("Africa/Johannesburg");
			LocalTime now = LocalTime.now(zone);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			// Pattern E gives the short weekday name in the default locale, such as Mon, which
			// eligible_days must match exactly.
			SimpleDateFormat weekDayFormat = new SimpleDateFormat("E");
			LocalTime startTimeOffer = LocalTime.parse("00:00:00");
			LocalTime endTimeOffer = LocalTime.parse("23:59:00");
			JSONArray offerMatrix = new JSONArray();
			
			JSONObject subOffer;
			
			int m=0;
			
        	for (m=0;m<suburbOffers.length();m++) {
        		// Each kept candidate is looked up in offerMatrixWithKey by treatment code; an
        		// unknown code or a missing field throws JSONException, which drops only this
        		// offer.
        		subOffer = suburbOffers.getJSONObject(m);
        		
				try {
					// Only the first entry of offer_rules is checked, and attributeType is fixed
					// to numeric, so Value must parse as a number; a NumberFormatException is not
					// caught here and ends the whole method through the outer catch.
					JSONObject offerRule = subOffer.getJSONArray("offer_rules").getJSONObject(0);
					String profileAttribute = offerRule.getString("Attribute").toLowerCase();
					String operator = offerRule.getString("Operator");
					String inclusionVal = offerRule.getString("Value");
					String attributeType = ("numeric");

					boolean timeOfferSelect = true;
					boolean dayOfferSelect = true;
					
					if (subOffer.getString("time_control").equalsIgnoreCase("y")) {
						//time evaluation
						startTimeOffer = LocalTime.parse(subOffer.getString("start_time"));
						endTimeOffer = LocalTime.parse(subOffer.getString("end_time"));
						   
						// Both bounds are exclusive: with an 08:00 to 17:00 window, exactly 08:00
						// and 17:00 are rejected.
						timeOfferSelect = now.isAfter(startTimeOffer) & now.isBefore(endTimeOffer);
					}
					
					if (subOffer.getString("day_control").equalsIgnoreCase("y")) {
						//day evaluation
						String daysExtract = subOffer.getString("eligible_days");
						// The days are split on commas without trimming, so Mon,Tue matches Tue
						// but Mon, Tue leaves a leading space on Tue.
						ArrayList<String> daysList = new ArrayList<String>(Arrays.asList(daysExtract.split(",")));
						dayOfferSelect = daysList.contains(weekDayFormat.format(todayDate));
					}

					// An attribute of nan means no profile condition; otherwise the attribute must
					// be in featuresObj and pass the comparison. In each branch the time and day
					// checks must also hold.
					if (profileAttribute.equalsIgnoreCase("nan") & timeOfferSelect & dayOfferSelect) {
						// add all acive offers to offer matrix
						JSONObject d = (JSONObject) params.get("offerMatrixWithKey");
						offerMatrix.put(offerMatrix.length(), d.get(subOffer.getString("offer_treatment_code")));
					} else if (featuresObj.has(profileAttribute) == false & timeOfferSelect & dayOfferSelect) {
						// attribute missing from profile, offer is not added
						LOGGER.info("PostScoreConnectU: Attribute not found in Profile :" + profileAttribute);
					} else if (evaluateRule(featuresObj, profileAttribute, attributeType, operator, inclusionVal) & timeOfferSelect & dayOfferSelect) {
						// add only valid offers
						JSONObject d = (JSONObject) params.get("offerMatrixWithKey");
						offerMatrix.put(offerMatrix.length(), d.get(subOffer.getString("offer_treatment_code")));
					}

				} catch (JSONException e) {
					LOGGER.error("Key not found: " + e);
				}
			}

			if (whitelist) {
				// With logicin true the filtered list is discarded and the full or static matrix
				// from params is used, chosen by params default_lookup, which the BTL checks above
				// may have set.
				offerMatrix = getOfferMatrix(params);
			}

			JSONArray finalOffers = new JSONArray();
			int offerIndex = 0;
			int i = 0;
			int j = 0;
			
			//Score offers
			//=====================================================================================================================

			for (i = 0; i < offerMatrix.length(); i++) {
				singleOffer = offerMatrix.getJSONObject(i);
				
				//check for white list
				if (offerWhiteList.size()>0) {
					// A non-empty whitelist keeps only offers whose treatment code matches an
					// entry, ignoring case; setting w past the end stops the search at the first
					// match.
					boolean skip = true;
					for (int w=0;w<offerWhiteList.size();w++) {
						if (singleOffer.getString("offer_treatment_code").equalsIgnoreCase(offerWhiteList.get(w))) {
							System.out.println("Whitelist Item: " + offerWhiteList.get(w) + " -> to offer -> " + singleOffer.getString("offer_treatment_code"));
							skip = false;
							w = offerWhiteList.size()+1;
						}
					}
					
					//if skip is true carry to next offer.
					if (skip){
						continue;
					}
				}
				
				// Prices and factors are read through DataTypeConversions, but the yn flags and
				// offer_switch_flag below use plain getters, so an offer missing any of them
				// throws out of the loop into the outer catch.
				bundle_market_price = DataTypeConversions.getDouble(singleOffer, "price");
				bundle_portfolio_price = DataTypeConversions.getDouble(singleOffer, "bundle_portfolio_price");
				singleOffer.getString("offer_family_cd");
				alpha = DataTypeConversions.getDouble(singleOffer, "alpha");
				beta = DataTypeConversions.getDouble(singleOffer, "beta");
				offer_weight = DataTypeConversions.getDouble(singleOffer, "offer_weight");
				cop_car_divider = DataTypeConversions.getDouble(singleOffer, "cop_car_divider");
				cop_car_multiplier = DataTypeConversions.getDouble(singleOffer, "cop_car_multiplier");
				stretch_factor = DataTypeConversions.getDouble(featuresObj, "stretch_factor");
				vodabuck_conversion_rate = DataTypeConversions.getDouble(featuresObj, "vodabuck_conversion_rate");
				vodabuck_burn_factor = DataTypeConversions.getDouble(featuresObj, "vodabuck_burn_factor");
				price_adjustment_factor = DataTypeConversions.getDouble(featuresObj, "price_adjustment_factor"); 

				String contract_yn = singleOffer.getString("contract_yn");
				String prepaid_yn = singleOffer.getString("prepaid_yn");
				String hybrid_yn = singleOffer.getString("hybrid_yn");
				Integer offer_switch_flag = singleOffer.getInt("offer_switch_flag");
				String ussd_yn = singleOffer.getString("ussd_yn");
				String app_yn = singleOffer.getString("app_yn");
				String flexzerod_yn = singleOffer.getString("flexzerod_yn");
				
				// These fallback dates lie in the past, so an offer whose dates fail to parse
				// never passes the date window.
				Date offerStartDate = formatter.parse("1990-01-01");
				Date offerEndDate = formatter.parse("1990-01-02");
				
		
				try {
			        offerStartDate = formatter.parse(singleOffer.getString("effective_start_date"));
			        offerEndDate = formatter.parse(singleOffer.getString("effective_end_date"));
			    } catch (java.lang.Exception e) {
			    	LOGGER.error("Invalid date formats: " + e);
			    }
				
				// Both ends are exclusive and dates parse to midnight, so an offer whose start
				// date is today passes while one whose end date is today does not.
				boolean ruleAfterStartDate = todayDate.after(offerStartDate);
				boolean ruleBeforeEndDate = todayDate.before(offerEndDate);
				
				String whitelist_only = "n";
				if (singleOffer.has("whitelist_only_yn")) {
					whitelist_only = singleOffer.getString("whitelist_only_yn");
				}  
					
				//calculate vodabuck price of the offer
				
				double vodabuck = (double) 0.00;
				// The vodabuck price is the part of the market price not covered by the adjusted
				// portfolio price, divided by the rate: market 50, portfolio 20, adjustment 0.1,
				// burn 0.2 and rate 2 give (50 - 26.4) / 2 = 11.8. Negative results are kept.
				vodabuck = (bundle_market_price - (bundle_portfolio_price * ((1 + price_adjustment_factor) * (1 + vodabuck_burn_factor))))
						/ vodabuck_conversion_rate;
				// Math.round rounds halves up, so 11.8 becomes 12, 11.5 becomes 12 and -11.5
				// becomes -11.
				vodabuck = Double.valueOf(Math.round(vodabuck));
				
				// cop_car names a profile feature; if it is missing or not numeric its value is 0,
				// and bundle_value reduces to the reference price times offer_weight.
				cop_car = singleOffer.getString("cop_car").toLowerCase();
								
				if (featuresObj.has(cop_car)) {
					try {
						cop_car_value = featuresObj.getDouble(cop_car);
					} catch (Exception e) {
						cop_car_value = (double) 0;
					}
				} else {
					cop_car_value = (double) 0;
				}
				
				Double refrence_price = (double) 0;

				// A zero portfolio price falls back to the market price as the reference.
				boolean rule0 = bundle_portfolio_price == 0;

				if (rule0) {
					refrence_price = bundle_market_price;
				} else {
	    			refrence_price = bundle_portfolio_price;
				}

				// Worked example: reference 20, cop_car value 10, multiplier 2 and divider 4 give
				// 5; times (1 + 0.2 alpha + 0.3 stretch) that is 7.5; (20 - 7.5) times weight 2
				// gives 25.
				bundle_value = ((refrence_price
						- ((cop_car_value * cop_car_multiplier) / cop_car_divider) * (1 + alpha + stretch_factor))
						* offer_weight);

				//Determine payment method
				boolean paymentRule1 = bundle_portfolio_price > 0;
				boolean paymentRule2 = vodabuck > 0;
				boolean paymentRule3 = bundle_portfolio_price == 0;
				boolean paymentRule4 = vodabuck == 0;

				// A portfolio price above 0 means an airtime or rand part and a positive vodabuck
				// price means a vodabuck part; a negative value matches no branch and stays
				// UNKNOWN, for example portfolio 20 with vodabuck -3.
				payment_type = "UNKNOWN"; 

				if (paymentRule1 & paymentRule2) {
					payment_type = "IN+VB"; 
				} else if (paymentRule1 & paymentRule4) {
					payment_type = "IN"; 
				} else if (paymentRule2 & paymentRule3) {
					payment_type = "VB";
				} else if (paymentRule3 & paymentRule4) {
					payment_type = "FREE"; 
				}

				//select valid offers
				boolean ruleSelect = false; 
				boolean rule1 = 1 == 1;
				// Vodabucks must cover the offer's price: a balance of 10 against a price of 12
				// fails.
				boolean rule2 = ((vodabucks_balance - vodabuck) >= 0);
				// rule3 does not gate selection; it only decides whether beta is kept when
				// scoring.
				boolean rule3 = airtime_balance >= bundle_portfolio_price;
				boolean rule4 = payment_method_code.equalsIgnoreCase("c"); 
				// Each of rule5 to rule7 needs the customer's payment method, the offer's matching
				// yn flag and offer_switch_flag equal to 1.
				boolean rule5 = ((payment_method_code.equalsIgnoreCase("p")) & (prepaid_yn.equalsIgnoreCase("y"))) & offer_switch_flag.equals(1);
				boolean rule6 = ((payment_method_code.equalsIgnoreCase("h")) & (hybrid_yn.equalsIgnoreCase("y"))) & offer_switch_flag.equals(1);
				boolean rule7 = ((payment_method_code.equalsIgnoreCase("c")) & (contract_yn.equalsIgnoreCase("y"))) & offer_switch_flag.equals(1);
				// The channel must be app, ussd or flexzerod with the matching yn flag; any other
				// channel fails every offer.
				boolean rule8 = (channel.equalsIgnoreCase("app") & app_yn.equalsIgnoreCase("y")) | (channel.equalsIgnoreCase("ussd") & ussd_yn.equalsIgnoreCase("y")) | (channel.equalsIgnoreCase("flexzerod") & flexzerod_yn.equalsIgnoreCase("y"));
				// Offers without whitelist_only_yn count as n; a y offer passes only when the
				// whitelist logicin flag is true.
				boolean rule9 = whitelist_only.equalsIgnoreCase("n") | (whitelist_only.equalsIgnoreCase("y") & whitelist);
				// The gate below admits an offer only when one of rule5 to rule7 holds together
				// with rule8, rule9 and rule10. Inside it, ruleSelect turns true when vodabucks
				// suffice, or in the low-vodabuck, default lookup or whitelist cases.
				boolean rule10 = ruleAfterStartDate & ruleBeforeEndDate;

				//load all offers for a connectU campaign
				if ((rule5 & rule8 & rule9 & rule10) | (rule6 & rule8 & rule9 & rule10) | (rule7 & rule8 & rule9 & rule10)) {
					
				//Prepaid and hybrid with sufficient vodabucks
				if ((rule1 & rule2 & preRule2) | whitelist) {
					ruleSelect = true;
				}

				//Default matrix for contract
				if ((rule1 & rule2 & rule4) | whitelist) {
					ruleSelect = true;
				}

				//Static offers
				if ((preRule1 & preRule2) | preRule3 | default_lookup | whitelist) {
					ruleSelect = true;
				}
			    
				//contract with low vodabucks or default lookup
				if (preRule3 | default_lookup | whitelist) {
					ruleSelect = true;
				}
				}
		 
				//If rules have been met, score the offer
				if (ruleSelect) {
					//rank offers
					offer_score = 0.00;
					// The profile row is reused, and these keys are overwritten for each offer
					// before it is predicted.
					if (domainsProbabilityObj.isEmpty() == false) {
						  row.put("offer_type", singleOffer.get("offer_type"));  
						  row.put("validity_unit",DataTypeConversions.getDoubleFromIntLong(singleOffer.get("validity_unit")));
						  row.put("duration_category", singleOffer.get("duration_category"));
						  row.put("bundle_allocation_mb", DataTypeConversions.getDoubleFromIntLong(singleOffer.get("bundle_allocation_mb")));
						  row.put("bundle_allocation_mins",DataTypeConversions.getDoubleFromIntLong(singleOffer.get("bundle_allocation_mins")));
						  row.put("bundle_allocation_sms",DataTypeConversions.getDoubleFromIntLong(singleOffer.get("bundle_allocation_sms")));
						  row.put("bundle_allocation_airtime", DataTypeConversions.getDoubleFromIntLong(singleOffer.get("bundle_allocation_airtime")));	  
						  row.put("bundle_portfolio_price", bundle_portfolio_price);
						  row.put("airtime_balance", airtime_balance);
						  row.put("vodabucks_balance", vodabucks_balance);	 

				          row.put("bundle_value", bundle_value);
					      
							try {
								// The second class probability from the first model becomes the
								// score; a prediction error is logged and leaves the score at 0,
								// which makes final_score 0.
								double[] probabilities = ModelPredictWorkerH2O.getProbabilities(ModelPredictWorkerH2O.getPredict(models[0], "none", row));
								offer_score = probabilities[1];
							} catch (Exception e) {
								LOGGER.error(e);
							}
								
					} else {
						offer_score = (double) 1.00;
					}
					
					
					// beta only applies when airtime covers the portfolio price; otherwise it is
					// reset to 1.
					if (rule3 == false) {
						beta = (double) (1.0);
					}

					// The score is squared: score 0.5, bundle_value 25 and beta 2 give 0.25 * 25 *
					// 2 = 12.5.
					final_score = (offer_score * offer_score) * (bundle_value * beta);

					JSONObject price = new JSONObject();

					// Prepaid and hybrid pay the portfolio price in airtime and contract pays it
					// in rand; any other payment method leaves price empty.
					if (payment_method_code.equalsIgnoreCase("p") | payment_method_code.equalsIgnoreCase("h")) {
						//prepaid
				    	price.put("airtime", (double)bundle_portfolio_price);
				    	price.put("vodabucks", (double)vodabuck);
				    	price.put("rand", (double)0);
					} else if (payment_method_code.equalsIgnoreCase("c")) {
						//contract
				    	price.put("airtime", (double)0);
				    	price.put("vodabucks", (double)vodabuck);
				    	price.put("rand", (double)bundle_portfolio_price);
					}
					    								
					JSONObject finalOffersObject = new JSONObject();
										
					finalOffersObject.put("score", (double) offer_score);
					finalOffersObject.put("final_score", (double) final_score);
					// static_offers is the sort key whenever the default matrix applies.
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
					finalOffersObject.put("payment_type", payment_type);
					
					//add spend limit to offer
					if (settings.getPredictorOfferBudget() != null) {
						JSONObject budgetItem = EcosystemResponse.obtainBudget(singleOffer, params.getJSONObject("featuresObj"), bundle_portfolio_price);
						double budgetSpendLimit = budgetItem.getDouble("spend_limit");				
						finalOffersObject.put("spend_limit", budgetSpendLimit);		
					}

					// offerIndex and j both count scored offers, while i ends at the matrix size
					// for the log line.
					finalOffers.put(offerIndex, finalOffersObject);
					offerIndex += 1;
					j += 1;
				}
			}
						
			//=====================================================================================================================
			
			LOGGER.info("PostScoreConnectU: " + params.get("uuid") + " - Offers processed: " + i + ", Offers scored: " + j); 
			
			//Select most appropriated offers.
			String sortField;
			String sortSequence;
			
			//use static offer priority for highest score
			if ((preRule1 & preRule2) | preRule3 | preRule4 | default_lookup) {
				sortField = "static_offers";
				sortSequence = "d";
			} else {
    			sortField = "final_score";
				sortSequence = "d";
			}
			JSONArray sortJsonArray = JSONArraySort.sortArray(finalOffers, sortField, "double", sortSequence);
			predictModelMojoResult.put("final_result", sortJsonArray);
			// getTopScores replaces final_result with the ranked picks.
			predictModelMojoResult = getTopScores(params, predictModelMojoResult);

		} catch (Exception e) {
			LOGGER.error(e);
		}

		long endTimePost = System.nanoTime();

		LOGGER.info("PostScoreConnectU:getPostPredict:I001: time in ms: " + ((endTimePost - startTimePost) / 1000000));

		return predictModelMojoResult;

	}

	//escape single quotes in CQL string literals
	private static String escapeCql(String value) {
		// Doubling each quote keeps the value inside a CQL string literal: ab'c becomes ab''c.
		return value.replace("'", "''");
	}
	
	/**
	 * Returns the static matrix under default lookup and the full one otherwise, both taken from
	 * params; it is called only when the whitelist logicin flag is set.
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
	 * resultcount defaults to 1 and is capped at the number of scored offers, so resultcount 5
	 * with 3 offers returns at most 3. explore must be present: 0 follows the sorted order, any
	 * other value uses random draws, and the flag is echoed back as 0 or 1.
	 */
	private static JSONObject getTopScores(JSONObject params, JSONObject predictResult) {
		
		int resultCount = 1;
		
		if (params.has("resultcount")) {
			resultCount = params.getInt("resultcount");
		}
		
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
	 * Makes one pass per entry, taking the next index in exploit mode or a random index in explore
	 * mode, and keeps an offer only if its offer_family_cd, compared ignoring case, is not yet
	 * taken. Random draws can repeat, so explore may return fewer than numberOffers; a
	 * numberOffers of 0 never equals k + 1, so every distinct family is returned.
	 */
	public static JSONArray getSelectedPredictResultExploreExploit(JSONObject predictResult, int numberOffers, int explore) {

		JSONArray offers = new JSONArray();
		boolean skip = false;
		int resultLength = predictResult.getJSONArray("final_result").length();
		int k = 0;
		int j;

		JSONObject work = new JSONObject();
		
		for (j = 0; j < resultLength; j++) {
			if (explore == 1) {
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
		            
			if (!skip)
			{
				//spend limit rules	
				if (settings.getPredictorOfferBudget() != null) {
					// With a budget configured, only a spend_limit above 0 or exactly -1 is kept;
					// 0 or -5 skips the offer without using up a rank.
					if ((work.getDouble("spend_limit") > 0) | (work.getDouble("spend_limit") == -1)) {
						// Ranks start at 1 and advance only for kept offers, so they stay
						// contiguous.
						offers.put(k, setValuesFinal(work, k + 1));
						if ((k+1) == numberOffers) {
							return offers;
						}
						k += 1;
					}
				} else {
					offers.put(k, setValuesFinal(work, k + 1));
					if ((k+1) == numberOffers) {
						return offers;
					}
					k += 1;
				}
			}
			// skip is reset for each entry so that one family match does not block later offers.
			skip = false;
		}
		return offers;
	}

	/**
	 * Wraps the flat score fields from setValues under result, next to the offer, price and
	 * segment, with the given rank.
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
		return offer;
	}

	/**
	 * Copies the per-offer score and balance fields into the result; offer_name holds the
	 * treatment code set during scoring.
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
	 * Used to scrub client input parameters
	 */
	private static JSONObject validateInParams(JSONObject params) {

		// An existing in_params is completed in place, so the caller's object gains these defaults
		// too; when it is absent, a fresh object is stored.
		JSONObject work = new JSONObject();
		
		if (params.has("in_params")) {
			work = params.getJSONObject("in_params");
		} 
		
		// A missing balance defaults to 0, which then trips the BTL checks: airtime 0 meets
		// preRule4 and vodabucks 0 meets preRule1.
		if (!work.has("voice_balance")) {
			work.put("voice_balance", 0.00);
		}

		if (!work.has("airtime_balance")) {
			work.put("airtime_balance", 0.00);
		}

		if (!work.has("data_balance")) {
			work.put("data_balance", 0.00);
		}

		if (!work.has("vodabucks_balance")) {
			work.put("vodabucks_balance", 0.00);
		}
		
		if (!work.has("cell_id")) {
			work.put("cell_id", (long)-999);
		}
		
		params.put("in_params", work);
		
		return params;
	}
	
	//evaluate text rule
	private static boolean evaluateTextRule(String attributeVal, String operator, String value) {
		boolean res = false;
		// Only = and <> are known; any other operator prints an error and yields false, which
		// leaves the offer out.
		switch (operator) {
		case "=":
			res = attributeVal == value;
			break;
		case "<>":
			res = attributeVal != value;
			break;
		default:
			System.out.println(" Error.Invalid operator.");
			break;
		}
		return res;
	}
	
	//evaluate numeric rule
	private static boolean evaluateNumericRule(double attributeVal, String operator, double value) {
		boolean res = false;
		// Only =, >, >=, < and <= are known; <> or != print an error and return false, so the
		// offer is left out.
		switch (operator) {
		case "=":
			res = attributeVal == value;
			break;
		case ">":
			res = attributeVal > value;
			break;
		case ">=":
			res = attributeVal >= value;
			break;
		case "<":
			res = attributeVal < value;
			break;
		case "<=":
			res = attributeVal <= value;
			break;
		default:
			System.out.println(" Error.Invalid operator.");
			break;
		}
		return res;
	}
	
	private static boolean evaluateRule(JSONObject customerProfile, String attribute, String attributeType, String operator, String value) {
		// A type other than text or numeric returns false. For numeric rules the profile value
		// must read as a number, or getDouble throws a JSONException, which the caller's loop
		// catches for this one offer.
		boolean result = false;
		
		boolean ruleText = attributeType.equalsIgnoreCase("text");
		boolean ruleNumeric = attributeType.equalsIgnoreCase("numeric");

		if (ruleText) {
			String attriValText = customerProfile.getString(attribute);
			result = evaluateTextRule(attriValText, operator, value);
		} else if (ruleNumeric) {
			double attriValDouble = 0.00;
			attriValDouble = customerProfile.getDouble(attribute);
			result = evaluateNumericRule(attriValDouble, operator, Double.parseDouble(value));
		}			
		return result;
	}

	/**
	 * Sets defaults for key fields missing from the feature store
	 */
	public static JSONObject validateFeatures(JSONObject predictModelMojoResult) {
		
		// Defaults are written into the featuresObj held by predictModelMojoResult, so the
		// caller's result carries them; a missing featuresObj throws.
		JSONObject featuresObj = predictModelMojoResult.getJSONObject("featuresObj");
		
    	// validate that key fields are present
		if (!featuresObj.has("payment_method_code")) {
			featuresObj.put("payment_method_code", "p");
			LOGGER.error("PostScore:offerRecommender:validateFeatures:E001-1:  - Feature Store does not contain key fields: payment_method_code");
		}
		if (!featuresObj.has("daily_voice_usage_avg")) {
			featuresObj.put("daily_voice_usage_avg", 0.00);
			LOGGER.error("PostScore:offerRecommender:validateFeatures:E001-2:  - Feature Store does not contain key fields: daily_voice_usage_avg");
		}
		// A conversion rate of 1 makes the vodabuck price the plain price difference.
		if (!featuresObj.has("vodabuck_conversion_rate")) {
			featuresObj.put("vodabuck_conversion_rate", 1.00);
			LOGGER.error("PostScore:offerRecommender:validateFeatures:E001-3:  - Feature Store does not contain key fields: vodabuck_conversion_rate");
		}

		return featuresObj;
	}
	
	/**
	 * Checks that critical fields are present in an offer
	 */
	public static boolean validateOffers(JSONObject singleOffer) {
		
		// check critical elements in offerMatrix
    	if (!singleOffer.has("price") ) {
    		// Keys are checked in a fixed order, and only the first missing one is logged before
    		// false is returned.
    		LOGGER.error("Critical fields not present in offerMatrix: price");
    		return false;
    	}
    	if (!singleOffer.has("bundle_portfolio_price") ) {
    		LOGGER.error("Critical fields not present in offerMatrix: bundle_portfolio_price");
    		return false;
    	}
    	if (!singleOffer.has("offer_family_cd") ) {
    		LOGGER.error("Critical fields not present in offerMatrix: offer_family_cd");
    		return false;
    	}
    	if (!singleOffer.has("offer_weight") ) {
    		LOGGER.error("Critical fields not present in offerMatrix: offer_weight");
    		return false;
    	}
		
    	if (!singleOffer.has("alpha") ) {
    		LOGGER.error("Critical fields not present in offerMatrix: alpha");
    		return false;
    	}
		
		return true;
	}
	
}
