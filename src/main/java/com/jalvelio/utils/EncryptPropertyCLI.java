/*
 * Encrypts or decrypts one property value with a Jasypt password-based string encryptor built from
 * a master key, either from command-line arguments or through an interactive prompt loop. main
 * hands off to runInteractive when there are no arguments. Otherwise it parses flags, takes the
 * key from ECOSYSTEM_ENCRYPT_KEY unless --key overrides it, and needs both a key and a value
 * before building the encryptor. Both paths strip an ENC(...) wrapper before decrypting and add
 * one to encrypted output.
 */
package com.jalvelio.utils;

import java.io.Console;
import java.util.Scanner;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;

/**
 * CLI utility to encrypt property values for use in properties files.
 *
 * <p>Prints the <code>ENC(...)</code> wrapped value to paste into a
 * <code>.properties</code> file, or decrypts such a value with <code>--decrypt</code>.</p>
 *
 * <h3>Usage:</h3>
 * <pre>
 * # Encrypt with the key from the environment:
 * export ECOSYSTEM_ENCRYPT_KEY=mySecret
 * java -cp ecosystem-runtime.jar com.jalvelio.utils.EncryptPropertyCLI "myPassword"
 *
 * # Encrypt with an explicit key:
 * java -cp ecosystem-runtime.jar com.jalvelio.utils.EncryptPropertyCLI --key mySecret "myPassword"
 *
 * # Interactive mode (no arguments):
 * java -cp ecosystem-runtime.jar com.jalvelio.utils.EncryptPropertyCLI
 * </pre>
 *
 * <h3>Master key resolution order:</h3>
 * <ol>
 *   <li>--key argument (highest priority)</li>
 *   <li>ECOSYSTEM_ENCRYPT_KEY environment variable</li>
 * </ol>
 */
public class EncryptPropertyCLI {

    public static void main(String[] args) {
        // With no arguments at all, key and value come from prompts instead of the argument
        // parser.
        if (args.length == 0) {
            runInteractive();
            return;
        }

        // Parse args
        String masterKey = null;
        boolean decrypt = false;
        String value = null;

        // Check env var first
        masterKey = System.getenv("ECOSYSTEM_ENCRYPT_KEY");

        // The environment variable is read before this loop, so a later --key replaces it. Flags
        // may come in any order, and every token that is not a flag becomes the value, so the last
        // one wins: "a b" encrypts "b".
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--key":
                case "-k":
                    if (i + 1 < args.length) {
                        // The pre-increment consumes the next token as the key, so the loop does
                        // not also take it as the value. For example, "--key mySecret x" gives key
                        // mySecret and value x.
                        masterKey = args[++i];
                    } else {
                        // exitWithError ends the process, so a dangling --key never reaches the
                        // checks below.
                        exitWithError("--key requires a value");
                    }
                    break;
                case "--decrypt":
                case "-d":
                    decrypt = true;
                    break;
                case "--help":
                case "-h":
                    // Help exits with status 0 at once, and any remaining arguments are ignored.
                    printUsage();
                    System.exit(0);
                    break;
                default:
                    value = args[i];
                    break;
            }
        }

        // An empty environment variable counts as absent, just like an unset one.
        if (masterKey == null || masterKey.isEmpty()) {
            exitWithError("Master key not provided. Set ECOSYSTEM_ENCRYPT_KEY environment variable or use --key <masterKey>");
        }

        if (value == null) {
            exitWithError("No value provided to " + (decrypt ? "decrypt" : "encrypt"));
        }

        // This is reached only when both a non-empty key and a value are present, because each
        // failed check above exits.
        StandardPBEStringEncryptor enc = SecurePropertyResolver.createEncryptor(masterKey);

        if (decrypt) {
            // Trimming first lets the ENC( prefix and ) suffix match despite surrounding spaces.
            // "ENC(abc123)" becomes "abc123" by cutting 4 characters from the front and 1 from the
            // end. A value without the wrapper is decrypted as given.
            String payload = value.trim();
            if (payload.startsWith("ENC(") &&
                payload.endsWith(")")) {
                payload = payload.substring(4,
                    payload.length() - 1);
            }
            try {
                String decrypted = enc.decrypt(payload);
                System.out.println("Decrypted value: " + decrypted);
            } catch (Exception e) {
                // Any exception from decrypt, such as a wrong key or malformed input, is reported
                // with its message and ends the process with status 1.
                exitWithError("Decryption failed. Check that the master key is correct.\n  " + e.getMessage());
            }
        } else {
            String encrypted = enc.encrypt(value);
            System.out.println();
            System.out.println("  Encrypted: ENC(" + encrypted + ")");
            System.out.println();
            System.out.println("  Paste this into your .properties file.");
            System.out.println();
        }
    }

    private static void runInteractive() {
        System.out.println("=== ecosystem.Ai Property Encryption Tool ===");
        System.out.println();

        Scanner scanner = new Scanner(System.in);
        // System.console() is null when the process is not attached to a terminal, for example
        // with piped input; the key and the plaintext are then read as visible lines through the
        // Scanner.
        Console console = System.console();

        String masterKey = System.getenv("ECOSYSTEM_ENCRYPT_KEY");
        // A non-empty environment key is used without prompting; there is no --key option in this
        // mode.
        if (masterKey != null && !masterKey.isEmpty()) {
            System.out.println("Using master key from ECOSYSTEM_ENCRYPT_KEY environment variable.");
        } else {
            System.out.print("Master key (or set ECOSYSTEM_ENCRYPT_KEY env var): ");
            if (console != null) {
                char[] keyChars = console.readPassword();
                masterKey = new String(keyChars);
            } else {
                masterKey = scanner.nextLine().trim();
            }
        }

        // Only the Scanner path trims the key; a key read from the console is used exactly as
        // typed.
        if (masterKey.isEmpty()) {
            exitWithError("Master key cannot be empty.");
        }

        StandardPBEStringEncryptor enc = SecurePropertyResolver.createEncryptor(masterKey);

        // Loops until q or quit. Choices are lower-cased, so "E", "e" and "Encrypt" all select
        // encryption.
        while (true) {
            System.out.println();
            System.out.print("[E]ncrypt, [D]ecrypt, or [Q]uit? ");
            String choice = scanner.nextLine().trim().toLowerCase();

            if (choice.equals("q") || choice.equals("quit")) {
                break;
            }

            if (choice.equals("e") || choice.equals("encrypt")) {
                System.out.print("Value to encrypt: ");
                String plaintext;
                // The plaintext is read without echo on a console and is never trimmed, so leading
                // or trailing spaces are encrypted as part of the value.
                if (console != null) {
                    char[] chars = console.readPassword();
                    plaintext = new String(chars);
                } else {
                    plaintext = scanner.nextLine();
                }

                String encrypted = enc.encrypt(plaintext);
                System.out.println("  => ENC(" + encrypted + ")");
            } else if (choice.equals("d") || choice.equals("decrypt")) {
                System.out.print("Value to decrypt (with or without ENC() wrapper): ");
                // Ciphertext is always read through the Scanner, trimmed, and unwrapped the same
                // way as in argument mode.
                String ciphertext = scanner.nextLine().trim();
                if (ciphertext.startsWith("ENC(") &&
                    ciphertext.endsWith(")")) {
                    ciphertext = ciphertext.substring(4,
                        ciphertext.length() - 1);
                }
                try {
                    String decrypted = enc.decrypt(ciphertext);
                    System.out.println("  => " + decrypted);
                } catch (Exception e) {
                    System.out.println("  ERROR: Decryption failed. Wrong key or corrupted value.");
                }
            } else {
                System.out.println("  Unknown option. Use E, D, or Q.");
            }
        }
    }

    private static void printUsage() {
        System.out.println("Usage: EncryptPropertyCLI [options] [value]");
        System.out.println();
        System.out.println("Options:");
        System.out.println("  --key, -k <key>    Master encryption key (or set ECOSYSTEM_ENCRYPT_KEY env var)");
        System.out.println("  --decrypt, -d      Decrypt mode (default is encrypt)");
        System.out.println("  --help, -h         Show this help");
        System.out.println();
        System.out.println("Examples:");
        System.out.println("  # Encrypt:");
        System.out.println("  export ECOSYSTEM_ENCRYPT_KEY=mySecret");
        System.out.println("  java -cp ecosystem-runtime.jar com.jalvelio.utils.EncryptPropertyCLI \"myPassword\"");
        System.out.println();
        System.out.println("  # Decrypt:");
        System.out.println("  java -cp ecosystem-runtime.jar com.jalvelio.utils.EncryptPropertyCLI -d \"ENC(abc123)\"");
        System.out.println();
        System.out.println("  # Interactive mode:");
        System.out.println("  java -cp ecosystem-runtime.jar com.jalvelio.utils.EncryptPropertyCLI");
    }

    /**
     * Writes to stderr with an "ERROR: " prefix and ends the JVM with status 1, so callers never
     * continue past it.
     */
    private static void exitWithError(String message) {
        System.err.println("ERROR: " + message);
        System.exit(1);
    }
}
