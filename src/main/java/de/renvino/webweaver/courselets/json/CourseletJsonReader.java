/*
 * Locates structure.json in the app's files directory and parses its whole content as one JSON
 * object; StructureLoader renames finished downloads onto getDefinitionFile.
 */
package de.renvino.webweaver.courselets.json;

import android.util.Log;

import de.renvino.webweaver.WebWeaverApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads the course structure that StructureLoader stored.
 */
public class CourseletJsonReader {

    private static CourseletJsonReader instance;

    public static CourseletJsonReader getInstance() {
        if (instance == null) {
            instance = new CourseletJsonReader();
        }
        return instance;
    }

    public static File getDefinitionFile() {
        return new File(WebWeaverApplication.getContext().getFilesDir(), "structure.json");
    }

    /**
     * The stored structure, or null when none is stored or it cannot be read.
     */
    public JSONObject loadDefinition() {
        File file = getDefinitionFile();
        // Before the first successful fetch there is no file, and null comes back without a log
        // entry.
        if (!file.exists()) {
            return null;
        }
        try {
            // The file is read into memory at once and decoded as UTF-8.
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            // Errors become the same null as a missing file.
            Log.e("CourseletJsonReader", "structure not readable", e);
            return null;
        }
    }
}
