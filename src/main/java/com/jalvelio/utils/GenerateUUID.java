/*
 * Returns a random UUID in its 36-character hyphenated text form, interned into the JVM string
 * pool.
 */
package com.jalvelio.utils;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.util.UUID;

public class GenerateUUID {

    private static final Logger LOGGER = LogManager.getLogger(GenerateUUID.class.getName());

    public static String generateUUID() {
        return UUID.randomUUID().toString().intern();
    }
}
