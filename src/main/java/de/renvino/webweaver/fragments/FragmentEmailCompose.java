/*
 * Hosts the screen for writing an email: onCreateView builds the form, and when setAnswerText or
 * setAnswerSubject was called beforehand it quotes the earlier text and prefixes the subject.
 * Sending is a loop. sendMail checks the subject and calls doSendMail. doSendMail uploads the next
 * attachment still lacking a server id. Each id comes back through attachmentUploaded, which calls
 * doSendMail again. Once every attachment has an id, the EmailRequest is started. setContacts,
 * setAnswerText and setAnswerSubject must run before onCreateView, since that is where their
 * values are read.
 */
package de.renvino.webweaver.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;

import de.renvino.webweaver.BuildConfig;
import de.renvino.webweaver.EmailActivity;
import de.renvino.webweaver.R;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.EmailRequest;
import de.renvino.webweaver.utility.EmailAttachmentHelper;
import de.renvino.webweaver.utility.Translator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FragmentEmailCompose extends MasterFragment implements View.OnClickListener {

    TextView buttonAddAttachment;

    EditText editSubject;

    EditText editBody;

    TextInputLayout labelSubject;

    TextInputLayout labelBody;

    LinearLayout layoutAttachments;

    TextView labelAttachments;

    Spinner spinnerContact;

    ArrayAdapter<User> contactAdapter;

    /**
     * Backs the recipient spinner; the spinner's selected position indexes straight into this list
     * when the mail is sent.
     */
    List<User> contacts = new ArrayList<>();

    /**
     * Null means a new mail; a non-null value puts onCreateView into reply mode.
     */
    String answerText = null;

    String answerSubject = null;

    /**
     * Parallel to attachmentIds: the id at index i belongs to attachment i. Ids are filled front
     * to back, so attachmentIds.size() is both the number already uploaded and the index of the
     * next one to upload.
     */
    List<Attachment> attachments = new ArrayList<>();

    List<String> attachmentIds = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_email_compose, container, false);

        editSubject = mView.findViewById(R.id.editSubject);

        editBody = mView.findViewById(R.id.editBody);

        labelBody = mView.findViewById(R.id.editBodyWrapper);

        labelSubject = mView.findViewById(R.id.editSubjectWrapper);

        labelAttachments = mView.findViewById(R.id.textLabelAttachments);
        buttonAddAttachment = mView.findViewById(R.id.buttonAddAttachment);
        buttonAddAttachment.setOnClickListener(this);

        layoutAttachments = mView.findViewById(R.id.layoutAttachments);

        // Quotes every line and leaves two empty lines on top for the reply. For example,
        // "Hi\nBye" becomes "\n\n> Hi\n> Bye\n". String.split drops trailing empty strings, so the
        // text "a\n\n" yields only "> a".
        if (answerText != null) { // reply
            StringBuilder text = new StringBuilder();

            text.append("\n\n");

            String[] lines = answerText.split("\n");

            for (int i = 0; i < lines.length; i++) {
                text.append("> ");
                text.append(lines[i]);
                text.append("\n");
            }

            editBody.setText(text.toString());
        }

        if (answerSubject != null) { // reply
            editSubject.setText(Translator.getTranslation("email_subject_answer_prefix") + " " + answerSubject);
        }

        spinnerContact = mView.findViewById(R.id.spinnerContact);

        // ArrayAdapter labels each row with User.toString().
        contactAdapter = new ArrayAdapter<User>(getActivity(), android.R.layout.simple_spinner_item, contacts);

        contactAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerContact.setAdapter(contactAdapter);

        return mView;
    }

    @Override
    public void updateTranslations() {
        // Depends on the views looked up in onCreateView, so it must not run before the view
        // exists.
        super.updateTranslations();

        translateTextView(R.id.textLabelContact, "email_to");
        labelSubject.setHint(Translator.getTranslation("email_list_subject_label"));
        labelBody.setHint(Translator.getTranslation("email_label_body"));
        labelAttachments.setText(Translator.getTranslation("email_attachment_label"));
        buttonAddAttachment.setText(Translator.getTranslation("email_add_attachment_button"));
    }

    public void sendMail() {
        // Only the subject is required; an empty body is sent as is.
        if (editSubject.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), Translator.getTranslation("email_empty_subject_toast"), Toast.LENGTH_LONG).show();

            return;
        }

        // hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(editSubject.getWindowToken(), 0);

        doSendMail();
    }

    public void doSendMail() {
        // Equal sizes mean every attachment is uploaded, which includes the case with no
        // attachments. Trace with two attachments: no ids yet, so index 0 is uploaded. With one
        // id, index 1 is uploaded. With two ids, 2 == 2 and the mail goes out.
        if (attachmentIds.size() == attachments.size()) {
            // Expects the spinner to hold at least one contact; the recipient is the selected
            // contact's login.
            EmailRequest.sendEmailRequest(contacts.get(spinnerContact.getSelectedItemPosition()).getLogin(), editSubject.getText().toString(), editBody.getText().toString(), attachmentIds).start(getActivity());
        } else {
            sendUpload();
        }
    }

    public void sendUpload() {
        EmailAttachmentHelper myAttachmentHelper = new EmailAttachmentHelper((EmailActivity) getActivity());

        // Picks the first attachment without an id; the answer for it is expected through
        // attachmentUploaded.
        Attachment myAttachment = attachments.get(attachmentIds.size());

        myAttachmentHelper.send(myAttachment.filename, myAttachment.path);
    }

    public void setContacts(List<User> usersToSet) {
        contacts = usersToSet;
    }

    public void setAnswerText(String text) {
        answerText = text;
    }

    public void setAnswerSubject(String subject) {
        answerSubject = subject;
    }

    @Override
    public void onClick(View view) {
        // The add button and every attachment row share this listener; row views carry their list
        // index as a tag, set in updateAttachments.
        if (view.getId() == R.id.buttonAddAttachment) {
            new EmailAttachmentHelper((EmailActivity) getActivity()).show();
        } else if (view.getId() == R.id.iconDelete) {
            int myIndex = Integer.parseInt(view.getTag().toString());

            Attachment myAttachment = attachments.get(myIndex);

            // Also removes the local file behind the attachment, so it cannot be reopened or
            // uploaded afterwards.
            if (myAttachment.path.exists()) {
                myAttachment.path.delete();
            }

            // Removing shifts later entries down by one, so the rows must be rebuilt to renumber
            // their tags. Its server id, if it is already uploaded, goes too, so ids stay aligned.
            attachments.remove(myIndex);
            // Only indices below attachmentIds.size() have an id. For example, with three
            // attachments and one id, deleting index 2 leaves the ids untouched.
            if (myIndex < attachmentIds.size()) {
                attachmentIds.remove(myIndex);
            }

            updateAttachments();
        } else if (view.getId() == R.id.textTitle) {
            int myIndex = Integer.parseInt(view.getTag().toString());

            Attachment myAttachment = attachments.get(myIndex);

            // The authority must match the app's FileProvider declaration; the content URI lets
            // another app read a private file.
            Uri uri = FileProvider.getUriForFile(getActivity(), BuildConfig.APPLICATION_ID + ".provider", myAttachment.path);

            Intent i = new Intent(Intent.ACTION_VIEW);

            i.setData(uri);

            // Without this grant the viewer app could not open the content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.info_no_activity, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The file is only listed here; it is uploaded later, when sending.
     */
    public void attachmentAdded(String filename, File file) {
        attachments.add(new Attachment(filename, file));

        updateAttachments();
    }

    /**
     * Ids must arrive in attachment order, because each one is appended at the index of the
     * attachment just uploaded.
     */
    public void attachmentUploaded(String id) {
        attachmentIds.add(id);

        doSendMail();
    }

    public void updateAttachments() {
        // The whole list is rebuilt each time, so every row tag matches its current index after
        // removals.
        layoutAttachments.removeAllViews();

        for (int i = 0; i < attachments.size(); i++) {
            View myView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_email_attachment, null);

            TextView title = myView.findViewById(R.id.textTitle);
            ImageView icon = myView.findViewById(R.id.iconImage);
            // The type icon is hidden and the delete icon is shown on each row.
            icon.setVisibility(View.GONE);
            ImageView delete = myView.findViewById(R.id.iconDelete);
            delete.setTag(i);
            delete.setOnClickListener(this);
            delete.setVisibility(View.VISIBLE);

            title.setText(attachments.get(i).filename);
            title.setTag(i);
            title.setOnClickListener(this);

            layoutAttachments.addView(myView);
        }
    }

    /**
     * Pairs the display name with the local file that is opened, uploaded and deleted.
     */
    private static class Attachment {
        String filename;

        File path;

        public Attachment(String filename, File path) {
            this.filename = filename;

            this.path = path;
        }
    }
}
