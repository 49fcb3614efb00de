/*
 * Holds one response record: request identifiers and the date as strings, cache and explore as
 * floats, a nested balance object and a result list. Setters store values as given, so
 * request_date is kept as text and never parsed or checked.
 */
package com.jalvelio.utils.test.response;

import java.util.ArrayList;

public class Application {
        
    private float cache;
    private float explore;
    private String request_date;
    ArrayList<Object> final_result  = new ArrayList<>();
    private String session_id;
    private String msisdn;
    private String uuid;
    /**
     * In_params is not imported, so this is the response package's own class, not the one in
     * params, and a params instance can't be passed to setIn_params.
     */
    In_params In_paramsObject;
    private String campaign_id;
    private String payment_method;
    
    public float getCache() { return cache; }
    public float getExplore() { return explore; }
    public String getRequest_date() { return request_date; }
    public String getSession_id() { return session_id; }
    public String getMsisdn() { return msisdn; }
    public String getUuid() { return uuid; }
    public In_params getIn_params() { return In_paramsObject; }
    public String getCampaign_id() { return campaign_id; }
    public String getPayment_method() { return payment_method; }
    
    public void setCache(float cache) { this.cache = cache; }
    public void setExplore(float explore) { this.explore = explore; }
    public void setRequest_date(String request_date) { this.request_date = request_date; }
    public void setSession_id(String session_id) { this.session_id = session_id; }
    public void setMsisdn(String msisdn) { this.msisdn = msisdn; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public void setIn_params( In_params In_paramsObject) { this.In_paramsObject = In_paramsObject; }
    public void setCampaign_id(String campaign_id) { this.campaign_id = campaign_id; }
    public void setPayment_method(String payment_method) { this.payment_method = payment_method; }

    
}
