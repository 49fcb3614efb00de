/*
 * Turns a prediction result and request parameters into a ranked list of gift offers for one
 * subscriber, drawing random gifts and puzzle pieces from weight tables and writing updated puzzle
 * state back through the CQL session. getPostPredict is the entry point: it resolves the
 * default-lookup flag, payment method and whitelist, then either copies whitelisted offers or
 * draws a gift by weight. Puzzle draws go through getPuzzlePiece, which calls
 * checkMysteryBoxState, preDrawWeightUpdate and updatePieceWeights in that order. Each accepted
 * offer is scored, enriched with price and puzzle details, and may trigger tracker and weight
 * updates. getTopScores then trims the list. The JSON feature object is mutated throughout and
 * read back for persistence.
 */
package com.jalvelio.plugin.customer;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.EcosystemResponse;
import com.jalvelio.data.cassandra.CassandraWorker;
import com.jalvelio.utils.DataTypeConversions;
import com.jalvelio.utils.DateUtilities.DateUtils;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.MathRandomizer;
import com.jalvelio.utils.WeightedRandomGenerator;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.h2o.ModelPredictWorkerH2O;

import hex.genmodel.easy.EasyPredictModelWrapper;
import hex.genmodel.easy.RowData;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostScoreGiftsPurchased {
	private final static Logger LOGGER = LogManager.getLogger(PostScoreGiftsPurchased.class.getName());

	/**
	 * Loaded once when the class initialises; if the constructor throws, the error is only printed
	 * and this stays null, so any later budget check throws a NullPointerException, which
	 * getPostPredict's outer catch turns into a logged error.
	 */
	static GlobalSettings settings;
    
    static {
    	try
		{
			settings = new GlobalSettings();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
    	}

	
	public static void getPostPredict()
	{
		
	}

	
	/**
	 * Runs every step inside one try block, so any failure, such as a missing "featuresObj",
	 * "default_lookup" or "api_params" key, is logged and the input object is returned as modified
	 * so far, possibly without a "final_result". Expects params to carry "api_params",
	 * "offerMatrixWithKey", "preloadCorpora" and "lookup". The time taken is logged in
	 * milliseconds whether or not it fails.
	 */
	public static JSONObject getPostPredict(JSONObject predictModelMojoResult, JSONObject params, CqlSession session, EasyPredictModelWrapper[] models)
			{
		long startTimePost = System.nanoTime();
		try
		{
			
	       // Overwrites characters 11 to 15 of the current date string with 23:59 and keeps the
	       // rest, so for a "yyyy/MM/dd HH:mm..." style string every offer expires at the end of
	       // today.
	       String endOfDay = DateUtils.nowDate();		      
	       endOfDay=endOfDay.substring(0,11)+"23:59"+endOfDay.substring(16);
		 	
		 //create an empty JSON Object to store the domain probabilities
		 JSONObject domainsProbabilityObj = new JSONObject();
		 
		 //create an empty data checker to validate from Prescore predictor
		 RowData row = new RowData();
		 
		 
		 //check to see if there is any data
		 if (predictModelMojoResult.has("domainsProbabilityObj"))
		 {
			 domainsProbabilityObj = predictModelMojoResult.getJSONObject("domainsProbabilityObj");
		 }
		 
		 // No domain probabilities from the predictor counts as a default lookup, which later
		 // widens offer selection and decides which default cg_uid is used for the draw.
		 if (domainsProbabilityObj.isEmpty())
		 {
			 params.put("default_lookup", true);
			 row = ModelPredictWorkerH2O.toRowData(predictModelMojoResult.optJSONObject("features"));
		 }
		 
		 /*
		  Get the features
		  */
		 JSONObject featuresObj = validateFeatures(predictModelMojoResult);
		 
		//check for default lookup as a result of there being no features
			if (!predictModelMojoResult.has("features"))
				{
				params.put("default_lookup", true);
				if (predictModelMojoResult.has("ErrorMessage"))
				{
					LOGGER.error("PostScoreMaster:getPostPredict:E000: " + predictModelMojoResult.get("ErrorMessage"));	
				}
				
				}			 

		 	 
			 
        //Start Scoring
		
		params = validateInParams(params); 
		JSONObject inParams = params.getJSONObject("in_params");
		// Read only after the checks above, so it picks up a flag set by either of them; params
		// must already hold this key or the cast path throws.
		boolean default_lookup = (boolean)params.get("default_lookup");
		
		
		 //Start of Rules to OVERWRITE container  to SCORE	
		String subcampaign = (String)params.getJSONObject("api_params").get("subcampaign");
		boolean giftDailyRule = subcampaign.equalsIgnoreCase("ShakeDaily");
		boolean giftExtraRule = subcampaign.equalsIgnoreCase("ShakeExtra");
		boolean giftFreeRule = subcampaign.equalsIgnoreCase("ShakeFree");
		boolean giftMegaRule = subcampaign.equalsIgnoreCase("ShakeMega");

		String payment_method_code = "";
		// A payment method in the features wins over the one sent in the API parameters; later
		// comparisons ignore case and only "c", "p" and "h" select offers.
		if (featuresObj.has("payment_method_code"))
		{
			payment_method_code = (String)featuresObj.get("payment_method_code");
		}
		else
		{
			payment_method_code = (String)params.getJSONObject("api_params").get("api_payment_method");	
		}		
		
		//check for OfferList Params
		boolean whitelist = false;
		ArrayList<String> offerWhiteList = new ArrayList();
		
	    // Each whitelist entry is a JSON string with an "id" and optionally
	    // "additional_info.position"; "logicin" decides whether the whitelist is applied at all.
	    if (params.has("whitelist") && !params.getJSONObject("whitelist").isEmpty())
	    	{
           offerWhiteList = DataTypeConversions.getStringList(params.getJSONObject("whitelist").get("whitelist"));
           whitelist = DataTypeConversions.getBooleanFromString(params.getJSONObject("whitelist").get("logicin")); //offerList Param not Empty
           
           
	    	}
		
		
		JSONArray offerMatrix = new JSONArray();
		// Equal weights for every gift id, used only when the features carry no per-customer
		// weight table; the tables are stored as JSON strings and parsed where they are used.
		String defaultMysteryWeights = "[{\"GIFT_ID\":\"PZL_101\",\"WEIGHT\":1.01},{\"GIFT_ID\":\"PZL_102\",\"WEIGHT\":1.01}]";
		String defaultGrandWeights =   "[{\"GIFT_ID\":\"PZL_002\",\"WEIGHT\":1.01},"				   			
				   			   			+ "{\"GIFT_ID\":\"PZL_006\",\"WEIGHT\":1.01},"
				   			   		   	+ "{\"GIFT_ID\":\"PZL_001\",\"WEIGHT\":1.01},"
				   			   			+ "{\"GIFT_ID\":\"PZL_004\",\"WEIGHT\":1.01},"		   					
				   			   			+ "{\"GIFT_ID\":\"PZL_003\",\"WEIGHT\":1.01},"
				   			   			+ "{\"GIFT_ID\":\"PZL_005\",\"WEIGHT\":1.01},"
				   			   			+ "{\"GIFT_ID\":\"PZL_007\",\"WEIGHT\":1.01},"
				   			   			+ "{\"GIFT_ID\":\"PZL_008\",\"WEIGHT\":1.01},"
				   			   			+ "{\"GIFT_ID\":\"PZL_009\",\"WEIGHT\":1.01}]";   			    
		 //use the default weights unless there is a custom weight available
		if (!featuresObj.has("pzl_weights_grand"))
		{
			featuresObj.put("pzl_weights_grand", defaultGrandWeights);
		}
		
		if (!featuresObj.has("pzl_weights_mystery"))
		{
			featuresObj.put("pzl_weights_mystery", defaultMysteryWeights);
		}		

		
		// Copies each whitelisted offer by serialising and reparsing it, so adding puzzle_info
		// does not alter the shared keyed matrix. An id missing from the matrix is logged and
		// skipped; j only advances on success, so the array stays without gaps.
		if (whitelist)
		{   int j = 0;
			for (int i = 0; i < offerWhiteList.size(); i++)
			{
			try
			{
				JSONObject whiteListOffer = new JSONObject(offerWhiteList.get(i));
				String temp = ((JSONObject)((JSONObject)params.get("offerMatrixWithKey")).get(whiteListOffer.getString("id"))).toString();
				JSONObject offer = new JSONObject(temp);
				if (whiteListOffer.has("additional_info"))
					{
					// Whitelist puzzle info carries a position but no puzzleType, which is why the
					// tracker and weight updates later are all guarded by !whitelist.
					JSONObject p = new JSONObject();
					String pos = ((JSONObject)whiteListOffer.get("additional_info")).getString("position");
					p.put("gift_id",whiteListOffer.getString("id"));
					p.put("position", pos);
					offer.put("puzzle_info",p);
					}
				offerMatrix.put(j,offer);
				j++;
			}catch(JSONException e)
			{
				LOGGER.error("Key not found: " + e);
			}
			}
		}		
		
		boolean ruleNoCgUid = !featuresObj.has("cg_uid");
		boolean ruleNoPdUid = !featuresObj.has("pd_uid");
		
		if (ruleNoCgUid)
		{
			LOGGER.info("PostScoreGiftsPurchased:I001: cg_uid not found");
		}
		
		if (ruleNoPdUid)
		{
			LOGGER.info("PostScoreGiftsPurchased:I001: pd_uid not found");
		}
		
		String cgUid = "";
		// The bitwise | and & on booleans here evaluate both sides but give the same result as the
		// short-circuit forms.
		if ((giftMegaRule|giftDailyRule) && !whitelist)
		{
			//Rules to OVERWRITE offerMatrix
			if (default_lookup | (giftMegaRule & ruleNoCgUid) | (giftDailyRule & ruleNoPdUid))
			{
				//set default by payment method code
				if (payment_method_code.equalsIgnoreCase("c")){cgUid = "PG_DC01";}
				if (payment_method_code.equalsIgnoreCase("p")){cgUid = "PG_DP01";}
				if (payment_method_code.equalsIgnoreCase("h")){cgUid = "PG_DH01";}
				LOGGER.info("PostScoreGiftsPurchased:I002: Default cg_uid/pd_uid used: "+cgUid);
			}
			else
			{
				//Rules to get the Mega User
				if (giftMegaRule){cgUid = (String)featuresObj.get("cg_uid");}
				
				//Rules to get the Daily User
				if (giftDailyRule){cgUid = (String)featuresObj.get("pd_uid");}
			}

			try{
				// The corpus maps each cg_uid or pd_uid to a JSON string of gift weights, from
				// which one gift id is drawn at random in proportion to its weight.
				JSONObject cgUidProcess = (JSONObject)((JSONObject)params.getJSONObject("preloadCorpora").get("gift_weight")).get(cgUid);
				JSONArray giftWeights = new JSONArray(cgUidProcess.getString("gift_weights"));
				String giftId = WeightedRandomGenerator.getValue(giftWeights,"GIFT_ID","WEIGHT");
		
		      //Rule to check if drawn gift is puzzle group
				ArrayList<String> puzzleIdentifiers = new ArrayList<String>(Arrays.asList("PZL_GP","PZL_MP"));
				// PZL_GP and PZL_MP name whole puzzle groups and need a piece draw; other ids
				// starting with PZL name one puzzle directly. An id shorter than three characters
				// makes substring throw a non-JSON exception, which only the outer catch handles.
				boolean ruleGenericPuzzle = puzzleIdentifiers.contains(giftId);
				
				
				boolean ruleDirectPuzzle = false;
				if (!ruleGenericPuzzle) //if only its not a generic puzzle already
					{ruleDirectPuzzle = giftId.substring(0, 3).equalsIgnoreCase("PZL");}						
								
				String secondaryGiftId = "";
				// A directly drawn puzzle is mapped to its group by sub type while its own id is
				// kept. Example: PZL_004 with sub type "Prize Draw" becomes PZL_GP with secondary
				// PZL_004, and getPuzzlePiece keeps that puzzle if it survives filtering. Any
				// other sub type leaves it as a standard gift.
				if (ruleDirectPuzzle)
				{
					String giftType = ((JSONObject)((JSONObject)params.get("offerMatrixWithKey")).get(giftId)).getString("gift_sub_type");
					secondaryGiftId = giftId;
					if (giftType.equalsIgnoreCase("Mystery Box")){giftId = "PZL_MP";}
					if (giftType.equalsIgnoreCase("Prize Draw")){giftId = "PZL_GP";}
					ruleGenericPuzzle = puzzleIdentifiers.contains(giftId);
				}
				
				JSONObject puzzles = new JSONObject();
				if (ruleGenericPuzzle)
				{    
					
					// Replaces the offer matrix, which is still empty here because this branch
					// runs only without a whitelist, and stores the returned tracker state as a
					// JSON string so later steps read the updated version.
					puzzles = getPuzzlePiece(giftId,featuresObj,params,ruleDirectPuzzle,secondaryGiftId);
					offerMatrix = puzzles.getJSONArray("puzzles");
					if (giftId.equalsIgnoreCase("PZL_GP")) {featuresObj.put("puzzletracker", puzzles.getJSONObject("state").toString());}
					if (giftId.equalsIgnoreCase("PZL_MP")) {featuresObj.put("mysterypuzzletracker", puzzles.getJSONObject("state").toString());}
					
					
				}
				else
				{
					//find the corresponding offer for this giftId
					LOGGER.info("PostScoreGiftsPurchased:I003: Adding Standard Gift");
					// A standard gift is appended as the shared keyed object itself, not a copy.
					offerMatrix.put(offerMatrix.length(), (JSONObject)((JSONObject)params.get("offerMatrixWithKey")).get(giftId));		
					
				}
				
		  //::BONUS DRAW::
				
				boolean failedMysteryRule = ((giftId.equalsIgnoreCase("PZL_MP"))&offerMatrix.length()==0);
				
				
				boolean rulebonusDraw = false;
				if (featuresObj.has("gifts_bonus"))
				{
					// gifts_bonus is a JSON string keyed by subcampaign; a missing key throws and
					// the catch below skips the bonus while keeping offers already drawn.
					String bonusdraw_yn = new JSONObject(featuresObj.getString("gifts_bonus")).getString(subcampaign);
					rulebonusDraw = ((offerMatrix.length() > 0) & (bonusdraw_yn.equalsIgnoreCase("y"))); //bonus draw rule if y and a gift was drawn
				}
				
				
				if (rulebonusDraw | (failedMysteryRule))
				{   LOGGER.info("PostScoreGiftsPurchased:I004: Bonus Gift Draw");
					JSONArray bonusGifts = new JSONArray();
					// Even odds between the two puzzle groups; the bonus pieces are appended after
					// the main draw and the matching tracker is replaced again.
					String bonusOptions = "[{\"GIFT_ID\":\"PZL_GP\",\"WEIGHT\":0.5},"				   			
				   			   			+ "{\"GIFT_ID\":\"PZL_MP\",\"WEIGHT\":0.5}]";    
					
					 JSONArray bonus_opts = new JSONArray(bonusOptions); 	
					 String bonusGiftId = WeightedRandomGenerator.getValue(bonus_opts,"GIFT_ID","WEIGHT");
					 
					 puzzles = getPuzzlePiece(bonusGiftId,featuresObj, params,false,"");
	                 bonusGifts = puzzles.getJSONArray("puzzles");
	                 if (bonusGiftId.equalsIgnoreCase("PZL_GP")) {featuresObj.put("puzzletracker", puzzles.getJSONObject("state").toString());}
					 if (bonusGiftId.equalsIgnoreCase("PZL_MP")) {featuresObj.put("mysterypuzzletracker", puzzles.getJSONObject("state").toString());}					 
					for (int n = 0; n < bonusGifts.length(); n++)
								{
			   			    	offerMatrix.put((JSONObject)bonusGifts.getJSONObject(n));
								}
				}
			}
			catch(JSONException e)
			{
				LOGGER.error("Key not found: " + e);
			}
			
			
		whitelist=false;	
		}	
		   
		boolean hasPuzzles = false;
		boolean hasMysteryPuzzle = false;
		DateTimeFormatter dateTimeFormatObj = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
		ZoneId z = ZoneId.of( "Africa/Johannesburg" );				
		LocalTime nowTime = LocalTime.now(z);									
		LocalDateTime nowDateTime = LocalDateTime.now(z);
		int cycle_length = 7;
		// Splits the month into seven-day cycles: day 1 to 7 gives c1, day 15 gives (14/7)+1 = c3,
		// and days 29 to 31 give c5, so the corpus needs entries up to c5.
		String cycle = "c"+String.valueOf((nowDateTime.getDayOfMonth()-1)/cycle_length+1);
		
		JSONArray finalOffers = new JSONArray();
		int offerIndex = 0;
		int i = 0;
		int j = 0;
		for (i = 0; i < offerMatrix.length(); i++)
		{
			JSONObject singleOffer = offerMatrix.getJSONObject(i);
			// Applied only when the whitelist is active: an offer is kept only if its id matches
			// some whitelist id, ignoring case, and setting w past the size ends the inner search
			// early.
			if  (offerWhiteList.size() > 0 & whitelist) 
			  	{  boolean skip = true;
		  	     for (int w = 0; w < offerWhiteList.size(); w++)
				    { String offerIdentifier = new JSONObject(offerWhiteList.get(w)).getString("id");
			 	      if (String.valueOf(singleOffer.get("id")).equalsIgnoreCase(offerIdentifier))
			 	        {skip = false;
			 	        w=offerWhiteList.size()+1;
			 	        }
				    }
		  	       if (skip){continue;}
			  	}			
			//Primary Scoring Rule:: Continue Scoring only if validated offer
			boolean valid = validateOffers(singleOffer);
			// An invalid offer stops the whole loop rather than skipping that one offer, so later
			// offers are never scored.
			if (valid==false)
				{break;}
			
			
			boolean ruleSelect = false;
			boolean rule1 = true;
			String contract_yn = ((String)singleOffer.getString("contract_yn"));
			String prepaid_yn = ((String)singleOffer.getString("prepaid_yn"));
			String hybrid_yn = ((String)singleOffer.getString("hybrid_yn"));

			boolean rule5 = (payment_method_code.equalsIgnoreCase("p")&prepaid_yn.equalsIgnoreCase("y")); //PREPAID
			boolean rule6 = (payment_method_code.equalsIgnoreCase("h")&hybrid_yn.equalsIgnoreCase("y")); //HYBRID
			boolean rule7 = (payment_method_code.equalsIgnoreCase("c")&contract_yn.equalsIgnoreCase("y")); //CONTRACT
						
			// With rule1 set true above, the right-hand factor is always true, so selection
			// depends only on the offer allowing the customer's payment method.
			if ((rule5|rule6|rule7)&(rule1|default_lookup|whitelist)){ruleSelect = true;}
			
			//Get Vodabuck Values
			Double vodabuck = 0.0;
			// Only offer TKN_001 gets a token amount, and only when gifts_free_tokens holds an
			// entry for this subcampaign; otherwise the amount stays 0.0.
			if((String.valueOf(singleOffer.get("id")).equalsIgnoreCase("TKN_001")) &&
					(featuresObj.has("gifts_free_tokens"))&&
					(!featuresObj.getString("gifts_free_tokens").isEmpty())&&
					(new JSONObject(featuresObj.getString("gifts_free_tokens")).has(subcampaign))
					)
			{
				// The free token amount may be stored as a whole or a decimal number.
				vodabuck = new JSONObject(featuresObj.getString("gifts_free_tokens")).getDouble(subcampaign);
			}
			
			
			
			//apply some rules for the offer list
			if (ruleSelect)
			{
				// Every selected offer gets the same score, so ranking later follows list order
				// rather than a model score.
				double offer_score = 1.0;
				double offer_value = 0.0;
				
				JSONObject price = new JSONObject();
				// Both branches build the same zero price apart from the token amount; since
				// ruleSelect requires c, p or h, a price is always filled in.
				if (payment_method_code.equalsIgnoreCase("p")|payment_method_code.equalsIgnoreCase("h"))
				{
				price.put("airtime", 0.0);
				price.put("vodabucks", vodabuck);
				price.put("rand", 0.00);
				}
				else if (payment_method_code.equalsIgnoreCase("c")){
				price.put("airtime", 0.0);
				price.put("vodabucks", vodabuck);
				price.put("rand", 0.0);
				}
				
				
				JSONObject finalOffersObject = new JSONObject();
				finalOffersObject.put("score", offer_score);
				finalOffersObject.put("final_score", offer_score);
				
				String customer_segment = "unknown";
				if (featuresObj.has("customer_segment"))
					{customer_segment = (String)featuresObj.get("customer_segment");}
				finalOffersObject.put("customer_segment", customer_segment);
				finalOffersObject.put("offer_value", offer_value);
				finalOffersObject.put("price", price);
				finalOffersObject.put("offer_name", singleOffer.get("id"));
				finalOffersObject.put("description", singleOffer.get("description"));
				finalOffersObject.put("expiry_date", endOfDay);		
				
							
				//check if puzzle info has been added to offer (puzzle)
				if (singleOffer.has("puzzle_info"))
					{	hasPuzzles = true;
						LOGGER.info("PostScoreGiftsPurchased:I005: Puzzle Info Found for Offer");
						JSONObject puzzleInfo = new JSONObject();
						JSONObject inputInfo = (JSONObject)singleOffer.get("puzzle_info");
						String drawnInputPiece = inputInfo.getString("position");
						ArrayList<String> selectedPieceDetail = new ArrayList<String>(Arrays.asList(drawnInputPiece.split(":")));
						int loc = Integer.valueOf(selectedPieceDetail.get(0)) - 1;
						
				        ArrayList<String> offerDetail = new ArrayList<String>(Arrays.asList(singleOffer.getString("ext_id_2").split(";")));					    
				        String drawnPiece = offerDetail.get(loc);	
				        ArrayList<String> pieceDetail = new ArrayList<String>(Arrays.asList(drawnPiece.split(":")));
				        
				        
				        
						puzzleInfo.put("indicator", "Y");
						puzzleInfo.put("position", Integer.valueOf(pieceDetail.get(0)));
						puzzleInfo.put("piece", pieceDetail.get(1));
						puzzleInfo.put("size", pieceDetail.get(1).length());
						puzzleInfo.put("start_location", Integer.valueOf(pieceDetail.get(2)));
						puzzleInfo.put("status", "Incomplete");
						finalOffersObject.put("puzzle_info",puzzleInfo);
						JSONArray currentPieces = new JSONArray();
						boolean hasPuzzlePiece = false;
						boolean hasPuzzleStartDate = false;
						JSONObject tracker = new JSONObject();
						
						// The tracker for the puzzle's own type is loaded from the features, which
						// hold the state the draw step just stored; whitelist offers keep an empty
						// tracker and change no state.
						if (!whitelist) {
							if ((inputInfo.getString("puzzleType").equalsIgnoreCase("pzl_weights_grand"))&featuresObj.has("puzzletracker"))
							{tracker = new JSONObject(featuresObj.getString("puzzletracker"));}						
							if ((inputInfo.getString("puzzleType").equalsIgnoreCase("pzl_weights_mystery"))&featuresObj.has("mysterypuzzletracker"))
							{tracker = new JSONObject(featuresObj.getString("mysterypuzzletracker"));}						
						}
						
						LOGGER.info("Tracker State: "+tracker); 			
					    if (tracker.has(singleOffer.getString("id"))&!whitelist)
					    {
					    	currentPieces = tracker.getJSONObject(singleOffer.getString("id")).getJSONArray("pieces");
					    	hasPuzzleStartDate = tracker.getJSONObject(singleOffer.getString("id")).has("start_date");
					    	// Piece ownership is a substring test on the JSON text of the earned
					    	// pieces, so a piece string contained in another counts as already
					    	// held.
					    	hasPuzzlePiece =currentPieces.toString().contains(drawnPiece);
					    }
	                    
				  //append start date if it does not exist and update the weights
						
					   if ((!hasPuzzlePiece)&!whitelist)
						    {	
						      JSONObject tempState = new JSONObject();
						      LOGGER.info("PostScoreGiftsPurchased:I006:Updating Puzzle Tracker");
						      currentPieces.put(drawnPiece);
							  tempState.put("pieces", currentPieces);
							  
							  
							  if (!hasPuzzleStartDate) 
							  	  {
							  	   tempState.put("start_date",nowDateTime.format(dateTimeFormatObj));
							  	  }
							  else
								  {
								   tempState.put("start_date",tracker.getJSONObject(singleOffer.getString("id")).getString("start_date"));  
								  }
							  
							  tracker.put(singleOffer.getString("id"), tempState);
			//Grand Process Only
						   if ((inputInfo.getString("puzzleType").equalsIgnoreCase("pzl_weights_grand")))
						   {    
						   	   LOGGER.info("PostScoreGiftsPurchased:I007:Updating Puzzle Weights");
							   String currWeights = featuresObj.getString(inputInfo.getString("puzzleType"));
							   int numPiecesEarned = currentPieces.length();
							   String updatedWeights = updatePuzzleWeights(inputInfo, currWeights,numPiecesEarned);
							   featuresObj.put(inputInfo.getString("puzzleType"), updatedWeights);
						   }			
					
						}
					   // Writing the tracker back to the features lets the persistence step and
					   // any later offer in this loop see this update; a mystery tracker also
					   // triggers its own write.
					   if (!whitelist){
				          if (inputInfo.getString("puzzleType").equalsIgnoreCase("pzl_weights_grand")) {featuresObj.put("puzzletracker", tracker.toString());}
					      if (inputInfo.getString("puzzleType").equalsIgnoreCase("pzl_weights_mystery")) {featuresObj.put("mysterypuzzletracker", tracker.toString());hasMysteryPuzzle = true;}
					   
					   }
					// Removed so the offer embedded in the result holds only catalogue data; the
					// derived details were already copied into finalOffersObject.
					singleOffer.remove("puzzle_info");
					}
	
				
				finalOffersObject.put("offer_matrix", singleOffer);
				
				// A spend limit is attached only when a budget is configured;
				// getSelectedPredictResultExploreExploit reads it under the same condition.
				if (settings.getPredictorOfferBudget()!=null)
				{
					JSONObject budgetItem = EcosystemResponse.obtainBudget(singleOffer, params.getJSONObject("featuresObj"), offer_value);
					double budgetSpendLimit = budgetItem.getDouble("spend_limit");		
					finalOffersObject.put("spend_limit", budgetSpendLimit);
				}
				
				
				finalOffers.put(offerIndex,finalOffersObject);
				offerIndex++;
				j++;
				
					// Offer GSMD_34 also writes a tactical flag for the subscriber that lasts
					// until 23:59:59 local time. At 22:00:00 the TTL is 7199 seconds.
					if(String.valueOf(singleOffer.get("id")).equalsIgnoreCase("GSMD_34")) 
					{
						LOGGER.info("PostScoreGiftsPurchased:I008: Enabling Tactical Deal for: " + String.valueOf(params.getJSONObject("lookup").getLong("value")));
						//work out the delta from now to the end of the day in seconds
						LocalTime endTime =  LocalTime.parse("23:59:59");
						Duration secondsToEndofDay = Duration.between(nowTime,endTime);
						String ttlDuration = String.valueOf(secondsToEndofDay.toSeconds());
						String insertTacticalSql = "INSERT INTO prod_estore_gsm_recommender.fs_score_all_estore_gsm_recommender_rel_1(msisdn,gsm_tactical_offer) ";
						//Values
						insertTacticalSql = insertTacticalSql + "VALUES (" + String.valueOf(params.getJSONObject("lookup").getLong("value"));
						insertTacticalSql = insertTacticalSql + ",'Y') USING TTL " + ttlDuration + ";";
						CassandraWorker.sqlCassandra(session, insertTacticalSql);
					}
			
					
			}


		} //end of for offers
		// i is the loop counter, so it reports how far the loop got, including skipped or stopped
		// offers; j counts only scored offers.
		LOGGER.info("PostScoreMaster: " + params.get("uuid")+" - Offers processed: "+ i +", Offers scored: " + j);
		

				
		// Puzzle state is saved only if some selected offer carried puzzle info and no whitelist
		// was active, with a TTL reaching to the end of the current cycle from the corpus cycle
		// dates.
		if (hasPuzzles & !whitelist)
		{
		   JSONObject cycleProcess = (JSONObject)((JSONObject)params.getJSONObject("preloadCorpora").get("cycle_dates")).get(cycle);
		   String cycleExpiryDateTime = cycleProcess.getString("end_date");
		   LocalDateTime endDateTime = LocalDateTime.parse(cycleExpiryDateTime,dateTimeFormatObj);
		   Duration durationToEndofCycle = Duration.between(nowDateTime,endDateTime);
		   String ttlStateDuration = String.valueOf(durationToEndofCycle.toSeconds());
		   String updatedGrandPuzzleTracker = "{}";
		   if (featuresObj.has("puzzletracker")){updatedGrandPuzzleTracker = featuresObj.getString("puzzletracker");}
		   String updatedMysteryPuzzleTracker = "{}";
		   if (featuresObj.has("mysterypuzzletracker")){updatedMysteryPuzzleTracker = featuresObj.getString("mysterypuzzletracker");}
		   String updatedMysteryWeights = featuresObj.getString("pzl_weights_mystery");
		   String updatedGrandWeights = featuresObj.getString("pzl_weights_grand");
		   
		   String insertSql = "INSERT INTO prod_estore_gsm_recommender.fs_score_all_estore_gsm_recommender_rel_1(msisdn,puzzletracker,pzl_weights_mystery,pzl_weights_grand) ";
		   //Values, single quotes escaped for CQL string literals
		   insertSql = insertSql + "VALUES (";
		   insertSql = insertSql + String.valueOf(params.getJSONObject("lookup").getLong("value"));
		   // Each JSON value has its single quotes doubled so it stays one CQL string literal; the
		   // grand tracker goes into the puzzletracker column.
		   insertSql = insertSql + ",'"+updatedGrandPuzzleTracker.replace("'", "''")+"'"; 
		   insertSql = insertSql + ",'"+updatedMysteryWeights.replace("'", "''")+"'"; 
		   insertSql = insertSql + ",'"+updatedGrandWeights.replace("'", "''")+"'"; 
		   insertSql = insertSql + ")";
		   
		   insertSql = insertSql + " USING TTL " + ttlStateDuration + ";";
		   CassandraWorker.sqlCassandra(session,insertSql);
		   

		// The mystery tracker goes into its own column in a separate insert for the same
		// subscriber.
		if (hasMysteryPuzzle)
		{
		   String mysterySql =  "INSERT INTO prod_estore_gsm_recommender.fs_score_all_estore_gsm_recommender_rel_1(msisdn,mysterypuzzletracker) ";
		   mysterySql = mysterySql + "VALUES (";
		   mysterySql = mysterySql + String.valueOf(params.getJSONObject("lookup").getLong("value"));
		   mysterySql = mysterySql + ",'"+updatedMysteryPuzzleTracker.replace("'", "''")+"'"; 
		   mysterySql = mysterySql + ")";
		   CassandraWorker.sqlCassandra(session,mysterySql);
		}		   
		}
		
		String sortField ="";
		String sortSequence ="";
		if (default_lookup)
		{sortField = "static_offers";sortSequence = "d";}
		else
		{sortField = "final_score";sortSequence = "d";}
		
		
		// Stored before trimming because getTopScores reads the full list from this key.
		predictModelMojoResult.put("final_result", finalOffers);
		predictModelMojoResult = getTopScores(params,predictModelMojoResult);

		}
		
		catch (Exception e)
			{
				LOGGER.error(e);
			}
			long endTimePost = System.nanoTime();
			LOGGER.info("PostScoreMaster:getPostPredict:I001: time in ms: ".concat(String.valueOf((endTimePost-startTimePost)/1000000)));
		return predictModelMojoResult;
			}
	
	/**
	 * Checks a key by reading it; a missing key is logged and then added with a null Collection,
	 * the cast choosing the put overload for collections.
	 */
	private static JSONObject getValid(JSONObject singleOffer, String key) 
	{
		try
		{
			singleOffer.get(key);
		}
		catch (Exception e)
		{
			LOGGER.error("Key failure in data set: "+key);
			singleOffer.put(key, (Collection) null);
		}
		return singleOffer;
	}
	
	
	/**
	 * Picks the static offer matrix for default lookups and the scored matrix otherwise; reading
	 * default_lookup throws if the key is missing.
	 */
	private static JSONArray getOfferMatrix(JSONObject params)
	{
		JSONArray offerMatrix;
		boolean default_lookup = (boolean)params.get("default_lookup");
		if (default_lookup)
			{
			  offerMatrix = params.getJSONArray("offerMatrixStatic");	
			}
			else
			{
			  offerMatrix = params.getJSONArray("offerMatrix");
			}		
		return offerMatrix;
	}
	
	
	/**
	 * Returns one offer unless resultcount says otherwise, capped at the list length. A
	 * resultcount of 0 on a non-empty list is not raised, and the selection loop then never
	 * reaches its stop count. A missing "explore" parameter throws.
	 */
	private static JSONObject getTopScores(JSONObject params, JSONObject predictResult)
	{
		int resultCount = 1;
		if (params.has("resultcount"))
		{resultCount = params.getInt("resultcount");}
		
		if (predictResult.getJSONArray("final_result").length() <= resultCount)
		{   //Set the correct top result in case there is a low number
			resultCount = predictResult.getJSONArray("final_result").length();
		}
		
		if (params.getInt("explore")==0)
		{predictResult.put("final_result", getSelectedPredictResult(predictResult,resultCount));
		 predictResult.put("explore",0);}
		else
		{predictResult.put("final_result", getSelectedPredictResultRandom(predictResult,resultCount));
		 predictResult.put("explore",1);}
		return predictResult;
	}
	
	
	public static JSONArray getSelectedPredictResultRandom(JSONObject predictResult, int numberOffers)
	{
		return getSelectedPredictResultExploreExploit(predictResult, numberOffers, 1);
	}
	
	public static JSONArray getSelectedPredictResult(JSONObject predictResult, int numberOffers)
	{
		return getSelectedPredictResultExploreExploit(predictResult, numberOffers, 0);
	}	
	
	/**
	 * In exploit mode offers are taken in list order; in explore mode each of the resultLength
	 * passes picks a random index, so the same offer can appear more than once and others may be
	 * missed.
	 */
	public static JSONArray getSelectedPredictResultExploreExploit(JSONObject predictResult, int numberOffers, int explore)
	{
		JSONArray offers = new JSONArray();
		int resultLength = predictResult.getJSONArray("final_result").length();
		 
		int k = 0;
		for (int j = 0; j < resultLength; j++)
		{
			JSONObject work = new JSONObject();
			if (explore == 1)
				{
				int rand = MathRandomizer.getRandomIntBetweenRange(0,resultLength-1);
				work = predictResult.getJSONArray("final_result").getJSONObject(rand);
				}
			else
				{
				work = predictResult.getJSONArray("final_result").getJSONObject(j);
				}

			//Rules for Budget setting
		    JSONObject offer = work.getJSONObject("offer_matrix");
		    boolean ruleBudget = false;
		    if (settings.getPredictorOfferBudget()!=null)
		    {
		    	//check Spend
		    	ruleBudget = ((work.getDouble("spend_limit")>0)|(work.getDouble("spend_limit")==-1));
		    }
		    else
		    {ruleBudget = true;}
		    
			if (ruleBudget)
			{
				offers.put(k, setValuesFinal(work,k+1));
				// Stops as soon as numberOffers offers are collected; ranks start at 1 and follow
				// collection order.
				if (k+1 == numberOffers)
				{
				return offers;
				}
				k = k + 1;			
			}
	
						
			
		}
		return offers;
	}	
	
	
	private static JSONObject setValuesFinal(JSONObject work, int rank) 
	{
		JSONObject offer = new JSONObject();
		offer.put("rank", rank);
		offer.put("result", setValues(work));	
		offer.put("offer_matrix", work.getJSONObject("offer_matrix"));	
		offer.put("price", work.get("price"));	
		offer.put("customer_segment", work.get("customer_segment"));	
		offer.put("upsize_indicator", "Y");
		// Offers without puzzle details get a placeholder with indicator N and position -1, so
		// every ranked offer has the same puzzle_info shape.
		if (!work.has("puzzle_info"))
			{LOGGER.info("PostScoreGiftsPurchased:I010: Adding default Puzzle Details");
			 JSONObject puzzle = new JSONObject();
			 puzzle.put("indicator", "N");
			 puzzle.put("position", -1);
			 puzzle.put("piece", "XXX");
			 puzzle.put("size", 0);
			 puzzle.put("start_location", 0);
			 puzzle.put("status","Incomplete");
			 offer.put("puzzle_info", puzzle);
			}
		else
		{offer.put("puzzle_info", work.getJSONObject("puzzle_info"));	}
		return offer;
	}
	/**
	 * Copies only the scoring fields, leaving price, segment and the offer body to setValuesFinal.
	 */
	private static JSONObject setValues(JSONObject single) 
	{
		JSONObject singleResult = new JSONObject();
		singleResult.put("score", single.get("score"));
		singleResult.put("final_score", single.get("final_score"));
		singleResult.put("offer_value", single.get("offer_value"));
		singleResult.put("offer_name", single.get("offer_name"));	
		singleResult.put("description", single.get("description"));	
		singleResult.put("expiry_date", single.get("expiry_date"));
		return singleResult;
	}

	
	/**
	 * Adds zero defaults for the three counters without overwriting values already present, and
	 * puts the object back so a params object lacking in_params gains one.
	 */
	private static JSONObject validateInParams(JSONObject params) 
	{
		JSONObject work = new JSONObject();
		if (params.has("in_params"))
		{
			work = params.getJSONObject("in_params");
		}
		if (!work.has("vodabucks_balance"))
		{
			work.put("vodabucks_balance", 0.0);
		}	
		if (!work.has("retry_counter"))
		{
			work.put("retry_counter", 0.0);
		}
		if (!work.has("opt_in_status"))
		{
			work.put("opt_in_status", 0.0);
		}		
		params.put("in_params",work); //add any new values to the params object
		return params;
	}	
	public static JSONObject validateFeatures(JSONObject predictModelMojoResult) 
	{
		JSONObject featuresObj = (JSONObject) predictModelMojoResult.getJSONObject("featuresObj");		
		return featuresObj;
	}
	
	
	public static boolean validateOffers(JSONObject singleOffer)
	{
		boolean valid = true;
		
		return valid;
	}
	
	
	public static JSONObject getPuzzlePiece(String giftId,JSONObject featuresObj, JSONObject params, boolean directPuzzle, String secondaryGiftId)
	{JSONObject result = new JSONObject();
	 JSONArray res = new JSONArray();
	 JSONObject pzlTracker = new JSONObject();
	try {
		LOGGER.info("PuzzleManager:getPuzzlePiece:I001: Puzzle Group: "+ giftId);
		ZoneId z = ZoneId.of( "Africa/Johannesburg" );
		LocalDateTime todayDate = LocalDateTime.now(z); 
		//Get Weights for carrier Group
		String featureLookup = "";
		JSONObject mysteryState = new JSONObject();
		// Any gift id other than the two groups leaves the lookup key empty, so no weights are
		// found and only an error is logged.
		if (giftId.equalsIgnoreCase("PZL_GP")) 
			{
			featureLookup = "pzl_weights_grand";
			LOGGER.info("PuzzleManager:getPuzzlePiece:I002: Grand Prize Draw to Follow");
			if (featuresObj.has("puzzletracker")){pzlTracker = new JSONObject(featuresObj.getString("puzzletracker"));}
			}
		else if (giftId.equalsIgnoreCase("PZL_MP"))
			{
			featureLookup = "pzl_weights_mystery";
			if (featuresObj.has("mysterypuzzletracker")){pzlTracker = new JSONObject(featuresObj.getString("mysterypuzzletracker"));}
			 // The mystery state both prunes the tracker and feeds the eligibility filter; the
			 // result comes back as a string and is parsed again.
			 String mysteryStateResult = checkMysteryBoxState(pzlTracker,(JSONObject)params.get("offerMatrixWithKey"), todayDate);
			 mysteryState = new JSONObject(mysteryStateResult);
			 pzlTracker = mysteryState.getJSONObject("tracker");
			 LOGGER.info("PuzzleManager:getPuzzlePiece:I002: Mystery Prize Draw to Follow");
			}
		
		boolean ruleAvailableWeights = featuresObj.has(featureLookup);
		if (ruleAvailableWeights)
		{
		  JSONArray puzzleWeights = new JSONArray(featuresObj.getString(featureLookup));
		  //Apply filter to weights to ensure gift is valid for the channel
		  
		  //pre rule to filter from params based on pzl valid list
		  String filteredWeights = preDrawWeightUpdate(puzzleWeights.toString(),params, mysteryState);
		  puzzleWeights = new JSONArray(filteredWeights);
		  
		  
		  if (puzzleWeights.length() > 0) //availability of weights for win pull
		    {
		     //get the puzzle id from the list using weighted random
		     String puzzleGiftId;
		     
				// The contains test is against the filtered weights JSON text, so a directly drawn
				// puzzle is kept only if channel and mystery rules let it through; otherwise a
				// fresh weighted draw is made.
				if (directPuzzle & filteredWeights.contains(secondaryGiftId)) {puzzleGiftId = secondaryGiftId;}
				else
				{
					LOGGER.info("PuzzleManager:getPuzzlePiece:I003: Drawing Puzzle");
					puzzleGiftId = WeightedRandomGenerator.getValue(puzzleWeights,"GIFT_ID","WEIGHT");
				}
			 int cycle_length = 7;
			 // Same seven-day cycle as in getPostPredict but without the "c" prefix; the corpus
			 // key is puzzle id, underscore, cycle number, and a missing key throws into the catch
			 // below.
			 String cycle = String.valueOf((todayDate.getDayOfMonth()-1)/cycle_length+1);
			 LOGGER.info("PuzzleManager:getPuzzlePiece: UniquePzlId: "+ puzzleGiftId+"_"+cycle);			 
			 JSONObject puzzleProcess = (JSONObject)((JSONObject)params.getJSONObject("preloadCorpora").get("puzzle_weights")).get(puzzleGiftId+"_"+cycle);					
			 int numPieces = 1;
			 JSONArray pieceWeights = new JSONArray(puzzleProcess.getString("piece_weights"));						 
			 double expInitVal = puzzleProcess.getDouble("exp_init_value");
			 double expDecayConst = puzzleProcess.getDouble("exp_decay_const");
			 JSONArray customerPieces = new JSONArray();
			 if (pzlTracker.has(puzzleGiftId))
			 {
			 customerPieces = pzlTracker.getJSONObject(puzzleGiftId).getJSONArray("pieces");
			 }
			 // Earned pieces lose weight and pieces outside their time window are dropped before
			 // the draw.
			 pieceWeights = new JSONArray(updatePieceWeights(pieceWeights.toString(),customerPieces,todayDate));
			   
			 LOGGER.info("Piece Weights      Pre-Draw: "+pieceWeights);
			   
			 // With numPieces fixed at 1, exactly one piece is drawn per call when weights remain.
			 for (int x = 0; x < numPieces; x++)
			 {
		       String piecePosition = WeightedRandomGenerator.getValue(pieceWeights,"position","weight");
		     
		       JSONObject pieceResult = new JSONObject(); 
		       pieceResult.put("gift_id", puzzleGiftId);
		       pieceResult.put("position", piecePosition);
		       pieceResult.put("exp_init_value", expInitVal);
		       pieceResult.put("exp_decay_const", expDecayConst);
		       pieceResult.put("puzzleType", featureLookup); 
		       LOGGER.info("PostScoreGiftsPurchased:I001: Adding Selected Puzzle and Piece Details");
		       // Each drawn puzzle offer is a reparsed copy, so attaching puzzle_info leaves the
		       // keyed matrix untouched.
		       String temp = ((JSONObject)((JSONObject)params.get("offerMatrixWithKey")).get(puzzleGiftId)).toString();
			   JSONObject g = new JSONObject(temp);
		       g.put("puzzle_info",pieceResult);
		       res.put(g); 	         
			 }
		    }
		   else
		   {LOGGER.error("PuzzleManager:getPuzzlePiece:E001: No Puzzle Weights Available Post Filter");}
		 }
		 else
		 {LOGGER.error("PuzzleManager:getPuzzlePiece:E001: No Puzzle Weights Available");}
		}
		catch (JSONException e)
		{
		  LOGGER.error("PuzzleManager:getPuzzlePiece:E002: Puzzle Draw Error: " + e);
		}
		
	result.put("puzzles", res);
	result.put("state",pzlTracker);
		return result;
		
		
	}
	
	public static String updatePuzzleWeights(JSONObject input, String currWeights, int numPiecesEarned)
	{
	    String puzzleId = input.getString("gift_id");
	    double initVal = input.getDouble("exp_init_value");
	    double decayConst = input.getDouble("exp_decay_const");
	    JSONArray adjustedWeights = new JSONArray(currWeights);
	    for (int t = 0; t < adjustedWeights.length();t++)
	    {
	    JSONObject option = adjustedWeights.getJSONObject(t);
	        if (option.getString("GIFT_ID").equalsIgnoreCase(puzzleId))
	        {
	        LOGGER.info("PuzzleManager:UpdatePuzzleWeights:I001: Found the Puzzle Id in Weights List");
	        // Weight is initVal times e to the power of pieces times decayConst. With initVal 2,
	        // decayConst -0.5 and 2 pieces: 2 × e^-1 ≈ 0.736. A negative constant makes a puzzle
	        // less likely as more pieces are held; only entries whose GIFT_ID matches, ignoring
	        // case, change.
	        double d = initVal*Math.exp(numPiecesEarned*decayConst)*1;
	        option.put("WEIGHT",d);
	        adjustedWeights.put(t,option);
	        }
	        
	    }
		return adjustedWeights.toString();
	}	
	
	
	/**
	 * Keeps a piece only when its weight is above zero and the current time is strictly between
	 * its start and end times. On any error, such as a missing date field, it returns only the
	 * entries kept so far.
	 */
	public static String updatePieceWeights(String currWeights, JSONArray curPieces, LocalDateTime todayDate)
	{
	    JSONArray inputWeights = new JSONArray(currWeights);
	    JSONArray outputWeights = new JSONArray();
	    DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
	    try{
	    String earnedPieces = curPieces.toString();
	    for (int t = 0; t < inputWeights.length();t++)
	    {
	    	JSONObject option = inputWeights.getJSONObject(t);
	    	boolean hasPiece = earnedPieces.contains(option.getString("position"));
	    	double weight = option.getDouble("weight");
	    	String start_date_time =  "1990/01/01 00:00:00";
	    	String end_date_time =  "1990/01/01 00:00:01";
	        start_date_time = option.getString("start_date_time");
	        end_date_time = option.getString("end_date_time");
	        LocalDateTime startDate = LocalDateTime.parse(start_date_time, myFormatObj);
	        LocalDateTime endDate = LocalDateTime.parse(end_date_time, myFormatObj);
	        boolean ruleAfterStartDateTime = todayDate.isAfter(startDate);
	        boolean ruleBeforeEndDateTime = todayDate.isBefore(endDate);

	        //reduce the probability of drawing a piece already earned
	        if (hasPiece)
	        {weight = weight*0.251*1.01;
	        option.put("weight", weight);}
	        if ((weight > 0) & (ruleAfterStartDateTime & ruleBeforeEndDateTime))
	        {
	        outputWeights.put(option);
	        }
	    }
	    }catch (Exception e)
	    	{
	    	LOGGER.error("PuzzleManager:pieceWeightUpdate:E001: "+e);
	    	}
		return outputWeights.toString();
	}	
	
	/**
	 * Keeps a weight entry only if its offer lists the request channel in the comma-separated
	 * ext_validity, ignoring case, and it passes the mystery rules. On any error the input string
	 * is returned unfiltered.
	 */
	public static String preDrawWeightUpdate(String currWeights,JSONObject params, JSONObject mysteryState)
	{
		try {
		String channel = (String)params.getJSONObject("api_params").get("channel");
		
		boolean activeMysteryRule = false;
		boolean inactiveMysteryRule = false;
        JSONArray actives = new JSONArray();
        JSONArray inactives = new JSONArray();
		if (!mysteryState.isEmpty())
		{
		    activeMysteryRule = mysteryState.getString("activeFlag").equalsIgnoreCase("y");
			inactiveMysteryRule = mysteryState.getString("inactiveFlag").equalsIgnoreCase("y");
			if (activeMysteryRule){actives = mysteryState.getJSONArray("activePuzzles");}
			if (inactiveMysteryRule){inactives = mysteryState.getJSONArray("inactivePuzzles");}
		}

	    JSONArray inputWeights = new JSONArray(currWeights);
	    JSONArray outputWeights = new JSONArray();
	    for (int t = 0; t < inputWeights.length();t++)
	    {
	    	JSONObject option = inputWeights.getJSONObject(t);
	    	String temp = ((JSONObject)((JSONObject)params.get("offerMatrixWithKey")).get(option.getString("GIFT_ID"))).toString();
	        JSONObject offer = new JSONObject(temp);
		    String channelExtract = offer.getString("ext_validity");

	    	
	        ArrayList<String> channelList = new ArrayList<String>(Arrays.asList(channelExtract.toLowerCase().split(",")));
	        boolean ruleChannel = channelList.contains(channel.toLowerCase());
	        boolean isMysteryGift = offer.getString("gift_sub_type").equalsIgnoreCase("Mystery Box");
	        
	        boolean hasInactivePuzzle = false;
            // A mystery puzzle already holding two pieces is matched by substring on the inactive
            // list and excluded.
            if (isMysteryGift & inactiveMysteryRule){hasInactivePuzzle = inactives.toString().contains(option.getString("GIFT_ID"));} //if the puzzle's mystery and at 2 pieces should not score
            
            boolean hasActivePuzzle = false;
            if (isMysteryGift & activeMysteryRule){hasActivePuzzle = option.getString("GIFT_ID").equalsIgnoreCase(actives.getString(0));}
            
            
            //======Rules to Exclude======
	    	boolean excludeOffer = false;
	    	
	        //=================================
	        //======Rules to Include==========
	        boolean rule1 = (ruleChannel & !excludeOffer);
	    	boolean rule2 = hasInactivePuzzle;
	    	boolean rule3 = hasActivePuzzle;
	    	// When a mystery puzzle is active, only the first active puzzle passes, and every
	    	// non-mystery gift is excluded too. With no active mystery, any channel-valid gift
	    	// that is not inactive passes.
	    	boolean eligibleGift = rule1 & ((!rule2 & rule3) | (!rule2 & !rule3 & !activeMysteryRule));
	        
	        if (eligibleGift)
	        {outputWeights.put(option);
	        }
	        
	    }
	    currWeights = outputWeights.toString();
		}
		catch (Exception e)
		{LOGGER.error("PuzzleManager:preDrawWeightUpdate:E001: "+e);}
		return currWeights;
	}	
	
	
	/**
	 * Sorts the mystery puzzles in the tracker by piece count: fewer than 2 is active, exactly 2
	 * is inactive, and more than 2 is neither. Mystery puzzles started 7 or more days ago are
	 * removed from the passed tracker itself. Puzzles of other sub types are left as they are.
	 */
	public static  String checkMysteryBoxState(JSONObject puzzleState, JSONObject giftMatrix, LocalDateTime now)
	{
		DateTimeFormatter dateTimeFormatObj = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
		JSONObject mysteryBoxState = new JSONObject();
		JSONArray inactivePuzzles = new JSONArray();
		JSONArray activePuzzles = new JSONArray();
		String activeMysteryPrize = "N";
		String inactiveMysteryPrize = "N";
		try{
	    if(!puzzleState.isEmpty()) //check if empty i.e. no puzzles exist for this user
	    {
	      JSONArray puzzlesEarned = new JSONArray();
	      // names() gives a separate array of keys, so removing expired entries inside the loop
	      // does not disturb the iteration.
	      puzzlesEarned = puzzleState.names();
	      for (int i = 0; i < puzzlesEarned.length(); i++)
	      {//for each puzzle earned check its details
	        String gift = puzzlesEarned.getString(i);
	        JSONObject ofr = new JSONObject(((JSONObject)giftMatrix.get(gift)).toString());
	  		//set the start date
	  		LocalDateTime startDateTime = LocalDateTime.parse(puzzleState.getJSONObject(gift).getString("start_date"), dateTimeFormatObj);
	  		//check the duration
	  		boolean expiredPuzzle = Duration.between(startDateTime, now).toDays()>=7;
	        int numPieces = puzzleState.getJSONObject(gift).getJSONArray("pieces").length();
	        if (ofr.getString("gift_sub_type").equalsIgnoreCase("Mystery Box")&!expiredPuzzle)
	        {if (numPieces<2)
	         {activeMysteryPrize = "Y";activePuzzles.put(gift);}
	        else if (numPieces==2)
	         {inactiveMysteryPrize = "Y";inactivePuzzles.put(gift);}}
	        else if (ofr.getString("gift_sub_type").equalsIgnoreCase("Mystery Box")&expiredPuzzle)
	        {puzzleState.remove(gift);}
	      }
	    }
	    else {LOGGER.info("PuzzleManager:checkMysteryBoxState:I001: No Puzzle State Available");}	 
		}
		catch (JSONException e)
		{LOGGER.error("PuzzleManager:checkMysteryBoxState:E001: Mystery Puzzles State Error: "+e);}
	    // On a JSON error the flags and lists found before the failure are still returned,
	    // together with a tracker that may be only partly pruned.
	    mysteryBoxState.put("activeFlag", activeMysteryPrize);
	    mysteryBoxState.put("inactiveFlag", inactiveMysteryPrize);
	    mysteryBoxState.put("activePuzzles", activePuzzles);
	    mysteryBoxState.put("inactivePuzzles", inactivePuzzles);
	    mysteryBoxState.put("tracker", puzzleState);
		return mysteryBoxState.toString();
	}	
	
	
}
