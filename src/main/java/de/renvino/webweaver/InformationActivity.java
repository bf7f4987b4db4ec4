package de.renvino.webweaver;

import android.os.Bundle;

/**
 * The information page: nothing in the app fills it yet, so it opens with its title only.
 */
public class InformationActivity extends CourseletMasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateBackActivity();
        setToolbarTitleKey("MENU_INFORMATION");
    }
}
