/*
 * Holds app-wide feature switches as static fields on the Activity base class that
 * StartAppActivity extends. The final constants fix which courselet features exist, while the
 * non-final fields can be changed at runtime. TutorActivity builds group addresses from
 * addDomainToUserIfMissing.
 */
package de.renvino.webweaver;

import android.app.Activity;

public class StartBaseActivity extends Activity{

    public static boolean isProVersion = true;

    public static boolean isOnlyForFreeEnabledVersion = false;
    public static boolean isBoardAndMessagesDisabled = false;

    public static String addDomainToUserIfMissing = "@b1.portal.example";

    public static final boolean COURSELETS_HAS_LANGUAGE_SELECTION = true;
    public static final boolean COURSELETS_HAS_TUTOR =  false;
    public static final boolean START_WITH_COURSELETS = true;
    public static final boolean SHOW_MATERIALS_ICON =  false;
    public static final boolean COURSELET_HAS_CONTEXT_HELP =  false;
    public static final boolean COURSELETS_HAS_PHRASEBOOK =  true;
    public static final boolean COURSELETS_HAS_VOCABULARY =  true;
    public static final boolean COURSELET_HAS_LEARN_LEVELS = false;
    public static final boolean COURSELET_HAS_TEXT_TO_SPEECH = true;
    public static final boolean COURSELET_LANGUAGES_AVAILABLE = true;
    public static final boolean COURSELET_HAS_SOUND_TABLE = false;
    public static final boolean HAS_TASKS_ICON = false;
    public static final boolean HAS_NEWS_ICON = false;
    public static final String[] COURSELET_LEVEL = null;
    public static final boolean SHOW_ONLY_BUSINESS_AT_SCHOOL_ICONS =  false;

    public static boolean showQuota = true;
}
