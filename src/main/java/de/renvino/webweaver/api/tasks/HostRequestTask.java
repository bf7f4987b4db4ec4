/*
 * Posts a single form field "login" to a server URL on a background thread and reads back the
 * reply. The value comes from EXTRA_STRING_VAR and the URL from EXTRA_SERVER_URL. The task puts
 * EXTRA_RESULT, EXTRA_RESPONSE_CODE and EXTRA_RESPONSE onto the same Intent and hands it to the
 * caller's requestFinished in onPostExecute.
 */
package de.renvino.webweaver.api.tasks;

import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;

import de.renvino.webweaver.BuildConfig;
import de.renvino.webweaver.R;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.RequestInterface;
import de.renvino.webweaver.utility.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HostRequestTask extends AsyncTask<Intent, Double, Intent>
{
    private RequestInterface requestInterface;

    public HostRequestTask(RequestInterface caller)
    {
        this.requestInterface = caller;
    }

    @Override
    protected Intent doInBackground(Intent... params)
    {
        Intent response = params[0];
        String requestUrlString = response.getStringExtra("EXTRA_SERVER_URL");
        String variable = response.getStringExtra("EXTRA_STRING_VAR");

        HttpURLConnection connection = null;

        try
        {
            URL requestUrl = new URL(requestUrlString);
            connection = (HttpURLConnection) requestUrl.openConnection();

            // add http method
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("User-Agent", BuildConfig.APPLICATION_ID + "/" + BuildConfig.VERSION_NAME + "(" + BuildConfig.VERSION_CODE + ") "
                    + WebWeaverApplication.getContext().getString(R.string.app_name) + " Android");

            // build post data
            ContentValues post = new ContentValues();
            post.put("login", variable);
            // The form-encoded body string is built by Utility from the single "login" entry.
            String paramsString = Utility.getParamsFromContentValues(post);

            // fetch response
            final int bufferSize = 1024;
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            byte httpRequestBodyRaw[] = paramsString.getBytes("UTF-8");
            // The body goes out in 1024-byte chunks, and progress is published before each one as
            // the fraction already sent. For 2500 bytes the values are 0, 0.4096 and 0.8192, then
            // 1.0 after the loop. An empty body skips the loop and publishes only 1.0.
            for (int i = 0; i < httpRequestBodyRaw.length; i += bufferSize)
            {
                publishProgress((double) i / httpRequestBodyRaw.length);
                // Only the last chunk can be shorter; in the 2500-byte case it is the remaining
                // 452 bytes.
                if (httpRequestBodyRaw.length - i >= bufferSize)
                {
                    out.write(httpRequestBodyRaw, i, bufferSize);
                } else
                {
                    out.write(httpRequestBodyRaw, i, httpRequestBodyRaw.length - i);
                }
            }
            publishProgress(1.0);

            out.close();
            out.flush();

            StringBuilder receivedBody = new StringBuilder();
            BufferedReader in;
            String line;
            // getResponseCode waits for the server's reply after the request body has been sent.
            int responseCode = connection.getResponseCode();
            // For status 400 and above, HttpURLConnection throws from getInputStream, so the body
            // is read from the error stream instead.
            if (responseCode >= 400)
            {
                in = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
                while ((line = in.readLine()) != null)
                {
                    // readLine strips line breaks, so a multi-line body is stored joined without
                    // separators.
                    receivedBody.append(line);
                }
                response.putExtra("EXTRA_RESULT", "ERROR");
            } else
            {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                while ((line = in.readLine()) != null)
                {
                    receivedBody.append(line);
                }
                response.putExtra("EXTRA_RESULT", "OK");
            }

            // The code and body are only set when a reply arrived; after an IOException only
            // EXTRA_RESULT is written.
            response.putExtra("EXTRA_RESPONSE_CODE", responseCode);
            response.putExtra("EXTRA_RESPONSE", receivedBody.toString());
        } catch (IOException exc)
        {
            response.putExtra("EXTRA_RESULT", "ERROR");
            exc.printStackTrace();
        } finally
        {
            // Disconnecting in finally releases the connection on the success, error and exception
            // paths alike.
            if (connection != null)
                connection.disconnect();
        }

        return response;
    }

    @Override
    protected void onPostExecute(Intent intent)
    {
        if (requestInterface != null)
            requestInterface.requestFinished(intent);
    }
}
