/*
 * Uploads the files queued in UploadHelper.sharedFiles one at a time, with two API calls per file:
 * first a request for an upload URL, then the upload itself. The index current walks the list. A
 * success or failure of either step for the current file writes that file's row in states and
 * starts the next file, so only one file is in flight at a time. Results arrive through the base
 * class's API receiver, so any that arrive while the screen is not in the foreground are not
 * handled here.
 */
package de.renvino.webweaver;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.requests.FileRequest;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.UploadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Uploads the files shared into the app to the user's storage on the server, one after another,
 * and lists each name with its state.
 */
public class DataStorageActivity extends CourseletMasterActivity {

    /**
     * A copy of the shared queue taken in onCreate; its indices match those of states.
     */
    List<File> files;
    List<String> states = new ArrayList<>();
    ArrayAdapter<String> adapter;
    /**
     * Index of the file being uploaded; it equals files.size() once every file has a result.
     */
    int current = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        updateBackActivity();
        setToolbarTitleKey("MENU_DATASTORAGE");

        files = new ArrayList<>(UploadHelper.sharedFiles);
        // Clearing the shared queue right after the copy means a later opening of this screen does
        // not upload the same files again.
        UploadHelper.sharedFiles.clear();
        for (File file : files) {
            states.add(file.getName() + ": " + Translator.getTranslation("datastorage_waiting"));
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, states);
        ((ListView) findViewById(R.id.list)).setAdapter(adapter);
        uploadNext();
    }

    private void uploadNext() {
        // Stops once current has passed the last file; with no shared files, nothing is requested.
        if (current < files.size()) {
            FileRequest.getFileUploadUrlRequest(files.get(current).getName()).start(this);
        }
    }

    private void showState(String key) {
        states.set(current, files.get(current).getName() + ": " + Translator.getTranslation(key));
        adapter.notifyDataSetChanged();
        // Advancing only after the row is written keeps current pointing at the file whose result
        // just arrived.
        current++;
        uploadNext();
    }

    @Override
    protected IntentFilter getApiIntentFilter() {
        IntentFilter filter = super.getApiIntentFilter();
        filter.addAction("ACTION_GET_FILE_UPLOAD_URL");
        filter.addAction("ACTION_UPLOAD_FILE");
        return filter;
    }

    @Override
    public void onApiSuccess(Intent result) {
        super.onApiSuccess(result);
        if ("ACTION_GET_FILE_UPLOAD_URL".equals(result.getAction())) {
            ApiFile file = new ApiFile();
            // The name is taken from files at current, so the result is treated as belonging to
            // the file that was last requested.
            file.setName(files.get(current).getName());
            // The URL result carries the server id in EXTRA_STRING_VAR and the upload target in
            // EXTRA_TARGET_URL.
            file.setServerId(result.getStringExtra("EXTRA_STRING_VAR"));
            file.setUploadUrl(result.getStringExtra("EXTRA_TARGET_URL"));
            FileRequest.uploadSessionFile(file, files.get(current).getPath()).start(this);
        } else if ("ACTION_UPLOAD_FILE".equals(result.getAction())) {
            showState("datastorage_uploaded");
        }
    }

    @Override
    public void onApiFailed(Intent result) {
        super.onApiFailed(result);
        // A failure in either step marks the file as failed and moves on without a retry. The base
        // actions, autologin and logout, are left to super.
        if ("ACTION_GET_FILE_UPLOAD_URL".equals(result.getAction()) || "ACTION_UPLOAD_FILE".equals(result.getAction())) {
            showState("datastorage_failed");
        }
    }
}
