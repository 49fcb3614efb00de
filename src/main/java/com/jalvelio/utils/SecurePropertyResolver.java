package com.jalvelio.utils;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.jasypt.exceptions.EncryptionOperationNotPossibleException;

/**
 * Decrypts ENC() values in loaded properties.
 *
 * Enabled ONLY when the ECOSYSTEM_ENCRYPT_KEY environment variable is present.
 *
 * Behavior by scenario:
 * - No ECOSYSTEM_ENCRYPT_KEY and no ENC() values in file => legacy mode (all properties loaded as-is).
 * - No ECOSYSTEM_ENCRYPT_KEY but ENC() values found in file => fail with a clear error.
 * - ECOSYSTEM_ENCRYPT_KEY present => resolve/decrypt ENC() values automatically.
 */
public class SecurePropertyResolver {

    private static final Logger LOGGER = LogManager.getLogger(SecurePropertyResolver.class.getName());

    public static final String ENV_KEY_NAME = "ECOSYSTEM_ENCRYPT_KEY";

    static final String ALGORITHM = "PBEWithMD5AndTripleDES";

    /**
     * Matches only whole values, and callers trim first. "ENC()" has no payload and does not
     * match, so it passes through as plaintext.
     */
    private static final Pattern ENC_PATTERN = Pattern.compile("^ENC\\((.+)\\)$");

    /**
     * volatile makes the double-checked locking in getEncryptor publish only a fully configured
     * instance.
     */
    private static volatile StandardPBEStringEncryptor encryptor;

    private SecurePropertyResolver() {
    }

    /**
     * Lazy-initialize the encryptor from ECOSYSTEM_ENCRYPT_KEY env var.
     * Returns null if the key is not set.
     */
    private static StandardPBEStringEncryptor getEncryptor() {
        if (encryptor == null) {
            synchronized (SecurePropertyResolver.class) {
                if (encryptor == null) {
                    String masterPassword = System.getenv(ENV_KEY_NAME);
                    // A missing or empty key is not cached, so every call rereads the environment
                    // until it is set.
                    if (masterPassword == null || masterPassword.isEmpty()) {
                        return null;
                    }

                    StandardPBEStringEncryptor enc = new StandardPBEStringEncryptor();
                    enc.setPassword(masterPassword);
                    enc.setAlgorithm(ALGORITHM);
                    // Published only after password and algorithm are set, so other threads never
                    // see a half-configured encryptor.
                    encryptor = enc;
                }
            }
        }
        return encryptor;
    }

    /**
     * Create and configure a StandardPBEStringEncryptor.
     */
    static StandardPBEStringEncryptor createEncryptor(String password) {
        // Uses the same algorithm as getEncryptor; values made by encrypt decrypt only under the
        // same password.
        StandardPBEStringEncryptor enc = new StandardPBEStringEncryptor();
        enc.setPassword(password);
        enc.setAlgorithm(ALGORITHM);
        return enc;
    }

    /**
     * Resolve a single property value.
     *
     * Behavior:
     * - Not ENC(...): return value as-is
     * - ENC(...): decrypt via ECOSYSTEM_ENCRYPT_KEY
     * - ENC(...) while key is missing: fail fast
     *
     * @param value The property value
     * @return Decrypted value for ENC(...) values, original value otherwise
     */
    public static String resolve(String value) {
        if (value == null) {
            return null;
        }

        // Matching uses the trimmed value, but a non-match returns the original, untrimmed value.
        Matcher matcher = ENC_PATTERN.matcher(value.trim());
        if (!matcher.matches()) {
            return value;
        }

        String encryptedPayload = matcher.group(1);
        StandardPBEStringEncryptor enc = getEncryptor();
        if (enc == null) {
            LOGGER.error("SecurePropertyResolver: Found ENC() value but " + ENV_KEY_NAME + " environment variable is not set. Cannot decrypt. Set " + ENV_KEY_NAME + " or replace ENC() with plaintext.");
            throw new IllegalStateException("Encrypted property found but " + ENV_KEY_NAME + " is not set. Either set the environment variable or use plaintext values.");
        }

        try {
            return enc.decrypt(encryptedPayload);
        } catch (EncryptionOperationNotPossibleException e) {
            LOGGER.error("SecurePropertyResolver: Failed to decrypt value. Check that " + ENV_KEY_NAME + " matches the key used to encrypt.");
            throw new IllegalStateException("Failed to decrypt property value. Wrong master key or corrupted ciphertext.", e);
        }
    }

    /**
     * Process all properties in a Properties object, resolving any ENC() values.
     * Non-ENC properties are left untouched.
     *
     * If ECOSYSTEM_ENCRYPT_KEY is missing and no ENC() values are present, mode is legacy/no-op.
     * If ENC() values are present while key is missing, fail fast.
     *
     * @param properties The loaded properties to process
     */
    public static void resolveAll(Properties properties) {
        if (properties == null || properties.isEmpty()) {
            return;
        }

        // Detection pass first: with no ENC() values the encryptor is never requested, so a
        // missing key is allowed.
        boolean hasEncValues = false;
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            if (value != null && ENC_PATTERN.matcher(value.trim()).matches()) {
                hasEncValues = true;
                break;
            }
        }

        if (!hasEncValues) {
            LOGGER.info("SecurePropertyResolver: No ENC() values found - all properties are plaintext (legacy mode).");
            return;
        }

        LOGGER.info("SecurePropertyResolver: ENC() values detected - decrypting secured properties...");

        // stringPropertyNames is a snapshot, so setProperty inside the loop is permitted. It also
        // lists defaults, and decrypted defaults are written into this object. A failure midway
        // leaves earlier keys already decrypted.
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            if (value != null && ENC_PATTERN.matcher(value.trim()).matches()) {
                String decrypted = resolve(value);
                properties.setProperty(key, decrypted);
                // Logs the key only, never the value.
                LOGGER.info("SecurePropertyResolver: Decrypted property: " + key);
            }
        }

        LOGGER.info("SecurePropertyResolver: Property decryption complete.");
    }

    /**
     * Encrypt a plaintext value for storage in the .properties file.
     *
     * @param plaintext      The secret value to encrypt
     * @param masterPassword The master key (from ECOSYSTEM_ENCRYPT_KEY)
     * @return ENC(ciphertext) string ready for the .properties file
     */
    public static String encrypt(String plaintext, String masterPassword) {
        StandardPBEStringEncryptor enc = createEncryptor(masterPassword);
        // Jasypt's default random salt makes each call yield different ciphertext for the same
        // plaintext.
        return "ENC(" + enc.encrypt(plaintext) + ")";
    }

    /**
     * Check if a value is an ENC() wrapped value.
     */
    public static boolean isEncrypted(String value) {
        return value != null && ENC_PATTERN.matcher(value.trim()).matches();
    }

    /**
     * Reset the cached encryptor so ENV key availability is re-evaluated.
     */
    static void reset() {
        // The next getEncryptor call rereads ECOSYSTEM_ENCRYPT_KEY.
        synchronized (SecurePropertyResolver.class) {
            encryptor = null;
        }
    }
}
