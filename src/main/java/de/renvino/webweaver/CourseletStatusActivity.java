/*
 * A list screen under the MENU_EXERCISE title whose rows come from CourseletFinishedAdapter
 * instead of a plain list of titles.
 */
package de.renvino.webweaver;

import android.os.Bundle;
import android.widget.ListView;

import de.renvino.webweaver.adapter.CourseletFinishedAdapter;

/**
 * Lists the user's finished courselets from the synced results.
 */
public class CourseletStatusActivity extends CourseletMasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the same plain list layout as CourseletListActivity; only the adapter differs.
        setContentView(R.layout.activity_list);
        updateBackActivity();
        setToolbarTitleKey("MENU_EXERCISE");
        ((ListView) findViewById(R.id.list)).setAdapter(new CourseletFinishedAdapter(this));
    }
}
