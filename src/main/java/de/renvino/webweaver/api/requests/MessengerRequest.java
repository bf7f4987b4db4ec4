/*
 * Holds the messenger's profile look-up, which reads its answer with UserRequest's converter and
 * puts the user on the result intent.
 */
package de.renvino.webweaver.api.requests;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class MessengerRequest extends ApiRequest {

    /**
     * Package-private, so requests come only from the static factory.
     */
    MessengerRequest(String action, String method, JSONObject params) {
        super(action, method, params);
    }

    /**
     * ACTION_GET_PROFILE with the user of that login in EXTRA_RESPONSE_PARCEL.
     */
    public static ApiRequest getProfileRequest(String login) {
        return new MessengerRequest("ACTION_GET_PROFILE", "getProfile", params("login", login)) {
            @Override
            protected void onResult(JSONObject answer, Intent result) throws JSONException {
                // toUser throws if login or name is missing, which requestFinished turns into an
                // ERROR broadcast.
                result.putExtra("EXTRA_RESPONSE_PARCEL", UserRequest.toUser(answer));
            }
        };
    }
}
