package de.renvino.webweaver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.renvino.webweaver.api.model.Email;
import de.renvino.webweaver.utility.SavedData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EmailTest extends PortalTestBase {

    EmailActivity activity;

    @Before
    public void openMailAfterLogin() {
        new SavedData(app).setSelectedLanguage("en");
        loginAs("demo@b1.portal.example", "demo");
        activity = Robolectric.buildActivity(EmailActivity.class).setup().get();
        waitFor(() -> activity.emailAdapter.getCount() == 2);
    }

    private Email mail(int position) {
        return (Email) activity.emailAdapter.getItem(position);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private View openMail(int position) {
        activity.emailAdapter.getView(position, null, activity.listEmails).performClick();
        waitFor(() -> activity.fragmentEmailDisplay.getView() != null && !text(activity.fragmentEmailDisplay.getView(), R.id.textBody).isEmpty());
        return activity.fragmentEmailDisplay.getView();
    }

    private FragmentAccess compose() {
        activity.floatingActionButton.performClick();
        waitFor(() -> activity.fragmentEmailCompose != null && activity.fragmentEmailCompose.getView() != null);
        return new FragmentAccess(activity.fragmentEmailCompose.getView());
    }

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
        assertEquals(Typeface.BOLD, subject.getTypeface().getStyle());
        assertEquals(1, activity.listEmails.getFooterViewsCount());
    }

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
        assertEquals(false, mail(0).getUnread());

        LinearLayout attachments = display.findViewById(R.id.layoutAttachments);
        assertEquals("arbeitsblatt.txt", text(attachments.getChildAt(0), R.id.textTitle));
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
        server.stop();
        activity.emailAdapter.getView(0, null, activity.listEmails).performClick();
        assertEquals(false, mail(0).getUnread());
        waitFor(() -> mail(0).getUnread());
    }

    @Test
    public void composeRefusesAnEmptySubjectAndSendsToTheTutor() {
        FragmentAccess compose = compose();
        assertEquals("Tina Tutor", ((Spinner) compose.root.findViewById(R.id.spinnerContact)).getSelectedItem().toString());
        activity.floatingActionButton.performClick();
        assertEquals("Please enter a subject.", ShadowToast.getTextOfLatestToast());

        compose.type(R.id.editSubject, "Frage");
        compose.type(R.id.editBody, "Wann ist der Test?");
        activity.floatingActionButton.performClick();
        waitFor(() -> "The message was sent.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(activity.fragmentEmailCompose);

        activity.spinnerFolder.setSelection(1);
        waitFor(() -> activity.emailAdapter.getCount() == 1);
        assertEquals("Frage", mail(0).getSubject());
    }

    @Test
    public void replyQuotesTheBodyAndPrefixesTheSubject() {
        openMail(1);
        FragmentAccess reply = compose();
        assertEquals("Re: Willkommen im Kurs", reply.field(R.id.editSubject));
        assertEquals("\n\n> Hallo Dana,\n> willkommen im Kurs!\n", reply.field(R.id.editBody));
    }

    @Test
    public void attachmentsArePickedListedDeletedAndSentInOrder() throws Exception {
        FragmentAccess compose = compose();
        String[] names = {"eins.txt", "zwei.txt", "drei.txt"};
        for (String name : names) {
            File picked = new File(app.getCacheDir(), name);
            Files.write(picked.toPath(), name.getBytes(StandardCharsets.UTF_8));
            compose.root.findViewById(R.id.buttonAddAttachment).performClick();
            if (name.equals("eins.txt")) {
                activity.onRequestPermissionsResult(12355, new String[0], new int[0]);
            }
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        }
        LinearLayout rows = compose.root.findViewById(R.id.layoutAttachments);
        assertEquals(3, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.textTitle).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        rows.getChildAt(1).findViewById(R.id.iconDelete).performClick();
        assertEquals("drei.txt", text(rows.getChildAt(1), R.id.textTitle));

        compose.type(R.id.editSubject, "Hausaufgabe");
        compose.type(R.id.editBody, "Anbei.");
        activity.floatingActionButton.performClick();
        waitFor(() -> "The message was sent.".equals(ShadowToast.getTextOfLatestToast()));

        activity.spinnerFolder.setSelection(1);
        waitFor(() -> activity.emailAdapter.getCount() == 1);
        LinearLayout sent = openMail(0).findViewById(R.id.layoutAttachments);
        waitFor(() -> sent.getChildCount() == 2);
        assertEquals("eins.txt", text(sent.getChildAt(0), R.id.textTitle));
        assertEquals("drei.txt", text(sent.getChildAt(1), R.id.textTitle));
    }

    @Test
    public void offlineComposeShowsTheNetworkError() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.floatingActionButton.performClick();
        assertEquals("No network connection.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.fragmentEmailCompose);
    }
}
