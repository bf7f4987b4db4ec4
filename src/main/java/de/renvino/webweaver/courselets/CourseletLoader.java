/*
 * Keeps one loader per process that fetches courselet JSON files into the app's courselets folder,
 * one download at a time, and refreshes the user's CourseletResult rows from the server.
 * addCourselet puts a courselet into a first-in, first-out queue and calls downloadNext when idle.
 * Each finished download, OK or not, comes back through requestFinished, which moves a good file
 * into place and polls the next entry until the queue is empty. The downloading flag tells
 * addCourselet whether such a chain is already running.
 */
package de.renvino.webweaver.courselets;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import de.renvino.webweaver.api.RequestInterface;
import de.renvino.webweaver.api.requests.ApiRequest;
import de.renvino.webweaver.api.tasks.DownloadTask;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.NetworkUtility;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Downloads courselet files one after another and syncs the user's courselet results.
 */
public class CourseletLoader implements RequestInterface {

    private static CourseletLoader instance;

    private final Context context;
    private final Queue<Courselet> queue = new ArrayDeque<>();
    /**
     * True from the moment a courselet is polled until downloadNext finds the queue empty.
     */
    private boolean downloading = false;

    private CourseletLoader(Context context) {
        this.context = context;
    }

    public static CourseletLoader getInstance(Context context) {
        if (instance == null) {
            // Only the application context is stored, so the singleton does not keep an activity
            // alive.
            instance = new CourseletLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A courselet counts as loaded once its file is here.
     */
    public File getCourseletFile(String id) {
        // Example: id "a1" gives <filesDir>/courselets/a1.json, and its download goes to
        // a1.json.part beside it.
        return new File(new File(context.getFilesDir(), "courselets"), id + ".json");
    }

    /**
     * Fetches the user's CourseletResult rows into the database (ACTION_SYNC_COURSELETS), when
     * someone is logged in and a network is there.
     */
    public void syncIfNeeded() {
        final String user = LoginStore.getInstance(context).getCurrentLogin();
        if (user == null || !NetworkUtility.isConnected(context)) {
            return;
        }
        new ApiRequest("ACTION_SYNC_COURSELETS", "getCourseletResults", null) {
            @Override
            protected void onResult(JSONObject answer, Intent result) throws JSONException {
                // Every result row gets the user column, and the earlier rows for this user are
                // deleted in the same replace.
                ContentValues common = new ContentValues();
                common.put("user", user);
                DataSource.replace("CourseletResult", "user = ?", new String[]{user}, answer.getJSONArray("results"), common);
            }
        }.start(context);
    }

    /**
     * Queues the courselet's download, unless it is unknown, loaded or queued.
     */
    public void addCourselet(Courselet courselet) {
        if (courselet == null || getCourseletFile(courselet.getId()).exists() || queue.contains(courselet)) {
            return;
        }
        queue.add(courselet);
        if (!downloading) {
            downloadNext();
        }
    }

    private void downloadNext() {
        Courselet courselet = queue.poll();
        // Clearing the flag on an empty poll lets the next addCourselet start a new chain.
        downloading = courselet != null;
        if (courselet == null) {
            return;
        }
        File part = new File(getCourseletFile(courselet.getId()).getPath() + ".part");
        // DownloadTask continues a file that exists, so each download starts from an empty one.
        part.delete();
        Intent intent = new Intent("courselet");
        intent.putExtra("EXTRA_SERVER_URL", ApiRequest.getServerUrl(context) + "/courselets/" + courselet.getId() + ".json");
        intent.putExtra("EXTRA_TARGET_PATH", part.getPath());
        intent.putExtra("EXTRA_COURSELET_ID", courselet.getId());
        new DownloadTask(this).execute(intent);
    }

    @Override
    public void requestFinished(Intent intent) {
        if ("OK".equals(intent.getStringExtra("EXTRA_RESULT"))) {
            // Only a download reported OK gets its final name, so a courselet counts as loaded
            // only after such a report; on failure the .part file stays and the queue still moves
            // on.
            new File(intent.getStringExtra("EXTRA_TARGET_PATH")).renameTo(getCourseletFile(intent.getStringExtra("EXTRA_COURSELET_ID")));
        }
        downloadNext();
    }
}
