package de.renvino.webweaver;

import android.os.Bundle;

/**
 * The learning path's waiting screen: nothing in the app fills it yet, so it opens with its title only.
 */
public class WaitingActivity extends CourseletMasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateBackActivity();
        setToolbarTitleKey("activity_courseletsection_continue");
    }
}
