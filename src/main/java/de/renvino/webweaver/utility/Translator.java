/*
 * Looks up UI strings in a static map from key to a language-to-text map, and converts simple HTML
 * lists. The language is resolved lazily: the first lookup after translations are set fills
 * selectedLanguage from the device locale if it is empty, copies it into currentLanguage and
 * updates the speech language. A missing text falls back to "de" and then to the key itself, and
 * callers treat a result equal to the key as "no translation".
 */
package de.renvino.webweaver.utility;

import android.widget.TextView;

import de.renvino.webweaver.WebWeaverApplication;
import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.courselets.StructureLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Translator {

    public static String selectedLanguage;
    /**
     * The outer key is the string id and the inner key is a language code.
     */
    public static Map<String, Map<String, String>> translations = null;
    private static String currentLanguage;

    public static String getTranslation(String key) {
        if (key == null) return null;
        // Before setTranslations runs, keys come back unchanged and no language is resolved yet.
        if (translations == null) return key;

        if (selectedLanguage == null || selectedLanguage.isEmpty()) {
            selectedLanguage = Locale.getDefault().getLanguage();
        }

        if (currentLanguage == null || currentLanguage.isEmpty()) {
            currentLanguage = selectedLanguage;
            WebWeaverApplication.updateSpeechLanguage(true);
        }

        return getTranslation(key, currentLanguage);
    }

    public static String getTranslationForFlavour(String key) {
        if (key == null) return null;

        // The "_b1" variant takes priority when present. For example, "title" looks up "title_b1"
        // first.
        String keyWithFlavour = key + "_b1";
        if (hasTranslation(keyWithFlavour)) {
            return getTranslation(keyWithFlavour);
        }
        return getTranslation(key);
    }

    public static boolean hasTranslation(String key) {
        return translations != null && translations.containsKey(key);
    }

    public static boolean hasTranslationWithOptionalFlavour(String key) {
        return translations != null && key != null
                && (translations.containsKey(key) || translations.containsKey(key + "_b1"));
    }

    /**
     * The key must not be null. When the result equals the key, nothing was found and the view
     * keeps its current text.
     */
    public static void translateTextView(TextView view, String key) {
        String translation = Translator.getTranslation(key);
        if (!key.equals(translation) && view != null) {
            view.setText(translation);
        }
    }

    /**
     * The key must not be null. A text that happens to equal its key is also treated as missing,
     * so the default is returned.
     */
    public static String getOptionalTranslation(String key, String defaultValue) {
        String translation = Translator.getTranslation(key);
        if (key.equals(translation)) {
            return defaultValue;
        }

        return translation;
    }

    /**
     * The fallback order is the requested language, then "de", then the key. For example, a key
     * with only {"de":"Hallo"}, asked for in "fr", returns "Hallo".
     */
    public static String getTranslation(String key, String lang) {
        if (translations != null && translations.containsKey(key)) {
            if (translations.get(key).containsKey(lang)) {
                return translations.get(key).get(lang);
            } else if (translations.get(key).containsKey("de")) {
                return translations.get(key).get("de");
            }
        }

        return key;
    }

    /**
     * There is no validation, and every call refreshes the speech language, even when the value
     * has not changed.
     */
    public static void setCurrentLanguage(String currentLanguage) {
        Translator.currentLanguage = currentLanguage;
        WebWeaverApplication.updateSpeechLanguage(true);
    }

    public static void setTranslations(Map<String, Map<String, String>> translations) {
        Translator.translations = translations;
    }

    /**
     * "app_languages" holds comma-separated codes. For example, "de, en ,xx" is trimmed to de, en
     * and xx, and only codes found in StructureLoader's getVhsLanguages keys are kept, each with
     * its label. If the key is missing, a single "de" entry is returned instead.
     */
    public static List<Language> getAppLanguages() {
        String languagesString = Translator.getTranslation("app_languages");

        List<Language> languages = new ArrayList<>();
        if (languagesString.equals("app_languages")) {
            languages.add(new Language("de", "Error in Configuration"));
        } else {
            String[] rawLanguages = languagesString.split(",");
            for (int i = 0; i < rawLanguages.length; i++) {
                String lang = rawLanguages[i].trim();

                if (StructureLoader.getInstance().getVhsLanguages().containsKey(lang)) {
                    languages.add(new Language(lang, StructureLoader.getInstance().getLanguageLabel(lang)));
                }
            }
        }

        return languages;
    }

    public static String getCurrentLanguage() {
        return currentLanguage;
    }

    // Very simple HTML converter: <ul> and <li> tags are stripped, list items get a bullet
    // in front and a line break after them. All other text and tags are passed through.
    public static String parseHtml(String html) {
        StringBuilder output = new StringBuilder();
        int position = 0;
        boolean isInTag = false;
        boolean isList = false;

        // Create a padded string, so that we are not jumping out of range when doing substring checks at the very end of our html.
        String paddedHtml = html + "     ";

        // Tracing "<ul><li>A</li></ul>": "<ul" and its ">" are dropped, "<li" sets isList and its
        // ">" emits the bullet, "A" is copied, "</li>" emits "<br />" and "</ul>" is dropped. The
        // result is "&#8226; A<br />".
        while (position < html.length()) {

            if (paddedHtml.substring(position, position + 3).equalsIgnoreCase("<ul")) {
                isInTag = true;
                position += 3;
            } else if (paddedHtml.substring(position, position + 3).equalsIgnoreCase("<li")) {
                isInTag = true;
                position += 3;

                isList = true;
            } else if (isInTag && paddedHtml.substring(position, position + 1).equals(">")) {
                isInTag = false;
                position += 1;

                if (isList) {
                    output.append("&#8226; ");
                }
            } else if (paddedHtml.substring(position, position + 5).equalsIgnoreCase("</ul>")) {
                position += 5;
            } else if (paddedHtml.substring(position, position + 5).equalsIgnoreCase("</li>")) {
                position += 5;

                output.append("<br />");
                isList = false;
            } else if (isInTag) {
                position += 1;
            } else {
                output.append(html.substring(position, position + 1));
                position += 1;
            }
        }

        return output.toString();
    }
}
