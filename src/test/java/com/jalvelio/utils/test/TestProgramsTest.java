package com.jalvelio.utils.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.CommandOutput;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The sample programs of utils.test, each run on the input it makes or is given.
 */
class TestProgramsTest {

	@Test
	void mainsComputeTheirSamples(@TempDir Path dir) throws Exception {
		Path offers = dir.resolve("offers.csv");
		Files.writeString(offers, "0,OFF_A,30\n1,OFF_B,50\n2,OFF_C,70\n");
		// each step's Q moves a quarter of the way to its reward plus 0.75 of the maximum reward 10
		List<String[]> rows = CommandOutput.of(() -> QLearning.main(new String[] { offers.toString() })).lines()
				.skip(1).filter(line -> line.contains(",")).map(line -> line.split(",")).toList();
		assertEquals(3 + 5, rows.size());
		double q = 0.0;
		for (String[] row : rows) {
			// Starting from q 0, a reward r gives 0.25 * (r + 7.5); for r = 10 that is 4.375.
			q = 0.75 * q + 0.25 * (Double.parseDouble(row[3]) + 7.5);
			// The tolerance covers the printed decimal form of each Q.
			assertEquals(q, Double.parseDouble(row[4]), 1e-9);
		}

		// CRRA utility of 1000 at coefficient 0.5: 1000^0.5 / 0.5
		assertTrue(CommandOutput.of(() -> RiskAversion.main(new String[0])).contains("Coefficient: 0.5, Utility: 63.25"));

		// Product C, accepted 45 times in 50, has the highest uptake
		String uptake = CommandOutput.of(() -> BernoulliNaiveBayes.main(new String[0]));
		// Parsing starts at the last '{', so the normalized map must be printed last and hold no
		// nested object.
		JSONObject normalized = new JSONObject(uptake.substring(uptake.lastIndexOf('{')));
		assertEquals("Product C", normalized.keySet().stream().max(Comparator.comparingDouble(normalized::getDouble)).get());

		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/options", exchange -> {
			byte[] body = "{\"options\":3}".getBytes(StandardCharsets.UTF_8);
			// The body is fixed, so its length is known before it is sent.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/options";
			assertTrue(CommandOutput.of(() -> OptionsREST.main(new String[] { url })).contains("{\"options\":3}"));
		} finally {
			server.stop(0);
		}
	}
}
