/*
 * Stand-in for the GIS map service that PostScoreCallToAction asks for coverage (gis.wfs.url): a
 * local HTTP server answering the WFS 2.0 GetFeature request with outputFormat=JSON and
 * cql_filter=contains(geom,POINT(lat lon)), latitude first as the plugin writes it. It loads a
 * GeoJSON FeatureCollection of Polygon or MultiPolygon features (positions [lon, lat]) whose ids
 * name their feature type as WFS servers do (BroadbandFibre.1, Mobile_LTE.3, ...), and returns the
 * features of the requested type whose polygon contains the point, with numberMatched.
 */
package com.jalvelio.stubs;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

public class GisStandIn {

	private static final Logger LOGGER = LogManager.getLogger(GisStandIn.class.getName());
	private static final GeometryFactory GEOMETRY = new GeometryFactory();
	private static final Pattern CONTAINS_POINT = Pattern.compile("contains\\(\\s*\\w+\\s*,\\s*POINT\\(\\s*(\\S+)\\s+(\\S+)\\s*\\)\\s*\\)", Pattern.CASE_INSENSITIVE);

	public static HttpServer start(int port, String geoJsonFile) throws IOException {
		JSONArray features = new JSONObject(Files.readString(Path.of(geoJsonFile))).getJSONArray("features");
		List<Geometry> polygons = new ArrayList<>();
		for (int i = 0; i < features.length(); i++) {
			polygons.add(toGeometry(features.getJSONObject(i).getJSONObject("geometry")));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> answer(exchange, features, polygons));
		server.start();
		LOGGER.info("GisStandIn: " + features.length() + " features of " + geoJsonFile + ", WFS on localhost:" + server.getAddress().getPort());
		return server;
	}

	private static void answer(HttpExchange exchange, JSONArray features, List<Geometry> polygons) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				query.put(pair.substring(0, equals).toLowerCase(), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		// WFS 2.0 names this parameter TYPENAMES. A request using the older TYPENAME gets 400
		// here, and any namespace prefix is dropped without being checked.
		String typeName = query.getOrDefault("typenames", "");
		typeName = typeName.substring(typeName.indexOf(':') + 1);
		Matcher point = CONTAINS_POINT.matcher(query.getOrDefault("cql_filter", ""));
		// Unlike a WFS server, which reports errors as an XML exception report, this answers any
		// other request shape with a plain-text 400. SERVICE and VERSION are never checked.
		if (!"GetFeature".equalsIgnoreCase(query.get("request")) || typeName.isEmpty() || !point.matches()) {
			send(exchange, 400, "GisStandIn answers request=GetFeature with typeNames and cql_filter=contains(geom,POINT(lat lon)) only");
			return;
		}
		Geometry location = GEOMETRY.createPoint(new Coordinate(Double.parseDouble(point.group(2)), Double.parseDouble(point.group(1))));
		JSONArray matched = new JSONArray();
		for (int i = 0; i < features.length(); i++) {
			if (features.getJSONObject(i).optString("id").startsWith(typeName + ".") && polygons.get(i).contains(location)) {
				matched.put(features.getJSONObject(i));
			}
		}
		LOGGER.info("GisStandIn: " + typeName + " at " + point.group(1) + " " + point.group(2) + ": " + matched.length() + " features");
		// COUNT and paging parameters are ignored, so every match is returned and numberReturned
		// always equals numberMatched, where a WFS server honours COUNT.
		send(exchange, 200, new JSONObject().put("type", "FeatureCollection").put("features", matched)
				.put("totalFeatures", matched.length()).put("numberMatched", matched.length())
				.put("numberReturned", matched.length()).put("timeStamp", Instant.now().toString()).toString());
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A GeoJSON Polygon (outer ring, then holes) or MultiPolygon. */
	private static Geometry toGeometry(JSONObject geometry) {
		JSONArray coordinates = geometry.getJSONArray("coordinates");
		if ("MultiPolygon".equals(geometry.getString("type"))) {
			Polygon[] polygons = new Polygon[coordinates.length()];
			for (int i = 0; i < polygons.length; i++) {
				polygons[i] = toPolygon(coordinates.getJSONArray(i));
			}
			return GEOMETRY.createMultiPolygon(polygons);
		}
		return toPolygon(coordinates);
	}

	private static Polygon toPolygon(JSONArray rings) {
		LinearRing[] linearRings = new LinearRing[rings.length()];
		for (int r = 0; r < rings.length(); r++) {
			JSONArray ring = rings.getJSONArray(r);
			Coordinate[] positions = new Coordinate[ring.length()];
			for (int p = 0; p < positions.length; p++) {
				positions[p] = new Coordinate(ring.getJSONArray(p).getDouble(0), ring.getJSONArray(p).getDouble(1));
			}
			linearRings[r] = GEOMETRY.createLinearRing(positions);
		}
		LinearRing[] holes = new LinearRing[linearRings.length - 1];
		System.arraycopy(linearRings, 1, holes, 0, holes.length);
		return GEOMETRY.createPolygon(linearRings[0], holes);
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
	}
}
