/*
 * Stand-in for the Kafka broker, which runs outside: it serves the in-process KRaft broker of
 * org.springframework.kafka:spring-kafka-test (EmbeddedKafkaKraftBroker) on localhost, with its
 * listener pinned to the port given, so that the producer of worker/kafka (kafka.logging) has a
 * broker. Topics named on the command line are created at start; others are created on first
 * use. Every start begins with no records.
 */
package com.jalvelio.stubs;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.util.Arrays;

import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

public class KafkaStandIn {

	private static final Logger LOGGER = LogManager.getLogger(KafkaStandIn.class.getName());

	public static EmbeddedKafkaKraftBroker start(int port, String... topics) {
		EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1, topics);
		broker.brokerProperty("listeners", "EXTERNAL://localhost:" + port + ",CONTROLLER://localhost:0");
		broker.afterPropertiesSet();
		LOGGER.info("KafkaStandIn: Kafka broker listening on " + broker.getBrokersAsString() + ", topics " + Arrays.toString(topics));
		return broker;
	}

	public static void main(String[] args) throws InterruptedException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 9092, args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
		Thread.currentThread().join();
	}
}
