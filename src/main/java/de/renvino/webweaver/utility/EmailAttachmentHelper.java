/*
 * Lets an email screen add an attachment from a document picker or the camera, keep a local copy
 * and upload it to the server in two steps. show requests camera permission once, with the fact
 * that it asked stored persistently, and then starts a chooser. The activity forwards the result
 * to onActivityResult, which copies the picked content into the app's "email" folder and reports
 * it through attachmentAdded. send then requests an upload URL and uploads the file, both answered
 * through local broadcasts to mApiReceiver, and finally reports attachmentUploaded. The current
 * filename, path and file id are kept in fields between these steps, so only one upload is tracked
 * at a time.
 */
package de.renvino.webweaver.utility;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.BuildConfig;
import de.renvino.webweaver.EmailActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.ApiReceiver;
import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.requests.FileRequest;

import java.io.BufferedInputStream;
import java.io.File;

public class EmailAttachmentHelper {
    /**
     * The activity has to route results carrying these codes back to this helper.
     */
    public static final int REQUEST_PICK_ATTACHMENT = 12354;
    public static final int REQUEST_CAMERA_PERMISSION = 12355;

    private EmailActivity activity;
    private String currentFilename;
    private File currentPath;
    private String currentFileId;
    private ProgressDialog mProgressDialog;

    /**
     * The constructor registers itself with the activity, so the activity can forward picker
     * results and permission results to it.
     */
    public EmailAttachmentHelper(EmailActivity activity) {
        this.activity = activity;
        activity.setAttachmentHelper(this);
    }

    /**
     * If permission is missing and has never been requested, this call only requests it and opens
     * no picker. Once the request has been made, a denial falls back to the document picker alone.
     */
    public void show() {
        final Intent intentGallery = new Intent();
        intentGallery.setAction(Intent.ACTION_GET_CONTENT);
        intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
        intentGallery.setType("*/*");

        String chooserTitle = Translator.getTranslation("email_add_attachment_alert_title");

        if (!hasCameraPermission() && !hasAskedForCameraPermission()) {
            askForCameraPermission();
            return;
        }

        if (hasCameraPermission()) {
            final Intent captureIntent = new Intent();
            captureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera writes to a fixed image.jpg. Deleting the old file first stops
            // onActivityResult's fallback from picking up a stale photo.
            File folderForImage = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "email");
            if (!folderForImage.exists()) {
                folderForImage.mkdirs();
            }
            File imageFile = new File(folderForImage, "image.jpg");
            if (imageFile.exists()) {
                imageFile.delete();
            }

            Uri imageUri = FileProvider.getUriForFile(activity, BuildConfig.APPLICATION_ID + ".provider", imageFile);

            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The chooser is built around the document picker intent, and adding the camera intent
            // as an initial intent shows both options in one dialog.
            Intent chooserIntent = Intent.createChooser(intentGallery, chooserTitle);
            Intent[] intentArray = {captureIntent};
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            try {
                activity.startActivityForResult(chooserIntent, REQUEST_PICK_ATTACHMENT);
            } catch (ActivityNotFoundException e) {
                // The toast shows when the device has no activity that can handle the intent.
                Toast.makeText(activity, R.string.info_no_activity, Toast.LENGTH_LONG).show();
            }
        } else {
            try {
                activity.startActivityForResult(intentGallery, REQUEST_PICK_ATTACHMENT);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, R.string.info_no_activity, Toast.LENGTH_LONG).show();
            }
        }
    }

    public boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasAskedForCameraPermission() {
        // This flag persists and is never reset here, so once it is set, show never asks for
        // permission again, even after a denial.
        return KeyValueStorage.getBooleanSetting(activity, "CameraPermissionAsked", false);
    }

    public void setHasAskedForCameraPermission() {
        KeyValueStorage.storeBooleanSetting(activity, "CameraPermissionAsked", true);
    }

    public void askForCameraPermission() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);

        // The flag is set as soon as the request is made, not when the user answers.
        setHasAskedForCameraPermission();
    }

    /**
     * Starts step one. The filename and path are stored for the receiver, and the receiver is
     * registered before the request starts, so the reply cannot arrive unheard.
     */
    public void send(String filename, File path) {
        showSpinner();
        currentFilename = filename;
        currentPath = path;

        LocalBroadcastManager.getInstance(activity).registerReceiver(mApiReceiver, new IntentFilter("ACTION_GET_FILE_UPLOAD_URL"));
        FileRequest.getFileUploadUrlRequest(filename).start(activity);
    }

    /**
     * One receiver handles both steps. Each callback unregisters it, and the first step registers
     * it again for "ACTION_UPLOAD_FILE" before the upload starts.
     */
    ApiReceiver mApiReceiver = new ApiReceiver() {
        @Override
        public void onSuccess(Intent result) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);

            if ("ACTION_GET_FILE_UPLOAD_URL".equals(result.getAction())) {
                // The server id from step one is kept in currentFileId, because the upload reply
                // is what later reports it to the activity.
                currentFileId = result.getStringExtra("EXTRA_STRING_VAR");
                String targetUrl = result.getStringExtra("EXTRA_TARGET_URL");

                ApiFile file = new ApiFile();
                file.setName(currentFilename);
                file.setUploadUrl(targetUrl);
                file.setServerId(currentFileId);

                LocalBroadcastManager.getInstance(activity).registerReceiver(mApiReceiver, new IntentFilter("ACTION_UPLOAD_FILE"));
                FileRequest.uploadSessionFile(file, currentPath.getPath()).start(activity);
            } else if ("ACTION_UPLOAD_FILE".equals(result.getAction())) {
                activity.attachmentUploaded(currentFileId);

                hideSpinner();
            }
        }

        @Override
        public void onFailed(Intent result) {
            // On failure the spinner closes and the activity is not told, so the attachment stays
            // unsent.
            hideSpinner();

            LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
        }

        @Override
        public void onAnyResult(Intent result) {

        }
    };

    /**
     * A URI in the result data wins. When there is none, as can happen when the camera writes to
     * EXTRA_OUTPUT, the fixed image.jpg is used if it exists.
     */
    public void onActivityResult(Intent data) {
        File localEmailFolder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "email");
        if (!localEmailFolder.exists()) {
            localEmailFolder.mkdirs();
        }

        try {
            Uri file = null;
            if (data != null) {
                file = data.getData();
            }

            if (file == null) {
                File photoFile = new File(localEmailFolder, "image.jpg");
                if (photoFile.exists()) {
                    file = Uri.fromFile(photoFile);
                }
            }

            if (file != null) {
                if (file.getPath() == null) {
                    return;
                }
                String filename = getFileName(file);
                // The copy gets a millisecond prefix so repeated names do not collide. For
                // example, a time of 1234 and "report.pdf" give "1234_report.pdf".
                String saveName = System.currentTimeMillis() + "_" + filename;
                File localFile = new File(localEmailFolder, saveName);
                FileUtility.copyFile(new BufferedInputStream(activity.getContentResolver().openInputStream(file)), localFile);

                activity.attachmentAdded(filename, localFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For "content" URIs the provider's DISPLAY_NAME is used. Otherwise, or when the query yields
     * nothing, the last path segment is used, so "/a/b/photo.png" gives "photo.png". The result is
     * null only when there is no display name and no path.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme() != null && uri.getScheme().equals("content")) {
            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (columnIndex >= 0) {
                        result = cursor.getString(columnIndex);
                    }
                }
            } catch (Exception e) {
                // fall back to the last path segment below
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            }
        }
        return result;
    }

    private void showSpinner() {
        // A new dialog is created on every call. hideSpinner sets the field to null, so a second
        // call to hideSpinner does nothing.
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();
    }

    public void hideSpinner() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
