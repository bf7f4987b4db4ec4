/*
 * Covers the start screen and the Translator. The tests check that a first start loads the
 * structure and leads through onboarding to the login form, that back during the logo leaves the
 * app, and that a language dialog appears when onboarding is done but no language is chosen. They
 * also check the Translator's German fallback and its filtering of app languages. Each test begins
 * from a reset process and a new portal server supplied by the base class.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import de.renvino.webweaver.api.model.Language;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAppTest extends PortalTestBase {

    @Test
    public void firstStartLoadsStructureAndLeadsThroughOnboardingToLogin() {
        // With no login and no onboarding flag stored, the start goes to onboarding once the
        // structure has loaded.
        Robolectric.buildActivity(StartAppActivity.class).setup();

        OnboardingActivity onboarding = follow(OnboardingActivity.class);
        assertTrue(StructureLoader.getInstance().hasLanguages());
        assertEquals("Welcome! Learn German with lessons, exercises and your tutor.",
                ((TextView) onboarding.findViewById(R.id.textOnboarding)).getText().toString());

        onboarding.findViewById(R.id.buttonNext).performClick();
        assertNotNull(follow(LoginActivity.class).findViewById(R.id.editLogin));
    }

    @Test
    public void backDuringTheLogoLeavesTheAppWithoutOpeningAnotherScreen() {
        ActivityController<StartAppActivity> start = Robolectric.buildActivity(StartAppActivity.class).setup();
        start.get().onBackPressed();
        start.pause().stop().destroy();
        // Back sends a home intent. The 3.5-second wait below then checks that no delayed start
        // fires after the logo time.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        long logoOver = System.currentTimeMillis() + 3500;
        waitFor(() -> System.currentTimeMillis() > logoOver);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutChosenLanguageTheDialogListsTheLanguagesAndStoresTheChoice() {
        // Marking onboarding as shown skips it, so the missing language is asked for first.
        KeyValueStorage.storeBooleanSetting(app, "KEY_ONBOARDING_SHOWN", true);
        Robolectric.buildActivity(StartAppActivity.class).setup();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        assertEquals("Türkçe", dialog.getListView().getAdapter().getItem(2).toString());

        // Position 2 is the third entry, "Türkçe". Clicking it stores and applies "tr" before the
        // login screen opens.
        dialog.getListView().performItemClick(null, 2, 2);
        assertEquals("tr", new SavedData(app).getSelectedLanguage());
        assertEquals("tr", Translator.getCurrentLanguage());
        follow(LoginActivity.class);
    }

    @Test
    public void translatorFallsBackToGermanAndKeepsMissingKeys() {
        Map<String, String> texts = new HashMap<>();
        texts.put("de", "Hallo");
        Map<String, Map<String, String>> translations = new HashMap<>();
        translations.put("greeting", texts);
        // The key has only a German text, so a request in English falls back to it, and an unknown
        // key comes back unchanged.
        Translator.setTranslations(translations);

        assertEquals("Hallo", Translator.getTranslation("greeting", "en"));
        assertEquals("farewell", Translator.getTranslation("farewell", "de"));
    }

    @Test
    public void appLanguagesKeepOnlyCodesTheStructureKnows() {
        StructureLoader.getInstance().start();
        waitFor(() -> StructureLoader.getInstance().hasLanguages());
        // Replaces the English app_languages entry with three codes. The unknown "xx" is dropped,
        // which leaves two languages with English second.
        Translator.translations.get("app_languages").put("en", "de, xx, en");
        Translator.setCurrentLanguage("en");

        List<Language> languages = Translator.getAppLanguages();
        assertEquals(2, languages.size());
        assertEquals("en", languages.get(1).getLocale());
        assertEquals("English", languages.get(1).toString());
    }
}
