/*
 * Sends records through BasicProducerKerberos to an in-process KRaft broker holding the
 * predictions and responses topics, then reads them back with a plain consumer. The producer takes
 * its setup from ecosystem.properties in the working directory when it is constructed. The test
 * therefore appends a kafka.logging entry naming the broker, constructs the producer, and restores
 * the file's original bytes. The producer is closed before the broker is destroyed.
 */
package com.jalvelio.worker.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * The producer against an in-process broker, built from the kafka.logging setting of the settings
 * file.
 */
class BasicProducerKerberosTest {

	static EmbeddedKafkaKraftBroker broker;

	@BeforeAll
	static void start() {
		// One broker with one partition for each of the two topics.
		broker = new EmbeddedKafkaKraftBroker(1, 1, "predictions", "responses");
		broker.afterPropertiesSet();
	}

	@AfterAll
	static void stop() {
		BasicProducerKerberos.closeKafka();
		broker.destroy();
	}

	@Test
	void sendsLoggingResponseAndResultsToTheirTopics() throws Exception {
		// built as ProductMaster and EcosystemMaster build it, from kafka.logging of the settings file
		Path settings = Path.of("ecosystem.properties");
		byte[] original = Files.readAllBytes(settings);
		try {
			Files.writeString(settings, new String(original) + "\nkafka.logging={\"bootstrap.servers\":\"" + broker.getBrokersAsString()
					+ "\",\"security.protocol\":\"none\",\"topic\":\"predictions\",\"topic_response\":\"responses\"}\n");
			// Must run while the file still holds the entry. Restoring the file afterwards is
			// harmless only because the setting is read here.
			new BasicProducerKerberos();
		} finally {
			Files.write(settings, original);
		}

		// Both calls return the name predictions, yet the consumer later finds the response record
		// in responses. The returned name is therefore not the destination topic. Any other kind
		// gives null.
		assertEquals("predictions", BasicProducerKerberos.sendTopic("u1", "{\"offer\":\"a\"}", "logging"));
		assertEquals("predictions", BasicProducerKerberos.sendTopic("u2", "{\"response\":1}", "response"));
		assertNull(BasicProducerKerberos.sendTopic("u3", "{}", "other"));
		assertNull(BasicProducerKerberos.runProducer(new JSONObject().put("log", "true").put("TOPIC_NAME", "predictions"),
				new JSONArray().put("{\"result\":1}").put("{\"result\":2}")));

		Map<String, Object> props = KafkaTestUtils.consumerProps(broker.getBrokersAsString(), "test", "false");
		// A new consumer group starts at the end of each topic by default. Earliest lets it see
		// the records sent before it subscribed.
		props.put("auto.offset.reset", "earliest");
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
			consumer.subscribe(List.of("predictions", "responses"));
			List<String> seen = new java.util.ArrayList<>();
			// A 20-second deadline bounds the wait if fewer than three records ever arrive.
			long end = System.currentTimeMillis() + 20000;
			while (seen.size() < 3 && System.currentTimeMillis() < end) {
				for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500)))
					seen.add(r.topic() + " " + r.key() + " " + r.value());
			}
			// Sorting removes the dependence on arrival order across the two topics. The unkeyed
			// record prints its key as null and sorts first.
			seen.sort(null);
			assertEquals(List.of("predictions null {\"result\":1}", "predictions u1 {\"offer\":\"a\"}", "responses u2 {\"response\":1}"), seen);
		}
	}
}
