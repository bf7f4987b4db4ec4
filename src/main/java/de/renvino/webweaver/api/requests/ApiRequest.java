package de.renvino.webweaver.api.requests;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.R;
import de.renvino.webweaver.api.RequestInterface;
import de.renvino.webweaver.api.model.ApiError;
import de.renvino.webweaver.api.tasks.JsonApiTask;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call of the portal's JSON API: [{"method": ..., "params": {...}}] is posted through
 * JsonApiTask to the session's host with the session id, and the answer [{"result": {...}}] or
 * [{"error": {"code": ..., "message": ...}}] becomes EXTRA_RESULT "OK" or "ERROR" (with EXTRA_ERROR)
 * on the intent, which is then broadcast under the request's action. A request set with then()
 * starts after a success.
 */
public class ApiRequest implements RequestInterface {

    protected final Intent intent;
    protected Context context;
    private final String method;
    private final JSONObject params;
    private ApiRequest next;

    public ApiRequest(String action, String method, JSONObject params) {
        this.intent = new Intent(action);
        this.method = method;
        this.params = params == null ? new JSONObject() : params;
    }

    /**
     * The portal's address: the setting KEY_SERVER_URL, else the one the app was built with.
     */
    public static String getServerUrl(Context context) {
        String url = KeyValueStorage.getStringSetting(context, "KEY_SERVER_URL");
        return url.isEmpty() ? context.getString(R.string.server_url) : url;
    }

    /**
     * Builds {"key": value, ...} from pairs of arguments.
     */
    static JSONObject params(Object... pairs) {
        JSONObject params = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                params.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return params;
    }

    public ApiRequest then(ApiRequest next) {
        this.next = next;
        return this;
    }

    public void start(Context context) {
        this.context = context.getApplicationContext();
        execute();
    }

    protected void execute() {
        LoginStore loginStore = LoginStore.getInstance(context);
        JSONArray call = new JSONArray().put(params("method", method, "params", params));
        intent.putExtra("EXTRA_REQUEST", call.toString());
        intent.putExtra("EXTRA_SERVER_URL", loginStore.getHost() + "/json?sid=" + Uri.encode(loginStore.getSessionId()));
        new JsonApiTask(this).execute(intent);
    }

    @Override
    public void requestFinished(Intent result) {
        try {
            readResponse(result);
        } catch (JSONException e) {
            result.putExtra("EXTRA_RESULT", "ERROR");
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(result);
        if (next != null && "OK".equals(result.getStringExtra("EXTRA_RESULT"))) {
            next.start(context);
        }
    }

    /**
     * Sets EXTRA_RESULT from the task's answer; an HTTP error the task saw stays an error.
     */
    protected void readResponse(Intent result) throws JSONException {
        String body = result.getStringExtra("EXTRA_RESPONSE");
        if (body == null) {
            result.putExtra("EXTRA_RESULT", "ERROR");
            return;
        }
        JSONObject answer = new JSONArray(body).getJSONObject(0);
        if (answer.has("error")) {
            JSONObject error = answer.getJSONObject("error");
            result.putExtra("EXTRA_RESULT", "ERROR");
            result.putExtra("EXTRA_ERROR", new ApiError(error.getInt("code"), error.optString("message")));
        } else if (!"ERROR".equals(result.getStringExtra("EXTRA_RESULT"))) {
            onResult(answer.getJSONObject("result"), result);
            result.putExtra("EXTRA_RESULT", "OK");
        }
    }

    /**
     * Takes a successful answer: stores what it holds and puts it on the intent.
     */
    protected void onResult(JSONObject answer, Intent result) throws JSONException {
    }
}
