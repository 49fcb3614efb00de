package com.jalvelio.runtime;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.data.cassandra.CassandraWorker;
import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.GlobalSettingsUpdate;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.kafka.BasicProducerKerberos;
import com.mongodb.client.MongoClient;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared runtime state: the default settings (ecosystem.properties), their MongoDB clients, the
 * Cassandra session and Kafka producer handed to every campaign, and the loaded campaign contexts.
 * getInstance returns the last instance built.
 */
public class ProductMasterSuper {
    private static final Logger LOGGER = LogManager.getLogger(ProductMasterSuper.class.getName());
    private static ProductMasterSuper instance;

    public GlobalSettings settings;
    public ConnectionFactory settingsConnection;
    public MongoClient mongoClient;
    public com.mongodb.reactivestreams.client.MongoClient mongoClientAsync;
    public CqlSession sharedSession;
    public BasicProducerKerberos basicProducerKerberos;

    /**
     * Campaign contexts by campaign id, loaded from ecosystem-{id}.properties (and .json) on first use.
     */
    protected final ConcurrentHashMap<String, CampaignContext> activeContexts = new ConcurrentHashMap<>();

    public ProductMasterSuper() {
        try {
            // A failure here is only logged, so settings stays null and isLegacyCampaign then
            // answers false for every id.
            settings = new GlobalSettings();
        } catch (Exception e) {
            LOGGER.error("ProductMasterSuper:ProductMasterSuper:E001: Default settings not loaded: " + e.getMessage());
        }
        settingsConnection = new ConnectionFactory(settings);
        mongoClient = settingsConnection.getMongoClient();
        mongoClientAsync = settingsConnection.getMongoClientAsync();
        sharedSession = CassandraWorker.getCassandraSession();
        try {
            // On failure basicProducerKerberos stays null and is handed as null to every campaign
            // context loaded later.
            basicProducerKerberos = new BasicProducerKerberos();
        } catch (Exception e) {
            LOGGER.error("ProductMasterSuper:ProductMasterSuper:E002: Kafka producer not set up: " + e.getMessage());
        }
        // Set here as well as in getInstance, so any instance built directly replaces the shared
        // one.
        instance = this;
    }

    /**
     * Synchronized so that concurrent first callers build only one instance here.
     */
    public static synchronized ProductMasterSuper getInstance() {
        if (instance == null) {
            instance = new ProductMasterSuper();
        }
        return instance;
    }

    /**
     * A campaign exists when it is loaded, its properties file stands beside ecosystem.properties,
     * or it is the legacy campaign (the predictor.name of ecosystem.properties).
     */
    public boolean campaignExists(String campaignId) {
        return campaignContextExists(campaignId) || isLegacyCampaign(campaignId);
    }

    /**
     * The campaign is loaded or its properties file stands beside ecosystem.properties.
     */
    protected boolean campaignContextExists(String campaignId) {
        if (campaignId == null || campaignId.isEmpty()) {
            return false;
        }
        // An unloaded campaign costs a file check through GlobalSettingsUpdate on every call.
        return activeContexts.containsKey(campaignId) || new GlobalSettingsUpdate().campaignPropertiesExist(campaignId);
    }

    protected boolean isLegacyCampaign(String campaignId) {
        // The id is compared exactly, with no trimming or case folding.
        return settings != null && settings.getCampaign().equals(campaignId);
    }

    /**
     * The loaded context of the campaign, loading it from its files first; null when the campaign
     * does not exist or cannot be loaded.
     */
    public CampaignContext getCampaignContext(String campaignId) {
        if (!campaignContextExists(campaignId)) {
            return null;
        }
        // The read takes no lock. Only a miss goes through the synchronized loadCampaignContext.
        CampaignContext context = activeContexts.get(campaignId);
        if (context == null) {
            context = loadCampaignContext(campaignId);
        }
        return context;
    }

    private synchronized CampaignContext loadCampaignContext(String campaignId) {
        // Checked again under the lock, so two threads that miss at the same time load the
        // campaign only once.
        CampaignContext context = activeContexts.get(campaignId);
        if (context != null) {
            return context;
        }
        GlobalSettingsUpdate gS = new GlobalSettingsUpdate();
        try {
            context = new CampaignContext(campaignId, gS.readCampaignPropertiesContent(campaignId), gS.readCampaignJsonContent(campaignId),
                    mongoClient, mongoClientAsync, settingsConnection, sharedSession, basicProducerKerberos);
            // The context is stored only when construction succeeds. A failed campaign returns
            // null for this call and is tried again on the next one.
            activeContexts.put(campaignId, context);
        } catch (Exception e) {
            LOGGER.error("ProductMasterSuper:getCampaignContext:E001: Campaign " + campaignId + " not loaded: " + e.getMessage());
        }
        return context;
    }

}
