/*
 * Stand-in for com.icoderman:wc-api-java (the WooCommerce REST client): the endpoints the licence
 * check reads and updates.
 */
package com.icoderman.woocommerce;

public enum EndpointBaseType {
	ORDERS("orders"), CUSTOMERS("customers");

	private final String value;

	EndpointBaseType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
