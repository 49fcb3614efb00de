/*
 * Post-processes a model prediction for free-gift campaigns. It picks gifts for a subscriber from
 * feature-store data, draws puzzle pieces by weighted random choice, updates the subscriber's
 * puzzle state and writes it to Cassandra, then ranks the offers into final_result. getPostPredict
 * chooses a gift from a whitelist, from gifts_free, or from a default weight table picked by
 * payment method and opt-in, and hands puzzle groups to getPuzzlePiece. getPuzzlePiece prunes the
 * stored tracker with checkGrandPrizeState or checkMysteryBoxState, filters weights with
 * preDrawWeightUpdate and updatePieceWeights, and returns the drawn pieces with the pruned state.
 * featuresObj is shared mutable state: tracker and weight strings are rewritten in it during the
 * request and read back before persisting, and getTopScores with its helpers then trims and ranks
 * the result.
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

public class PostScoreGiftsFree {

    private static final Logger LOGGER = LogManager.getLogger(PostScoreGiftsFree.class.getName());
    /**
     * Shared by every call. When getPredictorOfferBudget returns non-null, each selected offer
     * gets a spend_limit, and selection keeps only offers with budget left.
     */
    static GlobalSettings settings;

    static {
        // Runs once at class load. If construction fails, only the stack trace is printed, so
        // settings stays null when the budget checks below read it.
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
     * Builds final_result on predictModelMojoResult and returns that same object, ranked by
     * getTopScores. Any exception is logged by the outer catch, so the caller then gets the result
     * as it stood, possibly without final_result. params is changed along the way (default_lookup,
     * in_params defaults, duration_postscore), and featuresObj inside the result is rewritten with
     * new tracker and weight strings. The models argument is not read here.
     */
    public static JSONObject getPostPredict(JSONObject predictModelMojoResult,
                                            JSONObject params,
                                            CqlSession session,
                                            EasyPredictModelWrapper[] models) {

        // Timing is held as a double of nanoTime. The difference divided by 1,000,000 at the end
        // gives milliseconds, e.g. 12,500,000 ns becomes 12.5 ms.
        double startTimePost = System.nanoTime();

        try {
            //setup the postscore processing needed to be done when there is feature information available

            //Define the eod for expiry of offers and rules
            String endOfDay = DateUtils.nowDate();
            // Keeps the rest of the nowDate string and overwrites characters 11 to 15 with 23:59.
            // The result becomes expiry_date on every selected offer.
            endOfDay = endOfDay.substring(0, 11) + "23:59" + endOfDay.substring(16);

            //Pull in the arrival data to act on during this request
            JSONObject domainsProbabilityObj = new JSONObject();
            RowData row = new RowData();

            if (predictModelMojoResult.has("domainsProbabilityObj")) {
                // Stays an empty object when the key is missing, which routes the request to
                // default lookup below.
                domainsProbabilityObj = predictModelMojoResult.getJSONObject("domainsProbabilityObj");
            }

            // With no domain probabilities the request falls back to default lookup, and reads
            // "features" when the result carries it.
            if (domainsProbabilityObj.isEmpty()) {
                params.put("default_lookup", true);
                row = ModelPredictWorkerH2O.toRowData(predictModelMojoResult.optJSONObject("features"));
            }
            // getJSONObject returns the nested featuresObj itself, so every put on featuresObj
            // below changes the object inside predictModelMojoResult. A missing featuresObj throws
            // straight to the outer catch.
            JSONObject featuresObj = validateFeatures(predictModelMojoResult);

            // A result without features also forces default lookup, and the model's ErrorMessage
            // is logged when present.
            if (predictModelMojoResult.has("features") == false) {
                params.put("default_lookup", true);
                if (predictModelMojoResult.has("ErrorMessage") == true) {

                    LOGGER.error("PostScoreMaster:getPostPredict:E000: " + predictModelMojoResult.get("ErrorMessage"));

                }
            }

            // Must run before in_params is read. It inserts 0.0 for vodabucks_balance,
            // retry_counter and opt_in_status when they are absent, so the conversions below do
            // not throw.
            params = validateInParams(params);
            JSONObject inParams = params.getJSONObject("in_params");

            // default_lookup must already be a Boolean in params, set above or by the caller;
            // otherwise get or the cast fails into the outer catch.
            boolean default_lookup = (boolean) params.get("default_lookup");

            // subcampaign keys the gifts_free, gifts_bonus, gifts_free_tokens and
            // gifts_free_upsize maps. Only ShakeFree or ShakeExtra lets a non-whitelisted gift be
            // drawn from gifts_free.
            String subcampaign = (String) params.getJSONObject("api_params").get("subcampaign");
            boolean giftDailyRule = subcampaign.equalsIgnoreCase("ShakeDaily");
            boolean giftMegaRule = subcampaign.equalsIgnoreCase("ShakeMega");
            boolean giftExtraRule = subcampaign.equalsIgnoreCase("ShakeExtra");
            boolean giftFreeRule = subcampaign.equalsIgnoreCase("ShakeFree");

            String payment_method_code = "";
            // The feature-store value wins, and api_payment_method is used only when the feature
            // is absent. The code is compared case-insensitively against c, p and h below.
            if (featuresObj.has("payment_method_code") == true) {
                payment_method_code = (String) featuresObj.get("payment_method_code");
            } else {
                payment_method_code = (String) params.getJSONObject("api_params").get("api_payment_method");
            }

            int retry_counter_state = 0;
            // retry_counter may arrive as a double, int or long (the default is 0.0), so it is
            // normalised to an integer. Any positive count blocks the gifts_free draw and counts
            // as a fallback trigger.
            retry_counter_state = (int) DataTypeConversions.getIntFromDoubleIntLong(params.getJSONObject("in_params").get("retry_counter"));
            boolean retryRule = retry_counter_state > 0;

            boolean whitelist = false;
            ArrayList<String> offerWhiteList = new ArrayList<String>();
            // Each whitelist entry is a JSON string with an id and an optional
            // additional_info.position. logicin switches whitelist mode on, which both forces
            // these offers and suppresses every puzzle state update.
            if (params.has("whitelist") && !params.getJSONObject("whitelist").isEmpty()) {
                offerWhiteList = DataTypeConversions.getStringList(params.getJSONObject("whitelist").get("whitelist"));
                whitelist = DataTypeConversions.getBooleanFromString(params.getJSONObject("whitelist").get("logicin"));
            }

            JSONArray offerMatrix = new JSONArray();

            // All three default weight strings must exist in preloadCorpora. A missing key throws
            // to the outer catch before any gift is chosen.
            JSONObject defaults = (JSONObject) params.getJSONObject("preloadCorpora").get("defaults");

            String defaultMysteryWeights = ((JSONObject) defaults.get("MysteryPuzzleDefaults")).getString("weights");
            String defaultGrandWeights = ((JSONObject) defaults.get("GrandPuzzleDefaults")).getString("weights");
            String bonusOptions = ((JSONObject) defaults.get("BonusGiftsDistributionFree")).getString("weights");

            // Seeding the puzzle weight features lets getPuzzlePiece find weights and lets the
            // later getString calls for persistence succeed.
            if (featuresObj.has("pzl_weights_grand") == false) {
                featuresObj.put("pzl_weights_grand", defaultGrandWeights);
            }
            if (featuresObj.has("pzl_weights_mystery") == false) {
                featuresObj.put("pzl_weights_mystery", defaultMysteryWeights);
            }

            boolean noAvailableFreeGift = false;
            boolean failedGrandRule = false;

            // Without gifts_free, the request can only take the default weight table below.
            if (featuresObj.has("gifts_free") == false) {
                LOGGER.info("PostScoreGiftsFree:I001-a: gifts_free not in feature store.");
                noAvailableFreeGift = true;
            }

            // A retry skips this whole block, leaving the default table as the only source unless
            // whitelist mode is on.
            if (featuresObj.has("gifts_free") & !retryRule) {
                try {

                    // gifts_free is a JSON string mapping each subcampaign to one gift id or
                    // puzzle id. Bad JSON is caught at the end of this block and only logged.
                    JSONObject gifts_free = new JSONObject(featuresObj.getString("gifts_free"));

                    if (!gifts_free.has(subcampaign)) {
                        LOGGER.error("PostScoreGiftsFree:E001-b: gifts_free does not contain: " + subcampaign);
                    } else {

                        String selected_gift = new JSONObject(featuresObj.getString("gifts_free")).getString(subcampaign);

                        // A whitelist forces particular offers or puzzles

                        if (whitelist) {

                            // j packs whitelisted offers contiguously into offerMatrix even when
                            // some entries fail and are skipped.
                            int j = 0;
                            for (int i = 0; i < offerWhiteList.size(); i++) {

                                try {

                                    JSONObject whiteListOffer = new JSONObject(offerWhiteList.get(i));
                                    // The offer is copied through toString and reparsed, so the
                                    // puzzle_info added below does not change the shared entry in
                                    // offerMatrixWithKey.
                                    String temp = ((JSONObject) ((JSONObject) params.get("offerMatrixWithKey")).get(whiteListOffer.getString("id"))).toString();
                                    JSONObject offer = new JSONObject(temp);

                                    // Whitelisted puzzle_info holds only gift_id and position. The
                                    // later steps that read puzzleType or expiry_date run only
                                    // when whitelist is false, so this shape is enough to build
                                    // the piece detail.
                                    if (whiteListOffer.has("additional_info")) {

                                        JSONObject p = new JSONObject();
                                        String pos = ((JSONObject) whiteListOffer.get("additional_info")).getString("position");
                                        p.put("gift_id", whiteListOffer.getString("id"));
                                        p.put("position", pos);
                                        offer.put("puzzle_info", p);

                                    }

                                    offerMatrix.put(j, offer);
                                    j++;

                                } catch (JSONException e) {
                                    // An unparsable entry, or an id missing from
                                    // offerMatrixWithKey, drops just that entry and the loop
                                    // continues.
                                    LOGGER.error("Key not found: " + e);
                                }

                            }

                        } else if (giftFreeRule | giftExtraRule) {
                            try {

                                //manage for the various draw puzzles options
                                ArrayList<String> puzzleIdentifiers = new ArrayList<String>(Arrays.asList("PZL_GP", "PZL_MP"));
                                // PZL_GP and PZL_MP name whole puzzle groups, drawn by weight
                                // inside getPuzzlePiece.
                                boolean ruleGenericPuzzle = puzzleIdentifiers.contains(selected_gift);

                                boolean ruleDirectPuzzle = false;
                                if (!ruleGenericPuzzle) {
                                    // Any other id starting with PZL, in any case, names one
                                    // specific puzzle. An id shorter than three characters throws
                                    // StringIndexOutOfBoundsException, which the JSONException
                                    // catches here do not handle, so it ends in the outer catch.
                                    ruleDirectPuzzle = selected_gift.substring(0, 3).equalsIgnoreCase("PZL");
                                }

                                String secondaryGiftId = "";
                                if (ruleDirectPuzzle) {

                                    // A direct puzzle is mapped to its group by gift_sub_type,
                                    // while secondaryGiftId keeps the specific id so
                                    // getPuzzlePiece can force it if it survives filtering. A sub
                                    // type other than Mystery Box or PrizeDraw leaves
                                    // selected_gift unchanged.
                                    String giftType = ((JSONObject) ((JSONObject) params.get("offerMatrixWithKey")).get(selected_gift)).getString("gift_sub_type");
                                    secondaryGiftId = selected_gift;

                                    if (giftType.equalsIgnoreCase("Mystery Box")) {
                                        selected_gift = "PZL_MP";
                                    }

                                    if (giftType.equalsIgnoreCase("PrizeDraw")) {
                                        selected_gift = "PZL_GP";
                                    }

                                }

                                JSONObject puzzles = new JSONObject();

                                if ((ruleGenericPuzzle | ruleDirectPuzzle)) {

                                    // offerMatrix is replaced by the drawn pieces, which is an
                                    // empty array when filtering leaves nothing to draw.
                                    puzzles = getPuzzlePiece(selected_gift, featuresObj, params, ruleDirectPuzzle, secondaryGiftId);

                                    offerMatrix = puzzles.getJSONArray("puzzles");

                                    // The pruned tracker from getPuzzlePiece is stored back as a
                                    // string, so the scoring loop below loads the same state.
                                    if (selected_gift.equalsIgnoreCase("PZL_GP")) featuresObj.put("puzzletracker", puzzles.getJSONObject("state").toString());
                                    if (selected_gift.equalsIgnoreCase("PZL_MP"))
                                        featuresObj.put("mysterypuzzletracker", puzzles.getJSONObject("state").toString());

                                } else {
                                    //add it to the recommender
                                    LOGGER.info("PostScoreGiftsFree:I001: Adding Standard Gift");
                                    // The shared offerMatrixWithKey entry is added as is. A
                                    // missing id throws JSONException, which the catch below
                                    // treats as no available gift.
                                    offerMatrix.put(offerMatrix.length(), ((JSONObject) ((JSONObject) params.get("offerMatrixWithKey")).get(selected_gift)));
                                }

                                // A puzzle group that produced no piece counts as a failed draw. A
                                // failed mystery draw triggers a bonus draw, while a failed grand
                                // draw falls through to the default table.
                                boolean failedMysteryRule = selected_gift.equalsIgnoreCase("PZL_MP") & offerMatrix.length() == 0;
                                failedGrandRule = selected_gift.equalsIgnoreCase("PZL_GP") & offerMatrix.length() == 0;
                                boolean rulebonusDraw = false;

                                if (featuresObj.has("gifts_bonus") == true) {
                                    // gifts_bonus maps subcampaign to y or n. A missing
                                    // subcampaign key throws, and the catch below treats that as
                                    // no available gift even if offers were already drawn.
                                    String bonusdraw_yn = new JSONObject(featuresObj.getString("gifts_bonus")).getString(subcampaign);
                                    // A bonus is added only on top of something already drawn: one
                                    // mystery piece drawn with y can give two entries.
                                    rulebonusDraw = ((offerMatrix.length() > 0) & bonusdraw_yn.equalsIgnoreCase("y"));
                                }

                                if (rulebonusDraw | failedMysteryRule) {
                                    LOGGER.info("PostScoreGiftsFree:I001: Bonus Gift Draw");

                                    JSONArray bonusGifts = new JSONArray();
                                    JSONArray bonus_opts = new JSONArray(bonusOptions);
                                    // The bonus id is drawn by weight from the
                                    // BonusGiftsDistributionFree defaults and passed through
                                    // getPuzzlePiece, so only a puzzle group id produces bonus
                                    // offers.
                                    String bonusGiftId = WeightedRandomGenerator.getValue(bonus_opts, "GIFT_ID", "WEIGHT");
                                    puzzles = getPuzzlePiece(bonusGiftId, featuresObj, params, false, "");
                                    bonusGifts = puzzles.getJSONArray("puzzles");
                                    if (bonusGiftId.equalsIgnoreCase("PZL_GP"))
                                        featuresObj.put("puzzletracker", puzzles.getJSONObject("state").toString());
                                    if (bonusGiftId.equalsIgnoreCase("PZL_MP"))
                                        featuresObj.put("mysterypuzzletracker", puzzles.getJSONObject("state").toString());

                                    // Bonus pieces are appended after the main draw, so they are
                                    // scored after it in the loop below.
                                    for (int n = 0; n < bonusGifts.length(); n++) {
                                        offerMatrix.put(bonusGifts.getJSONObject(n));
                                    }

                                }

                            } catch (JSONException e) {
                                // This sets the fallback flag, but the default draw still requires
                                // offerMatrix to be empty.
                                noAvailableFreeGift = true;
                                LOGGER.error("Key not found: " + e);
                            }
                        }
                    }
                } catch (JSONException e) {

                    // The rest of the gifts_free block is skipped and offerMatrix keeps whatever
                    // it already holds.
                    LOGGER.error("PostScoreGiftsFree:E001-c: " + featuresObj.getString("gifts_free") + " - JSON error: " + e);

                }

            }


            int opt_in_status = 0;
            // An opt_in_status of 0, including the default inserted by validateInParams, makes
            // optinRule true.
            opt_in_status = (int) DataTypeConversions.getIntFromDoubleIntLong(params.getJSONObject("in_params").get("opt_in_status"));
            boolean optinRule = opt_in_status == 0;

            // True only when the grand puzzle draw produced nothing and no later step added an
            // offer.
            boolean failedGrandPuzzleDraw = failedGrandRule & !(offerMatrix.length() > 0);

            // The default table is used only when some trigger holds, whitelist mode is off and
            // nothing has been drawn. A successful gifts_free draw therefore always wins over it.
            if ((default_lookup | optinRule | noAvailableFreeGift | retryRule | failedGrandPuzzleDraw) & !whitelist & (offerMatrix.length() == 0)) {

                // Payment method c, p or h picks the table. Any other code matches no rule and
                // leaves cgUid empty, so the gift_weight lookup fails and is logged without a
                // draw.
                boolean ruleContractDefault = (payment_method_code.equalsIgnoreCase("c") & (default_lookup | noAvailableFreeGift | retryRule | failedGrandPuzzleDraw));
                boolean rulePrepaidDefault = (payment_method_code.equalsIgnoreCase("p") & (default_lookup | noAvailableFreeGift | retryRule | failedGrandPuzzleDraw));
                boolean ruleHybridDefault = (payment_method_code.equalsIgnoreCase("h") & (default_lookup | noAvailableFreeGift | retryRule | failedGrandPuzzleDraw));

                boolean ruleContractOptIn = payment_method_code.equalsIgnoreCase("c") & optinRule;
                boolean rulePrepaidOptIn = payment_method_code.equalsIgnoreCase("p") & optinRule;
                boolean ruleHybridOptIn = payment_method_code.equalsIgnoreCase("h") & optinRule;

                String cgUid = "";

                // Assignment order matters: the default rules are tested after the opt-in rules,
                // so they override them. For payment p with opt_in_status 0 and a retry, cgUid
                // becomes CG_DP02 and then CG_DP01.
                if (ruleContractOptIn) {
                    cgUid = "CG_DC02";
                }

                if (rulePrepaidOptIn) {
                    cgUid = "CG_DP02";
                }

                if (ruleHybridOptIn) {
                    cgUid = "CG_DH02";
                }

                if (ruleContractDefault) {
                    cgUid = "CG_DC01";
                }

                if (rulePrepaidDefault) {
                    cgUid = "CG_DP01";
                }

                if (ruleHybridDefault) {
                    cgUid = "CG_DH01";
                }

                LOGGER.info("PostScoreGiftsFree:I002: Drawing default offering using cg_uid: " + cgUid);
                try {

                    // L1WeightUpdate returns the weight list for cgUid, with PZL_GP removed when
                    // the weekly piece quota is already met.
                    String newWeights = L1WeightUpdate(params, featuresObj, cgUid);
                    JSONArray giftWeights = new JSONArray(newWeights);
                    // The drawn GIFT_ID is either a puzzle group or a key into offerMatrixWithKey.
                    String giftId = WeightedRandomGenerator.getValue(giftWeights, "GIFT_ID", "WEIGHT");

                    try {
                        //drawPuzzlePiece
                        ArrayList<String> puzzleIdentifiers = new ArrayList<String>(Arrays.asList("PZL_GP", "PZL_MP"));
                        boolean rulePuzzle = puzzleIdentifiers.contains(giftId);

                        JSONObject puzzles = new JSONObject();

                        // A group draw replaces offerMatrix with its pieces and stores the pruned
                        // tracker, as in the gifts_free path.
                        if (rulePuzzle) {

                            puzzles = getPuzzlePiece(giftId, featuresObj, params, false, "");
                            offerMatrix = puzzles.getJSONArray("puzzles");

                            if (giftId.equalsIgnoreCase("PZL_GP")) featuresObj.put("puzzletracker", puzzles.getJSONObject("state").toString());
                            if (giftId.equalsIgnoreCase("PZL_MP")) featuresObj.put("mysterypuzzletracker", puzzles.getJSONObject("state").toString());

                        } else {
                            //add it to the recommender
                            LOGGER.info("PostScoreGiftsFree:I001: Adding Standard Gift");
                            // An unknown gift id throws and is logged here, leaving offerMatrix
                            // empty so no offer is returned.
                            offerMatrix.put(offerMatrix.length(), ((JSONObject) ((JSONObject) params.get("offerMatrixWithKey")).get(giftId)));
                        }


                    } catch (JSONException e) {
                        LOGGER.error("offerMatrixWithKey:Key not found: " + e);
                    }

                    whitelist = false;

                } catch (JSONException e) {
                    LOGGER.error("gift_weight:Key not found: " + e);
                }
            }


            boolean hasPuzzles = false;
            boolean hasMysteryPuzzle = false;

            // Every tracker date is written and read in this yyyy/MM/dd HH:mm:ss form, the same
            // layout the helper methods parse.
            DateTimeFormatter dateTimeFormatObj = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
            // All times in this class use the Africa/Johannesburg zone, so dates written here
            // compare consistently with the helpers.
            ZoneId z = ZoneId.of("Africa/Johannesburg");
            LocalTime todayTime = LocalTime.now(z);
            LocalDateTime nowDateTime = LocalDateTime.now(z);

            int cycle_length = 7;
            // The month is split into seven-day cycles: day 15 gives (14 / 7) + 1 = 3, so c3. Days
            // 29 to 31 give c5, so cycle_dates needs a c5 entry or get throws into the outer
            // catch.
            String cycle = "c" + String.valueOf(((nowDateTime.getDayOfMonth() - 1) / cycle_length) + 1);

            JSONObject cycleProcess = (JSONObject) ((JSONObject) params.getJSONObject("preloadCorpora").get("cycle_dates")).get(cycle);
            // The cycle end_date sets the weekly tracker expiry and the TTL for the persisted
            // puzzle state.
            String cycleExpiryDateTime = cycleProcess.getString("end_date");


            JSONArray finalOffers = new JSONArray();
            int offerIndex = 0;

            // When the loop ends, i equals the number of offers looked at and j counts those
            // selected. Both feed only the log line after the loop.
            int i = 0;
            int j = 0;
            for (i = 0; i < offerMatrix.length(); i++) {

                JSONObject singleOffer = offerMatrix.getJSONObject(i);

                // Handle request for specified offer
                if (offerWhiteList.size() > 0 & whitelist) {

                    boolean skip = true;

                    for (int w = 0; w < offerWhiteList.size(); w++) {
                        String offerIdentifier = (new JSONObject(offerWhiteList.get(w))).getString("id");
                        if (singleOffer.get("id").toString().equalsIgnoreCase(offerIdentifier)) {
                            skip = false;
                            w = offerWhiteList.size() + 1;
                        }
                    }

                    if (skip) {
                        continue;
                    }
                }

                //stop processing at the first offer that fails validation
                if (!validateOffers(singleOffer)) {
                    break;
                }

                boolean ruleSelect = false;

                // All three flags must be present on the offer, or getString throws into the outer
                // catch and no result is ranked.
                String contract_yn = singleOffer.getString("contract_yn");
                String prepaid_yn = singleOffer.getString("prepaid_yn");
                String hybrid_yn = singleOffer.getString("hybrid_yn");

                boolean rule1 = true;
                boolean rule5 = payment_method_code.equalsIgnoreCase("p") & prepaid_yn.equalsIgnoreCase("y");
                boolean rule6 = payment_method_code.equalsIgnoreCase("h") & hybrid_yn.equalsIgnoreCase("y");
                boolean rule7 = payment_method_code.equalsIgnoreCase("c") & contract_yn.equalsIgnoreCase("y");

                // rule1 is fixed true, so selection turns only on the payment flags: payment h
                // with hybrid_yn Y selects, and payment c with contract_yn N does not.
                if ((rule5 | rule6 | rule7) && (rule1 | default_lookup | whitelist)) {
                    ruleSelect = true;
                }

                Double vodabuck = 0.0;

                // Only TKN_001 carries a token amount, read from gifts_free_tokens for this
                // subcampaign. Every other offer is priced at 0.0.
                if (singleOffer.get("id").toString().equalsIgnoreCase("TKN_001")) {
                    if (featuresObj.has("gifts_free_tokens") && !featuresObj.getString("gifts_free_tokens").isEmpty() && new JSONObject(featuresObj.getString("gifts_free_tokens")).has(subcampaign)) {
                        vodabuck = new JSONObject(featuresObj.getString("gifts_free_tokens")).getDouble(subcampaign);
                    }
                }

                String upsizeInd = "N";
                // upsize_indicator defaults to N and is overridden by the gifts_free_upsize entry
                // for this subcampaign. A non-string value fails the cast into the outer catch.
                if (featuresObj.has("gifts_free_upsize") && !featuresObj.getString("gifts_free_upsize").isEmpty() && new JSONObject(featuresObj.getString("gifts_free_upsize")).has(subcampaign)) {
                    upsizeInd = (String) new JSONObject(featuresObj.getString("gifts_free_upsize")).get(subcampaign);
                }

                if (ruleSelect) {

                    LOGGER.info("Offer Selected:" + singleOffer.get("id"));

                    // Every offer gets score 1 and value 0, so the ranking order is the order in
                    // which offers were placed in offerMatrix.
                    double offer_score = 1;
                    double offer_value = 0;

                    JSONObject price = new JSONObject();

                    // Both branches build the same price. Every selected offer reaches one of
                    // them, since selection needs payment code p, h or c.
                    if (payment_method_code.equalsIgnoreCase("p") | payment_method_code.equalsIgnoreCase("h")) {
                        price.put("airtime", 0.0);
                        price.put("vodabucks", vodabuck);
                        price.put("rand", 0.0);
                    } else if (payment_method_code.equalsIgnoreCase("c")) {
                        price.put("airtime", 0.0);
                        price.put("vodabucks", vodabuck);
                        price.put("rand", 0.0);
                    }

                    JSONObject finalOffersObject = new JSONObject();

                    finalOffersObject.put("score", offer_score);
                    finalOffersObject.put("final_score", offer_score);

                    String customer_segment = "unknown";
                    if (featuresObj.has("customer_segment")) {
                        customer_segment = (String) featuresObj.get("customer_segment");
                    }

                    finalOffersObject.put("customer_segment", customer_segment);
                    finalOffersObject.put("offer_value", offer_value);
                    finalOffersObject.put("price", price);
                    finalOffersObject.put("offer_name", singleOffer.get("id"));
                    finalOffersObject.put("description", singleOffer.get("description"));
                    finalOffersObject.put("expiry_date", endOfDay);
                    finalOffersObject.put("upsize_indicator", upsizeInd);

                    //Puzzle Checking
                    if (singleOffer.has("puzzle_info")) {

                        hasPuzzles = true;
                        LOGGER.info("PostScoreGiftsFree:I005: Puzzle Info Found for Offer");
                        JSONObject puzzleInfo = new JSONObject();

                        JSONObject inputInfo = (JSONObject) singleOffer.get("puzzle_info");
                        String drawnInputPiece = inputInfo.getString("position");
                        // position has the form index:..., and the index is 1-based into the
                        // ';'-separated ext_id_2 list, e.g. position 3:x picks the third segment.
                        ArrayList<String> selectedPieceDetail = new ArrayList<String>(Arrays.asList(drawnInputPiece.split(":")));

                        int loc = Integer.valueOf(selectedPieceDetail.get(0)) - 1;

                        ArrayList<String> offerDetail = new ArrayList<String>(Arrays.asList(singleOffer.getString("ext_id_2").split(";")));
                        String drawnPiece = offerDetail.get(loc);

                        // Each ext_id_2 segment is position:piece:start_location. A segment
                        // 3:ABC:12 gives position 3, piece ABC, size 3 and start_location 12.
                        ArrayList<String> pieceDetail = new ArrayList<String>(Arrays.asList(drawnPiece.split(":")));

                        puzzleInfo.put("indicator", "Y");
                        puzzleInfo.put("position", Integer.valueOf(pieceDetail.get(0)));
                        puzzleInfo.put("piece", pieceDetail.get(1));
                        puzzleInfo.put("size", pieceDetail.get(1).length());
                        puzzleInfo.put("start_location", Integer.valueOf(pieceDetail.get(2)));
                        puzzleInfo.put("status", "Incomplete");

                        finalOffersObject.put("puzzle_info", puzzleInfo);
                        JSONArray currentPieces = new JSONArray();
                        boolean hasPuzzlePiece = false;
                        boolean hasPuzzleStartDate = false;
                        boolean hasPuzzleExpiryDate = false;
                        int duplicatePieceCounter = 0;
                        int overallDuplicateCounter = 0;
                        int uniquePieceCounter = 0;
                        int weeklyUniqueCounter = 0;
                        int weeklyDuplicateCounter = 0;
                        JSONObject tracker = new JSONObject();
                        JSONObject weekTracker = new JSONObject();

                        // Handle Whitelist exclusion for updating puzzle state
                        if (!whitelist) {

                            // The tracker is reloaded from featuresObj, which getPuzzlePiece has
                            // already replaced with the pruned state, so pruned entries are not
                            // counted again.
                            if (inputInfo.getString("puzzleType").equalsIgnoreCase("pzl_weights_grand") & featuresObj.has("puzzletracker"))
                                tracker = new JSONObject(featuresObj.getString("puzzletracker"));
                            if (inputInfo.getString("puzzleType").equalsIgnoreCase("pzl_weights_mystery") & featuresObj.has("mysterypuzzletracker"))
                                tracker = new JSONObject(featuresObj.getString("mysterypuzzletracker"));
                        }

                        // extract the duplicates, unique piece to this point and push into piece gathering source record
                        if (tracker.has("duplicates")) overallDuplicateCounter = tracker.getInt("duplicates");
                        if (tracker.has("unique_pieces")) uniquePieceCounter = tracker.getInt("unique_pieces");
                        // For the grand tracker, checkGrandPrizeState removes an expired weekly
                        // bucket, so its counters restart from zero in a new cycle.
                        if (tracker.has("weekly_tracker")) {
                            weekTracker = tracker.getJSONObject("weekly_tracker");
                            if (weekTracker.has("unique_pieces")) weeklyUniqueCounter = weekTracker.getInt("unique_pieces");
                            if (weekTracker.has("duplicates")) weeklyDuplicateCounter = weekTracker.getInt("duplicates");
                        }

                        // Per-puzzle state lives under the offer id, with pieces, start_date,
                        // expiry_date and an optional duplicates count.
                        if (tracker.has(singleOffer.getString("id")) & !whitelist) {

                            currentPieces = tracker.getJSONObject(singleOffer.getString("id")).getJSONArray("pieces");
                            hasPuzzleStartDate = tracker.getJSONObject(singleOffer.getString("id")).has("start_date");
                            hasPuzzleExpiryDate = tracker.getJSONObject(singleOffer.getString("id")).has("expiry_date");
                            // Membership is tested by searching the JSON text of the held pieces
                            // for the drawn segment string.
                            hasPuzzlePiece = (currentPieces.toString()).contains(drawnPiece);
                            if (tracker.getJSONObject(singleOffer.getString("id")).has("duplicates")) {
                                duplicatePieceCounter = tracker.getJSONObject(singleOffer.getString("id")).getInt("duplicates");
                            }

                        }

                        JSONObject tempState = new JSONObject();

                        //Update Puzzle Tracker | Handle whitelist exclusion for updating puzzle state
                        if (!hasPuzzlePiece & !whitelist) {

                            LOGGER.info("PostScoreGiftsFree:I006:Updating Puzzle Tracker");
                            currentPieces.put(drawnPiece);
                            tempState.put("pieces", currentPieces);

                            if (!hasPuzzleStartDate) {
                                tempState.put("start_date", nowDateTime.format(dateTimeFormatObj));
                            } else tempState.put("start_date", tracker.getJSONObject(singleOffer.getString("id")).getString("start_date"));

                            if (!hasPuzzleExpiryDate) {
                                tempState.put("expiry_date", inputInfo.getString("expiry_date"));
                            } else tempState.put("expiry_date", tracker.getJSONObject(singleOffer.getString("id")).getString("expiry_date"));
                            tracker.put(singleOffer.getString("id"), tempState);
                            tracker.put("unique_pieces", uniquePieceCounter + 1);

                            //update the weekly bucket
                            if (weekTracker.isEmpty()) {
                                weekTracker.put("start_date", nowDateTime.format(dateTimeFormatObj));
                                weekTracker.put("expiry_date", cycleExpiryDateTime);
                                weekTracker.put("unique_pieces", weeklyUniqueCounter + 1);
                            } else {
                                weekTracker.put("unique_pieces", weeklyUniqueCounter + 1);
                            }
                            tracker.put("weekly_tracker", weekTracker);

                            // Update Puzzle Weights For Selected Puzzle
                            if (inputInfo.getString("puzzleType").equalsIgnoreCase("pzl_weights_grand")) {
                                LOGGER.info("PostScoreGiftsFree:I007:Updating Puzzle Weights");
                                String currWeights = featuresObj.getString(inputInfo.getString("puzzleType"));
                                int numPiecesEarned = currentPieces.length();
                                String updatedWeights = updatePuzzleWeights(inputInfo, currWeights, numPiecesEarned);
                                featuresObj.put(inputInfo.getString("puzzleType"), updatedWeights);
                            }
                        } else if (hasPuzzlePiece) {
                            //update the duplicates
                            tempState.put("pieces", currentPieces);
                            tempState.put("start_date", tracker.getJSONObject(singleOffer.getString("id")).getString("start_date"));
                            tempState.put("expiry_date", inputInfo.getString("expiry_date"));
                            overallDuplicateCounter = overallDuplicateCounter + 1;
                            duplicatePieceCounter = duplicatePieceCounter + 1;
                            weeklyDuplicateCounter = weeklyDuplicateCounter + 1;
                            tempState.put("duplicates", duplicatePieceCounter);

                            tracker.put(singleOffer.getString("id"), tempState);
                            tracker.put("duplicates", overallDuplicateCounter);

                            //update the weekly bucket
                            if (weekTracker.isEmpty()) {
                                weekTracker.put("start_date", nowDateTime.format(dateTimeFormatObj));
                                weekTracker.put("expiry_date", cycleExpiryDateTime);
                                weekTracker.put("duplicates", weeklyDuplicateCounter);
                            } else {
                                weekTracker.put("duplicates", weeklyDuplicateCounter);
                            }
                            tracker.put("weekly_tracker", weekTracker);

                        }

                        //Handle whitelist exclusion for updating puzzle state
                        if (!whitelist) {
                            if (inputInfo.getString("puzzleType").equalsIgnoreCase("pzl_weights_grand"))
                                featuresObj.put("puzzletracker", tracker.toString());
                            if (inputInfo.getString("puzzleType").equalsIgnoreCase("pzl_weights_mystery")) {
                                featuresObj.put("mysterypuzzletracker", tracker.toString());
                                hasMysteryPuzzle = true;
                            }
                        }

                        //Remove the puzzle info field appended to post pipeline
                        singleOffer.remove("puzzle_info");
                    }

                    finalOffersObject.put("offer_matrix", singleOffer);

                    // The spend_limit from obtainBudget is what the selection helpers test: above
                    // 0, or exactly -1, keeps the offer.
                    if (settings.getPredictorOfferBudget() != null) {
                        JSONObject budgetItem = EcosystemResponse.obtainBudget(singleOffer, params.getJSONObject("featuresObj"), offer_value);
                        double budgetSpendLimit = budgetItem.getDouble("spend_limit");
                        finalOffersObject.put("spend_limit", budgetSpendLimit);
                    }

                    finalOffers.put(offerIndex, finalOffersObject);
                    offerIndex++;
                    j++;

                    // Flag the tactical deal for this subscriber until the end of the day
                    if (singleOffer.get("id").toString().equalsIgnoreCase("GSMD_34")) {

                        LOGGER.info("PostScoreGiftsFree:I001: Enabling Tactical Deal for: " + params.getJSONObject("lookup").getLong("value"));
                        LocalTime now = LocalTime.now(z);
                        LocalTime endTime = LocalTime.parse("23:59:59");
                        Duration secondsToEndofDay = Duration.between(now, endTime);
                        String ttlDuration = String.valueOf(secondsToEndofDay.toSeconds());
                        String insertSql = "INSERT INTO prod_estore_gsm_recommender.fs_score_all_estore_gsm_recommender_rel_1(msisdn,gsm_tactical_offer) ";
                        insertSql += "VALUES (" + params.getJSONObject("lookup").getLong("value") + ",'Y') USING TTL " + ttlDuration + ";";
                        CassandraWorker.sqlCassandra(session, insertSql);
                    }
                }
            }

            LOGGER.info("PostScoreMaster: " + params.get("uuid") + " - Offers processed: " + i + ", Offers scored: " + j);

            // State is persisted only when a puzzle offer was selected outside whitelist mode. The
            // weights row expires at the cycle end, e.g. three days before end_date the TTL is
            // 259200 seconds.
            if (hasPuzzles & !whitelist) {

                // Add TTL for State Update
                LocalDateTime endDateTime = LocalDateTime.parse(cycleExpiryDateTime, dateTimeFormatObj);
                Duration durationToEndofCycle = Duration.between(nowDateTime, endDateTime);
                String ttlStateDuration = String.valueOf(durationToEndofCycle.toSeconds());

                String updatedGrandPuzzleTracker = "{}";

                if (featuresObj.has("puzzletracker"))
                    updatedGrandPuzzleTracker = featuresObj.getString("puzzletracker");

                String updatedMysteryPuzzleTracker = "{}";

                if (featuresObj.has("mysterypuzzletracker"))
                    updatedMysteryPuzzleTracker = featuresObj.getString("mysterypuzzletracker");

                // Both weight strings exist because the defaults were seeded near the top.
                String updatedMysteryWeights = featuresObj.getString("pzl_weights_mystery");
                String updatedGrandWeights = featuresObj.getString("pzl_weights_grand");

                // Single quotes are doubled so the values stay inside the CQL string literals
                String insertSql = "INSERT INTO prod_estore_gsm_recommender.fs_score_all_estore_gsm_recommender_rel_1(msisdn,pzl_weights_mystery,pzl_weights_grand) ";
                insertSql += "VALUES (";
                insertSql += params.getJSONObject("lookup").getLong("value");
                insertSql += ",'" + updatedMysteryWeights.replace("'", "''") + "'";
                insertSql += ",'" + updatedGrandWeights.replace("'", "''") + "'";
                insertSql += ")";
                insertSql += " USING TTL " + ttlStateDuration + ";";

                CassandraWorker.sqlCassandra(session, insertSql);

                // The trackers go in a separate statement, and an absent tracker is written as an
                // empty object.
                String mysterySql = "INSERT INTO prod_estore_gsm_recommender.fs_score_all_estore_gsm_recommender_rel_1(msisdn,puzzletracker,mysterypuzzletracker) ";
                mysterySql += "VALUES (";
                mysterySql += params.getJSONObject("lookup").getLong("value");
                mysterySql += ",'" + updatedGrandPuzzleTracker.replace("'", "''") + "'";
                mysterySql += ",'" + updatedMysteryPuzzleTracker.replace("'", "''") + "'";
                mysterySql += ")";

                CassandraWorker.sqlCassandra(session, mysterySql);

            }

            String sortField = "static_offers";
            String sortSequence = "d";

            if (!default_lookup) {
                sortField = "final_score";
                sortSequence = "d";
            }

            // getTopScores needs params.explore as an int. If it is missing, the exception leaves
            // final_result untrimmed and unranked.
            predictModelMojoResult.put("final_result", finalOffers);
            predictModelMojoResult = getTopScores(params, predictModelMojoResult);

        } catch (Exception e) {

            LOGGER.error(e);

        }

        double endTimePost = System.nanoTime();

        LOGGER.info("PostScoreMaster:getPostPredict:I001: time in ms: " + String.valueOf((endTimePost - startTimePost) / 1000000.0));

        // Recorded even after an exception, since the catch above does not return.
        params.put("duration_postscore", (endTimePost - startTimePost) / 1000000.0);

        return predictModelMojoResult;
    }

    /**
     * Reads key only to test its presence. When get throws, the key is logged and put is called
     * with a null Collection, and the same object is returned.
     */
    private static JSONObject getValid(JSONObject singleOffer, String key) {

        try {
            singleOffer.get(key);
        } catch (Exception e) {
            LOGGER.error("Key failure in data set: " + key);
            singleOffer.put(key, (Collection) null);
        }

        return singleOffer;
    }

    /**
     * Chooses offerMatrixStatic for default lookups and offerMatrix otherwise. default_lookup must
     * be a Boolean in params.
     */
    private static JSONArray getOfferMatrix(JSONObject params) {

        JSONArray offerMatrix;

        boolean default_lookup = (boolean) params.get("default_lookup");

        if (default_lookup) {
            offerMatrix = params.getJSONArray("offerMatrixStatic");
        } else {
            offerMatrix = params.getJSONArray("offerMatrix");
        }
        return offerMatrix;
    }

    /**
     * resultcount defaults to 1 and is capped at the offers available, so resultcount 3 with two
     * offers gives 2. explore 0 keeps the stored order, any other value picks at random, and the
     * flag is written back as 0 or 1.
     */
    private static JSONObject getTopScores(JSONObject params, JSONObject predictResult) {

        int resultCount = 1;

        if (params.has("resultcount") == true)
            resultCount = params.getInt("resultcount");

        if (predictResult.getJSONArray("final_result").length() <= resultCount)
            resultCount = predictResult.getJSONArray("final_result").length();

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
     * Selects offers by random index through the shared selection routine.
     */
    public static JSONArray getSelectedPredictResultRandom(JSONObject predictResult, int numberOffers) {

        return getSelectedPredictResultExploreExploit(predictResult, numberOffers, 1);

    }

    /**
     * Selects offers in stored order through the shared selection routine.
     */
    public static JSONArray getSelectedPredictResult(JSONObject predictResult, int numberOffers) {

        return getSelectedPredictResultExploreExploit(predictResult, numberOffers, 0);

    }

    /**
     * Walks at most resultLength times, adds each offer that passes the budget test with rank k+1,
     * and returns as soon as numberOffers are ranked. With spend limits 0, 5 and -1 and
     * numberOffers 2, the second and third offers become ranks 1 and 2. A numberOffers of 0 never
     * matches k+1, so every passing offer is returned.
     */
    public static JSONArray getSelectedPredictResultExploreExploit(JSONObject predictResult, int numberOffers, int explore) {

        JSONArray offers = new JSONArray();

        int resultLength = predictResult.getJSONArray("final_result").length();

        int k = 0;

        for (int j = 0; j < resultLength; j++) {

            JSONObject work = new JSONObject();

            if (explore == 1) {
                // A fresh index from 0 to resultLength - 1 is drawn on every pass, so the picks do
                // not follow the stored order.
                int rand = MathRandomizer.getRandomIntBetweenRange(0.0, (resultLength - 1));
                work = predictResult.getJSONArray("final_result").getJSONObject(rand);
            } else {
                work = predictResult.getJSONArray("final_result").getJSONObject(j);
            }

            if (settings.getPredictorOfferBudget() != null) {

                // -1 marks an unlimited budget; 0 or any other negative value excludes the offer.
                boolean rule_remaining_budget = (work.getDouble("spend_limit") > 0);
                boolean rule_unlimited_budget = (work.getDouble("spend_limit") == -1);

                if (rule_remaining_budget | rule_unlimited_budget) {

                    offers.put(k, setValuesFinal(work, (k + 1)));
                    if ((k + 1) == numberOffers) {
                        return offers;
                    }

                    k++;
                }
            } else {

                offers.put(k, setValuesFinal(work, (k + 1)));

                if ((k + 1) == numberOffers) {
                    return offers;
                }

                k++;
            }
        }

        return offers;

    }

    /**
     * Shapes one ranked entry. An offer without puzzle_info gets a placeholder with indicator N
     * and position -1, so every entry has the same fields.
     */
    private static JSONObject setValuesFinal(JSONObject work, int rank) {

        JSONObject offer = new JSONObject();
        offer.put("rank", rank);
        offer.put("result", setValues(work));
        offer.put("offer_matrix", work.getJSONObject("offer_matrix"));
        offer.put("price", (Object) work.get("price"));
        offer.put("customer_segment", (Object) work.get("customer_segment"));
        // The upsize indicator computed per offer is reported.
        offer.put("upsize_indicator", (Object) work.get("upsize_indicator"));

        // Incorporate the puzzle info details here

        if(!work.has("puzzle_info")){

            LOGGER.info("PostScoreGiftsFree:E001: Adding default Puzzle Details");
            JSONObject puzzle = new JSONObject();
            puzzle.put("indicator", "N");
            puzzle.put("position", -1);
            puzzle.put("piece", "XXX");
            puzzle.put("size", 0);
            puzzle.put("start_location", 0);
            puzzle.put("status", "Incomplete");
            offer.put("puzzle_info", puzzle);

        } else {

            offer.put("puzzle_info", work.getJSONObject("puzzle_info"));

        }

        return offer;

    }

    /**
     * Copies the six scored fields. get throws if any is missing, which aborts ranking in the
     * caller's catch.
     */
    private static JSONObject setValues(JSONObject single) {

        JSONObject singleResult = new JSONObject();
        singleResult.put("score", (Object) single.get("score"));
        singleResult.put("final_score", (Object) single.get("final_score"));
        singleResult.put("offer_value", (Object) single.get("offer_value"));
        singleResult.put("offer_name", (Object) single.get("offer_name"));
        singleResult.put("description", (Object) single.get("description"));
        singleResult.put("expiry_date", (Object) single.get("expiry_date"));

        return singleResult;
    }

    /**
     * Fills absent counters in in_params with 0.0, creating in_params when it is missing, and
     * returns the same params object it changed.
     */
    private static JSONObject validateInParams(JSONObject params) {

        JSONObject work = new JSONObject();

        if (params.has("in_params") == true) {
            work = params.getJSONObject("in_params");
        }

        if (work.has("vodabucks_balance") == false) {
            work.put("vodabucks_balance", 0.0);
        }

        if (work.has("retry_counter") == false) {
            work.put("retry_counter", 0.0);
        }

        if (work.has("opt_in_status") == false) {
            work.put("opt_in_status", 0.0);
        }

        params.put("in_params", work);

        return params;

    }

    /**
     * Returns the stored nested object itself, not a copy. getJSONObject throws if featuresObj is
     * absent.
     */
    public static JSONObject validateFeatures(JSONObject predictModelMojoResult) {

        JSONObject featuresObj = predictModelMojoResult.getJSONObject("featuresObj");

        return featuresObj;

    }

    public static boolean validateOffers(JSONObject singleOffer) {

        return true;

    }

    /**
     * Draws one piece for the puzzle group PZL_GP or PZL_MP. It loads the matching tracker, prunes
     * it, filters the group weights, picks a puzzle (forcing secondaryGiftId when directPuzzle is
     * set and it survived the filter), filters that puzzle's piece weights and draws a position.
     * It returns puzzles, an array of copied offers carrying puzzle_info, and state, the pruned
     * tracker, which is returned even when nothing is drawn. A JSONException is logged and yields
     * whatever was built so far.
     */
    public static JSONObject getPuzzlePiece(String giftId, JSONObject featuresObj, JSONObject params, boolean directPuzzle, String secondaryGiftId) {

        JSONObject result = new JSONObject();
        JSONArray res = new JSONArray();
        JSONObject pzlTracker = new JSONObject();

        try {

            LOGGER.info("PuzzleManager:getPuzzlePiece:I001: Puzzle Group: " + giftId);

            ZoneId z = ZoneId.of("Africa/Johannesburg");
            LocalDateTime todayDate = LocalDateTime.now(z);

            String featureLookup = "";

            JSONObject mysteryState = new JSONObject();
            JSONObject grandState = new JSONObject();

            // Any other gift id skips both state checks, leaving state empty.
            if (giftId.equalsIgnoreCase("PZL_GP")) {
                featureLookup = "pzl_weights_grand";

                if (featuresObj.has("puzzletracker"))
                    pzlTracker = new JSONObject(featuresObj.getString("puzzletracker"));

                // An expired weekly bucket and expired prize-draw entries are pruned before
                // drawing.
                String grandPrizeStateResult = checkGrandPrizeState(pzlTracker, (JSONObject) params.get("offerMatrixWithKey"), todayDate);
                grandState = new JSONObject(grandPrizeStateResult);
                pzlTracker = grandState.getJSONObject("tracker");
                LOGGER.info("PuzzleManager:getPuzzlePiece:I002: Grand Prize Draw to Follow");
            } else if (giftId.equalsIgnoreCase("PZL_MP")) {
                featureLookup = "pzl_weights_mystery";

                if (featuresObj.has("mysterypuzzletracker"))
                    pzlTracker = new JSONObject(featuresObj.getString("mysterypuzzletracker"));

                //Check if I have a puzzle on the go and eligible to draw a piece the rest should be filtered from draw
                String mysteryStateResult = checkMysteryBoxState(pzlTracker, (JSONObject) params.get("offerMatrixWithKey"), todayDate);
                mysteryState = new JSONObject(mysteryStateResult);
                pzlTracker = mysteryState.getJSONObject("tracker");

                LOGGER.info("PuzzleManager:getPuzzlePiece:I002: Mystery Prize Draw to Follow");
            }

            //Draw out the puzzle
            boolean ruleAvailableWeights = featuresObj.has(featureLookup);

            if (ruleAvailableWeights) {

                JSONArray puzzleWeights = new JSONArray(featuresObj.getString(featureLookup));

                int cycle_length = 7;
                String cycle = "";
                // subs_puzzle_cycle overrides the date-based cycle. Either way the cycle is the
                // bare number, e.g. 3, used as a key suffix.
                if (featuresObj.has("subs_puzzle_cycle")) {
                    cycle = featuresObj.getString("subs_puzzle_cycle");
                } else {
                    cycle = String.valueOf(((todayDate.getDayOfMonth() - 1) / cycle_length) + 1);
                }

                //prefilter the weights to drop puzzles unavailable in the period, disabled for the channel or blocked by mystery box state
                String filteredWeights = preDrawWeightUpdate(puzzleWeights.toString(), params, mysteryState, cycle, todayDate);
                puzzleWeights = new JSONArray(filteredWeights);

                if (puzzleWeights.length() > 0) {

                    String puzzleGiftId;

                    // The forced id is matched by searching the JSON text of the filtered weights.
                    if (directPuzzle & filteredWeights.contains(secondaryGiftId)) {
                        puzzleGiftId = secondaryGiftId;
                    } else {

                        LOGGER.info("PuzzleManager:getPuzzlePiece:I003: Drawing Puzzle");
                        puzzleGiftId = WeightedRandomGenerator.getValue(puzzleWeights, "GIFT_ID", "WEIGHT");

                    }

                    LOGGER.info("PuzzleManager:getPuzzlePiece: UniquePzlId: " + puzzleGiftId + "_" + cycle);
                    //Pull the puzzle details from corpora to be able to update state and handle parameters in the process
                    JSONObject puzzleProcess = (JSONObject) ((JSONObject) params.getJSONObject("preloadCorpora").get("puzzle_weights")).get(puzzleGiftId + "_" + cycle);

                    // numPieces fixes the loop below at one draw per call.
                    int numPieces = 1;
                    JSONArray pieceWeights = new JSONArray(puzzleProcess.getString("piece_weights"));
                    double expInitVal = puzzleProcess.getDouble("exp_init_value");
                    double expDecayConst = puzzleProcess.getDouble("exp_decay_const");
                    double expDecayIntercept = puzzleProcess.getDouble("exp_decay_intercept");

                    String pzlExpiryDate = puzzleProcess.getString("pzl_end_date_time");

                    // Update the weights and confirm that there are still eligible weights
                    JSONArray customerPieces = new JSONArray();

                    if (pzlTracker.has(puzzleGiftId))
                        customerPieces = pzlTracker.getJSONObject(puzzleGiftId).getJSONArray("pieces");

                    // Positions already held are down-weighted, and positions outside their dates
                    // are dropped, before the draw.
                    pieceWeights = new JSONArray(updatePieceWeights(pieceWeights.toString(), customerPieces, todayDate));

                    if (pieceWeights.length() > 0) {

                        //Enable the draw of multiple pieces
                        for (int x = 0; x < numPieces; x++) {

                            // Pieces are drawn on the lowercase position and weight keys, unlike
                            // the GIFT_ID and WEIGHT keys of group lists.
                            String piecePosition = WeightedRandomGenerator.getValue(pieceWeights, "position", "weight");

                            JSONObject pieceResult = new JSONObject();
                            pieceResult.put("gift_id", puzzleGiftId);
                            pieceResult.put("position", piecePosition);
                            pieceResult.put("exp_init_value", expInitVal);
                            pieceResult.put("exp_decay_const", expDecayConst);
                            pieceResult.put("exp_decay_intercept", expDecayIntercept);
                            // puzzleType names the weights feature the piece came from; the
                            // scoring loop uses it to choose which tracker and weights to update.
                            pieceResult.put("puzzleType", featureLookup);
                            // The puzzle's end becomes the tracker entry's expiry_date when its
                            // first piece is recorded.
                            pieceResult.put("expiry_date", pzlExpiryDate);

                            //Construct additional information for puzzle in play, with the customer
                            //puzzle layout

                            LOGGER.info("PostScoreGiftsFree:I001: Adding Selected Puzzle and Piece Details");
                            // Copying through toString keeps puzzle_info off the shared
                            // offerMatrixWithKey entry.
                            String temp = ((JSONObject) ((JSONObject) params.get("offerMatrixWithKey")).get(puzzleGiftId)).toString();
                            JSONObject g = new JSONObject(temp);
                            g.put("puzzle_info", pieceResult);
                            res.put(g);

                        }

                    } else {

                        LOGGER.error("PuzzleManager:getPuzzlePiece:E001: No Piece Weights Available Post Filter");

                    }
                } else {

                    LOGGER.error("PuzzleManager:getPuzzlePiece:E001: No Puzzle Weights Available Post Filter");

                }

            } else {

                LOGGER.error("PuzzleManager:getPuzzlePiece:E001: No Puzzle Weights Available");

            }
        } catch (JSONException e) {

            LOGGER.error("PuzzleManager:getPuzzlePiece:E002: Puzzle Draw Error: " + e);

        }

        result.put("puzzles", res);
        result.put("state", pzlTracker);

        return result;

    }

    /**
     * Sets the WEIGHT of the entry whose GIFT_ID matches input.gift_id to exp_decay_intercept +
     * exp_init_value * e^(pieces * exp_decay_const). A negative result is floored at 0.0000001 so
     * the puzzle stays drawable. Other entries are unchanged, and the list is returned as a JSON
     * string.
     */
    public static String updatePuzzleWeights(JSONObject input, String currWeights, int numPiecesEarned) {

        String puzzleId = input.getString("gift_id");
        double initVal = input.getDouble("exp_init_value");
        double decayConst = input.getDouble("exp_decay_const");
        double decayIntercept = input.getDouble("exp_decay_intercept");

        JSONArray adjustedWeights = new JSONArray(currWeights);

        for (int t = 0; t < adjustedWeights.length(); t++) {

            JSONObject option = adjustedWeights.getJSONObject(t);

            if (option.getString("GIFT_ID").equalsIgnoreCase(puzzleId)) {

                LOGGER.info("PuzzleManager:UpdatePuzzleWeights:I001: Found the Puzzle Id in Weights List");
                double d = (decayIntercept + (initVal * Math.exp(numPiecesEarned * decayConst))) * (1);
                //check if the boundary condition is being exceeded for the draw and implement a floor where necessary.
                if (d < 0) d = 0.0000001;
                option.put("WEIGHT", d);
                adjustedWeights.put(t, option);

            }

        }

        return adjustedWeights.toString();

    }

    /**
     * Keeps a piece only if its weight is positive and now is strictly after start_date_time and
     * strictly before end_date_time. A held piece, found by searching the JSON text of curPieces
     * for its position, keeps 0.101 * 1.010 = 0.10201 of its weight, so 50 becomes 5.1005. Any
     * exception is logged and the pieces collected so far are returned.
     */
    public static String updatePieceWeights(String currWeights, JSONArray curPieces, LocalDateTime todayDate) {

        JSONArray inputWeights = new JSONArray(currWeights);
        JSONArray outputWeights = new JSONArray();

        DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

        try {

            String earnedPieces = curPieces.toString();

            for (int t = 0; t < inputWeights.length(); t++) {

                //Update the weight given the previous pieces earned for the overall puzzle
                JSONObject option = inputWeights.getJSONObject(t);
                boolean hasPiece = earnedPieces.contains(option.getString("position"));

                double weight = option.getDouble("weight");
                // Reduce the weight of pieces already earned and drop pieces outside their date window
                String start_date_time = "1990/01/01 00:00:00";
                String end_date_time = "1990/01/01 00:00:01";

                start_date_time = option.getString("start_date_time");
                end_date_time = option.getString("end_date_time");

                LocalDateTime startDate = LocalDateTime.parse(start_date_time, myFormatObj);
                LocalDateTime endDate = LocalDateTime.parse(end_date_time, myFormatObj);

                boolean ruleAfterStartDateTime = todayDate.isAfter(startDate);
                boolean ruleBeforeEndDateTime = todayDate.isBefore(endDate);

                if (hasPiece) {
                    weight = weight * 0.101 * 1.010;
                    option.put("weight", weight);
                }

                if ((weight > 0) & (ruleAfterStartDateTime & ruleBeforeEndDateTime)) {
                    outputWeights.put(option);
                }

            }

        } catch (Exception e) {
            LOGGER.error("PuzzleManager:pieceWeightUpdate:E001: " + e);
        }

        return (outputWeights.toString());

    }

    /**
     * Filters group weights before a draw. An option survives when the api_params channel appears
     * in the offer's comma-separated ext_validity, the puzzle's cycle window contains now, and the
     * mystery rules allow it. Any exception returns the input weights unchanged.
     */
    public static String preDrawWeightUpdate(String currWeights, JSONObject params, JSONObject mysteryState, String cycle, LocalDateTime todayDate) {

        try {

            String channel = (String) params.getJSONObject("api_params").get("channel");

            boolean activeMysteryRule = false;
            boolean inactiveMysteryRule = false;
            JSONArray actives = new JSONArray();
            JSONArray inactives = new JSONArray();

            // mysteryState is empty for grand draws, so both mystery rules stay off.
            if (!mysteryState.isEmpty()) {

                activeMysteryRule = (mysteryState.getString("activeFlag").equalsIgnoreCase("y"));
                inactiveMysteryRule = (mysteryState.getString("inactiveFlag").equalsIgnoreCase("y"));

                if (activeMysteryRule) actives = mysteryState.getJSONArray("activePuzzles");
                if (inactiveMysteryRule) inactives = mysteryState.getJSONArray("inactivePuzzles");
            }

            JSONArray inputWeights = new JSONArray(currWeights);
            JSONArray outputWeights = new JSONArray();

            DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

            for (int t = 0; t < inputWeights.length(); t++) {

                JSONObject option = inputWeights.getJSONObject(t);

                String temp = ((JSONObject) ((JSONObject) params.get("offerMatrixWithKey")).get(option.getString("GIFT_ID"))).toString();
                JSONObject offer = new JSONObject(temp);

                String channelExtract = offer.getString("ext_validity");
                ArrayList<String> channelList = new ArrayList<String>(
                        Arrays.asList(channelExtract.toLowerCase().split(",")));
                // ext_validity is split on commas without trimming, so the channel must match a
                // segment exactly apart from case.
                boolean ruleChannel = channelList.contains(channel.toLowerCase());
                boolean excludeOffer = false;

                boolean isMysteryGift = offer.getString("gift_sub_type").equalsIgnoreCase("Mystery Box");
                boolean hasInactivePuzzle = false;
                if (isMysteryGift & inactiveMysteryRule) hasInactivePuzzle = (inactives.toString().contains(option.getString("GIFT_ID")));
                boolean hasActivePuzzle = false;
                // Only the first active puzzle counts. While a mystery puzzle is active, every
                // other option, including non-mystery ones, is dropped.
                if (isMysteryGift & activeMysteryRule) hasActivePuzzle = option.getString("GIFT_ID").equalsIgnoreCase(actives.getString(0));

                boolean rule1 = ruleChannel & !excludeOffer;
                boolean rule2 = hasInactivePuzzle;
                boolean rule3 = hasActivePuzzle;

                // Default to an already closed window when the puzzle has no dates for this cycle
                String start_date_time = "1990/01/01 00:00:00";
                String end_date_time = "1990/01/01 00:00:01";

                try {

                    JSONObject puzzleProcess = (JSONObject) ((JSONObject) params.getJSONObject("preloadCorpora").get("puzzle_weights")).get(option.getString("GIFT_ID") + "_" + cycle);

                    start_date_time = puzzleProcess.getString("pzl_start_date_time");
                    end_date_time = puzzleProcess.getString("pzl_end_date_time");

                } catch (JSONException e) {

                    LOGGER.error("PuzzleManager:preDrawWeightUpdate:E002: Invalide Puzzle : " + e);

                }

                LocalDateTime startDate = LocalDateTime.parse(start_date_time, myFormatObj);
                LocalDateTime endDate = LocalDateTime.parse(end_date_time, myFormatObj);

                boolean ruleAfterStartDateTime = todayDate.isAfter(startDate);
                boolean ruleBeforeEndDateTime = todayDate.isBefore(endDate);

                boolean rule4 = ruleAfterStartDateTime & ruleBeforeEndDateTime;

                // With no active mystery puzzle, any option not listed as inactive passes, so a
                // mystery puzzle holding two pieces is excluded. With one active, only that puzzle
                // passes.
                boolean eligibleGift = (rule1) & ((!rule2 & rule3) | (!rule2 & !rule3 & !activeMysteryRule)) & (rule4);

                if (eligibleGift) {
                    outputWeights.put(option);
                }

            }

            currWeights = (outputWeights.toString());

        } catch (Exception e) {
            LOGGER.error("PuzzleManager:preDrawWeightUpdate:E001: " + e);
        }

        return (currWeights);

    }

    /**
     * Prunes the grand tracker. An expired weekly_tracker is removed, and each PrizeDraw entry
     * past its expiry_date is removed with its pieces and duplicates subtracted from the totals.
     * An entry with no expiry_date is compared with a fixed timestamp literal instead. Returns a
     * JSON string whose tracker is the same object it was given, now changed.
     */
    public static String checkGrandPrizeState(JSONObject puzzleState, JSONObject giftMatrix, LocalDateTime now) {

        DateTimeFormatter dateTimeFormatObj = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        JSONObject grandBoxState = new JSONObject();
        int duplicates = 0;
        int unique_pieces = 0;
        if (puzzleState.has("duplicates")) duplicates = puzzleState.getInt("duplicates");
        if (puzzleState.has("unique_pieces")) unique_pieces = puzzleState.getInt("unique_pieces");

        //check if weekly expiry has expired and if so then remove it.
        if (puzzleState.has("weekly_tracker")) {
            LocalDateTime wkExpiryDate = LocalDateTime.parse(puzzleState.getJSONObject("weekly_tracker").getString("expiry_date"), dateTimeFormatObj);
            if (now.isAfter(wkExpiryDate)) {
                puzzleState.remove("weekly_tracker");
            }
        }

        try {

            if (!puzzleState.isEmpty()) {

                JSONArray puzzlesEarned = new JSONArray();
                puzzlesEarned = puzzleState.names();

                // names() is a snapshot array, so removing keys during the loop does not disturb
                // the iteration.
                for (int i = 0; i < puzzlesEarned.length(); i++) {

                    String gift = puzzlesEarned.getString(i);
                    boolean PuzzleCollectionAttributes = gift.equalsIgnoreCase("unique_pieces") | gift.equalsIgnoreCase("duplicates") | gift.equalsIgnoreCase("weekly_tracker");

                    // The three collection counters are skipped. Every other key must exist in
                    // giftMatrix and carry start_date, or a JSONException ends the pruning early.
                    if (!PuzzleCollectionAttributes) {

                        // Filter puzzle pieces according to expiry date
                        JSONObject ofr = new JSONObject((((JSONObject) giftMatrix.get(gift))).toString());
                        LocalDateTime startDateTime = LocalDateTime.parse(puzzleState.getJSONObject(gift).getString("start_date"), dateTimeFormatObj);

                        LocalDateTime expiryDateTime = LocalDateTime.parse("2020/01/01 00:00:00", dateTimeFormatObj);
                        if (puzzleState.getJSONObject(gift).has("expiry_date")) {
                            expiryDateTime = LocalDateTime.parse(puzzleState.getJSONObject(gift).getString("expiry_date"), dateTimeFormatObj);
                        }
                        boolean expiredPuzzle = now.isAfter(expiryDateTime);
                        if (ofr.getString("gift_sub_type").equalsIgnoreCase("PrizeDraw") & expiredPuzzle) {

                            JSONArray curPieces = new JSONArray();

                            if (puzzleState.getJSONObject(gift).has("pieces")) {
                                // For example, unique_pieces 5 and duplicates 3, with an expired
                                // entry holding two pieces and one duplicate, leave 3 and 2.
                                unique_pieces = unique_pieces - puzzleState.getJSONObject(gift).getJSONArray("pieces").length();
                            }

                            if (puzzleState.getJSONObject(gift).has("duplicates")) {
                                duplicates = duplicates - puzzleState.getJSONObject(gift).getInt("duplicates");
                            }
                            puzzleState.remove(gift);
                        }
                    }
                }

                //Update the counter for the duplicates and put back into the state
                if (puzzleState.has("duplicates")) {
                    puzzleState.put("duplicates", duplicates);
                }
                if (puzzleState.has("unique_pieces")) {
                    puzzleState.put("unique_pieces", unique_pieces);
                }

            } else {

                LOGGER.info("PuzzleManager:checkGrandPrizeState:I001: No Puzzle State Available");

            }
        } catch (JSONException e) {

            LOGGER.error("PuzzleManager:checkGrandPrizeState:E001: Grand Puzzles State Error: " + e);

        }

        grandBoxState.put("tracker", puzzleState);

        return grandBoxState.toString();

    }

    /**
     * Classifies mystery box entries. One started seven or more whole days ago is removed;
     * otherwise fewer than two pieces marks it active, exactly two marks it inactive, and more
     * than two marks neither. Returns Y or N flags, both lists and the pruned tracker. On a
     * JSONException the flags hold what was found before it.
     */
    public static String checkMysteryBoxState(JSONObject puzzleState, JSONObject giftMatrix, LocalDateTime now) {

        DateTimeFormatter dateTimeFormatObj = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
        JSONObject mysteryBoxState = new JSONObject();
        JSONArray inactivePuzzles = new JSONArray();
        JSONArray activePuzzles = new JSONArray();

        String activeMysteryPrize = "N";
        String inactiveMysteryPrize = "N";

        try {

            if (!puzzleState.isEmpty()) {

                JSONArray puzzlesEarned = new JSONArray();
                puzzlesEarned = puzzleState.names();

                for (int i = 0; i < puzzlesEarned.length(); i++) {

                    String gift = puzzlesEarned.getString(i);
                    boolean PuzzleCollectionAttributes = gift.equalsIgnoreCase("unique_pieces") | gift.equalsIgnoreCase("duplicates") | gift.equalsIgnoreCase("weekly_tracker");

                    if (!PuzzleCollectionAttributes) {

                        // Filter puzzle pieces according to start date
                        JSONObject ofr = new JSONObject((((JSONObject) giftMatrix.get(gift))).toString());
                        LocalDateTime startDateTime = LocalDateTime.parse(puzzleState.getJSONObject(gift).getString("start_date"), dateTimeFormatObj);
                        // toDays truncates, so an entry six days and 23 hours old is still live.
                        boolean expiredPuzzle = (Duration.between(startDateTime, now).toDays() >= 7);
                        int numPieces = puzzleState.getJSONObject(gift).getJSONArray("pieces").length();

                        if (ofr.getString("gift_sub_type").equalsIgnoreCase("Mystery Box") & !expiredPuzzle) {
                            if (numPieces < 2) {
                            activeMysteryPrize = "Y";
                            activePuzzles.put(gift);
                            } else if (numPieces == 2) {
                            inactiveMysteryPrize = "Y";
                            inactivePuzzles.put(gift);
                            }
                        } else if (ofr.getString("gift_sub_type").equalsIgnoreCase("Mystery Box") & expiredPuzzle) {
                            // Remove expired Entity
                            puzzleState.remove(gift);
                        }
                    }
                }
            } else {

                LOGGER.info("PuzzleManager:checkMysteryBoxState:I001: No Puzzle State Available");

            }
        } catch (JSONException e) {

            LOGGER.error("PuzzleManager:checkMysteryBoxState:E001: Mystery Puzzles State Error: " + e);

        }

        mysteryBoxState.put("activeFlag", activeMysteryPrize);
        mysteryBoxState.put("inactiveFlag", inactiveMysteryPrize);
        mysteryBoxState.put("activePuzzles", activePuzzles);
        mysteryBoxState.put("inactivePuzzles", inactivePuzzles);
        mysteryBoxState.put("tracker", puzzleState);

        return mysteryBoxState.toString();

    }

    /**
     * Returns the gift_weights list for cgUid from preloadCorpora, dropping PZL_GP once the weekly
     * unique pieces reach pieces_available for the cycle. Any exception is logged, and the initial
     * empty value is returned.
     */
    public static String L1WeightUpdate(JSONObject params, JSONObject featuresObj, String cgUid) {

        String currWeights = "";

        ZoneId z = ZoneId.of("Africa/Johannesburg");
        LocalDateTime todayDate = LocalDateTime.now(z);
        DateTimeFormatter dateTimeFormatObj = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

        JSONObject tracker = new JSONObject();

        try {

            //Suppress grand puzzles once all pieces available in the cycle are earned
            boolean ruleSupressPuzzles = false;

            if (featuresObj.has("puzzletracker")) {
                tracker = new JSONObject(featuresObj.getString("puzzletracker"));
                //check if weekly expiry has expired and if so then remove it.
                if (tracker.has("weekly_tracker")) {
                    LocalDateTime wkExpiryDate = LocalDateTime.parse(tracker.getJSONObject("weekly_tracker").getString("expiry_date"), dateTimeFormatObj);
                    if (todayDate.isAfter(wkExpiryDate)) {
                        tracker.remove("weekly_tracker");
                    }
                }
            }

            // Suppression is checked only once the tracker has recorded a unique piece.
            if (tracker.has("unique_pieces")) {

                LOGGER.info("L1WeightUpdate: Checking Duplicate Criteria");

                int duplicates = 0;

                if (tracker.has("duplicates")) duplicates = tracker.getInt("duplicates");

                // Only the weekly count matters. An expired or missing weekly bucket gives 0, so
                // suppression lifts when a new bucket starts.
                int unique_pieces = tracker.has("weekly_tracker") ? tracker.getJSONObject("weekly_tracker").optInt("unique_pieces", 0) : 0;

                try {
                    // Pull the thresholds from defaults
                    JSONObject defaults = (JSONObject) params.getJSONObject("preloadCorpora").get("defaults");
                    String threshold = ((JSONObject) defaults.get("duplicate_threshold")).getString("weights");
                    String pieces_enrolled = ((JSONObject) defaults.get("pieces_available")).getString("weights");
                    JSONObject piecesPerCycle = new JSONObject(pieces_enrolled);
                    int cycle_length = 7;
                    String cycle = "";
                    if (featuresObj.has("subs_puzzle_cycle")) {
                        cycle = featuresObj.getString("subs_puzzle_cycle");
                    } else {
                        cycle = String.valueOf(((todayDate.getDayOfMonth() - 1) / cycle_length) + 1);
                    }

                    int duplicate_threshold = 10;
                    // duplicate_threshold must be numeric text. A NumberFormatException escapes
                    // the inner JSONException catch, and the outer one logs it and returns the
                    // initial value.
                    duplicate_threshold = Integer.parseInt(threshold);
                    int pieces_available = 999;

                    // pieces_available maps cycle keys such as c2 to counts, and a cycle with no
                    // entry uses 999. For example, c2 set to 4 with four weekly unique pieces
                    // suppresses the grand puzzle.
                    if (piecesPerCycle.has("c" + cycle)) {
                        pieces_available = piecesPerCycle.getInt("c" + cycle);
                    }

                    boolean exceededDuplicates = duplicates > duplicate_threshold;
                    boolean earnedAllPieces = unique_pieces >= pieces_available;

                    if (earnedAllPieces) {
                        ruleSupressPuzzles = true;
                    }

                } catch (JSONException e) {

                    LOGGER.error("L1WeightUpdate: " + e);

                }
            }

            // Source the input weights given that it may be changing given the restriction on puzzle draw
            JSONArray inputWeights = new JSONArray(((JSONObject) ((JSONObject) params.getJSONObject("preloadCorpora").get("gift_weight")).get(cgUid)).getString("gift_weights"));
            JSONArray outputWeights = new JSONArray();

            if (ruleSupressPuzzles) {

                for (int t = 0; t < inputWeights.length(); t++) {
                    JSONObject option = inputWeights.getJSONObject(t);

                    // Only PZL_GP is removed; PZL_MP and plain gifts keep their weights.
                    boolean puzzleGift = option.getString("GIFT_ID").equalsIgnoreCase("PZL_GP");

                    if (!puzzleGift)
                        outputWeights.put(option);

                }

                currWeights = (outputWeights.toString());
            } else {

                currWeights = (inputWeights.toString());

            }

        } catch (Exception e) {
            LOGGER.error("L1WeightUpdate:E001: " + e);
        }

        return currWeights;
    }

}
