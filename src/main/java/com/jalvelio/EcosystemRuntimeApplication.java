/*
 * Starts the Spring Boot application with Spring's own MongoDB client auto-configuration switched
 * off, so Spring creates no Mongo client beans.
 */
package com.jalvelio;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoReactiveAutoConfiguration;

// The runtime opens its own MongoDB connections from ecosystem.properties (mongo.connect).
@SpringBootApplication(exclude = { MongoAutoConfiguration.class, MongoReactiveAutoConfiguration.class })
public class EcosystemRuntimeApplication {

    public static void main(String[] args) {
        // Hands the command-line arguments to Spring, which can read them as property overrides.
        SpringApplication.run(EcosystemRuntimeApplication.class, args);
    }
}
