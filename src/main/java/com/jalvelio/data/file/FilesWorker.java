package com.jalvelio.data.file;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FilesWorker {

    /**
     * Copies a file, replacing the destination when it exists.
     */
    public static void copyFile(String originalFile, String destinationFile) throws IOException {
        // A missing source or a missing destination folder throws. An existing destination file is
        // overwritten.
        Files.copy(Paths.get(originalFile), Paths.get(destinationFile), StandardCopyOption.REPLACE_EXISTING);
    }
}
