/*
 * Boots the whole application on a random port, with the MongoDB test server started first, and
 * checks that the runtime ontology endpoint answers over HTTP.
 */
package com.jalvelio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EcosystemRuntimeApplicationTest {

	@Autowired
	private TestRestTemplate rest;

	@BeforeAll
	static void startMongo() {
		MongoTestServer.start();
	}

	@Test
	void startsAndServesTheRuntimeConcepts() {
		String concepts = rest.getForObject("/ontology/runtime/concepts", String.class);
		// The runtime ontology is expected to list exactly 14 concepts; adding or removing one
		// changes this count.
		assertEquals(14, new JSONObject(concepts).getJSONArray("concepts").length());
	}
}
