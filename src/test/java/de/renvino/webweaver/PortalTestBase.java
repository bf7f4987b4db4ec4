package de.renvino.webweaver;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.requests.UserRequest;
import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.DebugHelper;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.SharedData;
import de.renvino.webweaver.utility.Translator;
import de.renvino.webweaver.utility.UploadHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import portalstub.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh portal stand-in, with the process-wide state (singletons and their
 * receivers, the FileProvider's cached roots) reset as at a new start of the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTestBase {

    protected PortalServer server;
    protected Application app;

    @Before
    public void startPortal() throws Exception {
        newProcess();
        server = new PortalServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
        KeyValueStorage.storeStringSetting(app, "KEY_SERVER_URL", server.getUrl());
    }

    /**
     * Forgets what only lives in the process, as when Android ends it; stored data stays.
     */
    protected void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{StructureLoader.class, CourseletLoader.class, DebugHelper.class, LocalBroadcastManager.class}) {
            Field instance = type.getDeclaredField(type.getSimpleName().endsWith("Loader") ? "instance" : "mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field fileProviderCache = FileProvider.class.getDeclaredField("sCache");
        fileProviderCache.setAccessible(true);
        ((Map<?, ?>) fileProviderCache.get(null)).clear();
        Translator.translations = null;
        Translator.setCurrentLanguage(null);
        SharedData.setNotificationAction(0);
        SharedData.setDataReceived(false);
        DebugHelper.isActive = false;
        UploadHelper.sharedFiles.clear();
    }

    @After
    public void stopPortal() {
        server.stop();
    }

    /**
     * Lets the app's tasks (real threads) and the main looper run until the condition holds.
     */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Waits for the app to start an activity, checks that the one it started last is the expected
     * one and builds it, as Android would.
     */
    protected <T extends Activity> T follow(Class<T> type) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /**
     * Logs in through the app's own request and loads the structure, as after a login.
     */
    protected void loginAs(String login, String password) {
        UserRequest.loginRequest(login, password, false).start(app);
        StructureLoader.getInstance().start();
        waitFor(() -> login.equals(LoginStore.getInstance(app).getCurrentLogin()) && StructureLoader.getInstance().hasLanguages());
    }
}
