/*
 * Downloads a URL into a local file on a background thread, taking the URL and target path from
 * the extras of the passed Intent. A file that already exists is resumed with an HTTP Range
 * request. The task writes EXTRA_RESULT as "OK" or "ERROR" onto that same Intent and passes it to
 * the caller's requestFinished in onPostExecute.
 */
package de.renvino.webweaver.api.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import de.renvino.webweaver.BuildConfig;
import de.renvino.webweaver.R;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.RequestInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<Intent, Double, Intent>
{
    private RequestInterface requestInterface;

    public DownloadTask(RequestInterface caller)
    {
        this.requestInterface = caller;
    }

    @Override
    protected Intent doInBackground(Intent... params)
    {
        Intent response = params[0];

        String filePath = response.getStringExtra("EXTRA_TARGET_PATH");
        String sourceUrlString = response.getStringExtra("EXTRA_SERVER_URL");

        try
        {
            // get connection
            URL sourceUrl = new URL(sourceUrlString);
            HttpURLConnection connection = (HttpURLConnection) sourceUrl.openConnection();
            File destinationFile = new File(filePath);
            File destinationFolder = new File(destinationFile.getParent());
            // Creates any missing folders above the target file, so that FileOutputStream can open
            // the path.
            destinationFolder.mkdirs();

            // resume a partial download
            long existingLength = 0;
            // An existing file is continued: with 5000 bytes on disk the request asks for
            // "bytes=5000-" and output is appended if the server answers with that range.
            if (destinationFile.exists())
            {
                existingLength = destinationFile.length();
                connection.setRequestProperty("Range", "bytes=" + existingLength + "-");
            }

            connection.setRequestProperty("User-Agent", BuildConfig.APPLICATION_ID + "/" + BuildConfig.VERSION_NAME + "(" + BuildConfig.VERSION_CODE + ") "
                    + WebWeaverApplication.getContext().getString(R.string.app_name) + " Android");

            connection.setDoInput(true);
            // getInputStream sends the request, so the Range and User-Agent headers must be set
            // before this line.
            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
            // An empty existing file gives length 0, and a server that ignores the range sends the
            // whole file; both are overwritten rather than appended to.
            FileOutputStream out = existingLength == 0 || connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL
                    ? new FileOutputStream(filePath) : new FileOutputStream(filePath, true);
            BufferedOutputStream bout = new BufferedOutputStream(out, 0x400);
            byte data[] = new byte[0x400];
            int count;
            // read returns -1 only at end of stream, so the loop copies until the body is
            // exhausted, 1024 bytes at a time.
            while ((count = in.read(data, 0, 0x400)) >= 0)
            {
                bout.write(data, 0, count);
            }
            // Closing the buffered stream flushes its last partial buffer to disk; without it, up
            // to 1023 trailing bytes could be lost.
            bout.close();
            in.close();

            response.putExtra("EXTRA_RESULT", "OK");
        } catch (IOException exc)
        {
            // Any IOException, including a malformed URL, ends in "ERROR". Bytes already written
            // stay on disk, and the next run continues from their length.
            response.putExtra("EXTRA_RESULT", "ERROR");
            exc.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onPostExecute(Intent intent)
    {
        // The caller may be null, in which case the result is dropped.
        if (requestInterface != null)
            requestInterface.requestFinished(intent);
    }
}
