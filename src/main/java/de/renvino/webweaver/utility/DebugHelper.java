/*
 * Keeps a rolling log of API request and response JSON that is stored in SharedPreferences, and
 * can export that log as a file for sharing. getInstance creates the single instance on first use,
 * and that instance loads the saved array. addRequest appends a timestamped entry, masks login
 * passwords, trims the log and saves it again. shareData writes the log to a file on a background
 * task, whose completion calls finishedWriting; that method builds a send intent, empties the log
 * and opens a chooser.
 */
package de.renvino.webweaver.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.FileProvider;

import de.renvino.webweaver.BuildConfig;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.interfaces.WriteFileTaskInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DebugHelper implements WriteFileTaskInterface {

    private static DebugHelper mInstance = null;
    private static final String SETTINGS_KEY = "DEBUG_HELPER";
    private static final String JSON_DATA_KEY = "JSON_DATA";
    public static boolean isActive = false;
    SharedPreferences mSettings;
    /**
     * The in-memory log. Each element is an object with "time" in epoch milliseconds and optional
     * "request" and "response" arrays, and every change is written back under JSON_DATA_KEY.
     */
    private JSONArray requests;

    /**
     * Returns the shared instance and creates it on the first call, which is when the persisted
     * log gets read.
     */
    public static DebugHelper getInstance() {
        if (mInstance == null) {
            mInstance = new DebugHelper();
        }
        return mInstance;
    }

    /**
     * The default "[]" means a first run, with nothing stored yet, starts from an empty array.
     */
    private DebugHelper() {
        mSettings = WebWeaverApplication.getContext().getSharedPreferences(SETTINGS_KEY, Context.MODE_PRIVATE);
        String savedData = mSettings.getString(JSON_DATA_KEY, "[]");
        try {
            requests = new JSONArray(savedData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both strings are parsed as JSON arrays, and each request element must be an object with a
     * string "method". For example, [{"method":"login","params":{"password":"x"}}] is stored with
     * the password set to "***removed***". The params object is edited in place inside
     * requestJson, so the masked copy is what gets saved. If parsing throws, the entry keeps only
     * "time", and the response is still tried on its own.
     */
    public void addRequest(String request, String result) {
        JSONObject singleRequest = new JSONObject();
        try {
            singleRequest.put("time", System.currentTimeMillis());

            if (request != null) {
                JSONArray requestJson = new JSONArray(request);
                for (int i = 0; i < requestJson.length(); i++) {
                    JSONObject requestObj = requestJson.getJSONObject(i);
                    if (requestObj.getString("method").equals("login") && requestObj.has("params")) {
                        JSONObject params = requestObj.getJSONObject("params");
                        if (params.has("password")) {
                            params.put("password", "***removed***");
                        }
                    }
                }
                singleRequest.put("request", requestJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The response is parsed in a separate try, so a malformed request does not drop the
        // response, and a malformed response does not drop the request.
        if (result != null) {
            try {
                singleRequest.put("response", new JSONArray(result));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        requests.put(singleRequest);
        // The oldest entries are dropped from index 0 until 1000 remain. For example, 1001 entries
        // lead to exactly one removal.
        while (requests.length() > 1000) {
            requests.remove(0);
        }

        // After every call the whole array is serialized again, and apply() commits the write
        // asynchronously.
        mSettings.edit().putString(JSON_DATA_KEY, requests.toString()).apply();
    }

    /**
     * The log is written to debug.json in the "email" subfolder of the app's external pictures
     * directory, and this object receives the completion callback.
     */
    public void shareData(Context context) {
        File dataFolder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "email");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        File dataFile = new File(dataFolder, "debug.json");

        // The content is serialized here, before the task starts, so the file holds the log as it
        // was at this moment.
        WriteFileTask task = new WriteFileTask(context, dataFile, requests.toString(), this);
        task.execute();
    }

    @Override
    public void finishedWriting(Context context, File dataFile) {
        // The content URI lets the receiving app read the file through the read-grant flag set
        // below, instead of through a raw file path.
        Uri uri = FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".provider", dataFile);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("*/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Debug Data");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The written file is handed off for sharing, so the stored data is cleared
        requests = new JSONArray();
        mSettings.edit().putString(JSON_DATA_KEY, requests.toString()).apply();

        context.startActivity(Intent.createChooser(sendIntent, null));
    }

    /**
     * Holds the context only weakly, so a task that is still running does not keep an activity
     * alive. If the context has been collected, no callback runs and nothing is shared.
     */
    private static class WriteFileTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<Context> weakContext;
        private final File file;
        private final String content;
        private final WriteFileTaskInterface taskInterface;

        WriteFileTask(Context context, File file, String content, WriteFileTaskInterface taskInterface) {
            weakContext = new WeakReference<>(context);
            this.file = file;
            this.content = content;
            this.taskInterface = taskInterface;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Write errors are only logged, so onPostExecute still calls back even when the file
            // was not written.
            saveFile(file, content);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            // onPostExecute runs on the main thread, which is where finishedWriting starts the
            // activity.
            Context context = weakContext.get();
            if (context != null) {
                if (taskInterface != null) {

                    taskInterface.finishedWriting(context, file);
                }
            }
        }

        /**
         * Any existing file is overwritten. Try-with-resources closes the writer and the stream,
         * and the writer uses the platform default charset.
         */
        private void saveFile(File sFile, String sBody) {
            try (FileOutputStream outputStream = new FileOutputStream(sFile);
                 OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream)) {
                outputStreamWriter.write(sBody);
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
            }
        }
    }

}
