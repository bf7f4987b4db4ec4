package de.renvino.webweaver;

import android.os.Bundle;

/**
 * The messages: nothing in the app fills it yet, so it opens with its title only.
 */
public class MessagesActivity extends CourseletMasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateBackActivity();
        setToolbarTitleKey("MENU_MESSAGES");
    }
}
