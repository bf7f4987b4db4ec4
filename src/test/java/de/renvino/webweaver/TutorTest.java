/*
 * Tests the tutor screen for a user without a tutor and for one who has a tutor. open() logs in
 * and builds the activity, message() waits for a dialog with a given title, and join() types a
 * course code and presses the join button. The tests check joining by code, the messages for an
 * unknown code and for a stopped server, leaving after confirmation, the tutor's profile and
 * writing mail to the tutor.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.SavedData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TutorTest extends PortalTestBase {

    @Before
    public void englishApp() {
        new SavedData(app).setSelectedLanguage("en");
    }

    private TutorActivity open(String login) {
        // The part of the login before '@' serves as the password. A login without '@' makes
        // indexOf return -1, and substring then throws.
        loginAs(login, login.substring(0, login.indexOf('@')));
        return Robolectric.buildActivity(TutorActivity.class).setup().get();
    }

    private AlertDialog message(String title) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void join(TutorActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.editNoTutorCode)).setText(code);
        activity.findViewById(R.id.buttonNoChangeTutor).performClick();
    }

    @Test
    public void joiningByCodeStoresTheTutorAndShowsTheTutorSection() {
        TutorActivity activity = open("ben@b1.portal.example");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutNoTutor).getVisibility());

        // The server knows this code. Joining stores the tutor's name under KEY_MODERATOR_NAME and
        // swaps the no-tutor layout for the tutor layout.
        join(activity, "4711");
        message("Course joined");
        assertEquals("Tina Tutor", KeyValueStorage.getStringSetting(app, "KEY_MODERATOR_NAME"));
        assertEquals("Tina Tutor", ((TextView) activity.findViewById(R.id.textTutor)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutTutor).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutNoTutor).getVisibility());
    }

    @Test
    public void unknownCodeOrServerFailureShowTheirMessages() {
        TutorActivity activity = open("ben@b1.portal.example");
        join(activity, "9999");
        // The server has no course for 9999, so its answer appears in a dialog titled "Error".
        assertEquals("There is no course for this code.",
                shadowOf(message("Error")).getMessage().toString());

        // With the server stopped the request fails. The wait reads only the newest dialog's
        // message, since the title is not checked here.
        server.stop();
        join(activity, "4711");
        waitFor(() -> "The data could not be loaded.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    @Test
    public void leavingAfterConfirmingClearsTheTutor() {
        TutorActivity activity = open("demo@b1.portal.example");
        activity.findViewById(R.id.buttonLeaveTutor).performClick();
        // Leaving needs confirmation, and the positive button sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        message("Course left");
        // The moderator login is reset to empty, and the mail button is hidden along with the
        // tutor section.
        assertEquals("", KeyValueStorage.getStringSetting(app, "KEY_MODERATOR_LOGIN"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutNoTutor).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonEmail).getVisibility());
    }

    @Test
    public void tutorsProfileIsShown() {
        TutorActivity activity = open("demo@b1.portal.example");
        activity.findViewById(R.id.buttonViewTutor).performClick();
        // The profile view is added asynchronously, so its fields are awaited before they are
        // read.
        waitFor(() -> activity.findViewById(R.id.textName) != null);
        assertEquals("Tina Tutor", ((TextView) activity.findViewById(R.id.textName)).getText().toString());
        assertEquals("tutor@b1.portal.example", ((TextView) activity.findViewById(R.id.textLogin)).getText().toString());
    }

    @Test
    public void writingToTheTutorOpensMailInCompose() {
        TutorActivity activity = open("demo@b1.portal.example");
        activity.findViewById(R.id.buttonEmail).performClick();
        EmailActivity email = follow(EmailActivity.class);
        // Writing mail opens the mail screen, and the wait ends once its compose fragment exists
        // and has a view.
        waitFor(() -> email.fragmentEmailCompose != null && email.fragmentEmailCompose.getView() != null);
    }
}
