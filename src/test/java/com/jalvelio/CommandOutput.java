/*
 * Runs a command-line main with System.out swapped for an in-memory UTF-8 buffer and returns what
 * it printed.
 */
package com.jalvelio;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * What a command-line program prints while its main runs.
 */
public final class CommandOutput {

	public interface Main {
		void run() throws Exception;
	}

	private CommandOutput() {
	}

	public static String of(Main main) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			main.run();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			// Restored in finally, so a failing main, rethrown as IllegalStateException, still
			// hands System.out back for later tests.
			System.setOut(out);
		}
		return buffer.toString(StandardCharsets.UTF_8);
	}
}
