/*
 * Holds prompts keyed by name in a concurrent map. register rejects a null prompt or a blank name
 * and replaces any earlier prompt that has the same name. getAllPrompts hands out a copy, so a
 * caller iterating it is not affected by later registrations.
 */
package com.jalvelio.mcp.service;

import com.jalvelio.mcp.McpPrompt;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Registry for MCP prompts (server-defined, parameterized prompt templates a client
 * can discover and invoke via {@code prompts/list} / {@code prompts/get}).
 */
@Component
public class McpPromptRegistry {

    private static final Logger LOGGER = LogManager.getLogger(McpPromptRegistry.class.getName());

    private final Map<String, McpPrompt> prompts = new ConcurrentHashMap<>();

    public void register(McpPrompt prompt) {
        if (prompt == null) {
            throw new IllegalArgumentException("Prompt cannot be null");
        }

        String name = prompt.getName();
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("Prompt name cannot be null or empty");
        }

        prompts.put(name, prompt);
        LOGGER.info("Registered MCP prompt: " + name);
    }

    public McpPrompt getPrompt(String name) {
        return prompts.get(name);
    }

    public Map<String, McpPrompt> getAllPrompts() {
        // The copy has no defined iteration order, so prompt listings do not follow registration
        // order.
        return new ConcurrentHashMap<>(prompts);
    }

    public int size() {
        return prompts.size();
    }
}
