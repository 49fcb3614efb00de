/*
 * Drives the MCP endpoint of the running server the way a client would, over real HTTP: version
 * negotiation, tool, resource and prompt listing and calls, campaign creation and deletion,
 * JSON-RPC error codes, header checks, SSE replies and the legacy stream with its message
 * endpoint. Helpers post a JSON-RPC body with a fixed id and unwrap either the RPC result or a
 * tool's text content, failing the test on a non-200 answer. The campaign test writes a properties
 * file in the working directory, which is deleted after all tests.
 */
package com.jalvelio.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.MongoTestServer;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * An MCP client's sequence over HTTP against the running server. Its SSE streams stay open, so the
 * server shuts down without waiting for them.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "server.shutdown=immediate")
class McpControllerTest {

	/**
	 * Accepting both JSON and SSE is what the server expects from a streamable HTTP client; it is
	 * the default Accept of every post.
	 */
	private static final String STREAMABLE = "application/json, text/event-stream";
	private static final String CAMPAIGN = "mcp_campaign";
	/**
	 * Where campaignCreate is expected to write the campaign's properties; the delete test checks
	 * it is gone, and AfterAll removes it in case that test failed.
	 */
	private static final Path PROPERTIES = Path.of("ecosystem-" + CAMPAIGN + ".properties");

	@LocalServerPort
	private int port;

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void startMongo() {
		MongoTestServer.start();
	}

	@AfterAll
	static void removeCampaignFile() throws Exception {
		Files.deleteIfExists(PROPERTIES);
	}

	private HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
	}

	private HttpResponse<String> post(String body, String... headers) throws Exception {
		HttpRequest.Builder builder = request("/mcp").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body));
		// Any headers given, as name/value pairs, replace the default Accept, so a test that
		// passes headers must supply its own Accept.
		builder.headers(headers.length == 0 ? new String[] { "Accept", STREAMABLE } : headers);
		return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String rpc(String method, JSONObject params) {
		// Every request uses id 7, which call checks is echoed back and the legacy stream test
		// looks for.
		return new JSONObject().put("jsonrpc", "2.0").put("id", 7).put("method", method).put("params", params).toString();
	}

	/** The JSON-RPC response of a request answered with HTTP 200. */
	private JSONObject call(String method, JSONObject params) throws Exception {
		HttpResponse<String> response = post(rpc(method, params));
		assertEquals(200, response.statusCode(), response.body());
		JSONObject json = new JSONObject(response.body());
		assertEquals(7, json.getInt("id"));
		return json;
	}

	/** The parsed text content of a successful tool call. */
	private JSONObject tool(String name, JSONObject arguments) throws Exception {
		JSONObject result = call("tools/call", new JSONObject().put("name", name).put("arguments", arguments))
				.getJSONObject("result");
		String text = result.getJSONArray("content").getJSONObject(0).getString("text");
		// A tool failure comes back as a 200 result with isError true, so this check is what makes
		// a tool error fail the test, with the text as message.
		assertFalse(result.getBoolean("isError"), text);
		return new JSONObject(text);
	}

	private static String firstEvent(InputStream stream) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		StringBuilder event = new StringBuilder();
		// Blank lines before any content are skipped; the first blank line after content ends the
		// event, as does end of stream, so a stream left open does not block once one event has
		// arrived.
		for (String line = reader.readLine(); line != null && !(line.isEmpty() && event.length() > 0); line = reader.readLine()) {
			event.append(line).append('\n');
		}
		return event.toString();
	}

	@Test
	void initializeNegotiatesTheProtocolVersion() throws Exception {
		JSONObject result = call("initialize", new JSONObject().put("protocolVersion", "2025-06-18")
				.put("capabilities", new JSONObject()).put("clientInfo", new JSONObject().put("name", "test")))
				.getJSONObject("result");
		assertEquals("2025-06-18", result.getString("protocolVersion"));
		assertEquals("ecosystem-runtime", result.getJSONObject("serverInfo").getString("name"));
		assertTrue(result.getJSONObject("capabilities").has("tools"));
		assertFalse(result.getJSONObject("capabilities").getJSONObject("resources").getBoolean("subscribe"));
		// A version the server does not know is answered with the server's own newer version
		// rather than an error.
		assertEquals("2026-07-28", call("initialize", new JSONObject().put("protocolVersion", "1999-01-01"))
				.getJSONObject("result").getString("protocolVersion"));

		// A notification has no id, so it is accepted with 202 and no JSON-RPC response.
		HttpResponse<String> notification = post("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
		assertEquals(202, notification.statusCode());
	}

	@Test
	void toolsAreListedAndCalled() throws Exception {
		JSONArray tools = call("tools/list", new JSONObject()).getJSONObject("result").getJSONArray("tools");
		// The tool count is fixed at 16; adding or removing a tool changes it.
		assertEquals(16, tools.length());

		JSONObject concept = tool("lookupRuntimeConcept", new JSONObject().put("localName", "InvocationRequest"));
		assertTrue(concept.getJSONArray("mcpTools").toList().contains("invoke"));
		assertEquals("runtime-closed-loop", tool("getClosedLoopRecipe", new JSONObject()).getString("name"));

		// A failing tool is a result with isError; an unknown tool is a JSON-RPC error.
		JSONObject failed = call("tools/call", new JSONObject().put("name", "invoke").put("arguments",
				new JSONObject().put("campaign", "no-such-campaign").put("customer", "c1").put("channel", "app")))
				.getJSONObject("result");
		assertTrue(failed.getBoolean("isError"));
		assertEquals(-32602, call("tools/call", new JSONObject().put("name", "noSuchTool"))
				.getJSONObject("error").getInt("code"));
	}

	@Test
	void campaignIsCreatedReadAndDeleted() throws Exception {
		// Offers are written straight into mcp_data so that creating the campaign loads them
		// through its offer matrix setting.
		String mongo = System.getenv("MONGO_CONNECT");
		try (MongoClient mongoClient = MongoClients.create(mongo)) {
			MongoDatabase data = mongoClient.getDatabase("mcp_data");
			for (String offer : new String[] { "offer_a", "offer_b", "offer_c" }) {
				data.getCollection("offers").insertOne(new Document("offer_name", offer).append("price", 1.0));
			}
		}
		String properties = String.join("\n", "predictor.name=" + CAMPAIGN, "mongo.connect=" + mongo, "logging.database=logging",
				"predictor.offer.matrix={\"database\":\"mongodb\",\"db\":\"mcp_data\",\"table\":\"offers\"}");
		// offers_loaded counts the three offers inserted above.
		assertEquals(3, tool("campaignCreate", new JSONObject().put("campaignId", CAMPAIGN).put("properties", properties))
				.getInt("offers_loaded"));

		JSONObject read = call("resources/read", new JSONObject().put("uri", "ecosystem://campaign/" + CAMPAIGN)).getJSONObject("result");
		// The campaign resource's text is itself JSON, carrying the campaign_id it was read by.
		assertEquals(CAMPAIGN, new JSONObject(read.getJSONArray("contents").getJSONObject(0).getString("text")).getString("campaign_id"));

		assertTrue(tool("campaignDelete", new JSONObject().put("campaignId", CAMPAIGN)).getBoolean("success"));
		// Deleting the campaign also removes its properties file from the working directory.
		assertFalse(Files.exists(PROPERTIES));
	}

	@Test
	void resourcesAreListedAndRead() throws Exception {
		JSONArray resources = call("resources/list", new JSONObject()).getJSONObject("result").getJSONArray("resources");
		// Checked as text so that the URIs are found whatever the field order of each resource
		// entry.
		assertTrue(resources.toString().contains("\"ontology://runtime/closed-loop\""));
		assertTrue(resources.toString().contains("\"ecosystem://campaigns\""));

		JSONObject read = call("resources/read", new JSONObject().put("uri", "ontology://runtime")).getJSONObject("result");
		JSONObject summary = new JSONObject(read.getJSONArray("contents").getJSONObject(0).getString("text"));
		assertEquals("runtime", summary.getString("module"));

		JSONObject concept = call("resources/read", new JSONObject().put("uri", "ontology://runtime/concept/ResponseFeedback"))
				.getJSONObject("result");
		assertTrue(concept.getJSONArray("contents").getJSONObject(0).getString("text").contains("response"));
		// -32002 is the resource-not-found code for a URI no resource matches.
		assertEquals(-32002, call("resources/read", new JSONObject().put("uri", "nowhere://x"))
				.getJSONObject("error").getInt("code"));
	}

	@Test
	void promptsAreListedAndRendered() throws Exception {
		JSONArray prompts = call("prompts/list", new JSONObject()).getJSONObject("result").getJSONArray("prompts");
		// Seven prompts are expected; the count changes with any prompt added or removed.
		assertEquals(7, prompts.length());

		JSONObject prompt = call("prompts/get", new JSONObject().put("name", "score-customer")
				.put("arguments", new JSONObject().put("campaign", "camp1").put("customer", "cust9")))
				.getJSONObject("result");
		String text = prompt.getJSONArray("messages").getJSONObject(0).getJSONObject("content").getString("text");
		assertTrue(text.contains("Score customer cust9 for campaign camp1"));
		// channel was not passed, so app is a default filled into the rendered text.
		assertTrue(text.contains("\"channel\": \"app\""));
		// campaign is required and has no default
		assertEquals(-32602, call("prompts/get", new JSONObject().put("name", "score-customer"))
				.getJSONObject("error").getInt("code"));
	}

	@Test
	void badRequestsGetJsonRpcErrors() throws Exception {
		HttpResponse<String> malformed = post("{\"jsonrpc\":\"2.0\",\"id\":1,");
		assertEquals(400, malformed.statusCode());
		// A body that is not valid JSON gets HTTP 400 and the JSON-RPC parse error -32700.
		assertEquals(-32700, new JSONObject(malformed.body()).getJSONObject("error").getInt("code"));
		// A request lacking the jsonrpc member is an invalid request, -32600.
		assertEquals(-32600, new JSONObject(post("{\"id\":1,\"method\":\"ping\"}").body())
				.getJSONObject("error").getInt("code"));
		// No resource updates are sent, so subscribing is not offered.
		assertEquals(-32601, call("resources/subscribe", new JSONObject().put("uri", "ontology://runtime"))
				.getJSONObject("error").getInt("code"));

		// Modern-era clients must accept both response formats.
		HttpResponse<String> badAccept = post(rpc("ping", new JSONObject()), "Accept", "application/json",
				"MCP-Protocol-Version", "2026-07-28");
		// With the newer protocol version header, an Accept of JSON alone is refused with 400 and
		// code -32022.
		assertEquals(400, badAccept.statusCode());
		assertEquals(-32022, new JSONObject(badAccept.body()).getJSONObject("error").getInt("code"));
		// A foreign Origin header is refused with 403 even though the body and Accept are valid.
		assertEquals(403, post(rpc("ping", new JSONObject()), "Accept", STREAMABLE, "Origin", "http://evil.example")
				.statusCode());
	}

	@Test
	void streamsAndSessions() throws Exception {
		// A client preferring SSE gets its response as one message event.
		HttpResponse<String> sse = post(rpc("ping", new JSONObject()), "Accept", "text/event-stream, application/json");
		// The Accept order, with text/event-stream listed first, is what makes the server answer
		// as SSE; the default order gets plain JSON.
		assertTrue(sse.headers().firstValue("Content-Type").orElse("").startsWith("text/event-stream"));
		assertTrue(sse.body().startsWith("event: message\ndata: {"));

		// Legacy HTTP+SSE: the stream names the message endpoint, and answers arrive on the stream.
		HttpResponse<InputStream> stream = CLIENT.send(request("/mcp").header("Accept", "text/event-stream").GET().build(),
				HttpResponse.BodyHandlers.ofInputStream());
		assertEquals(200, stream.statusCode());
		// The legacy stream's first event names the endpoint, including a sessionId, to which this
		// client posts its messages.
		String endpoint = firstEvent(stream.body());
		assertTrue(endpoint.startsWith("event:endpoint\ndata:/mcp/message?sessionId="), endpoint);
		// The path after data: is posted to as it stands, so the sessionId ties the message to the
		// open stream.
		HttpResponse<String> message = CLIENT.send(request(endpoint.substring(endpoint.indexOf("data:") + 5).trim())
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(rpc("ping", new JSONObject())))
				.build(), HttpResponse.BodyHandlers.ofString());
		// The POST is only acknowledged with 202; the ping response, carrying id 7, is read as the
		// next event on the stream.
		assertEquals(202, message.statusCode());
		assertTrue(firstEvent(stream.body()).contains("\"id\":7"));
		// Closed here so the stream does not stay open for the rest of the run.
		stream.body().close();

		// subscriptions/listen opens a stream acknowledged by its first event.
		HttpResponse<InputStream> listen = CLIENT.send(request("/mcp").header("Content-Type", "application/json")
				.header("Accept", STREAMABLE).header("MCP-Protocol-Version", "2026-07-28")
				.POST(HttpRequest.BodyPublishers.ofString(rpc("subscriptions/listen", new JSONObject()))).build(),
				HttpResponse.BodyHandlers.ofInputStream());
		// A subscriptions/listen call under the newer protocol header answers with a stream whose
		// first event acknowledges the subscription.
		assertTrue(firstEvent(listen.body()).contains("notifications/subscriptions/acknowledged"));
		listen.body().close();

		// DELETE on /mcp, and a GET for an event stream under the older protocol header, are both
		// refused with 405; the legacy stream above was opened without that header.
		assertEquals(405, CLIENT.send(request("/mcp").DELETE().build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		assertEquals(405, CLIENT.send(request("/mcp").header("Accept", "text/event-stream")
				.header("MCP-Protocol-Version", "2025-06-18").GET().build(), HttpResponse.BodyHandlers.ofString()).statusCode());
	}
}
