package de.renvino.webweaver.api.model;

/**
 * A language the app offers; shown by its label.
 */
public class Language {

    private final String locale;
    private final String label;

    public Language(String locale, String label) {
        this.locale = locale;
        this.label = label;
    }

    public String getLocale() {
        return locale;
    }

    @Override
    public String toString() {
        return label;
    }
}
