package de.renvino.webweaver.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's choices: language, German toggle, own device and the last opened courselet.
 */
public class SavedData {

    private final SharedPreferences preferences;
    private final Context context;

    public SavedData(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("SavedData", Context.MODE_PRIVATE);
    }

    /**
     * Returns "" until a language was chosen.
     */
    public String getSelectedLanguage() {
        return preferences.getString("selectedLanguage", "");
    }

    public void setSelectedLanguage(String language) {
        preferences.edit().putString("selectedLanguage", language).apply();
    }

    /**
     * Returns "" until a courselet was opened.
     */
    public String getLastCourseletId() {
        return preferences.getString("lastCourseletId", "");
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void setSelectedDeutsch(boolean selectedDeutsch) {
        setBoolean("selectedDeutsch", selectedDeutsch);
    }

    /**
     * Forgets the kept login, so the next start asks for the password again.
     */
    public void deleteStdLogin() {
        LoginStore.getInstance(context).saveLogin(null, null);
    }
}
