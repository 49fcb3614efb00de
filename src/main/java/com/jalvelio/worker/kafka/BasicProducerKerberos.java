/*
 * Builds and shares one static Kafka producer with byte-array keys and values, configured from the
 * kafkaLogging settings, optionally with SASL/SSL and Kerberos entries. The constructor loads the
 * settings, builds properties through getKafkaProducerProperties and stores the producer in a
 * static field, so an instance must be constructed before any static send method is called.
 * sendTopic picks one of two configured topics by a type word, runProducer sends one JSON element
 * and waits for the broker, and mainTest sends a test batch and then closes the shared producer.
 */
package com.jalvelio.worker.kafka;

import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.json.JSONArray;
import org.json.JSONObject;

public class BasicProducerKerberos {
	
	static GlobalSettings settings;
	private static final Logger LOGGER  = LogManager.getLogger(BasicProducerKerberos.class.getName());
	static KafkaProducer<byte[],byte[]> producer;
	/**
	 * Starts empty and is replaced by the constructor; sendTopic reads its topic names from here.
	 */
	static JSONObject settingsObj = new JSONObject();
	
	public BasicProducerKerberos() throws Exception {
		settings = new GlobalSettings();
		settingsObj = settings.getKafkaLogging();
		Properties props = getKafkaProducerProperties(settings);
		// Properties are null when the settings lack bootstrap.servers, and the static producer
		// then keeps whatever an earlier construction stored.
		if (props != null)
			producer = new KafkaProducer<byte[],byte[]>(props);
	}

	public static String mainTest() {

		try {
			
			// Reads the settings again into a local that shadows the static field, so the static
			// settings must already be set by the constructor.
			JSONObject settingsObj = settings.getKafkaLogging();
			LOGGER.info("settings: " + settingsObj.toString() + " \n");

			TestCallback callback = new TestCallback();
			System.out.println("Producer: \n" + producer.getClass().getName() + "\n");
			// Sends 100 records asynchronously, with keys key-0 to key-99 and values carrying a
			// random double; the callback reports each result when the broker answers, which can
			// be after this loop has logged it.
			for (long i = 0; i < 100; i++) {
				Random rnd = new Random();
				String message = "message-" + i + " -- " + rnd.nextDouble();
				ProducerRecord<byte[], byte[]> record = new ProducerRecord<byte[], byte[]>(settingsObj.getString("topic"), ("key-" + i).getBytes(),
						message.getBytes());
				producer.send(record, callback);
				LOGGER.info("Topic: \n" + message + "\n");
			}
			
			LOGGER.info("done... \n");
	        // close waits for buffered records to be sent and then releases the shared producer
	        // that every static method here uses.
	        producer.close();
	    
	        return settingsObj.getString("topic");
		} catch (Exception e) {
				LOGGER.info("Error while producing message to topic :" + e);
	            e.printStackTrace();
	            return e.toString();
		}
	}
	
	public static String sendTopic(String uuid, String message, String type) {
		try {
				String topic = null;
			    // The type is matched ignoring case, e.g. "Response" selects topic_response; any
			    // other word returns null without sending.
			    if (type.equalsIgnoreCase("logging")) {
			    	topic = settingsObj.getString("topic");
			    } else if (type.equalsIgnoreCase("response")) {
			    	topic = settingsObj.getString("topic_response");
			    } else {
			    	return null;
			    }
				
				// The key is the uuid bytes in the platform default charset, so under the default
				// partitioner records with the same uuid land in the same partition.
				ProducerRecord<byte[], byte[]> record = new ProducerRecord<byte[], byte[]>(topic, uuid.getBytes(),
					message.getBytes());
				// No callback is given, so a broker failure after the send is not seen here; only
				// errors thrown by send itself reach the catch.
				producer.send(record);
	    
				// Returns the logging topic name for both types.
				return settingsObj.getString("topic");
		} catch (Exception e) {
				LOGGER.info("E001:sendTopic: Error while producing message to topic :" + e);
				e.printStackTrace();
				// Errors come back to the caller as the exception text instead of being thrown.
				return e.toString();
		}
	}
	
	public static boolean closeKafka() {
		producer.close();
		return true;
	}
	
	public static String runProducer(JSONObject params, JSONArray message) {
		
		if (message.length() == 0)
			return null;
		
		// getString throws if log or TOPIC_NAME is missing, and that exception is not caught
		// below.
		String log = params.getString("log");
		String TOPIC_NAME = params.getString("TOPIC_NAME");

		// Only the first array element is sent, as its string form in UTF-8 with no key; e.g.
		// [{"a":1}, 2] sends the bytes of {"a":1}.
		ProducerRecord<byte[], byte[]> record = new ProducerRecord<byte[], byte[]>(TOPIC_NAME,  
				message.get(0).toString().getBytes(StandardCharsets.UTF_8));
		try {
			// get blocks until the broker acknowledges, which makes this send synchronous.
			RecordMetadata metadata = (RecordMetadata) producer.send(record).get();
			// Any log value containing true enables the print; the printed key 0 is the array
			// index, not a record key.
			if (log.contains("true"))
				System.out.println("Record sent with key " + 0 + " to partition " + metadata.partition()
						+ " with offset " + metadata.offset());
		} catch (ExecutionException e) {
			LOGGER.error("runProducer:E001: " + e);
		} catch (InterruptedException e) {
			LOGGER.error("runProducer:E002: " + e);
		}
		
		// Returns null on every path, whether or not the send succeeded.
		return null;

	}
	
	public static Properties getKafkaProducerProperties(GlobalSettings settings) {
		// Without bootstrap.servers there is no broker to connect to, and null tells the caller to
		// skip building a producer.
		if (!settings.getKafkaLogging().has("bootstrap.servers"))
			return null;
		
		JSONObject settingsObj = settings.getKafkaLogging();
		Properties props = new Properties();
		
		final String BOOTSTRAP_SERVERS = 
				settingsObj.getString("bootstrap.servers");

		props.put("bootstrap.servers", BOOTSTRAP_SERVERS);

		// A protocol string containing none skips the secured block; otherwise every key read
		// below must be present as a string or getString throws.
		if (!settingsObj.isEmpty() && !settingsObj.getString("security.protocol").contains("none")) {
				    
            final String CLIENT_ID = 
            		settingsObj.getString("client.id");
            
            final String SASL_MECHANISM = 
            		settingsObj.getString("sasl.mechanisms");
            
            final String SECURITY_PROTOCOL = 
            		settingsObj.getString("security.protocol");
            
            final String SASL_JAAS_CONFIG = 
            		settingsObj.getString("sasl.jaas.config");
             
            final String SSL_TRUSTSTORE_LOCATION = 
            		settingsObj.getString("ssl.truststore.location");
              
            final String SSL_TRUSTSTORE_PASSWORD =
            		settingsObj.getString("ssl.truststore.password");
              
            final String SSL_KEYSTORE_LOCATION = 
            		settingsObj.getString("ssl.keystore.location");
            
            final String SSL_KEYSTORE_PASSWORD = 
            		settingsObj.getString("ssl.keystore.password");
              
            // read only to require the key in the settings
            settingsObj.getString("sasl.kerberos.principal");
            
            final String SASL_KERBEROS_SERVICE_NAME = 
            		settingsObj.getString("sasl.kerberos.service.name");
            
            final String SSL_ENDPOINT_IDENTIFICATION_ALGORITHM = 
            		settingsObj.getString("ssl.endpoint.identification.algorithm");

	        props.put("client.id", CLIENT_ID);
	        
	        props.put("security.protocol", SECURITY_PROTOCOL);            
	        props.put("security.protocol", SECURITY_PROTOCOL);
	        props.put("sasl.kerberos.service.name", SASL_KERBEROS_SERVICE_NAME);
	        // The settings key sasl.mechanisms is stored under Kafka's property name
	        // sasl.mechanism.
	        props.put("sasl.mechanism", SASL_MECHANISM);
	        props.put("sasl.jaas.config", SASL_JAAS_CONFIG);

	        props.put("ssl.truststore.location", SSL_TRUSTSTORE_LOCATION);
	        props.put("ssl.truststore.password", SSL_TRUSTSTORE_PASSWORD);
	        props.put("ssl.endpoint.identification.algorithm", SSL_ENDPOINT_IDENTIFICATION_ALGORITHM);
	        props.put("ssl.keystore.location", SSL_KEYSTORE_LOCATION);
	        props.put("ssl.keystore.password", SSL_KEYSTORE_PASSWORD);
		}
                
        //KAFKA PRODUCER CONFIGS
        props.put(ProducerConfig.ACKS_CONFIG, "all");    
        // Defaults: acks all, no retries, batches up to 16384 bytes, at most 1 ms wait before a
        // batch is sent, and 33554432 bytes (32 MiB) of send buffer.
        props.put(ProducerConfig.RETRIES_CONFIG, 0);
        props.put(ProducerConfig.BATCH_SIZE_CONFIG, 16384);
        props.put(ProducerConfig.LINGER_MS_CONFIG, 1);
        props.put(ProducerConfig.BUFFER_MEMORY_CONFIG, 33554432);

        //KAFKA KEY-VALUE SERIALIZER
        props.put("value.serializer", ByteArraySerializer.class.getName());
        props.put("key.serializer", ByteArraySerializer.class.getName());
        
        // An acks entry in the settings overrides the value set above, because this put comes
        // later.
        if (!settingsObj.isEmpty())
        	if (settingsObj.has("acks"))
        		props.put(ProducerConfig.ACKS_CONFIG, settingsObj.getString("acks"));
                
        return props;
	}
	
	/**
	 * Used by mainTest to print, for each record, either the failure trace or the topic, partition
	 * and offset the broker assigned.
	 */
	private static class TestCallback implements Callback {
        @Override
        public void onCompletion(RecordMetadata recordMetadata, Exception e) {
            if (e != null) {
                System.out.println("Error while producing message to topic :" + recordMetadata);
                e.printStackTrace();
            } else {
                String message = String.format("sent message to topic:%s partition:%s  offset:%s", recordMetadata.topic(), recordMetadata.partition(), recordMetadata.offset());
                System.out.println(message);
            }
        }       
    }
}
