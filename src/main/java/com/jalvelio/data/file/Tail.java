package com.jalvelio.data.file;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class Tail {

    /**
     * Returns the last lines of a file, oldest first; the whole file when it has fewer. A missing
     * file throws NoSuchFileException.
     */
    public static List<String> tailFile(Path source, int lines) throws IOException {
        Deque<String> tail = new ArrayDeque<String>();
        // A malformed UTF-8 byte sequence throws. Memory holds only the window, not the whole
        // file.
        try (BufferedReader reader = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                tail.addLast(line);
                // The window never exceeds lines entries, so a lines of 0 or less returns an empty
                // list.
                if (tail.size() > lines) {
                    tail.removeFirst();
                }
            }
        }
        return new ArrayList<String>(tail);
    }
}
