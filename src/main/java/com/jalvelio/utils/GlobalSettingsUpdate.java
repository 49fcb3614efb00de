package com.jalvelio.utils;

import com.jalvelio.data.file.FilesWorker;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Writes and reads per-campaign settings files named ecosystem-{id}.properties or .json in the
 * properties directory, and also the legacy shared file.
 */
public class GlobalSettingsUpdate {

    private static final Logger LOGGER = LogManager.getLogger(GlobalSettingsUpdate.class.getName());

    // Path of the legacy shared properties file
    private String propertiesFile() {
        return PropertiesPathResolver.getLegacyPropertiesFilePath();
    }
    
    /**
     * Get the properties directory path
     * Centralized in PropertiesPathResolver for consistency
     */
    public String getPropertiesDirectory() {
        return PropertiesPathResolver.getPropertiesBaseDirectoryString();
    }
    
    /**
     * Get the campaign-specific properties file name for a given campaign ID
     * @param campaignId The campaign ID (e.g., "hop-campaign", "churn-predictor")
     * @return Full path to the campaign properties file
     */
    public String getCampaignPropertiesFile(String campaignId) {
        String baseDir = getPropertiesDirectory();
        // Sanitize campaign ID to be filesystem-safe
        String sanitizedCampaignId = sanitizeCampaignId(campaignId);
        return Paths.get(baseDir, CAMPAIGN_FILE_PREFIX + sanitizedCampaignId + PROPERTIES_EXTENSION).toString();
    }
    
    /**
     * Get the campaign-specific JSON file path for a given campaign ID.
     * @param campaignId The campaign ID (e.g., "hop-campaign", "churn-predictor")
     * @return Full path to the campaign JSON file
     */
    public String getCampaignJsonFile(String campaignId) {
        String baseDir = getPropertiesDirectory();
        String sanitizedCampaignId = sanitizeCampaignId(campaignId);
        return Paths.get(baseDir, CAMPAIGN_FILE_PREFIX + sanitizedCampaignId + JSON_EXTENSION).toString();
    }
    
    /**
     * Sanitize campaign ID to be filesystem-safe
     * Replaces every character other than letters, digits, '_' and '-' with an underscore
     */
    public String sanitizeCampaignId(String campaignId) {
        // A null or empty ID maps to "default", so all such callers share the file
        // ecosystem-default.properties.
        if (campaignId == null || campaignId.isEmpty()) {
            return "default";
        }
        // For example, "my campaign/v2" becomes "my_campaign_v2". Separators and dots are
        // replaced, so the ID cannot leave the base directory. Different IDs can map to the same
        // file.
        return campaignId.replaceAll("[^a-zA-Z0-9_-]", "_");
    }

    private String cassandraConfigFile() {
        String CASSANDRA_CONFIG = EnvironmentalVariables.getEnvKey("CASSANDRA_CONFIG");
        // Falls back to cassandra.conf, which is a relative path resolved against the working
        // directory.
        if (CASSANDRA_CONFIG == null) {
            CASSANDRA_CONFIG = "cassandra.conf";
        }

        return CASSANDRA_CONFIG;
    }

    private void copyFileFromTo(String originalFile, String destinationFile) throws IOException {
        FilesWorker.copyFile(originalFile, destinationFile);
    }

    public void copyProperties() throws IOException {
        String PROPERTIES_FILE_NAME = propertiesFile();
        // The backup name is the original path plus "_" and the LocalDateTime text, for example
        // "..._2024-01-01T10:00:00.123".
        copyFileFromTo(PROPERTIES_FILE_NAME, PROPERTIES_FILE_NAME + "_" + LocalDateTime.now());
    }

    public String readProperty(String property) throws IOException {
        String PROPERTIES_FILE_NAME = propertiesFile();
        // The stream is not closed if load throws.
        FileInputStream in = new FileInputStream(PROPERTIES_FILE_NAME);
        Properties props = new Properties();
        props.load(in);
        in.close();
        return props.getProperty(property);
    }
    
    /**
     * Read a property from a campaign-specific properties file
     * @param campaignId The campaign ID
     * @param property The property key to read
     * @return The property value, or null if not found
     */
    public String readCampaignProperty(String campaignId, String property) throws IOException {
        String fileName = getCampaignPropertiesFile(campaignId);
        FileInputStream in = new FileInputStream(fileName);
        Properties props = new Properties();
        props.load(in);
        in.close();
        return props.getProperty(property);
    }
    
    /**
     * Read the entire properties content for a campaign
     * @param campaignId The campaign ID
     * @return The properties file content as a string
     */
    public String readCampaignProperties(String campaignId) throws IOException {
        String fileName = getCampaignPropertiesFile(campaignId);
        return Files.readString(Paths.get(fileName));
    }
    
    /**
     * Read the entire JSON content for a campaign
     * @param campaignId The campaign ID
     * @return The JSON file content as a string
     */
    public String readCampaignJson(String campaignId) throws IOException {
        String fileName = getCampaignJsonFile(campaignId);
        return Files.readString(Paths.get(fileName));
    }

    /**
     * Overwrites the Cassandra config file with the content passed in, and turns any failure into
     * false.
     */
    public boolean updateCassandraConfig(String propertiesFile) {
        try {
            String CASSANDRA_CONFIG_FILE_NAME = cassandraConfigFile();
            return updateProperties(CASSANDRA_CONFIG_FILE_NAME, propertiesFile);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Campaign file prefix
     */
    public static final String CAMPAIGN_FILE_PREFIX = "ecosystem-";
    public static final String PROPERTIES_EXTENSION = ".properties";
    public static final String JSON_EXTENSION = ".json";

    /**
     * Update a configuration file.
     * If predictor.name is present, writes the campaign-specific file named after it;
     * otherwise writes the legacy shared properties file.
     */
    public boolean updateProperties(String propertiesContent) {
        try {
            String campaignId = extractPredictorName(propertiesContent);
            if (campaignId != null && !campaignId.isEmpty()) {
                LOGGER.info("GlobalSettingsUpdate:updateProperties: Extracted predictor.name=" + campaignId + ", saving to campaign-specific file");
                return updateCampaignProperties(campaignId, propertiesContent);
            }

            LOGGER.info("GlobalSettingsUpdate:updateProperties: No predictor.name found, saving to legacy file");
            String PROPERTIES_FILE_NAME = propertiesFile();
            return updateProperties(PROPERTIES_FILE_NAME, propertiesContent);

        } catch (Exception e) {
            LOGGER.error("GlobalSettingsUpdate:updateProperties: Error updating properties: " + e.getMessage());
            return false;
        }
    }

    /**
     * Extract predictor.name from properties content
     * If found, uses this as the campaign ID for file naming
     */
    public String extractPredictorName(String propertiesContent) {
        if (propertiesContent == null || propertiesContent.isEmpty()) {
            return null;
        }
        
        try {
            Properties props = new Properties();
            // The content is parsed with Properties rules, so '=' or ':' separators and escapes
            // behave just as they do in the saved file.
            props.load(new StringReader(propertiesContent));
            String predictorName = props.getProperty("predictor.name");
            if (predictorName != null && !predictorName.trim().isEmpty()) {
                return predictorName.trim();
            }
        } catch (Exception e) {
            LOGGER.warn("GlobalSettingsUpdate:extractPredictorName: Could not parse properties: " + e.getMessage());
        }
        
        return null;
    }

    /**
     * Update a campaign-specific properties file.
     */
    public boolean updateCampaignProperties(String campaignId, String propertiesContent) {
        try {
            // Save the campaign-specific file only - the legacy shared file is not written here
            String campaignFile = getCampaignPropertiesFile(campaignId);
            LOGGER.info("GlobalSettingsUpdate:updateCampaignProperties: Writing campaign file only: " + campaignFile);
            // This resolves to the two-argument overload that writes raw text, not back to the
            // routing method.
            boolean campaignResult = updateProperties(campaignFile, propertiesContent);
            if (!campaignResult) {
                LOGGER.error("GlobalSettingsUpdate:updateCampaignProperties: Failed to write campaign file!");
            }
            return campaignResult;
        } catch (Exception e) {
            LOGGER.error("GlobalSettingsUpdate:updateCampaignProperties: Error updating campaign " + campaignId + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Update JSON file with the provided JSON content
     * Writes to a campaign-specific file based on deployment_id or project_id
     * Falls back to legacy file only if no campaign ID found
     */
    public boolean updatePropertiesJSON(String jsonContent) {
        try {
            // Extract deployment_id (or project_id as fallback) from JSON for campaign-specific file
            String campaignId = extractDeploymentId(jsonContent);
            if (campaignId != null && !campaignId.isEmpty()) {
                LOGGER.info("GlobalSettingsUpdate:updatePropertiesJSON: Extracted deployment_id=" + campaignId + ", saving to campaign-specific file");
                return updateCampaignPropertiesJSON(campaignId, jsonContent);
            }
            
            // FALLBACK: Use legacy file only if no deployment_id found
            LOGGER.info("GlobalSettingsUpdate:updatePropertiesJSON: No deployment_id found, saving to legacy file");
            String PROPERTIES_FILE_NAME = propertiesFile();
            String PROPERTIES_FILE_NAME_JSON = "";
            // The file name is cut at the first dot of its last path segment. With no dot there
            // the target stays "", the write fails and false is returned.
            int separator = Math.max(PROPERTIES_FILE_NAME.lastIndexOf('/'), PROPERTIES_FILE_NAME.lastIndexOf('\\'));
            int replace = PROPERTIES_FILE_NAME.indexOf(".", separator + 1);
            if (replace >= 0) {
                PROPERTIES_FILE_NAME_JSON = PROPERTIES_FILE_NAME.substring(0, replace) + JSON_EXTENSION;
            }
            // Returns the result of the legacy write.
            return updateProperties(PROPERTIES_FILE_NAME_JSON, jsonContent);
        } catch (Exception e) {
            LOGGER.error("GlobalSettingsUpdate:updatePropertiesJSON: Error: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Extract deployment_id or project_id (as fallback) from JSON to use as campaign ID
     */
    public String extractDeploymentId(String jsonContent) {
        if (jsonContent == null || jsonContent.isEmpty()) {
            return null;
        }
        
        try {
            JSONObject json = new JSONObject(jsonContent);
            
            // Try deployment_id first
            if (json.has("deployment_id")) {
                // optString turns non-string values into text, so a numeric ID like 42 becomes
                // "42".
                String deploymentId = json.optString("deployment_id", "");
                if (!deploymentId.trim().isEmpty()) {
                    return deploymentId.trim();
                }
            }
            
            // Fallback to project_id
            if (json.has("project_id")) {
                String projectId = json.optString("project_id", "");
                if (!projectId.trim().isEmpty()) {
                    return projectId.trim();
                }
            }
        } catch (Exception e) {
            LOGGER.warn("GlobalSettingsUpdate:extractDeploymentId: Could not parse JSON: " + e.getMessage());
        }
        
        return null;
    }

    /**
     * Update campaign-specific JSON file
     * @param campaignId Campaign identifier
     * @param jsonContent The JSON content to write
     * @return true if successful
     */
    public boolean updateCampaignPropertiesJSON(String campaignId, String jsonContent) {
        try {
            String fileName = getCampaignJsonFile(campaignId);
            LOGGER.info("GlobalSettingsUpdate:updateCampaignPropertiesJSON: Writing campaign JSON to: " + fileName);
            return updateProperties(fileName, jsonContent);
        } catch (Exception e) {
            LOGGER.error("GlobalSettingsUpdate:updateCampaignPropertiesJSON: Error updating campaign " + campaignId + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Generic file update method
     */
    public boolean updateProperties(String filePath, String content) {
        // This is the single writer for every file; CREATE plus TRUNCATE_EXISTING replaces the
        // whole file rather than merging keys.
        Path path = Paths.get(filePath);

        // The parent directory must already exist, otherwise the write fails and false is
        // returned.
        try (BufferedWriter writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            writer.write(content);
            LOGGER.info("GlobalSettingsUpdate:updateProperties: Successfully wrote to: " + filePath);
            return true;
        } catch (IOException e) {
            LOGGER.error("GlobalSettingsUpdate:updateProperties: Error writing to " + filePath + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Delete a campaign-specific properties file
     * @param campaignId The campaign ID
     * @return true if file was deleted or didn't exist
     */
    public boolean deleteCampaignProperties(String campaignId) {
        try {
            String fileName = getCampaignPropertiesFile(campaignId);
            Path path = Paths.get(fileName);
            
            // A missing file counts as success, so repeated deletes are harmless.
            if (Files.exists(path)) {
                Files.delete(path);
                LOGGER.info("GlobalSettingsUpdate:deleteCampaignProperties: Deleted " + fileName);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("GlobalSettingsUpdate:deleteCampaignProperties: Error deleting campaign " + campaignId + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Delete a campaign-specific JSON file
     * @param campaignId The campaign ID
     * @return true if file was deleted or didn't exist
     */
    public boolean deleteCampaignJson(String campaignId) {
        try {
            String fileName = getCampaignJsonFile(campaignId);
            Path path = Paths.get(fileName);
            
            if (Files.exists(path)) {
                Files.delete(path);
                LOGGER.info("GlobalSettingsUpdate:deleteCampaignJson: Deleted " + fileName);
            }
            return true;
        } catch (Exception e) {
            LOGGER.error("GlobalSettingsUpdate:deleteCampaignJson: Error deleting campaign JSON " + campaignId + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Delete all campaign files (both properties and JSON) for a campaign
     * @param campaignId The campaign ID
     * @return true if both deletions succeeded
     */
    public boolean deleteCampaignFiles(String campaignId) {
        // Both deletes always run, even when the first one fails.
        boolean propsDeleted = deleteCampaignProperties(campaignId);
        boolean jsonDeleted = deleteCampaignJson(campaignId);
        return propsDeleted && jsonDeleted;
    }
    
    /**
     * Check if a campaign properties file exists
     * @param campaignId The campaign ID
     * @return true if file exists
     */
    public boolean campaignPropertiesExist(String campaignId) {
        String fileName = getCampaignPropertiesFile(campaignId);
        return Files.exists(Paths.get(fileName));
    }
    
    /**
     * Check if a campaign JSON file exists
     * @param campaignId The campaign ID
     * @return true if file exists
     */
    public boolean campaignJsonExists(String campaignId) {
        String fileName = getCampaignJsonFile(campaignId);
        return Files.exists(Paths.get(fileName));
    }
    
    /**
     * Read the JSON content for a campaign
     * @param campaignId The campaign ID
     * @return JSON content as string, or null if not found
     */
    public String readCampaignJsonContent(String campaignId) {
        try {
            String fileName = getCampaignJsonFile(campaignId);
            Path path = Paths.get(fileName);
            if (!Files.exists(path)) {
                return null;
            }
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warn("GlobalSettingsUpdate:readCampaignJsonContent: Error reading JSON for campaign " + campaignId + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Read properties content for a campaign
     * @param campaignId The campaign ID
     * @return properties content as string, or null if not found
     */
    public String readCampaignPropertiesContent(String campaignId) {
        try {
            String fileName = getCampaignPropertiesFile(campaignId);
            Path path = Paths.get(fileName);
            if (!Files.exists(path)) {
                return null;
            }
            return Files.readString(path, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.error("GlobalSettingsUpdate:readCampaignPropertiesContent: Error reading campaign " + campaignId + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * List all persisted campaigns (campaign properties files in the config directory)
     * @return List of campaign IDs found on disk
     */
    public List<String> listPersistedCampaigns() {
        List<String> campaigns = new ArrayList<>();
        String baseDir = getPropertiesDirectory();
        
        // A missing or unreadable directory is logged and gives an empty list.
        try (Stream<Path> paths = Files.list(Paths.get(baseDir))) {
            campaigns = paths
                .filter(p -> Files.isRegularFile(p))
                .map(p -> p.getFileName().toString())
                .filter(name -> name.startsWith(CAMPAIGN_FILE_PREFIX) && name.endsWith(PROPERTIES_EXTENSION))
                .map(name -> {
                    // Extract campaign ID from filename: ecosystem-{campaignId}.properties
                    String withoutPrefix = name.substring(CAMPAIGN_FILE_PREFIX.length());
                    // The returned names are sanitised IDs, which may differ from the IDs first
                    // passed in; for example "ecosystem-a_b.properties" gives "a_b".
                    return withoutPrefix.substring(0, withoutPrefix.length() - PROPERTIES_EXTENSION.length());
                })
                .collect(Collectors.toList());
        } catch (IOException e) {
            LOGGER.error("GlobalSettingsUpdate:listPersistedCampaigns: Error listing campaigns: " + e.getMessage());
        }
        
        return campaigns;
    }

    /**
     * Read mojo.key from the legacy properties file
     * @return mojo.key value
     * @throws IOException if properties file cannot be read
     */
    public String readMojoKey() throws IOException {
        return readProperty("mojo.key");
    }

    /**
     * Read predictor.param.lookup from the legacy properties file
     * @return predictor.param.lookup value
     * @throws IOException if properties file cannot be read
     */
    public String readPredictParam() throws IOException {
        return readProperty("predictor.param.lookup");
    }
}
