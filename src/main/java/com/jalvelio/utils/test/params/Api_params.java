/*
 * Holds nine request values as a plain mutable bean: one float and eight strings, each read and
 * written only through its own getter and setter. Nothing is validated or copied. The same nine
 * names also appear as fields on Application in this package, and no code here keeps the two in
 * step.
 */
package com.jalvelio.utils.test.params;

public class Api_params {
	
	/**
	 * Stays 0.0f until set, and as a float it keeps only about seven significant digits.
	 */
	private float resultcount;
	private String api_payment_method;
	private String subname;
	private String name;
	private String subcampaign;
	private String channel;
	private String uuid;
	private String userid;
	private String campaign_id;
	
	public float getResultcount() { return resultcount; }
	public String getApi_payment_method() { return api_payment_method; }
	public String getSubname() { return subname; }
	public String getName() { return name; }
	public String getSubcampaign() { return subcampaign; }
	public String getChannel() { return channel; }
	public String getUuid() { return uuid; }
	public String getUserid() { return userid; }
	public String getCampaign_id() { return campaign_id; }
	
	public void setResultcount(float resultcount) { this.resultcount = resultcount; }
	public void setApi_payment_method(String api_payment_method) { this.api_payment_method = api_payment_method; }
	public void setSubname(String subname) { this.subname = subname; }
	public void setName(String name) { this.name = name; }
	public void setSubcampaign(String subcampaign) { this.subcampaign = subcampaign; }
	public void setChannel(String channel) { this.channel = channel; }
	public void setUuid(String uuid) { this.uuid = uuid; }
	public void setUserid(String userid) { this.userid = userid; }
	public void setCampaign_id(String campaign_id) { this.campaign_id = campaign_id; }
	
}
