/*
 * Builds the login, session and account requests. A login is two chained requests: a host look-up
 * against the portal, stored in LoginStore, and then the JSON login call, which posts to that host
 * and starts only when the look-up succeeded. Successful logins write session, kept token and user
 * data to LoginStore and KeyValueStorage, which later requests and screens read. Logout and
 * account deletion clear LoginStore, and they differ in when.
 */
package de.renvino.webweaver.api.requests;

import android.content.Context;
import android.content.Intent;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.tasks.HostRequestTask;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login, session and account requests.
 */
public class UserRequest extends ApiRequest {

    /**
     * Package-private; requests are made through the static factories.
     */
    UserRequest(String action, String method, JSONObject params) {
        super(action, method, params);
    }

    /**
     * Asks the portal which host serves the login (ACTION_GET_RESPONSIBLE_HOST) and keeps it for
     * the requests that follow.
     */
    public static ApiRequest hostRequest(final String login) {
        // The method is null because execute is overridden, so no JSON call is sent.
        return new UserRequest("ACTION_GET_RESPONSIBLE_HOST", null, null) {
            @Override
            protected void execute() {
                // Uses the portal address and not loginStore.getHost(), since the host is what
                // this request finds out.
                intent.putExtra("EXTRA_SERVER_URL", getServerUrl(context) + "/host");
                intent.putExtra("EXTRA_STRING_VAR", login);
                new HostRequestTask(this).execute(intent);
            }

            @Override
            protected void readResponse(Intent result) {
                // readResponse never sets EXTRA_RESULT here, so the result the task left on the
                // intent is what gets broadcast.
                if ("OK".equals(result.getStringExtra("EXTRA_RESULT"))) {
                    // trim drops the whitespace or line break around the host in the plain text
                    // answer.
                    LoginStore.getInstance(context).setHost(result.getStringExtra("EXTRA_RESPONSE").trim());
                }
            }
        };
    }

    /**
     * Host look-up, then ACTION_LOGIN. With keepLogin the server's token is kept for the next
     * start.
     */
    public static ApiRequest loginRequest(String login, String password, boolean keepLogin) {
        // then returns the host request, so the caller starts that one; the login runs only after
        // ACTION_GET_RESPONSIBLE_HOST came back OK, and each of the two broadcasts is sent.
        return hostRequest(login).then(new UserRequest("ACTION_LOGIN", "login",
                params("login", login, "password", password, "keepLogin", keepLogin)) {
            @Override
            protected void onResult(JSONObject answer, Intent result) throws JSONException {
                storeLogin(context, answer);
            }
        });
    }

    /**
     * Host look-up, then ACTION_LOGIN_TOKEN with the kept login's token.
     */
    public static ApiRequest loginTokenRequest() {
        // The application context is used because no context is passed in; the saved login and
        // token are read when the request is built, not when it starts.
        LoginStore loginStore = LoginStore.getInstance(WebWeaverApplication.getContext());
        String login = loginStore.getSavedLogin();
        return hostRequest(login).then(new UserRequest("ACTION_LOGIN_TOKEN", "loginToken",
                params("login", login, "token", loginStore.getSavedToken())) {
            @Override
            protected void onResult(JSONObject answer, Intent result) throws JSONException {
                storeLogin(context, answer);
            }
        });
    }

    /**
     * No onResult: receivers learn only whether the session is still valid.
     */
    public static ApiRequest verifySessionRequest() {
        return new UserRequest("ACTION_VERIFY_SESSION", "verifySession", null);
    }

    /**
     * Ends the session on the server; the app forgets session and kept login whatever the answer.
     */
    public static ApiRequest logoutRequest() {
        // logout runs before super.requestFinished, so the session is gone even on failure, and
        // receivers of the broadcast already see the logged-out state.
        return new UserRequest("ACTION_LOGOUT", "logout", null) {
            @Override
            public void requestFinished(Intent result) {
                LoginStore.getInstance(context).logout();
                super.requestFinished(result);
            }
        };
    }

    /**
     * ACTION_GET_URL_FOR_AUTOLOGIN: a URL that opens the portal page target already logged in,
     * in EXTRA_TARGET_URL.
     */
    public static ApiRequest getUrlForAutologinRequest(String target, boolean standalone) {
        return new UserRequest("ACTION_GET_URL_FOR_AUTOLOGIN", "getAutologinUrl",
                params("target", target, "standalone", standalone)) {
            // getString throws without "url", which turns the result into ERROR.
            @Override
            protected void onResult(JSONObject answer, Intent result) throws JSONException {
                result.putExtra("EXTRA_TARGET_URL", answer.getString("url"));
            }
        };
    }

    public static ApiRequest joinGroupRequest(String group) {
        // No onResult; on failure the ApiError in EXTRA_ERROR tells why, for example code 110 when
        // the group is not found.
        return new UserRequest("ACTION_JOIN_GROUP", "joinGroup", params("group", group));
    }

    /**
     * ACTION_RELOAD: stores the user's name and moderator again.
     */
    public static ApiRequest reloadRequest() {
        return new UserRequest("ACTION_RELOAD", "reload", null) {
            @Override
            protected void onResult(JSONObject answer, Intent result) {
                storeUser(context, answer);
            }
        };
    }

    public static ApiRequest changePasswordRequest(String oldPassword, String newPassword) {
        return new UserRequest("ACTION_CHANGE_PASSWORD", "changePassword",
                params("oldPassword", oldPassword, "newPassword", newPassword));
    }

    /**
     * ACTION_GET_MY_PROFILE with the user in EXTRA_RESPONSE_PARCEL.
     */
    public static ApiRequest getMyProfileRequest() {
        return new UserRequest("ACTION_GET_MY_PROFILE", "getMyProfile", null) {
            @Override
            protected void onResult(JSONObject answer, Intent result) throws JSONException {
                result.putExtra("EXTRA_RESPONSE_PARCEL", toUser(answer));
            }
        };
    }

    /**
     * ACTION_SET_MY_PROFILE; the display name the server keeps is stored as KEY_USER_NAME.
     */
    public static ApiRequest setMyProfileRequest(User user) {
        return new UserRequest("ACTION_SET_MY_PROFILE", "setMyProfile", params("name", user.getName())) {
            @Override
            protected void onResult(JSONObject answer, Intent result) throws JSONException {
                // The name stored is the one the server answers with, not the one that was sent.
                KeyValueStorage.storeStringSetting(context, "KEY_USER_NAME", answer.getString("name"));
            }
        };
    }

    /**
     * ACTION_DELETE_ACCOUNT; after it the app forgets the login.
     */
    public static ApiRequest deleteAccountRequest() {
        return new UserRequest("ACTION_DELETE_ACCOUNT", "deleteAccount", null) {
            @Override
            protected void onResult(JSONObject answer, Intent result) {
                // Unlike logoutRequest, this forgets the login only after a successful answer.
                LoginStore.getInstance(context).logout();
            }
        };
    }

    /**
     * Both keys are required; a missing one throws JSONException.
     */
    static User toUser(JSONObject json) throws JSONException {
        User user = new User();
        user.setLogin(json.getString("login"));
        user.setName(json.getString("name"));
        return user;
    }

    /**
     * A login's answer: the session, the token when the login is kept, and the user.
     */
    private static void storeLogin(Context context, JSONObject answer) throws JSONException {
        LoginStore loginStore = LoginStore.getInstance(context);
        String login = answer.getString("login");
        // The session id must be in place before any later request, since execute reads it to
        // build the server URL.
        loginStore.setCurrentLogin(login);
        loginStore.setSessionId(answer.getString("sessionId"));
        // Without a token in the answer, null and the empty string from optString are saved, so no
        // login is kept for the next start.
        loginStore.saveLogin(answer.has("token") ? login : null, answer.optString("token"));
        KeyValueStorage.storeStringSetting(context, "KEY_USER_LOGIN", login);
        storeUser(context, answer);
    }

    private static void storeUser(Context context, JSONObject answer) {
        // The moderator is optional; when it is missing, the two names are stored as empty strings
        // and the tutor flag as false.
        JSONObject moderator = answer.optJSONObject("moderator");
        KeyValueStorage.storeStringSetting(context, "KEY_USER_NAME", answer.optString("name"));
        KeyValueStorage.storeStringSetting(context, "KEY_MODERATOR_NAME", moderator == null ? "" : moderator.optString("name"));
        KeyValueStorage.storeStringSetting(context, "KEY_MODERATOR_LOGIN", moderator == null ? "" : moderator.optString("login"));
        // optBoolean gives false when isTutor is absent or not a boolean.
        KeyValueStorage.storeBooleanSetting(context, "KEY_MODERATOR_IS_TUTOR", moderator != null && moderator.optBoolean("isTutor"));
    }
}
