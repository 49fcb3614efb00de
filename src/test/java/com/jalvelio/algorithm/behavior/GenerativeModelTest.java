/*
 * Runs GenerativeModel.score against a chat completion endpoint served by an in-process
 * HttpServer, which records each request body and replies with offer scores inside a fenced json
 * block. One test checks the parsed scores and the request built from the prompt parameters; the
 * other points at an unmapped path to see the HTTP error come back as ErrorMessage.
 */
package com.jalvelio.algorithm.behavior;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Scores offers through the model worker against a chat completion endpoint on localhost.
 */
class GenerativeModelTest {

	static HttpServer server;
	static JSONObject lastRequest;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 takes a free port; docParams reads the real one back from the server address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/v1/chat/completions", exchange -> {
			lastRequest = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The scores sit in a markdown-fenced array, one object per offer, so the reply text
			// has to be unwrapped before A gets 0.7 and B gets 0.2.
			String content = "```json\n[{\"offer\":\"A\",\"A\":0.7},\n{\"offer\":\"B\",\"B\":0.2}]\n```";
			byte[] body = new JSONObject().put("choices", new JSONArray().put(new JSONObject()
					.put("message", new JSONObject().put("role", "assistant").put("content", content)))).toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	static JSONObject docParams(String path) {
		return new JSONObject().put("randomisation", new JSONObject().put("prompt", "Score the offers for this customer.").put("prompt_parameters",
				new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + path).put("model", "m1").put("temperature", 0)));
	}

	@Test
	void scoresOffersFromTheReply() {
		JSONObject params = new JSONObject().put("featuresObj", new JSONObject().put("age", 31).put("city", "Paris"));
		JSONObject result = new GenerativeModel().score(new JSONArray().put(new JSONObject().put("offer", "A")),
				new String[] { "age", "income" }, docParams("/v1/chat/completions"), params);

		assertEquals(0.7, result.getDouble("A"));
		assertEquals(0.2, result.getDouble("B"));
		assertEquals("m1", lastRequest.getString("model"));
		assertEquals(0, lastRequest.getInt("temperature"));
		String content = lastRequest.getJSONArray("messages").getJSONObject(0).getString("content");
		assertTrue(content.startsWith("Score the offers for this customer."), content);
		// Of the names age and income only age has a value in featuresObj, and city is not named,
		// so the variables are expected as [{"age":31}].
		assertTrue(content.contains("[{\"offer\":\"A\"}]") && content.contains("[{\"age\":31}]"), content);
	}

	@Test
	void endpointErrorComesBackAsErrorMessage() {
		// No context is mapped at /missing, so the server answers 404.
		JSONObject result = new GenerativeModel().score(new JSONArray(), new String[0], docParams("/missing"), new JSONObject());
		assertTrue(result.getString("ErrorMessage").contains("status 404"), result.toString());
	}
}
