/*
 * Loads a data file from the configured data directory into a MongoDB collection by running the
 * mongoimport tool as a child process. Server, port and credentials come from a GlobalSettings
 * instance. The tool's stderr goes to a per-import log file, and the file's path and contents are
 * returned as JSON text along with a "message" or "ErrorMessage".
 */
package com.jalvelio.data.mongodb;

import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.RuntimeFile;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MongoDBWorkerImportBasic {
    private static final Logger LOGGER = LogManager.getLogger(MongoDBWorkerImportBasic.class.getName());

    /**
     * csvFile is a name relative to settings.getData(), type is passed straight to --type, and
     * headerline "true" asks for header handling on csv or tsv input.
     */
    public static String fileMongoDBImport(String csvFile, String database, String collection, String type, String headerline) throws Exception {
        GlobalSettings settings = new GlobalSettings();
        LOGGER.info("fileMongoDBImport processed for " + csvFile);
        String logFile = settings.getLogFileName("data", csvFile + "-import-");
        String aSource = "admin";
        JSONObject result = new JSONObject();
        List<String> command = new ArrayList<String>(Arrays.asList(
                "mongoimport", "--parseGrace", "skipRow",
                "--db=" + database,
                "--collection=" + collection,
                "--host=" + settings.getMongoServer(),
                "--port=" + settings.getMongoPort(),
                "--numInsertionWorkers", "5",
                "--authenticationDatabase=admin",
                "--type=" + type,
                "--file=" + settings.getData() + csvFile));
        String passwordOption = "--password=" + settings.getMongoPassword();
        command.add("--username=" + settings.getMongoUsername());
        command.add(passwordOption);
        // A sidecar file named after csvFile with ".header" appended supplies the field names when
        // it exists; otherwise mongoimport takes them from the file's first line.
        if ((type.equalsIgnoreCase("csv") || type.equalsIgnoreCase("tsv")) && headerline.equalsIgnoreCase("true")) {
            if (RuntimeFile.checkFile(settings.getData() + csvFile + ".header")) {
                command.add("--fieldFile=" + settings.getData() + csvFile + ".header");
            } else {
                command.add("--headerline");
            }
        }
        // --jsonArray makes mongoimport read the file as a single JSON array rather than one
        // document per line.
        if (type.equalsIgnoreCase("json")) {
            command.add("--jsonArray");
        }
        // The password is masked in everything that is logged or returned.
        List<String> maskedCommand = new ArrayList<String>(command);
        // indexOf finds the password argument by its value, so the masked copy differs from the
        // real command in that one element only.
        maskedCommand.set(maskedCommand.indexOf(passwordOption), "--password=****");
        // The 2> redirect appears only in the logged text. ProcessBuilder runs mongoimport without
        // a shell, and stderr is sent to logFile by redirectError below.
        String loggedCommand = String.join(" ", maskedCommand) + " 2> \"" + logFile + "\"";
        LOGGER.info("fileMongoDBImport command (1): " + loggedCommand);
        System.out.println("command: " + loggedCommand);
        try {
            Process process;
            String opsys = System.getProperty("os.name");
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            processBuilder.redirectError(new File(logFile));
            // Both branches only log; the process is started the same way on every operating
            // system.
            if (opsys.contains("Wind")) {
                LOGGER.info("fileMongoDBImport exec for " + opsys.toString() + " - command (2): " + loggedCommand);
            } else {
                LOGGER.info("fileMongoDBImport exec for " + opsys.toString() + " - command (2):" + loggedCommand);
            }
            process = processBuilder.start();
            LOGGER.info("fileMongoDBImport exec done for " + opsys.toString() + " - command (3):" + loggedCommand);
            System.out.println("Reading file into Database: " + process.toString());
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            StringBuffer output = new StringBuffer();
            // Reading stdout to its end blocks until mongoimport closes it, so "Processing" is set
            // only after that point.
            while ((line = reader.readLine()) != null) {
                output.append(line + "\n");
            }
            System.out.println("Reading file into Database results: \n" + output.toString());
            result.append("message", "Processing");
        }
        catch (Exception e) {
            LOGGER.error("Reading file into MongoDB error.", loggedCommand + "\n" + e.toString());
            result.append("ErrorMessage", ("Reading file into MongoDB error." + loggedCommand + "\n" + e).toString());
        }
        // result.append wraps each value in an array, giving
        // {"log":["..."],"log_content":["..."]}. The log is read after the stdout loop ends, so it
        // holds what mongoimport had written by then.
        result.append("log", logFile);
        result.append("log_content", RuntimeFile.readFile(logFile));
        return result.toString();
    }
}
