/*
 * Uploads a local file or a content URI to a server URL with an HTTP PUT on a background thread.
 * Both come from Intent extras. The data is streamed in 1024-byte chunks with progress reporting
 * and can be stopped by cancelling the task. EXTRA_RESULT is "OK" only for a 2xx reply; the Intent
 * then goes to the caller's requestFinished in onPostExecute.
 */
package de.renvino.webweaver.api.tasks;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import de.renvino.webweaver.BuildConfig;
import de.renvino.webweaver.R;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.RequestInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadTask extends AsyncTask<Intent, Double, Intent>
{
    private RequestInterface requestInterface;

    public UploadTask(RequestInterface caller)
    {
        this.requestInterface = caller;
    }

    @Override
    protected Intent doInBackground(Intent... params)
    {
        Intent response = params[0];

        try
        {
            String filePath = response.getStringExtra("EXTRA_TARGET_PATH");
            String destinationUrlString = response.getStringExtra("EXTRA_SERVER_URL");

            // fall back to a content uri if the path is no local file
            File file = new File(filePath);
            InputStream inStream = null;
            // A path that is not an existing file is parsed as a URI and opened through the
            // ContentResolver. If that fails, inStream stays null, nothing is sent and no
            // EXTRA_RESULT is written.
            if (file.exists())
            {
                inStream = new FileInputStream(file);
            } else
            {
                try
                {
                    inStream = WebWeaverApplication.getContext().getContentResolver().openInputStream(Uri.parse(filePath));
                } catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
            }

            if (inStream != null)
            {
                // get connection
                URL destinationUrl = new URL(destinationUrlString);

                // add http method
                HttpURLConnection connection = (HttpURLConnection) destinationUrl.openConnection();
                connection.setRequestMethod("PUT");
                connection.setDoOutput(true);
                connection.setRequestProperty("User-Agent", BuildConfig.APPLICATION_ID + "/" + BuildConfig.VERSION_NAME + "(" + BuildConfig.VERSION_CODE + ") "
                        + WebWeaverApplication.getContext().getString(R.string.app_name) + " Android");

                // fetch response
                final int bufferSize = 1024;
                // The byte count reported by available() becomes the declared Content-Length.
                // Fixed-length streaming then requires exactly that many bytes to be written.
                final int maxStreamLength = inStream.available();
                // Fixed-length mode streams the body directly instead of buffering the whole
                // upload in memory first.
                connection.setFixedLengthStreamingMode(maxStreamLength);
                connection.setUseCaches(false);
                BufferedOutputStream out = new BufferedOutputStream(connection.getOutputStream());
                int bytesRead;
                int totalBytesWritten = 0;
                byte[] tempBuffer = new byte[bufferSize];
                // read returns -1 at end of stream, which ends the loop.
                while ((bytesRead = inStream.read(tempBuffer)) > 0)
                {
                    totalBytesWritten += bytesRead;
                    // Progress is the share of the declared length written so far; 3000 bytes give
                    // about 0.341, 0.683, then 1.0.
                    publishProgress((double) totalBytesWritten / maxStreamLength);
                    out.write(tempBuffer, 0, bytesRead);
                    // Flushing after each chunk hands its bytes to the connection before progress
                    // advances again.
                    out.flush();
                    // On cancellation the connection is dropped mid-upload, and the check below
                    // then skips reading a status.
                    if (isCancelled())
                    {
                        connection.disconnect();
                        break;
                    }
                }
                inStream.close();

                // A cancelled upload returns the Intent without EXTRA_RESULT; AsyncTask then calls
                // onCancelled rather than onPostExecute.
                if (!isCancelled())
                {
                    out.close();

                    // Blocks until the server replies; a status outside 2xx is an error.
                    int status = connection.getResponseCode();

                    response.putExtra("EXTRA_RESULT", status >= 200 && status < 300 ? "OK" : "ERROR");
                    connection.disconnect();
                }
            }
        } catch (final IOException exc)
        {
            response.putExtra("EXTRA_RESULT", "ERROR");
            exc.printStackTrace();
        }

        return response;
    }

    @Override
    protected void onProgressUpdate(Double... values)
    {
    }

    @Override
    protected void onPostExecute(Intent intent)
    {
        // A null caller means the result is simply discarded.
        if (requestInterface != null)
            requestInterface.requestFinished(intent);
    }
}
