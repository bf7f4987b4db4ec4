/*
 * Callback that DownloadFile calls once a download has ended, successful or not.
 */
package de.renvino.webweaver.interfaces;

public interface DownloadFileInterface {
    void downloadFileInterfaceDownloadCompleted();
}
