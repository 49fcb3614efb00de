package com.jalvelio.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class Runtime2Runtime {
	
	static final String URL_RUNTIME = "http://localhost:8091/offerRecommendations?campaign=balance_enquiry&channel=all&customer=100000001&numberoffers=4&params=%7Bin_balance%3A2000%2C%20voice_balance%3A90%2C%20data_balance%3A80%7D&subcampaign=none&userid=test_user";
	static final String URL_RUNTIME_PUT = "http://localhost:8091/offerRecommendations";

	/**
	 * Fetches recommendations with GET, then sends the whole response back with PUT as the
	 * URL-encoded "document" query parameter.
	 */
	public static void main(String[] args) throws IOException {

		String restURL = URL_RUNTIME;
		String restURLPut = URL_RUNTIME_PUT;
		
		if(args.length > 0) {
			// --rest needs two more arguments, the GET URL then the PUT URL; with fewer, reading
			// args[1] or args[2] throws ArrayIndexOutOfBoundsException.
			if(args[0].contains("--rest")) {
				restURL = args[1];
				restURLPut = args[2];
			}
		}
		
        // set headers
        HttpHeaders headers = new HttpHeaders();
        headers.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        headers.setContentType(MediaType.APPLICATION_JSON);

        // wrap headers in HttpEntity
        HttpEntity<String> entity = new HttpEntity<>( headers);

        // RestTemplate
        RestTemplate restTemplate = new RestTemplate();

        // get the response with generic in String type
        // the URL is already encoded: as a URI, RestTemplate does not encode it again
        ResponseEntity<String> response = restTemplate.exchange(
        		URI.create(restURL),
                HttpMethod.GET,
                entity,
                String.class);

		String result = response.getBody();
		System.out.println("1. >>" + result + "\n");

		// The body must be a JSON object with a "uuid" field, or get throws JSONException.
		JSONObject resultObj = new JSONObject(result);
		
		System.out.println("2. uuid: " + resultObj.get("uuid"));

		String in = result;
		// Encoded once here and sent as a URI, which RestTemplate neither expands nor encodes again.
		String inEncoded = URLEncoder.encode(in, StandardCharsets.UTF_8.toString());

		restTemplate.put(URI.create(restURLPut+"?document=" + inEncoded), headers);
		
		System.out.println("3. inEncoded: " + inEncoded);

		System.out.println("Done\n");
	}
}
