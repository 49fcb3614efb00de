/*
 * Turns a model prediction result into a ranked list of call-to-action offers. getPostPredict
 * reads domain probabilities and a location from the inputs and makes three get_api_call queries
 * to a WFS service for fibre, LTE and 5G coverage at that point. It then filters the offer matrix
 * by whitelist, preferred product and coverage, scores each kept offer from the probabilities, and
 * sorts the results by final_score, highest first. getTopScores trims that list to resultcount
 * entries through getSelectedPredictResultExploreExploit, either in sorted order or by random
 * draws, skipping repeated offer ids. A static GlobalSettings loaded at class initialisation
 * supplies the WFS and proxy properties and the offer budget setting.
 */
package com.jalvelio.plugin.customer;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.utils.DataTypeConversions;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.JSONArraySort;
import com.jalvelio.utils.MathRandomizer;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.h2o.ModelPredictWorkerH2O;
import com.jalvelio.worker.rest.RestAccess;

import hex.genmodel.easy.EasyPredictModelWrapper;
import hex.genmodel.easy.RowData;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostScoreCallToAction {
    private final static Logger LOGGER = LogManager.getLogger(PostScoreCallToAction.class.getName());
    /**
     * Shared by get_api_call and getSelectedPredictResultExploreExploit. If construction fails in
     * the static block, the exception is only printed and this stays null.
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

    /**
     * Overload with an empty body; it does no work.
     */
    public static void getPostPredict() {

    }

    /**
     * @return the prediction result with final scores for the call-to-action offers
     */
    public static JSONObject getPostPredict(JSONObject predictModelMojoResult, JSONObject params, CqlSession session, EasyPredictModelWrapper[] models) {
        //START TIME CAPTURE
        long startTimePost = System.nanoTime();

        // Everything below runs inside one try, so any exception is logged and the input result
        // object is returned as it stands at that point, possibly with some keys already written.
        try {
            boolean default_lookup = false;
            JSONObject domainsProbabilityObj = new JSONObject();
            RowData row = new RowData();
            // When the result has no probabilities, default_lookup is set to true in params. When
            // probabilities are present, params must already hold a boolean default_lookup,
            // because it is read back after validation.
            if (predictModelMojoResult.has("domainsProbabilityObj")) {
                domainsProbabilityObj = predictModelMojoResult.getJSONObject("domainsProbabilityObj");
                LOGGER.info("Domain Probability Object : " + domainsProbabilityObj.toString());
            }
            if (domainsProbabilityObj.isEmpty()) {
                default_lookup = true;
                params.put("default_lookup", default_lookup);
            }
            // "features" is read only when the result carries it.
            row = ModelPredictWorkerH2O.toRowData(predictModelMojoResult.optJSONObject("features"));
            //Validate In-Params so that in_params always exists
            params = validateInParams(params);
            // validateInParams guarantees that in_params exists, though it may be empty.
            JSONObject work = params.getJSONObject("in_params");
            default_lookup = (boolean) params.get("default_lookup");

            LOGGER.info("Assign lat & lon from input parameters");
            // A missing latitude or longitude stays 0, and the coverage queries still run for that
            // point.
            double lat = 0;
            if (work.has("latitude")) {
                lat = DataTypeConversions.getDouble(work, "latitude");
            }

            double lon = 0;
            if (work.has("longitude")) {
                lon = DataTypeConversions.getDouble(work, "longitude");
            }

            // "Any" makes rulePref true for every offer, so no product preference is applied.
            String preferred_product = "Any";
            if(work.has("product_name")){
                preferred_product = work.getString("product_name");
            }

            LOGGER.info("Latitude: " + lat + "AND Longitude: " + lon + "----- Preffered Product: " + preferred_product);

            //Get Fibre Coverage
            JSONObject fibreResultObj = get_api_call(lat, lon,"BroadbandFibre");
            // Initialize Services
            String has_fibre = "N";
            List<String> new_fibre_providers = new ArrayList<String>();
            // A response without numberMatched, such as the empty object get_api_call returns on
            // failure, leaves the flag at "N".
            if(fibreResultObj.has("numberMatched")) {
                LOGGER.info(">>>>>>>>>>>>Test Passed");
                // numberMatched may arrive as an int or a long, so it is converted to a double
                // before the comparison.
                double matches = (Double) DataTypeConversions.getDoubleFromIntLong(fibreResultObj.get("numberMatched"));
                if(matches>0){
                    LOGGER.info(">>>>>>>>>>>>Changing Flag"+ (Double) DataTypeConversions.getDoubleFromIntLong(fibreResultObj.get("numberMatched")));
                    has_fibre = "Y";
                    // Each matched feature's properties.BitStream is lowercased and collected. The
                    // offer provider is lowercased the same way before lookup, so "ProvX" in
                    // coverage matches "PROVX" in an offer.
                    JSONArray features = fibreResultObj.getJSONArray("features");
                    for(int i=0; i<=features.length()-1; i++) {
                        JSONObject props = features.getJSONObject(i).getJSONObject("properties");
                        String provider = props.getString("BitStream");
                        new_fibre_providers.add(provider.toLowerCase());
                    }
                }
            }

            // LTE coverage only needs a positive match count and gates gigacube offers.
            JSONObject LTEResultObj = get_api_call(lat, lon,"Mobile_LTE");
            //Initialize Services
            String has_lte = "N";
            if(LTEResultObj.has("numberMatched")) {
                LOGGER.info(">>>>>>>>>>>>Test Passed");
                if((Double) DataTypeConversions.getDoubleFromIntLong(LTEResultObj.get("numberMatched"))>0){
                    LOGGER.info(">>>>>>>>>>>>Changing Flag"+ (Double) DataTypeConversions.getDoubleFromIntLong(LTEResultObj.get("numberMatched")));
                    has_lte = "Y";
                }

            }
            // The 5G flag is only written to the output. No selection rule reads it.
            JSONObject FiveGResultObj = get_api_call(lat, lon,"Mobile_5G");
            //Initialize Services
            String has_5g = "N";
            if(FiveGResultObj.has("numberMatched")) {
                LOGGER.info(">>>>>>>>>>>>Test Passed");
                if((Double) DataTypeConversions.getDoubleFromIntLong(FiveGResultObj.get("numberMatched"))>0){
                    LOGGER.info(">>>>>>>>>>>>Changing Flag"+ (Double) DataTypeConversions.getDoubleFromIntLong(FiveGResultObj.get("numberMatched")));
                    has_5g = "Y";
                }

            }

            //END API Calls

            //Get Whitelist parameter from paramJson
            boolean whitelist = false;
            ArrayList<String> offerWhiteList = new ArrayList<>();
            if (params.has("whitelist")){
                if(!params.getJSONObject("whitelist").isEmpty()){
                    // The whitelist entry may be a Java list or a JSONArray; each item is read as
                    // text.
                    offerWhiteList = DataTypeConversions.getStringList(params.getJSONObject("whitelist").get("whitelist"));
                    whitelist = DataTypeConversions.getBooleanFromString(params.getJSONObject("whitelist").get("logicin"));
                }
            }


            // offerMatrix must be present in params. If it is missing, getJSONArray throws into
            // the outer catch and no offers are produced.
            JSONArray offerMatrix = params.getJSONArray("offerMatrix");

            ZoneId z = ZoneId.of( "Africa/Johannesburg" );
            LocalDateTime now = LocalDateTime.now(z);
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
            boolean contactRule;

            //Initialize Timing Rules
            contactRule = true;

            LOGGER.info("Number of offers:" + offerMatrix.length());
            LOGGER.info(new_fibre_providers.toString());
            JSONArray finalOffers = new JSONArray();
            // offerIndex and j both count selected offers. After the loop, i equals the matrix
            // length, and the log reports it as the number processed.
            int offerIndex = 0;
            int i = 0;
            int j = 0;
            //START Iterator for Offer Matrix LOOP
            //Parse offerMatrix array to score offers
            for (i = 0; i < offerMatrix.length(); i++) {
                // FOR EACH OFFER TO BE RUN

                JSONObject singleOffer = offerMatrix.getJSONObject(i);

                //Whitelist checks
                if (offerWhiteList.size() > 0)
                {
                    // An offer is kept only when its offerid matches some whitelist entry,
                    // ignoring case. Setting w past the list size ends the search at the first
                    // match, so whitelist ["ABC"] keeps offer "abc" and drops "xyz".
                    boolean skip = true;
                    for (int w = 0;w < offerWhiteList.size();w++)
                    {
                        if (singleOffer.getString("offerid").equalsIgnoreCase(offerWhiteList.get(w)))
                        {
                            System.out.println("Whitelist Item: " + (String) offerWhiteList.get(w)+" -> to offer -> "+singleOffer.getString("offerid"));
                            skip = false;
                            w=offerWhiteList.size() + 1;
                        }

                    }
                    if(skip){continue;}
                }

                //Initialize Parameters
                String product_name = singleOffer.getString("product_name");
                String provider = singleOffer.getString("provider");
                String whitelist_only = "n";
                if(singleOffer.has("whitelist_only_yn")){
                    whitelist_only = singleOffer.getString("whitelist_only_yn");
                }

                //Initialize Weights
                double bundle_value = 1.0;

                //Initialize Rules
                boolean ruleSelect = false;
                // Fibre offers require fibre coverage, and gigacube offers require LTE coverage.
                // The provider rule checks the offer's provider against the providers found at the
                // point.
                boolean ruleFibre = product_name.equalsIgnoreCase("fibre") & has_fibre=="Y";
                boolean ruleGC = product_name.equalsIgnoreCase("gigacube") & has_lte=="Y";
                boolean ruleFibreProvider = new_fibre_providers.indexOf(provider.toLowerCase())!=-1;
                boolean rulePref = product_name.equalsIgnoreCase(preferred_product)|preferred_product.equals("Any");

                //Final Rule Logic
                if (ruleGC & rulePref) ruleSelect = true;
                if(ruleFibre&rulePref&ruleFibreProvider) ruleSelect = true;
                if (ruleSelect) {
                    // The score is the probability stored under the offer's id. A missing id is
                    // logged and leaves the score at 0. When there are no probabilities at all,
                    // every selected offer scores 1.0.
                    double offer_score = 0;
                    if (!domainsProbabilityObj.isEmpty()) {
                        try {
                            if (domainsProbabilityObj.has(singleOffer.getString ("offerid"))) {
                                offer_score = domainsProbabilityObj.getDouble(singleOffer.getString ("offerid"));
                            } else {
                                LOGGER.error("PostScoreCalltoAction: E002-1: " + params.get("uuid") + " - Not available: " + singleOffer.getString ("offerid"));
                            }
                        } catch (Exception e) {
                            LOGGER.error(e);
                        }
                    } else {
                        offer_score = 1.0;
                    }
                    // bundle_value is fixed at 1.0, so final_score equals score; a probability of
                    // 0.42 gives 0.42 for both.
                    double final_score = offer_score * bundle_value;
                    JSONObject finalOffersObject = new JSONObject();
                    finalOffersObject.put("score", offer_score);
                    finalOffersObject.put("final_score", final_score);
                    finalOffersObject.put("offer_matrix", singleOffer);
                    finalOffersObject.put("offer_value", bundle_value);
                    finalOffersObject.put("offerid", singleOffer.get("offerid"));
                    // Writing at offerIndex appends without gaps, because offerIndex only advances
                    // on selection.
                    finalOffers.put(offerIndex, finalOffersObject);
                    offerIndex++;
                    j++;
                }

            } //END Iterator LOOP

            LOGGER.info("PostScoreCallToAction: " + params.get("uuid") + " - Offers processed: " + i + ", Offers scored: " + j);

            String sortField = "final_score";
            String sortSequence = "d";
            // Sorted descending ("d") on final_score read as a double, so the best offer comes
            // first before trimming.
            JSONArray sortJsonArray = JSONArraySort.sortArray(finalOffers ,sortField ,"double", sortSequence);
            predictModelMojoResult.put("final_result", sortJsonArray);

            // Coverage flags are returned as "Y" or "N" strings.
            predictModelMojoResult.put("fibre", has_fibre);
            predictModelMojoResult.put("lte", has_lte);
            predictModelMojoResult.put("5g", has_5g);
            predictModelMojoResult = getTopScores(params, predictModelMojoResult);
        } catch (Exception e) {
            LOGGER.error(e);
        }
        //END TIME CAPTURE
        long endTimePost = System.nanoTime();

        //Get the Time used in MilliSeconds
        LOGGER.info("PostScoreCallToAction:getPostPredict:I001: time in ms: ".concat(String.valueOf((endTimePost - startTimePost) / 1000000)));
        return predictModelMojoResult;
    }

    //GET APIS
    public static JSONObject get_api_call(double lat, double lon, String technology) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        LOGGER.info(">>> get_api_call");

        try {
            String auth_key = "YOUR_AUTH_KEY";
            // The point is written latitude first, with %20 as the encoded space between the two
            // values.
            // gis.wfs.url is the WFS base URL, gis.proxy the host:port of the proxy; an empty
            // gis.proxy means no proxy.
            String wfs_url = settings.properties.getProperty("gis.wfs.url", "http://gis-service.example/mapservice/GIS_PROD/wfs");
            String proxy = settings.properties.getProperty("gis.proxy", "proxy.example:3128").trim();
            String API_STRING = wfs_url+"?version=2.0.0&service=WFS&request=Getfeature&typeNames=GIS_PROD:"+technology+"&authkey="+auth_key+"&outputFormat=JSON&cql_filter=contains(geom,POINT("+lat+"%20"+lon+"))";
            // The key is masked before the URL is logged.
            LOGGER.info("API String (this is the right one 5) ------ "+API_STRING.replace(auth_key, "****"));
            // Without a proxy, the raw response is converted with RestAccess.toJSON. With a proxy,
            // the host is the text before the last colon and the port the number after it, so
            // "host:3128" gives host "host" and port 3128, and the response's "result" member is
            // returned.
            if (proxy.isEmpty()) {
                return RestAccess.toJSON(new RestAccess().sendGet(API_STRING));
            }
            RestAccess restAccess = new RestAccess();
            JSONObject resultObj = restAccess.sendGet(API_STRING, proxy.substring(0, proxy.lastIndexOf(':')), Integer.parseInt(proxy.substring(proxy.lastIndexOf(':') + 1)));
            JSONObject returnResult = resultObj.getJSONObject("result");
            return returnResult;
        }
        catch (Exception e){
            // Any failure yields an empty object. getPostPredict treats that as no coverage
            // because numberMatched is absent.
            e.printStackTrace();
            return new JSONObject();
        }
    }



    /**
     * Picks offerMatrixStatic when default_lookup is true and offerMatrix otherwise. params must
     * hold a boolean default_lookup, or the cast or get throws.
     */
    private static JSONArray getOfferMatrix(JSONObject params) {
        JSONArray offerMatrix;
        boolean default_lookup = (boolean) params.get("default_lookup");
        if (default_lookup) {
            offerMatrix = params.getJSONArray("offerMatrixStatic");
        }else{
            offerMatrix = params.getJSONArray("offerMatrix");
        }


        return offerMatrix;
    }

    /**
     * resultcount defaults to 1 and is capped at the number of scored offers, so 5 requested with
     * 3 available gives 3. params must carry an integer explore: 0 keeps sorted order, and any
     * other value picks at random. The chosen mode is written back as 0 or 1.
     */
    private static JSONObject getTopScores(JSONObject params, JSONObject predictResult) {
        int resultCount = 1;
        if (params.has("resultcount")) {
            resultCount = params.getInt("resultcount");
        }

        //Cap resultcount at the number of available results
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
     * Makes at most resultLength passes. In explore mode, each pass takes an offer at a randomly
     * drawn index. Because repeated picks are skipped as duplicates, fewer than numberOffers
     * offers can come back. In exploit mode the passes follow sorted order. The method returns as
     * soon as the kept count reaches numberOffers.
     */
    public static JSONArray getSelectedPredictResultExploreExploit(JSONObject predictResult, int numberOffers, int explore) {
        JSONArray offers = new JSONArray();
        boolean skip = false;
        int resultLength = predictResult.getJSONArray("final_result").length();
        int k = 0;
        for (int j = 0; j < resultLength; j++) {
            JSONObject work = new JSONObject();
            if (explore == 1) {
                int rand = MathRandomizer.getRandomIntBetweenRange(0d, resultLength - 1);
                work = predictResult.getJSONArray("final_result").getJSONObject(rand);
            } else {
                work = predictResult.getJSONArray("final_result").getJSONObject(j);
            }
            JSONObject offerMatrixWork = work.getJSONObject("offer_matrix");
            String oFam = offerMatrixWork.getString("offerid");
            // An offer is skipped when an already kept offer has the same offerid, compared
            // ignoring case.
            for (int x = 0; x < offers.length(); x++) {
                if (oFam.equalsIgnoreCase(offers.getJSONObject(x).getJSONObject("offer_matrix").getString("offerid"))) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                // When an offer budget is configured, an entry without a numeric spend_limit is
                // treated as -1. Entries with a positive limit or exactly -1 are kept.
                if ((settings.getPredictorOfferBudget() != null)) {
                    if (work.optDouble("spend_limit", -1) > 0 | work.optDouble("spend_limit", -1) == -1) {
                        offers.put(k, setValuesFinal(work, k + 1));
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
            // Reset for each candidate, so one duplicate does not block later offers.
            skip = false;
        }

        return offers;
    }

    /**
     * rank is 1-based: the first kept offer gets rank 1 from k + 1.
     */
    private static JSONObject setValuesFinal(JSONObject work, int rank) {
        JSONObject offer = new JSONObject();
        offer.put("rank", rank);
        offer.put("result", setValues(work));
        offer.put("offer_matrix", work.getJSONObject("offer_matrix"));
        return offer;
    }

    /**
     * Copies the four score fields that getPostPredict sets on each selected offer. get throws if
     * any of them is absent.
     */
    private static JSONObject setValues(JSONObject single) {
        JSONObject singleResult = new JSONObject();
        singleResult.put("score", single.get("score"));
        singleResult.put("final_score", single.get("final_score"));
        singleResult.put("offer_value", single.get("offer_value"));
        singleResult.put("offerid", single.get("offerid"));
        return singleResult;
    }

    /**
     * Changes the given params in place, adding an empty in_params when none exists, and returns
     * the same object.
     */
    private static JSONObject validateInParams(JSONObject params){
        //build generic in_params
        JSONObject work = new JSONObject();
        if(params.has("in_params")){
            work = params.getJSONObject("in_params");
        }
        params.put("in_params", work);
        return params;
    }
    /**
     * Requires featuresObj to be present. It fills "p" for payment_method_code and "BASIC" for
     * curr_dvc_clssfctn_lvl1_cd when they are absent, logging each default, and returns the inner
     * object after changing it in place.
     */
    public static JSONObject validateFeatures(JSONObject predictModelMojoResult){
        JSONObject featuresObj = predictModelMojoResult.getJSONObject("featuresObj");
        if(!featuresObj.has("payment_method_code")){
            featuresObj.put("payment_method_code", "p");
            LOGGER.error("PostScore:offerRecommender:validateFeatures:E001-1:  - Feature Store does not contain key fields: payment_method_code");
        }
        if(!featuresObj.has("curr_dvc_clssfctn_lvl1_cd")){
            featuresObj.put("curr_dvc_clssfctn_lvl1_cd", "BASIC");
            LOGGER.error("PostScore:offerRecommender:validateFeatures:E001-2:  - Feature Store does not contain key fields: curr_dvc_clssfctn_lvl1_cd");
        }
        return featuresObj;
    }
    /**
     * Returns true only when the offer has an offerid. Other fields are not checked.
     */
    public static boolean validateOffers(JSONObject singleOffer){

        boolean validate = true;
        //Check for critical fields. An offer without them is invalid
        if(!singleOffer.has("offerid")){
            LOGGER.error("Critical fields not present in offerMatrix: offerid");
            validate = false;
        }
        return validate;
    }
}
