/*
 * Builds a JSON payload from chosen config fields and posts it through RestAccess.getRestGeneric.
 * It returns the response, or an empty JSONObject after any exception.
 */
package com.jalvelio.utils.network;

import com.jalvelio.worker.rest.RestAccess;

import java.net.URLEncoder;

import org.json.JSONObject;

public class NetworkCall
{
	private JSONObject restResponse;

	public JSONObject getPulseResponder(JSONObject config)
	{
		final JSONObject payload = new JSONObject();
		try
		{
			// Each typed getter throws if its key is missing or holds the wrong type, which ends
			// in the catch. customer is read with get, so any JSON type passes through.
			payload.put("campaign", config.getString("campaign"));
			payload.put("subcampaign", config.getString("subcampaign"));
			payload.put("customer", config.get("customer"));
			payload.put("channel", config.getString("channel"));
			payload.put("numberoffers", config.getInt("numberoffers"));
			payload.put("userid", config.getString("userid"));
			// Send the inbound parameters as a URL-encoded string.
			payload.put("params", URLEncoder.encode(config.getJSONObject("params").toString()));

			return RestAccess.getRestGeneric("POST:" + config.getString("action") + "/invocations :PARAM:" + payload.toString());
		}
		catch(Exception e)
		{
			// A failure prints its stack trace and yields an empty object rather than propagating.
			e.printStackTrace();
			return new JSONObject();
		}
	}
}
