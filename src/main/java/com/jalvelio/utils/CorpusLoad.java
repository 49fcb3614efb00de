package com.jalvelio.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.bson.Document;

/**
 * Corpora for the prediction selector: the merchant category codes and the cleaning of
 * descriptions before they are split into fragments.
 */
public class CorpusLoad {

	private static final String MCC_FILE = "mcc.json";

	/**
	 * MCC codes from mcc.json in the user.data folder, as {code: description}; empty when the file
	 * is not there.
	 */
	public Document getMCC() throws IOException {
		String data;
		try {
			// A settings failure is rethrown as IOException.
			data = new GlobalSettings().getData();
		} catch (Exception e) {
			throw new IOException(e);
		}
		// Without a data folder the path is relative to the working directory.
		Path path = Paths.get(data == null ? "" : data, MCC_FILE);
		if (!Files.exists(path)) {
			return new Document();
		}
		return Document.parse(Files.readString(path));
	}

	/**
	 * Lower case, every character other than a letter or digit becomes a space, and runs of spaces
	 * become one: "POS*Shell 24/7" gives "pos shell 24 7".
	 */
	public static String prepString(String text) {
		if (text == null) {
			return "";
		}
		// \p{L} and \p{N} keep non-Latin letters and digits. trim removes the space left by a
		// leading or trailing symbol.
		return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
	}
}
