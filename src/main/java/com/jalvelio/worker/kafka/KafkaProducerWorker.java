/*
 * Sends messages from JSON arrays or strings through one static byte-array producer built when the
 * class loads, with properties from BasicProducerKerberos.getKafkaProducerProperties. The static
 * block runs before the field initializers below because Java runs static initializers in textual
 * order. Each send method waits for the broker's reply to each record, logs failures instead of
 * throwing them, and returns null.
 */
package com.jalvelio.worker.kafka;

import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.json.JSONArray;
import org.json.JSONObject;

public class KafkaProducerWorker {
	
	private final static Logger LOGGER = LogManager.getLogger(KafkaProducerWorker.class.getName());
	
	static GlobalSettings settings;
	
	static {
	 // Exceptions are only printed, so a failed load leaves settings null for the initializers
	 // that follow.
	 try {
		settings = new GlobalSettings();
	 } catch (IOException e) {
		 e.printStackTrace();
	 } catch (Exception e) {
			e.printStackTrace();
	 }
	}
	
	static JSONObject kafkaLogging = settings.getKafkaLogging();
	/**
	 * Null when the settings lack bootstrap.servers.
	 */
	static Properties props = BasicProducerKerberos.getKafkaProducerProperties(settings);
	
	private static KafkaProducer<byte[], byte[]> producer = new KafkaProducer<byte[], byte[]>(props);
    
    public KafkaProducerWorker() throws Exception {
    	// Replaces only the shared settings; kafkaLogging, props and the producer built at class
    	// load keep their values.
    	settings = new GlobalSettings();
    }
    
    /**
     * Sends only the first array element, as BasicProducerKerberos.runProducer does, but through
     * this class's own producer.
     */
    @SuppressWarnings("deprecation")
	public static String runProducer(JSONObject params, JSONArray message) {
    	
    	if (message.length() == 0)
			return null;
		
		String log = params.getString("log");
		String TOPIC_NAME = params.getString("TOPIC_NAME");
					   
        ProducerRecord<byte[], byte[]> record = new ProducerRecord<byte[], byte[]>(TOPIC_NAME, message.get(0).toString().getBytes(StandardCharsets.UTF_8));
        try {
			RecordMetadata metadata = (org.apache.kafka.clients.producer.RecordMetadata) producer.send(record).get();
			if (log.contains("true"))
			 System.out.println("Record sent with key " + 0 + " to partition " + metadata.partition()
           + " with offset " + metadata.offset());
		} catch (ExecutionException e) {
			LOGGER.error("runProducer:E001: " + e);
		} catch (InterruptedException e) {
			LOGGER.error("runProducer:E002: " + e);
		}
		
		return null;
    }
    
    public static String runProducerLogging(String uuid, String message) {
    	
		LOGGER.info("runProducerLogging:I001: " + message.toString());
		
		// An empty message, or empty logging settings, returns before any send.
		if (message.isEmpty() || kafkaLogging.isEmpty())
			return null;
					   
        try {
        	String TOPIC_NAME = (String) kafkaLogging.get("topic");
        	// The uuid is the record key, so under the default partitioner all messages with one
        	// uuid go to the same partition.
        	ProducerRecord<byte[], byte[]> record = new ProducerRecord<byte[], byte[]>(TOPIC_NAME, uuid.getBytes(), message.getBytes());
			// Waiting on get makes each log record synchronous; any failure, including a missing
			// topic key, is logged and not rethrown.
			RecordMetadata metadata = (RecordMetadata) producer.send(record).get();
		} catch (Exception e) {
			LOGGER.error("runProducerLogging:E001: " + e);
			e.printStackTrace();
		}
		
		return null;
    }
    
    public static String runProducers(JSONObject params, JSONArray messages)  {
    	
		if (messages.length() == 0)
			return null;
		
		String log = params.getString("log");
		String TOPIC_NAME = params.getString("TOPIC_NAME");
					   
        // One record per element, in order, each awaited before the next; a failed element is
        // logged and the loop continues, so a failure at index 1 of 3 still sends index 2.
        for (int index = 0; index < messages.length(); index++) {
        	ProducerRecord<byte[], byte[]> record = new ProducerRecord<byte[], byte[]>(TOPIC_NAME, 
        			messages.get(index).toString().getBytes(StandardCharsets.UTF_8));
			try {
				RecordMetadata metadata = (org.apache.kafka.clients.producer.RecordMetadata) producer.send(record).get();
				// The printed key is the array index; the record itself carries no key.
				if (log.contains("true"))
				 System.out.println("Record sent with key " + index + " to partition " + metadata.partition()
                  + " with offset " + metadata.offset());
				
			} catch (ExecutionException e) {
				LOGGER.error("runProducers:E001: " + e);
			} catch (InterruptedException e) {
				LOGGER.error("runProducers:E002: " + e);
			}
		}
		
		return null;
    }
    
    @SuppressWarnings("unused")
	private Map<String, Object> senderProps() {
        Map<String, Object> props = new HashMap<>();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, "localhost:9092");
        props.put(ProducerConfig.RETRIES_CONFIG, 0);
        props.put(ProducerConfig.BATCH_SIZE_CONFIG, 16384);
        props.put(ProducerConfig.LINGER_MS_CONFIG, 1);
        props.put(ProducerConfig.BUFFER_MEMORY_CONFIG, 33554432);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, IntegerSerializer.class);
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        return props;
    }
}
