/*
 * Stand-in for com.icoderman:wc-api-java (the WooCommerce REST client): the served version lacks
 * ApiVersionType. Only the version the licence check asks for.
 */
package com.icoderman.woocommerce;

public enum ApiVersionType {
	V3
}
