package de.renvino.webweaver.utility;

import android.content.Context;
import android.content.SharedPreferences;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.requests.ApiRequest;

/**
 * The login state: the current login with its session and host, and the kept (std) login with its
 * token. Every instance reads the same preferences, so instances are cheap and never stale.
 */
public class LoginStore {

    private final Context context;
    private final SharedPreferences preferences;

    private LoginStore(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("LoginStore", Context.MODE_PRIVATE);
    }

    public static LoginStore getInstance(Context context) {
        return new LoginStore(context);
    }

    /**
     * The kept login, or null when the login is not kept.
     */
    public String getSavedLogin() {
        return preferences.getString("savedLogin", null);
    }

    public String getSavedToken() {
        return preferences.getString("savedToken", "");
    }

    /**
     * Keeps login and token; a null login forgets both.
     */
    public void saveLogin(String login, String token) {
        preferences.edit().putString("savedLogin", login).putString("savedToken", login == null ? null : token).apply();
    }

    public String getCurrentLogin() {
        return preferences.getString("currentLogin", null);
    }

    public void setCurrentLogin(String login) {
        preferences.edit().putString("currentLogin", login).apply();
    }

    /**
     * Returns "" when there is no session.
     */
    public String getSessionId() {
        return preferences.getString("sessionId", "");
    }

    public void setSessionId(String sessionId) {
        preferences.edit().putString("sessionId", sessionId).apply();
    }

    /**
     * The host that serves the current login; the server setting until a host was looked up.
     */
    public String getHost() {
        return preferences.getString("host", ApiRequest.getServerUrl(context));
    }

    public void setHost(String host) {
        preferences.edit().putString("host", host).apply();
    }

    /**
     * Forgets session, current login and kept login.
     */
    public void logout() {
        preferences.edit().clear().apply();
    }

    /**
     * The current login with quotes doubled, for SQL text; "" without a login.
     */
    public static String getCurrentLoginEscaped() {
        String login = getInstance(WebWeaverApplication.getContext()).getCurrentLogin();
        return login == null ? "" : login.replace("'", "''");
    }
}
