package com.jalvelio.utils;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentalVariables {

    /**
     * Returns null when the variable is not set.
     */
    public static String getEnvKey(String key) {
        Map<String, String> env = System.getenv();
        return env.get(key);
    }

    /**
     * Behaves the same as getEnvKey.
     */
    public static String getEnv(String key) {
        Map<String, String> env = System.getenv();
        return env.get(key);
    }

    // Note: System.getenv() is unmodifiable - the value is only stored in a local map and returned
    public static String setEnvKey(String key, String value) throws Exception {
        // The map is a new local one, so the process environment is never changed and the value is
        // only echoed back.
        Map<String, String> env = new HashMap<>();
        env.put(key, value);
        return env.get(key);
    }

}
