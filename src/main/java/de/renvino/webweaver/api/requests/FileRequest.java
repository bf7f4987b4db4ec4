package de.renvino.webweaver.api.requests;

import android.content.Intent;

import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.tasks.UploadTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads to the user's storage on the server: first an upload URL, then the bytes.
 */
public class FileRequest extends ApiRequest {

    FileRequest(String action, String method, JSONObject params) {
        super(action, method, params);
    }

    /**
     * ACTION_GET_FILE_UPLOAD_URL with the new file's id in EXTRA_STRING_VAR and the URL to put
     * it to in EXTRA_TARGET_URL.
     */
    public static ApiRequest getFileUploadUrlRequest(String filename) {
        return new FileRequest("ACTION_GET_FILE_UPLOAD_URL", "getFileUploadUrl", params("name", filename)) {
            @Override
            protected void onResult(JSONObject answer, Intent result) throws JSONException {
                result.putExtra("EXTRA_STRING_VAR", answer.getString("fileId"));
                result.putExtra("EXTRA_TARGET_URL", answer.getString("url"));
            }
        };
    }

    /**
     * ACTION_UPLOAD_FILE: puts the file at path to the file's upload URL through UploadTask.
     */
    public static ApiRequest uploadSessionFile(final ApiFile file, final String path) {
        return new FileRequest("ACTION_UPLOAD_FILE", null, null) {
            @Override
            protected void execute() {
                intent.putExtra("EXTRA_SERVER_URL", file.getUploadUrl());
                intent.putExtra("EXTRA_TARGET_PATH", path);
                new UploadTask(this).execute(intent);
            }

            @Override
            protected void readResponse(Intent result) {
            }
        };
    }
}
