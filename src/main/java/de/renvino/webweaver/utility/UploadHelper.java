/*
 * Collects the stream URIs of a share intent, whether it shares one item or many. It copies each
 * into the app's "shared" folder and lists the copies in the static sharedFiles for a later
 * screen.
 */
package de.renvino.webweaver.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the files shared into the app until DataStorageActivity uploads them. They are copied at
 * once, because the sender's read permission ends with the start screen.
 */
public class UploadHelper {

    /**
     * The list is cleared on every handled intent, even one without streams, so it holds only the
     * files of the latest share.
     */
    public static final List<File> sharedFiles = new ArrayList<>();

    public static void handleSendIntent(Intent intent, Context context) {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                uris.addAll(streams);
            }
        } else if (intent.getParcelableExtra(Intent.EXTRA_STREAM) != null) {
            uris.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        File folder = new File(context.getFilesDir(), "shared");
        folder.mkdirs();
        sharedFiles.clear();
        // Each copy is named after the URI's last path segment. If opening or copying a URI fails,
        // the error is logged, that URI is left out, and the remaining URIs are still copied.
        for (Uri uri : uris) {
            File file = new File(folder, uri.getLastPathSegment());
            try {
                FileUtility.copyFile(context.getContentResolver().openInputStream(uri), file);
                sharedFiles.add(file);
            } catch (Exception e) {
                Log.e("UploadHelper", "not readable: " + uri, e);
            }
        }
    }
}
