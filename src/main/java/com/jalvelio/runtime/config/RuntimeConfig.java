/*
 * Builds a single flat JSON snapshot of the running service for a runtime config view.
 * getRuntimeConfig fills one JSONObject step by step: JVM uptime, then host and process metrics
 * from getSystemInfo, then the values read from a fresh GlobalSettingsRuntime, then H2O MOJO model
 * details, a MongoDB ping result, selected environment values and the properties file paths. Every
 * method is static and keeps no state between calls. Building one snapshot blocks for about two
 * seconds because of the two one-second CPU samples. Exceptions from the settings getters or MOJO
 * loading propagate to the caller, while getDatabaseStatus always reports its failures inside its
 * returned object.
 */
package com.jalvelio.runtime.config;

import com.jalvelio.runtime.ProductMasterSuper;
import com.jalvelio.utils.DateUtilities.DateUtils;
import com.jalvelio.utils.EnvironmentalVariables;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.PropertiesPathResolver;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.h2o.ModelMojoWorkerH2O;
import com.mongodb.client.MongoClient;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

/**
 * Holder for static methods only; no instance fields, so concurrent calls share nothing but the
 * logger.
 */
public class RuntimeConfig {
    private static final Logger LOGGER = LogManager.getLogger(RuntimeConfig.class.getName());

    /**
     * Returns one flat object whose keys all share a single namespace, so a later put with a key
     * already used replaces the earlier value. Declared to throw because getMojoDetails and the
     * settings access may fail, and any such failure aborts the whole snapshot.
     */
    public static JSONObject getRuntimeConfig()throws Exception {

        // Created on each call rather than cached; getMojoDetails creates its own second instance.
        GlobalSettingsRuntime globalSettingsRuntime = new GlobalSettingsRuntime();
        JSONObject config = new JSONObject();

        // Get how long the app has been running
        long uptimeMillis = ManagementFactory.getRuntimeMXBean().getUptime();
        // Written to standard output, not to LOGGER, so it does not appear in the application log.
        System.out.println("App has been running for " + uptimeMillis + " ms");
        // Milliseconds since JVM start, as reported by the runtime MXBean; the same value is
        // reused in server_status below.
        config.put("runtime_uptime", uptimeMillis);

        // getSystemInfo adds its metric keys into this same object and returns it, so the
        // reassignment keeps the same instance. This call blocks for about two seconds.
        config = getSystemInfo(config);

        config.put("version", globalSettingsRuntime.getVersion());
        config.put("build", globalSettingsRuntime.getBuild());
        config.put("build_date", globalSettingsRuntime.getBuildDate());
        config.put("build_time", globalSettingsRuntime.getBuildTime());
        config.put("build_user", globalSettingsRuntime.getBuildUser());
        config.put("build_host", globalSettingsRuntime.getBuildHost());
        config.put("build_java", globalSettingsRuntime.getBuildJava());
        // OS 
        config.put("build_os", globalSettingsRuntime.getBuildOS());
        config.put("build_os_version", globalSettingsRuntime.getBuildOSVersion());
        config.put("build_os_arch", globalSettingsRuntime.getBuildOSArch());
        config.put("build_os_user", globalSettingsRuntime.getBuildOSUser());
        config.put("build_os_host", globalSettingsRuntime.getBuildOSHost());
        config.put("build_os_java", globalSettingsRuntime.getBuildOSJava());
        config.put("build_os_java_version", globalSettingsRuntime.getBuildOSJavaVersion());
        config.put("build_os_java_vendor", globalSettingsRuntime.getBuildOSJavaVendor());
        config.put("build_os_java_home", globalSettingsRuntime.getBuildOSJavaHome());
        config.put("build_os_java_tmp_dir", globalSettingsRuntime.getBuildOSJavaTmpDir());
        config.put("build_os_java_io_tmp_dir", globalSettingsRuntime.getBuildOSJavaIoTmpDir());
        config.put("build_os_java_compiler", globalSettingsRuntime.getBuildOSJavaCompiler());
        config.put("build_os_java_compiler_version", globalSettingsRuntime.getBuildOSJavaCompilerVersion());
        config.put("build_os_java_vm_name", globalSettingsRuntime.getBuildOSJavaVmName());
        config.put("build_os_java_vm_version", globalSettingsRuntime.getBuildOSJavaVmVersion());
        config.put("build_os_java_vm_vendor", globalSettingsRuntime.getBuildOSJavaVmVendor());
        config.put("build_os_java_vm_info", globalSettingsRuntime.getBuildOSJavaVmInfo());
        config.put("build_os_java_vm_spec_name", globalSettingsRuntime.getBuildOSJavaVmSpecName());
        config.put("build_os_java_vm_spec_version", globalSettingsRuntime.getBuildOSJavaVmSpecVersion());
        // OS - end

        config.put("mongo_server", globalSettingsRuntime.getMongoServer());
        config.put("mongo_port", globalSettingsRuntime.getMongoPort());
        config.put("logging_detail", globalSettingsRuntime.getLoggingDetail());
        config.put("logging_database", globalSettingsRuntime.getLoggingDatabase());
        config.put("logging_collection", globalSettingsRuntime.getLoggingCollection());
        config.put("logging_collection_response", globalSettingsRuntime.getLoggingCollectionResponse());
        config.put("home", globalSettingsRuntime.getHome());
        config.put("data", globalSettingsRuntime.getData());
        config.put("profiles", globalSettingsRuntime.getProfiles());
        config.put("models", globalSettingsRuntime.getModels());
        config.put("skip_count_process", globalSettingsRuntime.getSkipCountProcess());
        config.put("contributions", globalSettingsRuntime.getContributions());
        config.put("project_version", globalSettingsRuntime.getProjectVersion());
        config.put("project_status", globalSettingsRuntime.getProjectStatus());
        config.put("project_deployment_id", globalSettingsRuntime.getProjectDeploymentID());
        config.put("project_deployment_version", globalSettingsRuntime.getProjectDeploymentVersion());
        config.put("presto_url", globalSettingsRuntime.getPrestoURL());
        config.put("presto_connection", globalSettingsRuntime.getPrestoConnection());

        // Nested as an object of the form {"mojo_details":[...]}, not a bare array; it is empty
        // when no MOJO names are configured.
        config.put("mojo", getMojoDetails());

        config.put("predictor_param_lookup", globalSettingsRuntime.getPredictorParamLookup());
        config.put("predictor_param_lookup_default", globalSettingsRuntime.getPredictorParamLookupDefault());
        config.put("predictor_param_dynamic", globalSettingsRuntime.getPredictorParamDynamic());
        config.put("predictor_features", globalSettingsRuntime.getPredictorFeatures());
        config.put("predictor_post_score_lookup", globalSettingsRuntime.getPredictorPostScoreLookup());
        config.put("predictor_offer_matrix", globalSettingsRuntime.getPredictorOfferMatrix());
        config.put("predictor_offer_budget", globalSettingsRuntime.getPredictorOfferBudget());
        config.put("predictor_offer_budget_params", globalSettingsRuntime.getPredictorOfferBudgetParams());
        config.put("predictor_whitelist_lookup", globalSettingsRuntime.gePredictorWhitelistLookup());
        config.put("predictor_whitelist_logicin", globalSettingsRuntime.getPredictorWhiteListLogicin());
        config.put("offer_cache", globalSettingsRuntime.getOfferCache());
        config.put("epsilon", globalSettingsRuntime.getEpsilon());
        config.put("selector_setup", globalSettingsRuntime.getSelectorSetup());
        config.put("selector_model", globalSettingsRuntime.getSelectorModel());
        config.put("plugin_pre_score", globalSettingsRuntime.getPluginPreScore());
        config.put("plugin_post_score", globalSettingsRuntime.getPluginPostScore());
        config.put("plugin_reward", globalSettingsRuntime.getPluginReward());
        config.put("default_date_format", globalSettingsRuntime.getDefaultDateFormat());
        config.put("pattern_duration", globalSettingsRuntime.getPatternDuration());
        config.put("processed_date", DateUtils.nowDate());
        config.put("server_details", GlobalSettings.serverDetails());
        
        // Add server status information
        JSONObject serverStatus = new JSONObject();
        // Always "running": the object can only be built while the process is up, so this is not a
        // health check.
        serverStatus.put("status", "running");
        serverStatus.put("uptime_ms", uptimeMillis);
        config.put("server_status", serverStatus);
        
        // Add database status information
        config.put("database_status", getDatabaseStatus());
        
        // Expose environment variables for the "Runtime Config" view.
        // Prefer env then system property for MONITORING_DELAY and PORT.
        String MONITORING_DELAY = EnvironmentalVariables.getEnv("MONITORING_DELAY");
        // Environment value first, then JVM system property. org.json's put with a null value
        // removes the key, so if neither source is set, monitoring_delay is absent from the output
        // rather than null.
        if (MONITORING_DELAY == null) {
            MONITORING_DELAY = System.getProperty("monitoring.delay");
        }
        // Reported as a raw string; it is not parsed or validated here.
        config.put("monitoring_delay", MONITORING_DELAY);
        String PORT = EnvironmentalVariables.getEnv("PORT");
        // Same fallback order as above, using the server.port property. When both are null the
        // port key is omitted.
        if (PORT == null) {
            PORT = System.getProperty("server.port");
        }
        config.put("port", PORT);
        // CASSANDRA_CONFIG: path to cassandra.conf. From env or default "cassandra.conf".
        String CASSANDRA_CONFIG = EnvironmentalVariables.getEnv("CASSANDRA_CONFIG");
        // Unlike the two keys above, this one always has a value because of the literal default.
        if (CASSANDRA_CONFIG == null) {
            CASSANDRA_CONFIG = "cassandra.conf";
        }
        config.put("cassandra_config", CASSANDRA_CONFIG);
        // TZ: time zone. From env or default "UTC".
        String TZ = EnvironmentalVariables.getEnv("TZ");
        // Only reported here; this method does not apply the time zone to the JVM.
        if (TZ == null) {
            TZ = "UTC";
        }
        config.put("time_zone", TZ);

        // Surface the properties file paths so it is visible which .properties file backs the runtime.
        config.put("ecosystem_properties_path", PropertiesPathResolver.getLegacyPropertiesFilePath());
        // Shown next to the legacy file path so both the single-file and directory-based locations
        // are visible.
        config.put("properties_base_directory", PropertiesPathResolver.getPropertiesBaseDirectoryString());
        
        // Add pattern data if available
        if (globalSettingsRuntime.getPattern() != null) {
            // Added only when non-null, so consumers must treat pattern as optional; the same
            // holds for corpora below.
            config.put("pattern", globalSettingsRuntime.getPattern());
        }
        
        // Add corpora data if available
        if (globalSettingsRuntime.getCorpora() != null) {
            config.put("corpora", globalSettingsRuntime.getCorpora());
        }

        return config;
    }
    
    /**
     * Writes into the object passed in and returns that same object. Blocks for about two seconds,
     * one second for the system CPU sample and one for the process sample, and throws
     * InterruptedException if the thread is interrupted during either sleep.
     */
    public static JSONObject getSystemInfo(JSONObject systemInfo) throws InterruptedException {
        // A new OSHI SystemInfo on every call, so no hardware readings carry over between
        // snapshots.
        SystemInfo si = new SystemInfo();
        HardwareAbstractionLayer hal = si.getHardware();

        // CPU Architecture (from OS properties)
        String arch = System.getProperty("os.arch");
        // Read from the JVM's os.arch property, not from OSHI.
        systemInfo.put("cpu_architecture", arch);
        System.out.println("CPU Architecture: " + arch);

        // Memory
        GlobalMemory memory = hal.getMemory();
        // Integer division truncates to whole MB: 17,179,869,184 bytes / 1,048,576 gives 16384.
        long totalMem = memory.getTotal() / (1024 * 1024); // Convert to MB
        long availableMem = memory.getAvailable() / (1024 * 1024); // Convert to MB
        // Computed from the already truncated MB values, so it can differ by one MB from the exact
        // byte difference.
        long usedMem = totalMem - availableMem;
        systemInfo.put("total_memory_mbytes", totalMem);
        systemInfo.put("used_memory_mbytes", usedMem);
        systemInfo.put("free_memory_mbytes", availableMem);
        System.out.println("Total Memory (mbytes)   : " + totalMem);
        System.out.println("Used Memory (mbytes)    : " + usedMem);
        System.out.println("Free Memory (mbytes)    : " + availableMem);

        // CPU load
        CentralProcessor cpu = hal.getProcessor();
        // Baseline tick counters, taken before the one-second wait so the load covers that window.
        long[] prevTicks = cpu.getSystemCpuLoadTicks();
        Thread.sleep(1000); // Wait for a second for accurate load readings
        // The returned ticks are not used; the load below is computed from prevTicks up to the
        // processor's current counters.
        cpu.getSystemCpuLoadTicks();
        // A fraction from 0 to 1 across all CPUs; 0.253 is reported as 25.3.
        double systemCpuLoad = cpu.getSystemCpuLoadBetweenTicks(prevTicks);
        System.out.printf("System CPU load: %.1f%%%n", systemCpuLoad * 100);

        systemInfo.put("system_cpu_load", systemCpuLoad * 100);

        // Process CPU usage
        OperatingSystem os = si.getOperatingSystem();
        OSProcess currentProcess = os.getProcess(os.getProcessId());

        // Cumulative kernel plus user CPU time of this process in milliseconds, read before the
        // second wait.
        long oldProcCpuTime = currentProcess.getKernelTime() + currentProcess.getUserTime();
        Thread.sleep(1000); // wait one second for delta
        // The process is looked up again so the second reading is taken after the sleep, not from
        // the first snapshot.
        currentProcess = os.getProcess(os.getProcessId()); // refresh process info
        long newProcCpuTime = currentProcess.getKernelTime() + currentProcess.getUserTime();

        // Get number of logical processors and calculate process CPU usage
        double processCpuUsage = (newProcCpuTime - oldProcCpuTime) / (1000.0 * cpu.getLogicalProcessorCount());
        System.out.printf("Process CPU usage: %.1f%%%n", processCpuUsage * 100);

        systemInfo.put("process_cpu_usage", processCpuUsage * 100);

        // Memory usage of the process
        long processUsedMem = currentProcess.getResidentSetSize(); // in bytes
        // Resident set size in bytes, truncated to whole MB by integer division.
        systemInfo.put("process_memory_used_mbytes", processUsedMem / (1024 * 1024)); // Convert to MB

        // Number of threads of the process
        int threadCount = ManagementFactory.getThreadMXBean().getThreadCount();
        // Live threads in this JVM from the thread MXBean, not OS-level threads.
        systemInfo.put("process_thread_count", threadCount);

        // Network usage summary
        NetworkIF[] netIFs = hal.getNetworkIFs().toArray(new NetworkIF[0]);
        // Running totals summed across every interface OSHI reports; these are cumulative byte
        // counters, not rates over the sampling window.
        long totalBytesSent = 0;
        long totalBytesRecv = 0;
        for (NetworkIF nif : netIFs) {
            // Refreshes each interface so the counters are read after the earlier sampling waits.
            nif.updateAttributes(); // make sure stats are up to date
            totalBytesSent += nif.getBytesSent();
            totalBytesRecv += nif.getBytesRecv();
        }
        systemInfo.put("network_bytes_sent", totalBytesSent);
        systemInfo.put("network_bytes_received", totalBytesRecv);

        // Class loading info (JVM-wide)
        ClassLoadingMXBean clBean = ManagementFactory.getClassLoadingMXBean();
        // JVM-wide counts from the class loading MXBean: classes currently loaded and classes
        // unloaded since start.
        systemInfo.put("classes_loaded", clBean.getLoadedClassCount());
        systemInfo.put("classes_unloaded", clBean.getUnloadedClassCount());

        return systemInfo;
    }
    
   
    /**
     * Reads a comma-separated list of MOJO names and returns {"mojo_details":[...]} with one
     * detail object per name, in list order. For example, "m1, m2,,m3" yields three entries. Names
     * are not deduplicated, so a repeated name produces a repeated entry. Any exception from
     * modelDetail propagates and aborts the whole runtime snapshot.
     */
    public static JSONObject getMojoDetails() throws Exception {
        GlobalSettingsRuntime globalSettingsRuntime = new GlobalSettingsRuntime();
        String mojoProp = globalSettingsRuntime.getMojo();

        JSONObject result = new JSONObject();
        JSONArray mojoArray = new JSONArray();

        // A null or blank property skips the loop entirely, leaving an empty array.
        if (mojoProp != null && !mojoProp.trim().isEmpty()) {
            String[] mojos = mojoProp.split(",");
            for (String mojoName : mojos) {
                mojoName = mojoName.trim();
                // Skips the empty pieces left by doubled or stray commas.
                if (!mojoName.isEmpty()) {
                    JSONObject input = new JSONObject();
                    input.put("mojo", mojoName);
                    // A new worker per name; the name is passed in as a JSON string of the form
                    // {"mojo":"<name>"}.
                    ModelMojoWorkerH2O mojoWorker = new ModelMojoWorkerH2O();
                    JSONObject detail = mojoWorker.modelDetail(input.toString());
                    // Added after modelDetail returns, so this key overwrites any mojo_name the
                    // worker itself set.
                    detail.put("mojo_name", mojoName);
                    mojoArray.put(detail);
                }
            }
        }

        result.put("mojo_details", mojoArray);
        return result;
    }
    
    /**
     * Get MongoDB database connection status
     * @return JSONObject containing database connection information
     */
    public static JSONObject getDatabaseStatus() {
        // Never throws for Exceptions: every failure path fills status, error and response_time_ms
        // instead.
        JSONObject status = new JSONObject();
        // Start time for response_time_ms, which is filled on every return path, including the
        // early return.
        long startTime = System.currentTimeMillis();
        // Present in every result, whatever the outcome.
        status.put("check", "ping");

        try {
            // Reads the shared singleton's settings and mongoClient fields directly. A failure
            // here lands in the outer catch and is logged with code E002.
            ProductMasterSuper productMaster = ProductMasterSuper.getInstance();
            GlobalSettings settings = productMaster.settings;
            MongoClient mongoClient = productMaster.mongoClient;

            // derive server/port so we can include them on every status response
            if(settings != null) {
                // server and port appear only when settings is non-null.
                status.put("server", settings.getMongoServer());
                status.put("port", settings.getMongoPort());
            }

            // If the client is not available, give a more descriptive status
            // Distinguish connection failure vs configuration issue
            if(mongoClient == null) {
                // Treat configured-but-null client as a connection failure
                String mongoConnect = settings != null ? settings.getMongoConnect() : null;
                // Both null-client branches report "disconnected"; they differ in the error text
                // and log level, depending on whether mongo.connect is set.
                if(mongoConnect != null && !mongoConnect.isEmpty()) {
                    // mongo.connect is configured but client is null => connection failure
                    status.put("status", "disconnected");
                    status.put("error", "MongoDB client is null - connection may have failed");
                    LOGGER.error("RuntimeConfig:getDatabaseStatus:E003: MongoDB client is null despite mongo.connect being set");
                } else {
                    // Not configured
                    status.put("status", "disconnected");
                    status.put("error", "mongo.connect property is not configured in properties");
                    LOGGER.warn("RuntimeConfig:getDatabaseStatus:W001: mongo.connect is not configured");
                }
                // Returns before any ping is tried, since there is no client to ping with.
                status.put("response_time_ms", System.currentTimeMillis() - startTime);
                return status;
            }

            // mongoClient is non-null => verify by pinging
            try {
                // Falls back to the admin database when no logging database is set.
                String pingDb = "admin";
                if(settings != null) {
                    String loggingDb = settings.getLoggingDatabase();
                    // A blank value counts as unset. With "logs" configured the ping runs against
                    // logs, while a value of only spaces falls back to admin.
                    if(loggingDb != null && !loggingDb.isBlank()) {
                        pingDb = loggingDb;
                    }
                }

                // runCommand throws when the server cannot be reached or rejects the command,
                // which sends control to the inner catch.
                mongoClient.getDatabase(pingDb).runCommand(new Document("ping", 1));

                // Set only after the ping returns without throwing.
                status.put("status", "connected");
                status.put("response_time_ms", System.currentTimeMillis() - startTime);
            } catch (Exception e) {
                status.put("status", "disconnected");
                // Exception class name plus message, so the cause stays visible even when the
                // message is null.
                status.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
                status.put("response_time_ms", System.currentTimeMillis() - startTime);
                LOGGER.error("RuntimeConfig:getDatabaseStatus:E001: MongoDB ping failed: " + e.getMessage());
            }
        } catch (Exception e) {
            // Outer exception
            status.put("status", "disconnected");
            // Covers failures before the ping, such as getting the singleton or reading settings;
            // it reports the same fields as the inner catch.
            status.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
            status.put("response_time_ms", System.currentTimeMillis() - startTime);
            LOGGER.error("RuntimeConfig:getDatabaseStatus:E002: MongoDB ping failed: " + e.getMessage());
        }

        return status;
    }

}
