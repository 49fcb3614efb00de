package com.jalvelio.data.file;

import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Files in the user folders named by the settings: user.data, user.profiles and
 * user.generated.models.
 */
public class UserFiles {
    private static final Logger LOGGER = LogManager.getLogger(UserFiles.class.getName());

    public static boolean fileExists(String path) {
        // A relative path resolves against the working directory.
        return new File(path).exists();
    }

    /**
     * Lists the files of one user folder ("data", "profiles" or "models") or of "all" of them, as
     * {"data":[{"name":..,"size":..,"modified":..}],...}. subFolder is resolved inside each folder
     * ("" for the folder itself); a folder that is not there lists as empty.
     */
    public String getUserFiles(String subFolder, String type) {
        JSONObject result = new JSONObject();
        try {
            GlobalSettings settings = new GlobalSettings();
            String[][] folders = {{"data", settings.getData()}, {"profiles", settings.getProfiles()}, {"models", settings.getModels()}};
            for (String[] folder : folders) {
                // An unknown type returns {}, and a folder with no setting is left out. A null
                // type throws and is reported under "error".
                if ((type.equals("all") || type.equals(folder[0])) && folder[1] != null) {
                    result.put(folder[0], listFiles(Paths.get(folder[1], subFolder)));
                }
            }
        } catch (Exception e) {
            LOGGER.error("UserFiles:getUserFiles:E001: " + e.getMessage());
            result.put("error", e.getMessage());
        }
        return result.toString();
    }

    private static JSONArray listFiles(Path folder) throws IOException {
        JSONArray files = new JSONArray();
        if (!Files.isDirectory(folder)) {
            return files;
        }
        try (Stream<Path> paths = Files.list(folder)) {
            // Sorting by path keeps the listing order stable. The listing does not recurse, so
            // subfolders appear as entries.
            for (Path path : (Iterable<Path>) paths.sorted()::iterator) {
                files.put(new JSONObject()
                        .put("name", path.getFileName().toString())
                        .put("size", Files.size(path))
                        .put("modified", Files.getLastModifiedTime(path).toString()));
            }
        }
        return files;
    }
}
