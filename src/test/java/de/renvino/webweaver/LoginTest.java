/*
 * Robolectric tests of login and app start, run against the test portal server. Each test first
 * loads the course structure, marks onboarding as shown and chooses English. It then logs in
 * through the form or the request, and follows the started activities to the menu or back to the
 * login screen. The tests check what a login stores: current and kept login, session, user name
 * and moderator. They also check how a start behaves with a kept token, a stored, expired or
 * forged credential, no network, and data from an older install.
 */
package de.renvino.webweaver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SavedData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends PortalTestBase {

    /**
     * Waits until the loaded structure has its languages before any test starts.
     */
    @Before
    public void structureLoadedAndMenuReachedBefore() {
        StructureLoader.getInstance().start();
        waitFor(() -> StructureLoader.getInstance().hasLanguages());
        KeyValueStorage.storeBooleanSetting(app, "KEY_ONBOARDING_SHOWN", true);
        new SavedData(app).setSelectedLanguage("en");
    }

    /**
     * Fills in and submits the login form. ownDevice ticks the personal-device box, and a ticked
     * box makes the login kept, as the tests at the kept login and the plain login show.
     */
    private LoginActivity submit(String login, String password, boolean ownDevice) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editLogin)).setText(login);
        ((EditText) activity.findViewById(R.id.editPassword)).setText(password);
        ((CheckBox) activity.findViewById(R.id.checkboxPersonalDevice)).setChecked(ownDevice);
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void loginStoresSessionAndUserAndOpensTheMenu() {
        submit("demo", "demo", false);
        follow(CourseletMenuActivity.class);

        LoginStore loginStore = LoginStore.getInstance(app);
        assertEquals("demo@b1.portal.example", loginStore.getCurrentLogin());
        assertTrue(loginStore.getSessionId().length() > 0);
        // Without the personal-device box, nothing is kept.
        assertNull(loginStore.getSavedLogin());
        assertEquals("Dana Demo", KeyValueStorage.getStringSetting(app, "KEY_USER_NAME"));
        assertEquals("tutor@b1.portal.example", KeyValueStorage.getStringSetting(app, "KEY_MODERATOR_LOGIN"));
        assertTrue(KeyValueStorage.getBooleanSetting(app, "KEY_MODERATOR_IS_TUTOR", false));
    }

    @Test
    public void wrongPasswordOrUnknownUserKeepTheForm() {
        LoginActivity activity = submit("demo", "wrong", false);
        waitFor(() -> "User name or password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();

        submit("nobody", "demo", false);
        waitFor(() -> "User name or password is wrong.".equals(ShadowToast.getTextOfLatestToast()));
        // After either failure, no other activity is started and the form stays open.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void offlineLoginShowsTheNetworkError() {
        goOffline();
        submit("demo", "demo", false);
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keptLoginLogsInWithTokenOrOpensTheMenuOffline() {
        submit("demo", "demo", true);
        follow(CourseletMenuActivity.class);
        assertEquals("demo@b1.portal.example", LoginStore.getInstance(app).getSavedLogin());

        // Emptying the session makes the next start log in again with the kept token and store a
        // new session.
        LoginStore.getInstance(app).setSessionId("");
        Robolectric.buildActivity(StartAppActivity.class).setup();
        follow(CourseletMenuActivity.class);
        assertTrue(LoginStore.getInstance(app).getSessionId().length() > 0);

        // Offline, the kept login still leads to the menu.
        goOffline();
        Robolectric.buildActivity(StartAppActivity.class).setup();
        follow(CourseletMenuActivity.class);
    }

    @Test
    public void keptLoginLeadsOnWhenTheStartIsPausedAndResumed() {
        UserRequest.loginRequest("demo@b1.portal.example", "demo", true).start(app);
        waitFor(() -> LoginStore.getInstance(app).getSavedLogin() != null);
        // A start that is paused and resumed must still lead on to the menu.
        Robolectric.buildActivity(StartAppActivity.class).create().start().resume().pause().resume();
        follow(CourseletMenuActivity.class);
    }

    @Test
    public void refusedTokenAfterANewStartOpensTheLoginWithItsLabels() throws Exception {
        // A forged token is stored, then the process restarts with a fresh onCreate of the
        // application. The refused token must lead to the login screen with its labels set.
        LoginStore.getInstance(app).saveLogin("demo@b1.portal.example", "forged");
        newProcess();
        app.onCreate();
        Robolectric.buildActivity(StartAppActivity.class).setup();
        LoginActivity login = follow(LoginActivity.class);
        assertEquals("Log in", ((TextView) login.findViewById(R.id.textLoginTitle)).getText().toString());
        assertEquals("User name", login.editLogin.getHint().toString());
    }

    @Test
    public void storedSessionIsVerifiedOrRefused() {
        loginAs("demo@b1.portal.example", "demo");
        Robolectric.buildActivity(StartAppActivity.class).setup();
        follow(CourseletMenuActivity.class);

        // A session the server does not know leads to the login screen.
        LoginStore.getInstance(app).setSessionId("expired");
        Robolectric.buildActivity(StartAppActivity.class).setup();
        follow(LoginActivity.class);
    }

    @Test
    public void logoutEndsTheSessionAndTheStartShowsTheLogin() {
        submit("demo", "demo", true);
        CourseletMenuActivity menu = follow(CourseletMenuActivity.class);
        String session = LoginStore.getInstance(app).getSessionId();

        // Logging out must clear the session and the kept login, and return to StartAppActivity,
        // which then shows the login.
        menu.popupMenu.findViewById(R.id.action_logout).performClick();
        follow(StartAppActivity.class);
        assertEquals("", LoginStore.getInstance(app).getSessionId());
        assertNull(LoginStore.getInstance(app).getSavedLogin());
        follow(LoginActivity.class);

        // Putting the old session and current login back must still lead to the login screen after
        // the logout.
        LoginStore.getInstance(app).setSessionId(session);
        LoginStore.getInstance(app).setCurrentLogin("demo@b1.portal.example");
        Robolectric.buildActivity(StartAppActivity.class).setup();
        follow(LoginActivity.class);
    }

    @Test
    public void olderInstallIsMigratedAndOwnSentMessagesMarkedDelivered() {
        app.getSharedPreferences("WebWeaver_Data", Context.MODE_PRIVATE).edit().putString("globalSettings", "{}").commit();
        // Of these four messages, three are own undelivered ones, and only their error texts
        // differ: empty, NULL and "failed".
        DataSource.exec("INSERT INTO Message (fromMe, delivered, errorText) VALUES (1, 0, ''), (1, 0, NULL), (1, 0, 'failed'), (0, 0, '')");

        Robolectric.buildActivity(StartAppActivity.class).setup();
        follow(MigrateDataActivity.class);
        follow(StartAppActivity.class);

        // After migration the version is 2, and two messages count as delivered: the own ones with
        // an empty or NULL error text.
        assertEquals(2, KeyValueStorage.getIntSetting(app, "KEY_MIGRATE_VERSION", 0));
        assertEquals(2, DataSource.getCount("Message", "delivered = 1"));
    }
}
