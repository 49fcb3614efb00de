/*
 * Checks Downloader.download against a local server that answers /download_model?model_name=NAME
 * with the body "model NAME". The status is 200 only for m1 and 404 for any other name. On success
 * the body is written to the target path and the message is Success. On a 404 the message holds
 * the status and the body, and no file is created.
 */
package com.jalvelio.worker.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloaderTest {

	@Test
	void downloadsTheNamedModelAndReportsAMissingOne(@TempDir Path dir) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/download_model", exchange -> {
			// Assumes model_name is the only query parameter. With no query at all, getQuery gives
			// null and the handler throws.
			String name = exchange.getRequestURI().getQuery().replace("model_name=", "");
			byte[] body = ("model " + name).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders("m1".equals(name) ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/download_model";
			JSONObject message = Downloader.download(url, "m1", dir.resolve("m1").toString());
			assertEquals("Success", message.getString("message"));
			assertEquals("model m1", Files.readString(dir.resolve("m1")));

			// The message joins the 404 status and the body "model m2".
			assertEquals("Error: 404 model m2", Downloader.download(url, "m2", dir.resolve("m2").toString()).getString("message"));
			assertFalse(Files.exists(dir.resolve("m2")));
		} finally {
			server.stop(0);
		}
	}
}
