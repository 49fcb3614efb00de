/*
 * Exercises the REST helpers, the configured API sources and the API model clients against one
 * local HTTP server started once for the class. The server echoes the request method, path and
 * parsed body together with a fixed predictions array and one customer data row. Each assertion
 * can therefore check the request a caller built by reading it back from the answer. Both tests
 * share the server and its base URL, which are set before any test runs and stopped after all of
 * them.
 */
package com.jalvelio.worker.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.data.rest.RestWorker;
import com.jalvelio.plugin.lib.ExternalRuntimeSync;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.worker.rest.RestAccess;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApiSourcesTest {

	/**
	 * Shared by both tests. It is created in startServer and stopped in stopServer.
	 */
	static HttpServer server;
	/**
	 * Scheme, host and the port the system picked, with no trailing slash. Tests append paths to
	 * it.
	 */
	static String base;

	/**
	 * /fail answers 500, /secure 401 without the basic credentials user:pw, /array a JSON array;
	 * anything else echoes the request with a prediction and a customer row.
	 */
	@BeforeAll
	static void startServer() throws IOException {
		// Port 0 asks the system for a free port, so the real port is read back only after start.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			int status = 200;
			// The echo is built before the status is chosen, so the 500 and 401 answers carry it
			// too. A request body that is neither empty nor a JSON object makes new JSONObject
			// throw before any response is sent.
			String answer = new JSONObject().put("method", exchange.getRequestMethod()).put("path", path)
					.put("body", body.isEmpty() ? JSONObject.NULL : new JSONObject(body))
					.put("predictions", new JSONArray().put(new JSONArray().put(0.5).put(1.5)))
					.put("data", new JSONArray().put(new JSONObject().put("customer", "c1").put("age", 42).put("segment", "gold")))
					.toString();
			// Only an Authorization header equal to this exact fixed value passes /secure. A
			// missing or different header gets 401, while /fail always gets 500.
			if (path.equals("/fail") || (path.equals("/secure") && !"Basic dXNlcjpwdw==".equals(auth))) {
				status = path.equals("/fail") ? 500 : 401;
			} else if (path.equals("/array")) {
				// A top-level JSON array instead of an object. The test expects selectRest to
				// expose it under a data key.
				answer = "[{\"offer\":\"a\"},{\"offer\":\"b\"}]";
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// The length is the byte count, not the character count, so non-ASCII text would still
			// be framed correctly.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@Test
	void restCallsFetchAndParse() throws Exception {
		// Credentials travel as -u and -p prefixes of the call string. The same URL without them
		// gets 401, and getRestGeneric then gives null.
		assertEquals("/secure", RestAccess.getRestGeneric("-u user -p pw " + base + "/secure").getString("path"));
		assertNull(RestAccess.getRestGeneric(base + "/secure"));
		assertEquals("b", RestWorker.selectRest(base + "/array").getJSONArray("data").getJSONObject(1).getString("offer"));
		// The POST: prefix sets the method and the text after :PARAM: becomes the JSON body, which
		// the server echoes under body.
		JSONObject posted = RestAccess.getRestGeneric("POST:" + base + "/score/invocations :PARAM:{\"customer\":\"c1\"}");
		assertEquals("POST", posted.getString("method"));
		assertEquals("c1", posted.getJSONObject("body").getString("customer"));

		JSONObject params = new JSONObject().put("api_params", new JSONObject().put("campaign", "c").put("customer", "c1").put("resultcount", 3))
				.put("in_params", new JSONObject().put("x", 1));
		// The echoed body shows how the call is assembled: in_params arrives nested as params, the
		// campaign from api_params sits at the top level, and numberoffers comes from the second
		// argument.
		JSONObject request = ExternalRuntimeSync.callExternalRuntimeSync(params, new JSONObject().put("numberoffers", 1), base).getJSONObject("body");
		assertEquals(1, request.getInt("numberoffers"));
		assertEquals(1, request.getJSONObject("params").getInt("x"));
		assertEquals("c", request.getString("campaign"));
	}

	@Test
	void apiSourcesAndModelsMapTheAnswer() throws Exception {
		// Two sources are given. crm is a GET whose URL holds the {lookup.value} placeholder and
		// whose result maps names to JSON paths. model is a POST whose result is a single path.
		GlobalSettings settings = new GlobalSettings("predictor.api.sources=[{\"id\":\"crm\",\"url\":\"" + base
				+ "/customers/{lookup.value}\",\"result\":{\"path\":\"$.path\",\"age\":\"$.data.0.age\"}},"
				+ "{\"id\":\"model\",\"method\":\"POST\",\"url\":\"" + base + "/model\",\"result\":\"$.body.instances\"}]", true);
		GenericApiCaller caller = new GenericApiCaller();
		JSONObject context = new JSONObject().put("lookup", new JSONObject().put("key", "customer").put("value", "c1"));
		// The context's lookup.value c1 fills the placeholder, giving path /customers/c1. The path
		// $.data.0.age takes age 42 from the first data row, using a number as an array index.
		JSONObject row = caller.callAndMapArray(GenericApiSource.find(settings, "crm"), context).getJSONObject(0);
		assertEquals("/customers/c1", row.getString("path"));
		assertEquals(42, row.getInt("age"));
		// For column age, the single row maps to input ["age"] and value [42].
		JSONObject columns = caller.callAndMapColumnData(GenericApiSource.implicit("rows", "lookup", base + "/x", new JSONObject().put("result", "$.data")), context, "age").getJSONArray("data").getJSONObject(0);
		assertEquals(new JSONArray().put("age").toString(), columns.getJSONArray("input").toString());
		assertEquals(42, columns.getJSONArray("value").getInt(0));
		// A 500 answer yields an empty array rather than an exception.
		assertTrue(caller.callAndMapArray(GenericApiSource.implicit("down", "lookup", base + "/fail", new JSONObject()), context).isEmpty());
		assertNull(GenericApiSource.find(settings, "unknown"));

		JSONArray input = new JSONArray().put("age");
		JSONArray value = new JSONArray().put(42);
		// The embedding is the first row of predictions, 0.5 and 1.5, as floats.
		ApiModelClient mlflow = ApiModelClient.fromEntry("api:mlflow:" + base, settings);
		assertArrayEquals(new float[]{0.5f, 1.5f}, mlflow.embed(input, value));
		// The model source posts instances built from the input names and values. These come back
		// echoed as {"age":42} under predictions.
		assertEquals(42, ApiModelClient.fromEntry("api-ref:model", settings).predict(input, value).getJSONArray("predictions").getJSONObject(0).getInt("age"));
		assertTrue(ApiModelClient.fromEntry("api:tfserving:" + base + ":m1", settings).describe().endsWith("/v1/models/m1:predict"));
		// base.substring(0, 4) leaves only the scheme name, so the entry has no usable URL and
		// gives null.
		assertNull(ApiModelClient.fromEntry("api:" + base.substring(0, 4), settings));
		assertNull(ApiModelClient.fromEntry("api-ref:missing", settings));
		assertNull(ApiModelClient.fromEntry("api:custom:" + base + "/fail", settings).embed(input, value));
	}
}
