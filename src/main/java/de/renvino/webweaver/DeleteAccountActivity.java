/*
 * Confirms, then deletes the user's account. onCreate shows a non-cancellable dialog at once:
 * confirming shows the spinner and starts the delete request, and cancelling closes the screen. A
 * successful ACTION_DELETE_ACCOUNT result restarts the app at the start screen. A failed result
 * for any action in the filter hides the spinner and shows an error message.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.utility.Translator;

/**
 * Asks to confirm, then has the server delete the account; the app then returns to the start
 * without a login.
 */
public class DeleteAccountActivity extends CourseletMasterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateBackActivity();
        setToolbarTitleKey("MENU_DELETE_ACCOUNT");

        // setCancelable(false) keeps the back key and taps outside from dismissing the dialog, so
        // the user has to choose one of the two buttons.
        new AlertDialog.Builder(this)
                .setTitle(Translator.getTranslation("MENU_DELETE_ACCOUNT"))
                .setMessage(Translator.getTranslation("delete_account_text"))
                .setPositiveButton(Translator.getTranslation("delete_account_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The spinner is non-blocking, so the user can dismiss it while the
                        // request keeps running.
                        showSpinner();
                        UserRequest.deleteAccountRequest().start(DeleteAccountActivity.this);
                    }
                })
                .setNegativeButton(Translator.getTranslation("alert_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false).create().show();
    }

    @Override
    protected IntentFilter getApiIntentFilter() {
        IntentFilter filter = super.getApiIntentFilter();
        filter.addAction("ACTION_DELETE_ACCOUNT");
        return filter;
    }

    @Override
    public void onApiSuccess(Intent result) {
        super.onApiSuccess(result);
        if ("ACTION_DELETE_ACCOUNT".equals(result.getAction())) {
            restartApp();
        }
    }

    @Override
    public void onApiFailed(Intent result) {
        // Runs for a failure of any action in the filter, not only the delete: the spinner is
        // hidden and the same refresh_failed message is shown.
        hideSpinner();
        super.onApiFailed(result);
        showMessage(Translator.getTranslation("error_title"), Translator.getTranslation("refresh_failed"));
    }
}
