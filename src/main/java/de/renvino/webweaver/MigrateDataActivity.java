package de.renvino.webweaver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.renvino.webweaver.utility.KeyValueStorage;

/**
 * Takes over an older install: marks migration step 1 as done and returns to the start, which
 * runs the next step.
 */
public class MigrateDataActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyValueStorage.storeIntSetting(this, "KEY_MIGRATE_VERSION", 1);
        startActivity(new Intent(this, StartAppActivity.class));
        finish();
    }
}
