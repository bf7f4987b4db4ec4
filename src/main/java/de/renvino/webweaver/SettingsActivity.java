package de.renvino.webweaver;

/**
 * The popup menu's general settings item: the same screen as CourseletSettingsActivity.
 */
public class SettingsActivity extends CourseletSettingsActivity {
}
