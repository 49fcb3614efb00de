/*
 * Stand-in for com.icoderman:wc-api-java (the WooCommerce REST client): the calls the licence
 * check makes on a shop.
 */
package com.icoderman.woocommerce;

import java.util.Map;

public interface WooCommerce {

	Map get(String endpointBase, int id);

	Map update(String endpointBase, int id, Map<String, Object> object);
}
