/*
 * Drives the course menu screen through Robolectric after a real login against the portal server
 * started by PortalTestBase. The setup stores English as the language, logs in and builds the menu
 * activity, so each test starts on a fully set-up menu whose network work runs on real threads.
 * Helpers render one grid cell, poll for a dialog with an exact message, and change the active
 * network that the shadowed ConnectivityManager reports. The tests check badges and titles, the
 * first-section download on Wi-Fi and on mobile data, where each button and popup row leads, and
 * switching the language.
 */
package de.renvino.webweaver;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import de.renvino.webweaver.courselets.CourseletLoader;
import de.renvino.webweaver.courselets.StructureLoader;
import de.renvino.webweaver.utility.SavedData;
import de.renvino.webweaver.utility.Translator;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends PortalTestBase {

    CourseletMenuActivity menu;

    @Before
    public void openMenuAfterLogin() {
        // The language is stored before the login so that titles load in English, which is the
        // language every assertion below compares against.
        new SavedData(app).setSelectedLanguage("en");
        loginAs("demo@b1.portal.example", "demo");
        menu = Robolectric.buildActivity(CourseletMenuActivity.class).setup().get();
    }

    /**
     * Asks the adapter to build a fresh view for the cell, so each call reflects the adapter's
     * current data rather than a view the grid cached earlier.
     */
    private View button(int position) {
        GridView grid = menu.findViewById(R.id.gridMenu);
        return grid.getAdapter().getView(position, null, grid);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The wait ends only when the newest dialog carries exactly this message. An older dialog with
     * other text keeps it polling, and the base class fails the test after its timeout.
     */
    private AlertDialog dialogWith(String message) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void setNetwork(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void buttonsShowTranslatedTitlesAndTheServersBadges() {
        // The badge counts arrive from the server asynchronously, so the test waits for cell 1 to
        // show 2 and cell 2 to show 1 before checking anything else.
        waitFor(() -> "2".equals(text(button(1), R.id.menuBadge)) && "1".equals(text(button(2), R.id.menuBadge)));
        assertEquals(7, ((GridView) menu.findViewById(R.id.gridMenu)).getAdapter().getCount());
        assertEquals("Learning path", text(button(1), R.id.menuTitle));
        assertEquals(View.GONE, button(0).findViewById(R.id.menuBadge).getVisibility());
        assertEquals("Start now", ((TextView) menu.findViewById(R.id.textContinue)).getText().toString());

        // A lastCourseletId written into the "SavedData" preferences acts as a courselet opened
        // earlier. updateTranslations then re-reads it and switches the label from "Start now" to
        // "Continue learning".
        app.getSharedPreferences("SavedData", Context.MODE_PRIVATE).edit().putString("lastCourseletId", "c101").commit();
        menu.updateTranslations();
        assertEquals("Continue learning", ((TextView) menu.findViewById(R.id.textContinue)).getText().toString());
        menu.findViewById(R.id.textContinue).performClick();
        follow(WaitingActivity.class);
    }

    @Test
    public void firstSectionDownloadsAfterConfirmingOffWifi() {
        // On a connected mobile network the first confirmation is followed by a second question,
        // the Wi-Fi warning.
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        dialogWith("Download the first section now?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialogWith("You are not on Wi-Fi. Download anyway?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        CourseletLoader loader = CourseletLoader.getInstance(app);
        // The first section consists of these six files. They are written on background threads,
        // so each one is awaited in turn.
        for (String id : new String[]{"c101", "c102", "c103", "h1", "i1", "b1"}) {
            waitFor(() -> loader.getCourseletFile(id).exists());
        }
        assertFalse(loader.getCourseletFile("c201").exists());
    }

    @Test
    public void onWifiTheDownloadStartsAtOnceAndWithoutSectionsOnlyAToastShows() {
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        dialogWith("Download the first section now?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> CourseletLoader.getInstance(app).getCourseletFile("c101").exists());

        // With the section list emptied there is no first section, so the direct call shows a
        // toast instead of a dialog.
        StructureLoader.getInstance().getSections().clear();
        menu.downloadFirstSection();
        assertEquals("The download is not possible right now.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buttonsOpenTheirScreensAndTheBrowserGetsAnAutologinUrl() {
        // The indexes match the grid cells. The null at index 5 marks the browser cell, which is
        // checked after the loop because its link needs a server round trip.
        Class<?>[] screens = {CourseletListActivity.class, CourseletStatusActivity.class, EmailActivity.class,
                VocabularyActivity.class, PhrasebookActivity.class, null, HelpActivity.class};
        for (int i = 0; i < screens.length; i++) {
            if (screens[i] != null) {
                button(i).performClick();
                assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            }
        }
        button(5).performClick();
        // peek waits without removing the intent, so the get on the next line still returns it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith(server.getUrl() + "/autologin/"));
    }

    @Test
    public void popupRowsAreLabelledAndLeadOnToggleTheLanguageAndWarnOffline() {
        View popup = menu.popupMenu;
        assertEquals(View.GONE, popup.findViewById(R.id.action_debug_send_data).getVisibility());
        assertEquals("Messages", ((TextView) ((ViewGroup) popup.findViewById(R.id.action_mail)).getChildAt(0)).getText().toString());

        popup.findViewById(R.id.action_mail).performClick();
        assertEquals(EmailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        popup.findViewById(R.id.action_datenschutz).performClick();
        assertEquals(app.getString(R.string.url_dataprotect_info), shadowOf(app).getNextStartedActivity().getDataString());
        popup.findViewById(R.id.action_confirmation).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("target=bestaetigung-app.php"));

        // Translator switches to German at once, while the grid titles change later, hence the
        // wait for "Lernweg".
        popup.findViewById(R.id.action_deutsch).performClick();
        assertEquals("de", Translator.getCurrentLanguage());
        waitFor(() -> "Lernweg".equals(text(button(1), R.id.menuTitle)));

        // With no active network, the browser row shows the offline dialog, now in German after
        // the switch above.
        setNetwork(null);
        popup.findViewById(R.id.action_browser).performClick();
        dialogWith("Keine Netzwerkverbindung.");
    }
}
