/*
 * Drives the worker's file and properties routes on a running Spring Boot server: uploading into
 * the data folder and then listing and tailing that file, replacing the shared settings file and
 * reading keys back, and writing, reading, listing and deleting the properties and JSON config of
 * one campaign. Each test puts back what it changed: the uploaded file and any folder it created,
 * the original bytes of the legacy properties file, and the campaign files deleted in a finally
 * block.
 */
package com.jalvelio.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.MongoTestServer;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.PropertiesPathResolver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WorkerFileServiceTest {

	@Autowired
	private TestRestTemplate rest;

	@BeforeAll
	static void startMongo() {
		MongoTestServer.start();
	}

	private String get(String path, int status) {
		ResponseEntity<String> response = rest.getForEntity(path, String.class);
		assertEquals(status, response.getStatusCode().value());
		return response.getBody();
	}

	@Test
	void uploadsListsAndTailsAFileInTheDataFolder() throws Exception {
		// The upload goes to the user.data folder of the settings, which is cleaned up afterwards
		Path data = Paths.get(new GlobalSettings().getData());
		// Records whether the data folder was missing, so the finally block deletes only a folder
		// this test created; Files.delete fails on a folder that still holds other files.
		boolean created = !Files.exists(data);
		Files.createDirectories(data);
		Path file = data.resolve("worker-file-service-test.log");
		try {
			MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
			// ByteArrayResource has no filename of its own, and Spring's form converter only sends
			// a resource as a file part when getFilename returns a name, so it is overridden here.
			form.add("file", new ByteArrayResource("one\ntwo\nthree\n".getBytes()) {
				@Override
				public String getFilename() {
					return "worker-file-service-test.log";
				}
			});
			form.add("path", data + "/");
			ResponseEntity<String> upload = rest.postForEntity("/upload", form, String.class);
			assertEquals("Successfully uploaded - worker-file-service-test.log", upload.getBody());

			JSONObject list = new JSONObject(get("/getFileList", 200));
			assertTrue(list.getJSONArray("data").toString().contains("\"name\":\"worker-file-service-test.log\""));
			assertTrue(list.has("profiles") && list.has("models"));

			// With lines=2 the three-line file yields its last two lines, rendered as a list's
			// toString; a file that does not exist answers 500.
			assertEquals("[two, three]", get("/getFile?file=" + file + "&lines=2", 200));
			get("/getFile?file=" + data.resolve("missing.log") + "&lines=2", 500);
		} finally {
			Files.deleteIfExists(file);
			if (created) {
				Files.delete(data);
			}
		}
	}

	@Test
	void setsAndReadsAGlobalProperty() throws Exception {
		// Without predictor.name the content replaces the shared settings file; it is put back as it was
		Path legacy = Paths.get(PropertiesPathResolver.getLegacyPropertiesFilePath());
		// The original bytes are read first so the finally block can write them back even when an
		// assertion fails.
		byte[] original = Files.readAllBytes(legacy);
		try {
			// (?m) makes ^ and $ match at each line, so every predictor.name line becomes empty
			// while the other settings stay; worker.test is appended on a line of its own.
			String content = new String(original).replaceAll("(?m)^predictor\\.name=.*$", "") + "\nworker.test=global\n";
			assertEquals("true", rest.postForObject("/updateProperties", content, String.class));
			assertEquals("global", get("/getProperty?key=worker.test", 200));
			// Reading user.data back as data/ shows that the settings other than predictor.name
			// survived the rewrite.
			assertEquals("data/", get("/getProperty?key=user.data", 200));
		} finally {
			Files.write(legacy, original);
		}
	}

	@Test
	void keepsAndDeletesTheFilesOfACampaign() {
		String id = "worker-file-service-test";
		try {
			// The body is stored as sent: getCampaignProperties returns exactly the posted text.
			assertEquals("true", rest.postForObject("/updateProperties/" + id, "worker.test=campaign\n", String.class));
			assertEquals("campaign", get("/getProperty/" + id + "?key=worker.test", 200));
			assertEquals("worker.test=campaign\n", get("/getCampaignProperties/" + id, 200));
			assertEquals("true", get("/campaignExists/" + id, 200));
			assertTrue(get("/listPersistedCampaigns", 200).contains("\"" + id + "\""));

			// A JSON config names its campaign by deployment_id
			assertEquals("true", rest.postForObject("/updatePropertiesJson", "{\"deployment_id\":\"" + id + "\"}", String.class));
			assertEquals("{\"deployment_id\":\"" + id + "\"}", get("/getCampaignJson/" + id, 200));
		} finally {
			// Deleting in finally removes the campaign files even when an assertion fails;
			// afterwards campaignExists answers false and reads of its properties answer 500.
			ResponseEntity<String> deleted = rest.exchange("/deleteCampaignFiles/" + id, HttpMethod.DELETE, null, String.class);
			assertEquals("true", deleted.getBody());
		}
		assertEquals("false", get("/campaignExists/" + id, 200));
		get("/getCampaignProperties/" + id, 500);
		get("/getProperty/" + id + "?key=worker.test", 500);
	}
}
