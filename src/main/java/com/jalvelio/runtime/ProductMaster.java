/*
 * Routes prediction, response, learning, batch and campaign-management requests for the HTTP
 * endpoints and the other callers of its public methods. Loaded campaigns live in the inherited
 * activeContexts map. getOfferRecommendations sends a request to a loaded campaign's
 * CampaignAwarePredictor, else to the legacy EcosystemMaster, else returns an error. Responses go
 * through EcosystemResponse with one runtime per loaded campaign that has logging and response
 * collections. Create, delete and refresh close contexts before reloading them or deleting their
 * files. Most failures come back as an {"ErrorMessage": ...} JSON object instead of an exception.
 */
package com.jalvelio.runtime;

import com.jalvelio.EcosystemBatch;
import com.jalvelio.EcosystemMaster;
import com.jalvelio.EcosystemResponse;
import com.jalvelio.data.mongodb.MongoDBWorkerRuntime;
import com.jalvelio.runtime.debug.InvocationDebug;
import com.jalvelio.utils.GenerateUUID;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.GlobalSettingsUpdate;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.annotation.security.RolesAllowed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Prediction, response, learning and batch entry point, shared by the MCP tools and resources.
 * Campaigns are the ecosystem-{id}.properties files beside ecosystem.properties; the predictor.name
 * of ecosystem.properties itself is served as the legacy campaign. Also the HTTP API of these:
 * /invocations, /response, /offerRecommendations and /refresh.
 */
@CrossOrigin(origins = "*")
@RolesAllowed({"ADMIN", "USER"})
@RestController
@Tag(name = "Runtime: Predictions", description = "Score customers, record responses and reload campaigns.")
@EnableScheduling
public class ProductMaster extends ProductMasterSuper {
    private static final Logger LOGGER = LogManager.getLogger(ProductMaster.class.getName());

    // Built over the inherited activeContexts map.
    private final MultiCampaignScheduler multiCampaignScheduler = new MultiCampaignScheduler(activeContexts);
    private EcosystemMaster ecosystemMaster;
    private EcosystemResponse ecosystemResponse;

    // super() runs first because loadDefault uses the inherited clients and settings. Persisted
    // campaigns load only after the legacy parts are set up.
    public ProductMaster() {
        super();
        loadDefault();
        loadPersistedCampaigns();
    }

    /**
     * Learning for every loaded campaign, every monitoring.delay seconds.
     */
    @Bean
    public MultiCampaignScheduler multiCampaignScheduler() {
        return multiCampaignScheduler;
    }

    // Each part fails on its own and is then null. getOfferRecommendations and processResponse
    // check for null before they use it.
    private void loadDefault() {
        try {
            ecosystemMaster = new EcosystemMaster(mongoClientAsync, mongoClient, settingsConnection, settings);
        } catch (Exception e) {
            ecosystemMaster = null;
            LOGGER.error("ProductMaster:loadDefault:E001: Legacy predictor not set up: " + e);
        }
        try {
            ecosystemResponse = new EcosystemResponse(mongoClientAsync, mongoClient, settingsConnection, settings, basicProducerKerberos);
        } catch (Exception e) {
            ecosystemResponse = null;
            LOGGER.error("ProductMaster:loadDefault:E002: Response store not set up: " + e);
        }
    }

    private void loadPersistedCampaigns() {
        // Each id is passed to getCampaignContext only for its loading; the returned context is
        // not used.
        for (String campaignId : new GlobalSettingsUpdate().listPersistedCampaigns()) {
            getCampaignContext(campaignId);
        }
    }

    /**
     * Invoke body: campaign, customer and channel (required), subcampaign, numberoffers, userid,
     * params (JSON text of in_params) and debug.
     */
    public String invoke(Map<String, String> headers, String body) {
        JSONObject result;
        try {
            JSONObject inpObj = new JSONObject(body);
            // Debug capture is switched on only when the body's debug value passes
            // InvocationDebug.isTruthy.
            if (InvocationDebug.isTruthy(inpObj.opt("debug"))) {
                InvocationDebug.enable();
            }
            // Reports only the first gap, in the order campaign, customer, channel. A body without
            // customer and channel reports 'customer'. optString gives "" for an absent field, so
            // an empty value also counts as missing.
            String missing = null;
            for (String field : new String[]{"campaign", "customer", "channel"}) {
                if (missing == null && inpObj.optString(field).isEmpty()) {
                    missing = field;
                }
            }
            if (missing != null) {
                LOGGER.error("ProductMaster:invoke:E001: Parameter error, no '" + missing + "' provided: " + body);
                result = error("ProductMaster:invoke:E001: Parameter error, no '" + missing + "' provided.");
            } else {
                // params is JSON text; an empty string is read as "{}" both for the snapshot and
                // in getOfferRecommendations.
                String params = inpObj.optString("params", "{}");
                InvocationDebug.setCampaignId(inpObj.getString("campaign"));
                InvocationDebug.snapshotRequest(inpObj, new JSONObject(params.isEmpty() ? "{}" : params));
                // Defaults: subcampaign "none", numberoffers 1, userid "ecosystem". The returned
                // text is parsed back into an object so that debug data can be attached.
                result = new JSONObject(getOfferRecommendations(headers, inpObj.getString("campaign"), inpObj.optString("subcampaign", "none"),
                        inpObj.getString("customer"), inpObj.getString("channel"), inpObj.optInt("numberoffers", 1),
                        inpObj.optString("userid", "ecosystem"), params));
            }
            // Attached on success and on a parameter error, but not when an exception is thrown.
            InvocationDebug.attach(result);
        } catch (Exception e) {
            LOGGER.error("ProductMaster:invoke:E000: Request not readable: " + e);
            result = error("ProductMaster:invoke:E000: Request not readable: " + e.getMessage());
        } finally {
            // clear is in finally, so it follows every request, including one whose body could not
            // be parsed.
            InvocationDebug.clear();
        }
        return result.toString();
    }

    /**
     * Scores the customer for the campaign and logs the contact; the result or ErrorMessage as JSON
     * text.
     */
    public String getOfferRecommendations(Map<String, String> headers, String campaign, String subcampaign,
            String customer, String channel, int numberoffers, String userid, String params) {
        JSONObject paramsObj = new JSONObject();
        // The uuid identifies this contact, and processResponse later matches a response to it.
        // The result count sits in params as resultcount and in api_params as numberoffers.
        paramsObj.put("uuid", GenerateUUID.generateUUID());
        paramsObj.put("campaign", campaign);
        paramsObj.put("customer", customer);
        paramsObj.put("userid", userid);
        paramsObj.put("resultcount", numberoffers);
        JSONObject apiParams = new JSONObject();
        apiParams.put("campaign", campaign);
        apiParams.put("subcampaign", subcampaign);
        apiParams.put("customer", customer);
        apiParams.put("channel", channel);
        apiParams.put("numberoffers", numberoffers);
        apiParams.put("userid", userid);
        paramsObj.put("api_params", apiParams);
        try {
            // Invalid params text throws here and ends in the E003 error.
            paramsObj.put("in_params", new JSONObject(params == null || params.isEmpty() ? "{}" : params));
            // The post-score plugins read the request's payment method from api_params
            apiParams.put("api_payment_method", paramsObj.getJSONObject("in_params").opt("api_payment_method"));
            JSONObject result;
            // Loaded or loadable campaigns come before the legacy one. If the campaign is known
            // but will not load, the result is E002, not a fallback.
            if (campaignContextExists(campaign)) {
                CampaignContext context = getCampaignContext(campaign);
                if (context == null) {
                    return error("ProductMaster:getOfferRecommendations:E002: Campaign could not be loaded: " + campaign).toString();
                }
                // Contacts are logged under the predictor.name that the campaign's learning reads
                paramsObj.put("name", context.getSettings().getCampaign());
                // The exploration epsilon comes from the campaign's own settings; on the legacy
                // path it comes from ecosystem.properties.
                paramsObj.put("mab", new JSONObject().put("epsilon", context.getSettings().getEpsilon()));
                result = new CampaignAwarePredictor(context, context.getMongoClient()).getPredictionResult(paramsObj);
            } else if (ecosystemMaster != null && isLegacyCampaign(campaign)) {
                paramsObj.put("name", campaign);
                paramsObj.put("mab", new JSONObject().put("epsilon", settings.getEpsilon()));
                result = ecosystemMaster.getPredictionResult(mongoClient, paramsObj);
            } else {
                LOGGER.error("ProductMaster:getOfferRecommendations:E001: Campaign not found: " + campaign);
                return error("ProductMaster:getOfferRecommendations:E001: Campaign not found: " + campaign).toString();
            }
            return result.toString();
        } catch (Exception e) {
            // The uuid is included so that the failure can be matched to the contact's log lines.
            LOGGER.error("ProductMaster:getOfferRecommendations:E003: " + paramsObj.getString("uuid") + " Prediction failed: " + e);
            return error("ProductMaster:getOfferRecommendations:E003: " + paramsObj.getString("uuid") + " Prediction failed: " + e.getMessage()).toString();
        }
    }

    /**
     * Records the response (uuid of the contact, offers_accepted, channel_name) against the logged
     * contact, in the response collection of the loaded campaign whose logging collection holds it,
     * else in that of ecosystem.properties.
     */
    public String processResponse(Map<String, String> headers, String body) {
        // Without the default response store every response is refused, even for campaigns that
        // have their own collections.
        if (ecosystemResponse == null) {
            return error("ProductMaster:processResponse:E001: Response store not set up, check ecosystem.properties.").toString();
        }
        List<MongoDBWorkerRuntime> campaignRuntimes = new ArrayList<>();
        // A loaded campaign is skipped when it lacks either collection.
        for (CampaignContext context : activeContexts.values()) {
            if (context.getLoggingCollection() != null && context.getResponseCollection() != null) {
                campaignRuntimes.add(new MongoDBWorkerRuntime(context.getLoggingCollection(), context.getResponseCollection()));
            }
        }
        return EcosystemResponse.putResponse(body, campaignRuntimes);
    }

    /**
     * With {"campaign": id} runs the learning of that campaign's dynamic recommenders and waits for
     * it; without a campaign, or with the legacy one, runs the legacy learning of ecosystem.properties.
     */
    public String triggerLearning(Map<String, String> headers, String body) {
        JSONObject result;
        try {
            String campaign = body == null ? "" : new JSONObject(body).optString("campaign", "");
            // && binds tighter than ||. The legacy learning runs when no campaign is given, or
            // when the campaign is not loaded and is legacy. For example, an unknown, non-legacy
            // id goes to the else branch, and E001 if it cannot be loaded.
            if (campaign.isEmpty() || !campaignContextExists(campaign) && isLegacyCampaign(campaign)) {
                new RollingMaster().process();
                result = new JSONObject().put("message", "Learning completed for: " + settings.getCampaign());
            } else {
                CampaignContext context = getCampaignContext(campaign);
                if (context == null) {
                    return error("ProductMaster:triggerLearning:E001: Campaign not found: " + campaign).toString();
                }
                // A one-campaign scheduler runs this learning and is shut down straight after. Its
                // statistics under campaigns.<id> become the answer.
                MultiCampaignScheduler learning = new MultiCampaignScheduler(new ConcurrentHashMap<>(Map.of(campaign, context)));
                learning.scheduleMultiCampaignLearning();
                learning.shutdown();
                result = learning.getLearningStats().getJSONObject("campaigns").optJSONObject(campaign);
                result.put("campaign", campaign);
            }
        } catch (Exception e) {
            LOGGER.error("ProductMaster:triggerLearning:E002: Learning failed: " + e);
            result = error("ProductMaster:triggerLearning:E002: Learning failed: " + e);
        }
        return result.toString();
    }

    /**
     * Batch scoring of the customers of a MongoDB collection (batch_settings, contextual_variables).
     */
    public String processBatch(Map<String, String> headers, String body) {
        try {
            // A new EcosystemBatch is made for each call. The legacy master and response store
            // passed to it may be null.
            return new EcosystemBatch(this, settings, settingsConnection, ecosystemMaster, ecosystemResponse).processBatch(new JSONObject(body)).toString();
        } catch (Exception e) {
            LOGGER.error("ProductMaster:processBatch:E001: Batch failed: " + e);
            return error("ProductMaster:processBatch:E001: Batch failed: " + e.getMessage()).toString();
        }
    }

    /**
     * Loaded campaigns with their status, persisted ones not loaded, and the legacy campaign of
     * ecosystem.properties; each once, by the file name its id is stored under.
     */
    public JSONObject listCampaigns() {
        GlobalSettingsUpdate gS = new GlobalSettingsUpdate();
        // The TreeMap is keyed by the sanitised id, so each campaign appears once, in key order. A
        // loaded id replaces the persisted entry with the same key. The value is the id used to
        // look up activeContexts.
        Map<String, String> campaignIds = new TreeMap<>();
        for (String campaignId : gS.listPersistedCampaigns()) {
            campaignIds.put(campaignId, campaignId);
        }
        for (String campaignId : activeContexts.keySet()) {
            campaignIds.put(gS.sanitizeCampaignId(campaignId), campaignId);
        }
        JSONArray campaigns = new JSONArray();
        // The legacy campaign is listed first, and only when no persisted or loaded campaign has
        // the same sanitised id.
        if (settings != null && !campaignIds.containsKey(gS.sanitizeCampaignId(settings.getCampaign()))) {
            campaigns.put(new JSONObject().put("campaign_id", settings.getCampaign()).put("status", "legacy"));
        }
        for (String campaignId : campaignIds.values()) {
            CampaignContext context = activeContexts.get(campaignId);
            campaigns.put(context != null ? context.getStatus() : new JSONObject().put("campaign_id", campaignId).put("status", "persisted"));
        }
        JSONObject result = new JSONObject();
        result.put("campaigns", campaigns);
        result.put("total", campaigns.length());
        return result;
    }

    /**
     * Writes ecosystem-{id}.properties and (re)loads the campaign from it.
     */
    public JSONObject createCampaign(String campaignId, String propertiesContent) {
        // If writing fails, the running campaign is left loaded.
        if (!new GlobalSettingsUpdate().updateCampaignProperties(campaignId, propertiesContent)) {
            return error("ProductMaster:createCampaign:E001: Properties not written for campaign: " + campaignId);
        }
        // The campaign is closed before getCampaignContext, which then loads it from the newly
        // written properties.
        closeCampaign(campaignId);
        CampaignContext context = getCampaignContext(campaignId);
        return context != null ? context.getStatus() : error("ProductMaster:createCampaign:E002: Campaign could not be loaded: " + campaignId);
    }

    /**
     * Unloads the campaign and deletes its properties and JSON files.
     */
    public boolean deleteCampaign(String campaignId) {
        // The campaign is unloaded and the scheduler is told before the files are deleted. The
        // result reports only the deletion.
        closeCampaign(campaignId);
        multiCampaignScheduler.campaignDeleted(campaignId);
        return new GlobalSettingsUpdate().deleteCampaignFiles(campaignId);
    }

    /**
     * Reloads ecosystem.properties and every campaign from its files.
     */
    public void refresh() {
        LOGGER.info("ProductMaster:refresh:I001: Reloading settings and campaigns");
        // Every campaign is closed before the settings reload, so that contexts load again from
        // their files.
        for (String campaignId : activeContexts.keySet()) {
            closeCampaign(campaignId);
        }
        try {
            // On failure the previous settings stay in place, and loadDefault still rebuilds from
            // them.
            settings = new GlobalSettings();
        } catch (Exception e) {
            LOGGER.error("ProductMaster:refresh:E001: Default settings not reloaded: " + e.getMessage());
        }
        loadDefault();
        loadPersistedCampaigns();
    }

    @Operation(summary = "Score the customer of the invoke body and log the contact")
    @RequestMapping(value = "/invocations", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public String invocations(@RequestHeader Map<String, String> headers, @RequestBody String body) {
        LOGGER.info("/invocations");
        return invoke(headers, body);
    }

    @Operation(summary = "Record the response (uuid, offers_accepted, channel_name) against the logged contact")
    @RequestMapping(value = "/response", method = RequestMethod.POST, produces = MediaType.APPLICATION_JSON_VALUE)
    public String response(@RequestHeader Map<String, String> headers, @RequestBody String body) {
        LOGGER.info("/response");
        return processResponse(headers, body);
    }

    @Operation(summary = "Score the customer for the campaign and log the contact")
    @RequestMapping(value = "/offerRecommendations", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public String offerRecommendations(@RequestHeader Map<String, String> headers, @RequestParam(name = "campaign") String campaign,
            @RequestParam(name = "subcampaign", defaultValue = "none") String subcampaign, @RequestParam(name = "customer") String customer,
            @RequestParam(name = "channel") String channel, @RequestParam(name = "numberoffers", defaultValue = "1") int numberoffers,
            @RequestParam(name = "userid", defaultValue = "ecosystem") String userid, @RequestParam(name = "params", defaultValue = "{}") String params) {
        LOGGER.info("/offerRecommendations " + campaign);
        return getOfferRecommendations(headers, campaign, subcampaign, customer, channel, numberoffers, userid, params);
    }

    // The document query parameter is handled exactly like a /response body.
    @Operation(summary = "Record a scoring result sent back as the response document")
    @RequestMapping(value = "/offerRecommendations", method = RequestMethod.PUT, produces = MediaType.APPLICATION_JSON_VALUE)
    public String offerRecommendationsResponse(@RequestHeader Map<String, String> headers, @RequestParam(name = "document") String document) {
        LOGGER.info("/offerRecommendations document");
        return processResponse(headers, document);
    }

    @Operation(summary = "Reload ecosystem.properties and every campaign from its files")
    @RequestMapping(value = "/refresh", method = RequestMethod.GET, produces = MediaType.APPLICATION_JSON_VALUE)
    public String refreshCampaigns(@RequestHeader Map<String, String> headers) {
        LOGGER.info("/refresh");
        // The answer is the campaign list as it stands after the reload.
        refresh();
        return listCampaigns().toString();
    }

    private void closeCampaign(String campaignId) {
        // The campaign is removed from activeContexts and then closed; an id that is not loaded
        // changes nothing.
        CampaignContext context = activeContexts.remove(campaignId);
        if (context != null) {
            context.close();
        }
    }

    // The HTTP endpoints and the other public methods report errors in this single-key shape.
    private static JSONObject error(String message) {
        return new JSONObject().put("ErrorMessage", message);
    }

}
