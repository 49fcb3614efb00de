package com.jalvelio.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Resolves the legacy properties root directly from a single explicit path.
 *
 * <ul>
 *   <li>By default {@link #getLegacyPropertiesFilePath()} returns
 *       {@link #DEFAULT_LEGACY_FILE} ({@code "ecosystem.properties"}).</li>
 *   <li>When the {@code ECOSYSTEM_PROP_FILE} env variable is set and not blank, its value is used.</li>
 * </ul>
 */
public final class PropertiesPathResolver {

	/** Default legacy single-file name, resolved relative to cwd. */
	private static final String DEFAULT_LEGACY_FILE = "ecosystem.properties";

	private PropertiesPathResolver() {
	}

	/** Path used when loading legacy {@code ecosystem.properties} (env var resolution). */
	public static String getLegacyPropertiesFilePath() {
		String env = System.getenv("ECOSYSTEM_PROP_FILE");
		// Blank values fall back to the default; a non-blank value is returned untrimmed.
		return (env != null && !env.trim().isEmpty()) ? env : DEFAULT_LEGACY_FILE;
	}

	/**
	 * Directory that contains the resolved legacy file — used as resolution base for nested relative
	 * paths. File without a parent → cwd; explicit path → parent dir.
	 */
	public static Path getPropertiesBaseDirectory() {
		Path legacy = Paths.get(getLegacyPropertiesFilePath()).normalize();
		// Normalizing first means "./ecosystem.properties" also has no parent and falls back to
		// "."; "conf/app.properties" resolves to "conf".
		Path parent = legacy.getParent();
		return (parent != null) ? parent : Paths.get(".");
	}

	/** String form of {@link #getPropertiesBaseDirectory()} for convenience. */
	public static String getPropertiesBaseDirectoryString() {
		return getPropertiesBaseDirectory().toString();
	}
}
