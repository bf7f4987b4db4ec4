/*
 * Shows one mail folder's messages as a list, with a message view and a compose form slid in over
 * it as stacked fragments. Requests go to the server through EmailRequest, and their results
 * return through onApiSuccess or onApiFailed, which re-read folders and mails from the local
 * DataSource, so the spinner and list always show the stored copy. Loading runs getFolders, then
 * updateFolders, which picks the inbox, then getMails, which reads stored mails first and then
 * asks for fresh ones. The fragment fields, currentFolder and currentEmail are shared by all these
 * methods, and the floating button's icon and toolbar title follow whichever fragment is on top.
 */
package de.renvino.webweaver;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.renvino.webweaver.adapter.EmailAdapter;
import de.renvino.webweaver.api.model.ApiFile;
import de.renvino.webweaver.api.model.Email;
import de.renvino.webweaver.api.model.MailFolder;
import de.renvino.webweaver.api.model.StorageEntry;
import de.renvino.webweaver.api.model.User;
import de.renvino.webweaver.api.requests.EmailRequest;
import de.renvino.webweaver.datastorage.DownloadFile;
import de.renvino.webweaver.fragments.FragmentEmailCompose;
import de.renvino.webweaver.fragments.FragmentEmailDisplay;
import de.renvino.webweaver.interfaces.CourseletItemClickInterface;
import de.renvino.webweaver.interfaces.DownloadFileInterface;
import de.renvino.webweaver.orm.DataSource;
import de.renvino.webweaver.utility.CourseletUtils;
import de.renvino.webweaver.utility.EmailAttachmentHelper;
import de.renvino.webweaver.utility.KeyValueStorage;
import de.renvino.webweaver.utility.LoginStore;
import de.renvino.webweaver.utility.NetworkUtility;
import de.renvino.webweaver.utility.Translator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Email Main Activity
 * */
public class EmailActivity extends CourseletMasterActivity implements AdapterView.OnItemClickListener,
    AdapterView.OnItemSelectedListener, DownloadFileInterface {

    // intent extra key to start with the compose view
    public static String KEY_START_WITH_COMPOSE;

    // action codes
    private final static int ACTION_GET_FOLDERS = 1;
    private final static int ACTION_GET_MAILS = 2;
    private final static int ACTION_SEND_MAIL = 3;
    private final static int ACTION_GET_USERS = 4;

    // ui elements
    ArrayAdapter<User> contactAdapter;
    /**
     * Built on its own empty list, so updateFolders refills the adapter with clear and addAll
     * instead of sharing the folders list.
     */
    ArrayAdapter<MailFolder> folderAdapter;
    /**
     * Starts on the emails list, but updateMails later swaps in filteredMails through setEmails.
     */
    EmailAdapter emailAdapter;
    ListView listEmails;
    TextView textIntro;
    Spinner spinnerContact;
    Spinner spinnerFolder;
    SwipeRefreshLayout swipeRefreshLayout;
    FloatingActionButton floatingActionButton;

    /**
     * Stays null until setAttachmentHelper is called, which is why the result and permission
     * callbacks check it first.
     */
    EmailAttachmentHelper attachmentHelper;

    // local data handling
    List<User> contacts = new ArrayList<>();
    List<Email> emails = new ArrayList<>();
    /**
     * Null until the first updateMails; openPosition indexes into this list, so it must match the
     * order the adapter shows.
     */
    List<Email> filteredMails;
    List<MailFolder> folders = new ArrayList<>();

    Email currentEmail;
    /**
     * Holds the unread flag the opened mail had before openPosition cleared it, so onApiFailed can
     * put it back.
     */
    boolean currentEmailUnread;
    /**
     * While null, getMails and updateMails fetch folders instead of mails.
     */
    MailFolder currentFolder;

    /**
     * Set to the code of the request most recently started by getFolders or getMails.
     */
    int action = 0;

    // fragments
    FragmentEmailDisplay fragmentEmailDisplay;
    FragmentEmailCompose fragmentEmailCompose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);
        updateBackActivity();

        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        spinnerContact = findViewById(R.id.spinnerSender);
        spinnerFolder = findViewById(R.id.spinnerFolder);
        listEmails = findViewById(R.id.list_messages);

        // configure spinners
        spinnerFolder.setOnItemSelectedListener(this);
        spinnerContact.setOnItemSelectedListener(this);
        // The contact spinner only displays the single moderator entry, so it is kept disabled and
        // unclickable.
        spinnerContact.setEnabled(false);
        folderAdapter = new ArrayAdapter<>(this, R.layout.spinner_selected_item, new ArrayList<MailFolder>());
        folderAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerFolder.setAdapter(folderAdapter);

        // get moderator as contact
        contacts.clear();
        // The contact list holds exactly one user, built from the stored moderator settings;
        // composeMail hands this list to a new compose fragment as its recipients.
        User moderator = new User();
        moderator.setName(KeyValueStorage.getStringSetting(this, "KEY_MODERATOR_NAME"));
        moderator.setLogin(KeyValueStorage.getStringSetting(this, "KEY_MODERATOR_LOGIN"));
        contacts.add(moderator);

        // update spinner contacts
        contactAdapter = new ArrayAdapter<User>(this, R.layout.spinner_inactive, contacts);
        contactAdapter.setDropDownViewResource(R.layout.spinner_item);
        spinnerContact.setEnabled(false);
        spinnerContact.setClickable(false);
        spinnerContact.setAdapter(contactAdapter);

        emailAdapter = new EmailAdapter(this, emails);
        // Row clicks from the adapter and item clicks from the ListView both end in openPosition.
        emailAdapter.setItemClickInterface(new CourseletItemClickInterface() {
            @Override
            public void onItemClick(int position) {
                openPosition(position);
            }
        });

        listEmails.setAdapter(emailAdapter);
        listEmails.setOnItemClickListener(this);

        // update folder spinner from local database
        updateFolders();

        // This one button composes, sends or replies depending on which fragment is showing;
        // composeMail decides which.
        floatingActionButton = findViewById(R.id.buttonComposeMail);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                composeMail();
            }
        });
        // Hidden when no tutor is present, so composing can't be started from the button.
        if (!CourseletUtils.hasTutor()) {
            floatingActionButton.setVisibility(View.GONE);
        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getMails();
            }
        });

        // intro text
        textIntro = findViewById(R.id.textIntro);
        // The intro text is taken out of its layout parent before becoming a list footer, since a
        // view can have only one parent.
        ViewManager parent = (ViewManager) textIntro.getParent();
        parent.removeView(textIntro);

        // A footer inside a ListView needs AbsListView layout params rather than those of its old
        // parent.
        AbsListView.LayoutParams footerLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        textIntro.setLayoutParams(footerLayoutParams);
        textIntro.setText(Translator.getTranslation("email_info_text"));

        listEmails.addFooterView(textIntro);

        // updateFolders above fills the spinner from stored data at once; this asks the server for
        // current folders.
        getFolders();

        if (getIntent().getBooleanExtra(KEY_START_WITH_COMPOSE, false)) {
            composeMail();
            // Clearing the extra keeps later reads of this intent from opening the compose form
            // again.
            getIntent().putExtra(KEY_START_WITH_COMPOSE, false);
        }

        findViewById(R.id.layoutRoot).setVisibility(View.VISIBLE);
        updateTranslations();

        // dismiss any notifications when entering the activity
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancels every notification this app has posted, not only mail ones.
            notificationManager.cancelAll();
        }
    }

    /**
     * handle result of image / file pick up activity
     * @param requestCode request code
     * @param resultCode result code
     * @param data activity result intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Only a successful attachment pick is forwarded; a cancelled pick or a missing helper
            // falls through to the break and is ignored.
            case EmailAttachmentHelper.REQUEST_PICK_ATTACHMENT:
                if (attachmentHelper != null && resultCode == RESULT_OK) {
                    attachmentHelper.onActivityResult(data);
                    return;
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case EmailAttachmentHelper.REQUEST_CAMERA_PERMISSION:
                // The helper is shown again after any camera permission answer, granted or not.
                if (attachmentHelper != null) {
                    attachmentHelper.show();
                }
                break;
        }
    }

    @Override
    public void updateTranslations() {
        super.updateTranslations();
        translateTextView(R.id.labelSender, "email_filter_from_label");
        translateTextView(R.id.labelFolder, "email_filter_folder_label");
        translateTextView(R.id.labelSubject, "email_list_subject_label");
        translateTextView(R.id.labelDate, "email_list_date_label");

        // refresh folder names after translation change
        folderAdapter.notifyDataSetChanged();
        textIntro.setText(Translator.getTranslation("email_info_text"));
    }

    @Override
    public void onBackPressed() {
        // super pops the top fragment first; the checks below then clear the matching field so the
        // fields mirror what is on screen.
        super.onBackPressed();

        // Compose is checked before display because a reply sits on top of an open message.
        // Example: list, then display, then compose; the first back clears compose and restores
        // the reply icon, and the second clears display and restores the edit icon.
        if (fragmentEmailCompose != null) {
            // jumping back from compose
            fragmentEmailCompose = null;

            if (fragmentEmailDisplay != null) {
                // back to display
                setToolbarTitleKey("email_read");
                floatingActionButton.setImageResource(R.drawable.ic_reply_white_36dp);

            } else {
                // back to list
                floatingActionButton.setImageResource(R.drawable.filestorage_iconedit);
                setToolbarTitleKey("MENU_MAIL");
            }

        } else if (fragmentEmailDisplay != null) {
            // jumping back from display to list
            fragmentEmailDisplay = null;
            floatingActionButton.setImageResource(R.drawable.filestorage_iconedit);
            setToolbarTitleKey("MENU_MAIL");
        }

        // hide keyboard
        View currentFocus = getCurrentFocus();
        if (currentFocus != null) {
            // Hides the keyboard a compose field may have left open.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_courselets, menu);
        setToolbarTitleKey("MENU_MAIL");
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * get folders
     */
    public void getFolders() {
        showSpinner();
        // The reply comes back to onApiSuccess under the action ACTION_GET_EMAIL_FOLDERS, one of
        // those registered in getApiIntentFilter.
        action = ACTION_GET_FOLDERS;
        EmailRequest.getFoldersRequest().start(this);
    }

    /**
     * get mails
     */
    public void getMails() {
        showSpinner();
        action = ACTION_GET_MAILS;
        // Without a folder there is nothing to query, so folders are loaded instead; onApiSuccess
        // calls getMails again once a folder is set, and action ends up as ACTION_GET_FOLDERS.
        if (currentFolder == null) {
            getFolders();
            return;
        }

        // first update from local database
        updateMails();

        // then request new emails for current folder
        EmailRequest.getEmailsRequest(currentFolder.getFolderId()).start(this);
    }

    public void composeMail() {
        // Without a network neither composing nor sending is started; only a toast appears.
        if (!NetworkUtility.checkNetwork(this)) {
            Toast.makeText(this, Translator.getTranslation("network_error"), Toast.LENGTH_SHORT).show();
            return;
        }

        // A second press while the form is open sends the mail; ACTION_SEND_EMAIL then closes the
        // form through onBackPressed.
        if (fragmentEmailCompose != null) {
            // send mail when fab button is pressed and compose is shown
            fragmentEmailCompose.sendMail();

        } else {
            // show compose fragment
            fragmentEmailCompose = new FragmentEmailCompose();
            fragmentEmailCompose.setContacts(contacts);

            // A reply needs an open message. Subject and body are prefilled, and the recipients
            // are replaced by the sender alone, so the moderator list is not used.
            if (fragmentEmailDisplay != null && fragmentEmailDisplay.getEmail() != null) {
                // build up answer
                fragmentEmailCompose.setAnswerSubject(fragmentEmailDisplay.getEmail().getSubject());
                fragmentEmailCompose.setAnswerText(fragmentEmailDisplay.getEmail().getBody());

                // get sender of selected email as single receiver
                List<User> answerContacts = new ArrayList<>();
                User fromUser = new User();
                fromUser.setLogin(fragmentEmailDisplay.getEmail().getFromAddress());
                fromUser.setName(fragmentEmailDisplay.getEmail().getFromName());
                answerContacts.add(fromUser);
                fragmentEmailCompose.setContacts(answerContacts);

                setToolbarTitleKey("email_reply");

            } else {
                // compose fresh email
                setToolbarTitleKey("email_compose");
            }

            floatingActionButton.setImageResource(R.drawable.ic_send_white_36dp);
            // Added to the back stack so the back key removes the form, after which onBackPressed
            // resets fragmentEmailCompose.
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                    .add(R.id.frameContent, fragmentEmailCompose, "Compose")
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openPosition(position);
    }

    private void openPosition(int position) {
        // Rejects positions past the loaded mails, such as the intro footer. With 3 mails the
        // footer sits at position 3, and 3 < 3 fails, so nothing opens.
        if (filteredMails != null && position < filteredMails.size()) {
            currentEmail = filteredMails.get(position);
            // The flag is saved before being cleared, so the row shows as read at once and a
            // failed request can restore it.
            currentEmailUnread = currentEmail.getUnread();
            currentEmail.setUnread(false);
            emailAdapter.notifyDataSetChanged();

            // One display fragment is reused across opens and given each newly chosen mail.
            if(fragmentEmailDisplay == null) {
                fragmentEmailDisplay = new FragmentEmailDisplay();
            }
            floatingActionButton.setImageResource(R.drawable.ic_reply_white_36dp);
            fragmentEmailDisplay.setEmail(currentEmail);

            setToolbarTitleKey("email_read");
            // Added on top of the list rather than replacing it, so the back key returns to the
            // list as it was.
            getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.animator.slide_in, R.animator.slide_out, R.animator.slide_in, R.animator.slide_out)
                    .add(R.id.frameContent, fragmentEmailDisplay, "Units")
                    .addToBackStack(null)
                    .commit();

            // load the full email from the server when body is missing, it is unread or has attachments
            if (currentFolder != null && (currentEmail.getBody() == null ||
                    currentEmail.getBody().isEmpty() ||
                    currentEmailUnread ||
                    currentEmail.getHasAttachment())) {
                // The response arrives as ACTION_READ_EMAIL, whose body and attachments are then
                // copied into currentEmail.
                EmailRequest.readEmailRequest(
                    currentEmail.getId(),
                    currentFolder.getFolderId(),
                    currentEmail.getMessageId()).start(this);
            }
        }
    }

    /**
     * update mails from local database
     */
    public void updateMails() {
        if (currentFolder == null) {
            getFolders();
            return;
        }

        // get emails from database
        filteredMails = (List<Email>) (List) DataSource.readList("Email", "folderId = '" + currentFolder.getFolderId() + "' AND user = '" + LoginStore.getCurrentLoginEscaped() + "' ORDER BY date DESC");
        // The cast assumes readList returns an ArrayList; any other List type would throw here.
        emailAdapter.setEmails((ArrayList<Email>) filteredMails);
        emailAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Guards against positions beyond the folder adapter, for example a selection reported
        // while it is still empty.
        if (position < folderAdapter.getCount()) {
            currentFolder = folderAdapter.getItem(position);
            // update mails
            getMails();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    @Override
    protected IntentFilter getApiIntentFilter() {
        // Each action added here is one that onApiSuccess or its superclass can receive.
        IntentFilter intentFilter = super.getApiIntentFilter();
        intentFilter.addAction("ACTION_GET_EMAIL_FOLDERS");
        intentFilter.addAction("ACTION_GET_EMAILS");
        intentFilter.addAction("ACTION_READ_EMAIL");
        intentFilter.addAction("ACTION_SEND_EMAIL");
        intentFilter.addAction("ACTION_EXPORT_SESSION_FILE_EMAIL");
        intentFilter.addAction("ACTION_UPLOAD_FILE");
        return intentFilter;
    }

    @Override
    public void onApiSuccess(Intent result) {
        super.onApiSuccess(result);
        hideSpinner();
        swipeRefreshLayout.setRefreshing(false);

        // Reloading folders chains into a mail reload once a folder is selected, so the list
        // follows the newly selected inbox; without one, getMails would ask for the folders again.
        if ("ACTION_GET_EMAIL_FOLDERS".equals(result.getAction())) {
            updateFolders();
            if (currentFolder != null) {
                getMails();
            }
        } else if ("ACTION_GET_EMAILS".equals(result.getAction())) {
            // Re-reads the stored mails after the server fetch so the list shows the new state.
            updateMails();

        } else if ("ACTION_READ_EMAIL".equals(result.getAction())) {
            // The fetched body and attachments are copied into the object shown in the list, so
            // the list row and the display fragment share the update.
            Email email = result.getParcelableExtra("EXTRA_RESPONSE_PARCEL");
            if (currentEmail != null && email != null) {
                currentEmail.setUnread(false);
                currentEmail.setBody(email.getBody());
                currentEmail.setAttachments(email.getAttachments());
                if (fragmentEmailDisplay != null) {
                    fragmentEmailDisplay.setEmail(currentEmail);
                }
            }

        } else if ("ACTION_SEND_EMAIL".equals(result.getAction())) {
            // After a send, onBackPressed pops the compose form and resets the button and title.
            Toast.makeText(this, Translator.getTranslation("confirm_send_email"), Toast.LENGTH_LONG).show();
            onBackPressed();

        } else if ("ACTION_EXPORT_SESSION_FILE_EMAIL".equals(result.getAction())) {
            // The export answer is a file with a download URL, which performDownloadFile fetches
            // and opens.
            performDownloadFile(result.getParcelableExtra("EXTRA_RESPONSE_PARCEL"));
        }
    }

    @Override
    public void onApiFailed(Intent result) {
        hideSpinner();
        swipeRefreshLayout.setRefreshing(false);

        // Any failed request, not only a read, puts the flag back on the last opened mail if it
        // was unread before opening.
        if (currentEmail != null && currentEmailUnread) {
            // set email back to unread when request failed
            currentEmail.setUnread(true);
            emailAdapter.notifyDataSetChanged();
        }

        swipeRefreshLayout.setRefreshing(false);
        super.onApiFailed(result);
    }

    private void updateFolders() {
        // Loads the stored folders of the current login; the adapter and spinner are rebuilt from
        // them.
        folders = (List<MailFolder>) (List) DataSource.readList("MailFolder", "user = '" + LoginStore.getCurrentLoginEscaped() + "'");
        folderAdapter.clear();
        folderAdapter.addAll(folders);

        // find inbox and select it
        for (int i=0; i<folders.size(); i++) {
            if (folders.get(i).getInbox()) {
                spinnerFolder.setSelection(i);
                currentFolder = folders.get(i);
            }
        }

        folderAdapter.notifyDataSetChanged();
    }

    /**
     * open attachment
     * @param email email containing the attachment
     * @param attachment attachment
     */
    public void openAttachment(final Email email, final StorageEntry attachment) {
        // Needs currentFolder to be set; the answer comes back as ACTION_EXPORT_SESSION_FILE_EMAIL
        // and is passed on to performDownloadFile.
        EmailRequest.exportSessionFileRequest(currentFolder.getFolderId(), email.getMessageId(), attachment.getServerId()).start(this);
    }

    public void performDownloadFile(final ApiFile file) {
        final DownloadFile downloadFile = new DownloadFile(EmailActivity.this);
        // The activity registers itself for the completion callback, which hides the spinner shown
        // just below.
        downloadFile.downloadFileInterface = this;
        downloadFile.setFileName(file.getName());
        showSpinner(true);
        downloadFile.downloadFileAndOpen(EmailActivity.this, file.getDownloadUrl());
    }

    @Override
    public void downloadFileInterfaceDownloadCompleted() {
        // Pairs with showSpinner(true) in performDownloadFile.
        hideSpinner();
    }

    /**
     * The helper's later results are passed back through onActivityResult and
     * onRequestPermissionsResult.
     */
    public void setAttachmentHelper(EmailAttachmentHelper attachmentHelper) {
        this.attachmentHelper = attachmentHelper;
    }

    public void attachmentAdded(String filename, File file) {
        // Attachments reported after the compose form has closed are dropped.
        if (fragmentEmailCompose != null) {
            fragmentEmailCompose.attachmentAdded(filename, file);
        }
    }

    public void attachmentUploaded(String filename) {
        // The fragment is told the upload finished; nothing happens if the form is gone.
        if (fragmentEmailCompose != null) {
            fragmentEmailCompose.attachmentUploaded(filename);
        }
    }
}
