/*
 * Tests the status list, a file shared into the app, notification actions passed to the start
 * screen, and the debug log. share() writes a small text file to the cache and wraps it in an
 * ACTION_SEND intent. sharedFileIsUploaded expects the start flow to open the data storage screen
 * and then the menu, and waits until the list's first row reports the upload. Each test stores
 * English first so that row texts match.
 */
package de.renvino.webweaver;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.utility.CourseletUtils;
import de.renvino.webweaver.utility.DebugHelper;
import de.renvino.webweaver.utility.SavedData;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatusShareDebugTest extends PortalTestBase {

    @Before
    public void englishApp() {
        new SavedData(app).setSelectedLanguage("en");
    }

    private String row(ListView list, int position) {
        return list.getAdapter().getItem(position).toString();
    }

    @Test
    public void statusListsTheFinishedCourseletsOrSaysThereAreNone() {
        loginAs("demo@b1.portal.example", "demo");
        CourseletLoader.getInstance(app).syncIfNeeded();
        // Syncing runs on another thread. The list is built only once one courselet counts as
        // assigned, so it shows one finished entry.
        waitFor(() -> CourseletUtils.assignedCount() == 1);
        ListView list = Robolectric.buildActivity(CourseletStatusActivity.class).setup().get().findViewById(R.id.list);
        assertEquals(1, list.getCount());
        assertEquals("Hallo und Tschüss", row(list, 0));

        // A second login as another user, without a new process, finds nothing finished, and the
        // list shows a single placeholder row instead.
        loginAs("ben@b1.portal.example", "ben");
        list = Robolectric.buildActivity(CourseletStatusActivity.class).setup().get().findViewById(R.id.list);
        assertEquals("No exercise finished yet.", row(list, 0));
    }

    private Intent share() throws Exception {
        File shared = new File(app.getCacheDir(), "notiz.txt");
        Files.write(shared.toPath(), "Vokabeln".getBytes(StandardCharsets.UTF_8));
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
    }

    private void sharedFileIsUploaded() {
        // The data storage screen is expected as the first start and the menu as the second. The
        // list read here is the storage screen's, and its row updates while the upload runs.
        ListView list = follow(DataStorageActivity.class).findViewById(R.id.list);
        follow(CourseletMenuActivity.class);
        waitFor(() -> "notiz.txt: uploaded".equals(row(list, 0)));
    }

    @Test
    public void sharedFileIsUploadedAfterTheStartsLogin() throws Exception {
        loginAs("demo@b1.portal.example", "demo");
        Robolectric.buildActivity(StartAppActivity.class, share()).setup();
        sharedFileIsUploaded();
    }

    @Test
    public void fileSharedBeforeTheLoginIsUploadedAfterTheLoginForm() throws Exception {
        // Without a login the start goes through onboarding to the login form. The shared file is
        // uploaded only after the form's login succeeds.
        Robolectric.buildActivity(StartAppActivity.class, share()).setup();
        follow(OnboardingActivity.class).findViewById(R.id.buttonNext).performClick();
        LoginActivity login = follow(LoginActivity.class);
        login.editLogin.setText("demo");
        login.editPassword.setText("demo");
        login.findViewById(R.id.buttonLogin).performClick();
        sharedFileIsUploaded();
    }

    @Test
    public void notificationActionsOpenTheirScreenOverTheMenuOnce() {
        loginAs("demo@b1.portal.example", "demo");
        Class<?>[] screens = {EmailActivity.class, CourseletStatusActivity.class, MessengerActivity.class};
        // actions[i] pairs with screens[i]. For each action the first intent taken is that screen
        // and the second is the menu.
        int[] actions = {1, 3, 5};
        for (int i = 0; i < actions.length; i++) {
            ActivityController<StartAppActivity> start = Robolectric.buildActivity(StartAppActivity.class,
                    new Intent().putExtra("EXTRA_NOTIFICATION_ACTION", actions[i])).setup();
            waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            assertEquals(CourseletMenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            start.pause().stop().destroy();
        }
        // A plain start afterwards opens only the menu, so each notification action took effect
        // once.
        Robolectric.buildActivity(StartAppActivity.class).setup();
        follow(CourseletMenuActivity.class);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void debugBuildLogsTrafficWithoutPasswordsAndSharesIt() throws Exception {
        // With debug active, the start shows a dialog that is confirmed before the login, so the
        // login's traffic gets logged.
        DebugHelper.isActive = true;
        Robolectric.buildActivity(StartAppActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        loginAs("demo@b1.portal.example", "demo");
        // The log is a JSON array kept in the DEBUG_HELPER preferences. The password must appear
        // there masked and never in clear text.
        String log = app.getSharedPreferences("DEBUG_HELPER", Context.MODE_PRIVATE).getString("JSON_DATA", "[]");
        assertTrue(log.contains("\"password\":\"***removed***\""));
        assertTrue(!log.contains("\"password\":\"demo\""));

        CourseletMenuActivity menu = Robolectric.buildActivity(CourseletMenuActivity.class).setup().get();
        // Sending the debug data opens a chooser whose inner ACTION_SEND intent carries a URI with
        // the app's FileProvider authority.
        menu.popupMenu.findViewById(R.id.action_debug_send_data).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("de.renvino.webweaverb1.provider", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // The log is written to email/debug.json under the external pictures directory, and the
        // stored log is then reset to an empty array.
        File written = new File(new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), "email"), "debug.json");
        assertTrue(new JSONArray(new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8)).length() > 0);
        assertEquals("[]", app.getSharedPreferences("DEBUG_HELPER", Context.MODE_PRIVATE).getString("JSON_DATA", null));
    }
}
