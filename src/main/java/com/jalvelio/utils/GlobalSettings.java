/*
 * Loads one configuration set from a properties file, a campaign-specific file or a string, and
 * turns it into typed fields with defaults that the rest of the program reads through getters.
 * Every constructor ends in loadProperties or loadPropertiesFromString. Each of these fills the
 * shared properties object, passes it to SecurePropertyResolver.resolveAll and then calls
 * parseLoadedProperties, so fields hold parsed values only after that parse has run. A few getters
 * reshape values when read, such as the lookup-default flattening and the logging-collection
 * fallbacks. Static helpers build a server description document and open a MongoDB client from a
 * freshly loaded default configuration.
 */
package com.jalvelio.utils;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance holds its own parsed configuration, while the version string and the client
 * constants below are static and shared by all instances.
 */
public class GlobalSettings {

	private static final Logger LOGGER = LogManager.getLogger(GlobalSettings.class.getName());
	public MongoClient mongoClient;
	/**
	 * Field initializers run before any constructor body, so this environment snapshot is already
	 * in place when loadProperties reads ECOSYSTEM_PROP_FILE from it.
	 */
	Map<String, String> env = System.getenv();

	public static String version = "0.9.7.0";

	/**
	 * These static client settings are fixed in code and never read from the properties file;
	 * KAFKA_BROKERS is the only one of them declared per instance.
	 */
	public static String KAFKA_CLIENT = "localhost:2181";
	public String KAFKA_BROKERS = "localhost:9092";
	public static String CLIENT_ID = "ecosystem";
	public static String TOPIC_NAME = "ecosystem1";
	public static String GROUP_ID_CONFIG = "consumerGroup1";
	public static Integer MAX_NO_MESSAGE_FOUND_COUNT = 100;
	public static String OFFSET_RESET_LATEST = "latest";
	public static String OFFSET_RESET_EARLIER = "earliest";
	public static Integer MAX_POLL_RECORDS = 1;

	/**
	 * parseLoadedProperties replaces this with the JSON object parsed from kafka.logging, or with
	 * an empty object when the key is absent; malformed JSON throws out of the parse and fails
	 * construction.
	 */
	public JSONObject kafkaLogging = new JSONObject();

	public JSONObject getKafkaLogging() {
		return kafkaLogging;
	}

	/**
	 * The no-argument constructor loads this name, and loadProperties lets ECOSYSTEM_PROP_FILE
	 * override only this exact string.
	 */
	public String propertiesFile = "ecosystem.properties";
	/**
	 * Holds the raw keys and values from the most recent load;
	 * clearPredictorOfferMatrixInMemoryOnly writes into it afterwards.
	 */
	public Properties properties;
	private String project_status;
	private String project_version;
	private String deployment_id; // <- predictor.name
	private String deployment_version; // <- predictor.version, defaults to ""
	private String loggingDatabase;
	private String loggingCollection;
	private String loggingCollectionResponse;
	private String mongoConnect;
	private String mongoConnectLogging;
	private String mongoServer;
	private String mongoPort;
	private String mongoUsername;
	private String mongoPassword;
	private Boolean loggingDetail;
	private String home;
	private String data;
	private String models;
	private String profiles;
	private String mojo;
	/**
	 * Set to null, with patternduration set to -1, whenever predictor.pattern or
	 * predictor.patternduration is missing or fails to parse, so the two are always valid or
	 * invalid together.
	 */
	private int[] pattern;
	private int patternduration;
	/**
	 * Null when predictor.corpora is absent, blank or not a valid JSON array.
	 */
	private JSONArray corpora;
	private String prestoURL;
	private String prestoConnection;
	private String predictorFeatures;
	private String predictorPostScoreLookup;
	private String predictorParamLookup;
	private String predictorParamLookupDefault;
	private String predictorParamDynamic;
	private String predictorParamDynamicTypes;
	private String predictorApiSources;
	private String predictorOfferMatrix;
	private String predictorOfferBudget;
	private String predictorOfferBudgetParams;
	private String predictorWhitelistLookup;
	private String predictorwhiteListLogicin;
	private int offerCache;
	private Double epsilon;
	private String selectorSetup;
	private String selectorModel;
	private String pluginPreScore;
	private String pluginPostScore;
	private String pluginReward;
	private String modelType;
	private String twoTowerUserEmbed;
	private String twoTowerRunId;
	private String twoTowerEmbeddingDb;
	private String twoTowerUserCollection;
	private String twoTowerItemCollection;
	private String twoTowerCustomerKey;
	private String twoTowerOfferKey;
	private String twoTowerMetric;
	private String twoTowerContextFeatures;
	private String twoTowerContextFusion;
	private String twoTowerContextHidden;
	private String defaultDateFormat;
	/**
	 * The parse fills the numeric and boolean fields below with their own defaults (5, 0, true,
	 * false); if the parse never runs, they keep Java's zero values instead.
	 */
	private int skipCountProcess;
	private long aggregationCacheTtlMs;
	private boolean aggregationWriteDenorm;
	private boolean aggregationUseDenorm;
	private boolean contributions;

	/**
	 * Get the skip count for processing.
	 * 
	 * @return Skip count from properties, or default value if not configured
	 */
	public int getSkipCountProcess() {
		// A non-numeric skip.count.process, including an empty value, is not caught:
		// Integer.parseInt throws out of parseLoadedProperties and the constructor fails.
		return skipCountProcess;
	}

	public long getAggregationCacheTtlMs() {
		return aggregationCacheTtlMs;
	}

	public boolean getAggregationWriteDenorm() {
		return aggregationWriteDenorm;
	}

	public boolean getAggregationUseDenorm() {
		return aggregationUseDenorm;
	}

	public boolean getContributions() {
		return contributions;
	}

	JSONObject deploymentConfig = new JSONObject();

	/**
	 * Campaign files are named prefix + sanitized id + extension; for example, the campaign id
	 * "spring sale" maps to ecosystem-spring_sale.properties.
	 */
	public static final String CAMPAIGN_FILE_PREFIX = "ecosystem-";

	public static final String PROPERTIES_EXTENSION = ".properties";

	public static final String DEFAULT_LOGGING_COLLECTION = "ecosystemruntime";

	public static final String DEFAULT_LOGGING_COLLECTION_RESPONSE = "ecosystemruntime_response";

	/**
	 * Used whenever date.format is absent or empty, and also by getDefaultDateFormat when no parse
	 * has run.
	 */
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX";

	/**
	 * Constructor with file path (used by static factory methods)
	 */
	public GlobalSettings(String propertiesFile) throws Exception {
		// The path is taken as given, except that the exact name ecosystem.properties may be
		// swapped for ECOSYSTEM_PROP_FILE; a missing file throws FileNotFoundException.
		loadProperties(propertiesFile);
	}

	/**
	 * Constructor that accepts properties content directly as a String.
	 * 
	 * @param propertiesContent the properties content as a string, or null/empty for
	 *                          defaults only
	 * @param fromString        marker parameter to distinguish from file-based
	 *                          constructor
	 */
	public GlobalSettings(String propertiesContent, boolean fromString) throws Exception {
		// The flag only gives this constructor a signature distinct from GlobalSettings(String);
		// passing false is rejected before anything is loaded.
		if (!fromString) {
			throw new IllegalArgumentException(
					"Use GlobalSettings(String) for file paths, or set fromString=true for string content");
		}
		// Null or empty content leaves an empty Properties and skips parsing entirely, so fields
		// keep Java defaults rather than parse defaults; for example, getSkipCountProcess then
		// returns 0, not 5.
		loadPropertiesFromString(propertiesContent);
	}

	// Campaign support - loads properties for a specific campaign ID
	public static GlobalSettings forCampaign(String campaignId) throws Exception {
		// A null or empty id falls back to the default file, which still throws if that file is
		// missing.
		if (campaignId != null && !campaignId.isEmpty()) {
			// Use PropertiesPathResolver for consistent path resolution
			Path baseDir = PropertiesPathResolver.getPropertiesBaseDirectory();
			// Every character outside letters, digits, underscore and hyphen becomes an
			// underscore, so "a/b.c" becomes "a_b_c" and the id cannot add separators or dots to
			// the resolved path.
			String sanitizedCampaignId = campaignId.replaceAll("[^a-zA-Z0-9_-]", "_");
			String campaignFileName = CAMPAIGN_FILE_PREFIX + sanitizedCampaignId + PROPERTIES_EXTENSION;
			Path campaignFilePath = baseDir.resolve(campaignFileName);
			LOGGER.info("GlobalSettings:forCampaign: === LOADING CAMPAIGN: " + campaignId + " ===");
			LOGGER.info("GlobalSettings:forCampaign: Campaign properties file: " + campaignFilePath.toString());
			// Checking here makes a missing campaign fail with the full resolved campaign path in
			// both the log and the exception.
			if (!Files.exists(campaignFilePath)) {
				LOGGER.error("GlobalSettings:forCampaign: Campaign properties file NOT FOUND: " + campaignFilePath);
				throw new FileNotFoundException("Campaign properties file not found: " + campaignFilePath);
			}
			LOGGER.info("GlobalSettings:forCampaign: File exists, size = "
					+ Files.size(campaignFilePath) + " bytes");
			return new GlobalSettings(campaignFilePath.toString());
		} else {
			LOGGER.warn("GlobalSettings:forCampaign: No campaign ID provided, using default settings");
			return new GlobalSettings();
		}
	}

	/**
	 * Load properties from a String.
	 * This mirrors loadProperties(String) but reads from a String instead of file.
	 * 
	 * @param propertiesContent the properties content as a string (properties
	 *                          format)
	 */
	private void loadPropertiesFromString(String propertiesContent) throws Exception {
		LOGGER.info("GlobalSettings:loadPropertiesFromString: === START LOADING PROPERTIES FROM STRING ===");
		LOGGER.info("GlobalSettings:loadPropertiesFromString: Content is "
				+ (propertiesContent == null ? "NULL" : "NOT NULL"));
		LOGGER.info("GlobalSettings:loadPropertiesFromString: Content length: "
				+ (propertiesContent != null ? propertiesContent.length() : 0) + " chars");

		if (propertiesContent != null && propertiesContent.length() > 0) {
			// Content itself is not logged as it may hold credentials
			LOGGER.info("GlobalSettings:loadPropertiesFromString: Content provided");
		} else {
			LOGGER.error("GlobalSettings:loadPropertiesFromString: CONTENT IS EMPTY OR NULL - THIS IS THE BUG!");
		}

		// A fresh Properties is created before the content check, so even empty content leaves a
		// non-null, empty set.
		properties = new Properties();
		if (propertiesContent != null && !propertiesContent.isEmpty()) {
			try (InputStream inputStream = new ByteArrayInputStream(
					propertiesContent.getBytes(StandardCharsets.UTF_8))) {
				properties.load(inputStream);
			}

			// SECURITY: Resolve encrypted properties and environment variable placeholders
			SecurePropertyResolver.resolveAll(properties);

			LOGGER.info("GlobalSettings:loadPropertiesFromString: Loaded " + properties.size() + " properties");
			// Only key names are logged here, not values.
			LOGGER.info("GlobalSettings:loadPropertiesFromString: Property keys: " + properties.keySet());

			// Log whether mongo.connect is present (value may hold credentials)
			String rawMongoConnect = properties.getProperty("mongo.connect");
			LOGGER.info("GlobalSettings:loadPropertiesFromString: Raw mongo.connect = "
					+ (rawMongoConnect != null ? "SET" : "NULL"));
			LOGGER.info("GlobalSettings:loadPropertiesFromString: === END LOADING - NOW PARSING ===");

			// Parsing is reached only for non-empty content; see the constructor note for what
			// empty content leaves behind.
			parseLoadedProperties(); // Call shared parsing logic
		} else {
			LOGGER.error("GlobalSettings:loadPropertiesFromString: Cannot load from null/empty content!");
		}
	}

	static public String getVersion() {
		return version;
	}

	public String getProjectStatus() {
		return project_status;
	}

	public String getProjectVersion() {
		return project_version;
	}

	public String getProjectDeploymentID() {
		return deployment_id;
	}

	/**
	 * Returns the same value as getProjectDeploymentID: predictor.name, or ecosystem_predictor
	 * when that key is absent.
	 */
	public String getCampaign() {
		return deployment_id;
	}

	public String getProjectDeploymentVersion() {
		return deployment_version;
	}

	public String getModels() {
		return models;
	}

	public String getPredictorParamLookup() {
		return predictorParamLookup;
	}

	public String getPredictorParamDynamic() {
		return predictorParamDynamic;
	}

	public String getPredictorParamDynamicTypes() {
		return predictorParamDynamicTypes;
	}

	/**
	 * Normalizes predictor.param.lookup.default on each call and leaves the stored string
	 * unchanged. A value not starting with '[' is returned as is. An array whose second character
	 * is '{' is merged into one JSON object. Any other array is flattened into comma-separated
	 * text.
	 */
	public String getPredictorParamLookupDefault() {
		// Null or empty is returned unchanged, which also keeps the charAt calls below off an
		// empty string.
		if (predictorParamLookupDefault == null || predictorParamLookupDefault.isEmpty())
			return predictorParamLookupDefault;
		// For a value that does not start with '[', this builder keeps the original text, and the
		// final return hands it back untouched.
		StringBuilder paramDefault = new StringBuilder(predictorParamLookupDefault);
		if (predictorParamLookupDefault.charAt(0) == '[') {
			// The value is parsed before the branch is chosen, so text that starts with '[' but is
			// not a valid JSON array throws JSONException to the caller.
			JSONArray paramDefaultArray = new JSONArray(predictorParamLookupDefault);
			if (predictorParamLookupDefault.charAt(1) == '{') { // then it's actually a JSON
				JSONObject paramDefaultCombined = new JSONObject();
				for (int i = 0; i < paramDefaultArray.length(); i++) {
					JSONObject paramDefaultIter = paramDefaultArray.getJSONObject(i);
					JSONArray key_array = paramDefaultIter.names();
					for (int j = 0; j < key_array.length(); j++) {
						String key = key_array.getString(j);
						// The first object to define a key wins; for example,
						// [{"a":1},{"a":2,"b":3}] becomes {"a":1,"b":3}.
						if (!paramDefaultCombined.has(key)) {
							paramDefaultCombined.put(key, paramDefaultIter.get(key));
						}
					}

				}
				paramDefault = new StringBuilder(paramDefaultCombined.toString());
			} else if (predictorParamLookupDefault.charAt(0) == '['){ // if an array
				paramDefault = new StringBuilder();
				for (int i = 0; i < paramDefaultArray.length(); i++) {
					// Each element must itself be an array. Its JSON text has quotes and brackets
					// removed, so [["x","y"],["z"]] yields "x,y" and "z", which are joined into
					// "x,y,z". Quotes or brackets inside the values are stripped as well.
					String default_iter = paramDefaultArray.getJSONArray(i).toString().replaceAll("[\"\\[\\]]", "");
					paramDefault.append(default_iter);
					if (i < paramDefaultArray.length() - 1) {
						paramDefault.append(",");
					}
				}
			}
				else {
				return predictorParamLookupDefault;
			}
		}
		return paramDefault.toString();
	}

	public String getPredictorApiSources() {
		return predictorApiSources;
	}

	public String getPredictorFeatures() {
		return predictorFeatures;
	}

	public String getPredictorPostScoreLookup() {
		return predictorPostScoreLookup;
	}

	public String getPredictorOfferMatrix() {
		return predictorOfferMatrix;
	}

	/**
	 * Clear the predictor.offer.matrix in memory ONLY.
	 * No database calls. No file writes.
	 * 
	 * After this call:
	 * - predictorOfferMatrix = "{}"
	 * - the predictor.offer.matrix property (if properties are loaded) = "{}"
	 */
	public void clearPredictorOfferMatrixInMemoryOnly() {
		// Update the properties object if it exists
		if (properties != null) {
			// Updating both the raw property and the field keeps later readers of either one in
			// agreement.
			properties.setProperty("predictor.offer.matrix", "{}");
		}

		// Update in-memory field
		this.predictorOfferMatrix = "{}";
	}

	public String getPredictorOfferBudget() {
		return predictorOfferBudget;
	}

	public String getPredictorOfferBudgetParams() {
		return predictorOfferBudgetParams;
	}

	public String gePredictorWhitelistLookup() {
		return predictorWhitelistLookup;
	}

	public String getPredictorWhiteListLogicin() {
		return predictorwhiteListLogicin;
	}

	public String getPluginPreScore() {
		return pluginPreScore;
	}

	public String getPluginPostScore() {
		return pluginPostScore;
	}

	public String getPluginReward() {
		return pluginReward;
	}

	public String getModelType() {
		return modelType;
	}

	public String getTwoTowerUserEmbed() {
		return twoTowerUserEmbed;
	}

	public String getTwoTowerRunId() {
		return twoTowerRunId;
	}

	public String getTwoTowerEmbeddingDb() {
		return twoTowerEmbeddingDb;
	}

	public String getTwoTowerUserCollection() {
		return twoTowerUserCollection;
	}

	public String getTwoTowerItemCollection() {
		return twoTowerItemCollection;
	}

	public String getTwoTowerCustomerKey() {
		return twoTowerCustomerKey;
	}

	public String getTwoTowerOfferKey() {
		return twoTowerOfferKey;
	}

	public String getTwoTowerMetric() {
		return twoTowerMetric;
	}

	/**
	 * Get the context tower feature field names for the user tower
	 * (predictor.twotower.context.features).
	 */
	public String getContextTowerFeatures() {
		return twoTowerContextFeatures;
	}

	/**
	 * Get the context fusion type, defaults to "additive".
	 */
	public String getContextFusionType() {
		return twoTowerContextFusion;
	}

	/**
	 * Get the context tower hidden layer sizes (predictor.twotower.context.hidden).
	 */
	public String getContextTowerHiddenSize() {
		return twoTowerContextHidden;
	}

	/**
	 * Check if a context tower is configured for the user tower.
	 * @return true if context features are configured
	 */
	public boolean hasContextTowerConfig() {
		// A value made only of whitespace counts as not configured, the same as null.
		return twoTowerContextFeatures != null && !twoTowerContextFeatures.isBlank();
	}

	public String getLoggingDatabase() {
		return loggingDatabase;
	}

	public String getLoggingCollection() {
		// The fallback is applied again here because the field stays null when no parse ran, such
		// as after empty string content; a blank or missing value yields ecosystemruntime.
		return firstNonBlank(loggingCollection, DEFAULT_LOGGING_COLLECTION);
	}

	public String getLoggingCollectionResponse() {
		return firstNonBlank(loggingCollectionResponse, DEFAULT_LOGGING_COLLECTION_RESPONSE);
	}

	/**
	 * Returns the stored array itself, so a caller that modifies it changes what later calls see.
	 */
	public int[] getPattern() {
		return pattern;
	}

	public JSONArray getCorpora() {
		return corpora;
	}

	public int getPatternDuration() {
		return patternduration;
	}

	public int getOfferCache() {
		return offerCache;
	}

	/**
	 * Boxed value that is 0.0 after any parse, but null if no parse ran.
	 */
	public Double getEpsilon() {
		return epsilon;
	}

	public String getSelectorSetup() {
		return selectorSetup;
	}

	public String getSelectorModel() {
		return selectorModel;
	}

	public String getPrestoURL() {
		return prestoURL;
	}

	public String getPrestoConnection() {
		return prestoConnection;
	}

	public String getMojo() {
		return mojo;
	}

	public String getMongoConnect() {
		return mongoConnect;
	}

	public String getMongoConnectLogging() {
		return mongoConnectLogging;
	}

	public String getMongoServer() {
		return mongoServer;
	}

	public String getMongoPort() {
		return mongoPort;
	}

	public String getMongoUsername() {
		return mongoUsername;
	}

	public String getMongoPassword() {
		return mongoPassword;
	}

	/**
	 * Null if no parse ran; otherwise true only for the text "true" in any letter case.
	 */
	public Boolean getLoggingDetail() {
		return loggingDetail;
	}

	public String getHome() {
		return home;
	}

	public String getData() {
		return data;
	}

	public String getProfiles() {
		return profiles;
	}

	/**
	 * Get the default date format for parsing date/date-time values.
	 * Can be configured via date.format property.
	 * Defaults to DEFAULT_DATE_FORMAT.
	 * 
	 * @return Date format string for SimpleDateFormat
	 */
	public String getDefaultDateFormat() {
		// The null check covers instances whose parse never ran; the parse itself already replaces
		// an empty date.format with the default.
		return defaultDateFormat != null ? defaultDateFormat : DEFAULT_DATE_FORMAT;
	}

	public GlobalSettings() throws Exception {
		// The propertiesFile field is already initialized at this point, so this always requests
		// ecosystem.properties, subject to the environment override.
		loadProperties(propertiesFile);
	}

	/**
	 * Returns the path actually loaded, which may be the ECOSYSTEM_PROP_FILE override; the
	 * constructors discard this return value.
	 */
	private String loadProperties(String propertiesFile) throws Exception {
		// Check ECOSYSTEM_PROP_FILE environment variable only for the default
		// ecosystem.properties file.
		// Other paths (e.g., from forCampaign()) are not overridden.
		if ("ecosystem.properties".equals(propertiesFile)) {
			String ECOSYSTEM_PROP_FILE = env.get("ECOSYSTEM_PROP_FILE");
			if (ECOSYSTEM_PROP_FILE != null) {
				LOGGER.info("GlobalSettings:loadProperties: Using ECOSYSTEM_PROP_FILE env override: " + ECOSYSTEM_PROP_FILE);
				propertiesFile = ECOSYSTEM_PROP_FILE;
			}
		}
		
		LOGGER.info("GlobalSettings:loadProperties: === LOADING FROM FILE: " + propertiesFile + " ===");
		
		try {
			properties = new Properties();
			
			// Check if file exists first
			File propFile = new File(propertiesFile);
			if (!propFile.exists()) {
				LOGGER.error("GlobalSettings:loadProperties: FILE DOES NOT EXIST: " + propertiesFile);
				LOGGER.error("GlobalSettings:loadProperties: Absolute path would be: " + propFile.getAbsolutePath());
				// This exception is caught just below, logged a second time and rethrown
				// unchanged.
				throw new FileNotFoundException("Properties file not found: " + propertiesFile);
			} else {
				LOGGER.info("GlobalSettings:loadProperties: File exists, size = " + propFile.length() + " bytes");
				if (propFile.length() == 0) {
					LOGGER.warn("GlobalSettings:loadProperties: File is EMPTY (0 bytes)!");
				}
			}
			
			InputStream inputStream = new FileInputStream(propertiesFile);
			properties.load(inputStream);
			inputStream.close();
			// SECURITY: Resolve encrypted properties and environment variable placeholders
			SecurePropertyResolver.resolveAll(properties);
			LOGGER.info("GlobalSettings:loadProperties: Loaded " + properties.size() + " properties from file");
			if (properties.size() == 0) {
				LOGGER.warn("GlobalSettings:loadProperties: FILE IS EMPTY - no properties loaded!");
			} else {
				// Properties keeps no insertion order, so these ten keys are an arbitrary sample
				// rather than the first ten in the file.
				LOGGER.info("GlobalSettings:loadProperties: Property keys (first 10): " + properties.keySet().stream().limit(10).toList());
			}
			parseLoadedProperties(); // Call shared parsing logic
		}
		catch (FileNotFoundException e) {
			LOGGER.error("GlobalSettings:loadProperties:E900: File not found: " + propertiesFile);
			throw e;
		}
		return propertiesFile;
	}

	/**
	 * Shared property parsing logic used by both file-based and string-based loading.
	 * This parses the properties object into the instance fields.
	 */
	private void parseLoadedProperties() {
		// Parse skip.count.process property
		if (properties.containsKey("skip.count.process")) {
			// Integer.parseInt is not guarded, unlike the numeric keys below, so a bad value here
			// aborts the whole load.
			skipCountProcess = Integer.parseInt(properties.getProperty("skip.count.process"));
		} else {
			skipCountProcess = 5; // Default value
		}

		// An unparseable TTL such as "5m" becomes 0, the same as an absent key.
		if (properties.containsKey("predictor.aggregation.cache.ttl.ms")) {
			try {
				aggregationCacheTtlMs = Long.parseLong(properties.getProperty("predictor.aggregation.cache.ttl.ms"));
			} catch (NumberFormatException ex) {
				aggregationCacheTtlMs = 0L;
			}
		} else {
			aggregationCacheTtlMs = 0L;
		}

		// write_denorm defaults to true
		if (properties.containsKey("rolling.aggregation.write_denorm")) {
			// Boolean.parseBoolean is true only for "true" in any case, so a value such as "yes"
			// turns this off even though an absent key leaves it on.
			aggregationWriteDenorm = Boolean.parseBoolean(
					properties.getProperty("rolling.aggregation.write_denorm"));
		} else {
			aggregationWriteDenorm = true;
		}

		// use_denorm defaults to false
		if (properties.containsKey("rolling.aggregation.use_denorm")) {
			aggregationUseDenorm = Boolean.parseBoolean(
					properties.getProperty("rolling.aggregation.use_denorm"));
		} else {
			aggregationUseDenorm = false;
		}

		if (properties.containsKey("model.explainability")) {
			contributions = Boolean.valueOf(properties.getProperty("model.explainability"));
		} else {
			contributions = false;
		}

		// Parse deployment configuration
		if (properties.containsKey("predictor.name")) {
			// The default applies only when the key is absent; a key present with an empty value
			// yields an empty id.
			deployment_id = properties.getProperty("predictor.name");
		} else {
			deployment_id = "ecosystem_predictor";
		}
		if (properties.containsKey("predictor.version")) {
			deployment_version = properties.getProperty("predictor.version");
		} else {
			deployment_version = "";
		}
		if (properties.containsKey("kafka.logging")) {
			kafkaLogging = new JSONObject(properties.getProperty("kafka.logging"));
		} else {
			kafkaLogging = new JSONObject();
		}
		if (properties.containsKey("mongo.connect")) {
			// The MONGO_CONNECT environment value takes precedence, but it is consulted only when
			// the file has a mongo.connect key; without the key, mongoConnect stays null even if
			// the environment variable is set.
			mongoConnect = EnvironmentalVariables.getEnv("MONGO_CONNECT");
			if (mongoConnect == null) {
				mongoConnect = properties.getProperty("mongo.connect");
			}
			LOGGER.debug("GlobalSettings:parseLoadedProperties: mongo.connect LOADED = " + (mongoConnect != null ? "SET" : "NULL"));
		} else {
			// With no connection string, connectMongoDBUnsecure returns null instead of a client.
			mongoConnect = null;
			if (properties.size() == 0) {
				LOGGER.info("GlobalSettings:parseLoadedProperties: No properties loaded (empty file or no content provided)");
			} else {
				LOGGER.warn("GlobalSettings:parseLoadedProperties: mongo.connect NOT FOUND but " + properties.size() + " other properties exist!");
				LOGGER.warn("GlobalSettings:parseLoadedProperties: Available keys: " + properties.keySet());
			}
		}

		if (properties.containsKey("mongo.server")) {
			mongoServer = properties.getProperty("mongo.server");
		} else {
			mongoServer = "localhost";
		}
		if (properties.containsKey("mongo.port")) {
			mongoPort = properties.getProperty("mongo.port");
		} else {
			mongoPort = "27017";
		}
		if (properties.containsKey("mongo.ecosystem.user")) {
			mongoUsername = properties.getProperty("mongo.ecosystem.user");
		} else {
			mongoUsername = "";
		}
		if (properties.containsKey("mongo.ecosystem.password")) {
			mongoPassword = properties.getProperty("mongo.ecosystem.password");
		} else {
			mongoPassword = "";
		}
		if (properties.containsKey("logging.detail")) {
			loggingDetail = Boolean.valueOf(String.valueOf(properties.get("logging.detail")));
		} else {
			loggingDetail = false;
		}
		// User metrics logging
		try {
			loggingDatabase = properties.getProperty("logging.database");
			// firstNonBlank trims the value, so " runtime " becomes "runtime", and a blank or
			// missing value becomes the default name.
			loggingCollection = firstNonBlank(properties.getProperty("logging.collection"),
					DEFAULT_LOGGING_COLLECTION);
			loggingCollectionResponse = firstNonBlank(properties.getProperty("logging.collection.response"),
					DEFAULT_LOGGING_COLLECTION_RESPONSE);
		} catch (Exception ex) {
			loggingCollection = firstNonBlank(loggingCollection, DEFAULT_LOGGING_COLLECTION);
			loggingCollectionResponse = firstNonBlank(loggingCollectionResponse, DEFAULT_LOGGING_COLLECTION_RESPONSE);
			LOGGER.info("GlobalSettings:parseLoadedProperties:I001: No logging properties: logging.*: " + ex);
		}
		// User metrics
		profiles = properties.getProperty("user.profiles");
		data = properties.getProperty("user.data");
		models = properties.getProperty("user.generated.models");

		// Presto connection
		try {
			prestoConnection = properties.getProperty("presto.connection");
			prestoURL = properties.getProperty("presto.url");
		} catch (Exception ex) {
			LOGGER.debug("GlobalSettings:parseLoadedProperties: No Presto setup.");
		}

		// Mojo
		try {
			mojo = properties.getProperty("mojo.key");
		} catch (Exception ex) {
			LOGGER.debug("GlobalSettings:parseLoadedProperties: No key properties: mojo.key");
		}
		// Predictor user parameter values
		try {
			// getProperty returns null for an absent key instead of throwing, so an absent key
			// leaves this field, and the lookups after it, null.
			predictorParamLookup = properties.getProperty("predictor.param.lookup");
		} catch (Exception ex) {
			predictorParamLookup = "{}";
			LOGGER.debug("GlobalSettings:parseLoadedProperties: No key properties: predictor.param.lookup");
		}
		try {
			predictorParamLookupDefault = properties.getProperty("predictor.param.lookup.default");
		} catch (Exception ex) {
			predictorParamLookupDefault = "{}";
			LOGGER.debug("GlobalSettings:parseLoadedProperties: No key properties: predictor.param.lookup.default");
		}
		try {
            predictorParamDynamic = properties.getProperty("predictor.param.dynamic");
        } catch (Exception ex) {
            predictorParamDynamic = null;
            LOGGER.debug("GlobalSettings:parseLoadedProperties: No key properties: predictor.param.dynamic");

        }
		try {
            predictorParamDynamicTypes = properties.getProperty("predictor.param.dynamic.types");
        } catch (Exception ex) {
			predictorParamDynamicTypes = null;
            LOGGER.debug("GlobalSettings:parseLoadedProperties: No key properties: predictor.param.dynamic.types");
        }
		try {
			predictorFeatures = properties.getProperty("predictor.param.lookup.features");
		} catch (Exception ex) {
			predictorFeatures = "{}";
			LOGGER.debug("GlobalSettings:parseLoadedProperties: No key properties: predictor.param.lookup.features");
		}

		// Predictor API data sources
		try {
			predictorApiSources = properties.getProperty("predictor.api.sources");
		} catch (Exception ex) {
			predictorApiSources = "[]";
			LOGGER.debug("GlobalSettings:parseLoadedProperties: No key properties: predictor.api.sources");
		}

		// Predictor live lookups
		try {
			predictorPostScoreLookup = properties.getProperty("predictor.post.lookup");
		} catch (Exception ex) {
			predictorPostScoreLookup = "{}";
			LOGGER.debug("GlobalSettings:parseLoadedProperties: No key properties: predictor.post.lookup");
		}
		// Predictor Offer matrix
		try {
			predictorOfferMatrix = properties.getProperty("predictor.offer.matrix");
		} catch (Exception ex) {
			predictorOfferMatrix = "{}";
			LOGGER.debug("GlobalSettings:parseLoadedProperties: No key properties: predictor.offer.matrix");
		}
		// Predictor Offer Budget keys
		try {
			predictorOfferBudget = properties.getProperty("predictor.offer.budget");
		} catch (Exception ex) {
			predictorOfferBudget = null;
			LOGGER.debug("GlobalSettings:parseLoadedProperties: No key properties: predictor.offer.budget");
		}
		// Whitelists lookup and logicin
		try {
			predictorWhitelistLookup = properties.getProperty("predictor.whitelist.lookup");
			predictorwhiteListLogicin = properties.getProperty("predictor.whitelist.logicin");
		} catch (Exception ex) {
			predictorWhitelistLookup = null;
			predictorwhiteListLogicin = null;
		}
		// Budget params
		try {
			predictorOfferBudgetParams = properties.getProperty("predictor.offer.budget.params");
		} catch (Exception ex) {
			predictorOfferBudgetParams = "{}";
			LOGGER.debug("GlobalSettings:parseLoadedProperties: No budget properties: predictor.offer.budget.params");
		}
		// predictor epsilon
		epsilon = 0.0;
		try {
			epsilon = Double.parseDouble(properties.getProperty("predictor.epsilon"));
		} catch (Exception ex) {
			epsilon = 0.0;
		}
		// predictor offer cache
		offerCache = 0;
		try {
			// Integer.parseInt(null) throws NumberFormatException, so an absent key gives 0, the
			// same as an invalid one.
			offerCache = Integer.parseInt(properties.getProperty("predictor.offercache"));
		} catch (Exception ex) {
			offerCache = 0;
		}
		// predictor pattern & length
		try {
			// Duration and pattern must both parse; "1,2,3" gives [1,2,3], but "1, 2" fails on "
			// 2" because parseInt rejects spaces, which resets both fields.
			patternduration = Integer.parseInt(properties.getProperty("predictor.patternduration"));
			String work = properties.getProperty("predictor.pattern");
			String[] inputNumber = work.split(",");
			// The array is filled in a local first, so a partly parsed pattern is never stored in
			// the field.
			int[] pattern = new int[inputNumber.length];
			for (int i = 0; i < inputNumber.length; i++) {
				pattern[i] = Integer.parseInt(inputNumber[i]);
			}
			this.pattern = pattern;
		} catch (Exception ex) {
			this.pattern = null;
			patternduration = -1;
		}
		// Declared outside the try so the catch can include the raw text in its log.
		String corporaWork = null;
		try {
			corporaWork = properties.getProperty("predictor.corpora");
			if (corporaWork != null && !corporaWork.trim().isEmpty()) {
				JSONArray corporaArray = new JSONArray(corporaWork);
				this.corpora = corporaArray;
				LOGGER.debug("GlobalSettings:parseLoadedProperties: Loaded predictor.corpora with "
						+ corpora.length() + " entries");
			} else {
				this.corpora = null;
				LOGGER.debug("GlobalSettings:parseLoadedProperties: No predictor.corpora defined");
			}
		} catch (Exception ex) {
			// The logged text is cut to its first 100 characters plus "..." to keep long JSON out
			// of the log line.
			LOGGER.info("GlobalSettings:parseLoadedProperties:I002: Failed to parse predictor.corpora: "
					+ (corporaWork != null ? corporaWork.substring(0, Math.min(100, corporaWork.length())) + "..."
							: "null")
					+ " - " + ex.getMessage());
			this.corpora = null;
		}
		
		// predictor selector overrides
		try {
			selectorSetup = properties.getProperty("predictor.selector.setup");
			selectorModel = properties.getProperty("predictor.selector.model");
		} catch (Exception ex) {
			selectorSetup = null;
			selectorModel = null;
			LOGGER.info("GlobalSettings:parseLoadedProperties:I001:predictor.selector: " + ex);
		}
		// Plugin scripts
		try {
			pluginPreScore = properties.getProperty("plugin.prescore");
		} catch (Exception ex) {
			pluginPreScore = null;
			LOGGER.info("GlobalSettings:parseLoadedProperties:I001:plugin.prescore: " + ex);
		}
		// An absent plugin.prescore falls back to a built-in class name; the same rule applies to
		// the post-score and reward plugins below.
		if (pluginPreScore == null) { // default pre-score
			pluginPreScore = "com.jalvelio.plugin.customer.DefaultPreScore";
		}
		try {
			pluginPostScore = properties.getProperty("plugin.postscore");
		} catch (Exception ex) {
			pluginPostScore = null;
			LOGGER.info("GlobalSettings:parseLoadedProperties:I001:plugin.postscore: " + ex);
		}
		if (pluginPostScore == null) { // default post-score
			pluginPostScore = "com.jalvelio.plugin.customer.PostScoreBasic";
		}
		try {
			pluginReward = properties.getProperty("plugin.reward");
		} catch (Exception ex) {
			pluginReward = "com.jalvelio.plugin.reward.DefaultReward";
			LOGGER.info("GlobalSettings:parseLoadedProperties:I001:plugin.reward default loaded after error: " + ex);
		}
		if (pluginReward == null) {
			pluginReward = "com.jalvelio.plugin.reward.DefaultReward";
		}
		// Model type
		try {
			modelType = properties.getProperty("predictor.model.type");
		} catch (Exception ex) {
			modelType = null;
			LOGGER.debug("GlobalSettings:parseLoadedProperties: No key properties: predictor.model.type");
		}

		// Two-Tower model configuration
		try {
			twoTowerUserEmbed = properties.getProperty("predictor.twotower.user.embed");
		} catch (Exception ex) {
			twoTowerUserEmbed = null;
		}
		// Unlike the keys after it, the run id has no default and is null when absent; the
		// two-argument getProperty calls apply their default only when a key is absent, not when
		// it is empty.
		twoTowerRunId = properties.getProperty("predictor.twotower.run.id");
		twoTowerEmbeddingDb = properties.getProperty("predictor.twotower.embedding.db", "logging");
		twoTowerUserCollection = properties.getProperty(
				"predictor.twotower.user.collection", "two_tower_user_embeddings");
		twoTowerItemCollection = properties.getProperty(
				"predictor.twotower.item.collection", "two_tower_item_embeddings");
		twoTowerCustomerKey = properties.getProperty(
				"predictor.twotower.customer.key", "customer_id");
		twoTowerOfferKey = properties.getProperty(
				"predictor.twotower.offer.key", "offer");
		twoTowerMetric = properties.getProperty(
				"predictor.twotower.metric", "cosine");

		// Context Tower configuration for two-tower models
		twoTowerContextFeatures = properties.getProperty("predictor.twotower.context.features");
		twoTowerContextFusion = properties.getProperty(
				"predictor.twotower.context.fusion", "additive");
		twoTowerContextHidden = properties.getProperty("predictor.twotower.context.hidden");
		
		// Date format configuration for date/date-time parsing
		try {
			String dateFormat = properties.getProperty("date.format");
			// An empty date.format falls back to the default here, unlike most string keys, which
			// keep empty values as they are.
			this.defaultDateFormat = dateFormat != null && !dateFormat.isEmpty()
					? dateFormat
					: DEFAULT_DATE_FORMAT;
		} catch (Exception ex) {
			this.defaultDateFormat = DEFAULT_DATE_FORMAT;
			LOGGER.info("GlobalSettings:parseLoadedProperties:I001:date.format: " + ex);
		}
	}

	/**
	 * Static and independent of any loaded settings. getLocalHost can throw UnknownHostException
	 * to the caller, and the port comes from the PORT environment value, then the server.port
	 * system property, and may end up null.
	 */
	static public Document serverDetails() throws UnknownHostException {
		// Server and build details for execution logging
		Document server = new Document();
		InetAddress ip = InetAddress.getLocalHost();
		String hostname = ip.getHostName();
		String address = ip.getHostAddress();
		server.append("hostname", hostname);
		server.append("address", address);
		String PORT = EnvironmentalVariables.getEnv("PORT");
		if(PORT==null) PORT = System.getProperty("server.port");
		
		server.append("port", PORT);
		server.append("version", getVersion());
		return server;
	}

	/**
	 * Returns the trimmed value if non-blank, otherwise the fallback.
	 */
	private static String firstNonBlank(String value, String fallback) {
		// Null or whitespace-only text yields the fallback; any other value is returned trimmed.
		if (value == null) {
			return fallback;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() ? fallback : trimmed;
	}

	public String getLogFileName(String logType, String logName) {
		String folder = "./";
		// logType is matched case-insensitively; "models" and "data" use the configured folders,
		// and any other type writes under "./".
		if (logType.toLowerCase().equals("models")) {
			folder = getModels();
		} else if (logType.toLowerCase().equals("data")) {
			folder = getData();
		}

		// Hyphens replace colons so the timestamp is usable in a file name; Z appends the numeric
		// zone offset.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'hh-mm-ssZ");
		Date dateTimestamp = new Date();
		return folder + "/" + logName + "-" + df.format(dateTimestamp) + ".log";
	}

	/**
	 * Loads a fresh default configuration on every call, including any ECOSYSTEM_PROP_FILE
	 * override, rather than using an existing instance's settings.
	 */
	public static MongoClient connectMongoDBUnsecure() throws Exception {
		GlobalSettings settings = new GlobalSettings();

		String mongoConnect = settings.getMongoConnect();
		if (mongoConnect != null && !mongoConnect.isEmpty()) {
			ConnectionString connString = new ConnectionString(mongoConnect);
			MongoClientSettings settingsM = MongoClientSettings.builder()
					.applyConnectionString(connString)
					.build();

			// The client is not stored here, so the caller owns it and is responsible for closing
			// it.
			MongoClient mongoClient = MongoClients.create(settingsM);
			return mongoClient;

		} else {
			LOGGER.error("GlobalSettings:connectMongoDBUnsecure: mongo.connect is NULL or empty");
			return null;
		}
	}

}
