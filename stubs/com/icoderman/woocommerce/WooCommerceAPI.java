/*
 * Stand-in for com.icoderman:wc-api-java (the WooCommerce REST client), whose served version lacks
 * the WooCommerceAPI(OAuthConfig, ApiVersionType) constructor. The licence shop is not reached from
 * here: this client answers as a shop with no paid order and no customer, so every id is unknown
 * and is answered the way the shop's REST API answers an unknown id.
 */
package com.icoderman.woocommerce;

import com.icoderman.woocommerce.oauth.OAuthConfig;

import java.util.HashMap;
import java.util.Map;

public class WooCommerceAPI implements WooCommerce {

	public WooCommerceAPI(OAuthConfig config, ApiVersionType apiVersion) {
	}

	@Override
	public Map get(String endpointBase, int id) {
		return invalidId(endpointBase);
	}

	@Override
	public Map update(String endpointBase, int id, Map<String, Object> object) {
		return invalidId(endpointBase);
	}

	private static Map<String, Object> invalidId(String endpointBase) {
		Map<String, Object> error = new HashMap<>();
		error.put("code", "woocommerce_rest_" + endpointBase + "_invalid_id");
		error.put("message", "Invalid ID.");
		error.put("data", Map.of("status", 404));
		return error;
	}
}
