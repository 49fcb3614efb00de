package com.jalvelio.worker.rest;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP calls to REST services; an answer that is not 2xx counts as a failure.
 */
public class RestAccess {
	private static final Logger LOGGER = LogManager.getLogger(RestAccess.class.getName());
	/**
	 * Shared by every call without a proxy: 30 seconds to connect, and redirects followed except
	 * from HTTPS to HTTP.
	 */
	private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30))
			.followRedirects(HttpClient.Redirect.NORMAL).build();

	/**
	 * spec is "[-u user -p password ]url" for a GET (basic authentication when -u/-p are given) or
	 * "POST:url :PARAM:json" for a JSON POST. Returns the answer as JSON, an array answer under
	 * "data", or null when the call fails.
	 */
	public static JSONObject getRestGeneric(String spec) {
		try {
			String method = "GET";
			String body = null;
			Map<String, String> headers = new HashMap<String, String>();
			if (spec.startsWith("POST:")) {
				method = "POST";
				int param = spec.indexOf(" :PARAM:");
				body = param < 0 ? "" : spec.substring(param + " :PARAM:".length());
				spec = (param < 0 ? spec : spec.substring(0, param)).substring("POST:".length());
			}
			spec = spec.trim();
			if (spec.startsWith("-u ")) {
				// At most 5 parts: "-u", user, "-p", password, url. A user or password with
				// whitespace, or fewer parts, throws and gives null. parts[2] is not checked.
				String[] parts = spec.split("\\s+", 5);
				headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((parts[1] + ":" + parts[3]).getBytes(StandardCharsets.UTF_8)));
				spec = parts[4];
			}
			// Any failure (a bad spec, a status outside 2xx, an answer that is not JSON) is logged
			// and gives null.
			return toJSON(send(method, spec, headers, body, null));
		} catch (Exception e) {
			LOGGER.error("RestAccess:getRestGeneric:E001: " + e.getMessage());
			return null;
		}
	}

	public String sendGet(String url) throws IOException, InterruptedException {
		// Throws IOException on a status outside 2xx rather than returning the body.
		return send("GET", url, new HashMap<String, String>(), null, null);
	}

	/**
	 * GET through a proxy; the answer is returned under "result".
	 */
	public JSONObject sendGet(String url, String proxyHost, int proxyPort) throws IOException, InterruptedException {
		return new JSONObject().put("result", toJSON(send("GET", url, new HashMap<String, String>(), null, new InetSocketAddress(proxyHost, proxyPort))));
	}

	public static JSONObject toJSON(String body) {
		// A blank answer gives an empty object. body must not be null.
		if (body.trim().isEmpty()) {
			return new JSONObject();
		}
		if (body.trim().startsWith("[")) {
			// A top-level array cannot be a JSONObject, so it is wrapped under "data".
			return new JSONObject().put("data", new JSONArray(body));
		}
		return new JSONObject(body);
	}

	/**
	 * Sends a request (a JSON body when body is not null) and returns the answer body.
	 */
	public static String send(String method, String url, Map<String, String> headers, String body, InetSocketAddress proxy) throws IOException, InterruptedException {
		// A proxied call builds a new client each time, without the shared client's connect
		// timeout or redirect following.
		HttpClient http = proxy == null ? client : HttpClient.newBuilder().proxy(ProxySelector.of(proxy)).build();
		// 60 seconds for the whole request, on top of the connect timeout.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60));
		headers.forEach(request::header);
		if (body == null) {
			request.method(method, HttpRequest.BodyPublishers.noBody());
		} else {
			// Any non-null body, even "", is sent with a JSON content type.
			request.header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(body));
		}
		HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
		// Any status outside 200 to 299 throws with the status and URL. The answer body is
		// dropped.
		if (response.statusCode() / 100 != 2) {
			throw new IOException("HTTP " + response.statusCode() + " from " + url);
		}
		return response.body();
	}
}
