package com.jalvelio.utils;

import com.jalvelio.data.file.UserFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class RuntimeFile {

	public static boolean checkFile(String path) {
		return UserFiles.fileExists(path);
	}

	/**
	 * The whole file as text, or "" when it is not there.
	 */
	public static String readFile(String path) throws IOException {
		// An absent file reads as an empty string. Other read errors still throw IOException.
		if (!checkFile(path)) {
			return "";
		}
		return Files.readString(Paths.get(path));
	}
}
