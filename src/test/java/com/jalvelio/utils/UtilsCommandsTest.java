/*
 * Runs the utils command-line mains in-process and checks what they print: an encrypt and decrypt
 * round trip of a property, JSON flattening, a logger call that must leave the JVM's default time
 * zone alone, and Runtime2Runtime fetching a recommendation over HTTP and sending it back with PUT
 * to a local server.
 */
package com.jalvelio.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.CommandOutput;
import com.jalvelio.utils.log.LogManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The command-line programs of utils, run as their README lines run them, and the log lines.
 */
class UtilsCommandsTest {

	private static String run(Runnable main) {
		return CommandOutput.of(main::run);
	}

	@Test
	void encryptsAndDecryptsAPropertyAndFlattensJson() {
		String encrypted = run(() -> EncryptPropertyCLI.main(new String[] { "--key", "demoKey", "myPassword" }));
		// The encrypted value is cut from the first "ENC(" to the first ")" and fed back for
		// decryption with the same key, this time through the short option names.
		String value = encrypted.substring(encrypted.indexOf("ENC("), encrypted.indexOf(')') + 1);
		assertEquals("Decrypted value: myPassword",
				run(() -> EncryptPropertyCLI.main(new String[] { "-k", "demoKey", "-d", value })).trim());

		assertTrue(run(() -> JSONFlattener.main(new String[0])).contains("final_result_0_result_offer_name: Industrious"));
	}

	@Test
	void loggingKeepsTheDefaultTimeZoneTheApplicationSet() {
		// The default time zone is process-wide, so it is restored in finally for the tests that
		// run afterwards.
		TimeZone original = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Africa/Johannesburg"));
			run(() -> LogManager.getLogger(UtilsCommandsTest.class.getName()).info("logged"));
			assertEquals("Africa/Johannesburg", TimeZone.getDefault().getID());
		} finally {
			TimeZone.setDefault(original);
		}
	}

	@Test
	void runtime2RuntimeSendsTheRecommendationBack() throws Exception {
		String document = "{\"uuid\":\"u-1\",\"final_result\":[]}";
		List<String> gets = new ArrayList<>();
		List<String> puts = new ArrayList<>();
		// Port 0 lets the system choose a free port, read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/offerRecommendations", exchange -> {
			byte[] body = document.getBytes(StandardCharsets.UTF_8);
			if ("PUT".equals(exchange.getRequestMethod())) {
				puts.add(exchange.getRequestURI().getRawQuery());
				body = new byte[0];
			} else {
				gets.add(exchange.getRequestURI().getRawQuery());
			}
			// A length of -1 tells HttpServer that no body follows, which is how the PUT gets its
			// empty reply.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/offerRecommendations";
			assertTrue(run(() -> {
				try {
					// The first URL is fetched with GET; the second receives the fetched document
					// by PUT, as its document query parameter.
					Runtime2Runtime.main(new String[] { "--rest", url + "?campaign=demo&params=%7B%7D", url });
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}).contains("2. uuid: u-1"));
		} finally {
			server.stop(0);
		}
		// the encoded params reach the server as sent, not encoded again
		assertEquals("campaign=demo&params=%7B%7D", gets.get(0));
		// Only the leading document= is stripped before decoding, and the result must equal the
		// served JSON exactly.
		assertEquals(document, URLDecoder.decode(puts.get(0).replaceFirst("^document=", ""), StandardCharsets.UTF_8));
	}
}
