/*
 * Helpers for request text: one strips the domain part from a login, the other builds a
 * form-encoded parameter string from ContentValues.
 */
package de.renvino.webweaver.utility;

import android.content.ContentValues;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Utility {

    /**
     * "anna@b1.portal.example" gives "anna"; null gives "".
     */
    public static String getLoginWithoutDomain(String login) {
        if (login == null) {
            return "";
        }
        // Only the first '@' counts, so "a@b@c" gives "a". A login without any '@' comes back
        // unchanged.
        int at = login.indexOf('@');
        return at < 0 ? login : login.substring(0, at);
    }

    /**
     * Form encoding of all values, e.g. "login=anna%40b1.portal.example".
     */
    public static String getParamsFromContentValues(ContentValues values) throws UnsupportedEncodingException {
        StringBuilder params = new StringBuilder();
        for (String key : values.keySet()) {
            // The separator goes in front of every pair except the first, so the result has no
            // leading or trailing '&'. Empty values give "".
            if (params.length() > 0) {
                params.append('&');
            }
            params.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(values.getAsString(key), "UTF-8"));
        }
        return params.toString();
    }
}
