package de.renvino.webweaver.api;

import android.content.Intent;

/**
 * Gets a task's intent back on the main thread once the task is done.
 */
public interface RequestInterface {
    void requestFinished(Intent intent);
}
