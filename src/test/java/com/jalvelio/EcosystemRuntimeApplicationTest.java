package com.jalvelio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EcosystemRuntimeApplicationTest {

	@Autowired
	private TestRestTemplate rest;

	@BeforeAll
	static void startMongo() {
		MongoTestServer.start();
	}

	@Test
	void startsAndAnswersOnItsPort() {
		ResponseEntity<String> response = rest.getForEntity("/", String.class);
		assertEquals(404, response.getStatusCode().value());
	}
}
