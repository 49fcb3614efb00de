/*
 * Creates a new Kafka producer with Long keys and String values from the fields of a freshly built
 * IKafkaConstants on each call. Nothing else keeps a reference to the returned producer, so the
 * caller is responsible for closing it.
 */
package com.jalvelio.worker.kafka;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.kafka.common.serialization.StringSerializer;

public class KafkaProducerWrapper {

	public static Producer<Long, String> createProducer() {
		IKafkaConstants iKafkaConstants = new IKafkaConstants();
		Properties props = new Properties();
		
		props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, iKafkaConstants.KAFKA_BROKERS);

		// Client id, security protocol and SASL mechanism are set only when present; any that are
		// absent keep Kafka's defaults.
		if (iKafkaConstants.CLIENT_ID != null)
		
			props.put(ProducerConfig.CLIENT_ID_CONFIG, iKafkaConstants.CLIENT_ID);
		
		props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, LongSerializer.class.getName());
		
		props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());

		if (iKafkaConstants.SECURITY_PROTOCOL_CONFIG != null)
			props.put("security.protocol", iKafkaConstants.SECURITY_PROTOCOL_CONFIG);
        
		if (iKafkaConstants.SASL_MECHANISM != null)
            props.put("sasl.mechanism", iKafkaConstants.SASL_MECHANISM);
                
        // The declared Long/String types match the Long and String serializers set above.
        return new KafkaProducer<Long, String>(props);

	}
}
