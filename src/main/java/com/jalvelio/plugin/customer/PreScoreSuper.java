package com.jalvelio.plugin.customer;

import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.data.mongodb.MongoDBWorkerRead;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONObject;

/**
 * Super class of the pre-score plugins named by plugin.prescore. A plugin has a public no-argument
 * constructor, a no-argument getPrePredict() that the plugin loader calls to check the class, and a
 * static getPrePredict(MongoClient, JSONObject, CqlSession) or getPrePredict(JSONObject, CqlSession)
 * that is run before scoring.
 */
public class PreScoreSuper {
    private static final Logger LOGGER = LogManager.getLogger(PreScoreSuper.class.getName());

    /**
     * One factory, shared by all pre-score plugins.
     */
    static ConnectionFactory connectionFactory = new ConnectionFactory();
    MongoDBWorkerRead mongoDBWorkerRead;

    public PreScoreSuper() throws Exception {
    }

    /**
     * The campaign's settings, which the runtime hands on in params as _campaignSettings; else the
     * settings of ecosystem.properties, or null when those cannot be loaded.
     */
    static GlobalSettings getSettings(JSONObject params) {
        // Settings passed in params take precedence, so a campaign is scored with its own settings
        // rather than those of ecosystem.properties.
        Object campaignSettings = params.opt("_campaignSettings");
        if (campaignSettings instanceof GlobalSettings) {
            return (GlobalSettings) campaignSettings;
        }
        try {
            // Read anew on every call that has no campaign settings.
            return new GlobalSettings();
        } catch (Exception e) {
            LOGGER.error("PreScoreSuper:getSettings:E001: settings not loaded: " + e.getMessage());
            // Callers must allow for null.
            return null;
        }
    }

}
