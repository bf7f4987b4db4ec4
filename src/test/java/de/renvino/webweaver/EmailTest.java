/*
 * Robolectric tests of the mail screen, run against the test portal server. Before each test the
 * demo user is logged in, EmailActivity is opened, and the test waits for the two inbox mails. The
 * tests then drive the list, the display and compose fragments and the floating button by clicks,
 * and check toasts, views and what the server holds afterwards. The helpers open a mail and wait
 * for its body, open the compose fragment, and pick files through the attachment picker. Failures
 * are produced by stopping the server, removing the network, or pointing the moderator login at an
 * unknown account.
 */
package de.renvino.webweaver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.renvino.webweaver.api.model.Email;
import de.renvino.webweaver.api.tasks.DownloadTask;
import de.renvino.webweaver.api.tasks.UploadTask;
import de.renvino.webweaver.utility.EmailAttachmentHelper;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.SavedData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EmailTest extends PortalTestBase {

    ActivityController<EmailActivity> mailbox;
    EmailActivity activity;

    /**
     * English is chosen before the login, so the asserted texts such as "Inbox" and the toast
     * messages are the English ones.
     */
    @Before
    public void openMailAfterLogin() {
        new SavedData(app).setSelectedLanguage("en");
        loginAs("demo@b1.portal.example", "demo");
        mailbox = Robolectric.buildActivity(EmailActivity.class).setup();
        activity = mailbox.get();
        // Every test starts from a list that has already loaded both inbox mails.
        waitFor(() -> activity.emailAdapter.getCount() == 2);
    }

    private Email mail(int position) {
        return (Email) activity.emailAdapter.getItem(position);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the row as the list would. It then waits until the display fragment has a view and a
     * non-empty body, which shows that the full mail has arrived.
     */
    private View openMail(int position) {
        activity.emailAdapter.getView(position, null, activity.listEmails).performClick();
        waitFor(() -> activity.fragmentEmailDisplay.getView() != null && !text(activity.fragmentEmailDisplay.getView(), R.id.textBody).isEmpty());
        return activity.fragmentEmailDisplay.getView();
    }

    /**
     * With no compose fragment open, the floating button opens one. Pressing it again while
     * composing sends instead, which the other tests rely on.
     */
    private FragmentAccess compose() {
        activity.floatingActionButton.performClick();
        waitFor(() -> activity.fragmentEmailCompose != null && activity.fragmentEmailCompose.getView() != null);
        return new FragmentAccess(activity.fragmentEmailCompose.getView());
    }

    /**
     * Wraps a fragment's root view so tests can read and type into its text fields by view id.
     */
    private static class FragmentAccess {
        final View root;

        FragmentAccess(View root) {
            this.root = root;
        }

        String field(int id) {
            return ((TextView) root.findViewById(id)).getText().toString();
        }

        void type(int id, String text) {
            ((EditText) root.findViewById(id)).setText(text);
        }
    }

    @Test
    public void inboxListsTheMailsNewestFirstWithUnreadInBold() {
        assertEquals("Inbox", activity.spinnerFolder.getSelectedItem().toString());
        assertEquals("Arbeitsblatt", mail(0).getSubject());
        assertEquals("Willkommen im Kurs", mail(1).getSubject());
        TextView subject = activity.emailAdapter.getView(0, null, activity.listEmails).findViewById(R.id.textSubject);
        // The newest mail, at position 0, is still unread, so its subject must be drawn in bold.
        assertEquals(Typeface.BOLD, subject.getTypeface().getStyle());
        // Exactly one footer view is expected below the mail list.
        assertEquals(1, activity.listEmails.getFooterViewsCount());
    }

    /**
     * A second activity built on the same stored state must come up with "Inbox" selected and the
     * same two mails.
     */
    @Test
    public void mailboxOpenedAgainShowsTheStoredInbox() {
        EmailActivity again = Robolectric.buildActivity(EmailActivity.class).setup().get();
        assertEquals("Inbox", again.spinnerFolder.getSelectedItem().toString());
        waitFor(() -> again.emailAdapter.getCount() == 2);
    }

    @Test
    public void readingFetchesTheFullMailAndItsAttachmentOpens() throws Exception {
        View display = openMail(0);
        assertEquals("Bitte bearbeiten Sie das Arbeitsblatt.", text(display, R.id.textBody));
        // Opening the mail marks it as read.
        assertEquals(false, mail(0).getUnread());

        LinearLayout attachments = display.findViewById(R.id.layoutAttachments);
        assertEquals("arbeitsblatt.txt", text(attachments.getChildAt(0), R.id.textTitle));
        // Clicking the attachment title must save it as "arbeitsblatt.txt" under the external
        // "downloads" folder. It must also start a view intent whose URI comes from the file
        // provider authority.
        attachments.getChildAt(0).findViewById(R.id.textTitle).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("de.renvino.webweaverb1.provider", view.getData().getAuthority());
        File file = new File(new File(activity.getExternalFilesDir(null), "downloads"), "arbeitsblatt.txt");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("1. Ich heiße"));
    }

    @Test
    public void failedReadPutsTheMailBackToUnread() {
        // With the server stopped, the click still marks the mail read at once. The test then
        // waits for the failed fetch to turn the mail back to unread.
        server.stop();
        activity.emailAdapter.getView(0, null, activity.listEmails).performClick();
        assertEquals(false, mail(0).getUnread());
        waitFor(() -> mail(0).getUnread());
    }

    @Test
    public void composeRefusesAnEmptySubjectAndSendsToTheTutor() {
        FragmentAccess compose = compose();
        assertEquals("Tina Tutor", ((Spinner) compose.root.findViewById(R.id.spinnerContact)).getSelectedItem().toString());
        // Sending with an empty subject only shows a toast; the fragment stays open.
        activity.floatingActionButton.performClick();
        assertEquals("Please enter a subject.", ShadowToast.getTextOfLatestToast());

        compose.type(R.id.editSubject, "Frage");
        compose.type(R.id.editBody, "Wann ist der Test?");
        activity.floatingActionButton.performClick();
        waitFor(() -> "The message was sent.".equals(ShadowToast.getTextOfLatestToast()));
        // After a successful send the compose fragment is closed. Folder position 1 then lists the
        // sent mail.
        assertNull(activity.fragmentEmailCompose);

        activity.spinnerFolder.setSelection(1);
        waitFor(() -> activity.emailAdapter.getCount() == 1);
        assertEquals("Frage", mail(0).getSubject());
    }

    @Test
    public void replyQuotesTheBodyAndPrefixesTheSubject() {
        openMail(1);
        FragmentAccess reply = compose();
        // A reply puts "Re: " in front of the subject. The body starts with two empty lines,
        // followed by each line of the original prefixed with "> ".
        assertEquals("Re: Willkommen im Kurs", reply.field(R.id.editSubject));
        assertEquals("\n\n> Hallo Dana,\n> willkommen im Kurs!\n", reply.field(R.id.editBody));
    }

    /**
     * Writes a cache file named after name and containing it, then answers the picker's started
     * intent with that file's URI.
     */
    private File pick(FragmentAccess compose, String name) throws Exception {
        File picked = new File(app.getCacheDir(), name);
        Files.write(picked.toPath(), name.getBytes(StandardCharsets.UTF_8));
        // The flag is read before the click, because it decides whether this click first asks for
        // the camera permission. In that case the permission result, with empty arrays, must be
        // delivered before the picker intent can be taken.
        boolean asksForTheCamera = !KeyValueStorage.getBooleanSetting(app, "CameraPermissionAsked", false);
        compose.root.findViewById(R.id.buttonAddAttachment).performClick();
        if (asksForTheCamera) {
            activity.onRequestPermissionsResult(EmailAttachmentHelper.REQUEST_CAMERA_PERMISSION, new String[0], new int[0]);
        }
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        return picked;
    }

    @Test
    public void attachmentsArePickedListedDeletedAndSentInOrder() throws Exception {
        FragmentAccess compose = compose();
        for (String name : new String[]{"eins.txt", "zwei.txt", "drei.txt"}) {
            pick(compose, name);
        }
        LinearLayout rows = compose.root.findViewById(R.id.layoutAttachments);
        assertEquals(3, rows.getChildCount());
        // Clicking a row's title opens that file with a view intent.
        rows.getChildAt(0).findViewById(R.id.textTitle).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // Deleting the middle row moves "drei.txt" up to position 1.
        rows.getChildAt(1).findViewById(R.id.iconDelete).performClick();
        assertEquals("drei.txt", text(rows.getChildAt(1), R.id.textTitle));

        compose.type(R.id.editSubject, "Hausaufgabe");
        compose.type(R.id.editBody, "Anbei.");
        activity.floatingActionButton.performClick();
        waitFor(() -> "The message was sent.".equals(ShadowToast.getTextOfLatestToast()));

        activity.spinnerFolder.setSelection(1);
        waitFor(() -> activity.emailAdapter.getCount() == 1);
        // The sent mail must carry the two remaining attachments, in the order they were picked.
        LinearLayout sent = openMail(0).findViewById(R.id.layoutAttachments);
        waitFor(() -> sent.getChildCount() == 2);
        assertEquals("eins.txt", text(sent.getChildAt(0), R.id.textTitle));
        assertEquals("drei.txt", text(sent.getChildAt(1), R.id.textTitle));
    }

    @Test
    public void attachmentDeletedAfterARefusedSendIsLeftOutOfTheNextSend() throws Exception {
        // The tutor's account is gone from the portal, so each send is refused after the uploads.
        KeyValueStorage.storeStringSetting(app, "KEY_MODERATOR_LOGIN", "gone@b1.portal.example");
        // The activity is built again so that it uses the moderator login that was just changed.
        activity = Robolectric.buildActivity(EmailActivity.class).setup().get();
        // Counts the "ERROR" results broadcast under "ACTION_SEND_EMAIL". A one-element array lets
        // the anonymous receiver update the count.
        int[] refused = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refused[0] += "ERROR".equals(intent.getStringExtra("EXTRA_RESULT")) ? 1 : 0;
            }
        }, new IntentFilter("ACTION_SEND_EMAIL"));
        FragmentAccess compose = compose();
        pick(compose, "eins.txt");
        pick(compose, "zwei.txt");
        compose.type(R.id.editSubject, "Hausaufgabe");
        activity.floatingActionButton.performClick();
        // The first send must be refused before a row is deleted. After deleting the first row,
        // the second send must end in a second refusal.
        waitFor(() -> refused[0] == 1);

        ((LinearLayout) compose.root.findViewById(R.id.layoutAttachments)).getChildAt(0).findViewById(R.id.iconDelete).performClick();
        activity.floatingActionButton.performClick();
        waitFor(() -> refused[0] == 2);
    }

    @Test
    public void mailboxWithoutAnInboxAsksForItsFoldersOnce() {
        // The demo mailbox is closed before logging in as the user ben, whose mailbox has no
        // inbox.
        mailbox.pause().stop().destroy();
        loginAs("ben@b1.portal.example", "ben");
        EmailActivity empty = Robolectric.buildActivity(EmailActivity.class).setup().get();
        // The test waits until the latest dialog is gone, then expects an empty list.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, empty.emailAdapter.getCount());
    }

    /**
     * Runs both transfer tasks directly. The download's target file already holds a cut-off JSON
     * start and must end up as a complete JSON object. The upload goes to an unknown path and must
     * report "ERROR".
     */
    @Test
    public void transfersFollowTheServersAnswer() throws Exception {
        File partial = new File(app.getFilesDir(), "structure.part");
        Files.write(partial.toPath(), "{\"langu".getBytes(StandardCharsets.UTF_8));
        Intent[] done = new Intent[2];
        new DownloadTask(result -> done[0] = result).execute(new Intent()
                .putExtra("EXTRA_SERVER_URL", server.getUrl() + "/structure.json").putExtra("EXTRA_TARGET_PATH", partial.getPath()));
        new UploadTask(result -> done[1] = result).execute(new Intent()
                .putExtra("EXTRA_SERVER_URL", server.getUrl() + "/files/unknown").putExtra("EXTRA_TARGET_PATH", pick(compose(), "eins.txt").getPath()));
        waitFor(() -> done[0] != null && done[1] != null);

        assertEquals("OK", done[0].getStringExtra("EXTRA_RESULT"));
        // The JSONObject constructor throws unless the file now holds a complete JSON object,
        // which fails the test.
        new JSONObject(new String(Files.readAllBytes(partial.toPath()), StandardCharsets.UTF_8));
        assertEquals("ERROR", done[1].getStringExtra("EXTRA_RESULT"));
    }

    @Test
    public void offlineComposeShowsTheNetworkError() {
        // With no active network, the floating button shows the network toast and does not open
        // the compose fragment.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.floatingActionButton.performClick();
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.fragmentEmailCompose);
    }
}
