package com.jalvelio.worker.generative;

import com.jalvelio.utils.EnvironmentalVariables;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks a chat completion endpoint for offer scores. The recommender document, under "params", holds
 * in its "randomisation" the "prompt" and the "prompt_parameters": "url" of the endpoint and the
 * request fields (model, temperature, ...). A GENERATIVE_API_KEY environment variable is sent as bearer
 * token.
 */
public class ModelWorker {

	private static final Logger LOGGER = LogManager.getLogger(ModelWorker.class.getName());
	private final HttpClient client = HttpClient.newHttpClient();

	/*
	 * --parm: params: interactions, variables and params (recommender document)
	 * ---returns the endpoint's reply, or ErrorMessage
	 */
	public JSONObject getInference(JSONObject params) {
		try {
			// A missing params, randomisation, prompt_parameters or prompt throws, and comes back
			// as the E001 ErrorMessage.
			JSONObject docParams = params.getJSONObject("params").getJSONObject("randomisation");
			// A copy, so that removing url below leaves the recommender document unchanged.
			JSONObject request = new JSONObject(docParams.getJSONObject("prompt_parameters").toString());
			// url is taken out so it is not sent as a request field. Every other prompt_parameters
			// key goes into the body as it is. A missing url fails at URI.create and gives E001.
			String url = (String) request.remove("url");
			String content = docParams.getString("prompt")
					+ "\nInteractions: " + params.getString("interactions")
					+ "\nVariables: " + params.getJSONArray("variables");
			// Any "messages" in prompt_parameters is replaced by this single user message.
			request.put("messages", new JSONArray().put(new JSONObject().put("role", "user").put("content", content)));

			HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(request.toString()));
			String key = EnvironmentalVariables.getEnv("GENERATIVE_API_KEY");
			// Without the variable, the request goes out with no Authorization header.
			if (key != null)
				builder.header("Authorization", "Bearer " + key);
			HttpResponse<String> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
			// Only 200 is accepted. Any other status, even another 2xx, returns the status and
			// body as ErrorMessage without logging.
			if (response.statusCode() != 200)
				return new JSONObject().put("ErrorMessage", "ModelWorker:getInference:E002: status " + response.statusCode() + " " + response.body());
			// A reply that is not a JSON object throws and gives E001.
			return new JSONObject(response.body());
		} catch (Exception e) {
			LOGGER.error("ModelWorker:getInference:E001: " + e);
			return new JSONObject().put("ErrorMessage", "ModelWorker:getInference:E001: " + e);
		}
	}
}
