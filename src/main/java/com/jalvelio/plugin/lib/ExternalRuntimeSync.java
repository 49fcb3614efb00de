package com.jalvelio.plugin.lib;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.rest.RestAccess;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Calls the /invocations endpoint of another runtime with the request of this one.
 */
public class ExternalRuntimeSync {
    private static final Logger LOGGER = LogManager.getLogger(ExternalRuntimeSync.class.getName());

    /**
     * The request is the campaign, subcampaign, customer, channel, userid and resultcount (as
     * numberoffers) of params.api_params with params.in_params as params; overwrite_api replaces
     * any of these (its in_params replaces params). Returns the answer of the runtime at url.
     */
    public static JSONObject callExternalRuntimeSync(JSONObject params, JSONObject overwrite_api, String url) throws Exception {
        JSONObject api = params.optJSONObject("api_params", new JSONObject());
        JSONObject request = new JSONObject();
        // putOpt skips null values, so keys missing from api_params are left out of the request.
        for (String key : new String[]{"campaign", "subcampaign", "customer", "channel", "userid"}) {
            request.putOpt(key, api.opt(key));
        }
        // The remote runtime reads the count as numberoffers; for example, resultcount 3 becomes
        // numberoffers 3.
        request.putOpt("numberoffers", api.opt("resultcount"));
        request.putOpt("params", params.opt("in_params"));
        // Applied last, so each overwrite_api key wins over the value taken from params.
        for (String key : overwrite_api.keySet()) {
            request.put(key.equals("in_params") ? "params" : key, overwrite_api.get(key));
        }
        LOGGER.debug("ExternalRuntimeSync:callExternalRuntimeSync:D001: " + url + " " + request);
        // Sent with no extra headers.
        return RestAccess.toJSON(RestAccess.send("POST", url + "/invocations", new HashMap<String, String>(), request.toString(), null));
    }
}
