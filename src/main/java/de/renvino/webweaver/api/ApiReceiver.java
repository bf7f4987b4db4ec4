package de.renvino.webweaver.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcast results of the API requests: onAnyResult first, then onSuccess when
 * EXTRA_RESULT is "OK", else onFailed.
 */
public abstract class ApiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onAnyResult(intent);
        if ("OK".equals(intent.getStringExtra("EXTRA_RESULT"))) {
            onSuccess(intent);
        } else {
            onFailed(intent);
        }
    }

    public abstract void onSuccess(Intent intent);

    public abstract void onFailed(Intent intent);

    public abstract void onAnyResult(Intent intent);
}
