/*
 * Reads Kafka connection values from the kafkaLogging settings into public fields, along with
 * fixed defaults set next to the topic. Each group of reads sits in its own try, so a missing or
 * non-string key leaves only that group's fields null and construction still completes.
 */
package com.jalvelio.worker.kafka;

import com.jalvelio.utils.GlobalSettings;

import java.net.InetAddress;

import org.json.JSONObject;

public class IKafkaConstants {
     static GlobalSettings settings;
	 public String KAFKA_BROKERS;
	 public String KAFKA_CLIENT; 
     public String CLIENT_ID;
     public String TOPIC_NAME; 
     public String GROUP_ID_CONFIG;
     public Integer MAX_NO_MESSAGE_FOUND_COUNT;
     public String OFFSET_RESET_LATEST;
     public String OFFSET_RESET_EARLIER;
     public Integer MAX_POLL_RECORDS;
     public String SECURITY_PROTOCOL_CONFIG;
     public String SASL_MECHANISM;
         
     public IKafkaConstants() {    
    	 try {
    		 // If loading fails, the trace is printed and the static settings keep their previous
    		 // value.
    		 settings = new GlobalSettings();
    	 } catch(Exception e) {
    		 e.printStackTrace();
    	 }
    	 
    	 final JSONObject kafkaLogging = settings.getKafkaLogging();
    	 
    	 try {
    		KAFKA_BROKERS = (String) kafkaLogging.get("bootstrap.servers");
    	    // A missing bootstrap.servers throws before this check and leaves CLIENT_ID null as
    	    // well; without client.id the local host name is used.
    	    if (kafkaLogging.has("client.id"))
    	    	CLIENT_ID = (String) kafkaLogging.get("client.id");
    	    else
    	    	CLIENT_ID = InetAddress.getLocalHost().getHostName();
    	 } catch(Exception e) {
	 			
    	 }
    	 try {
    		KAFKA_CLIENT = (String) kafkaLogging.get("kafka.clients");	
    	 } catch (Exception e) {
    		 
    	 }
    	 
	     try {
	    	// If topic is missing, the defaults below are skipped too and stay null.
	    	TOPIC_NAME = (String) kafkaLogging.get("topic");
	    	
	        MAX_NO_MESSAGE_FOUND_COUNT = 100;
	        OFFSET_RESET_LATEST = "latest";
	        OFFSET_RESET_EARLIER = "earliest";
	        MAX_POLL_RECORDS = 1;
	                    
	     } catch(Exception e) {
	    		 
	     }
         
	     try {
	    	 SECURITY_PROTOCOL_CONFIG = (String) kafkaLogging.get("security.protocol");
	     } catch (Exception e) {
	    	SECURITY_PROTOCOL_CONFIG = null;
	     }
	     
	     try {
	    	 SASL_MECHANISM = (String) kafkaLogging.get("sasl.mechanisms");
	     } catch (Exception e){
	    	 SASL_MECHANISM = null;
	     }
     }
}
