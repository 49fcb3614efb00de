/*
 * Builds a JSON diagnostic report on a deployment's configuration and its live connections, for
 * either the legacy settings or one campaign. `validate` first decides where settings and a
 * MongoClient come from: the live PM, its campaign context, or a campaign file loaded here. It
 * then runs a fixed sequence of category builders, and each returns an object with id, label, ok
 * and a checks array made by `check`. `summarize` then counts the failed checks by severity to
 * fill `summary` and `overall_ok`. The only resource this code opens itself is a MongoClient built
 * for a campaign file, and the finally block of `validate` closes it.
 */
package com.jalvelio.runtime.validation;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.jalvelio.data.cassandra.CassandraWorker;
import com.jalvelio.data.file.UserFiles;
import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.runtime.CampaignContext;
import com.jalvelio.runtime.ProductMasterSuper;
import com.jalvelio.stagepredict.postpredict.PostPredictLogic;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.GlobalSettingsUpdate;
import com.jalvelio.utils.PropertiesPathResolver;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.mongodb.client.MongoClient;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validation of campaign properties and runtime wiring.
 * Reuses {@link GlobalSettings} getters, {@link ValidationSupport} Mongo targets, and shared worker clients when present.
 */
public final class PropertiesValidationService {

    /**
     * Used only to log a failure to close a MongoClient that `validate` created itself.
     */
    private static final Logger LOGGER = LogManager.getLogger(PropertiesValidationService.class.getName());
    /**
     * Caps the documents sampled per Mongo target and the rows counted by the Cassandra probe; it
     * is also written into that probe's CQL LIMIT clause.
     */
    public static final int SAMPLE_LIMIT = 10;

    /**
     * All members are static, so no instance is ever created.
     */
    private PropertiesValidationService() {}

    /**
     * Build a full validation tree. Settings load errors are embedded in the JSON result.
     *
     * @param pm live PM (may be null)
     * @param campaignId required for campaign-scoped validation; if null or empty, validates legacy settings
     */
    public static JSONObject validate(ProductMasterSuper pm, String campaignId) {
        long ts = System.currentTimeMillis();
        JSONObject root = new JSONObject();
        root.put("timestamp", ts);
        CampaignContext ctx = null;
        GlobalSettings settings;
        String settingsSource;
        MongoClient mongoClient = null;
        // Set to true only when this method builds its own client through ConnectionFactory.
        // Clients borrowed from the PM or a campaign context belong to them and must stay open.
        boolean ownMongo = false;
        // May be null here; `cassandraCategory` then falls back to the worker's static session
        // before giving up.
        CqlSession cassandraSession = pm != null ? pm.sharedSession : null;

        try {
            // A null or empty id selects the legacy branch, so "" and null give the same report.
            if (campaignId == null || campaignId.isEmpty()) {
                settingsSource = "legacy";
                if (pm != null) {
                    // Reuses the running PM's settings and client as they are, without reloading
                    // the properties file.
                    settings = pm.settings;
                    mongoClient = pm.mongoClient;
                } else {
                    // Without a PM the default settings must be loaded here, and a failure ends
                    // validation at once.
                    try {
                        settings = new GlobalSettings();
                    } catch (Exception e) {
                        root.put("settings_source", "error");
                        root.put("overall_ok", false);
                        // The early result has the same shape as a full one, with one error and a
                        // single "error" category. Callers can therefore read summary and
                        // categories without special cases.
                        root.put("summary", summary(1, 0, 0));
                        JSONArray cats = new JSONArray();
                        cats.put(category("error", "Configuration", false,
                                new JSONArray().put(check("legacy_settings_load", false, "error",
                                        "Could not load default GlobalSettings: " + e.getMessage(), null))));
                        root.put("categories", cats);
                        // Set here because the put on the legacy path below is skipped by this
                        // return.
                        root.put("campaign_id", JSONObject.NULL);
                        return root;
                    }
                }
                root.put("campaign_id", JSONObject.NULL);
            } else {
                root.put("campaign_id", campaignId);
                // A campaign context is looked up only through a live PM; with no PM, ctx stays
                // null and the campaign file is loaded from disk instead.
                ctx = pm != null ? pm.getCampaignContext(campaignId) : null;
                if (ctx != null) {
                    settings = ctx.getSettings();
                    settingsSource = "campaign_context";
                    mongoClient = ctx.getMongoClient();
                } else {
                    try {
                        // Runs only when the PM has no context for this campaign. A load failure
                        // returns early, and campaign_id has already been written above.
                        settings = GlobalSettings.forCampaign(campaignId);
                    } catch (Exception e) {
                        root.put("settings_source", "error");
                        root.put("overall_ok", false);
                        root.put("summary", summary(1, 0, 0));
                        JSONArray cats = new JSONArray();
                        cats.put(category("error", "Configuration", false,
                                new JSONArray().put(check("campaign_settings_load", false, "error",
                                        "Could not load campaign properties: " + e.getMessage(), null))));
                        root.put("categories", cats);
                        return root;
                    }
                    // This client exists only for this validation run. Setting ownMongo makes the
                    // finally block close it after every category has run.
                    ConnectionFactory cf = new ConnectionFactory(settings);
                    mongoClient = cf.getMongoClient();
                    ownMongo = true;
                    settingsSource = "campaign_file";
                }
            }

            // Takes one of three values: legacy, campaign_context or campaign_file.
            // `pathsAndFiles` repeats this value as a check.
            root.put("settings_source", settingsSource);

            JSONArray categories = new JSONArray();
            // The order of these calls fixes the order of categories in the output array. Each
            // builder returns a category whose checks array `summarize` reads below.
            categories.put(pathsAndFiles(campaignId, settingsSource));
            categories.put(deploymentIdentity(settings));
            categories.put(mongoCategory(mongoClient, settings, ownMongo));
            categories.put(cassandraCategory(cassandraSession));
            categories.put(kafkaCategory(settings));
            categories.put(modelsCategory(settings, ctx));
            categories.put(lookupsAndFeatures(settings));
            categories.put(offersAndBudget(settings));
            categories.put(whitelistCategory(settings));
            categories.put(cachingAndBandit(settings));
            categories.put(similarityCategory(settings));
            categories.put(corporaCategory(settings));
            categories.put(championChallenger(settings));
            categories.put(pluginsCategory(settings));
            categories.put(prestoCategory(settings));

            root.put("categories", categories);

            Summaries s = summarize(categories);
            root.put("summary", summary(s.errors, s.warns, s.infos));
            // Only failed checks of severity error make the result not ok. Failed warn and info
            // checks show in the summary counts but never flip `overall_ok`.
            root.put("overall_ok", s.errors == 0);

            return root;
        } finally {
            // Runs on the normal return and on both early returns. A borrowed client is never
            // closed here, and a close failure is logged rather than thrown, so the built report
            // is still returned.
            if (ownMongo && mongoClient != null) {
                try {
                    mongoClient.close();
                } catch (Exception e) {
                    LOGGER.warn("PropertiesValidationService: error closing campaign MongoClient: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Mutable counters filled by `summarize`, one per severity.
     */
    private static final class Summaries {
        int errors;
        int warns;
        int infos;
    }

    /**
     * Counts only checks whose ok is false, and ignores each category's own ok flag. A missing or
     * unknown severity counts as info. For example, checks {ok false, error}, {ok false, warn} and
     * {ok true, error} give errors 1, warns 1 and infos 0.
     */
    private static Summaries summarize(JSONArray categories) {
        Summaries s = new Summaries();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            JSONArray checks = c.getJSONArray("checks");
            for (int j = 0; j < checks.length(); j++) {
                JSONObject ch = checks.getJSONObject(j);
                if (!ch.optBoolean("ok", false)) {
                    String sev = ch.optString("severity", "info");
                    if ("error".equals(sev)) {
                        s.errors++;
                    } else if ("warn".equals(sev)) {
                        s.warns++;
                    } else {
                        s.infos++;
                    }
                }
            }
        }
        return s;
    }

    /**
     * Uses the singular keys error, warn and info, matching the severity strings passed to
     * `check`.
     */
    private static JSONObject summary(int errors, int warns, int infos) {
        JSONObject o = new JSONObject();
        o.put("error", errors);
        o.put("warn", warns);
        o.put("info", infos);
        return o;
    }

    /**
     * The caller decides ok. Most builders pass `allOk(checks)`, but the Mongo failure paths pass
     * false explicitly.
     */
    private static JSONObject category(String id, String label, boolean ok, JSONArray checks) {
        JSONObject c = new JSONObject();
        c.put("id", id);
        c.put("label", label);
        c.put("ok", ok);
        c.put("checks", checks);
        return c;
    }

    /**
     * Severity states how serious a failure of this check would be. Many passing checks carry
     * error or warn, and `summarize` ignores them while ok is true. The detail key is omitted when
     * detail is null.
     */
    private static JSONObject check(
            String id,
            boolean ok,
            String severity,
            String message,
            JSONObject detail) {
        JSONObject c = new JSONObject();
        c.put("id", id);
        c.put("ok", ok);
        c.put("severity", severity);
        c.put("message", message);
        if (detail != null) {
            c.put("detail", detail);
        }
        return c;
    }

    /**
     * An empty array gives true. A check without an ok key counts as failed, because of the false
     * default.
     */
    private static boolean allOk(JSONArray checks) {
        for (int i = 0; i < checks.length(); i++) {
            if (!checks.getJSONObject(i).optBoolean("ok", false)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports where properties are read from and whether the expected files exist. Resolver
     * exceptions become failed warn checks rather than aborting. The campaign-specific checks run
     * only when a campaign id is given.
     */
    private static JSONObject pathsAndFiles(String campaignId, String settingsSource) {
        JSONArray checks = new JSONArray();
        try {
            String base = PropertiesPathResolver.getPropertiesBaseDirectoryString();
            // The severity is info, so a missing base directory fails the category but adds only
            // to the info count.
            checks.put(check("properties_base_directory", base != null && !base.isEmpty(), "info",
                    "Properties base directory", detail("path", base)));
        } catch (Exception e) {
            checks.put(check("properties_base_directory", false, "warn", e.getMessage(), null));
        }
        try {
            String legacy = PropertiesPathResolver.getLegacyPropertiesFilePath();
            // An invalid path string makes Paths.get throw, and the catch below reports that as a
            // failed warn check.
            Path p = Paths.get(legacy);
            // Files.exists also returns false when the file's existence cannot be determined, so
            // such a file is reported as missing.
            boolean ex = Files.exists(p);
            checks.put(check("legacy_properties_file", ex, ex ? "info" : "warn",
                    ex ? "Legacy ecosystem properties file exists" : "Legacy properties file missing",
                    detail("path", legacy)));
        } catch (Exception e) {
            checks.put(check("legacy_properties_file", false, "warn", e.getMessage(), null));
        }
        if (campaignId != null && !campaignId.isEmpty()) {
            GlobalSettingsUpdate u = new GlobalSettingsUpdate();
            String cp = u.getCampaignPropertiesFile(campaignId);
            String cj = u.getCampaignJsonFile(campaignId);
            try {
                boolean pOk = Files.exists(Paths.get(cp));
                // A missing campaign properties file is an error and fails `overall_ok`. A missing
                // campaign JSON file below is only a warning.
                checks.put(check("campaign_properties_file", pOk, pOk ? "info" : "error",
                        pOk ? "Campaign properties file found" : "Campaign properties file missing",
                        detail("path", cp)));
            } catch (Exception e) {
                checks.put(check("campaign_properties_file", false, "error", e.getMessage(), detail("path", cp)));
            }
            try {
                boolean jOk = Files.exists(Paths.get(cj));
                checks.put(check("campaign_json_file", jOk, jOk ? "info" : "warn",
                        jOk ? "Campaign JSON file present" : "Campaign JSON file not found (optional)",
                        detail("path", cj)));
            } catch (Exception e) {
                checks.put(check("campaign_json_file", false, "warn", e.getMessage(), detail("path", cj)));
            }
            // Always passes; it only records which branch of `validate` resolved the settings.
            checks.put(check("settings_source_marker", true, "info",
                    "Settings resolved via: " + settingsSource, null));
        }
        return category("paths_and_files", "Paths and files", allOk(checks), checks);
    }

    /**
     * org.json drops a key whose value is null, so a null v yields an empty detail object.
     */
    private static JSONObject detail(String k, String v) {
        JSONObject d = new JSONObject();
        d.put(k, v);
        return d;
    }

    /**
     * Only the deployment id carries error severity, so only its absence fails `overall_ok`. The
     * version is checked just for null, so an empty version passes, while the date format must
     * also be non-empty.
     */
    private static JSONObject deploymentIdentity(GlobalSettings gs) {
        JSONArray checks = new JSONArray();
        String name = gs.getProjectDeploymentID();
        String ver = gs.getProjectDeploymentVersion();
        String df = gs.getDefaultDateFormat();
        checks.put(check("predictor_name", name != null && !name.isEmpty(), "error", "predictor.name (deployment id)",
                detail("value", name != null ? name : "")));
        checks.put(check("predictor_version", ver != null, "warn", "predictor.version",
                detail("value", ver != null ? ver : "")));
        checks.put(check("date_format", df != null && !df.isEmpty(), "warn", "date.format",
                detail("value", df != null ? df : "")));
        return category("deployment_identity", "Deployment identity", allOk(checks), checks);
    }

    /**
     * First proves the server is reachable, then probes each expected database and collection with
     * the client. A failed server probe or a null client returns early, so the per-collection
     * probes run only with a working client.
     */
    private static JSONObject mongoCategory(MongoClient mongoClient, GlobalSettings gs, boolean temporaryClient) {
        JSONArray checks = new JSONArray();
        String mc = gs.getMongoConnect();
        checks.put(check("mongo_connect_configured", mc != null && !mc.isEmpty(),
                mc != null && !mc.isEmpty() ? "info" : "warn", "mongo.connect is set", null));
        MongoDataProbe.ProbeResult serverProbe;
        // This test uses isBlank, while the configured check above uses isEmpty. A whitespace-only
        // value such as "  " is reported as configured but is probed through the client instead.
        if (mc != null && !mc.isBlank()) {
            serverProbe = MongoDataProbe.probeConnectionString(mc, 50);
        } else {
            serverProbe = MongoDataProbe.probeClient(mongoClient, 50, temporaryClient);
        }
        if (!serverProbe.ok) {
            JSONObject d = new JSONObject();
            d.put("database_names_visible", serverProbe.databaseNamesVisible);
            d.put("temporary_client", serverProbe.temporaryClient);
            d.put("error_type", serverProbe.errorType);
            d.put("error_message", serverProbe.errorMessage);
            checks.put(check("mongo_list_databases", false, "error",
                    "MongoDB connection failed: " + serverProbe.errorType + ": " + serverProbe.errorMessage, d));
            // The category is forced to not-ok here; the collection probes are skipped because the
            // server could not be reached.
            return category("mongo", "MongoDB", false, checks);
        }
        JSONObject d = new JSONObject();
        d.put("database_names_visible", serverProbe.databaseNamesVisible);
        d.put("temporary_client", serverProbe.temporaryClient);
        checks.put(check("mongo_list_databases", true, "info", "MongoDB server reachable (database name listing)", d));
        if (mongoClient == null) {
            checks.put(check("mongo_client", false, "error",
                    "MongoClient is null — cannot probe collections", null));
            return category("mongo", "MongoDB", false, checks);
        }
        // The target list comes from the settings. Each target gets its own check whose id ends
        // with the target's id.
        List<ValidationSupport.MongoProbeTarget> targets = ValidationSupport.collectMongoProbeTargets(gs);
        for (ValidationSupport.MongoProbeTarget t : targets) {
            try {
                int n = MongoDataProbe.sampleCount(mongoClient, t.database, t.collection, SAMPLE_LIMIT);
                // A negative count means the namespace could not be read. Zero means it was read
                // but empty, which yields severity warn while ok stays true, so an empty
                // collection appears in the message but adds nothing to the summary counts.
                boolean reachable = n >= 0;
                boolean empty = n == 0;
                JSONObject det = new JSONObject();
                det.put("expected_database", t.database);
                det.put("expected_collection", t.collection);
                det.put("namespace_ok", reachable);
                // Clamps the count so a failed read shows 0 rather than a negative value. For
                // example, n = -1 gives sample_count 0 with namespace_ok false, while n = 3 gives
                // 3 with info severity.
                det.put("sample_count", Math.max(0, n));
                String sev = !reachable ? "error" : (empty ? "warn" : "info");
                String msg = !reachable
                        ? "Failed to read " + t.id
                        : (empty
                        ? "Reachable but empty (0 documents in sample) — " + t.id
                        : "Read sample OK — " + t.id);
                checks.put(check("mongo_probe_" + t.id, reachable, sev, msg, det));
            } catch (Exception e) {
                JSONObject det = new JSONObject();
                det.put("expected_database", t.database);
                det.put("expected_collection", t.collection);
                det.put("namespace_ok", false);
                checks.put(check("mongo_probe_" + t.id, false, "error",
                        e.getClass().getSimpleName() + ": " + e.getMessage(), det));
            }
        }
        return category("mongo", "MongoDB", allOk(checks), checks);
    }

    private static JSONObject cassandraCategory(CqlSession session) {
        JSONArray checks = new JSONArray();
        if (session == null) {
            // Without a session from the PM, the worker's static session is tried.
            session = CassandraWorker.getCassandraSession();
        }
        if (session == null) {
            // With no session at all the check passes with warn severity, so Cassandra is treated
            // as optional and does not affect the summary counts.
            checks.put(check("cassandra_session", true, "warn",
                    "Cassandra session is null (optional component)", null));
            return category("cassandra", "Cassandra", true, checks);
        }
        try {
            // A null version fails the check as a warn. An exception during the query is an error.
            String ver = CassandraWorker.selectCassandraVer(session);
            JSONObject d = new JSONObject();
            d.put("release_version", ver != null ? ver : "");
            checks.put(check("cassandra_system_local", ver != null, ver != null ? "info" : "warn",
                    "system.local release_version", d));
        } catch (Exception e) {
            checks.put(check("cassandra_system_local", false, "error", e.getMessage(), null));
        }
        try {
            // system.local normally holds a single row for the node, so n is usually 1. The loop
            // bound also stops at SAMPLE_LIMIT rows whatever the server returns. Only an exception
            // fails this check, as a warn.
            ResultSet rs = session.execute("select release_version from system.local LIMIT " + SAMPLE_LIMIT);
            int n = 0;
            Iterator<Row> it = rs.iterator();
            while (it.hasNext() && n < SAMPLE_LIMIT) {
                it.next();
                n++;
            }
            JSONObject det = new JSONObject();
            det.put("sample_count", n);
            checks.put(check("cassandra_limit_probe", true, "info", "CQL LIMIT sample on system.local", det));
        } catch (Exception e) {
            checks.put(check("cassandra_limit_probe", false, "warn", e.getMessage(), null));
        }
        return category("cassandra", "Cassandra", allOk(checks), checks);
    }

    /**
     * Both branches record a passing check, so this category fails only if a getter throws. The
     * detail lists the parsed object's keys.
     */
    private static JSONObject kafkaCategory(GlobalSettings gs) {
        JSONArray checks = new JSONArray();
        JSONObject k = gs.getKafkaLogging();
        if (k != null && k.length() != 0) {
            checks.put(check("kafka_logging_json", true, "info", "kafka.logging parses as JSON object",
                    detail("keys", String.valueOf(k.keySet()))));
        } else {
            checks.put(check("kafka_logging", true, "info", "kafka.logging not set or empty (optional)", null));
        }
        return category("kafka", "Kafka", allOk(checks), checks);
    }

    /**
     * Treats the mojo setting as a comma-separated list and classifies each trimmed entry by
     * prefix. The prefixes are tensorflow: or pytorch:, which are accepted unverified; api-ref:,
     * which must name a configured API source; and api:, which must parse. Anything else is taken
     * as a MOJO file under the models directory. An empty models setting falls back to "./".
     */
    private static JSONObject modelsCategory(GlobalSettings gs, CampaignContext ctx) {
        JSONArray checks = new JSONArray();
        String mojo = gs.getMojo();
        String base = gs.getModels();
        if (base == null || base.isEmpty()) {
            base = "./";
        }
        if (mojo != null && !mojo.trim().isEmpty()) {
            String[] parts = mojo.split(",");
            for (String p : parts) {
                String part = p.trim();
                if (part.isEmpty()) {
                    continue;
                }
                // The prefix tests lower-case the entry, so "TensorFlow:x" matches. Check ids keep
                // the entry's original case.
                if (part.toLowerCase().startsWith("tensorflow:") || part.toLowerCase().startsWith("pytorch:")) {
                    checks.put(check("model_djl_" + part, true, "info",
                            "DJL-style model entry (existence not verified here)", detail("entry", part)));
                    continue;
                }
                if (part.toLowerCase().startsWith("api-ref:")) {
                    // The id is trimmed, so "api-ref: scorer" looks up the source "scorer".
                    String sourceId = part.substring("api-ref:".length()).trim();
                    boolean ok = hasApiSource(gs, sourceId);
                    checks.put(check("model_api_ref_" + sourceId, ok, ok ? "info" : "error",
                            ok ? "API source reference found" : "Missing predictor.api.sources entry for api-ref:" + sourceId,
                            detail("source", sourceId)));
                    continue;
                }
                if (part.toLowerCase().startsWith("api:")) {
                    JSONObject d = new JSONObject();
                    String body = part.substring("api:".length());
                    int firstColon = body.indexOf(':');
                    int lastColon = body.lastIndexOf(':');
                    boolean ok = firstColon > 0 && lastColon > firstColon && lastColon < body.length() - 1;
                    if (ok) {
                        d.put("framework", body.substring(0, firstColon));
                        d.put("base_url", body.substring(firstColon + 1, lastColon));
                        d.put("model_id", body.substring(lastColon + 1));
                    } else {
                        d.put("entry", part);
                    }
                    checks.put(check("model_api_" + part, ok, ok ? "info" : "error",
                            ok ? "API model entry parsed (existence not verified here)"
                                    : "Malformed api: entry; expected api:framework:base_url:model_id", d));
                    continue;
                }
                // Joins with exactly one slash: base "models" with "a.zip" gives "models/a.zip",
                // and base "./" gives "./a.zip".
                String path = base.endsWith("/") ? base + part : base + "/" + part;
                boolean exists = UserFiles.fileExists(path);
                checks.put(check("mojo_file_" + part, exists, exists ? "info" : "error",
                        exists ? "MOJO file found" : "MOJO file missing", detail("path", path)));
            }
            // The loaded-model count is informational and always passes. It appears only when mojo
            // entries exist and a campaign context was found.
            if (ctx != null) {
                JSONObject d = new JSONObject();
                d.put("models_loaded", ctx.getTotalModels());
                checks.put(check("campaign_models_loaded", true, "info",
                        "Campaign context model count", d));
            }
        } else {
            checks.put(check("mojo_config", true, "info", "No mojo.key configured (optional)", null));
        }
        return category("models", "Models", allOk(checks), checks);
    }

    /**
     * Parses each lookup-related setting and records a pass or fail per setting, then appends the
     * API source checks. A value of "{}" is treated like an unset value.
     */
    private static JSONObject lookupsAndFeatures(GlobalSettings gs) {
        JSONArray checks = new JSONArray();
        String lookup = gs.getPredictorParamLookup();
        if (lookup != null && !lookup.isEmpty() && !"{}".equals(lookup)) {
            try {
                // A leading '[' after trimming selects array parsing, and anything else must be an
                // object. A whitespace-only value throws on charAt and is reported as invalid
                // JSON.
                if (lookup.trim().charAt(0) == '[') {
                    new JSONArray(lookup);
                } else {
                    new JSONObject(lookup);
                }
                checks.put(check("predictor_param_lookup_parse", true, "info",
                        "predictor.param.lookup JSON parse OK", null));
            } catch (Exception e) {
                checks.put(check("predictor_param_lookup_parse", false, "error",
                        "Invalid JSON: " + e.getMessage(), null));
            }
        } else {
            checks.put(check("predictor_param_lookup", true, "info",
                    "predictor.param.lookup not set", null));
        }
        String def = gs.getPredictorParamLookupDefault();
        // No check is recorded when the default is unset, and a parse failure is only a warn.
        if (def != null && !def.isEmpty()) {
            try {
                new JSONObject(def);
                checks.put(check("predictor_param_lookup_default_parse", true, "info",
                        "predictor.param.lookup.default parses as JSON object", null));
            } catch (Exception e) {
                checks.put(check("predictor_param_lookup_default_parse", false, "warn",
                        "predictor.param.lookup.default not JSON object: " + e.getMessage(), null));
            }
        }
        String dynamicFields = gs.getPredictorParamDynamic();
        if (dynamicFields != null && !dynamicFields.isEmpty()) {
            // Only a value starting with '{' is parsed. Any other value is accepted as a
            // comma-separated field list without inspecting its contents.
            if (dynamicFields.trim().startsWith("{")) {
                try {
                    new JSONObject(dynamicFields);
                    checks.put(check("predictor_param_dynamic_parse", true, "info",
                            "predictor.param.dynamic parses as JSON object", null));
                } catch (Exception e) {
                    checks.put(check("predictor_param_dynamic_parse", false, "warn",
                            "predictor.param.dynamic not JSON object: " + e.getMessage(), null));
                }
            } else {
                checks.put(check("predictor_param_dynamic_parse", true, "info",
                        "predictor.param.dynamic comma-separated field list", null));
            }
        }
        String feats = gs.getPredictorFeatures();
        // Always passes; the detail reports the raw length only when the value exists.
        checks.put(check("predictor_param_lookup_features", true, "info",
                feats != null ? "predictor.param.lookup.features present" : "features optional",
                feats != null ? detail("length", String.valueOf(feats.length())) : null));
        parseApiSources(gs, checks);
        String post = gs.getPredictorPostScoreLookup();
        // As with the lookup above, "{}" and empty values are skipped, but here no check is
        // recorded at all.
        if (post != null && !post.isEmpty() && !"{}".equals(post)) {
            try {
                new JSONObject(post);
                checks.put(check("predictor_post_lookup_parse", true, "info", "predictor.post.lookup JSON OK", null));
            } catch (Exception e) {
                checks.put(check("predictor_post_lookup_parse", false, "warn", e.getMessage(), null));
            }
        }
        return category("lookups_and_features", "Lookups and features", allOk(checks), checks);
    }

    /**
     * Appends to the caller's checks array instead of building a category. A value of "[]" after
     * trimming counts as unset.
     */
    private static void parseApiSources(GlobalSettings gs, JSONArray checks) {
        String raw = gs.getPredictorApiSources();
        if (raw == null || raw.isBlank() || "[]".equals(raw.trim())) {
            checks.put(check("predictor_api_sources_optional", true, "info", "predictor.api.sources not set", null));
            return;
        }
        try {
            JSONArray sources = new JSONArray(raw);
            checks.put(check("predictor_api_sources_parse", true, "info", "predictor.api.sources JSON array OK",
                    detail("count", String.valueOf(sources.length()))));
            for (int i = 0; i < sources.length(); i++) {
                // A non-object element makes getJSONObject throw into the outer catch. That adds a
                // failed parse check after the passing one already recorded, and the remaining
                // elements go unchecked.
                JSONObject source = sources.getJSONObject(i);
                boolean ok = source.has("id") && source.has("url");
                // The check id uses the source's id, or its index when the id is absent. The whole
                // source object is attached as the detail.
                checks.put(check("predictor_api_source_" + source.optString("id", String.valueOf(i)), ok,
                        ok ? "info" : "error", ok ? "API source has id and url" : "API source requires id and url", source));
            }
        } catch (Exception e) {
            checks.put(check("predictor_api_sources_parse", false, "error", "predictor.api.sources: " + e.getMessage(), null));
        }
    }

    /**
     * Returns true at the first source whose id equals sourceId. A null or blank setting,
     * unparsable JSON or a non-object element yields false.
     */
    private static boolean hasApiSource(GlobalSettings gs, String sourceId) {
        try {
            String raw = gs.getPredictorApiSources();
            if (raw == null || raw.isBlank()) {
                return false;
            }
            JSONArray sources = new JSONArray(raw);
            for (int i = 0; i < sources.length(); i++) {
                if (sourceId.equals(sources.getJSONObject(i).optString("id"))) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            return false;
        }
        return false;
    }

    private static JSONObject offersAndBudget(GlobalSettings gs) {
        JSONArray checks = new JSONArray();
        parseJsonOptional(gs.getPredictorOfferMatrix(), "predictor.offer.matrix", checks);
        parseJsonOptional(gs.getPredictorOfferBudget(), "predictor.offer.budget", checks);
        parseJsonOptional(gs.getPredictorOfferBudgetParams(), "predictor.offer.budget.params", checks);
        return category("offers_and_budget", "Offers and budget", allOk(checks), checks);
    }

    /**
     * Empty, null and "{}" values pass with an _optional suffix. Any other value must parse as a
     * JSON object, so an array fails as an error. The ids include the label's dots, as in
     * predictor.offer.matrix_parse.
     */
    private static void parseJsonOptional(String raw, String label, JSONArray checks) {
        if (raw == null || raw.isEmpty() || "{}".equals(raw.trim())) {
            checks.put(check(label + "_optional", true, "info", label + " not set or empty", null));
            return;
        }
        try {
            new JSONObject(raw);
            checks.put(check(label + "_parse", true, "info", label + " JSON OK", null));
        } catch (Exception e) {
            checks.put(check(label + "_parse", false, "error", label + ": " + e.getMessage(), null));
        }
    }

    private static JSONObject whitelistCategory(GlobalSettings gs) {
        JSONArray checks = new JSONArray();
        String w = gs.gePredictorWhitelistLookup();
        if (w != null && !w.isEmpty()) {
            try {
                new JSONObject(w);
                checks.put(check("whitelist_lookup_parse", true, "info", "predictor.whitelist.lookup JSON OK", null));
            } catch (Exception e) {
                // A parse failure still passes with severity warn, so a value that is not strict
                // JSON is reported but never counted in the summary.
                checks.put(check("whitelist_lookup_parse", true, "warn",
                        "predictor.whitelist.lookup is not strict JSON (may use legacy quoting): " + e.getMessage(), null));
            }
        } else {
            checks.put(check("whitelist_lookup", true, "info", "predictor.whitelist.lookup not set", null));
        }
        String logic = gs.getPredictorWhiteListLogicin();
        if (logic != null && !logic.isEmpty()) {
            // No check is recorded when logicin is unset.
            checks.put(check("whitelist_logicin", true, "info", "predictor.whitelist.logicin set",
                    detail("value", logic)));
        }
        return category("whitelist", "Whitelist", allOk(checks), checks);
    }

    private static JSONObject cachingAndBandit(GlobalSettings gs) {
        JSONArray checks = new JSONArray();
        Double eps = gs.getEpsilon();
        // The null test short-circuits before unboxing. NaN fails both comparisons, and 1.2 fails
        // the upper bound, each as a warn.
        checks.put(check("epsilon", eps != null && eps >= 0 && eps <= 1, "warn",
                "predictor.epsilon in [0,1]", detail("value", String.valueOf(eps))));
        int cache = gs.getOfferCache();
        checks.put(check("offercache", cache >= 0, "warn", "predictor.offercache >= 0",
                detail("value", String.valueOf(cache))));
        int[] pat = gs.getPattern();
        int pd = gs.getPatternDuration();
        // A null pattern passes whatever the duration. A pattern with a duration of 0 or less is a
        // warn failure.
        if (pat != null && pd <= 0) {
            checks.put(check("pattern_consistency", false, "warn",
                    "predictor.pattern set but patternduration <= 0", null));
        } else {
            checks.put(check("pattern_consistency", true, "info", "Pattern / duration consistent or not used", null));
        }
        return category("caching_and_bandit", "Caching and bandit", allOk(checks), checks);
    }

    /**
     * Validates the {@code predictor.model.type=similarity} deployment shape: required run id,
     * embedding database and collections, plugin classes, and the user-embed format.
     * Skipped (always {@code ok}) when the model type is anything other than {@code similarity}.
     */
    private static JSONObject similarityCategory(GlobalSettings gs) {
        JSONArray checks = new JSONArray();
        String modelType = gs.getModelType();
        boolean similarity = modelType != null && "similarity".equalsIgnoreCase(modelType.trim());
        if (!similarity) {
            checks.put(check("similarity_mode", true, "info",
                    "predictor.model.type is not 'similarity'; two-tower checks skipped", null));
            return category("similarity_two_tower", "Similarity / two-tower", allOk(checks), checks);
        }
        // The getter is called twice so that null can be trimmed safely. A whitespace-only id
        // counts as missing and, with error severity, fails `overall_ok`.
        String runId = gs.getTwoTowerRunId() == null ? "" : gs.getTwoTowerRunId().trim();
        boolean runIdOk = !runId.isEmpty();
        checks.put(check("twotower_run_id", runIdOk, "error",
                runIdOk
                        ? "predictor.twotower.run.id set"
                        : "predictor.twotower.run.id is required for similarity deployments: "
                                + "item embeddings are bulk-loaded by run_id and the runtime refuses to load without it",
                detail("value", runIdOk ? runId : "(missing)")));

        String db = gs.getTwoTowerEmbeddingDb() == null ? "" : gs.getTwoTowerEmbeddingDb().trim();
        boolean dbSet = !db.isEmpty();
        checks.put(check("twotower_embedding_db", dbSet, "warn",
                dbSet
                        ? "predictor.twotower.embedding.db set"
                        : "predictor.twotower.embedding.db not set; the runtime default may not match the export target",
                detail("value", dbSet ? db : "(default)")));

        String userColl = gs.getTwoTowerUserCollection();
        String itemColl = gs.getTwoTowerItemCollection();
        // Always passes. The "(default ...)" texts are fixed labels shown when the setting is
        // blank, not values read from the runtime.
        checks.put(check("twotower_collections", true, "info",
                "Embedding collections",
                detail("user", userColl != null && !userColl.isBlank() ? userColl.trim() : "(default two_tower_user_embeddings)")));
        checks.put(check("twotower_item_collection", true, "info",
                "Item embedding collection",
                detail("item", itemColl != null && !itemColl.isBlank() ? itemColl.trim() : "(default two_tower_item_embeddings)")));

        String pre = gs.getPluginPreScore();
        // Uses a substring match, so any plugin class name containing PrePredictTwoTower passes.
        boolean preOk = pre != null && pre.contains("PrePredictTwoTower");
        checks.put(check("twotower_prescore_plugin", preOk, "warn",
                preOk
                        ? "plugin.prescore is PrePredictTwoTower"
                        : "plugin.prescore is not PrePredictTwoTower; user/item embeddings will not be resolved",
                detail("value", pre == null ? "(missing)" : pre)));

        String post = gs.getPluginPostScore();
        boolean postOk = post != null && post.contains("PostScoreTwoTower");
        checks.put(check("twotower_postscore_plugin", postOk, "warn",
                postOk
                        ? "plugin.postscore is PostScoreTwoTower"
                        : "plugin.postscore is not PostScoreTwoTower; similarity scoring will not run",
                detail("value", post == null ? "(missing)" : post)));

        String userEmbed = gs.getTwoTowerUserEmbed();
        if (userEmbed != null && !userEmbed.isBlank()) {
            String[] parts = userEmbed.split(":", 2);
            boolean formatOk = parts.length == 2;
            checks.put(check("twotower_user_embed_format", formatOk, "warn",
                    formatOk
                            ? "predictor.twotower.user.embed format OK"
                            : "predictor.twotower.user.embed should be framework:base_url[:model_id]",
                    detail("value", userEmbed.trim())));
        } else {
            checks.put(check("twotower_user_embed", true, "info",
                    "predictor.twotower.user.embed not set (precomputed user embeddings only)", null));
        }

        return category("similarity_two_tower", "Similarity / two-tower", allOk(checks), checks);
    }

    /**
     * Each corpora entry must be an object with a non-empty name and type. A missing field is a
     * warn failure, and a non-object entry is an error. The detail shows only the type.
     */
    private static JSONObject corporaCategory(GlobalSettings gs) {
        JSONArray checks = new JSONArray();
        JSONArray c = gs.getCorpora();
        if (c == null || c.length() == 0) {
            checks.put(check("predictor_corpora", true, "info", "predictor.corpora not set", null));
        } else {
            checks.put(check("predictor_corpora_len", true, "info", "predictor.corpora entries",
                    detail("count", String.valueOf(c.length()))));
            for (int i = 0; i < c.length(); i++) {
                try {
                    JSONObject o = c.getJSONObject(i);
                    String name = o.optString("name", "");
                    String type = o.optString("type", "");
                    boolean ok = !name.isEmpty() && !type.isEmpty();
                    checks.put(check("corpora_entry_" + i, ok, ok ? "info" : "warn",
                            "corpora[" + i + "] name/type", detail("type", type)));
                } catch (Exception e) {
                    checks.put(check("corpora_entry_" + i, false, "error", e.getMessage(), null));
                }
            }
        }
        return category("corpora_and_dynamic", "Corpora and dynamic", allOk(checks), checks);
    }

    /**
     * Records only whether each selector setting is present. Every check passes, so this category
     * is always ok.
     */
    private static JSONObject championChallenger(GlobalSettings gs) {
        JSONArray checks = new JSONArray();
        String setup = gs.getSelectorSetup();
        String model = gs.getSelectorModel();
        if (setup != null && !setup.isEmpty()) {
            checks.put(check("selector_setup", true, "info", "predictor.selector.setup present",
                    detail("length", String.valueOf(setup.length()))));
        } else {
            checks.put(check("selector_setup", true, "info", "predictor.selector.setup not set", null));
        }
        if (model != null && !model.isEmpty()) {
            checks.put(check("selector_model", true, "info", "predictor.selector.model present", null));
        } else {
            checks.put(check("selector_model", true, "info", "predictor.selector.model not set", null));
        }
        return category("champion_challenger", "Champion / challenger", allOk(checks), checks);
    }

    private static JSONObject pluginsCategory(GlobalSettings gs) {
        JSONArray checks = new JSONArray();
        String post = gs.getPluginPostScore();
        try {
            // Constructing the post-score logic exercises the configured plugin loading. Catching
            // Throwable also captures linkage errors such as missing classes.
            new PostPredictLogic(gs);
            checks.put(check("plugin_postscore_load", true, "info", "Post-score plugin loads: " + post, null));
        } catch (Throwable t) {
            checks.put(check("plugin_postscore_load", false, "error",
                    "Post-score plugin failed: " + t.getClass().getSimpleName() + ": " + t.getMessage(), null));
        }
        String reward = gs.getPluginReward();
        try {
            // The reward class must be loadable by name, instantiable through a public no-argument
            // constructor and expose a public reward(JSONObject). A null name makes Class.forName
            // throw, which is reported here. The success id is plugin_reward_signature and the
            // failure id is plugin_reward.
            Class<?> rc = Class.forName(reward);
            rc.getConstructor().newInstance();
            Method m = rc.getMethod("reward", JSONObject.class);
            checks.put(check("plugin_reward_signature", true, "info",
                    "Reward plugin: " + reward + " method " + m.getName(), null));
        } catch (Throwable t) {
            checks.put(check("plugin_reward", false, "error",
                    "Reward plugin: " + t.getClass().getSimpleName() + ": " + t.getMessage(), null));
        }
        String pre = gs.getPluginPreScore();
        try {
            Class<?> pc = Class.forName(pre);
            // The public no-argument constructor must exist but is not invoked.
            pc.getConstructor();
            String signature;
            try {
                // The three-argument form is tried first. If the two-argument fallback is also
                // absent, its NoSuchMethodException reaches the outer catch as an error.
                pc.getMethod("getPrePredict", com.mongodb.client.MongoClient.class, JSONObject.class, CqlSession.class);
                signature = "(MongoClient, JSONObject, CqlSession)";
            } catch (NoSuchMethodException noMongoSignature) {
                pc.getMethod("getPrePredict", JSONObject.class, CqlSession.class);
                signature = "(JSONObject, CqlSession)";
            }
            checks.put(check("plugin_prescore_signature", true, "info",
                    "Pre-score plugin class/method OK: " + pre + " " + signature, null));
        } catch (Throwable t) {
            checks.put(check("plugin_prescore_signature", false, "error",
                    "Pre-score plugin: " + t.getClass().getSimpleName() + ": " + t.getMessage(), null));
        }
        return category("plugins", "Plugins", allOk(checks), checks);
    }

    private static JSONObject prestoCategory(GlobalSettings gs) {
        JSONArray checks = new JSONArray();
        String url = gs.getPrestoURL();
        String conn = gs.getPrestoConnection();
        // These checks run only when either setting is present. Then each missing half is a warn
        // failure: a URL with an empty connection fails presto_connection alone.
        if ((url != null && !url.isEmpty()) || (conn != null && !conn.isEmpty())) {
            checks.put(check("presto_url", url != null && !url.isEmpty(), "warn", "presto.url",
                    detail("set", String.valueOf(url != null && !url.isEmpty()))));
            checks.put(check("presto_connection", conn != null && !conn.isEmpty(), "warn", "presto.connection",
                    detail("set", String.valueOf(conn != null && !conn.isEmpty()))));
        } else {
            checks.put(check("presto", true, "info", "Presto not configured", null));
        }
        return category("presto", "Presto", allOk(checks), checks);
    }

}
