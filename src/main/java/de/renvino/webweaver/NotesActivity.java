package de.renvino.webweaver;

import android.os.Bundle;

/**
 * The notes: nothing in the app fills it yet, so it opens with its title only.
 */
public class NotesActivity extends CourseletMasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateBackActivity();
        setToolbarTitleKey("MENU_NOTES");
    }
}
