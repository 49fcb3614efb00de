/*
 * Checks the runtime ontology routes under /ontology/runtime on a full Spring Boot server at a
 * random port: concept lookup and search, the closed-loop recipe, validation of invoke and
 * response bodies, and the turtle downloads. MongoTestServer is started once before the tests. The
 * get helper checks the status before it parses the body, and post hands back the raw response so
 * refused requests can be inspected.
 */
package com.jalvelio.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.MongoTestServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class RuntimeOntologyControllerTest {

	@Autowired
	private TestRestTemplate rest;

	@BeforeAll
	static void startMongo() {
		MongoTestServer.start();
	}

	/**
	 * Puts /ontology/runtime in front of every path and asserts the expected status before
	 * parsing, so a wrong status fails with a clear message; error answers such as the 404 for an
	 * unknown concept must also be JSON objects for the parse to succeed.
	 */
	private JSONObject get(String path, int status) {
		ResponseEntity<String> response = rest.getForEntity("/ontology/runtime" + path, String.class);
		assertEquals(status, response.getStatusCode().value());
		return new JSONObject(response.getBody());
	}

	/**
	 * Sends the body as application/json and returns the whole ResponseEntity unparsed, so a
	 * caller can check both a 400 status and the error list in its body.
	 */
	private ResponseEntity<String> post(String path, String body) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		return rest.postForEntity("/ontology/runtime" + path, new HttpEntity<>(body, headers), String.class);
	}

	@Test
	void servesConceptsParsedFromRuntimeTtl() {
		// Fourteen concepts are expected in total, so adding or removing a class in the runtime
		// ontology changes this number.
		assertEquals(14, get("", 200).getInt("conceptCount"));

		JSONObject contactLog = get("/concepts/ContactLog", 200);
		assertEquals("Contact Log", contactLog.getString("prefLabel"));
		assertTrue(contactLog.getString("definition").contains("uuid"));
		// the concept's IRI is in the namespace of runtime.ttl, which the overview names
		assertEquals(get("", 200).getString("namespace") + "ContactLog", contactLog.getString("iri"));
		// The mcpTools array is compared as exact JSON text, so the order of the three tool names
		// matters as well as the names themselves.
		assertEquals("[\"listCampaigns\",\"campaignGet\",\"campaignCreate\"]",
				get("/concepts/CampaignContext", 200).getJSONArray("mcpTools").toString());
		assertEquals("Concept not found: Nothing", get("/concepts/Nothing", 404).getString("error"));

		// The query plugin. matches three concepts, and the check on the first entry relies on the
		// order in which the endpoint returns them.
		JSONArray plugins = get("/concepts?q=plugin.", 200).getJSONArray("concepts");
		assertEquals(3, plugins.length());
		assertEquals("PrePredictPlugin", plugins.getJSONObject(0).getString("localName"));

		JSONObject recipe = get("/recipes/closed-loop", 200);
		assertEquals(5, recipe.getJSONArray("steps").length());
		assertEquals("invoke", recipe.getJSONArray("sequence").getString(2));
	}

	@Test
	void validatesInvokeAndResponseRequests() {
		ResponseEntity<String> valid = post("/validate/invoke",
				"{\"campaign\":\"demo\",\"customer\":\"1001\",\"channel\":\"app\",\"numberoffers\":3,\"params\":\"{}\"}");
		assertEquals(200, valid.getStatusCode().value());
		assertTrue(new JSONObject(valid.getBody()).getBoolean("valid"));

		// This body lacks customer and sends params as an object; both errors come back together
		// in one array, in this order, so validation collects every problem instead of stopping at
		// the first.
		ResponseEntity<String> refused = post("/validate/invoke",
				"{\"campaign\":\"demo\",\"channel\":\"app\",\"params\":{}}");
		assertEquals(400, refused.getStatusCode().value());
		JSONObject result = new JSONObject(refused.getBody());
		assertFalse(result.getBoolean("valid"));
		assertEquals("InvocationRequest", result.getString("ontologyClass"));
		assertEquals("[\"customer is required\",\"params must be a JSON string, not an object or array\"]",
				result.getJSONArray("errors").toString());

		assertEquals(200, post("/validate/response",
				"{\"uuid\":\"u-1\",\"channel_name\":\"app\",\"offers_accepted\":[{\"offer_name\":\"offer_a\"}]}")
				.getStatusCode().value());
		// Here the only offer key holds a single space, and the request is refused, so a blank
		// value does not satisfy the rule that one of the three offer keys is present.
		ResponseEntity<String> noOffer = post("/validate/response",
				"{\"uuid\":\"u-1\",\"channel_name\":\"app\",\"offers_accepted\":[{\"offer\":\" \"}]}");
		assertEquals(400, noOffer.getStatusCode().value());
		assertEquals("offers_accepted[0] requires offer_name (preferred), offer, or offer_treatment_code",
				new JSONObject(noOffer.getBody()).getJSONArray("errors").getString(0));
	}

	@Test
	void downloadsEachTurtleFile() {
		String[][] files = { { "runtime.ttl", ":ResponseLog a owl:Class" },
				{ "runtime-shapes.ttl", "sh:targetClass :InvocationRequest" },
				{ "runtime-examples.ttl", "a :OfferMatrixEntry" } };
		for (String[] file : files) {
			ResponseEntity<String> response = rest.getForEntity("/ontology/runtime/downloads/" + file[0], String.class);
			assertEquals(200, response.getStatusCode().value());
			// A content type may carry parameters such as a charset, so only the part before the
			// first semicolon is compared.
			assertEquals("text/turtle", response.getHeaders().getContentType().toString().split(";")[0]);
			assertTrue(response.getBody().contains(file[1]), file[0]);
		}
	}
}
