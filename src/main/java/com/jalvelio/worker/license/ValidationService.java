/*
 * Checks a licence key against a remote licensing server and records activations on a shop order.
 * validateUser reads the key from the MASTER_KEY environment variable and hands it to validate.
 * validate first looks up the licence record and checks its product id, and sends the activation
 * request only after that; the server's success flag decides the result. getOrder fetches an order
 * and its customer through the WooCommerce client and appends a user, host and date line to the
 * order's customer note. All settings are static fields shared by every call.
 */
package com.jalvelio.worker.license;

import com.jalvelio.utils.DateUtilities.DateUtils;
import com.jalvelio.worker.rest.RestAccess;
import com.icoderman.woocommerce.ApiVersionType;
import com.icoderman.woocommerce.EndpointBaseType;
import com.icoderman.woocommerce.WooCommerce;
import com.icoderman.woocommerce.WooCommerceAPI;
import com.icoderman.woocommerce.oauth.OAuthConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ValidationService {
    
	/**
	 * Only licences whose productId equals one of these two values are activated by validate.
	 */
	private static int PRODUCT_ID1 = 32;
	private static int PRODUCT_ID2 = 10;

	private static String LICENCE_KEY = "LICENCE_KEY_PLACEHOLDER";
	private static String LICENCE_SECRET = "LICENCE_SECRET_PLACEHOLDER";
    
	private static String SHOP_KEY = "SHOP_KEY_PLACEHOLDER";
	private static String SHOP_SECRET = "SHOP_SECRET_PLACEHOLDER";

	private static String DEVELOPER_KEY = "DEVELOPER_KEY_PLACEHOLDER";

	static String SERVER = "https://licensing.example/wp-json/lmfwc/v2/licenses/activate/";
	static String SERVER_LICENSE = "https://licensing.example/wp-json/lmfwc/v2/licenses/";
	static String AUTH_URL = "https://licensing.example";
	
	public ValidationService() {		
	}

	
	/**
	 * Returns null when the variable is not set in the process environment.
	 */
	public static String getEnvKey(String key) {
	    Map<String, String> env = System.getenv();
	    return env.get(key);
	}  
	
         
    public static String setEnvKey(String key, String value) throws Exception {
        Map<String, String> env = new HashMap<>();
        env.put(key, value);
        return env.get(key);
    }
  
	
	
	public static boolean validate (String MASTER_KEY,String username) throws UnknownHostException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {		
		
		// A key equal to DEVELOPER_KEY skips every network call; because equals is called on the
		// constant, a null key falls through instead of throwing.
		if (DEVELOPER_KEY.equals(MASTER_KEY)) {
			System.out.println("DEVELOPER LICENSE");
			return true;
		}
		
		try{
			// Both request strings carry the credentials as -u and -p options ahead of the URL,
			// with the key appended to the path; a null key is appended as the text null.
			String url = "-u " +LICENCE_KEY + " -p " + LICENCE_SECRET + " " +SERVER + MASTER_KEY;
	        JSONObject result = new JSONObject();
	        
	        String url_license = "-u " +LICENCE_KEY + " -p " + LICENCE_SECRET + " " +SERVER_LICENSE  +  MASTER_KEY;
	        JSONObject license = RestAccess.getRestGeneric(url_license);
	        // Throws if the response has no data object or no integer productId, which lands in
	        // the catch below and yields false.
	        int product_id = license.getJSONObject("data").getInt("productId");
	         	        
	        // Example: productId 10 matches PRODUCT_ID2, so the activation request is sent;
	        // productId 5 matches neither and result stays an empty object. The single | evaluates
	        // both comparisons.
	        if (PRODUCT_ID1==product_id | PRODUCT_ID2==product_id) {
	        	result = RestAccess.getRestGeneric(url);
	            
	            
				System.out.println("License valid from: " + license.getJSONObject("data").get("createdAt"));
				System.out.println("License valid until: " + license.getJSONObject("data").get("expiresAt"));

	        }
	        else {
	        	System.out.println("Incorrect product license, contact Acme Vendor");
	        }
	        
	        // An empty result covers both a product mismatch and an activation call that returned
	        // nothing, so a mismatch prints two messages before returning false.
	        if (result.isEmpty()) {
	        	System.out.println("This version has expired, contact Acme Vendor");
	        	return false;
	        }
	        
	        
	        // getBoolean throws if success is missing, and the catch turns that into false.
	        if (result.getBoolean("success")) {
	        	return true;
	        }
	        else
	        {
	        	return false;
	        }
		}
		catch (Exception e){
			// Any failure in the lookup, the parsing or the activation ends here and falls through
			// to return false.
			System.out.println("ERROR: Validating license, please contact Acme Vendor administrator.");		
		}

		return false;
	}
	
	 
	public static JSONObject getOrder(int order_id, String username) throws UnknownHostException{
		JSONObject orderResult = new JSONObject();
		OAuthConfig config = new OAuthConfig(AUTH_URL,SHOP_KEY ,SHOP_SECRET );
		WooCommerce wooCommerce = new WooCommerceAPI(config, ApiVersionType.V3); 
		Map<String,String> orderParams = new HashMap<>(); 
		orderParams.put("id",String.valueOf(order_id));
		// Fetches by order_id alone; the id entry in orderParams is sent only later, with the
		// update.
		Map<String,Object> order = wooCommerce.get(EndpointBaseType.ORDERS.getValue(),order_id);
		// The cast requires the order map to hold customer_id as an Integer.
		int customer_id = (int) order.get("customer_id");
		Map<String,String> customer = wooCommerce.get(EndpointBaseType.CUSTOMERS.getValue(),customer_id);
		
		System.out.println("Licensee Name: "+customer.get("first_name")+" "+customer.get("last_name"));
		String computername = InetAddress.getLocalHost().getHostName(); 
		System.out.println("License activated: "+computername);
		
		String customer_note = (String)order.get("customer_note");
		
		// A missing note concatenates as the text null; each activation appends one line of
		// username, host name and current date, so earlier entries are kept.
		customer_note = customer_note+ "\n"+username +" -- "+computername +" -- "+ DateUtils.nowDateDate();
		orderParams.put("customer_note",customer_note);
		wooCommerce.update(EndpointBaseType.ORDERS.getValue(),order_id, Collections.unmodifiableMap(orderParams));
		
		return orderResult;
		
	}

	public static boolean validateUser(String username) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnknownHostException{
	
		// An unset MASTER_KEY yields null, which is passed on to validate unchanged.
		if(validate(getEnvKey("MASTER_KEY"),username)) {
		    return true;
		}
		return false;
		
	}


}
