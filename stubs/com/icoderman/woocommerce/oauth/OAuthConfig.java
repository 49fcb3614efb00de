/*
 * Stand-in for com.icoderman:wc-api-java (the WooCommerce REST client): the shop address and its
 * consumer key and secret, which the stand-in client, reaching no shop, does not use.
 */
package com.icoderman.woocommerce.oauth;

public final class OAuthConfig {

	public OAuthConfig(String url, String consumerKey, String consumerSecret) {
	}
}
