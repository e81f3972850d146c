/*
 * Stores and loads a JSON array as UTF-8 text in one file. A write replaces the whole file, and a
 * read returns null instead of throwing when the file is absent.
 */
package com.games.gp.sdks.utils;

import org.json.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
    public static void writeJSONArray(String path, JSONArray array) throws Exception {
        Files.write(new File(path).toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns null when the file does not exist.
     */
    public static JSONArray readJSONArray(File file) throws Exception {
        if (!file.exists()) {
            return null;
        }
        return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
}
