package de.renvino.webweaver;

import android.app.Application;
import android.content.Context;
import android.speech.tts.TextToSpeech;

import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.DebugHelper;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import java.util.Locale;

/**
 * Holds the application context for classes without one, the text-to-speech engine and its
 * switch; at every start it restores the chosen language and the stored structure's translations,
 * and turns the traffic log on in a debug build.
 */
public class WebWeaverApplication extends Application {

    private static Context context;
    private static TextToSpeech textToSpeech;

    /**
     * Set by the settings screen; not stored, so every start begins with speech on.
     */
    public static boolean textToSpeechOn = true;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        DebugHelper.isActive = BuildConfig.DEBUG;

        SavedData savedData = new SavedData(this);
        Translator.selectedLanguage = savedData.getSelectedLanguage();
        if (savedData.getBoolean("selectedDeutsch")) {
            Translator.setCurrentLanguage("de");
        }
        StructureLoader.getInstance();

        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    updateSpeechLanguage(true);
                }
            }
        });
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Speaks in Translator's current language, or in the device language when useCurrentLanguage
     * is false or no language is chosen yet.
     */
    public static void updateSpeechLanguage(boolean useCurrentLanguage) {
        if (textToSpeech == null) {
            return;
        }
        String language = useCurrentLanguage ? Translator.getCurrentLanguage() : null;
        textToSpeech.setLanguage(language == null ? Locale.getDefault() : new Locale(language));
    }
}
