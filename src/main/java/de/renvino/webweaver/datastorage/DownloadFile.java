/*
 * Fetches a URL through DownloadTask into downloads/<fileName> under the app's external files
 * directory, then on an OK result turns the file into a content URI and asks the system for an app
 * that can view it. setFileName has to come before downloadFileAndOpen; downloadFileInterface is
 * read only when the download ends.
 */
package de.renvino.webweaver.datastorage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.renvino.webweaver.BuildConfig;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.RequestInterface;
import de.renvino.webweaver.api.tasks.DownloadTask;
import de.renvino.webweaver.interfaces.DownloadFileInterface;

import java.io.File;

/**
 * Downloads a file into the app's storage and opens it with a viewer app through the
 * FileProvider; the interface hears when it is done, whether it worked or not.
 */
public class DownloadFile implements RequestInterface {

    public DownloadFileInterface downloadFileInterface;

    private final Context context;
    private String fileName;

    public DownloadFile(Context context) {
        this.context = context;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void downloadFileAndOpen(Context context, String url) {
        // Example: fileName "report.pdf" gives <external files>/downloads/report.pdf.
        File file = new File(new File(context.getExternalFilesDir(null), "downloads"), fileName);
        // DownloadTask continues a file that exists, so each download starts from an empty one.
        file.delete();
        Intent intent = new Intent("download");
        intent.putExtra("EXTRA_SERVER_URL", url);
        intent.putExtra("EXTRA_TARGET_PATH", file.getPath());
        new DownloadTask(this).execute(intent);
    }

    @Override
    public void requestFinished(Intent intent) {
        if ("OK".equals(intent.getStringExtra("EXTRA_RESULT"))) {
            File file = new File(intent.getStringExtra("EXTRA_TARGET_PATH"));
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // this folder, or getUriForFile throws IllegalArgumentException.
            Uri uri = FileProvider.getUriForFile(context, BuildConfig.APPLICATION_ID + ".provider", file);
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(uri, type == null ? "*/*" : type);
            // Without this grant the chosen app could not read the content URI.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(view);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.info_no_activity, Toast.LENGTH_LONG).show();
            }
        }
        if (downloadFileInterface != null) {
            downloadFileInterface.downloadFileInterfaceDownloadCompleted();
        }
    }
}
