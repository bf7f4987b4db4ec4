/*
 * Exercises the settings screen after a login made twice in the setup: once through the app's
 * login request with true as its third argument, then through loginAs, which also loads the
 * structure. The own-device flag is stored first, so the personal-device switch starts checked.
 * Helpers read a TextView, type into an EditText, and return the newest dialog's message, or null
 * when no dialog exists. The tests cover the language choice and its effect on the menu, the two
 * switches, the password change, editing the registration and deleting the account, all checked
 * against the server's answers.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.fragments.FragmentChangePassword;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends PortalTestBase {

    /**
     * The controller is kept so a test can drive the activity through pause, stop and destroy.
     */
    ActivityController<CourseletSettingsActivity> controller;
    CourseletSettingsActivity activity;

    @Before
    public void openSettingsAfterLogin() {
        new SavedData(app).setSelectedLanguage("en");
        new SavedData(app).setBoolean("ownDevice", true);
        UserRequest.loginRequest("demo@b1.portal.example", "demo", true).start(app);
        loginAs("demo@b1.portal.example", "demo");
        controller = Robolectric.buildActivity(CourseletSettingsActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String messageShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null instead of failing when no dialog has been shown yet, so waitFor can poll
        // this before the first dialog appears.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void languageChoiceRelabelsTheScreenAndOnLeavingTheMenu() {
        CourseletMenuActivity menu = Robolectric.buildActivity(CourseletMenuActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.spinnerLanguage);
        // The three languages come from the loaded structure. English is selected because of the
        // language stored in the setup.
        assertEquals(3, spinner.getCount());
        assertEquals("English", spinner.getSelectedItem().toString());

        // Position 0 is German. Choosing it stores "de" and applies it, while the labels on this
        // screen change asynchronously.
        spinner.setSelection(0);
        waitFor(() -> "Sprache".equals(text(R.id.textLanguageLabel)));
        assertEquals("de", new SavedData(app).getSelectedLanguage());
        assertEquals("de", Translator.getCurrentLanguage());

        // The menu was built before the change. Once the settings activity is destroyed, its
        // second cell is expected to show the German title.
        controller.pause().stop().destroy();
        GridView grid = menu.findViewById(R.id.gridMenu);
        waitFor(() -> "Lernweg".equals(((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.menuTitle)).getText().toString()));
    }

    @Test
    public void switchesAndAccountShowAndStoreTheirSettings() {
        assertEquals("demo", text(R.id.textMyAccess));
        assertEquals("Dana Demo", text(R.id.textDisplayname));

        Switch ownDevice = activity.findViewById(R.id.checkboxPersonalDevice);
        assertTrue(ownDevice.isChecked());
        // Unchecking clears both the flag and the saved login within the same call, which is why
        // both are checked without waiting.
        ownDevice.setChecked(false);
        assertFalse(new SavedData(app).getBoolean("ownDevice"));
        assertNull(LoginStore.getInstance(app).getSavedLogin());

        ((Switch) activity.findViewById(R.id.checkboxTextToSpeech)).setChecked(false);
        assertFalse(WebWeaverApplication.textToSpeechOn);
    }

    /**
     * Opens the password fragment, waits until its fields exist, fills in the old password and a
     * matching new pair, and saves. The server decides whether the old password is right.
     */
    private void changePassword(String oldPassword) {
        activity.findViewById(R.id.buttonChangePassword).performClick();
        waitFor(() -> activity.findViewById(R.id.editOldPassword) != null);
        type(R.id.editOldPassword, oldPassword);
        type(R.id.editNewPassword, "neu");
        type(R.id.editRepeatPassword, "neu");
        activity.findViewById(R.id.buttonSave).performClick();
    }

    @Test
    public void passwordChangeIsCheckedByTheServerAndNeededAtTheNextLogin() {
        changePassword("wrong");
        waitFor(() -> "The password could not be changed.".equals(messageShown()));
        // Back leaves the failed attempt before the button is pressed again.
        activity.onBackPressed();

        changePassword("demo");
        waitFor(() -> "Your password was changed.".equals(messageShown()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the success dialog is expected to remove the fragment tagged "Units".
        waitFor(() -> activity.getFragmentManager().findFragmentByTag("Units") == null);

        // Logging out and in again with "neu" shows that the server now holds the new password;
        // loginAs fails on its timeout otherwise.
        LoginStore.getInstance(app).logout();
        loginAs("demo@b1.portal.example", "neu");
    }

    @Test
    public void offlineNoPasswordFragmentOpens() {
        // Null network info makes the app see no connection. The check runs during the click, so
        // the toast can be read right away.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.buttonChangePassword).performClick();
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getFragmentManager().findFragmentByTag("Units") instanceof FragmentChangePassword);
    }

    @Test
    public void registrationIsLoadedEditedAndSaved() {
        activity.findViewById(R.id.buttonChangeRegistration).performClick();
        // The form is filled from the server, so the wait needs both the field and its loaded
        // value.
        waitFor(() -> activity.findViewById(R.id.editName) != null && text(R.id.editName).equals("Dana Demo"));
        type(R.id.editName, "Dana Deutsch");
        activity.findViewById(R.id.buttonSave).performClick();

        waitFor(() -> "Your data was saved.".equals(messageShown()));
        assertNull(activity.getFragmentManager().findFragmentByTag("Units"));
        assertEquals("Dana Deutsch", text(R.id.textDisplayname));
    }

    @Test
    public void deletingTheAccountForgetsTheLoginAndReturnsToTheStart() {
        activity.findViewById(R.id.buttonDeleteAccount).performClick();
        follow(DeleteAccountActivity.class);
        // The delete screen asks for confirmation in a dialog, and its positive button leads back
        // to the start activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        follow(StartAppActivity.class);
        assertNull(LoginStore.getInstance(app).getCurrentLogin());
        // After the deletion, a login with the old credentials is expected to broadcast ERROR for
        // ACTION_GET_RESPONSIBLE_HOST. The one-element array carries the result out of the
        // anonymous receiver.
        String[] hostAnswer = new String[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hostAnswer[0] = intent.getStringExtra("EXTRA_RESULT");
            }
        }, new IntentFilter("ACTION_GET_RESPONSIBLE_HOST"));
        UserRequest.loginRequest("demo@b1.portal.example", "demo", false).start(app);
        waitFor(() -> "ERROR".equals(hostAnswer[0]));
    }
}
