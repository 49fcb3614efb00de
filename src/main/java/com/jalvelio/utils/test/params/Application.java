/*
 * Gathers one set of configuration and request values in a mutable bean: plain strings, floats and
 * flags, nested parameter objects from this package, and several lists. Getters and setters pass
 * references without copying, so a nested object fetched through a getter is the same instance
 * this Application holds, and changes to it show through. No method depends on another having been
 * called first. Unset strings and objects read as null, unset floats as 0.0f and unset flags as
 * false.
 */
package com.jalvelio.utils.test.params;

import java.util.ArrayList;

public class Application {
    
    private String api_payment_method;
    private String channel;
    private String uuid;
    private String userid;
    private boolean dbparam;
    /**
     * Package-private, like the other object and list fields, so code in this package can skip the
     * accessors and reach it directly.
     */
    In_params In_paramsObject;
    Mab MabObject;
    private String mojo;
    /**
     * Each of the four lists starts empty and has no getter or setter, so only code in this
     * package can read or fill them. They hold Object elements, so anything read back must be
     * cast.
     */
    ArrayList<Object> offerMatrixStatic  = new ArrayList<>();
    ArrayList<Object> value  = new ArrayList<>();
    private String campaign_id;
    private float duration_paramsdb;
    private float resultcount;
    Lookup LookupObject;
    private float explore;
    private float explore_model;
    private String subname;
    Whitelist WhitelistObject;
    /**
     * FeaturesObj is not imported, so it names a class in this same package, separate from any
     * class of that name in other packages.
     */
    FeaturesObj FeaturesObjObject;
    /**
     * Api_params repeats nine of the fields declared here, and setting one copy leaves the other
     * unchanged.
     */
    Api_params Api_paramsObject;
    ArrayList<Object> input  = new ArrayList<>();
    Model_selector Model_selectorObject;
    private String name;
    private String subcampaign;
    ArrayList<Object> offerMatrix  = new ArrayList<>();
    private boolean default_lookup;
    
    public String getApi_payment_method() {return api_payment_method;}
    public String getChannel() {return channel;}
    public String getUuid() {return uuid;}
    public String getUserid() {return userid;}
    public boolean getDbparam() {return dbparam;}
    /**
     * Getters for object fields are named after the type, as in getIn_params for In_paramsObject.
     */
    public In_params getIn_params() {return In_paramsObject;}
    public Mab getMab() {return MabObject;}
    public String getMojo() {return mojo;}
    public String getCampaign_id() {return campaign_id;}
    public float getDuration_paramsdb() {return duration_paramsdb;}
    public float getResultcount() {return resultcount;}
    public Lookup getLookup() {return LookupObject;}
    public float getExplore() {return explore;}
    public float getExplore_model() {return explore_model;}
    public String getSubname() {return subname;}
    public Whitelist getWhitelist() {return WhitelistObject;}
    public FeaturesObj getFeaturesObj() {return FeaturesObjObject;}
    public Api_params getApi_params() {return Api_paramsObject;}
    public Model_selector getModel_selector() {return Model_selectorObject;}
    public String getName() {return name;}
    public String getSubcampaign() {return subcampaign;}
    public boolean getDefault_lookup() {return default_lookup;}
    
    public void setApi_payment_method(String api_payment_method) { this.api_payment_method = api_payment_method; }
    public void setChannel(String channel) { this.channel = channel; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public void setUserid(String userid) { this.userid = userid; }
    public void setDbparam(boolean dbparam) { this.dbparam = dbparam; }
    public void setIn_params(In_params In_paramsObject) { this.In_paramsObject = In_paramsObject; }
    public void setMab(Mab MabObject) { this.MabObject = MabObject; }
    public void setMojo(String mojo) { this.mojo = mojo; }
    public void setCampaign_id(String campaign_id) { this.campaign_id = campaign_id; }
    public void setDuration_paramsdb(float duration_paramsdb) { this.duration_paramsdb = duration_paramsdb; }
    public void setResultcount(float resultcount) { this.resultcount = resultcount; }
    public void setLookup(Lookup LookupObject) { this.LookupObject = LookupObject; }
    public void setExplore(float explore) { this.explore = explore; }
    public void setExplore_model(float explore_model) { this.explore_model = explore_model; }
    public void setSubname(String subname) { this.subname = subname; }
    public void setWhitelist(Whitelist WhitelistObject) { this.WhitelistObject = WhitelistObject; }
    public void setFeaturesObj(FeaturesObj FeaturesObjObject) { this.FeaturesObjObject = FeaturesObjObject; }
    public void setApi_params(Api_params Api_paramsObject) { this.Api_paramsObject = Api_paramsObject; }
    public void setModel_selector(Model_selector Model_selectorObject) { this.Model_selectorObject = Model_selectorObject; }
    public void setName(String name) { this.name = name; }
    public void setSubcampaign(String subcampaign) { this.subcampaign = subcampaign; }
    public void setDefault_lookup(boolean default_lookup) { this.default_lookup = default_lookup; }
}
