/*
 * Posts a JSON request body to a server URL on a background thread and returns the reply on the
 * same Intent. The body comes from EXTRA_REQUEST and the URL from EXTRA_SERVER_URL. The task
 * stores EXTRA_RESPONSE_CODE and EXTRA_RESPONSE, and hands the Intent to the caller's
 * requestFinished in onPostExecute. When DebugHelper is active, each request and its received text
 * are also recorded there.
 */
package de.renvino.webweaver.api.tasks;

import android.content.Intent;
import android.os.AsyncTask;

import de.renvino.webweaver.BuildConfig;
import de.renvino.webweaver.R;
import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.RequestInterface;
import de.renvino.webweaver.utility.DebugHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class JsonApiTask extends AsyncTask<Intent, Double, Intent>
{
    private RequestInterface requestInterface;

    public JsonApiTask(RequestInterface caller)
    {
        this.requestInterface = caller;
    }

    @Override
    protected Intent doInBackground(Intent... params)
    {
        Intent response = params[0];
        StringBuilder receivedBody = new StringBuilder();
        // EXTRA_REQUEST must be present; getBytes on a null value throws a NullPointerException,
        // which the IOException handler does not catch.
        String variable = response.getStringExtra("EXTRA_REQUEST");

        HttpURLConnection connection = null;

        try
        {
            // get connection
            final String url = response.getStringExtra("EXTRA_SERVER_URL");
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();

            // add http method
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", BuildConfig.APPLICATION_ID + "/" + BuildConfig.VERSION_NAME + "(" + BuildConfig.VERSION_CODE + ") "
                    + WebWeaverApplication.getContext().getString(R.string.app_name) + " Android");

            // fetch response
            final int bufferSize = 1024;
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            byte dataBody[] = variable.getBytes("UTF-8");
            // The body is sent in 1024-byte chunks with progress published as the fraction sent
            // before each chunk. A 3000-byte body gives 0, about 0.341 and about 0.683, then 1.0.
            for (int i = 0; i < dataBody.length; i += bufferSize)
            {
                publishProgress((double) i / dataBody.length);
                if (dataBody.length - i >= bufferSize)
                {
                    out.write(dataBody, i, bufferSize);
                } else
                {
                    out.write(dataBody, i, dataBody.length - i);
                }
            }

            publishProgress(1.0);
            out.close();
            out.flush();

            BufferedReader in;
            String line;
            int responseCode = connection.getResponseCode();
            // The error stream is used for status 400 and above, because getInputStream throws for
            // those codes.
            if (responseCode >= 400)
            {
                // EXTRA_RESULT is written only on failure; for codes below 400 it keeps whatever
                // value the incoming Intent carried.
                response.putExtra("EXTRA_RESULT", "ERROR");
                in = new BufferedReader(new InputStreamReader(connection.getErrorStream(), "UTF-8"));
                while ((line = in.readLine()) != null)
                {
                    receivedBody.append(line);
                }
            } else
            {
                in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                while ((line = in.readLine()) != null)
                {
                    // Lines are appended without their line breaks, so the stored response is one
                    // string.
                    receivedBody.append(line);
                }
            }

            response.putExtra("EXTRA_RESPONSE_CODE", responseCode);
            response.putExtra("EXTRA_RESPONSE", receivedBody.toString());
        } catch (final IOException exc)
        {
            response.putExtra("EXTRA_RESULT", "ERROR");
            exc.printStackTrace();
        } finally
        {
            if (connection != null)
                connection.disconnect();
        }

        // This runs after finally, so it also logs on failure. The received text is then empty or
        // whatever was read before the exception.
        if (DebugHelper.isActive)
            DebugHelper.getInstance().addRequest(variable, receivedBody.toString());

        return response;
    }

    @Override
    protected void onPostExecute(Intent intent)
    {
        if (requestInterface != null)
            requestInterface.requestFinished(intent);
    }
}
